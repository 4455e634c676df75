// The SAP system stand-in's IDoc types: basic type ORDERS05 (a subset) and its extension ZORDERS05.
package standin.sap;

/**
 * The IDoc types of the stand-in as plain tables, read by the IDoc library's repository.
 */
public class IDocTypes {

	/**
	 * Types: name, basic type (empty for a basic type, the extended one for an extension),
	 * description.
	 */
	public static final String[][] TYPES = {
			{ "ORDERS05", "", "Purchasing/Sales" },
			{ "ZORDERS05", "ORDERS05", "Purchasing/Sales with an order note" } };

	/**
	 * Segments: type that defines it, parent segment (empty under the root), segment, minimum and
	 * maximum occurrence, description. A parent lists its children in this order.
	 */
	public static final String[][] SEGMENTS = {
			{ "ORDERS05", "", "E1EDK01", "1", "1", "IDoc: Document header general data" },
			{ "ORDERS05", "", "E1EDK03", "0", "10", "IDoc: Document header date segment" },
			{ "ORDERS05", "", "E1EDP01", "0", "999999", "IDoc: Document item general data" },
			{ "ORDERS05", "E1EDP01", "E1EDP19", "0", "99", "IDoc: Document item object identification" },
			{ "ZORDERS05", "E1EDK01", "Z1ORDER", "0", "1", "Order note" } };

	/**
	 * Fields: segment, field, DDIC type, length, decimals, data element, domain, description.
	 */
	public static final String[][] FIELDS = {
			{ "E1EDK01", "ACTION", "CHAR", "3", "0", "EDI_ACTION", "CHAR3", "Action code for the whole EDI message" },
			{ "E1EDK01", "CURCY", "CUKY", "5", "0", "EDI6345_A", "WAERS", "Currency" },
			{ "E1EDK01", "BELNR", "CHAR", "35", "0", "EDI_BELNR", "CHAR35", "IDoc document number" },
			{ "E1EDK01", "WKURS", "DEC", "12", "5", "EDI5402_A", "KURSF", "Exchange rate" },
			{ "E1EDK03", "IDDAT", "CHAR", "3", "0", "EDI_IDDAT", "CHAR3", "Qualifier for IDoc date segment" },
			{ "E1EDK03", "DATUM", "DATS", "8", "0", "EDI_DATUM", "DATUM", "IDoc: Date" },
			{ "E1EDK03", "UZEIT", "TIMS", "6", "0", "EDI_UZEIT", "UZEIT", "IDoc: Time" },
			{ "E1EDP01", "POSEX", "NUMC", "6", "0", "EDI1082_A", "NUM06", "Item number" },
			{ "E1EDP01", "MENGE", "QUAN", "15", "3", "EDI6060", "MENG15", "Quantity" },
			{ "E1EDP01", "MENEE", "UNIT", "3", "0", "EDI6411", "MEINS", "Unit of measure" },
			{ "E1EDP19", "QUALF", "CHAR", "3", "0", "EDI_QUALFO", "CHAR3", "IDoc object identification qualifier" },
			{ "E1EDP19", "IDTNR", "CHAR", "35", "0", "EDI_IDTNR", "CHAR35", "IDoc material ID" },
			{ "Z1ORDER", "ZNOTE", "CHAR", "70", "0", "ZNOTE", "TEXT70", "Order note" } };
}
