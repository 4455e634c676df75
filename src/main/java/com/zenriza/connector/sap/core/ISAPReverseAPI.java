/*
 * Types through which the reverse API exposes SAP functions and IDoc metadata. A factory opens an
 * ISAPConnection from properties and builds an ISAPReverseAPI on it, which hands out function
 * objects and an IDoc factory. A function object gives four parameter lists, whose metadata,
 * structures, tables and field iterators follow the JCo shapes. An IDoc document leads from its
 * root segment to segment metadata, child segments and record field metadata. Callers in this
 * document open the connection first, build the API on it, and close the connection when done.
 */
package com.zenriza.connector.sap.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

/**
 * What the design tool sees of SAP: function metadata and calls, and IDoc types, with no JCo type
 * in its signatures.
 */
public interface ISAPReverseAPI {

	WIDocFactory getIDocFactory() throws Exception;

	/**
	 * Returns null when SAP has no function of that name.
	 */
	IJCoFunction createFunction(String name) throws Exception;

	interface ISAPReverseFactory {
		/**
		 * connectionId names the destination that the connection registers; the factory test reads
		 * its properties back under that id.
		 */
		ISAPConnection createConnection(String connectionId, Properties props) throws Exception;

		ISAPReverseAPI createAPI(ISAPConnection connection);
	}

	interface ISAPConnection {
		String createTID() throws Exception;

		void close();

		boolean isValid();
	}

	interface IJCoFunction {
		IJCoParameterList getImportParameterList();

		IJCoParameterList getExportParameterList();

		IJCoParameterList getChangingParameterList();

		IJCoParameterList getTableParameterList();

		void execute() throws Exception;
	}

	interface IJCoParameterList {
		IJCoStructure getStructure(String name);

		IJCoTable getTable(String name);

		void clear();

		void setValue(String name, Object value);

		IJCoListMetaData getListMetaData();

		IJCoParameterFieldIterator getParameterFieldIterator();
	}

	/**
	 * Because this extends Iterator, next and hasNext work alongside hasNextField and nextField;
	 * the tests use both pairs.
	 */
	interface IJCoParameterFieldIterator extends Iterator<IJCoField> {
		boolean hasNextField();

		IJCoField nextField();
	}

	interface IJCoField {
		String getName();

		String getString();
	}

	interface IJCoStructure {
		IJCoMetaData getMetaData();

		String getString(String name);

		Object getValue(String name);

		void setValue(String name, Object value);

		void clear();
	}

	interface IJCoTable {
		IJCoMetaData getMetaData();

		int getNumRows();

		int getNumColumns();

		void setRow(int row);

		void firstRow();

		/**
		 * nextRow returns false when no row follows, which ends the do-while loops that start with
		 * firstRow.
		 */
		boolean nextRow();

		void appendRow();

		void appendRows(int count);

		String getString(String name);

		Object getValue(String name);

		void setValue(String name, Object value);

		void clear();
	}

	interface IJCoMetaData {
		int getFieldCount();

		String getName(int index);

		String getTypeAsString(int index);

		int getLength(int index);

		int getDecimals(int index);

		String getDescription(int index);
	}

	interface IJCoListMetaData extends IJCoMetaData {
		boolean isImport(int index);

		boolean isExport(int index);

		boolean isChanging(int index);

		boolean isTable(int index);

		boolean isStructure(int index);

		boolean isOptional(int index);
	}

	interface WIDocFactory {
		WIDocDocument createIDocDocument(String type) throws Exception;

		WIDocDocument createIDocDocument(String type, String extension) throws Exception;
	}

	interface WIDocDocument {
		void setClient(String client) throws Exception;

		WIDocSegment getRootSegment();
	}

	interface WIDocSegment {
		WIDocSegmentMetaData getSegmentMetaData();
	}

	interface WIDocSegmentMetaData {
		String getType();

		String getDescription();

		long getMinOccurrence();

		long getMaxOccurrence();

		/**
		 * Children nest recursively; a depth-first walk yields parent types before their
		 * children's.
		 */
		Collection<WIDocSegmentMetaData> getChildren();

		WIDocRecordMetaData getRecordMetaData();
	}

	interface WIDocRecordMetaData {
		/**
		 * getNumFields returns a boxed Integer, which the loops in this document unbox when
		 * comparing it with an int index.
		 */
		Integer getNumFields();

		String getName(int index);

		String getDescription(int index);

		String getDataTypeName(int index);

		/**
		 * Each field has three widths: getLength, getInternalLength and getOutputLength. The
		 * example prints them together as length/internal/output.
		 */
		int getLength(int index);

		int getInternalLength(int index);

		int getOutputLength(int index);

		String getDataElementName(int index);

		String getDomainName(int index);

		boolean isDatatypeDecimal(int index);
	}
}
