package de.is2.sign.dbmigration;

import de.is2.sign.service.Log;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Executes sql statements together with the creation of a version table for which version the sql statements were
 * executed. All statements are executed in a own transaction.
 * 
 */
@Component
@Scope("singleton")
public class TransactionalSQLExecutor {
  
  @PersistenceContext
  private EntityManager em;
  
  /**
   * Executes a sql statement in a own transaction. If the sql select statement is executed then for each column in
   * result set a String element is created.
   * 
   * @param result a list with each result as Object[] added for each select statement and added when the complete
   *        statement was successfully executed (appended).
   * @param singlestatement the statement to be executed.
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void executeSQL(final List<Object[]> result, final String singlestatement) {
    // Blank or whitespace-only statements are skipped silently and add nothing to result. A null
    // statement throws here.
    if (singlestatement.trim().length() > 0) {
      final Query query = getEm().createNativeQuery(singlestatement);
      // Only a leading "select" (any case, after trimming) is run as a query. Every other
      // statement, including DDL, goes through executeUpdate.
      if (!singlestatement.trim().toLowerCase().startsWith("select")) {
        // executing update or insert statement
        final int rows = query.executeUpdate();
        // Update rows are two strings, the statement and a count, for example "5 rows affected".
        result.add(new String[] { singlestatement, rows + " rows affected" });
      } else {
        // executing select querry
        final List resultlist = query.getResultList();
        // A one-element header row holding the statement comes before that select's data rows.
        result.add(new String[] { singlestatement });
        for (final Object resrow : resultlist) {
          final List res = new ArrayList();
          // A select returning a single column yields plain values, which are treated as one-cell
          // rows. Null cells become the text
          // "null".
          for (final Object resdata : resrow instanceof Object[] ? (Object[]) resrow : new Object[] { resrow }) {
            res.add(resdata == null ? "null" : resdata.toString());
          }
          result.add(res.toArray());
        }
      }
    }
  }
  
  /**
   * Adds a record with a db version to the database version table.
   * 
   * @param version a string representing the db version
   * @return <code>true</code> if sucessfull
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public boolean addVersionToVersionTable(final String version) {
    String versionstr = "version";
    // The column name is quoted for Oracle only, in both the insert and the create statement, so
    // the two must stay matched.
    if (isOracleDB()) {
      versionstr = "\"" + versionstr + "\"";
    }
    // The version value is bound as a parameter. Only the column name is joined into the SQL.
    Query query = getEm().createNativeQuery("insert into DatabaseVersion (" + versionstr + ") values (:version)");
    query.setParameter("version", version);
    return query.executeUpdate() == 1;
  }
  
  /**
   * Creates the database version table if not exists.
   * 
   * @return true if table created/dropped
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public boolean createVersionTableIfNotExists() {
    String versionstr = "version";
    if (isOracleDB()) {
      versionstr = "\"" + versionstr + "\"";
    }
    // No existence check is made. An existing table makes the create fail, which is caught below
    // and reported as false.
    Query query = getEm().createNativeQuery("create table DatabaseVersion(" + versionstr + " varchar(255))");
    try {
      // Many drivers report zero rows for DDL, so true here cannot be relied on even when the
      // table was created.
      return query.executeUpdate() == 1;
    } catch (PersistenceException e) {
      Log.jlog.info("DatabaseVersion table not created.", e);
      TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
      // nothing to do when DatabaseVersion table cannot be created.
    }
    return false;
  }
  
  /**
   * 
   * @return true if the db used is a oracle db
   */
  public boolean isOracleDB() {
    // Detection rests on the configured hibernate.dialect text. A missing property gives null,
    // which containsIgnoreCase treats as false.
    String dbDialect = (String) getEm().getEntityManagerFactory().getProperties().get("hibernate.dialect");
    return StringUtils.containsIgnoreCase(dbDialect, "oracle");
  }
  
  /**
   * 
   * @return true if the db used is a db2 db
   */
  public boolean isDB2DB() {
    String dbDialect = (String) getEm().getEntityManagerFactory().getProperties().get("hibernate.dialect");
    return StringUtils.containsIgnoreCase(dbDialect, "db2");
  }
  
  /**
   * Deleted the Version table which contains a row with the current db version.
   * 
   * @return true if table created/dropped
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public boolean dropVersionTable() {
    // There is no catch here, so a missing table surfaces as an exception rolling back only this
    // new transaction.
    Query query = getEm().createNativeQuery("drop table DatabaseVersion");
    return query.executeUpdate() == 1;
  }
  
  public EntityManager getEm() {
    return em;
  }
  
  public void setEm(final EntityManager em) {
    this.em = em;
  }
}
