/*
 * Runs SAP RFC calls described by XML metadata, reading request data from an input and writing
 * results to an output. prepare takes the metadata from the action's text and picks a data type
 * converter. It then builds a SapRfcWithXml whose invocation start and end hooks publish the
 * counts, and prepares the temporary file helper. executeSimpleCode opens input and output, loads
 * the metadata, connects, runs readAndWriteFile and finalizes the output; streams are closed and
 * the destination unregistered whether or not it succeeds. finalizeExecuteCode publishes the last
 * counts and clears the processor.
 */
package com.zenriza.engine.addons.sap;

import com.zenriza.engine.actionCodes.utils.InOutTemporaryFile;
import com.zenriza.engine.actionCodes.utils.XmlDataTypeProvider;
import com.zenriza.engine.addons.sap.utils.JCOProvider;
import com.zenriza.engine.core.actionCodes.convert.AbstractDataTypeConverter;
import com.sap.conn.jco.JCoDestination;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SapRfcActionCodeI extends SapAbstractActionCodeI {

	private InputStream isMetaData;
	private SapRfcWithXml sapRfcWithXml;

	public SapRfcActionCodeI() {
		super("Sap With Rfc", true);
	}

	private final Logger logger = LogManager.getLogger(getClass());
	InOutTemporaryFile iotf = new InOutTemporaryFile(this);

	/**
	 * Prepare the different parameters.
	 */
	@Override
	public int prepare(ResultSet sourceRSet) throws EngineExceptionI {
		super.prepare(sourceRSet);

		// Getting specific parameters

		String rootName = this.getLocalStringBindedParameter(sourceRSet, "SAP_ROOT_NAME");
		// Now getting the XML meta data set
		try {
			// The action's text, encoded as UTF-8, serves as the metadata; executeSimpleCode
			// closes the stream and sets it to null, so prepare must run again before another
			// execution.
			isMetaData = new ByteArrayInputStream(actionTxtCode.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e1) {
			throw new EngineExceptionI(Messages.getString("SapRfcActionCodeI.0"), e1);
		}

		// If encoding need to be set
		String encoding = this.getLocalStringBindedParameter(sourceRSet, "OUT_FILE_ENCODING", null);

		String xmlOutPutFactoryClassName = this.getLocalStringBindedParameter(sourceRSet, "XML_OUTPUT_FACTORY", null);

		String xmlInPutFactoryClassName = this.getLocalStringBindedParameter(sourceRSet, "XML_INPUT_FACTORY", null);

		String dataTypeProviderClassName = this.getLocalStringBindedParameter(sourceRSet, "DATA_TYPE_PROVIDER", null);

		AbstractDataTypeConverter dataTypeConverter = null;
		if (dataTypeProviderClassName != null) {
			try {
				@SuppressWarnings("unchecked")
				Class<AbstractDataTypeConverter> clazz = (Class<AbstractDataTypeConverter>) this.getClass()
						.getClassLoader().loadClass(dataTypeProviderClassName);

				dataTypeConverter = clazz.newInstance();
			} catch (Exception e) {
				throw new EngineExceptionI(Messages.getString("SapRfcActionCodeI.1") + dataTypeProviderClassName, e);
			}
		} else {

			// Without DATA_TYPE_PROVIDER, the XML data type provider is used.
			dataTypeConverter = new XmlDataTypeProvider();
		}

		// rc is a class-wide field, so every prepare overwrites the runtime context for all users
		// of XmlReaderWriter.
		XmlReaderWriter.rc = this.runtimeContext;
		sapRfcWithXml = new SapRfcWithXml(rootName, dataTypeConverter) {

			@Override
			protected void handleStatistics(int rfcInvocation, int importFieldNumber, int exportFieldNumber) {
			}

			@Override
			protected void handleEndInvocation() {
				SapRfcActionCodeI.this.writeStatistics();
			}

			@Override
			protected void handleStartInvocation() {
				SapRfcActionCodeI.this.writeStatistics();
			}
		};
		sapRfcWithXml.setEncoding(encoding);
		sapRfcWithXml.setXmlOutPutFactoryClassName(xmlOutPutFactoryClassName);
		sapRfcWithXml.setXmlInPutFactoryClassName(xmlInPutFactoryClassName);

		try {
			iotf.prepare(sourceRSet);
		} catch (EngineExceptionI e) {
			throw e;
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}

		return 0;
	}

	private void writeStatistics() {
		// Each count is published as an Integer, read from the processor's counters at the moment
		// of the call.
		this.publishVariable("SAP_RFC_IMPORT_FIELDS", Integer.valueOf(sapRfcWithXml.getImportFieldNumber()));
		this.publishVariable("SAP_RFC_EXPORT_FIELDS", Integer.valueOf(sapRfcWithXml.getExportFieldNumber()));
		this.publishVariable("SAP_RFC_INVOCATIONS", Integer.valueOf(sapRfcWithXml.getRfcInvocation()));
	}

	public int finalizeExecuteCode() throws EngineExceptionI {
		try {
			// Guarded because prepare can fail before the processor is built.
			if (sapRfcWithXml != null) {
				writeStatistics();
				sapRfcWithXml.clear();
			}
			iotf.close();
			// Remove properties associated to the destination
			JCOProvider.getInstance().removeDestinationProperties(destinationId);
			if (isMetaData != null) {
				isMetaData.close();
			}
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}
		return 0;
	}

	String destinationId = UUID.randomUUID().toString();
	int rfcInvocation;
	int importFieldNumber;
	int exportFieldNumber;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	public int executeSimpleCode() throws EngineExceptionI {
		try {
			iotf.initInput();
			iotf.initOuput();
			sapRfcWithXml.initMetaData(isMetaData);
			// Connection to the target system.
			JCoDestination destination = connect(this, destinationId);
			sapRfcWithXml.setDestination(destination);
			// Execute the RFC
			sapRfcWithXml.readAndWriteFile(iotf.getInputStream(), iotf.getOutputStream());
			// Reached only when the call completed; on error, finally closes the output without
			// finalizing it.
			iotf.finalizeOutput();
		} catch (EngineExceptionI e) {
			throw e;
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		} finally {
			// Only an IOException from closing is caught and logged, so an exception from the try
			// block still reaches the caller.
			try {
				iotf.close();
				if (isMetaData != null) {
					isMetaData.close();
					isMetaData = null;
				}
				JCOProvider.getInstance().removeDestinationProperties(destinationId);
			} catch (IOException e) {
				logger.warn("Error while closing", e);
			}
		}

		return 0;
	}

}
