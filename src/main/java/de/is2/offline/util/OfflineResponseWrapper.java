/*
 * Sends a response's body into a stream or writer given by the caller, while the status, headers
 * and errors still go to the wrapped response through the inherited methods. Binary output goes
 * through one ServletOutputStream that forwards each write to the given stream. Text goes through
 * one PrintWriter made in the constructor. Since isCommitted always reports false and resetBuffer
 * does nothing, the wrapper never looks committed, and what was written stays written.
 */
package de.is2.offline.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response of an offline request: the body goes into the given stream (binary output) or writer
 * (text output) instead of the real response.
 */
class OfflineResponseWrapper extends HttpServletResponseWrapper {
    private final OutputStream out;
    private final PrintWriter writer;
    private ServletOutputStream servletOut;

    OfflineResponseWrapper(HttpServletResponse response, OutputStream out, Writer writer) {
        super(response);
        this.out = out;
        // Wrapped once here, so every getWriter call returns the same PrintWriter.
        this.writer = new PrintWriter(writer);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        // Built on the first call and kept, so repeated calls share one stream.
        if (servletOut == null) {
            servletOut = new ServletOutputStream() {
                @Override
                public void write(int b) throws IOException {
                    out.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    throw new UnsupportedOperationException();
                }
            };
        }
        return servletOut;
    }

    @Override
    public PrintWriter getWriter() {
        return writer;
    }

    @Override
    public void flushBuffer() throws IOException {
        // The writer is flushed first so text held in the PrintWriter reaches the given writer,
        // and then the given stream is flushed too.
        writer.flush();
        out.flush();
    }

    @Override
    public boolean isCommitted() {
        return false;
    }

    @Override
    public void resetBuffer() {
        // the captured output cannot be taken back
    }
}
