/*
 * Presents a plain InputStream as a blocking ServletInputStream: reads pass straight through, and
 * the end of input is remembered for isFinished.
 */
package de.is2.offline.util;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * Servlet input stream over the body that an offline request carries.
 */
class OfflineRequestInputStream extends ServletInputStream {
    private final InputStream in;
    private boolean finished;

    OfflineRequestInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // Set on every read, so it turns true only when the wrapped stream reports -1.
        finished = b < 0;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        finished = n < 0;
        return n;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean isReady() {
        // Reads block on the wrapped stream, so data always counts as ready, and reading through a
        // listener is not offered.
        return true;
    }

    @Override
    public void setReadListener(ReadListener readListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
