/*
 * Persists Downloader entities and looks them up either through the session that owns them or by
 * session id, recipient address and the fixed role value "Extern". Each lookup returns the first
 * match or null. deleteExternMailsBySessionID removes every Extern downloader of one session in a
 * single bulk statement.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.Downloader;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository()
@Transactional
public class DownloaderDAO {

    @PersistenceContext
    private EntityManager em;

    /**
     * A null dbid marks a new entity, which is persisted in place. Otherwise merge returns the
     * managed copy, and that copy is what is returned, so callers should keep the return value
     * rather than the argument.
     */
    @Transactional
    public Downloader save(Downloader downloader) {
        Downloader newDownloader = downloader;
        
		final long start = System.currentTimeMillis();
		Log.jlog.debug("Start persisting Downloader: " + downloader.getUsername());

		if (downloader.getDbid() == null) {
			getEm().persist(downloader);			
		} else {		
			newDownloader = getEm().merge(downloader);
		}

		Log.jlog.debug("Persisting took " + (System.currentTimeMillis() - start) + "ms");

        return newDownloader;
    }
    
    @Transactional
	public Downloader getDownloaderBySessionid(final String sessionid){
    	final long start = System.currentTimeMillis();
		Log.jlog.debug("Loading Downloader from database for session with sessionid : " + sessionid);
        List<Downloader> result = getEm().createQuery("SELECT downloader from sessionstable s where id=:id")
        		.setParameter("id", sessionid)        		
        		.getResultList();

        if (result.isEmpty()) {
        	return null;
        } else {
        	Log.jlog.debug("Loading Downloader took: " + (System.currentTimeMillis() - start) + "ms");
            return result.get(0);
        }
	}
    
    @Transactional
	public Downloader getDownloaderBySessionAndAddress(final String sessionid, final String address){
    	final long start = System.currentTimeMillis();
		Log.jlog.debug("Loading Downloader from database for session with sessionid : " + sessionid);
		// The address is matched against both the mail and the SMS field, so one value finds a
		// downloader reached by either channel.
		List<Downloader> result =  getEm().createQuery("SELECT d from downloader d where sessionid=:id AND (recipientMail=:address OR recipientSMS=:address) AND role=:role")
        		.setParameter("id", sessionid)
        		.setParameter("address", address)
        		.setParameter("role", "Extern")
        		.getResultList();        		

        if (result.isEmpty()) {
        	return null;
        } else {
        	Log.jlog.debug("Loading Downloader took: " + (System.currentTimeMillis() - start) + "ms");
            return result.get(0);
        }
	}
    
    @Transactional
    public void deleteExternMailsBySessionID(final String sessionid) {
    	// A bulk delete bypasses the persistence context, so Downloader instances already loaded
    	// in it are not removed from it.
    	getEm().createQuery("DELETE FROM downloader where sessionid=:id and role=:role")
    	.setParameter("id", sessionid)
		.setParameter("role", "Extern")
		.executeUpdate();
    }

    public EntityManager getEm() {
        return em;
    }

}
