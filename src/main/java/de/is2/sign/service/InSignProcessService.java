/*
 * A Spring MVC controller under /rest/signprocess that runs signature and photo capture between a
 * PC client and paired mobile clients ("smartphone", "smartphonekunde", "upad") by passing
 * notifications through the Session. The PC calls the start and cancel endpoints, which build a
 * JSONSendNotification with createJSONSendNotificationObject and hand it to sendNotification,
 * which puts it into the session. A mobile client registers through registerSignpadClient and then
 * polls waitForNotification, which returns ready notifications and removes them. The session also
 * keeps the last notification per phone role, so a polling phone can receive photo metadata again.
 * Before signature metadata goes out, the document is rendered through the sign engine and its
 * checksum is recomputed; getHashForDocument returns the same checksum under a per-session lock.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.engine.ISignEngine;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.engine.bipro.SignMetaDataEncryptorBIPRO262;
import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.security.RSAEncryptionUtil;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ExternTokenData;
import de.is2.sign.service.model.ExternUser;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionNode;
import de.is2.sign.service.model.accessor.DocumentAccessor;
import de.is2.sign.service.model.accessor.ISessionIDFactory;
import de.is2.sign.service.model.accessor.PairingStore;
import de.is2.sign.service.model.accessor.SessionNodeDAO;
import de.is2.sign.service.model.accessor.UserAccessor;
import de.is2.sign.service.model.nonpersist.ClientNotification;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONApplosSettings;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONCancelFotoProcess;
import de.is2.sign.service.rest.json.JSONCancelSignProcess;
import de.is2.sign.service.rest.json.JSONClientNotification;
import de.is2.sign.service.rest.json.JSONInfoForSignature;
import de.is2.sign.service.rest.json.JSONInsignPhotoMetadata;
import de.is2.sign.service.rest.json.JSONInsignSignatureMetadata;
import de.is2.sign.service.rest.json.JSONRequestInfoForSignature;
import de.is2.sign.service.rest.json.JSONSendNotification;
import de.is2.sign.service.rest.json.JSONSendNotificationResponse;
import de.is2.sign.service.rest.json.JSONStartFotoProcess;
import de.is2.sign.service.rest.json.JSONStartFotoProcessResult;
import de.is2.sign.service.rest.json.JSONStartSignProcess;
import de.is2.sign.service.rest.json.JSONStartSignProcessResult;
import de.is2.sign.service.rest.json.JSONWaitForNotification;
import de.is2.sign.service.rest.json.JSONWaitForNotificationResponse;
import de.is2.sign.service.rest.json.NotificationId;
import de.is2.sign.util.BalancingCookieHelper;
import de.is2.sign.util.BeanUtilsExt;
import de.is2.sign.util.SHA256Checksum;
import de.is2.sign.utils.KeystoreUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.persistence.Transient;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Most handlers follow one pattern: the base service validates the request into a result object,
 * the handler returns early when its error is nonzero, and it calls validate(ret) again before a
 * successful return.
 */
@Controller
@RequestMapping("/rest/signprocess")
public class InSignProcessService {

    @Autowired
    @Qualifier("userAccessor")
    protected UserAccessor userAccessor;

    @Autowired
    @Qualifier("documentAccessor")
    protected DocumentAccessor documentAccessor;

    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;

    @Autowired
    @Qualifier("signPadInfoMessage")
    private SignPadInfoMessage signPadInfoMessage;

    @Autowired
    @Transient
    @Qualifier("sessionIDFactory")
    private transient ISessionIDFactory sessionIDFactory;

    /**
     * The public key of this encryptor's encryption certificate is sent to mobile clients inside
     * the signature metadata.
     */
    @Autowired
    @Qualifier("signMetaDataEncryptorBIPRO262")
    private SignMetaDataEncryptorBIPRO262 encryptor;

    /**
     * Encrypts the SHA-256 checksum of the PEM public key, and the result travels next to the key.
     */
    @Autowired
    @Qualifier("rsaEncryptionUtil")
    private RSAEncryptionUtil rsaEncryptionUtil;

    /**
     * Writes the public key as PEM text before it is hashed and sent.
     */
    @Autowired
    @Qualifier("keystoreUtils")
    private KeystoreUtils keyutils;

    /**
     * Maps a user id and pairing token to a session and tells Kunde pairings from Berater
     * pairings; registerSignpadClient branches on this.
     */
    @Autowired
    private PairingStore pairingStore;

    /**
     * Finds the node that holds a pairing token; it is only consulted when load balancing is
     * active.
     */
    @Autowired
    @Qualifier("sessionNodeDAO")
    private SessionNodeDAO sessionNodeDAO;

    @Autowired
    @Qualifier("signEngine")
    protected ISignEngine signengine;

    @Autowired
    private BalancingCookieHelper balancingCookieHelper;

    /**
     * Time zone used to format the birth date in signature metadata and the timestamp that becomes
     * a photo id.
     */
    @Value("${berater.timezone}")
    private String beraterTimezone;

    /**
     * When true, a one-time password is added to signature metadata and to getDataForSign
     * responses.
     */
    @Value("${sign.check.extended}")
    private boolean signCheckExtended;

    @DocumentedType("Unterschriftsprozess starten (caller = pc-client)")
    @ResponseBody
    @RequestMapping(value = "/start", method = RequestMethod.POST, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @Secured({"CONTENT_OWNER"})
    public JSONStartSignProcessResult startSignProcess(@RequestBody JSONStartSignProcess data, HttpServletRequest request) throws Exception {
        // A nonzero error means the request failed validation; the result is returned as is, with
        // no session lookup.
        JSONStartSignProcessResult ret = (JSONStartSignProcessResult) getBaseservice().validate(data, JSONStartSignProcessResult.class);
        if (ret.getError() != 0) {
            return ret;
        }

        // The incoming id may be an external token, so it is resolved to the internal session id
        // before any lookup.
        String sessionid = getBaseservice().getSessionidFromExternToken(data.getSessionid());

        Session session = getBaseservice().getSession(sessionid);

        Document doc = getDocumentAccessor().getDocument(getBaseservice().getSessionAccessor(), session.getId(), data.getDocid());

        // For an extern session that was called by an extern user, the client type is forced to
        // "smartphonekunde" and the caller's value is ignored. This changes both the returned
        // client type and which branch runs below.
        if (baseservice.getSecurityInfo().getExternUSER() != null && session.isExtern()) {
            data.setClienttype("smartphonekunde");
        }
        ret.setClienttype(data.getClienttype());

        String signid = data.getSignatureid();
        boolean signidcreated = false;
        // A missing or blank signature id only creates an id; no signing starts. Numbering begins
        // at the count of existing signatures: with 2 in the map the first try is "Signatur_2". If
        // that name is already used as a signature, signature config, annotation config or
        // annotation, it moves on to "Signatur_3" and so on until a name is free.
        if ((signid == null) || (signid.trim().length() == 0)) {
            try {

                int count = doc.getSignatureMap().size();
                signid = "Signatur_" + count;

                while (doc.getSignature(signid) != null || doc.getSignatureConfig(signid) != null || doc.getAnnotationConfig(signid) != null || doc.getAnnotation(signid) != null) {
                    count++;
                    signid = "Signatur_" + count;
                }

                signidcreated = true;
            } catch (Exception e) {
                Log.jlog.error(e);
                // Any failure while building the id is logged and rethrown as a plain Exception
                // that carries the original message.
                throw new Exception("Fehler beim erzeugen einer ID: " + e.getLocalizedMessage());
            }
        }


        // The new id goes back to the PC with SIGNATURID_ERZEUGT, and no notification reaches a
        // mobile client in this case.
        if (signidcreated) {
            //signid wurde erzeugt
            ret.setClienttype("pc");
            ret.setNotificationid(NotificationId.SIGNATURID_ERZEUGT.name());
            ret.setSignatureid(signid);

            Log.jlog.info("Signaturid erstellt: " + signid);
            return ret;
        }

        SignatureData signature = doc.getSignature(signid);
        // A non-empty signature already stored for this id short-circuits with
        // UNTERSCHRIFT_SIGNATUR, so a field that is already signed is not offered for signing
        // again.
        if ((signature != null) && (!signature.isEmpty())) {
            //schon eine Signatur vorhanden
            ret.setClienttype("pc");
            ret.setNotificationid(NotificationId.UNTERSCHRIFT_SIGNATUR.name());
            ret.setSignatureid(signid);

            Log.jlog.info("Signatur bereits erstellt: " + signid);
            return ret;
        }

        // Only these three client types receive metadata. Any other type, such as "pc", skips to
        // the final validate with no notification id set.
        if ((("smartphone".equals(data.getClienttype())) || ("smartphonekunde".equals(data.getClienttype()))) || ("upad".equals(data.getClienttype()))) {
            ObjectMapper mapper = new ObjectMapper();

            String positionAsJSONString = "";

            try {
                // If the position cannot be serialized, the error is only logged and an empty
                // string is sent as the position.
                positionAsJSONString = mapper.writeValueAsString(data.getPosition());
            } catch (JsonGenerationException oEx) {
                Log.jlog.error(oEx);
            } catch (JsonMappingException oEx) {
                Log.jlog.error(oEx);
            } catch (IOException oEx) {
                Log.jlog.error(oEx);
            }

            JSONInsignSignatureMetadata signData = new JSONInsignSignatureMetadata();
            signData.setSessionid(sessionid);
            signData.setDocid(data.getDocid());
            signData.setSignatureid(signid);

            signData.setPositionAsJSONString(positionAsJSONString);

            if (signCheckExtended) {
                // The password is reused while the same document and signature stay active, so
                // this value matches the one getDataForSign returns for the same field.
                String password = getOneTimePassword(session, data.getDocid(), signid);
                signData.setOneTimePassword(password);
            }

            String anrede = "";
            String nachname = "";
            String vorname = "";
            String gebdat = "";
            String ort = "";
            String role = "";
            String displayname = "";

            // Here data.getSignatureid() equals signid, because the path that generates an id has
            // already returned.
            SignatureConfig signatureconfig = doc.getSignatureConfig(data.getSignatureid());
            if (signatureconfig != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                sdf.setTimeZone(TimeZone.getTimeZone(beraterTimezone));

                anrede = convertnulltoempty(signatureconfig.getAnrede());
                nachname = convertnulltoempty(signatureconfig.getNachname());
                vorname = convertnulltoempty(signatureconfig.getVorname());
                // The birth date is formatted as dd.MM.yyyy in the configured zone, so the day
                // shown is the calendar day in that zone. A missing date becomes an empty string.
                gebdat = signatureconfig.getGebdat() != null ? sdf.format(signatureconfig.getGebdat()) : "";
                ort = convertnulltoempty(signatureconfig.getOrt());
                role = convertnulltoempty(signatureconfig.getRole());
                displayname = signatureconfig.getDisplayname();
            }

            String dokument = convertnulltoempty(doc.getDisplayname());
            String tan = convertnulltoempty(session.getTransaktionsnummer());

            // displayname may still be null at this point; defaultString turns it into "" for the
            // message only.
            String infostring = signPadInfoMessage.createMessage(vorname, nachname, StringUtils.defaultString(displayname), tan, request);

            signData.setRole(role);
            signData.setAnrede(anrede);
            signData.setVorname(vorname);
            signData.setNachname(nachname);
            signData.setGebdat(gebdat);
            signData.setOrt(ort);
            signData.setInfostring(infostring);
            signData.setDocumenttype(dokument);
            signData.setTanumber(tan);

            // Renders the document if no signed bytes are cached yet, then recomputes the
            // checksum, so the phone receives the checksum of the current rendered state.
            String newChecksum = recalculateChecksum(session, doc);

            signData.setDocchecksum(newChecksum);
            // The docname has the form "<uploaded file name>:<display name>".
            signData.setDocname(doc.getDocumentStorage().getUploadedFileName() + ":" + doc.getDisplayname());

            PublicKey key = encryptor.getEncryptionCertificate().getPublicKey();

            // CR and LF are removed so that the single-line PEM that is hashed is exactly the
            // string sent to the client.
            String publicKeyAsString = keyutils.writeKeyToPem(key).replaceAll("[\\r\\n]", "");

            String publicKeyChecksum = SHA256Checksum.createChecksum(publicKeyAsString);
            String publicKeyChecksumEncrypted = rsaEncryptionUtil.createEncryptedChecksum(publicKeyChecksum);

            // The key and its encrypted checksum are joined with ":::", and a receiver can split
            // the two parts on that separator.
            signData.setPublickey(publicKeyAsString + ":::" + publicKeyChecksumEncrypted);

            String signDataAsString = mapper.writeValueAsString(signData);

            String findUseridForSession = findUseridForSession(session, data.getClienttype());
            // The sender is "pc", the receiver is the mobile client type, and ready is true, so
            // waitForNotification on the phone hands it out right away.
            JSONSendNotification jsonSendNotification = createJSONSendNotificationObject("pc", sessionid, data.getClienttype(), NotificationId.UNTERSCHRIFT_METADATEN.name(), findUseridForSession, signDataAsString, true);

            // The metadata is stored as the last notification for the "smartphone" or
            // "smartphonekunde" role before it is sent; for "upad" nothing is stored.
            if (data.getClienttype().equals("smartphone")) {
                session.setLastNotificationID(NotificationId.UNTERSCHRIFT_METADATEN.name());
                session.setLastNotification(new ObjectMapper().writeValueAsString(jsonSendNotification));
            } else if (data.getClienttype().equals("smartphonekunde")) {
                session.setLastNotificationIDCustomer(NotificationId.UNTERSCHRIFT_METADATEN.name());
                session.setLastNotificationCustomer(new ObjectMapper().writeValueAsString(jsonSendNotification));
            }

            // Delivery goes through the sendNotification endpoint method called directly, with the
            // user id already resolved.
            JSONSendNotificationResponse notificationResponse = this.sendNotification(jsonSendNotification, findUseridForSession);

            // A delivery error is copied into the result and returned without the final validate.
            if (notificationResponse.getError() > 0) {
                ret.setError(notificationResponse.getError());
                ret.setMessage(notificationResponse.getMessage());
                return ret;
            }
            ret.setNotificationid(NotificationId.UNTERSCHRIFT_METADATEN_ABGELEGT.name());
        }

        getBaseservice().validate(ret);
        return ret;
    }

    private String getOneTimePassword(Session session, String docID, String signatureID) {
        // A new random UUID is created when there is no password yet or when the active document
        // or signature id differs from the requested one; otherwise the stored password is
        // returned. Switching fields therefore invalidates the old password. docID and signatureID
        // must be non-null because equals is called on them.
        if ((session.getOneTimePassword() == null) || (!docID.equals(session.getActiveSignatureDocID())) || (!signatureID.equals(session.getActiveSignatureID()))) {
            session.setActiveSignatureID(signatureID);
            session.setActiveSignatureDocID(docID);

            String password = UUID.randomUUID().toString();

            session.setOneTimePassword(password);
        }

        return session.getOneTimePassword();
    }

    @DocumentedType("Unterschriftsprozess abbrechen (caller = pc-client)")
    @ResponseBody
    @RequestMapping(value = "/cancel", method = RequestMethod.POST, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @Secured({"CONTENT_OWNER"})
    public JSONStartSignProcessResult cancelSignProcess(@RequestBody JSONCancelSignProcess data) throws Exception {
        JSONStartSignProcessResult ret = (JSONStartSignProcessResult) getBaseservice().validate(data, JSONStartSignProcessResult.class);
        if (ret.getError() != 0) {
            return ret;
        }

        // The resolved internal id is used for the document lookup and for addressing both cancel
        // notifications.
        String sessionid = getBaseservice().getSessionidFromExternToken(data.getSessionid());

        Document doc = getDocumentAccessor().getDocument(getBaseservice().getSessionAccessor(), sessionid, data.getDocid());

        ret.setClienttype(data.getClienttype());

        String signid = data.getSignatureid();

        SignatureData signature = doc.getSignature(signid);
        // A signature that has already been captured blocks the cancel: the method returns error 1
        // with a message asking the caller to wait, and sends nothing.
        if ((signature != null) && (!signature.isEmpty())) {
            //schon eine Signatur vorhanden
            ret.setError(1);
            ret.setMessage("Signatur für '" + signid + "' vorhanden. Bitte warten...");

            Log.jlog.info("Signatur für '" + signid + "' vorhanden. Bitte warten...");

            return ret;
        }

        Session session = baseservice.getSession(baseservice.getSessionidFromExternToken(sessionid));

        String findUseridForSession = findUseridForSession(session, data.getClienttype());
        JSONSendNotification jsonSendNotification = createJSONSendNotificationObject("pc", sessionid, data.getClienttype(), NotificationId.UNTERSCHRIFT_ABBRUCH.name(), findUseridForSession, "abbruch", true);

        /* Abbruch-Notification in der Session hinterlegen */
        session.setLastNotificationID(NotificationId.UNTERSCHRIFT_ABBRUCH.name());
        session.setLastNotification(new ObjectMapper().writeValueAsString(jsonSendNotification));

        // The result of the send to the mobile client is not checked; only a failure in the
        // PC-direction send below is reported.
        JSONSendNotificationResponse notificationResponse = this.sendNotification(jsonSendNotification, findUseridForSession);

        // The second cancel is skipped only when dontsendbacktopc is TRUE; null or false both send
        // it. It goes to "pc" with the mobile type as sender, so the PC's own poll also sees the
        // cancel.
        if (data.getDontsendbacktopc() == null || BooleanUtils.isFalse(data.getDontsendbacktopc())) {
            JSONSendNotification jsonSendNotificationPC = createJSONSendNotificationObject(data.getClienttype(), sessionid, "pc", NotificationId.UNTERSCHRIFT_ABBRUCH.name(), findUseridForSession, "abbruch", true);
            JSONSendNotificationResponse notificationResponsePC = this.sendNotification(jsonSendNotificationPC, findUseridForSession);
            if (notificationResponsePC.getError() > 0) {
                ret.setError(notificationResponsePC.getError());
                ret.setMessage(notificationResponsePC.getMessage());
                return ret;
            }
        }

        getBaseservice().validate(ret);
        return ret;
    }

    private String convertnulltoempty(String wert) {
        return wert == null ? "" : wert;
    }

    @DocumentedType("Fotoprozess starten")
    @ResponseBody
    @RequestMapping(value = "/startfoto", method = RequestMethod.POST, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @Secured({"CONTENT_OWNER"})
    public JSONStartFotoProcessResult startFotoProcess(@RequestBody JSONStartFotoProcess data, HttpServletRequest request) throws Exception {
        JSONStartFotoProcessResult ret = (JSONStartFotoProcessResult) getBaseservice().validate(data, JSONStartFotoProcessResult.class);
        if (ret.getError() != 0) {
            return ret;
        }

        ret.setClienttype(data.getClienttype());

        // Only "smartphone" and "smartphonekunde" take part in the photo flow; any other type just
        // gets validated and returned.
        if (("smartphone".equals(data.getClienttype())) || ("smartphonekunde".equals(data.getClienttype()))) {
            // The photo id is the current time with milliseconds and zone offset in the configured
            // zone, so two starts in the same millisecond get the same id.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            sdf.setTimeZone(TimeZone.getTimeZone(beraterTimezone));

            ObjectMapper mapper = new ObjectMapper();

            JSONInsignPhotoMetadata photoData = new JSONInsignPhotoMetadata();
            // The metadata carries the session id as the caller sent it, which may be an external
            // token; the session itself is looked up after resolving that token.
            photoData.setSessionid(data.getSessionid());

            Session session = baseservice.getSession(baseservice.getSessionidFromExternToken(data.getSessionid()));
            photoData.setInfostring(signPadInfoMessage.createMessage(convertnulltoempty(session.getTransaktionsnummer()), request));
            StringBuilder sb = new StringBuilder();
            sb.append(sdf.format(new GregorianCalendar().getTime()));
            photoData.setPhotoid(sb.toString());
            String photoDataAsString = mapper.writeValueAsString(photoData);

            // Records which document the photo belongs to on the session.
            session.setActiveDocID(data.getDocument());
            String findUseridForSession = findUseridForSession(session, data.getClienttype());
            JSONSendNotification jsonSendNotification = createJSONSendNotificationObject("pc", data.getSessionid(), data.getClienttype(), NotificationId.FOTO_METADATEN.name(), findUseridForSession, photoDataAsString, true);

            // Storing FOTO_METADATEN here is what lets waitForNotification send the photo request
            // again to a phone whose poll found no ready notification.
            if (data.getClienttype().equals("smartphone")) {
                session.setLastNotificationID(NotificationId.FOTO_METADATEN.name());
                session.setLastNotification(new ObjectMapper().writeValueAsString(jsonSendNotification));
            } else if (data.getClienttype().equals("smartphonekunde")) {
                session.setLastNotificationIDCustomer(NotificationId.FOTO_METADATEN.name());
                session.setLastNotificationCustomer(new ObjectMapper().writeValueAsString(jsonSendNotification));
            }

            JSONSendNotificationResponse notificationResponse = this.sendNotification(jsonSendNotification, findUseridForSession);

            if (notificationResponse.getError() > 0) {
                ret.setError(notificationResponse.getError());
                ret.setMessage(notificationResponse.getMessage());
                return ret;
            }
            ret.setNotificationid(NotificationId.FOTO_METADATEN_ABGELEGT.name());
        }

        getBaseservice().validate(ret);
        return ret;
    }

    @DocumentedType("Fotoprozess abbrechen")
    @ResponseBody
    @RequestMapping(value = "/cancelfoto", method = RequestMethod.POST, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @Secured({"CONTENT_OWNER"})
    public JSONBasicResult cancelFotoProcess(@RequestBody JSONCancelFotoProcess data) throws Exception {
        // The session id of a paired phone is resolved before the session is looked up.
        if (data.getSessionid() == null && data.getPairingToken() != null && data.getUser() != null) {
            data.setSessionid(getPairingStore().getSessionIDForMobile(data.getUser(), data.getPairingToken(), false));
        }
        // The id is first tried as an internal session id and only resolved as an external token
        // when that lookup returns null.
        Session session = baseservice.getSession(data.getSessionid());
        if (session == null) // sessionid kann ein externes Token sein
        {
            session = baseservice.getSession(baseservice.getSessionidFromExternToken(data.getSessionid()));
        }

        // Validation runs only after the session lookups, so those lookups also happen for
        // requests that then fail validation.
        JSONBasicResult ret = (JSONBasicResult) getBaseservice().validate(data, JSONBasicResult.class);
        if (ret.getError() != 0) {
            return ret;
        }

        // The recipient user is derived only when the request names none and a session was found.
        if (data.getUser() == null && session != null) {
            data.setUser(findUseridForSession(session, data.getClienttype()));
        }

        // For a mobile receiver the sender is "pc"; for any other type, for example "upad", the
        // sender is the same type as the receiver.
        String senderTyp = (!data.getClienttype().equals("smartphone") && !data.getClienttype().equals("smartphonekunde")) ? data.getClienttype() : "pc";
        // Unlike the other senders, this notification is created with ready set to false and no
        // pairing token.
        JSONSendNotification jsonSendNotification = createJSONSendNotificationObject(senderTyp, data.getSessionid(), data.getClienttype(), NotificationId.FOTO_ABBRUCH.name(), data.getUser(), "Prozess wurde vom Benutzer abgebrochen.", false, null);

        // For the two phone types the session is dereferenced here, so one of the lookups above
        // must have found it.
        if (data.getClienttype().equals("smartphone")) {
            session.setLastNotificationID(NotificationId.FOTO_ABBRUCH.name());
            session.setLastNotification(new ObjectMapper().writeValueAsString(jsonSendNotification));
        } else if (data.getClienttype().equals("smartphonekunde")) {
            session.setLastNotificationIDCustomer(NotificationId.FOTO_ABBRUCH.name());
            session.setLastNotificationCustomer(new ObjectMapper().writeValueAsString(jsonSendNotification));
        }

        JSONSendNotificationResponse notificationResponse = this.sendNotification(jsonSendNotification, data.getUser());

        // A delivery error is copied into the result, which is returned without a second validate.
        if (notificationResponse.getError() != 0) {
            ret.setError(notificationResponse.getError());
            ret.setMessage(notificationResponse.getMessage());
        }

        return ret;
    }

    @DocumentedType("Applos-Client (Smartphone) registrieren.")
    @ResponseBody
    @RequestMapping(value = "/initialApplosRegister", method = RequestMethod.POST, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public JSONApplosSettings registerApplosClientTokenAuth(@RequestBody JSONWaitForNotification data, HttpServletResponse resp, HttpServletRequest req) throws Exception {
        JSONApplosSettings ret = new JSONApplosSettings();

        JSONWaitForNotificationResponse wait = registerSignpadClient(data, resp, req);

        BeanUtilsExt.copyPropertiesIgnoreNull(wait, ret, new String[0]);

        // The need-to-accept text is added only when registration produced a session id. The
        // NO_SESSION, unpair and redirect responses leave it unset, and the Active flag is true
        // exactly when the text is non-null.
        if (wait.getSessionid() != null) {
            Session session = baseservice.getSessionAccessor().getSession(wait.getSessionid());

            if (session != null) {
                ret.setNeedToAcceeptToSignText(session.getSessionConfigMutable().getNeedToAcceeptToSignText());
                ret.setNeedToAcceeptToSignTextActive(session.getSessionConfigMutable().getNeedToAcceeptToSignText() != null);
            }
        }

        return ret;
    }

    @DocumentedType("Signpad-Client (Smartphone) registrieren.")
    @ResponseBody
    @RequestMapping(value = "/registerclient", method = RequestMethod.POST, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public JSONWaitForNotificationResponse registerSignpadClientTokenAuth(@RequestBody JSONWaitForNotification data, HttpServletResponse resp, HttpServletRequest req) throws Exception {
        // Same flow as /initialApplosRegister but without the extra settings, and also without
        // @Secured.
        return registerSignpadClient(data, resp, req);
    }

    /**
     * Smartphoneverbindung wird nur zugelassen wenn
     * <ul>
     * <li>die clienttype attribute des verbundenen Users identisch zum clienttype
     * Parameter sind</li>
     * </ul>
     *
     */
    public JSONWaitForNotificationResponse registerSignpadClient(JSONWaitForNotification data, HttpServletResponse resp, HttpServletRequest req) throws Exception {

        Session session = null;

        // Three cases: a Kunde pairing, a Berater pairing, or neither. A pairing that is neither
        // gets the unpair notification straight away.
        if (getPairingStore().isKunde(data.getUserID(), data.getPairingToken())) {
            String sessionID = getPairingStore().getSessionIDForMobile(data.getUserID(), data.getPairingToken(), true);
            // A Kunde pairing is accepted only with a pairing session and client type
            // "smartphonekunde"; that session id goes through external-token resolution.
            if (sessionID == null || false == data.getClienttype().equals("smartphonekunde")) {
                return sendUnpair(data);
            }
            session = baseservice.getSession(baseservice.getSessionidFromExternToken(sessionID));
        } else if (getPairingStore().isBerater(data.getUserID(), data.getPairingToken())) {
            // A temporary Berater code carries its own session id, which is looked up directly
            // without token resolution.
            if (getPairingStore().isTemporaryCode(data.getUserID(), data.getPairingToken())) {
                String sessionID = getPairingStore().getSessionIDForMobile(data.getUserID(), data.getPairingToken(), false);
                if (sessionID == null) {
                    return sendUnpair(data);
                }
                session = baseservice.getSession(sessionID);
            } else {
                // A permanent Berater pairing follows the user's last used session. With balancing
                // active, a token held by another node leads to a cookie and a redirect, and an
                // empty response is returned here.
                session = getBaseservice().getSessionAccessor().getLastUsedUsersSession(data.getUserID());
                if (balancingCookieHelper.isBalancingActive()) {
                    SessionNode node = sessionNodeDAO.findNodeForSecureToken(data.getPairingToken());
                    if (node != null && !node.getNode().equals(balancingCookieHelper.getWorkerID())) {
                        // Client-Pairing is on another node. Retry 
                        balancingCookieHelper.setCookieAndRedirect(node.getNode(), req, resp);
                        return new JSONWaitForNotificationResponse();
                    }
                }
            }
        } else {
            return sendUnpair(data);
        }

        if (session == null) {
            // With no session, customer and upad clients are unpaired, while other types get
            // NO_SESSION with error 0 and keep their pairing.
            if (data.getClienttype().equals("smartphonekunde") || data.getClienttype().equals("upad")) {
                return sendUnpair(data);
            }

            JSONWaitForNotificationResponse ret = new JSONWaitForNotificationResponse();
            ret.setError(0);
            ret.setMessage("OK");

            ret.setNotification(getBaseservice().getDozerBeanMapper().map(createClientNotification(data.getClienttype(), NotificationId.NO_SESSION.name(), data.getUserID(), "Der angemeldete User hat derzeit keine offene Session!", 0, data.getPairingToken()), JSONClientNotification.class));

            return ret;
        } else {
            // The role must match the client type: a non-Kunde pairing must be "smartphone" or
            // "upad", and a Kunde pairing must be neither. Example: a Berater token with
            // "smartphonekunde" gives true on the left and false on the right, so the client is
            // unpaired.
            if ((!getPairingStore().isKunde(data.getUserID(), data.getPairingToken())) != (data.getClienttype().equals("smartphone") || data.getClienttype().equals("upad"))) {
                return sendUnpair(data);
            }
        }

        // The session counts as confirmed only when the client already sends this session's id.
        // The literal "NO_SESSION" never matches, so a first call returns SESSION_VORHANDEN with
        // the id and transaction number.
        boolean hadCorrectSessionid = !NotificationId.NO_SESSION.name().equals(data.getSessionid()) && session.getId().equals(data.getSessionid());
        data.setSessionid(session.getId());

        if (!hadCorrectSessionid) {
            JSONWaitForNotificationResponse ret = new JSONWaitForNotificationResponse();
            ret.setError(0);
            ret.setMessage("OK");

            ret.setSessionid(data.getSessionid());
            ret.setTransaktionsnummer(session.getTransaktionsnummer());

            ret.setNotification(getBaseservice().getDozerBeanMapper().map(createClientNotification(data.getClienttype(), NotificationId.SESSION_VORHANDEN.name(), data.getUserID(), "Session vorhanden.", 0, data.getPairingToken()), JSONClientNotification.class));

            return ret;
        }

        // The smartphone is registered on the session only after the client has echoed the correct
        // id. Polling then continues through waitForNotification, which validates the request
        // itself.
        session.registerSmartphone(data.getClienttype(), data.getPairingToken());

        //default notification !
        JSONWaitForNotificationResponse ret = waitForNotification(data);
        getBaseservice().validate(ret);
        return ret;
    }

    public JSONWaitForNotificationResponse sendUnpair(JSONWaitForNotification data) {
        JSONWaitForNotificationResponse ret = new JSONWaitForNotificationResponse();
        ret.setError(0);
        ret.setMessage("OK");

        // The unpair notice is always addressed to "smartphonekunde", whatever the caller's type.
        // It is returned with error 0 and "OK", so the client receives SMARTPHONE_UNPAIRED as an
        // ordinary notification.
        ret.setNotification(getBaseservice().getDozerBeanMapper().map(createClientNotification("smartphonekunde", NotificationId.SMARTPHONE_UNPAIRED.name(), data.getUserID(), "Die Session wurde beendet!", 0, data.getPairingToken()), JSONClientNotification.class));

        return ret;
    }

    @DocumentedType("long time polling; warten auf Nachricht der Gegenstelle (Token Auth)")
    @ResponseBody
    @RequestMapping(value = "/waitfornotify", method = RequestMethod.POST, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @Secured({"CONTENT_OWNER"})
    public JSONWaitForNotificationResponse waitForNotification(@RequestBody JSONWaitForNotification data) throws Exception {
        JSONWaitForNotificationResponse ret = (JSONWaitForNotificationResponse) getBaseservice().validate(data, JSONWaitForNotificationResponse.class);
        if (ret.getError() != 0) {
            return ret;
        }

        // The session id may be an external token and is resolved before the lookup.
        Session session = getBaseservice().getSession(getBaseservice().getSessionidFromExternToken(data.getSessionid()));

        String userid;

        if (data.getUserID() == null) {
            userid = findUseridForSession(session, data.getClienttype());
        } else {
            userid = data.getUserID();
        }

        // Shortcut for the PC: if it reports no registered phone and not a new device, and the
        // session has a waiting sign client, SMARTPHONE_REGISTRIERT is answered at once. Both
        // Boolean flags must be non-null and false.
        if ("pc".equals(data.getClienttype()) && null != data.getSmartphoneregistered() && !data.getSmartphoneregistered() && session.hasWaitingSignClient() && null != data.getNewDevice() && !data.getNewDevice()) {
            ret.setNotification(getBaseservice().getDozerBeanMapper().map(createClientNotification(data.getClienttype(), NotificationId.SMARTPHONE_REGISTRIERT.name(), userid, "Session vorhanden.", 0, data.getPairingToken()), JSONClientNotification.class));
            return ret;
        }

        // Returns this client's pending notification, if any, for the resolved user and pairing
        // token; a null result falls through to the fallbacks below.
        ClientNotification notification = session.waitForNotification(data.getClienttype(), userid, data.getPairingToken());

        // Session id and transaction number are set on every response from this point on.
        ret.setSessionid(session.getId());
        ret.setTransaktionsnummer(session.getTransaktionsnummer());

        if ((notification != null) && (notification.isReady())) {
            JSONClientNotification jsonNotification = getBaseservice().getDozerBeanMapper().map(notification, JSONClientNotification.class);

            ret.setNotification(jsonNotification);

            // A ready notification is removed for this user after being mapped, so each one is
            // handed out once.
            session.removeNotification(notification, userid);

            getBaseservice().validate(ret);
            return ret;
        }

        // A notification that is not ready, addressed to the PC while a sign client waits and the
        // device is not new, is also reported as SMARTPHONE_REGISTRIERT.
        if (notification != null && "pc".equals(notification.getClienttype()) && session.hasWaitingSignClient() && null != data.getNewDevice() && !data.getNewDevice()) {
            ret.setNotification(getBaseservice().getDozerBeanMapper().map(createClientNotification(data.getClienttype(), NotificationId.SMARTPHONE_REGISTRIERT.name(), userid, "Session vorhanden.", 0, data.getPairingToken()), JSONClientNotification.class));
        } else {
            ClientNotification note;
            // Otherwise a phone role whose stored last notification is FOTO_METADATEN gets that
            // stored, serialized JSONSendNotification as the message, and every other case gets
            // NO_NOTIFICATION. A stored cancel therefore ends this replay.
            if (("smartphone".equals(data.getClienttype())) && ((session.getLastNotificationID() != null) && (session.getLastNotificationID().equals(NotificationId.FOTO_METADATEN.name())))) {
                note = createClientNotification(data.getClienttype(), session.getLastNotificationID(), userid, session.getLastNotification(), 0, data.getPairingToken());
            } else if (("smartphonekunde".equals(data.getClienttype())) && ((session.getLastNotificationIDCustomer() != null) && (session.getLastNotificationIDCustomer().equals(NotificationId.FOTO_METADATEN.name())))) {
                note = createClientNotification(data.getClienttype(), session.getLastNotificationIDCustomer(), userid, session.getLastNotificationCustomer(), 0, data.getPairingToken());
            } else {
                note = createClientNotification(data.getClienttype(), NotificationId.NO_NOTIFICATION.name(), userid, "Noch keine Nachricht hinterlegt", 0, data.getPairingToken());
            }

            ret.setNotification(getBaseservice().getDozerBeanMapper().map(note, JSONClientNotification.class));
        }

        return ret;
    }

    @DocumentedType("Message senden (Token Auth)")
    @ResponseBody
    @RequestMapping(value = "/sendnotify", method = RequestMethod.POST, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public JSONSendNotificationResponse sendNotification(@RequestBody JSONSendNotification data, @RequestParam(required = false) String userid) throws ValidationException {
        JSONSendNotificationResponse ret = (JSONSendNotificationResponse) getBaseservice().validate(data, JSONSendNotificationResponse.class);
        if (ret.getError() != 0) {
            return ret;
        }

        Session session = getBaseservice().getSession(getBaseservice().getSessionidFromExternToken(data.getSessionid()));
        // An unknown session gives error 1 without a final validate.
        if (session == null) {
            ret.setError(1);
            ret.setMessage("Die Nachricht konnte keiner Session zugeordnet werden.");

            return ret;
        } else {
            if (userid == null) {
                userid = findUseridForSession(session, data.getNotification().getClienttype());
            }

            JSONClientNotification notification = data.getNotification();
            // A cancel addressed to the PC (UNTERSCHRIFT_ABBRUCH or FOTO_ABBRUCH) is also pushed
            // to "smartphone" and stored as the last notification for both phone roles. This
            // overwrites any stored FOTO_METADATEN.
            if (notification.getClienttype().equals("pc") && ((notification.getNotificationid().equals(NotificationId.UNTERSCHRIFT_ABBRUCH.name())) || notification.getNotificationid().equals(NotificationId.FOTO_ABBRUCH.name()))) {
                session.sendNotification("smartphone", notification.getNotificationid(), userid, notification.getNotification(), notification.isReady(), data.getPairingToken());
                session.setLastNotificationID(notification.getNotificationid());
                session.setLastNotification(notification.getNotification());
                session.setLastNotificationIDCustomer(notification.getNotificationid());
                session.setLastNotificationCustomer(notification.getNotification());
            }

            // The main delivery goes to the notification's own client type; a false result gives
            // the same error 1 message as an unknown session.
            boolean bNotificationSend = session.sendNotification(notification.getClienttype(), notification.getNotificationid(), userid, notification.getNotification(), notification.isReady(), data.getPairingToken());

            if (!bNotificationSend) {
                ret.setError(1);
                ret.setMessage("Die Nachricht konnte keiner Session zugeordnet werden.");
            }

            getBaseservice().validate(ret);
            return ret;
        }
    }

    /**
     * Shorthand without a pairing token.
     */
    public JSONSendNotification createJSONSendNotificationObject(String clienttype_sender, String sessionid, String clienttype_receiver, String notificationid, String userid, String notificationmessage, boolean ready) {
        return createJSONSendNotificationObject(clienttype_sender, sessionid, clienttype_receiver, notificationid, userid, notificationmessage, ready, null);
    }

    /**
     * The sender type goes on the outer object and the receiver type on the inner notification.
     * The ready flag is set after mapping, on the mapped JSON notification.
     */
    public JSONSendNotification createJSONSendNotificationObject(String clienttype_sender, String sessionid, String clienttype_receiver, String notificationid, String userid, String notificationmessage, boolean ready, String pairingToken) {
        JSONSendNotification notificationObj = new JSONSendNotification();
        notificationObj.setClienttype(clienttype_sender);
        notificationObj.setSessionid(sessionid);
        notificationObj.setPairingToken(pairingToken);

        ClientNotification clientNotification = this.createClientNotification(clienttype_receiver, notificationid, userid, notificationmessage, 0, pairingToken);

        clientNotification.setNotification(notificationmessage);

        notificationObj.setNotification(getBaseservice().getDozerBeanMapper().map(clientNotification, JSONClientNotification.class));
        notificationObj.getNotification().setReady(ready);

        return notificationObj;
    }

    /**
     * A null pairing token selects the constructor without a token; the message is set on the new
     * notification in both cases.
     */
    public ClientNotification createClientNotification(String clienttype_receiver, String notificationid, String userid, String notificationmessage, long notificationlifetime, String pairingToken) {
        ClientNotification clientNotification;

        if (pairingToken == null) {
            clientNotification = new ClientNotification(clienttype_receiver, notificationid, userid);
        } else {
            clientNotification = new ClientNotification(clienttype_receiver, notificationid, userid, pairingToken);
        }

        clientNotification.setNotification(notificationmessage);

        return clientNotification;
    }

    @ExceptionHandler(Exception.class)
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws JsonGenerationException, JsonMappingException, IOException {
        getBaseservice().handleExceptions(request, response, exp);
    }

    public String findUseridForSession(Session session, String clientType) {
        // For extern sessions clientType is ignored. The order is: the extern user of the current
        // request, then the customer user of the pairing token stored in the HTTP session, then
        // the only extern user of a single-user session, and finally "Server".
        if (session.isExtern()) {
            if (baseservice.getSecurityInfo().getExternUSER() != null) {
                return baseservice.getSecurityInfo().getExternUSER().getExternTokenData().getUserid();
            } else {
                String code = (String) baseservice.getRequestService().getSessionfromCurrentRequest().getAttribute("authvaluespairingtoken");

                if (code != null) {
                    return getPairingStore().getUserIDforKundeMobile(code);
                } else if (!session.isMultipleUsers()) {
                    Set<ExternUser> set = session.getExternUserList();

                    // The loop returns on its first element, so an empty extern user list falls
                    // through to "Server".
                    for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
                        ExternUser ex = (ExternUser) iterator.next();

                        return ex.getUserid();
                    }
                }
            }

            return "Server";
        }

        // For non-extern sessions, "smartphonekunde" maps to the fixed id "Kunde" and any other
        // type maps to the session owner.
        if ("smartphonekunde".equals(clientType)) {
            return "Kunde";
        }

        return session.getUser();
    }

    @DocumentedType("Abfrage vom HashWert des Dokumentes, damit dieser in die Unterschriftsdaten eingefügt werden kann")
    @ResponseBody
    @RequestMapping(value = "/getDataForSign", method = RequestMethod.POST, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @Secured({"CONTENT_OWNER"})
    public JSONInfoForSignature getHashForDocument(@RequestBody JSONRequestInfoForSignature data, HttpServletRequest request) throws Exception {
        // The given id is treated as an external token when token data exists for it; otherwise it
        // is used as the session id.
        ExternTokenData extdata = baseservice.getSessionAccessor().getSessiondao().findExternTokenData(data.getSessionid());
        Session session = baseservice.getSession(extdata != null ? extdata.getSessionid() : data.getSessionid());

        JSONInfoForSignature ret = new JSONInfoForSignature();

        // Inside the lock for this session id, the session is loaded again so that rendering,
        // checksum and password use its current state. Concurrent hash requests on the same lock
        // object run one after another.
        synchronized (baseservice.getSemaphore(session.getId())) {
            session = baseservice.getSession(session.getId());
            Document doc = getDocumentAccessor().getDocument(getBaseservice().getSessionAccessor(), session.getId(), data.getDocID());

            String newChecksum = recalculateChecksum(session, doc);
            ret.setHash(newChecksum);

            if (signCheckExtended) {
                // This is the same password that startSignProcess puts into the metadata for the
                // same document and signature.
                ret.setOneTimePassword(getOneTimePassword(session, data.getDocID(), data.getSignatureID()));
            }
        }

        return ret;
    }

    private String recalculateChecksum(Session session, Document document) throws SignEngineException {
        // Rendering must come first: calcChecksum after the reset covers the state after
        // rendering, not a checksum cached earlier.
        getProcessedDocument(session, document);

        //neue Prüfsumme erzeugen
        document.getDocumentStorage().resetCheckSum();
        return document.calcChecksum();
    }

    private void getProcessedDocument(Session session, Document doc) throws SignEngineException {
        // Rendering happens only while no signed bytes are cached, so repeated start or hash calls
        // reuse the first rendering until signedDocument is null again.
        if (doc.getSignedDocument() == null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ByteArrayOutputStream bosWithoutBio = new ByteArrayOutputStream();

            //Ohne Signaturelementdaten
            getSignengine().getProcessedDocument(session.getSessionConfigMutable().getWaterMarkConfig(), session.getSignEngineConfig(), doc, session.getTransaktionsnummer(), bosWithoutBio, false, false, session.getSessionConfigMutable().isShowHiddenSignatures(), null, true, session.getSessionConfigMutable().getSignTimestampFormat());

            //Mit Signaturelementdaten
            getSignengine().getProcessedDocument(session.getSessionConfigMutable().getWaterMarkConfig(), session.getSignEngineConfig(), doc, session.getTransaktionsnummer(), bos, true, false, session.getSessionConfigMutable().isShowHiddenSignatures(), null, true, session.getSessionConfigMutable().getSignTimestampFormat());

            // Both renderings finish before either setter runs, so an exception from the engine
            // leaves both stored byte arrays untouched.
            byte[] signedDoc = bos.toByteArray();
            byte[] signedWithoutBio = bosWithoutBio.toByteArray();

            doc.setSignedDocument(signedDoc);
            doc.setSignedDocumentWithoutBioData(signedWithoutBio);
        }
    }

    /**
     * Several handlers go through getBaseservice, getDocumentAccessor and getPairingStore instead
     * of the fields, so an instance set through these setters takes effect there.
     */
    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    public void setDocumentAccessor(DocumentAccessor documentAccessor) {
        this.documentAccessor = documentAccessor;
    }

    public DocumentAccessor getDocumentAccessor() {
        return documentAccessor;
    }

    public void setBaseservice(InSignBaseService baseservice) {
        this.baseservice = baseservice;
    }

    public InSignBaseService getBaseservice() {
        return baseservice;
    }

    public void setSignPadInfoMessage(SignPadInfoMessage signPadInfoMessage) {
        this.signPadInfoMessage = signPadInfoMessage;
    }

    public SignPadInfoMessage getSignPadInfoMessage() {
        return this.signPadInfoMessage;
    }

    public void setPairingStore(PairingStore pairingStore) {
        this.pairingStore = pairingStore;
    }

    public PairingStore getPairingStore() {
        return this.pairingStore;
    }

    public void setSignengine(ISignEngine signengine) {
        this.signengine = signengine;
    }

    public ISignEngine getSignengine() {
        return this.signengine;
    }

}
