/*
 * Holds one document's stream, file name and declared size, as stored in
 * InSignConfigurationData.documentBinaries. fileSize is whatever the caller passed and is not
 * checked against the stream.
 */
package de.is2.insign.javapi;

import java.io.InputStream;
import java.io.Serializable;

public class InSignDocumentInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	private final InputStream docbinary;
	private final String fileName;
	private final long fileSize;

	public InSignDocumentInfo(InputStream docbinary, String fileName, long fileSize) {
		this.docbinary = docbinary;
		this.fileName = fileName;
		this.fileSize = fileSize;

	}
	public InputStream getDocbinary() {
		return docbinary;
	}
	public String getFileName() {
		return fileName;
	}

	public long getFileSize() {
		return fileSize;
	}
}
