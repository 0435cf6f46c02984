/*
 * Builds Downloader records for a session, persists them through DownloaderDAO, and looks them up
 * or deletes them again. There are two kinds of record. createDownloader stores role "Download"
 * with the username "Downloader_" plus the session id. saveExternMail stores role "Extern" with
 * the username "Extern_" plus the session id, along with extra fields such as the cc recipient,
 * salutation and note. Both return what dao.save returns rather than the object built here.
 */
package de.is2.sign.download;

import de.is2.sign.service.model.Downloader;
import de.is2.sign.service.model.accessor.DownloaderDAO;
import de.is2.sign.service.rest.json.JSONStartExtern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DownloaderCreator {
  
  public static final String ROLE_DOWNLOAD = "Download";
  public static final String ROLE_EXTERN = "Extern";
  
  @Autowired
  private DownloaderDAO dao;
  
  /**
   * Example: session id "s1" gives the username "Downloader_s1"; dbid is set to null before
   * saving.
   */
  public Downloader createDownloader(String sessionID, String recipientMail, String recipientSMS, String password,
    String sender, String subject, String text, Boolean sendPwMail) {
    Downloader d = new Downloader();
    d.setDbid(null);
    d.setPassword(password);
    d.setSender(sender);
    d.setSubject(subject);
    d.setText(text);
    d.setSendPwMail(sendPwMail);
    d.setRecipientMail(recipientMail);
    d.setRecipientSMS(recipientSMS);
    d.setUsername("Downloader_" + sessionID);
    d.setSessionid(sessionID);
    d.setRole(ROLE_DOWNLOAD);
    return dao.save(d);
  }
  
  /**
   * Looks up by session id alone; DownloadService uses this to find whom to send the password to.
   */
  public Downloader getDownloader(String sessionid) {
    return dao.getDownloaderBySessionid(sessionid);
  }
  
  /**
   * Looks up by session id and address together, unlike getDownloader, which uses the session id
   * alone.
   */
  public Downloader getExternMail(String sessionid, String address) {
    Downloader d = dao.getDownloaderBySessionAndAddress(sessionid, address);
    return d;
  }
  
  /**
   * Copies the recipient, cc, SMS number, password, sender, subject, salutation, text and note out
   * of inputUser; a null inputUser fails here.
   */
  public Downloader saveExternMail(String sessionID, JSONStartExtern inputUser, Boolean sendPwMail) {
    return saveExternMail(sessionID, inputUser.getRecipient(), inputUser.getRecipientcc(), inputUser.getRecipientsms(),
      inputUser.getPassword(), inputUser.getSender(), inputUser.getSubject(), inputUser.getSalutation(),
      inputUser.getText(), sendPwMail, inputUser.getNote());
  }
  
  public Downloader saveExternMail(String sessionID, String recipientMail, String recipientMailcc,
    String recipientSMS, String password, String sender, String subject, String salutation, String text,
    Boolean sendPwMail, String note) {
    Downloader d = new Downloader();
    d.setDbid(null);
    d.setPassword(password);
    d.setSender(sender);
    d.setSubject(subject);
    d.setText(text);
    d.setSalutation(salutation);
    d.setSendPwMail(sendPwMail);
    d.setRecipientMail(recipientMail);
    d.setRecipientSMS(recipientSMS);
    d.setSalutation(salutation);
    d.setRecipientMailcc(recipientMailcc);
    d.setUsername("Extern_" + sessionID);
    d.setSessionid(sessionID);
    d.setRole(ROLE_EXTERN);
    d.setNote(note);
    return dao.save(d);
  }
  
  /**
   * Removes the session's extern records through a single DAO call.
   */
  public void deleteExternMails(String sessionID) {
    dao.deleteExternMailsBySessionID(sessionID);
  }
}
