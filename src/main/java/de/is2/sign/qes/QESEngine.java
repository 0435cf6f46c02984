package de.is2.sign.qes;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.qes.impl.IQESCreateResponse;
import de.is2.sign.qes.impl.IQESDeleteResponse;
import de.is2.sign.qes.impl.IQESIdentifyResponse;
import de.is2.sign.qes.impl.QESProviderResolver;
import de.is2.sign.service.model.Session;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Dient als Wrapper für die einzelnen QES Implementierungen.
 */
@SuppressWarnings("unused")
@Component
@Scope("singleton")
public class QESEngine implements IQESEngine, PropertyReloadingWatcher {

  @Autowired
  private QESProviderResolver qesproviderResolver;

  /**
   * Der Provider
   */
  private IQESEngine qesprovider;

  /**
   * Initialisiert den Provider
   */
  @PostConstruct
  private void init() {
    // Runs again on every property reload, so the provider can switch at runtime; it becomes null
    // when the configured provider is none.
    setQesprovider(getQesproviderResolver().resolve());
  }

  /**
   * Prüft ob ein Provider konfiguriert wurde
   *
   * @return true, if is configured
   */
  public boolean isConfigured() {
    // False when the provider is none; the delegating methods below then throw a
    // NullPointerException, so callers should check this first.
    return this.qesprovider != null;
  }

  /**
   * Wird aufgerufen wenn die Properties neugeladen wurden
   */
  @Override
  public void propertiesRealoded() {
    // Re-resolving replaces the provider reference without synchronization, so a call in flight
    // may still use the previous provider.
    this.init();
  }

  /**
   * @return the qesproviderResolver
   */
  public QESProviderResolver getQesproviderResolver() {
    return qesproviderResolver;
  }

  /**
   * Setzt den Provider
   *
   * @param qesprovider
   *          provider
   */
  public void setQesprovider(IQESEngine qesprovider) {
    this.qesprovider = qesprovider;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IQESCreateResponse startQES(Session session) {
    // Delegates directly to the provider resolved last; there is no null guard.
    return this.qesprovider.startQES(session);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void downloadDocuments(Session session) {
    this.qesprovider.downloadDocuments(session);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IQESDeleteResponse deleteIdentity(Session session) {
    return this.qesprovider.deleteIdentity(session);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IQESIdentifyResponse identify(Session session) {
    return this.qesprovider.identify(session);
  }

}
