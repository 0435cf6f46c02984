package de.is2.sign.util;

import de.is2.sign.service.Log;

import java.security.Provider;
import java.security.Security;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Registers a JCA security provider and logs the provider list before and after the change.
 */
public class InitJCE {

  public static void init(final Provider provider) {
    Log.jlog.info("configuring java.security.Security with new provider " + provider);
    Log.jlog.info("currently installed providers: " + ArrayUtils.toString(Security.getProviders()));

    // Removing a provider with the same name first makes addProvider append it at the lowest
    // preference position instead of returning -1.
    if (Security.getProvider(provider.getName()) != null) {
      Log.jlog.info("new provider already present: removing it before readding");
      Security.removeProvider(provider.getName());
    }
    int position = Security.addProvider(provider);
    Log.jlog.info("new provider added at preference position " + position);

    Log.jlog.info("currently installed providers: " + ArrayUtils.toString(Security.getProviders()));
  }
}
