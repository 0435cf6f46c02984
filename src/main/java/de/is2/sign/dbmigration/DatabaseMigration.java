/*
 * Brings a database schema up to the application's version by running versioned SQL scripts from
 * the classpath, and can also create the schema from the JPA entity model. doMigration takes the
 * stored version from the version table and the application version from a manifest or a fallback.
 * getMigrationVersions then picks the script versions between the two, each script is split into
 * statements and run through the SQL executor, and the target version is written back. Script
 * lookups depend on getDatabaseName, which combines databaseType with the dialect. Script lists,
 * the application version and a non-null database version are each computed once and kept in
 * fields of this singleton.
 */
package de.is2.sign.dbmigration;

import com.google.common.base.Joiner;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.DatabaseVersion;
import de.is2.sign.service.model.accessor.DatabaseVersionDAO;
import de.is2.sign.service.rest.json.JSONBasicResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.cfg.NamingStrategy;
import org.hibernate.dialect.SQLServer2008Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.exception.SQLGrammarException;
import org.hibernate.internal.util.config.ConfigurationHelper;
import org.hibernate.jpa.HibernateEntityManagerFactory;
import org.hibernate.tool.hbm2ddl.AgressiveSchemaValidator;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
public class DatabaseMigration {

    private static final String MIGRATIONSCRIPTSFOLDER = "db-migration-scripts";
    private static final String MIGRATIONSCRIPTSPREFIX = "migrate-db-";
    private static final String MIGRATIONSCRIPTSSUFFIX = ".sql";

    @PersistenceContext
    private EntityManager em;

    @Autowired
    @Qualifier(value = "mavenVersionCompare")
    private MavenVersionCompare versionCompare;

    @Autowired
    @Qualifier(value = "transactionalSQLExecutor")
    private TransactionalSQLExecutor sqlExecutor;

    @Value(value = "${database.databasetype}")
    private String databaseType;

    @Value(value = "${database.dialect}")
    private String database_dialect;

    /**
     * Filled on first use by getMigrationScriptList; the setter can replace it.
     */
    private Resource[] scriptList;
    /**
     * Ascending by versionCompare and filled once by getAllMigrationScriptVersionsSorted.
     */
    private SortedSet<String> scriptVersionList;

    private String currentAppVersion;

    /**
     * Only a non-null value is kept, so while the version table is empty every call queries it
     * again.
     */
    private String currentDBVersion;

    @Autowired
    @Qualifier("databaseVersionDAO")
    private DatabaseVersionDAO dbVersiondao;

    /**
     * Returns the output of each script keyed by its version. When the source version is null it
     * returns null, runs nothing and writes no version. A version with no script file yields an
     * empty list, because getScriptForVersion returns null and executeSQL treats null as empty.
     * The target version is recorded after the loop even if statements failed; those failures
     * appear only in the returned rows.
     */
    protected HashMap<String, List<Object[]>> doMigration(String sourceVersion, String targetVersion) throws IOException {
        Log.jlog.info("Starting DB Migration source version " + sourceVersion);
        Log.jlog.info("Starting DB Migration target version " + targetVersion);
        if (sourceVersion == null) {
            return null;
        }
        Set<String> migrationVersions = getMigrationVersions(sourceVersion, targetVersion);
        HashMap<String, List<Object[]>> results = new HashMap<String, List<Object[]>>();
        for (String migStep : migrationVersions) {
            String script = getScriptForVersion(migStep);
            Log.jlog.info("DB Migration to v" + migStep + "...");
            List<Object[]> result = executeSQL(script);
            Log.jlog.info("DB Migration to v" + migStep + " finished");
            results.put(migStep, result);
        }
        addVersionToVersionTable(targetVersion);
        return results;
    }

    protected String getScriptForVersion(String version) throws IOException {
        // With databaseType "abc", a dialect other than SQL Server 2008 and version "2.1", this
        // loads db-migration-scripts/abc/migrate-db-2.1-ABC.sql.
        ClassPathResource ressource = new ClassPathResource(MIGRATIONSCRIPTSFOLDER + "/" + getDatabaseName().toLowerCase() + "/"
                + MIGRATIONSCRIPTSPREFIX + version + "-" + getDatabaseName().toUpperCase() + MIGRATIONSCRIPTSSUFFIX);
        if (ressource.exists()) {
            return IOUtils.toString(ressource.getInputStream(), "UTF-8");
        } else {
            return null;
        }
    }

    private String getDatabaseName() {
        // Under the SQL Server 2008 dialect, databaseType "abc" becomes "abc2008", so scripts come
        // from folder abc2008 with the suffix -ABC2008.
        if (database_dialect.equals(SQLServer2008Dialect.class.getName())) {
            return databaseType + "2008";
        } else {
            return databaseType;
        }
    }

    public HashMap<String, List<Object[]>> doMigration() throws IOException {
        return doMigration(getCurrentDatabaseVersionCached(), getCurrentApplicationVersion());
    }

    /**
     * Tries in turn the package's Implementation-Version, the manifest of the first jar matching
     * the pattern below, the project.version system property, and the highest script version plus
     * "-SNAPSHOT", ending with "undefined"; the result is kept in currentAppVersion.
     */
    public String getCurrentApplicationVersion() throws IOException {
        if (currentAppVersion != null) {
            return currentAppVersion;
        }
        currentAppVersion = this.getClass().getPackage().getImplementationVersion();
        if (currentAppVersion == null || currentAppVersion.trim().isEmpty()) {
            Enumeration<URL> resources = this.getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                // Only the first matching manifest is read; if it has no Implementation-Version
                // the value stays null and the later fallbacks apply.
                if (url.toString().matches(".*/insign-engine[^/]*?jar!.*")) {
                    Properties props = new Properties();
                    props.load(url.openStream());
                    currentAppVersion = props.getProperty("Implementation-Version");
                    break;
                }
            }
            if (currentAppVersion == null) {
                currentAppVersion = System.getProperty("project.version");
            }
            if (currentAppVersion == null) {
                Set<String> scriptVersions = getAllMigrationScriptVersionsSorted();
                String[] asArray = scriptVersions.toArray(new String[0]);
                if (asArray.length > 0) {
                    // The set is ascending, so with scripts 1.1 and 1.3 the last element gives
                    // "1.3-SNAPSHOT".
                    currentAppVersion = asArray[asArray.length - 1] + "-SNAPSHOT";
                } else {
                    currentAppVersion = "undefined";
                }
            }
            Log.jlog.debug("Application version is " + currentAppVersion);
        }

        return currentAppVersion;
    }

    public HashMap<String, List<Object[]>> doMigrationTo(String targetVersion) throws IOException {
        return doMigration(getCurrentDatabaseVersionCached(), targetVersion);
    }

    public HashMap<String, List<Object[]>> doMigrationFrom(String sourceVersion) throws IOException {
        return doMigration(sourceVersion, getCurrentApplicationVersion());
    }

    public Resource[] getMigrationScriptList() throws IOException {
        if (scriptList == null) {
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            // classpath*: collects matches from every classpath root, and the glob also accepts
            // text between the upper-case name and .sql, as in migrate-db-2.1-ABC-extra.sql.
            scriptList = resolver.getResources("classpath*:" + MIGRATIONSCRIPTSFOLDER + "/" + getDatabaseName().toLowerCase() + "/"
                    + MIGRATIONSCRIPTSPREFIX
                    + "*-"
                    + getDatabaseName().toUpperCase() + "*"
                    + MIGRATIONSCRIPTSSUFFIX);
            for (Resource script : scriptList) {
                // Opening and closing each stream makes a listed resource that cannot be read
                // raise IOException from this call.
                script.getInputStream().close();
            }
        }
        return scriptList;
    }

    public Set<VersionedResource> getMigrationScriptListSorted() throws IOException {
        SortedSet<VersionedResource> ret = createResourceSortedSet();

        // group(1) is the text between the prefix and "-" plus the upper-case name, so
        // migrate-db-2.1-ABC.sql gives "2.1"; anything after the name lands in group(2), which is
        // ignored.
        Pattern pattern =
                Pattern.compile(".*" + Pattern.quote(MIGRATIONSCRIPTSPREFIX) + "(.*)" + Pattern.quote("-" + getDatabaseName().toUpperCase()) + "(.*)" +
                        Pattern.quote(MIGRATIONSCRIPTSSUFFIX));

        for (Resource script : getMigrationScriptList()) {
            Matcher matcher = pattern.matcher(script.getFilename());
            matcher.find();
            String version = matcher.group(1);
            ret.add(new VersionedResource(version, script));
        }
        return ret;
    }

    /**
     * Parses filenames the same way as getMigrationScriptListSorted but keeps only the version
     * strings, and caches them in scriptVersionList.
     */
    public Set<String> getAllMigrationScriptVersionsSorted() throws IOException {
        if (scriptVersionList == null) {
            scriptVersionList = createVersionSortedSet();

            Pattern pattern =
                    Pattern.compile(".*" + Pattern.quote(MIGRATIONSCRIPTSPREFIX) + "(.*)" + Pattern.quote("-" + getDatabaseName().toUpperCase()) + "(.*)" +
                            Pattern.quote(MIGRATIONSCRIPTSSUFFIX));

            for (Resource script : getMigrationScriptList()) {
                Matcher matcher = pattern.matcher(script.getFilename());
                matcher.find();
                scriptVersionList.add(matcher.group(1));
            }
        }
        return scriptVersionList;
    }

    public Set<String> getMigrationVersions(String sourceVersion, String targetVersion) throws IOException {
        // "-snapshot" in any case is stripped before comparing, so "1.2-SNAPSHOT" is compared as
        // "1.2", and isSnapshot lets the second clause also pick a script numbered exactly 1.2.
        boolean isSnapshot = targetVersion.toLowerCase().contains("-snapshot");
        targetVersion = targetVersion.replaceAll("(?i)-snapshot", "");
        Set<String> versions = getAllMigrationScriptVersionsSorted();
        SortedSet<String> found = createVersionSortedSet();
        for (String version : versions) {
            // A script version v is picked when isVersionGreaterOrEquals(target, v) and
            // isVersionSmaller(source, v) both hold, or for a snapshot target when
            // isVersionEqual(target, v) holds.
            if ((versionCompare.isVersionGreaterOrEquals(targetVersion, version) && versionCompare.isVersionSmaller(sourceVersion, version)) ||
                    (isSnapshot && versionCompare.isVersionEqual(targetVersion, version))) {
                found.add(version);
            }
        }
        return found;
    }

    /**
     * Orders ascending by isVersionGreater; migration order and the last element read in
     * getCurrentApplicationVersion both rely on this.
     */
    protected SortedSet<String> createVersionSortedSet() {
        return new TreeSet<String>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return versionCompare.isVersionGreater(o1, o2) ? 1 : -1;
            }
        });
    }

    protected SortedSet<VersionedResource> createResourceSortedSet() {
        return new TreeSet<VersionedResource>(new Comparator<VersionedResource>() {
            @Override
            public int compare(VersionedResource o1, VersionedResource o2) {
                return versionCompare.isVersionGreater(o1.getVersion(), o2.getVersion()) ? 1 : -1;
            }
        });
    }

    /**
     * A failed statement is recorded as a {statement, exception} row and the next statement still
     * runs, so callers find errors by scanning rows for a Throwable.
     */
    protected List<Object[]> executeSQL(String statements) {
        List<Object[]> result = new ArrayList<Object[]>();
        if (statements == null || statements.trim().isEmpty()) {
            return result;
        }
        // Statements are separated by splitting on every semicolon.
        String[] statementlist = statements.split(";");
        for (String singlestatement : statementlist) {
            // Line breaks become spaces and each pair of whitespace characters becomes one space,
            // so a statement spread over several lines runs as a single line.
            singlestatement = (singlestatement.replaceAll("[\n\r]", " ")).replaceAll("\\s\\s", " ").trim();
            try {
                // Empty pieces, such as the text after the last semicolon, and pieces starting
                // with // or # are skipped.
                if (singlestatement.length() > 0 &&
                        !singlestatement.startsWith("//") &&
                        !singlestatement.startsWith("#")) {
                    String statement;
                    // Databases other than Oracle and DB2 get the semicolon back plus a newline;
                    // Oracle and DB2 receive the statement with no terminator.
                    if (!sqlExecutor.isOracleDB() && !sqlExecutor.isDB2DB()) {
                        statement = singlestatement + ";\n";
                    } else {
                        statement = singlestatement;
                    }
                    sqlExecutor.executeSQL(result, statement);
                }
            } catch (Exception exp) {
                result.add(new Object[]{singlestatement, exp});
            }
        }
        return result;
    }

    public List<Object[]> importSchema(InputStream scriptStream) throws IOException {
        Log.jlog.info("Importing script into database...");
        // The whole stream is read as UTF-8; IOUtils.toString does not close it, so the caller
        // still owns it.
        return executeSQL(IOUtils.toString(scriptStream, "UTF-8"));
    }

    protected String getSchemaName() throws SQLException, URISyntaxException {
        SessionFactory sf = ((HibernateEntityManagerFactory) em.getEntityManagerFactory()).getSessionFactory();
        SessionFactoryImplementor sfi = (SessionFactoryImplementor) sf;
        Connection conn = sfi.getConnectionProvider().getConnection();
        String url;
        try {
            url = conn.getMetaData().getURL();
        } finally {
            sfi.getConnectionProvider().closeConnection(conn);
        }
        return new File(new URI(new URI(url).getSchemeSpecificPart()).getPath()).getName();
    }

    /**
     * A row holding any Throwable is logged element by element at error level; every other row is
     * logged at info.
     */
    public void logMessages(List<Object[]> list) {
        if (list == null) {
            return;
        }
        for (Object[] elem : list) {
            boolean err = false;
            for (Object str : elem) {
                if (str instanceof java.lang.Throwable) {
                    err = true;
                    break;
                }
            }
            if (err) {
                for (Object str : elem) {
                    Log.jlog.error(str.toString());
                }
            } else {
                for (Object str : elem) {
                    Log.jlog.info(str.toString());
                }
            }
        }
    }

    /**
     * Builds one line per relevant exception in the form "statement" -> "message", joined with
     * newlines; a null list or one with no errors gives an empty string.
     */
    public String getErrorMessage(List<Object[]> list) {
        List<String> errorList = new ArrayList<String>();
        if (list != null) {
            for (Object[] elem : list) {
                for (Object str : elem) {
                    if (str instanceof java.lang.Throwable) {
                        Throwable throwable = (Throwable) str;
                        // Starts at the direct cause and descends while the text still contains
                        // the generic "could not execute statement" wrapper, so the message shown
                        // is the database's own.
                        Throwable rootCause = throwable.getCause() != null ? throwable.getCause() : throwable;
                        while (rootCause.getCause() != null && rootCause.toString().contains("could not execute statement")) {
                            rootCause = rootCause.getCause();
                        }
                        String msg = rootCause.toString().toLowerCase();
                        // elem[0] is the statement text, which matches the rows that executeSQL
                        // writes for failures.
                        if (isRelevantError(msg, elem[0].toString(), throwable)) {
                            errorList.add("\"" + elem[0].toString() + "\" -> \"" + StringUtils.trimToEmpty(rootCause.getMessage()) + "\"");
                        }
                    }
                }
            }
        }
        return Joiner.on("\n").join(errorList);
    }

    /**
     * Returns false, which keeps the error out of the message, for certain drop statements on the
     * listed tables, for a SQLGrammarException carrying the checked error code, and for messages
     * containing the listed markers, such as a duplicate or already existing column.
     */
    private boolean isRelevantError(String msg, String statement, Throwable ex) {
        String caseMsg = msg.toLowerCase();
        String caseState = statement.toLowerCase();
        if (caseState.contains(" drop ") && caseState.contains("anhang") && caseState.contains("verschluesseln")) {
            return false;
        }
        if (caseState.contains("drop ") && (caseState.contains("sessiontemplate") || caseState.contains("session_template"))) {
            return false;
        }
        if (ex instanceof PersistenceException) {
            if (((PersistenceException) ex).getCause() instanceof SQLGrammarException) {
                if (((SQLGrammarException) ((PersistenceException) ex).getCause()).getSQLException().getErrorCode() == 2705) {
                    return false;
                }
            }
        }
        return !(caseMsg.contains("ora-01430")
                || caseMsg.contains("duplicate column")
                || caseMsg.contains("sqlcode=-204")
                || caseMsg.contains("sqlcode=-612")
                || (caseMsg.contains("column") && caseMsg.contains("already exists")));
    }

    public void validateSchema() throws HibernateException, Exception {
        new AgressiveSchemaValidator(createHibernateConfiguration()).validate();
    }

    /**
     * deleteOtherVersions runs before save and takes the new version as its argument.
     */
    public void addVersionToVersionTable(String version) {
        DatabaseVersion dbVersion = new DatabaseVersion(version);
        getDbVersiondao().deleteOtherVersions(dbVersion);
        getDbVersiondao().save(dbVersion);
    }

    public void logMessages(HashMap<String, List<Object[]>> messages) {
        for (Map.Entry<String, List<Object[]>> elem : messages.entrySet()) {
            Log.jlog.info(elem.getKey());
            logMessages(elem.getValue());
        }
    }

    public String getCurrentDatabaseVersionCached() {
        if (currentDBVersion != null) {
            return currentDBVersion;
        }
        currentDBVersion = getDbVersiondao().getLatestVersion();
        return currentDBVersion;
    }

    public int deleteDatabaseVersion() {
        return getDbVersiondao().deleteOtherVersions(new DatabaseVersion(""));
    }

    public String getDatabaseType() {
        return em.getEntityManagerFactory().getProperties().get("hibernate.dialect").toString();
    }

    /**
     * A PersistenceException while reading the latest version is taken to mean the schema is
     * missing; the result of createDatabase is discarded, so creation errors show only in the log.
     */
    public void createDatabaseIfAbsent() {
        try {
            dbVersiondao.getLatestVersion();
        } catch (PersistenceException e) {
            createDatabase();
        }
    }

    /**
     * Drops the mapped schema, creates it, and on success stores the current application version.
     * The result holds error 0 and "ok", or error 1 and a message. Failures collected by
     * SchemaExport and thrown exceptions are both checked.
     */
    public JSONBasicResult createDatabase() {
        JSONBasicResult ret = new JSONBasicResult();
        try {
            Configuration cfg = createHibernateConfiguration();

            SchemaExport schemaExport = new SchemaExport(cfg);

            // Drop and recreate database
            dropSchema(schemaExport);
            createSchemaWithoutDroppingFirst(schemaExport);

            boolean hasErrors = schemaExport.getExceptions() != null && schemaExport.getExceptions().size() > 0;
            if (hasErrors) {
                logExceptions(schemaExport, "Error creating Database");
                setResultToError(ret, "Es sind Fehler bei der Erstellung der Datenbank aufgetreten! Siehe Logfile.");
            } else {
                addVersionToVersionTable(getCurrentApplicationVersion());

                ret.setError(0);
                ret.setMessage("ok");
            }

        } catch (Exception thrown) {
            Log.jlog.error("Error creating Database", thrown);
            String localizedMessage = thrown.getLocalizedMessage();
            String errorMessage = StringUtils.isNotBlank(localizedMessage) ? localizedMessage : thrown.toString();
            setResultToError(ret, errorMessage);
        }

        return ret;
    }

    /**
     * Built from the live EntityManagerFactory, using its properties and every managed entity
     * type, with placeholders resolved; when hibernate.NamingStrategy is set, it names a class
     * that is instantiated by reflection and must implement NamingStrategy.
     */
    public Configuration createHibernateConfiguration() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        Configuration cfg = new Configuration();
        cfg.getProperties().putAll(em.getEntityManagerFactory().getProperties());

        for (javax.persistence.metamodel.ManagedType<?> type : em.getEntityManagerFactory().getMetamodel()
                .getManagedTypes()) {
            cfg.addAnnotatedClass(type.getJavaType());
        }

        Environment.verifyProperties(cfg.getProperties());
        ConfigurationHelper.resolvePlaceHolders(cfg.getProperties());

        String namingStrategy = cfg.getProperty("hibernate.NamingStrategy");
        if (StringUtils.isNotBlank(namingStrategy)) {
            cfg.setNamingStrategy((NamingStrategy) (Class.forName(namingStrategy).newInstance()));
        }
        return cfg;
    }

    private void setResultToError(JSONBasicResult ret, String message) {
        ret.setError(1);
        ret.setMessage(message);
    }

    private void logExceptions(SchemaExport schemaExport, String message) {
        // Each exception is logged twice, once with its stack trace and once as a one-line
        // message.
        for (Object exp : schemaExport.getExceptions()) {
            Log.jlog.error(message, (Throwable) exp);
        }
        for (Object exp : schemaExport.getExceptions()) {
            Log.jlog.error(message + ": " + ((Throwable) exp).getMessage());
        }
    }

    private void dropSchema(SchemaExport schemaExport) {
        // With both flags true, the drop DDL is printed to the console and also run against the
        // database.
        schemaExport.drop(true, true);
    }

    private void createSchemaWithoutDroppingFirst(SchemaExport schemaExport) {
        // The last flag restricts execute to create, so it does not drop a second time after
        // dropSchema.
        schemaExport.execute(true, true, false, true);
    }

    public EntityManager getEm() {
        return em;
    }

    public void setEm(EntityManager em) {
        this.em = em;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public Resource[] getScriptList() {
        return scriptList;
    }

    public void setScriptList(Resource[] scriptList) {
        this.scriptList = scriptList;
    }

    public SortedSet<String> getScriptVersionList() {
        return scriptVersionList;
    }

    public void setScriptVersionList(SortedSet<String> scriptVersionList) {
        this.scriptVersionList = scriptVersionList;
    }

    public void setDbVersiondao(DatabaseVersionDAO dbVersiondao) {
        this.dbVersiondao = dbVersiondao;
    }

    public DatabaseVersionDAO getDbVersiondao() {
        return dbVersiondao;
    }
}
