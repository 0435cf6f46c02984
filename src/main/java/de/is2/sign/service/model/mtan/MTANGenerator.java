/*
 * Spring singleton that creates random mTAN codes. It fills a byte buffer of the configured length
 * from a SecureRandom and maps each byte to one character of the configured charset. Both settings
 * come from properties and must be present before createMTAN runs.
 */
package de.is2.sign.service.model.mtan;

import de.is2.sign.service.Log;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.token.SecureRandomFactoryBean;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@Data
public class MTANGenerator {

  @Autowired
  private SecureRandomFactoryBean secureRandomFactoryBean;

  @Value("${mtan.charset}")
  private String charset;

  @Value("${mtan.length}")
  private Integer length;

  public String createMTAN() {
    // The length must be non-null and not negative. A length of zero gives an empty code.
    final byte[] buf = new byte[ length ];
    try {
      getSecureRandomFactoryBean().getObject().nextBytes( buf );
      final StringBuffer out = new StringBuffer();
      for (int i = 0; i < length; i++) {
        // Math.abs maps a byte to 0..128, and the modulo then picks an index. Example: byte -7
        // with a ten-character charset gives index 7.
        out.append( charset.charAt( Math.abs( buf[ i ] ) % charset.length() ) );
      }
      return out.toString();
    } catch (final Exception e) {
      Log.jlog.error( e );
      throw new RuntimeException( "unable to create mtan.", e );
    }
  }

}
