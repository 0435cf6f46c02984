/*
 * Mail and TAN settings read from properties once into a singleton: whether to use document
 * display names and zip attachments, whether to password-protect zips and with which encryption
 * method, and whether TANs go by mail.
 */
package de.is2.sign.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class InSignMailConfigImmutable {

    @Value("${mail.usedocumentdisplayname}")
    private boolean useDisplayName;

    @Value("${mail.zip}")
    private boolean zipattachments;

    @Value("${mail.zip.password.enabled}")
    private boolean zipPasswordEnabled;

    /**
     * Name of the zip encryption method, passed on as a string with no check here.
     */
    @Value("${mail.zip.encryptmethod}")
    private String zipencmethod;

    @Value("${tan.sendbymail}")
    private boolean sendtanmail;

    public boolean isUseDisplayName() {
        return useDisplayName;
    }

    public boolean isZipattachments() {
        return zipattachments;
    }

    public boolean isZipPasswordEnabled() {
        return zipPasswordEnabled;
    }

    public String getZipencmethod() {
        return zipencmethod;
    }

    public boolean isSendtanmail() {
        return sendtanmail;
    }
}
