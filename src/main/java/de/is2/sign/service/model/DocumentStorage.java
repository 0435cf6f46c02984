/*
 * Embeddable holder for one uploaded document. It keeps the raw bytes in a LOB, together with the
 * expected total size and the bytes received so far. isComplete compares those two sizes and gates
 * every read, so createInputStream and getRealSize throw until the upload is finished. A SHA-256
 * checksum is computed lazily from the readable content and cached in a field that is never
 * persisted. setFile loads a whole file from disk, marks the upload finished and resets that
 * cache. delete empties content and sizes so the document reads as incomplete again.
 */
package de.is2.sign.service.model;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.exceptions.DocumentStoreException;
import de.is2.sign.util.SHA256Checksum;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Lob;
import javax.persistence.Transient;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.io.FileUtils;

@Embeddable
@Data
public class DocumentStorage implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(length = 1000)
	@Size(max = 1000)
	private String uploadedFileName;

	/**
	 * Starts as the shared MISSING instance until a real type is assigned.
	 */
	@Embedded
	private DocumentType documentType = DocumentType.MISSING;
	
	/**
	 * Expected total byte count; together with uploadedSize it drives isComplete and getProgress.
	 */
	private Long fileSize;

	private Long uploadedSize;

	@Lob
	@Column(length = 50000000)
	@Size(max = 50000000)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private byte[] fileImage;

	/**
	 * The checksum is kept out of JPA and Java serialization and has no Lombok accessors. Null
	 * means either not computed yet or the last attempt failed.
	 */
	@Transient
	@Getter(value = AccessLevel.NONE)
	@Setter(value = AccessLevel.NONE)
	private transient String checksum;

	public void resetCheckSum() {
		this.checksum = null;
	}

	/**
	 * Hashes the stored image through createInputStream only when nothing is cached. Any failure,
	 * including an incomplete upload, is logged and null is returned, so the next call tries
	 * again.
	 */
	@SuppressWarnings("javadoc")
	public String getChecksum() {
		if (this.checksum == null) {
			try {
				this.checksum = null;
				String md5Checksum = SHA256Checksum.getChecksum(this.createInputStream());
				this.checksum = md5Checksum;
			} catch (NoSuchAlgorithmException e) {
				Log.jlog.error("Error generating checksum.", e);
			} catch (IOException e) {
				Log.jlog.error("Error generating checksum.", e);
			} catch (DocumentStoreException e) {
				Log.jlog.error("Error generating checksum.", e);
			}

		}
		return this.checksum;
	}

	/**
	 * Hashes the given bytes instead of the stored image, but writes the same cache. If a checksum
	 * is already cached, input is ignored and the cached value is returned.
	 */
	@SuppressWarnings("javadoc")
	public String getChecksum(byte[] input) {
		if (this.checksum == null) {
			try {
				this.checksum = null;
				String md5Checksum = SHA256Checksum.getChecksum(new ByteArrayInputStream(input));
				this.checksum = md5Checksum;
			} catch (NoSuchAlgorithmException e) {
				Log.jlog.error("Error generating checksum.", e);
			} catch (IOException e) {
				Log.jlog.error("Error generating checksum.", e);
			}

		}
		return this.checksum;
	}

	/**
	 * @return the progress in %
	 */
	@SuppressWarnings("javadoc")
	public double getProgress() {
		// Example: fileSize 200 and uploadedSize 50 give 25.0. uploadedSize 300 gives 150, which
		// is clamped to 100. Null or non-positive sizes give 0.
		if (this.fileSize == null || this.uploadedSize == null || fileSize <= 0 || uploadedSize <= 0) {
			return 0;
		}
		double percent = (double) uploadedSize / (double) this.fileSize * 100;
		percent = Math.min(percent, 100);
		percent = Math.max(percent, 0);
		return percent;
	}

	/**
	 * creates an inputstream and returns it. unabling to read a file which was not completly uploaded will result in an exception!
	 *
	 * @return the new inputstream, never null
	 * @throws DocumentStoreException document store execption
	 */
	public InputStream createInputStream() throws DocumentStoreException {
		if(!this.isComplete()){
			throw new DocumentStoreException("Fehler beim lesen des Dokuments. Dokument ist noch nicht fertiggestellt (complete)!");
		}
		// Each call wraps the byte array in a fresh stream, so callers read independently from
		// position zero.
		return new ByteArrayInputStream(fileImage);
	}

	public long getRealSize() throws DocumentStoreException {
		if(!this.isComplete()){
			throw new DocumentStoreException("Fehler beim lesen des Dokuments. Dokument ist noch nicht fertiggestellt (complete)!");
		}
		try {
			// Reports the length of the stored bytes rather than the fileSize field. A null image
			// surfaces here as an exception, which is wrapped below.
			return fileImage.length;
		} catch (Exception e) {
			throw new DocumentStoreException("Fehler beim lesen des Dokuments!", e);
		}
	}

	/**
	 * returns true when the upload is complete and the document can be read via the document store
	 *
	 * @return true, if is complete
	 */
	public boolean isComplete() {
		// Example: fileSize 100 with uploadedSize 100 is complete, while uploadedSize 99 is not.
		// Two zero sizes never count as complete.
		return (this.getUploadedSize() != null && this.getFileSize() != null
				&& this.getUploadedSize() >= this.getFileSize() && this.getUploadedSize() > 0 && this.getFileSize() > 0);
	}

	/**
	 * documentType is left unchanged. With the sizes null, isComplete turns false.
	 */
	public void delete() {
		this.fileImage = null;
		this.uploadedSize = null;
		this.fileSize = null;
		this.uploadedFileName = null;
	}

	/**
	 * The file is read fully into memory before any field changes, so a read failure leaves the
	 * object untouched. Both sizes become the byte length, so any non-empty file is immediately
	 * complete, while an empty one stays incomplete.
	 */
	public void setFile(String canonicalPath) throws FileNotFoundException, IOException {
		this.fileImage = FileUtils.readFileToByteArray(new File(canonicalPath));
		this.resetCheckSum();
		this.uploadedSize = (long) fileImage.length;
		this.fileSize = (long) fileImage.length;
		this.uploadedFileName = canonicalPath;
	}

}
