/*
 * Builds the Spring-managed JPA entity manager factory with Hibernate as provider, taking
 * connections from a container data source looked up by JNDI name, with no credentials or pool
 * settings of its own. init runs after injection and sets the persistence XML location, a
 * Hibernate vendor adapter and a Properties set built from the database.* fields. Spring's
 * afterPropertiesSet then builds the native factory from them. propertiesRealoded reruns init,
 * builds a new factory and closes the previous one.
 */
package de.is2.hibernatefix;

import de.is2.properties.internal.PropertyReloadingWatcher;

import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.orm.jpa.vendor.HibernateJpaDialect;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.stereotype.Component;

/**
 * Shares its bean name with the JDBC variant; only the one whose profile is active, jndi here, is
 * registered.
 */
@Component("entityManagerFactory")
@Profile("jndi")
public class ConfigurableLocalContainerEntityManagerFactoryBeanJNDI extends LocalContainerEntityManagerFactoryBean
        implements
            PropertyReloadingWatcher {
    @Autowired
    private AutowireCapableBeanFactory beanFactory;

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
    @Value("${database.namingstrategy}")
    private String database_namingstrategy;
    @Value("${database.interceptor}")
    private String database_interceptor;
    @Value("${database.connection.release_mode}")
    private String database_connection_release_mode;
    @Value("${database.jndiname}")
    private String database_jndiname;

    @Autowired
    HibernatePersistenceProviderResolver resolver;

    /**
     * Unlike the JDBC variant, init declares no checked exceptions, since nothing is decrypted
     * here.
     */
    @PostConstruct
    public void init() {
        resolver.register();

        HibernateJpaVendorAdapter jpaVendorAdapter = new HibernateJpaVendorAdapter();
        jpaVendorAdapter.setShowSql(showsql);
        jpaVendorAdapter.setGenerateDdl(generateDDL);
        jpaVendorAdapter.setDatabase(databaseType);
        jpaVendorAdapter.setDatabasePlatform(databasePlatfrom);

        setPersistenceXmlLocation("classpath:persistence-spring.xml");
        setJpaVendorAdapter(jpaVendorAdapter);
        setJpaDialect(new HibernateJpaDialect());
        setPackagesToScan(new String[]{"de.is2.sign", "de.is2.signcentral"});

        // initalize properties
        Properties jpaprops = new Properties();

        // Hibernate takes connections from the data source registered under this JNDI name,
        // through the data-source connection provider set below. URL, user and pool sizing
        // therefore come from the container.
        jpaprops.setProperty("hibernate.connection.datasource", database_jndiname);
        jpaprops.setProperty("hibernate.dialect", database_dialect);
        jpaprops.setProperty("hibernate.hbm2ddl.auto", database_hbm2ddl_auto);
        jpaprops.setProperty("hibernate.transaction.jta.platform", "org.hibernate.service.jta.platform.internal.SunOneJtaPlatform");
        jpaprops.setProperty("hibernate.transaction.manager_lookup_class", "org.springframework.orm.hibernate3.LocalTransactionManagerLookup");
        jpaprops.setProperty("hibernate.jdbc.use_streams_for_binary", "true");
        jpaprops.setProperty("hibernate.connection.provider_class", "org.hibernate.engine.jdbc.connections.internal.DatasourceConnectionProviderImpl");
        jpaprops.setProperty("hibernate.connection.release_mode", database_connection_release_mode);

        jpaprops.setProperty("hibernate.NamingStrategy", database_namingstrategy);
        jpaprops.setProperty("hibernate.ejb.naming_strategy", database_namingstrategy);
        jpaprops.setProperty("hibernate.ejb.interceptor", database_interceptor);

        setJpaProperties(jpaprops);
    }

    /**
     * Runtime failures in init are not caught here. They propagate before a new factory is built,
     * leaving the current one in use.
     */
    public void propertiesRealoded() {
        init();
        // Captured before afterPropertiesSet replaces it, and closed only once the new factory
        // exists and only if it is still open.
        EntityManagerFactory previousNativeFactory = getNativeEntityManagerFactory();
        afterPropertiesSet();
        if (previousNativeFactory != null && previousNativeFactory.isOpen()) {
            previousNativeFactory.close();
        }
    }

}
