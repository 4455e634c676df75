/*
 * Runs SAP function modules through JCo, driven by an XML input stream, and writes their results
 * into an XML output stream. initMetaData can first read a metadata document; its table entries go
 * into the tables map, which decides which returned tables are written. readAndWriteFile then
 * streams the input through nested XmlReaderWriter handlers: each bapi element names a function in
 * its abapName attribute, and its child elements fill import, changing, structure and table
 * parameters. The function runs once, with a commit, inside one JCo context, and the results are
 * written as XML events: table rows first, then ExportStructures and ExportParameters. The
 * handlers share state through function, currentTable, currentStructure and executed, and they
 * report counts to subclasses through the abstract handler methods.
 */
package com.zenriza.engine.addons.sap;

import com.zenriza.engine.core.actionCodes.convert.AbstractDataTypeConverter;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;
import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 *  A class representing a SAP Rfc Invocation.
 *  We give an input XML stream with parameters and get back an output Xml stream.
 */
public abstract class SapRfcWithXml
{

	/**
	 * Created by readAndWriteFile; addStartElement, addEndElement and addAttribute use its writer
	 * and event factory, so they need a call to readAndWriteFile first.
	 */
	private XmlReaderWriter readWrite;

	/**
	 * An input attribute in this namespace is never copied into a SAP parameter; the import,
	 * structure and table handlers skip it.
	 */
	static final String mdNameSpaceUri="http://www.stambia.com/md";
	static final QName abapName = new QName(mdNameSpaceUri,"abapName");

	/**
	 * Set when a bapi element starts and reset to null when it ends, so each bapi element in one
	 * document gets its own function instance.
	 */
	JCoFunction function;

	/**
	 * These hold the table or structure that the element being parsed is filling; the handlers set
	 * them back to null at the end of each such element.
	 */
	JCoTable currentTable=null;
	JCoStructure currentStructure;
	// when extract all , we read all table parameter
	Map<String,MyTable> tables = new HashMap<String,MyTable>();

	private List<MyStruc> structs = new ArrayList<MyStruc>();
	private List<MyField> fields = new ArrayList<MyField>();

	String rootName;
	String encoding;

	String xmlOutPutFactoryClassName;
	String xmlInPutFactoryClassName;

	/**
	 * These counters grow across every bapi element and every document; clear does not reset them.
	 */
	int rfcInvocation=0;
	int importFieldNumber=0;
	int exportFieldNumber=0;

	/**
	 * Guards executeAndWriteTable so the function runs only once per bapi element, whether it is
	 * reached first from the table container or from the end of the bapi element.
	 */
	boolean executed = false;
	/**
	 * When true, every non-empty table parameter is written, even one the metadata does not name.
	 */
	boolean extractAll = false;
	/**
	 * When true, writeField leaves out attributes whose value is the empty string, as well as null
	 * values.
	 */
	boolean emptyValueAsNull = true;

	private JCoDestination destination;

	AbstractDataTypeConverter dataTypeConverter;	

	/**
	 * Template cache keyed by upper-cased function name, so "bapi_x" and "BAPI_X" share one
	 * repository lookup.
	 */
	Map<String,JCoFunctionTemplate> functionsTemplate = new HashMap<String,JCoFunctionTemplate>();
        
        /** Constructor
         * 
         * @param rootName Document root name the part of the XML document we parse for input Xml handling
         * @param dataTypeProvider The data type provider used for XMl to Java data type transformation and reciprocal 
         */

	public SapRfcWithXml(final String rootName, final AbstractDataTypeConverter dataTypeProvider)
	{
		// rootName becomes the first step of the handler path in readAndWriteFile, so the bapi
		// elements must be direct children of an element with this name.
		this.rootName = rootName;
		this.dataTypeConverter = dataTypeProvider;
	}

	/**
	 * Only seven constants change a counter in handleRfcEvent; the others fall through to its
	 * default branch. IN_ names data read back from SAP, and OUT_ names data sent to it.
	 */
	enum EVENT {INVOCATION,IMPORT_PARAMAMETER,EXPORT_PARAMETER,IN_TABLE,IN_TABLE_ROW,IN_TABLE_COLUMN,OUT_TABLE,OUT_TABLE_ROW,OUT_TABLE_COLUMN,EXPORT_STRUCTURE,EXPORT_STRUCTURE_FIELD,IMPORT_STRUCTURE,IMPORT_STRUCTURE_FIELD,WRITE_XML_ELEMENT,WRITE_XML_ATTRIBUTE};

        
        /** Clear transient data or any resource to make it able to process an other document
         * 
         */
	public void clear()
	{
		// Only the template cache is emptied; the counters and the tables, structs and fields
		// collections filled by initMetaData stay as they are.
		functionsTemplate.clear();
	}

        /** Allow to put back an Xml start Element
         * 
         * @param start Xml start Element
         * @throws XMLStreamException 
         */
	public void addStartElement(StartElement start) throws XMLStreamException
	{
		// Unlike addEndElement and addAttribute, this raises no event for handleRfcEvent.
		readWrite.writer.add(start);
	}
        
        /** Allow to put back an Xml end Element
         * 
         * @param end Xml end Element
         * @throws XMLStreamException 
         */
	public void addEndElement(EndElement end) throws XMLStreamException
	{
		readWrite.writer.add(end);
		handleRfcEvent(EVENT.WRITE_XML_ELEMENT);
	}
        
        /** Allow to put back an Xml attribute
         * 
         * @param attr Xml attribute
         * @throws XMLStreamException 
         */
	public void addAttribute(Attribute attr) throws XMLStreamException
	{
		readWrite.writer.add(attr);
		handleRfcEvent(EVENT.WRITE_XML_ATTRIBUTE);
	}

        /** Allow to set Encoding used for Xml Parsing
         * 
         * @param encoding 
         */	
        public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}
        
        /** Get The actual number of Rfc Invocation 
         * 
         * @return The actual number of Rfc Invocation
         */
        public int getRfcInvocation()
	{
		return rfcInvocation;
	}
        
        
        /** Get The actual number of imported field
         * 
         * @return The actual number of imported field
         */
	public int getImportFieldNumber()
	{
		return importFieldNumber;
	}
        
        /** Get The actual number of exported field
         * 
         * @return The actual number of exported field
         */	
        public int getExportFieldNumber()
	{
		return exportFieldNumber;
	}
        
        /** A handler for Rfc Statistic call 
         * 
         * @param stat  Type of Rfc event
         */

	private void handleRfcEvent(EVENT stat)
	{
		// Each counted event bumps one counter and then reports all three to handleStatistics. For
		// example, two import attributes followed by one execution give the calls (0,1,0), (0,2,0)
		// and (1,2,0).
		switch (stat){
		case INVOCATION:
			rfcInvocation++;
			handleStatistics(rfcInvocation,importFieldNumber,exportFieldNumber);
			break;
		case IMPORT_PARAMAMETER:
		// A column of a table sent to SAP counts as an import field, while IN_TABLE_COLUMN, a
		// column read back, counts as an export field.
		case OUT_TABLE_COLUMN:
		case IMPORT_STRUCTURE_FIELD:
			importFieldNumber++;
			handleStatistics(rfcInvocation,importFieldNumber,exportFieldNumber);
			break;
		case EXPORT_PARAMETER:
		case IN_TABLE_COLUMN:
		case EXPORT_STRUCTURE_FIELD:
			exportFieldNumber++;
			handleStatistics(rfcInvocation,importFieldNumber,exportFieldNumber);
			break;
		default:
			break;
		}
	
	}

	protected abstract void handleEndInvocation();
        
        /** A handler for Rfc Statistic call 
         * 
         */

	protected abstract void handleStatistics(int nbRfcCall,int nb_In_field, int nb_Out_field);
       
        
        /**
         * Allow to parse an input metadata XML document and to fill data Structure relative to this document
         * 
         * @param is Iinput Metadata Stream
         * @throws FactoryConfigurationError
         * @throws Exception 
         */


	public void initMetaData(InputStream is) throws FactoryConfigurationError, Exception 
	{
		// The outer reader handles only the bapi element, and the readers nested through init
		// handle the field, structure and table elements below it.
		XmlReaderWriter md = new XmlReaderWriter();

		md.addReadWrite("/com.stambia.appl.sap.bapi", new XmlReaderWriter() {

			@Override
			public void handleStart(XMLEvent event) throws Exception {
				super.handleStart(event);
			}
			@Override
			public void init() {
				super.addReadWrite("/com.stambia.appl.sap.bapi.importParameterContainer/com.stambia.appl.sap.bapi.field", new XmlReaderWriter()
				{
					MyField _field;
					@Override
					public void handleStart(XMLEvent event) throws Exception
					{
						super.handleStart(event);
						_field = new MyField();
						// Each field element must carry both name and type attributes;
						// getAttributeByName returns null for a missing one, and getValue would
						// then throw.
						_field.name = event.asStartElement().getAttributeByName(new QName("name")).getValue();
						_field.typeName = event.asStartElement().getAttributeByName(new QName("type")).getValue();
						fields.add(_field);
					}			
					@Override
					public void init() {
					}
				});

				super.addReadWrite("/com.stambia.appl.sap.bapi.importStructureContainer/com.stambia.appl.sap.bapi.structure", new XmlReaderWriter()
				{
					MyStruc _struct;

					@Override
					public void handleStart(XMLEvent event) throws Exception
					{
						super.handleStart(event);
						// _struct is replaced at each structure start, so the nested field handler
						// adds fields to the structure element that encloses it.
						_struct = new MyStruc();
						_struct.name = event.asStartElement().getAttributeByName(new QName("name")).getValue();
						structs.add(_struct);
					}			
					@Override
					public void init() {
						super.addReadWrite("/com.stambia.appl.sap.bapi.field", new XmlReaderWriter()
						{
							MyField _field;
							@Override
							public void handleStart(XMLEvent event) throws Exception
							{
								super.handleStart(event);
								_field = new MyField();
								_field.name = event.asStartElement().getAttributeByName(new QName("name")).getValue();
								_field.typeName = event.asStartElement().getAttributeByName(new QName("type")).getValue();
								_struct.fields.add(_field);
							}	
							@Override
							public void init() {
							}
						});
					}
				});

				super.addReadWrite("/com.stambia.appl.sap.bapi.tableContainer/com.stambia.appl.sap.bapi.table", new XmlReaderWriter()
				{
					MyTable _table;
					@Override
					public void handleStart(XMLEvent event) throws Exception
					{
						super.handleStart(event);
						_table = new MyTable();
						_table.name = event.asStartElement().getAttributeByName(new QName("name")).getValue();
						// Keyed by table name, so a second table element with the same name
						// replaces the first entry.
						tables.put(_table.name,_table);
					}	
					@Override
					public void init() {
						super.addReadWrite("/com.stambia.appl.sap.bapi.field", new XmlReaderWriter()
						{
							MyField _field;
							@Override
							public void handleStart(XMLEvent event) throws Exception
							{
								super.handleStart(event);
								_field = new MyField();
								_field.name = event.asStartElement().getAttributeByName(new QName("name")).getValue();
								_field.typeName = event.asStartElement().getAttributeByName(new QName("type")).getValue();
								_table.fields.add(_field);
							}	
							@Override
							public void init() {
							}
						});
					}
				});
			}
		});

		try {
			// The output is null, so the metadata document is only parsed, and the finally block
			// closes the stream even when parsing fails.
			XmlReaderWriter.readWrite(is,null,md,"UTF-8", "UTF-8", xmlInPutFactoryClassName, xmlOutPutFactoryClassName);
		} finally {
			is.close();
		}

	}
        
        /**Read Input XMl Document and Write Result Xml
         * 
         * @param inputStream 
         * @param outputStream 
         * @throws FactoryConfigurationError
         * @throws Exception 
         */

	public void readAndWriteFile(final InputStream inputStream, final OutputStream outputStream) throws FactoryConfigurationError, Exception
	{
		readWrite = new XmlReaderWriter();
		// Each bapi element is one invocation: it creates the function on start, and it executes
		// and writes the results on stop.
		readWrite.addReadWrite("/"+rootName+"/com.stambia.appl.sap.bapi",new XmlReaderWriter() {
			@Override
			public void handleStart(XMLEvent event) throws Exception {
				super.handleStart(event);
				StartElement elt = event.asStartElement();
				Attribute attr = elt.getAttributeByName(abapName);
				// The function name must come from abapName in the metadata namespace; a plain
				// abapName attribute is not recognised.
				if (attr == null || attr.getValue() == null)
					throw new Exception(Messages.getString("SapRfcWithXml.0")); //$NON-NLS-1$
				// createFunction returns null when the repository has no such function, and the
				// nested handlers would then fail on the null function.
				function = createFunction(attr.getValue());
			}
			@Override
			public void handleStop(XMLEvent event) throws Exception {
				// If there was no table container, the function has not run yet, so it runs here
				// and its tables go into a Tables wrapper; this call must come before writeExport,
				// which writes nothing until executed is true.
				executeAndWriteTable(false);
				writeExport();
				handleEndInvocation();
				function = null;
				// Resetting executed lets the next bapi element in the same stream run its own
				// function.
				executed = false;
			}
			@Override
			public void init() {
				// Each attribute of the container element is one scalar parameter, with the
				// attribute name as the parameter name and its text converted by the parameter's
				// JCo type.
				addReadWrite("/com.stambia.appl.sap.bapi.importParameterContainer",new XmlReaderWriter(){
					@Override
					public void handleStart(XMLEvent event) throws Exception {
						super.handleStart(event);
						JCoParameterList importParams = function.getImportParameterList();
						JCoParameterList changingParams = function.getChangingParameterList();
						Iterator<Attribute> it = event.asStartElement().getAttributes();
						while (it.hasNext()){
							Attribute attr = it.next();
							if ( attr.getName().getNamespaceURI() != null && attr.getName().getNamespaceURI().equals(mdNameSpaceUri) )
								continue;
							String name = attr.getName().getLocalPart();
							// A name that is not an import field is taken to be a changing
							// parameter.
							if (importParams.getMetaData().hasField(name))
								importParams.setValue(name, xmlStringToSapJco(attr.getValue(),importParams.getMetaData().getType(name)));
							else
								changingParams.setValue(name, xmlStringToSapJco(attr.getValue(),changingParams.getMetaData().getType(name)));
							handleRfcEvent(EVENT.IMPORT_PARAMAMETER);
						}
					}
				});
				addReadWrite("/com.stambia.appl.sap.bapi.importStructureContainer/com.stambia.appl.sap.bapi.structure",new XmlReaderWriter(){
					@Override
					public void handleStart(XMLEvent event) throws Exception
					{
						super.handleStart(event);
						JCoParameterList importParams = function.getImportParameterList();
						JCoParameterList changingParams = function.getChangingParameterList();

						// The element's own local name is the structure parameter name, looked up
						// first in the import list and then in the changing list.
						if (currentStructure == null)
						{
							String name = event.asStartElement().getName().getLocalPart();
							if (importParams != null && importParams.getMetaData().hasField(name))
								currentStructure = importParams.getStructure(name);
							else
								if (changingParams != null)
									currentStructure = changingParams.getStructure(name);
						}
						handleRfcEvent(EVENT.IMPORT_STRUCTURE);
						Iterator<Attribute> it = event.asStartElement().getAttributes();	
						while (it.hasNext()){
							Attribute attr = it.next();
							if ( attr.getName().getNamespaceURI() != null && attr.getName().getNamespaceURI().equals(mdNameSpaceUri) )
								continue;
							String name = attr.getName().getLocalPart();
							// Each non-metadata attribute sets the structure field of the same
							// name.
							currentStructure.setValue(name, xmlStringToSapJco(attr.getValue(),currentStructure.getMetaData().getType(name)));
							handleRfcEvent(EVENT.IMPORT_STRUCTURE_FIELD);				
						}
					}
					@Override
					public void handleStop(XMLEvent event)
					{
						currentStructure = null;
					}

				});
				addReadWrite("/com.stambia.appl.sap.bapi.tableContainer",new XmlReaderWriter(){
					@Override
					public void init() {
						addReadWrite("/com.stambia.appl.sap.bapi.table",new XmlReaderWriter(){
							// The empty body overrides the base handler's write step for table
							// elements, so it does nothing for them here.
							@Override
							public void handleWrite(XMLEvent event) throws XMLStreamException {
							}
							@Override
							public void handleStart(XMLEvent event) throws Exception {
								super.handleStart(event);
								if (currentTable == null)
								{
									// The element name selects the table parameter. Since
									// handleStop clears currentTable, the next element looks its
									// table up again and can name a different table.
									currentTable = function.getTableParameterList().getTable(event.asStartElement().getName().getLocalPart());
									// The OUT_TABLE and OUT_TABLE_ROW events are not counted by
									// handleRfcEvent; OUT_TABLE_COLUMN counts each column of
									// these input rows as an import field.
									handleRfcEvent(EVENT.OUT_TABLE);
								}
								// Each table element adds exactly one row, and its attributes fill
								// that row's columns.
								currentTable.appendRow();
								handleRfcEvent(EVENT.OUT_TABLE_ROW);
								Iterator<Attribute> it = event.asStartElement().getAttributes();	
								while (it.hasNext()){
									Attribute attr = it.next();
									if ( attr.getName().getNamespaceURI() != null && attr.getName().getNamespaceURI().equals(mdNameSpaceUri) )
										continue;
									String name = attr.getName().getLocalPart();
									currentTable.setValue(name,xmlStringToSapJco(attr.getValue(),currentTable.getMetaData().getType(name)));
									handleRfcEvent(EVENT.OUT_TABLE_COLUMN);
								}
							}
							@Override
							public void handleStop(XMLEvent event)
							{
								currentTable = null;
							}
						});
					}
					@Override
					public void handleStop(XMLEvent event) throws Exception
					{
						// The function runs when the table container ends, so import parameters
						// and structures must come before the container in the input; ones that
						// come after are not sent, because executed is already true. The returned
						// tables are written here without a Tables wrapper.
						executeAndWriteTable(true);
					}
				});
			}
		});

		// The input encoding is passed as null and encoding applies to the output side of
		// readWrite.
		XmlReaderWriter.readWrite(inputStream,outputStream,readWrite,null,encoding, xmlInPutFactoryClassName, xmlOutPutFactoryClassName);

	}
        
        

	/**
	 * Converts attribute text to the Java value JCo expects for the type: for example, "42" with
	 * TYPE_INT gives Integer 42, "3.50" with TYPE_BCD gives BigDecimal 3.50, and CHAR, NUM, STRING
	 * and unlisted types keep the text unchanged.
	 */
	public Object xmlStringToSapJco(String value, int jcoType)
	{
		switch (jcoType){
		case JCoMetaData.TYPE_INT:
		case JCoMetaData.TYPE_INT1:
		case JCoMetaData.TYPE_INT2:
			return DatatypeConverter.parseInt(value);
		case JCoMetaData.TYPE_FLOAT:
			return DatatypeConverter.parseDouble(value);
		case JCoMetaData.TYPE_DATE:
			// parseDate returns a Calendar, and getTime turns it into the java.util.Date that JCo
			// takes.
			return DatatypeConverter.parseDate(value).getTime();
		case JCoMetaData.TYPE_TIME:
			return DatatypeConverter.parseTime(value).getTime();
		case JCoMetaData.TYPE_BCD:
			return DatatypeConverter.parseDecimal(value);
		case JCoMetaData.TYPE_BYTE:
			// Binary fields travel as base64 text in the XML.
			return DatatypeConverter.parseBase64Binary(value);
		case JCoMetaData.TYPE_CHAR:
		case JCoMetaData.TYPE_NUM:
		case JCoMetaData.TYPE_STRING:
		default:
			return value;
		}
	}
        

	/**
	 * The reverse of xmlStringToSapJco: it reads field index of the record through the typed
	 * getter. Dates, times and decimals that come back null give null, so writeField writes no
	 * attribute for them.
	 */
	public String sapJcoObjectToXmlString(JCoRecord r, int index, int jcoType) throws EngineExceptionI {
		switch (jcoType){
		case JCoMetaData.TYPE_INT:
		case JCoMetaData.TYPE_INT1:
		case JCoMetaData.TYPE_INT2:
		{
			return String.valueOf(r.getInt(index));
		}
		case JCoMetaData.TYPE_FLOAT:
		{
			// Float, date, time and decimal text is formatted by the injected converter's
			// unparser, while integers use String.valueOf.
			return dataTypeConverter.getUnparser().printDouble(r.getDouble(index), jcoType);
		}
		case JCoMetaData.TYPE_DATE:
		{
			Date d = r.getDate(index);
			if (d != null){
				// The Date is wrapped in a Calendar because printDateTime takes a Calendar.
				Calendar cal = Calendar.getInstance();
				cal.setTime(d);
				return dataTypeConverter.getUnparser().printDateTime(cal, jcoType);
			} else
				return null;
		}
		case JCoMetaData.TYPE_TIME:
		{
			Date t = r.getTime(index);
			if (t != null){
				Calendar cal = Calendar.getInstance();
				cal.setTime(t);
				return dataTypeConverter.getUnparser().printDateTime(cal, jcoType);
			} else
				return null;
		}
		case JCoMetaData.TYPE_BCD:
			BigDecimal bd = r.getBigDecimal(index);
			if (bd != null)
				return dataTypeConverter.getUnparser().printDecimal(bd, jcoType);
			else
				return null;
		case JCoMetaData.TYPE_BYTE:
		{
			return DatatypeConverter.printBase64Binary(r.getByteArray(index));
		}
		case JCoMetaData.TYPE_CHAR:
		case JCoMetaData.TYPE_NUM:
		case JCoMetaData.TYPE_STRING:
		default:
			return r.getString(index);
		}

	}

	/**
	 * Writes one field as an attribute named after the field; with the default emptyValueAsNull, a
	 * value of "" is dropped, while with it false "" is written as an empty attribute.
	 */
	private void writeField(JCoRecord r,int index,int type) throws XMLStreamException, EngineExceptionI {
		String value = sapJcoObjectToXmlString(r, index, type);
		if (value != null && (!emptyValueAsNull || !value.isEmpty()))
			addAttribute(readWrite.m_eventFactory.createAttribute(r.getMetaData().getName(index),value));
	}

	private void writeExportParameters(JCoParameterList _list) throws XMLStreamException, EngineExceptionI
	{
		if (_list != null)
		{
			JCoListMetaData md = _list.getListMetaData();
			for (int j=0;j<md.getFieldCount();j++)
				if (md.isExport(j) || md.isChanging(j)) {
					writeField(_list, j, md.getType(j));
					handleRfcEvent(EVENT.EXPORT_PARAMETER);
				}
		}
	}

	/**
	 * Writes each structure-typed entry of the list as an element named after the parameter, with
	 * one attribute per structure field.
	 */
	private void writeExportStructures(JCoParameterList _list) throws XMLStreamException, EngineExceptionI
	{
		if (_list != null)
		{
			JCoListMetaData md = _list.getListMetaData();	
			for (int j=0;j<md.getFieldCount();j++)
			{
				if (md.isStructure(j))
				{
					handleRfcEvent(EVENT.EXPORT_STRUCTURE);
					JCoStructure struc = _list.getStructure(j);
					JCoRecordMetaData md2 = struc.getRecordMetaData();
					addStartElement(readWrite.m_eventFactory.createStartElement("", null, md.getName(j)));
					for (int k=0;k<md2.getFieldCount();k++)
					{
						handleRfcEvent(EVENT.EXPORT_STRUCTURE_FIELD);
						writeField(struc, k, md2.getType(k));
					}
					addEndElement(readWrite.m_eventFactory.createEndElement("", null, md.getName(j)));
				}
			}
		}
	}

	/**
	 * inTables is true when called at the end of the table container; the caller then encloses the
	 * rows itself, and no Tables wrapper is written.
	 */
	private void executeAndWriteTable(boolean inTables) throws Exception
	{
		if (!executed)
		{
			executed = true;
			// begin and end keep the function and the commit in one stateful JCo session; the
			// finally block ends the session even if either call throws.
			JCoContext.begin(destination);
			try {
				function.execute(destination);
				// The commit is always called after the function, whatever function was executed.
				JCoFunction _function = createFunction("BAPI_TRANSACTION_COMMIT");
				_function.execute(destination);
			} finally {
				JCoContext.end(destination);
			}
			// handleStartInvocation runs only after execution and the commit have succeeded, and
			// before any result is written.
			handleStartInvocation();
			handleRfcEvent(EVENT.INVOCATION);
			JCoParameterList _list= function.getTableParameterList();
			if (_list != null)
			{
				JCoMetaData md = _list.getMetaData();
				if (inTables == false)
					addStartElement(readWrite.m_eventFactory.createStartElement("", null, "Tables"));
				for (int i=0;i<md.getFieldCount();++i)
				{
					String tabName = md.getName(i);
					JCoTable _table = _list.getTable(i);
					// Tables with no rows produce no elements at all, even when extractAll is set.
					if (_table.getNumRows() > 0)
					{
						MyTable __tab = tables.get(tabName);
						// Only the presence of a metadata entry is checked; every column of the
						// returned table is written, not just the fields listed in the metadata.
						if (__tab != null || extractAll == true)
						{
							handleRfcEvent(EVENT.IN_TABLE);
							JCoMetaData _mdTable = _table.getMetaData();
							// Column indexes and types are gathered once per table, so each row
							// loop reuses them; fieldType.get(k) works because position k holds
							// column k.
							List<Integer> fieldList = new ArrayList<>();
							List<Integer> fieldType = new ArrayList<>();
							for (int k=0;k<_mdTable.getFieldCount();k++)
							{		
								fieldList.add(k);
								fieldType.add(_mdTable.getType(k));
							}
							for (int j=0;j<_table.getNumRows();j++) {
								handleRfcEvent(EVENT.IN_TABLE_ROW);
								addStartElement(readWrite.m_eventFactory.createStartElement("", null, tabName));
								// setRow moves the table cursor, so the writeField calls that
								// follow read row j.
								_table.setRow(j);
								for (int k : fieldList)
								{
									handleRfcEvent(EVENT.IN_TABLE_COLUMN);
									writeField(_table, k, fieldType.get(k));
								}
								addEndElement(readWrite.m_eventFactory.createEndElement("", null, tabName));
							}
						}
					}
				}
				if (inTables == false)
					addEndElement(readWrite.m_eventFactory.createEndElement("", null, "Tables"));
			}
		}
	}
        
        /**Write exported parameter containers
         * 
         * @throws XMLStreamException
         * @throws EngineExceptionI 
         */
	public void writeExport() throws XMLStreamException, EngineExceptionI
	{
		// Nothing is written unless the function has run for the current bapi element.
		if (executed == true)
		{
			JCoParameterList exportParamList = function.getExportParameterList();
			JCoParameterList changingParamList = function.getChangingParameterList();
			// Both wrappers are written when either list has any field, so one of them can be
			// empty.
			boolean hasFields = false;
			if (exportParamList != null)
			{
				JCoListMetaData md = exportParamList.getListMetaData();
				if (md.getFieldCount() > 0)
					hasFields = true;
			}
			if (changingParamList != null)
			{
				JCoListMetaData md = changingParamList.getListMetaData();
				if (md.getFieldCount() > 0)
					hasFields = true;
			}
			if (hasFields)
			{
				// Structures come before the scalar parameters, and each list writes export
				// entries before changing entries.
				addStartElement(readWrite.m_eventFactory.createStartElement("", null, "ExportStructures"));
				writeExportStructures(exportParamList);
				writeExportStructures(changingParamList);
				addEndElement(readWrite.m_eventFactory.createEndElement("", null, "ExportStructures"));
				addStartElement(readWrite.m_eventFactory.createStartElement("", null, "ExportParameters"));
				writeExportParameters(exportParamList);		
				writeExportParameters(changingParamList);
				addEndElement(readWrite.m_eventFactory.createEndElement("", null, "ExportParameters"));
			}
		}
	}
        
        /** Create a Jco Function from its name
         * 
         * @param name     Function Name
         * @return         A JoCoFunction object     
         * @throws Exception 
         */
	public JCoFunction createFunction(String name) throws Exception
	{
		try
		{
			// Lookups use the upper-cased name both as the cache key and in the repository call; a
			// null template is not cached, so a later call retries the repository.
			JCoFunctionTemplate ft = functionsTemplate.get(name.toUpperCase());
			if (ft == null) {
				ft = destination.getRepository().getFunctionTemplate(name.toUpperCase());
				if (ft != null)
					functionsTemplate.put(name.toUpperCase(),ft);
			}
			if (ft == null)
				return null;
			return ft.getFunction();
		} catch (Exception ex){
			// Any failure, including one from a destination that was never set, is rethrown as a
			// new Exception that carries only the localized message.
			throw new Exception(Messages.getString("SapRfcWithXml.1")); //$NON-NLS-1$
		}
	}

	public void setXmlOutPutFactoryClassName(String xmlOutPutFactoryClassName) {
		this.xmlOutPutFactoryClassName = xmlOutPutFactoryClassName;
	}

	public void setXmlInPutFactoryClassName(String xmlInPutFactoryClassName) {
		this.xmlInPutFactoryClassName = xmlInPutFactoryClassName;
	}
        
        /** 
         * 
         * @param destination Jco Destination
         */
	public void setDestination(JCoDestination destination) {
		// Must be set before readAndWriteFile, since createFunction and the execution both use it.
		this.destination = destination;
	}

	/**
	 * Called once per execution, after the commit and before the tables are written;
	 * handleEndInvocation follows after the export parameters.
	 */
	protected abstract void handleStartInvocation();


	/**
	 * An entry in the tables map is what lets executeAndWriteTable write a returned table when
	 * extractAll is false.
	 */
	class MyTable
	{
		String name;
		List<MyField> fields = new ArrayList<MyField>();
	}

	class MyStruc
	{
		String name;
		List<MyField> fields = new ArrayList<MyField>();
	}

	class MyField
	{
		String name;
		String typeName;
	}


}
