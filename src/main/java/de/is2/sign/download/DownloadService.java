/*
 * Handles a POST to /download/sendPW that delivers a stored downloader's password either by mail
 * or by SMS. The JSON or XML body carries a session id, which DownloaderCreator resolves to a
 * Downloader record. That record's sendPwMail flag picks the channel and supplies the sender,
 * recipient, subject and password. Validation and delivery failures come back as a JSONBasicResult
 * with error 1 and a message. A locked SMS service instead throws, and like any other uncaught
 * exception it is passed to the base service by this class's exception handler.
 */
package de.is2.sign.download;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.is2.sign.mail.MailingEngine;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Downloader;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONDownloaderInfo;
import de.is2.sign.sms.ISMSLockedService;
import de.is2.sign.sms.ISMSSender;
import de.is2.sign.sms.SmsSendingException;

import java.io.IOException;
import java.util.Arrays;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/download")
public class DownloadService {
  
  @Autowired
  private DownloaderCreator creator;
  
  @Autowired
  private MailingEngine mailingEngine;
  @Autowired
  @Qualifier("smsSender")
  private ISMSSender smsSender;
  
  @Autowired
  @Qualifier("smsLockedService")
  private ISMSLockedService smsLockedService;
  
  @Autowired
  protected InSignBaseService baseservice;
  
  @ResponseBody
  @RequestMapping(value = "/sendPW", method = RequestMethod.POST, consumes = { MediaType.APPLICATION_JSON_VALUE,
    MediaType.APPLICATION_XML_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
  public JSONBasicResult sendPw(HttpServletRequest request, HttpServletResponse response,
    @RequestBody JSONDownloaderInfo info) throws SmsSendingException {
    // The result starts as success (error 0, "OK"); each failure path below overwrites the error
    // and message before returning.
    JSONBasicResult ret = new JSONBasicResult();
    ret.setError(0);
    ret.setMessage("OK");
    // A null body, a null session id or an empty session id all end here, before any lookup.
    if ((info == null) || (info.getSessionid() == null) || ("".equals(info.getSessionid()))) {
      ret.setError(1);
      ret.setMessage("Parameter info must not be null!");
      return ret;
    }
    Downloader user = creator.getDownloader(info.getSessionid());
    // No Downloader is stored for this session id, so nothing can be sent.
    if (user == null) {
      ret.setError(1);
      ret.setMessage("No User found!");
      return ret;
    }
    // sendPwMail chooses the channel: true sends the password by mail, false sends it by SMS to
    // the stored recipient number.
    if (user.getSendPwMail()) {
      try {
        mailingEngine.sendmail(user.getSender(), user.getRecipientMail(), "", "", user.getSubject(),
          user.getPassword());
      } catch (MessagingException ex) {
        // Mail errors are reported in the result rather than thrown, with the stack trace
        // flattened into text by Arrays.toString.
        return resultForSendError(ret, ex, "Fehler beim versender der eMail", "Fehler beim Versenden der eMail: "
          + ex.getLocalizedMessage(), Arrays.toString(ex.getStackTrace()));
      } catch (IOException ex) {
        return resultForSendError(ret, ex, "Fehler beim versender der eMail", "Fehler beim Versenden der eMail: "
          + ex.getLocalizedMessage(), Arrays.toString(ex.getStackTrace()));
      }
    } else {
      // The send is refused only when both checks on the recipient number return true. The
      // exception is not caught here, so handleExceptions answers the request instead of a
      // JSONBasicResult.
      if ((smsLockedService.checkLastUsed_OK(user.getRecipientSMS())) && (smsLockedService.checkifLocked(user.getRecipientSMS())) ) {
        Log.jlog.error("Locked SMS Service for mobile: " + user.getRecipientSMS());
        throw new SmsSendingException("Sending failed, SMS Service locked!");
      }
      try {
        smsSender.sendSMS(user.getPassword(), user.getRecipientSMS());
      } catch (SmsSendingException ex) {
        // Unlike the lock case above, an SmsSendingException from the sender itself is turned into
        // an error result.
        return resultForSendError(ret, ex, "Fehler beim versender der SMS", "Fehler beim Versenden von SMS: "
          + ex.getLocalizedMessage(), Arrays.toString(ex.getStackTrace()));
      }
    }
    
    return ret;
  }
  
  /**
   * Logs message with the exception, then marks ret as failed with message2 and trace; ret is
   * returned so that callers can return it directly.
   */
  private JSONBasicResult resultForSendError(JSONBasicResult ret, Exception ex, String message, String message2,
    String trace) {
    Log.jlog.error(message, ex);
    ret.setError(1);
    ret.setMessage(message2);
    ret.setTrace(trace);
    return ret;
  }
  
  /**
   * Receives any exception thrown from this controller's handlers, including the
   * SmsSendingException above, and leaves writing the response to the base service.
   */
  @ExceptionHandler({ Exception.class })
  public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp)
    throws JsonGenerationException, JsonMappingException, IOException {
    getBaseservice().handleExceptions(request, response, exp);
  }
  
  public DownloaderCreator getCreator() {
    return creator;
  }
  
  public MailingEngine getMailingEngine() {
    return mailingEngine;
  }
  
  public ISMSSender getSmsSender() {
    return smsSender;
  }
  
  public InSignBaseService getBaseservice() {
    return baseservice;
  }
  
}
