/*
 * Contract for rendering one PDF page as an image onto a stream, either from a render request or
 * from already-stripped PDF bytes with an explicit thumbnail flag and page.
 */
package de.is2.sign.engine.pdf2bmp;

import de.is2.sign.engine.RenderParam;
import de.is2.sign.engine.SignEngineException;

import java.io.OutputStream;

public interface PDF2BitmapProvider {

    public void getPage(RenderParam param, OutputStream outputStream, String ownerPassword) throws SignEngineException;

    void getPage(byte[] strippedPDF, OutputStream outputStream, String ownerPassword, boolean isThumb, int page)
            throws SignEngineException;

}
