package org.apache.pdfbox.util;

import java.io.Writer;

/**
 * A writer that discards everything, for text strippers run only for their callbacks.
 */
public class NullWriter extends Writer {

    /**
     * Output is discarded, and close has no effect, so the writer stays usable.
     */
    @Override
    public void write(char[] cbuf, int off, int len) {
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
