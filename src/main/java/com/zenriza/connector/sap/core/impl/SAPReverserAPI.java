/*
 * Adapts SAP JCo and IDoc library objects to the connector's own interfaces through thin inner
 * wrappers, so callers never touch the library types. SAPConnection registers its properties under
 * a server id and resolves a JCo destination by that id; SAPReverserAPI then uses that destination
 * to look up function templates and the IDoc repository. Each getter that returns a library object
 * wraps it in a new wrapper, passing a null result through as null. Executing a function goes back
 * through the enclosing API's connection, so functions and IDoc factories stay tied to the
 * destination they were created for.
 */
package com.zenriza.connector.sap.core.impl;

import com.zenriza.connector.sap.core.ISAPReverseAPI;
import com.zenriza.engine.addons.sap.utils.JCOProvider;
import com.sap.conn.idoc.IDocDatatype;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocRecordMetaData;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.IDocSegmentMetaData;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class SAPReverserAPI implements ISAPReverseAPI {

	/**
	 * Exposes one JCo field cursor through both the JCo-style and Iterator-style methods; hasNext
	 * and next just forward to hasNextField and nextField, so mixing the two styles advances the
	 * same position.
	 */
	class WrapperJCoParameterFieldIterator implements IJCoParameterFieldIterator {
		JCoParameterFieldIterator wrapped;
		WrapperJCoParameterFieldIterator(JCoParameterFieldIterator wrapped) {
			this.wrapped = wrapped;
		}			
		// From JCoParameterFieldIterator
		@Override
		public boolean hasNextField() {
			return wrapped.hasNextField();
		}
		@Override
		public IJCoField nextField() {
			// A null field is passed through as null instead of being wrapped.
			JCoField res = wrapped.nextField();
			if (res == null) {
				return null;
			}
			
			return new WrapperJCoField(res);
		}		
		// From Iterator
		@Override
		public boolean hasNext() {
			return hasNextField();
		}
		// From Iterator
		@Override
		public IJCoField next() {
			return nextField();
		}
		// From Iterator
		@Override
		public void remove() {		
		}
	}

	// Wrapper for jco fields
	class WrapperJCoField implements IJCoField{		
		JCoField wrapped;
		WrapperJCoField(JCoField wrapped) {
			this.wrapped = wrapped;
		}
		@Override
		public String getString() {
			return wrapped.getString();
		}
		@Override
		public String getName() {
			return wrapped.getName();
		}		
	}

	/**
	 * Each getStructure, getTable or getListMetaData call returns a new wrapper around the object
	 * the library returns, so two wrappers for the same name are different Java objects yet read
	 * and write the same underlying data.
	 */
	class WrapperJCoParameterList implements IJCoParameterList{		
		JCoParameterList wrapped;
		WrapperJCoParameterList(JCoParameterList wrapped) {
			this.wrapped = wrapped;
		}
		@Override
		public IJCoStructure getStructure(String name) {
			JCoStructure res = wrapped.getStructure(name);
			if (res == null) {
				return null;
			}
			return new WrapperJCoStructure(res);
		}
		@Override
		public IJCoTable getTable(String name) {
			JCoTable res = wrapped.getTable(name);
			if (res == null) {
				return null;
			}
			
			return new WrapperJCoTable(res);
		}
		@Override
		public void clear() {
			wrapped.clear();
		}
		@Override
		public void setValue(String name, Object value) {
			wrapped.setValue(name, value);
		}
		@Override
		public IJCoListMetaData getListMetaData() {
			JCoListMetaData res = wrapped.getListMetaData();
			if (res == null) {
				return null;
			}
			return new WrapperJCoListMetaData(res);
		}
		@Override
		public IJCoParameterFieldIterator getParameterFieldIterator() {
			JCoParameterFieldIterator res = wrapped.getParameterFieldIterator();
			if (res == null) {
				return null;
			}
			
			return new WrapperJCoParameterFieldIterator(res);
		}		
	}
	
	class WrapperJCoStructure implements IJCoStructure {
		JCoStructure wrapped;
		public WrapperJCoStructure(JCoStructure wrapped) {
			this.wrapped = wrapped;
		}
		@Override
		public IJCoMetaData getMetaData() {
			JCoMetaData res = wrapped.getMetaData();
			if (res == null) {
				return null;
			}
			
			return new WrappedJCoMetaData(res);
		}
		@Override
		public String getString(String name) {
			return wrapped.getString(name);
		}
		@Override
		public void clear() {
			wrapped.clear();
		}
		@Override
		public void setValue(String name, Object value) {
			wrapped.setValue(name, value);
		}
		@Override
		public Object getValue(String name) {
			return wrapped.getValue(name);
		}
	}

	/**
	 * Row access is cursor based: setRow, firstRow and nextRow move the table's current row,
	 * appendRow and appendRows add rows, and getString, getValue and setValue act on whichever row
	 * is current at that moment.
	 */
	class WrapperJCoTable implements IJCoTable{
		JCoTable wrapped;
		WrapperJCoTable(JCoTable wrapped) {
			this.wrapped = wrapped;
		}
		@Override
		public IJCoMetaData getMetaData() {
			JCoMetaData res = wrapped.getMetaData();
			if (res == null) {
				return null;
			}
			
			return new WrappedJCoMetaData(res);
		}		
		@Override
		public int getNumRows() {
			return wrapped.getNumRows();
		}
		@Override
		public void setRow(int row) {
			wrapped.setRow(row);
		}
		@Override
		public String getString(String name) {
			return wrapped.getString(name);
		}
		@Override
		public void appendRow() {
			wrapped.appendRow();
		}
		@Override
		public void setValue(String name, Object value) {
			wrapped.setValue(name, value);
		}
		@Override
		public boolean nextRow() {
			// Returns false when no row follows the current one, which lets a caller loop with
			// firstRow then nextRow.
			return wrapped.nextRow();
		}
		@Override
		public int getNumColumns() {
			return wrapped.getNumColumns();
		}
		@Override
		public void clear() {		
			wrapped.clear();
		}
		@Override
		public void appendRows(int count) {
			wrapped.appendRows(count);
		}
		@Override
		public void firstRow() {
			wrapped.firstRow();
		}
		@Override
		public Object getValue(String name) {
			return wrapped.getValue(name);
		}
	}
	
	/**
	 * Field positions are zero-based indexes from 0 to getFieldCount() minus one; each getter
	 * forwards the index unchanged.
	 */
	class WrappedJCoMetaData implements IJCoMetaData {
		JCoMetaData wrapped;
		
		WrappedJCoMetaData(JCoMetaData wrapped) {
			this.wrapped = wrapped;
		}
		@Override
		public String getName(int index) {
			return wrapped.getName(index);
		}
		@Override
		public String getTypeAsString(int index) {
			return wrapped.getTypeAsString(index);
		}
		@Override
		public int getDecimals(int index) {
			return wrapped.getDecimals(index);
		}
		@Override
		public int getLength(int index) {
			return wrapped.getLength(index);
		}
		@Override
		public String getDescription(int index) {
			return wrapped.getDescription(index);
		}
		@Override
		public int getFieldCount() {
			return wrapped.getFieldCount();
		}
	}
	
	/**
	 * Keeps the list metadata in the inherited JCoMetaData field; since the constructor only
	 * accepts JCoListMetaData, the casts in the flag methods below cannot fail.
	 */
	class WrapperJCoListMetaData extends WrappedJCoMetaData implements IJCoListMetaData {
		WrapperJCoListMetaData(JCoListMetaData wrapped) {
			super(wrapped);
		}
		@Override
		public boolean isStructure(int index) {
			// Each flag method downcasts the stored field back to JCoListMetaData to reach the
			// parameter-direction and kind flags.
			return ((JCoListMetaData)wrapped).isStructure(index);
		}
		@Override
		public boolean isImport(int index) {
			return ((JCoListMetaData)wrapped).isImport(index);
		}
		@Override
		public boolean isExport(int index) {
			return ((JCoListMetaData)wrapped).isExport(index);
		}
		@Override
		public boolean isTable(int index) {
			return ((JCoListMetaData)wrapped).isTable(index);
		}
		@Override
		public boolean isOptional(int index) {
			return ((JCoListMetaData)wrapped).isOptional(index);
		}
		@Override
		public boolean isChanging(int index) {
			return ((JCoListMetaData)wrapped).isChanging(index);  
		}
	}
	
	class WrapperIDocRecordMetaData implements WIDocRecordMetaData{
		IDocRecordMetaData wrapped;
		WrapperIDocRecordMetaData(IDocRecordMetaData wrapped) {
			this.wrapped = wrapped;
		}
		@Override
		public Integer getNumFields() {
			return wrapped.getNumFields();
		}
		@Override
		public int getLength(int index) {
			return wrapped.getLength(index);
		}
		@Override
		public int getInternalLength(int index) {
			return wrapped.getInternalLength(index);
		}
		@Override
		public int getOutputLength(int index) {
			return wrapped.getOutputLength(index);
		}
		@Override
		public String getDataElementName(int index) {
			return wrapped.getDataElementName(index);
		}
		@Override
		public String getName(int index) {
			return wrapped.getName(index);
		}
		@Override
		public String getDomainName(int index) {
			return wrapped.getDomainName(index);
		}
		@Override
		public String getDataTypeName(int index) {
			return wrapped.getDataTypeName(index);
		}
		@Override
		public String getDescription(int index) {
			return wrapped.getDescription(index);
		}
		@Override
		public boolean isDatatypeDecimal(int index) {
			// Reports true only for the DECIMAL IDoc datatype and false for every other type, so
			// callers see a boolean and never the library enum.
			if (wrapped.getDatatype(index) == IDocDatatype.DECIMAL) {
				return true;
			}
			
			return false;
		}		
	}
	
	class WrapperIDocSegmentMetaData implements WIDocSegmentMetaData {
		IDocSegmentMetaData wrapped;
		WrapperIDocSegmentMetaData(IDocSegmentMetaData wrapped) {
			this.wrapped = wrapped;
		}
		@Override
		public Collection<WIDocSegmentMetaData> getChildren() {
			// A null children array gives the shared immutable empty list, so callers must not try
			// to add to the result.
			IDocSegmentMetaData[] children = wrapped.getChildren();
			if (children == null) {
				return Collections.EMPTY_LIST;
			}
			
			// A new list is built on each call, in the array's order and with the same size: a
			// null entry stays null in its slot, e.g. [A, null, B] becomes [wrap(A), null,
			// wrap(B)].
			List<WIDocSegmentMetaData> res = new ArrayList<WIDocSegmentMetaData>();
			for (IDocSegmentMetaData child : children) {
				if (child != null) {
					res.add(new WrapperIDocSegmentMetaData(child));
				} else {
					res.add(null);
				}
			}
			
			return res;
		}
		@Override
		public String getType() {
			return wrapped.getType();
		}
		@Override
		public String getDescription() {
			return wrapped.getDescription();
		}
		@Override
		public long getMinOccurrence() {
			return wrapped.getMinOccurrence();
		}
		@Override
		public long getMaxOccurrence() {
			return wrapped.getMaxOccurrence();
		}
		@Override
		public WIDocRecordMetaData getRecordMetaData() {
			IDocRecordMetaData res = wrapped.getRecordMetaData();
			if (res == null) {
				return null;
			}
			return new WrapperIDocRecordMetaData(res);
		}
		
	}
	
	class WrappedWIDocSegment implements WIDocSegment {
		IDocSegment wrapped;
		WrappedWIDocSegment(IDocSegment wrapped) {
			this.wrapped = wrapped;
		}
		@Override
		public WIDocSegmentMetaData getSegmentMetaData() {
			IDocSegmentMetaData res = wrapped.getSegmentMetaData();
			if (res == null) {
				return null;
			}
			
			return new WrapperIDocSegmentMetaData(res);
		}		
	}
	
	class WrapperIDocDocument implements WIDocDocument {
		IDocDocument wrapped;
		WrapperIDocDocument(IDocDocument wrapped) {
			this.wrapped = wrapped;
		}
		
		@Override
		public void setClient(String client) throws Exception {
			// Forwards the SAP client number to the document; any library exception propagates
			// unchanged through the throws Exception clause.
			wrapped.setClient(client);
		}
		@Override
		public WIDocSegment getRootSegment() {
			IDocSegment res = wrapped.getRootSegment();
			if (res == null) {
				return null;
			}
			
			return new WrappedWIDocSegment(res);
		}		
	}
	
	class WrapperIDocFactory implements WIDocFactory{
		/**
		 * The factory and the repository are paired at construction, so every document created
		 * through this wrapper is typed against the repository of the destination the API was
		 * built on.
		 */
		IDocFactory factory;
		IDocRepository repository;
		WrapperIDocFactory(IDocFactory factory, IDocRepository repository) {
			this.factory = factory;
			this.repository = repository;
		}
		@Override
		public WIDocDocument createIDocDocument(String type) throws Exception {
			// The IDoc type name is resolved in the stored repository; a null result is passed
			// through as null.
			IDocDocument res = factory.createIDocDocument(repository, type);
			if (res == null) {
				return null;
			}
			
			return new WrapperIDocDocument(res);						
		}
		
		@Override
		public WIDocDocument createIDocDocument(String type, String extension)
				throws Exception {
			IDocDocument res = factory.createIDocDocument(repository, type, extension);
			if(res == null) {
				return null;
			}
			
			return new WrapperIDocDocument(res);
		}		
	}
	
	/**
	 * Being a non-static inner class, this wrapper reaches the enclosing API's connection, so
	 * execute always targets that connection's destination as it is when execute is called.
	 */
	class WrapperJCoFunction implements IJCoFunction {
		JCoFunction wrapped;
		WrapperJCoFunction(JCoFunction wrapped) {
			this.wrapped = wrapped;
		}
		
		@Override
		public IJCoParameterList getChangingParameterList() {
			JCoParameterList res = wrapped.getChangingParameterList();
			if (res == null) {
				return null;
			}
			
			return new WrapperJCoParameterList(res);
		}
		
		@Override
		public IJCoParameterList getTableParameterList() {
			JCoParameterList res = wrapped.getTableParameterList();
			if (res == null) {
				return null;
			}
			
			return new WrapperJCoParameterList(res);
		}

		@Override
		public IJCoParameterList getExportParameterList() {
			JCoParameterList res = wrapped.getExportParameterList();
			if (res == null) {
				return null;
			}
			
			return new WrapperJCoParameterList(res);
		}
		@Override
		public void execute() throws Exception {
			// Execution is synchronous against the destination; export, changing and table
			// parameters can be read from this function's lists after it returns.
			wrapped.execute(connection.destination);
		}

		@Override
		public IJCoParameterList getImportParameterList() {
			JCoParameterList res = wrapped.getImportParameterList();
			if (res == null) {
				return null;
			}
			
			return new WrapperJCoParameterList(res);
		}
	}

	/**
	 * Holds the server id, the translated properties and the JCo destination resolved from them;
	 * it is static, so the factory can build it before any API object exists.
	 */
	static class SAPConnection implements ISAPConnection {
		String serverId;
		Properties props;
		JCoDestination destination;
		
		public SAPConnection(String serverId, Properties props) throws Exception {
			this.props = props;
			this.serverId = serverId;
			
			// Any registration left under the same server id is removed before the new properties
			// are added, and both happen before the lookup below, which finds the destination by
			// that same id.
			JCOProvider.getInstance().removeDestinationProperties(this.serverId);
			JCOProvider.getInstance().addDestinationProperties(this.serverId, props);
			
			destination = JCoDestinationManager.getDestination(serverId);
			// Fetching the repository here makes the constructor fail with an exception when the
			// system cannot be reached or logon fails, instead of on the first function lookup.
			destination.getRepository();			
		}
		@Override
		public String createTID() throws Exception {
			return this.destination.createTID();
		}
		
		@Override
		public void close() {
			// Only the property registration is removed; the destination field is left set, and
			// isValid still asks it.
			JCOProvider.getInstance().removeDestinationProperties(serverId);
		}
		@Override
		public boolean isValid() {
			return destination.isValid();
		}
	}

	/**
	 * Shared by every wrapper created from this API; functions and IDoc factories use its
	 * destination.
	 */
	SAPConnection connection;

	SAPReverserAPI(SAPConnection connection) {
		this.connection = connection;
	}

	@Override
	public WIDocFactory getIDocFactory() throws Exception {		
		// Each call builds a new factory wrapper and fetches the IDoc repository for this
		// destination again.
		return new WrapperIDocFactory(JCoIDoc.getIDocFactory(), JCoIDoc.getIDocRepository(connection.destination));
	}

	@Override
	public IJCoFunction createFunction(String name) throws Exception {		
		// The name is upper-cased before lookup, e.g. rfc_read_table is searched as
		// RFC_READ_TABLE; a null name throws NullPointerException.
		JCoFunctionTemplate ft = connection.destination.getRepository().getFunctionTemplate(name.toUpperCase());
		// An unknown function name gives a null template, returned to the caller as null.
		if (ft == null) {
			return null;
		}

		// getFunction makes a new function instance, so parameters set on one createFunction
		// result never carry over to the next.
		return new WrapperJCoFunction(ft.getFunction());
	}
}
