package de.is2.sign.engine;

import de.is2.sign.model.signature.helper.SignatureList;
import de.is2.sign.model.signature.helper.SignatureMetaData;
import de.is2.sign.service.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Compresses the signature meta data to save space in the pdf document.
 *
 */
@Component
@Scope(value = "singleton")
public class SignMetaDataEncoderCompressed implements SignMetaDataEncoder {

	@Value("${compress.metadata}")
	private boolean compress;

	/**
	 * This field is not injected; setEncoder must be called before encode or decode.
	 */
	SignMetaDataEncoder encoder;

	@Override
	public byte[] encode(SignatureMetaData data) throws IOException {
		byte[] encodeddata = encoder.encode(data);

		// The flag only changes how data is written; decode recognizes both forms by their first
		// byte.
		if (!compress) {
			return encodeddata;
		}

		// Compress the bytes
		Deflater compressor = new Deflater();

		compressor.setLevel(Deflater.BEST_COMPRESSION);
		compressor.setInput(encodeddata);

		compressor.finish();

		ByteArrayOutputStream bos = new ByteArrayOutputStream(
				encodeddata.length);

		// Compress the data
		byte[] buf = new byte[1024];
		// After finish(), deflate is called until all output has drained through the 1024-byte
		// buffer.
		while (!compressor.finished()) {
			int count = compressor.deflate(buf);
			bos.write(buf, 0, count);
		}
		try {
			bos.close();
		} catch (IOException e) {
			Log.jlog.error(e);
		}

		// Get the compressed data
		byte[] compressedData = bos.toByteArray();

		// This is negative when compression grows tiny inputs, and an empty input makes the
		// percentage NaN. For example, 2000 bytes compressed to 500 saves 1500 bytes, which is
		// 75%.
		long savedbytes = (encodeddata.length - compressedData.length);

		Log.jlog.info("Compression of signature metadata saved "
				+ ((savedbytes * 100f) / encodeddata.length) + "% (="
				+ savedbytes + " bytes) of space in the pdf.");

		return compressedData;

	}

	@Override
	public SignatureMetaData decode(byte[] data) throws IOException,
			DataFormatException, IllegalArgumentException,
			IllegalAccessException, ClassNotFoundException {
		// Data written with compress.metadata=false is plain XML; deflated data starts with the
		// zlib header byte 0x78, whatever the current setting is.
		if (data.length == 0 || data[0] != 0x78) {
			return encoder.decode(data);
		}

		// Decompress the bytes
		Inflater decompressor = new Inflater();
		// The whole input is handed over at once, so needsInput means the data ended early.
		decompressor.setInput(data);

		// Create an expandable byte array to hold the decompressed data
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);

		// Decompress the data
		byte[] buf = new byte[1024];
		while (!decompressor.finished()) {
			int count = decompressor.inflate(buf);
			// Without this check, truncated input or a preset dictionary would loop forever, since
			// inflate keeps returning 0.
			if (count == 0 && (decompressor.needsInput()
					|| decompressor.needsDictionary())) {
				throw new DataFormatException("incomplete compressed data");
			}
			bos.write(buf, 0, count);
		}
		try {
			bos.close();
		} catch (IOException e) {
		}

		// Get the decompressed data
		byte[] uncompressedData = bos.toByteArray();
		return encoder.decode(uncompressedData);
	}

	@Override
	public byte[] encode(SignatureList data) throws IOException {
		throw new RuntimeException("not yet implemented");
	}

	@Override
	public SignatureList decodeAll(byte[] data) throws IOException,
			DataFormatException, IllegalArgumentException,
			IllegalAccessException, ClassNotFoundException {
		throw new RuntimeException("not yet implemented");
	}

	// ## getters & setters

	public SignMetaDataEncoder getEncoder() {
		return encoder;
	}

	public void setEncoder(SignMetaDataEncoder encoder) {
		this.encoder = encoder;
	}

}
