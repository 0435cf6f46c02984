/*
 * Selects the QES implementation that the configured qes.provider value names, or null when it is
 * none. resolve() reads the injected setting and logs it before mapping it. resolve(Provider) does
 * the same mapping for a given value and does not log. QESEngine calls resolve() at startup and
 * again after properties reload, so a null result leaves the engine unconfigured.
 */
package de.is2.sign.qes.impl;

import de.is2.sign.qes.IQESEngine;
import de.is2.sign.qes.impl.bd.QESBDImpl;
import de.is2.sign.qes.impl.idnow.QESIDnowImpl;
import de.is2.sign.qes.impl.webid.QESWebIDImpl;
import de.is2.sign.service.Log;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Der Resolver, welcher den passenden Provider auswählt
 */
@SuppressWarnings("unused")
@Component
@Scope("singleton")
public class QESProviderResolver {

  /**
   * Der Anbieter
   */
  @Value("${qes.provider}")
  private Provider provider;

  /**
   * All three implementations are injected whichever provider is selected, so each of them must
   * exist as a bean.
   */
  @Autowired
  private QESBDImpl qesbdimpl;

  @Autowired
  private QESIDnowImpl qesidnowImpl;

  @Autowired
  private QESWebIDImpl qeswebIDImpl;

  /**
   * Kapsuliert alle Anbieter von QES Diensten
   */
  public enum Provider {
    /**
     * Spring converts the qes.provider text to a constant by its name, so the property must match
     * one of these names.
     */
    none, Bundesdruckerei, IDnow, WebID
  }

  /**
   * Liefert den passenden QESProvider.
   *
   * @return IQESProvider
   */
  public IQESEngine resolve() {
    final Provider selection = this.getProvider();
    Log.jlog.info("Selected Provider for QES/Video-Ident: " + selection);
    switch (selection) {
      case none -> {
        // Null means no provider is set, and QESEngine.isConfigured then returns false.
        return null;
      }
      case Bundesdruckerei -> {
        return this.getQesbdimpl();
      }
      case IDnow -> {
        return this.getQesidnowImpl();
      }
      case WebID -> {
        return this.getQeswebIDImpl();
      }
    }
    // Reached only for a constant that has no case above.
    throw new IllegalArgumentException(provider + " is not a valid QES provider");
  }

  /**
   * Liefert den Provider passend zum gegebenen Parameter.
   *
   * @param provider the provider
   * @return the IQESProvider
   */
  public IQESEngine resolve(final Provider provider) {
    // Same mapping as resolve(), but for the given value rather than the configured one.
    switch (provider) {
      case none -> {
        return null;
      }
      case Bundesdruckerei -> {
        return this.getQesbdimpl();
      }
      case IDnow -> {
        return this.getQesidnowImpl();
      }
      case WebID -> {
        return this.getQeswebIDImpl();
      }
    }
    throw new IllegalArgumentException(provider + " is not a valid QES provider");
  }

  public Provider getProvider() {
    return provider;
  }

  public QESBDImpl getQesbdimpl() {
    return qesbdimpl;
  }

  public QESIDnowImpl getQesidnowImpl() {
    return qesidnowImpl;
  }

  public QESWebIDImpl getQeswebIDImpl() {
    return qeswebIDImpl;
  }
}
