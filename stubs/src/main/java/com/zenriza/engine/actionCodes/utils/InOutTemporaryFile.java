// Stand-in for the engine's helper that gives an action an input file and a temporary output file.
package com.zenriza.engine.actionCodes.utils;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.action.common.ActionCodeTypeI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;

/**
 * Reads IN_FILE_NAME and writes a temporary file beside OUT_FILE_NAME, which finalizeOutput moves
 * onto OUT_FILE_NAME; close drops what was not finalized, so the output file appears only when the
 * action succeeds.
 */
public class InOutTemporaryFile {

	private final ActionCodeTypeI action;
	private Path inFile;
	private Path outFile;
	private Path tempFile;
	private InputStream in;
	private OutputStream out;

	public InOutTemporaryFile(ActionCodeTypeI action) {
		this.action = action;
	}

	/**
	 * Both IN_FILE_NAME and OUT_FILE_NAME must be bound.
	 */
	public void prepare(ResultSet sourceRSet) throws EngineExceptionI {
		inFile = path(sourceRSet, "IN_FILE_NAME");
		outFile = path(sourceRSet, "OUT_FILE_NAME");
	}

	private Path path(ResultSet sourceRSet, String name) throws EngineExceptionI {
		String fileName = action.getLocalStringBindedParameter(sourceRSet, name);
		if (fileName == null) {
			throw new EngineExceptionI("The parameter " + name + " is mandatory.");
		}
		return Paths.get(fileName).toAbsolutePath();
	}

	public void initInput() throws IOException {
		in = new BufferedInputStream(Files.newInputStream(inFile));
	}

	public InputStream getInputStream() {
		return in;
	}

	/**
	 * The output folder must exist.
	 */
	public void initOuput() throws IOException {
		tempFile = Files.createTempFile(outFile.getParent(), outFile.getFileName() + ".", ".tmp");
		out = new BufferedOutputStream(Files.newOutputStream(tempFile));
	}

	public OutputStream getOutputStream() {
		return out;
	}

	/**
	 * Replaces any file already at OUT_FILE_NAME.
	 */
	public void finalizeOutput() throws IOException {
		out.close();
		out = null;
		Files.move(tempFile, outFile, StandardCopyOption.REPLACE_EXISTING);
		tempFile = null;
	}

	/**
	 * Closing again does nothing.
	 */
	public void close() throws IOException {
		try {
			if (in != null) {
				in.close();
			}
		} finally {
			in = null;
			try {
				if (out != null) {
					out.close();
				}
			} finally {
				out = null;
				if (tempFile != null) {
					Files.deleteIfExists(tempFile);
					tempFile = null;
				}
			}
		}
	}
}
