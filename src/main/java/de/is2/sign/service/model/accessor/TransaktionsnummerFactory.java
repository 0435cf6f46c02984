/*
 * Builds a random TAN by filling a byte array from the secure random source and mapping each byte
 * to one character of the configured charset, then wrapping the result in the configured prefix
 * and suffix. The four settings come from the tan.* properties, while main sets the same fields by
 * hand through the generated setters.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.Log;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.token.SecureRandomFactoryBean;
import org.springframework.stereotype.Component;

/**
 * Generiert Zufälligen String
 */
@Component
@Scope("singleton")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class TransaktionsnummerFactory {

    @Autowired
    private SecureRandomFactoryBean secureRandomFactoryBean;

    @Value("${tan.charset}")
    private String charset;

    @Value("${tan.length}")
    private Integer length;

    @Value("${tan.prefix}")
    private String prefix;

    @Value("${tan.suffix}")
    private String suffix;

    /**
     * Generiert einen zufälligen String.
     *
     * Die Zeichen werden mit {@code nextBytes} aus dem konfigurierten Zeichensatz gewählt.
     *
     * @return TAN als String mit Prefix und Suffix
     */
    public String createTransaktionsnummer() {
        // One random byte per output character; the array is created before the try, so an unset
        // length fails here without the RuntimeException wrapping.
        byte[] buf = new byte[length];

        try {
            getSecureRandomFactoryBean().getObject().nextBytes(buf);
            StringBuffer out = new StringBuffer();

            for (int i = 0; i < length; i++) {
                // Math.abs on the byte widened to int gives 0 to 128, so the index stays in range;
                // e.g. with the 31-character charset from main, byte -40 gives 40 % 31 = 9,
                // character 'B'.
                out.append(charset.charAt((Math.abs(buf[i]) % charset.length())));
            }

            return prefix + out.toString() + suffix;
        } catch (Exception e) {
            Log.jlog.error(e);
            throw new RuntimeException("unable to create TAN.", e);
        }
    }

    public static void main(String[] args) throws Exception {
        TransaktionsnummerFactory f = new TransaktionsnummerFactory();
        f.setSecureRandomFactoryBean(new SecureRandomFactoryBean());
        f.setLength(5);
        f.setCharset("23456789ABCDEFGHJKLMNPRSTUVWXYZ");
        for (int i = 0; i < 10; i++) {
            Log.jlog.info(f.createTransaktionsnummer());
        }
    }

}
