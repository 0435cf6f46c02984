/*
 * Keeps everything written through getOutputStream or getWriter in one in-memory buffer and
 * remembers the last status set, so the holder can read the body with toByteArray and the status
 * with getStatusCode. Status, errors and redirects still reach the wrapped response, and content
 * length settings are dropped. Text goes through a PrintWriter over the same buffer, so it must be
 * flushed before the bytes are read or cleared, and flushBuffer, resetBuffer, reset and
 * toByteArray all do that.
 */
package de.is2.servletfilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response that keeps the body in memory instead of sending it, so a filter can change it before
 * it is written to the wrapped response. The status code is remembered as well.
 */
public class ModifyableHttpServletResponseWrapper extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream content = new ByteArrayOutputStream();
	private ServletOutputStream outputStream;
	private PrintWriter writer;
	private int statusCode = SC_OK;

	public ModifyableHttpServletResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	@Override
	public ServletOutputStream getOutputStream() {
		if (outputStream == null) {
			outputStream = new ServletOutputStream() {
				@Override
				public void write(int b) {
					content.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					content.write(b, off, len);
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setWriteListener(WriteListener listener) {
					throw new UnsupportedOperationException();
				}
			};
		}
		return outputStream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			String enc = getCharacterEncoding();
			// Uses the response's encoding, or UTF-8 when none is set; the writer is made only
			// once, so a later change of encoding does not reach it.
			writer = new PrintWriter(new OutputStreamWriter(content, enc != null ? enc : "UTF-8"));
		}
		return writer;
	}

	@Override
	public void flushBuffer() {
		if (writer != null) {
			writer.flush();
		}
	}

	@Override
	public void resetBuffer() {
		// Flushing first moves text still held in the writer into the buffer, so it is cleared too
		// instead of turning up after the reset.
		flushBuffer();
		content.reset();
	}

	@Override
	public void reset() {
		super.reset();
		flushBuffer();
		content.reset();
		// Back to 200, the value the field starts with.
		statusCode = SC_OK;
	}

	// the body length is set by the filter when it writes the (changed) body
	@Override
	public void setContentLength(int len) {
	}

	@Override
	public void setContentLengthLong(long len) {
	}

	@Override
	public void setStatus(int sc) {
		super.setStatus(sc);
		statusCode = sc;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setStatus(int sc, String sm) {
		super.setStatus(sc, sm);
		statusCode = sc;
	}

	@Override
	public void sendError(int sc) throws IOException {
		super.sendError(sc);
		statusCode = sc;
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		super.sendError(sc, msg);
		statusCode = sc;
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		super.sendRedirect(location);
		// 302, the code HttpServletResponse names SC_MOVED_TEMPORARILY.
		statusCode = SC_MOVED_TEMPORARILY;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @return the body written so far
	 */
	public byte[] toByteArray() {
		flushBuffer();
		return content.toByteArray();
	}
}
