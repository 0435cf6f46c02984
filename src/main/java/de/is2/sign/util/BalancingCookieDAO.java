/*
 * Reads and stores the node ID that the balancing cookie uses for this server, keyed by a server
 * ID, either in the database table nodeconfig or in a properties file. resolvepartialhostname
 * chooses the lookup mode: an exact key match, or a stored key that appears anywhere inside the
 * given server ID. The file used is the configured location when that is non-blank and loadable,
 * otherwise a default path that init builds through ServletHelper, so init must run before any
 * file method. Each read and write logs its failure at debug level and rethrows it to the caller.
 */
package de.is2.sign.util;

import de.is2.sign.service.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class BalancingCookieDAO {

  @Value("${balancing.active}")
  private boolean balancingActive;

  @Value("${balancing.workerSeperator}")
  private String workerSeperator;

  @Value("${balancing.cookieName}")
  private String cookieName;

  /**
   * Set by init, not by configuration, and null until then.
   */
  private String defaultPropertyfileLocation;

  @Value("${balancing.propertyfile.location}")
  private String propertyfileLocation;

  /**
   * When true, both the database and the file lookup accept a stored server ID that is a substring
   * of the requested one, instead of requiring an exact match.
   */
  @Value("${balancing.resolvepartialhostname}")
  private boolean resolvepartialhostname;

  @Autowired
  ServletHelper servletHelper;

  @PersistenceContext
  private EntityManager em;

  @PostConstruct
  public void init() {
    // The placeholder is replaced with the web application name, e.g. a context path of "/sign"
    // gives "/etc/conf/sign/nodetable.properties".
    defaultPropertyfileLocation = servletHelper.process("/etc/conf/#webappname#/nodetable.properties");
  }

  @Transactional(readOnly = true, rollbackFor = Exception.class)
  public String readNodeIDFromDB(String serverID) throws Exception {
    Log.jlog.debug("NodeID auto detection: Reading NodeID from database table nodeconfig for serverid=" + serverID);
    try {
      List<?> res;
      String ret = null;
      if (isResolvepartialhostname()) {
        // get all servernames from db and check if any is contained within the
        // given servername
        // only 1 row is allowed!
        res = getEm().createNativeQuery("select serverid from nodeconfig").getResultList();
        if (res.size() != 1) {
          throw new IllegalArgumentException("table nodeconfig contains " + res.size() + " rows");
        }
        // If the single stored server ID is not contained in serverID, the loop ends without a
        // match and the method returns null rather than throwing.
        for (Object sid : res) {
          // Example: a stored "web01" matches serverID "web01-prod"; a stored "web02" does not, so
          // ret stays null.
          if (serverID.contains((String) sid)) {
            res = getEm().createNativeQuery("select nodeid from nodeconfig where serverid=:serverid")
                .setParameter("serverid", sid)
                .getResultList();
            if (res.size() != 1) {
              throw new IllegalArgumentException(
                  "table nodeconfig contains " + res.size() + " rows for serverid " + serverID);
            }
            ret = res.get(0).toString();
            break;
          }
        }
      } else {
        // check for exact match
        res = getEm().createNativeQuery("select nodeid from nodeconfig where serverid=:serverid")
            .setParameter("serverid", serverID)
            .getResultList();
        // Zero rows for an unknown server and several rows both throw, and the exception reaches
        // the caller through the catch below.
        if (res.size() != 1) {
          throw new IllegalArgumentException(
              "table nodeconfig contains " + res.size() + " rows for serverid " + serverID);
        }
        ret = res.get(0).toString();
      }

      return ret;
    } catch (Exception exp) {
      Log.jlog.debug("NodeID auto detection: Cannot read NodeID-Konfiguration from database." + exp.getMessage());
      throw exp;
    }
  }

  /**
   * Delete and insert run in one transaction and replace the row for serverID; because rollbackFor
   * covers every Exception, a failing insert also undoes the delete, so the old entry survives.
   */
  @Transactional(rollbackFor = Exception.class)
  public void writeNodeIDToDB(final String serverID, final String nodeID) throws Exception {
    Log.jlog.debug("NodeID auto detection: Storing NodeID=" + nodeID + " for serverID=" + serverID + " to database table nodeconfig");
    try {
      getEm().createNativeQuery("delete from nodeconfig where serverid=:serverid")
          .setParameter("serverid", serverID)
          .executeUpdate();
      getEm().createNativeQuery("insert into nodeconfig (serverid,nodeid) values (:serverid,:nodeid)")
          .setParameter("serverid", serverID)
          .setParameter("nodeid", nodeID)
          .executeUpdate();
    } catch (Exception exp) {
      Log.jlog.debug("NodeID auto detection: Cannot write NodeID-Konfiguration to database table nodeconfig." + exp.getMessage());
      throw exp;
    }
  }

  public String readNodeIDFromPropertyFile(String serverID) throws Exception {
    Log.jlog.debug("NodeID auto detection: Reading NodeID from property file nodetable.properties for serverid=" + serverID);
    String nodeID = null;
    try {
      Properties props = getPropertyFile();

      // Keys are tried in the hash order of Properties, so when several keys occur in serverID,
      // which one wins is not fixed.
      if (resolvepartialhostname) {
        for (Object key : props.keySet()) {
          if (serverID.contains((String) key)) {
            nodeID = props.getProperty((String) key);
            break;
          }
        }
      } else {
        // Gives null when the key is absent; a key stored with an empty value gives an empty
        // string.
        nodeID = props.getProperty(serverID);
      }
    } catch (Exception exp) {
      Log.jlog.debug("NodeID auto detection: Cannot read NodeID-Konfiguration from property file." + exp.getMessage());
      throw exp;
    }

    return nodeID;
  }

  /**
   * The configured file wins; a blank location or a load error (logged, not thrown) falls through
   * to the default path, and a load error there is thrown to the caller.
   */
  public Properties getPropertyFile() throws Exception {
    Properties props = null;

    if (StringUtils.isNotBlank(propertyfileLocation)) {
      try {
        props = PropertiesLoaderUtils.loadProperties(new FileSystemResource(propertyfileLocation));
      } catch (Exception exp) {
        Log.jlog.debug("Cannot read NodeID-Konfiguration from configured property file." + exp.getMessage());
      }
    }
    if (null == props) {
      props = PropertiesLoaderUtils.loadProperties(new FileSystemResource(defaultPropertyfileLocation));
    }

    return props;
  }

  /**
   * Rewrites the whole file with the loaded entries plus serverID=cookieNodeID, which keeps other
   * servers' entries; if loading fails, only the new entry is written.
   */
  public void writeNodeIDToPropertyFile(String serverID, String cookieNodeID) throws Exception {
    Properties props = null;

    try {
      props = getPropertyFile();
    } catch (Exception exp) {
      Log.jlog.error(exp);
    }
    if (null == props) {
      props = new Properties();
    }
    props.setProperty(serverID, cookieNodeID);

    FileOutputStream fileOutput = null;
    try {
      File file = null;
      // Writing goes to the configured location whenever it is non-blank, even when
      // getPropertyFile read the default file instead, so the default file's entries are then
      // copied there.
      if (StringUtils.isNotBlank(propertyfileLocation)) {
        file = new File(propertyfileLocation);
        if (!file.exists()) {
          // Missing parent directories and the file are created first, so that FileOutputStream
          // can open the file.
          if (null != file.getParentFile() && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
          }
          file.createNewFile();
        }
      } else {
        file = new File(defaultPropertyfileLocation);
        if (!file.exists()) {
          if (null != file.getParentFile() && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
          }
          file.createNewFile();
        }
      }

      fileOutput = new FileOutputStream(file);
      // Properties.store writes every entry plus a timestamp comment line and replaces the earlier
      // content.
      props.store(fileOutput, null);
    } catch (Exception exp) {
      Log.jlog.debug("NodeID auto detection: Cannot write NodeID-Konfiguration to database table nodeconfig." + exp.getMessage());
      throw exp;
    } finally {
      if (null != fileOutput) {
        fileOutput.close();
      }
    }
  }

  public boolean isBalancingActive() {
    return balancingActive;
  }

  public void setBalancingActive(boolean balancingActive) {
    this.balancingActive = balancingActive;
  }

  public void setWorkerSeperator(String workerSeperator) {
    this.workerSeperator = workerSeperator;
  }

  public String getWorkerSeperator() {
    return workerSeperator;
  }

  public String getCookieName() {
    return cookieName;
  }

  public void setCookieName(String cookieName) {
    this.cookieName = cookieName;
  }

  public String getDefaultPropertyfileLocation() {
    return defaultPropertyfileLocation;
  }

  public String getPropertyfileLocation() {
    return propertyfileLocation;
  }

  public boolean isResolvepartialhostname() {
    return resolvepartialhostname;
  }

  public ServletHelper getServletHelper() {
    return servletHelper;
  }

  public EntityManager getEm() {
    return em;
  }

}
