/*
 * Builds random pairing codes from a configured character set and length, wrapped in a prefix and
 * suffix. createPairingCode fills a byte buffer from the secure random source, maps each byte to a
 * charset character, then asks getPrefix for the leading part. In embedded mode that prefix can
 * come from a hotspot result, fetched by reflection from an optional bean, with "a" or "b"
 * appended.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.Log;
import de.is2.sign.service.rest.json.JSONHotspotResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.token.SecureRandomFactoryBean;
import org.springframework.stereotype.Component;

@Data
@Component
@Scope("singleton")
public class PairingCodeGenerator {

	@Autowired
	private SecureRandomFactoryBean secureRandomFactoryBean;

	@Value("${pairingcode.charset}")
	private String charset;

	@Value("${pairingcode.length}")
	private Integer length;

	@Value("${pairingcode.prefix}")
	private String prefix;

	@Value("${pairingcode.suffix}")
	private String suffix;

	@Value("${embeddedMode}")
	private boolean embeddedMode;
	
	@Autowired
	private ApplicationContext applicationContext;

	public String createPairingCode(String sessionid) {
		// One random byte is drawn per output character.
		byte[] buf = new byte[length];
		try {
			getSecureRandomFactoryBean().getObject().nextBytes(buf);

			StringBuffer out = new StringBuffer();
			for (int i = 0; i < length; i++) {
				// Math.abs maps a byte into 0..128 before the modulo; for example, byte -5 gives
				// 5, and 5 % 32 picks index 5 of a 32-character set.
				out.append(charset.charAt(Math.abs(buf[i]) % charset.length()));
			}
			return getPrefix(sessionid) + out.toString() + suffix;
		} catch (Exception e) {
			Log.jlog.error(e);
			// Any failure is logged, then rethrown unchecked, so callers never get a partial code.
			throw new RuntimeException("unable to create pairing code.", e);
		}
	}

	private String getPrefix(String sessionid) {
		// Outside embedded mode the session id is ignored.
		if (embeddedMode) {
			if (StringUtils.isBlank(sessionid)) {
				return prefix;
			}
			JSONHotspotResult requireHotspot = requireHotspot(sessionid);
			if (requireHotspot == null || StringUtils.isBlank(requireHotspot.getPrefix())) {
				return prefix;
			}

			// A null wifi-direct flag counts as false and yields the "b" variant.
			if (requireHotspot.getWifiDirectMode() != null && requireHotspot.getWifiDirectMode()) {
				return requireHotspot.getPrefix() + "a";
			}
			return requireHotspot.getPrefix() + "b";
		}
		return prefix;
	}

	// The hotspot service is optional, so it is looked up and called by name.
	private JSONHotspotResult requireHotspot(String sessionid) {
		try {
			if (applicationContext.containsBeanDefinition("inSignHotspotService")) {
				Object bean = applicationContext.getBean("inSignHotspotService");
				// The unwrapped target class is used so getDeclaredMethod finds the method even
				// when the bean is a proxy.
				Class<?> targetClass = AopUtils.getTargetClass(bean);
				Method method = targetClass.getDeclaredMethod("requireHotspot", String.class);
				return (JSONHotspotResult) method.invoke(bean, sessionid);
			}
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			Log.jlog.error(e);
		}
		// Returned when the bean is absent or the call fails, so getPrefix receives an object
		// rather than null.
		return new JSONHotspotResult();
	}
}
