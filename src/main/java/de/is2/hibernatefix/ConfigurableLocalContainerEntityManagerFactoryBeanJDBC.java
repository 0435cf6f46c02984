/*
 * Builds the Spring-managed JPA entity manager factory with Hibernate as provider, connecting
 * directly over JDBC through a C3P0 pool. After injection fills the database.* fields, init builds
 * a Hibernate vendor adapter and a Properties set from them, decrypting the password on the way.
 * Spring's afterPropertiesSet then creates the native factory from that state.
 * createNativeEntityManagerFactory also writes the decrypted password into the built factory's own
 * property map. propertiesRealoded reruns init, builds a fresh factory and then closes the
 * previous one.
 */
package de.is2.hibernatefix;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.security.SimpleCrypt;
import de.is2.sign.service.Log;

import java.lang.reflect.Field;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.hibernate.jpa.internal.EntityManagerFactoryImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.orm.jpa.vendor.HibernateJpaDialect;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.stereotype.Component;

/**
 * Registered as entityManagerFactory only under the jdbc profile; the JNDI variant uses the same
 * bean name under the jndi profile, so the active profile picks the connection style.
 */
@Component("entityManagerFactory")
@Profile("jdbc")
public class ConfigurableLocalContainerEntityManagerFactoryBeanJDBC extends LocalContainerEntityManagerFactoryBean
        implements PropertyReloadingWatcher {
    /**
     * Each field is filled from a database.* placeholder at injection; Spring converts the
     * booleans and the Database enum, while the string fields go to Hibernate unchanged as
     * property values.
     */
    @Value("${database.showsql}")
    private boolean showsql;
    @Value("${database.generateddl}")
    private boolean generateDDL;
    @Value("${database.databasetype}")
    private Database databaseType;
    @Value("${database.platform}")
    private String databasePlatfrom;
    @Value("${database.dialect}")
    private String database_dialect;
    @Value("${database.hbm2ddl.auto}")
    private String database_hbm2ddl_auto;
    @Value("${database.driverclass}")
    private String database_driverclass;
    @Value("${database.url}")
    private String database_url;
    @Value("${database.user}")
    private String database_user;
    /**
     * Holds the encrypted form, which SimpleCrypt.decrypt decodes each time it is used: in init
     * and again after the native factory is built.
     */
    @Value("${database.password}")
    private String database_password;
    @Value("${database.connection.release_mode}")
    private String database_connection_release_mode;
    @Value("${database.max_connectionAge}")
    private String database_max_connectionAge;
    @Value("${database.max_size}")
    private String database_max_size;
    @Value("${database.min_size}")
    private String database_min_size;
    @Value("${database.acquire_increment}")
    private String database_acquire_increment;
    @Value("${database.idle_test_period}")
    private String database_idle_test_period;
    @Value("${database.timeout}")
    private String database_timeout;
    @Value("${database.preferredTestQuery}")
    private String database_preferredTestQuery;
    @Value("${database.retrydelay}")
    private String database_retrydelay;
    @Value("${database.retryattempts}")
    private String database_retryattempts;
    @Value("${database.sockettimeout}")
    private String database_sockettimeout;
    @Value("${database.testConnectionOnCheckout}")
    private String database_testConnectionOnCheckout;
    @Value("${database.namingstrategy}")
    private String database_namingstrategy;
    @Value("${database.interceptor}")
    private String database_interceptor;
    @Autowired
    HibernatePersistenceProviderResolver resolver;

    /**
     * Runs after injection and before Spring's afterPropertiesSet, so every setting made here is
     * in place when the native factory is first created.
     */
    @PostConstruct
    public void init() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {

        // Called first so the registration is done before any factory is built, both at startup
        // and on each reload.
        resolver.register();

        HibernateJpaVendorAdapter jpaVendorAdapter = new HibernateJpaVendorAdapter();
        jpaVendorAdapter.setShowSql(showsql);
        jpaVendorAdapter.setGenerateDdl(generateDDL);
        jpaVendorAdapter.setDatabase(databaseType);
        jpaVendorAdapter.setDatabasePlatform(databasePlatfrom);

        setJpaVendorAdapter(jpaVendorAdapter);
        setJpaDialect(new HibernateJpaDialect());
        // Entity classes are found by scanning these two package trees.
        setPackagesToScan(new String[]{"de.is2.sign", "de.is2.signcentral"});

        // initalize properties
        Properties jpaprops = new Properties();
        // Properties rejects a null value with a NullPointerException, so every placeholder used
        // here must resolve to a string.
        jpaprops.setProperty("hibernate.dialect", database_dialect);
        jpaprops.setProperty("hibernate.hbm2ddl.auto", database_hbm2ddl_auto);
        jpaprops.setProperty("hibernate.transaction.jta.platform", "org.hibernate.service.jta.platform.internal.SunOneJtaPlatform");
        jpaprops.setProperty("hibernate.transaction.manager_lookup_class", "org.springframework.orm.hibernate3.LocalTransactionManagerLookup");
        jpaprops.setProperty("hibernate.jdbc.use_streams_for_binary", "true");
        jpaprops.setProperty("hibernate.connection.provider_class", "org.hibernate.service.jdbc.connections.internal.C3P0ConnectionProvider");
        jpaprops.setProperty("hibernate.connection.driver_class", database_driverclass);
        jpaprops.setProperty("hibernate.connection.url", database_url);
        jpaprops.setProperty("hibernate.connection.username", database_user);
        // A value that cannot be decrypted throws one of the declared crypto exceptions. That
        // stops init before setJpaProperties, so the earlier JPA properties stay in force even
        // though the new vendor adapter has already been set.
        jpaprops.setProperty("hibernate.connection.password", SimpleCrypt.decrypt(database_password));
        jpaprops.setProperty("hibernate.connection.release_mode", database_connection_release_mode);

        // kill connections after the maximum connection age
        jpaprops.setProperty("hibernate.c3p0.maxConnectionAge", database_max_connectionAge);
        // maximum number of connections
        jpaprops.setProperty("hibernate.c3p0.max_size", database_max_size);
        // minimum number of connections
        jpaprops.setProperty("hibernate.c3p0.min_size", database_min_size);
        // number of connections acquired at once
        jpaprops.setProperty("hibernate.c3p0.acquire_increment", database_acquire_increment);

        // check idle connections periodically
        jpaprops.setProperty("hibernate.c3p0.idle_test_period", database_idle_test_period);
        // maximum 50 statements
        jpaprops.setProperty("hibernate.c3p0.max_statements", "50");
        // kill idle connections after timeout
        jpaprops.setProperty("hibernate.c3p0.timeout", database_timeout);

        // test connection as query for testing
        jpaprops.setProperty("hibernate.c3p0.preferredTestQuery", database_preferredTestQuery);
        // Together these control how often and how far apart C3P0 retries acquiring a new
        // connection.
        jpaprops.setProperty("hibernate.c3p0.acquireRetryDelay", database_retrydelay);
        jpaprops.setProperty("hibernate.c3p0.acquireRetryAttempts", database_retryattempts);

        // dead connection socket timeout
        jpaprops.setProperty("hibernate.c3p0.socketTimeout", database_sockettimeout);

        // test connections on checkout
        jpaprops.setProperty("hibernate.c3p0.testConnectionOnCheckout", database_testConnectionOnCheckout);

        jpaprops.setProperty("hibernate.NamingStrategy", database_namingstrategy);
        jpaprops.setProperty("hibernate.ejb.naming_strategy", database_namingstrategy);
        jpaprops.setProperty("hibernate.ejb.interceptor", database_interceptor);

        setJpaProperties(jpaprops);
    }

    /**
     * Hack : get password and overwrite settings in spring
     */
    @Override
    protected EntityManagerFactory createNativeEntityManagerFactory() throws PersistenceException {
        // The cast sits outside the try block, so a provider result of another type fails with a
        // ClassCastException instead of being logged.
        EntityManagerFactoryImpl nativeEntityManagerFactory = (EntityManagerFactoryImpl) super.createNativeEntityManagerFactory();
        try {
            Map<String, Object> unmodifiableProperties = nativeEntityManagerFactory.getProperties();
            // getProperties returns a read-only view, so the map behind it is reached through the
            // view's private field m. If that field is absent or not accessible, the exception is
            // logged and the factory is returned with its properties unchanged.
            Field map = unmodifiableProperties.getClass().getDeclaredField("m");
            map.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Object> props = (Map<String, Object>) map.get(unmodifiableProperties);
            // Puts the decrypted password into the built factory's live property map, matching the
            // value init already gave Hibernate for connecting.
            props.put("hibernate.connection.password", SimpleCrypt.decrypt(database_password));
        } catch (Exception e) {
            Log.jlog.error(e);
        }
        return nativeEntityManagerFactory;
    }

    /**
     * The current native factory is captured first because afterPropertiesSet replaces it. The old
     * factory is closed only once its replacement exists, so callers are not left without an open
     * factory.
     */
    public void propertiesRealoded() {
        try {
            // A failed init is logged, and the rebuild still goes ahead with whatever settings had
            // been applied before the failure.
            init();
        } catch (Exception e) {
            Log.jlog.error("error initalizing", e);
        }
        EntityManagerFactory previousNativeFactory = getNativeEntityManagerFactory();
        afterPropertiesSet();
        // The factory is null if none had been built yet, and one that is already closed is not
        // closed again.
        if (previousNativeFactory != null && previousNativeFactory.isOpen()) {
            previousNativeFactory.close();
        }
    }
}
