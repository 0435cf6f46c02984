/*
 * Converts signature meta data and signature lists to XML bytes with JAXB and parses them back.
 * All four interface methods go through two static helpers that build a new JAXB context on each
 * call and wrap any JAXBException in an IOException, so callers only handle IOException.
 */
package de.is2.sign.engine;

import de.is2.sign.model.signature.helper.SignatureList;
import de.is2.sign.model.signature.helper.SignatureMetaData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Writes the signature meta data as XML (the root elements signaturmetadaten and signaturliste of
 * SignatureMetaData and SignatureList); SignMetaDataEncoderCompressed compresses what it gives.
 */
public class SignMetaDataEncoderXML implements SignMetaDataEncoder {

	@Override
	public byte[] encode(SignatureMetaData data) throws IOException {
		return marshal(data);
	}

	@Override
	public SignatureMetaData decode(byte[] data) throws IOException {
		return unmarshal(data, SignatureMetaData.class);
	}

	@Override
	public byte[] encode(SignatureList data) throws IOException {
		return marshal(data);
	}

	@Override
	public SignatureList decodeAll(byte[] data) throws IOException {
		return unmarshal(data, SignatureList.class);
	}

	private static byte[] marshal(Object data) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The context comes from the runtime class of data, so a null argument fails with a
			// NullPointerException before anything is written.
			JAXBContext.newInstance(data.getClass()).createMarshaller().marshal(data, out);
			return out.toByteArray();
		} catch (JAXBException e) {
			throw new IOException(e);
		}
	}

	private static <T> T unmarshal(byte[] data, Class<T> type) throws IOException {
		try {
			// The cast checks that the parsed root object is of the requested type.
			return type.cast(JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new ByteArrayInputStream(data)));
		} catch (JAXBException e) {
			throw new IOException(e);
		}
	}
}
