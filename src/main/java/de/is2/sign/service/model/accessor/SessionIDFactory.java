/*
 * Creates session IDs from two random parts joined by a hyphen: 32 bytes from the SecureRandom
 * supplied by the injected factory bean, written as hex, followed by a random UUID.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.Log;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.token.SecureRandomFactoryBean;
import org.springframework.stereotype.Component;

/**
 * Default Implementierung für sichere Zufallswerte für die Verwendung
 * als SessionID
 *
 */
@Component
@Scope("singleton")
public class SessionIDFactory implements ISessionIDFactory {

    @Autowired
    private SecureRandomFactoryBean secureRandomFactoryBean;

    @Override
    public String createID() {
        byte[] buf = new byte[32];
        try {
            getSecureRandomFactoryBean().getObject().nextBytes(buf);
            StringBuffer out = new StringBuffer();
            for (byte element : buf) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so -1 becomes ff. Values
                // below 16 give one digit, so 10 becomes a, and the hex part is 32 to 64
                // characters long.
                out.append(Integer.toHexString(element & 0xFF));
            }
            out.append("-");
            out.append(UUID.randomUUID().toString());
            return out.toString();
        } catch (Exception e) {
            Log.jlog.error(e);
            throw new RuntimeException("unable to create secure-random sessionid", e);
        }
    }

    public SecureRandomFactoryBean getSecureRandomFactoryBean() {
        return secureRandomFactoryBean;
    }

    public void setSecureRandomFactoryBean(SecureRandomFactoryBean secureRandomFactoryBean) {
        this.secureRandomFactoryBean = secureRandomFactoryBean;
    }

}
