package de.is2.sign.engine.bipro;

/**
 * What can be done with an uploaded PDF: nothing (unreadable), only read, write in append mode
 * (incremental update, existing signatures stay valid) or write only by rewriting the file.
 */
public enum ReadWriteAbility {
	NONE, READ, WRITE, WRITE_NONAPPENDMODE;

	public boolean canRead() {
		return this != NONE;
	}

	public boolean canWrite() {
		return this == WRITE || this == WRITE_NONAPPENDMODE;
	}

	/**
	 * Only WRITE allows an incremental update. WRITE_NONAPPENDMODE can still be written, but only
	 * by rewriting the file.
	 */
	public boolean canWriteInAppendMode() {
		return this == WRITE;
	}
}
