/*
 * Passes both getPage calls unchanged to a wrapped PDF2BitmapProvider and adds nothing of its own
 * beyond logging its class name at construction.
 */
package de.is2.sign.engine.pdf2bmp;

import de.is2.sign.engine.RenderParam;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.service.Log;

import java.io.OutputStream;

public class PDF2BitmapPreCachingProvider implements PDF2BitmapProvider {

    /**
     * Must be set through setProvider before either getPage call; while it is unset, delegation
     * throws NullPointerException.
     */
    private PDF2BitmapProvider provider;

    public PDF2BitmapPreCachingProvider() {
        Log.jlog.info("Using " + this.getClass().getName());
    }

    @Override
    public void getPage(RenderParam param, OutputStream outputStream, String ownerPassword) throws SignEngineException {
        provider.getPage(param, outputStream, ownerPassword);
    }

    @Override
    public void getPage(byte[] strippedPDF, OutputStream outputStream, String ownerPassword, boolean isThumb, int page)
            throws SignEngineException {
        provider.getPage(strippedPDF, outputStream, ownerPassword, isThumb, page);
    }

    public PDF2BitmapProvider getProvider() {
        return provider;
    }

    public void setProvider(PDF2BitmapProvider provider) {
        this.provider = provider;
    }

}
