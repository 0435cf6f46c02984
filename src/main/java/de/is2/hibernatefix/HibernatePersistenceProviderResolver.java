package de.is2.hibernatefix;

import java.util.Collections;
import java.util.List;

import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceProviderResolver;
import javax.persistence.spi.PersistenceProviderResolverHolder;

import org.hibernate.jpa.HibernatePersistenceProvider;
import org.springframework.stereotype.Component;

/**
 * Always resolves Hibernate as the JPA provider. JPA's default resolver scans the class loader for
 * providers and caches them per class loader, which keeps the web application's class loader alive
 * after a redeploy; this one holds no class loader.
 */
@Component
public class HibernatePersistenceProviderResolver implements PersistenceProviderResolver {

	/**
	 * One provider instance for the resolver's lifetime. The list is immutable, so callers cannot
	 * add providers.
	 */
	private final List<PersistenceProvider> providers = Collections
			.<PersistenceProvider>singletonList(new HibernatePersistenceProvider());

	/**
	 * Installs this resolver for {@link javax.persistence.Persistence}.
	 */
	public void register() {
		// The holder is static, so the last call to register wins; both entity manager factory
		// beans call this from init.
		PersistenceProviderResolverHolder.setPersistenceProviderResolver(this);
	}

	@Override
	public List<PersistenceProvider> getPersistenceProviders() {
		return providers;
	}

	@Override
	public void clearCachedProviders() {
		// nothing is cached per class loader
	}
}
