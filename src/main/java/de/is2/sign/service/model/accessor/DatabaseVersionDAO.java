/*
 * Keeps the table of database versions. save inserts a version only when no row with the same
 * version string exists, and deleteOtherVersions removes every row whose version differs.
 * getLatestVersion picks the greatest stored version using the injected MavenVersionCompare. The
 * class runs read-only transactions by default, and the writing methods override that with their
 * own @Transactional.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.dbmigration.MavenVersionCompare;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.DatabaseVersion;
import de.is2.sign.service.model.Session;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository()
@Transactional(readOnly=true)
public class DatabaseVersionDAO {

    @PersistenceContext
    private EntityManager em;

    @Autowired @Qualifier("inSignSessionFactory")
    private InSignSessionFactory inSignSessionFactory;

    /**
     * Decides version order in getLatestVersion.
     */
    @Autowired @Qualifier("mavenVersionCompare")
    private MavenVersionCompare versionCompare;

    /**
     * Locks on the passed object, so only concurrent saves of that same instance are serialized.
     * An existing version is left unchanged, and the argument is returned either way.
     */
    @Transactional
    public DatabaseVersion save(DatabaseVersion dbVersion) {
        final long start = System.currentTimeMillis();
        synchronized (dbVersion) {
            if(!checkExists(dbVersion)){
                getEm().persist(dbVersion);
            } else {
                Log.jlog.debug("DatabaseVersion v" + dbVersion.getVersion() + " already in Database" );
            }

            Log.jlog.debug("Persisting dbVersion took " + (System.currentTimeMillis() - start) + "ms");
        }



        return dbVersion;
    }

    /**
     * Removes the session from the persistence context, so later changes to it are not flushed by
     * this EntityManager.
     */
    public void detach(Session session){
        getEm().detach(session);
    }


    /**
     * Delete all versions in DB where version (string) is not equals param dbVersion
     * return amount of deleted versions
     * @param dbVersion
     */
    @Transactional
    public int deleteOtherVersions(DatabaseVersion dbVersion) {
        Log.jlog.info("DatabaseVersionDAO.deleteOtherVersions where version not " + dbVersion);
        long start = System.currentTimeMillis();

        String selectQuery = "DELETE FROM databaseversion WHERE version != :version";
        int result = getEm().createQuery(selectQuery).setParameter("version", dbVersion.getVersion()).executeUpdate();

        // Elapsed time is truncated to whole seconds, so a delete that takes under 1000 ms logs 0.
        long took = (int) ((System.currentTimeMillis() - start) / 1000);

        Log.jlog.info("DatabaseVersionDAO.deleteOtherVersions where version not " + dbVersion + " deleted " + result + " versions and took " + took + " sec.");
        return result;
    }


    @SuppressWarnings("unchecked")
    public String getLatestVersion() {

        // Every stored version is read and the greatest in version order wins, e.g. "10" over "9".
        Query query = getEm().createQuery("SELECT version FROM databaseversion ORDER BY version asc");
        List results = query.getResultList();

        // Stays null when the table has no rows. The ORDER BY in the query does not decide the
        // result; only the comparison below does.
        String latest = null;
        for (Object version : results) {
            if (latest == null || versionCompare.isVersionGreater(version.toString(), latest)) {
                latest = version.toString();
            }
        }
        return latest;
    }

    public boolean checkExists(DatabaseVersion dbVersion) {
        Query query = getEm().createQuery("SELECT version FROM databaseversion WHERE version=:version").setParameter("version" , dbVersion.getVersion());
        // At most one row is fetched, so the size is 0 or 1, and a single match means the version
        // exists.
        query.setMaxResults(1);
        List results = query.getResultList();

        if(results.size() != 1){
            return false;
        }

        return true;
    }



    public EntityManager getEm() {
        return em;
    }
}
