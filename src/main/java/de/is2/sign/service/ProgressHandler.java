package de.is2.sign.service;

import de.is2.sign.service.model.exceptions.DocumentStoreException;

/**
 * Receives the progress of an upload from {@link UploadHelper}.
 */
public interface ProgressHandler {

	/**
	 * Called after each read with the number of bytes received so far.
	 */
	void setUploadedSize(long sum);

	/**
	 * Called when the upload ends before the announced size was received or fails.
	 */
	void abort() throws DocumentStoreException;
}
