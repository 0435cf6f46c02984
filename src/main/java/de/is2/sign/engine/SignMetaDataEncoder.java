/*
 * Declares the two-way conversion between signature meta data, singly or as a whole signature
 * list, and the bytes stored in a PDF signature; decoding may fail with format, reflection or
 * class-loading errors.
 */
package de.is2.sign.engine;

import de.is2.sign.model.signature.helper.SignatureList;
import de.is2.sign.model.signature.helper.SignatureMetaData;

import java.io.IOException;
import java.util.zip.DataFormatException;

/**
 * Turns signature meta data into the bytes embedded in a PDF signature and back.
 */
public interface SignMetaDataEncoder {

	byte[] encode(SignatureMetaData data) throws IOException;

	SignatureMetaData decode(byte[] data) throws IOException, DataFormatException, IllegalArgumentException,
			IllegalAccessException, ClassNotFoundException;

	byte[] encode(SignatureList data) throws IOException;

	SignatureList decodeAll(byte[] data) throws IOException, DataFormatException, IllegalArgumentException,
			IllegalAccessException, ClassNotFoundException;
}
