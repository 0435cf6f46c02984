package de.is2.sign.start.template;

import de.is2.insign.javapi.InSignGUIConstants;
import de.is2.messages.IS2MessageSource;
import de.is2.sign.service.InSignConfigurationService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.InSignSessionFactory;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.rest.json.JSONConfigureDocumentsResult;
import de.is2.sign.service.rest.json.JSONConfigureSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class SessionTemplateInSignService {

    private String usernamePublic = "public";

    private String sessionidSeperator = "uid";

    @Autowired
    private InSignConfigurationService configurationService;

    @Autowired
    private SessionAccessor sessionAccessor;

    @Autowired
    private InSignSessionFactory inSignSessionFactory;

    @Autowired
    private SessionCrudRepository sessionRepository;

    @Autowired
    @Qualifier("is2MessageSource")
    protected IS2MessageSource messageSource;

    public String getUsernamePublic() {
        return usernamePublic;
    }

    /**
     * Überschreibt die CallbackURLs der Session mit der Galerie und übernimmt
     * den Anzeigenamen des ersten Dokuments
     *
     * @param sessionid
     */
    public void fillSessionTemplateFromInSignSession(String sessionid) {

        // A session that cannot be loaded is left alone without an error.
        Session session = sessionAccessor.loadSession(sessionid, null, null);
        if (session == null) {
            return;
        }

        String callbackURL = "/start/gallery";
        session.setCallbackURL(callbackURL);
        session.setCallbackURLFertigstellen(callbackURL);

        Collection<Document> documents = session.getDocumentList();
        if (documents.isEmpty()) {
            return;
        }
        // Only the first document supplies the display name and is marked as not deletable; the
        // loop ends after it.
        for (Document document : documents) {
            session.setDisplayname(document.getDisplayname());
            document.setMaybedeletedbyuser(false);
            break;
        }
        // Only reached when there is at least one document, so changes to a session without
        // documents are not saved.
        sessionAccessor.saveSession(sessionid);
    }

    /**
     * Erstellt eine neue InSign API Session, die als Vorlagen-Container
     * fungiert.
     *
     * @param nameOfUser Der User, fuer den die Session erstellt werden soll
     * @param request der HttpServletRequest
     * @return die sessionid der erstellten Session
     * @throws Exception
     */
    public String createInSignSessionForTemplateCreation(String nameOfUser, HttpServletRequest request) throws Exception {
        JSONConfigureSession sessionConfiguration = createSessionConfigurationForTemplateCreation(nameOfUser, request);
        // The session is created first and then marked as a template.
        return createHiddenInSignSession(sessionConfiguration, request);
    }

    /**
     * Aufruf der configure API von InSIGN
     * 
     * @param jsonConfigureSession
     * @param request
     * @return die sessionid der erstellten Session
     * @throws Exception
     */
    private String createInSignSession(JSONConfigureSession jsonConfigureSession, HttpServletRequest request) throws Exception {
        JSONConfigureDocumentsResult result = configurationService.configuredocuments(jsonConfigureSession, request);
        return result.getSessionid();
    }

    /**
     * Erstellt das JSONConfigureSession Objekt zwecks Erstellung der
     * Vorlagen-Session
     *
     * @param nameOfUser
     * @param request
     * @return die Session-Konfiguration
     */
    public JSONConfigureSession createSessionConfigurationForTemplateCreation(String nameOfUser, HttpServletRequest request) {

        JSONConfigureSession sessionConfiguration = new JSONConfigureSession();

        sessionConfiguration.setDisplayname(messageSource.getMessage("start.display.vorlage", request));

        sessionConfiguration.setForuser(nameOfUser);

        sessionConfiguration.setCallbackURL("/start/gallery/new/callback");

        sessionConfiguration.setUploadEnabled(true);

        sessionConfiguration.setGuiProperties(new HashMap<String, Object>());

        Map<String, Object> guiProperties = sessionConfiguration.getGuiProperties();

        // The GUI allows only editing tasks (adding documents, fields, signatures and saving as a
        // template); signing and finishing controls are switched off below.
        guiProperties.put(InSignGUIConstants.saveAsTemplateAvailable.name(), true);
        guiProperties.put(InSignGUIConstants.saveAsTemplateFavDefault.name(), true);
        guiProperties.put(InSignGUIConstants.addDocFavDefault.name(), true);
        guiProperties.put(InSignGUIConstants.addRemoveDocAvailable.name(), true);
        guiProperties.put(InSignGUIConstants.addRemoveFotoAvailable.name(), true);
        // This key is set as a string, not a Boolean like the others.
        guiProperties.put("addFotoFavDefault", "true"); 
        guiProperties.put(InSignGUIConstants.addFormFavDefault.name(), true);
        guiProperties.put(InSignGUIConstants.addCheckAvailable.name(), true);
        guiProperties.put(InSignGUIConstants.addSignAvailable.name(), true);
        guiProperties.put(InSignGUIConstants.addTextAvailable.name(), true);

        guiProperties.put(InSignGUIConstants.nextMarkAvailable.name(), false);
        guiProperties.put(InSignGUIConstants.addMarkAvailable.name(), false);
        guiProperties.put(InSignGUIConstants.nextSignAvailable.name(), false);
        guiProperties.put(InSignGUIConstants.aushaendigenAvailable.name(), false);
        guiProperties.put(InSignGUIConstants.aushaendigenFavDefault.name(), false);
        guiProperties.put(InSignGUIConstants.aushaendigenMail.name(), false);
        guiProperties.put(InSignGUIConstants.exitAvailable.name(), false);
        guiProperties.put(InSignGUIConstants.externAvailable.name(), false);
        guiProperties.put(InSignGUIConstants.finishAvailable.name(), false);
        guiProperties.put(InSignGUIConstants.saveDocAvailable.name(), false);
        guiProperties.put(InSignGUIConstants.guiHintAllsigned.name(), false);
        guiProperties.put(InSignGUIConstants.guiHintAllsignedSkipSaveDialog.name(), false);
        guiProperties.put(InSignGUIConstants.searchAvailable.name(), false);
        guiProperties.put(InSignGUIConstants.settingsAvailable.name(), false);
        guiProperties.put(InSignGUIConstants.helpAvailable.name(), false);
        guiProperties.put(InSignGUIConstants.aboutAvailable.name(), false);
        guiProperties.put(InSignGUIConstants.burgerAvailable.name(), false);
        guiProperties.put(InSignGUIConstants.zoomFavDefault.name(), false);
        guiProperties.put("deleteSignAvailable", false);
        guiProperties.put("aushaendigenMustbereadAvailable", false);
        guiProperties.put("offlineButtonAvailable", false);
        
        return sessionConfiguration;
    }

    /**
     * Erstellt eine InSIGN API Session und markiert sie als Vorlage.
     *
     * @param jsonConfigureSession
     * @param request
     * @return die sessionid der erstellten Session
     * @throws Exception
     */
    private String createHiddenInSignSession(JSONConfigureSession jsonConfigureSession, HttpServletRequest request) throws Exception {
        String sessionid = createInSignSession(jsonConfigureSession, request);
        Session session = sessionAccessor.loadSession(sessionid, null, null);
        // Set after creation; whether the flag is persisted depends on SessionAccessor, since no
        // save is called here.
        session.setIsTemplate(true);
        return sessionid;
    }

    /**
     * Erstellt eine kontextrelative URI, um den InSIGN aus dem Start-Portal zu starten
     *
     * @param sessionid
     *            Die InSIGN API sessionid
     * @return die URI, die die Start-Controllerfunktion anspringt
     */
    public URI createContextRelativeStartUri(String sessionid) {
        // A blank id would give a start URI with no session, so it is rejected early.
        if (StringUtils.isBlank(sessionid)) {
            throw new IllegalArgumentException("sessionid must not be null or empty.");
        }
        return UriComponentsBuilder.fromUriString("/index")
                .queryParam("sessionid", sessionid).build().toUri();
    }

    /**
     * Importiert die Vorlagen für den öffentlichen Benutzer
     *
     * @param stream
     * @throws IOException
     *             bei Fehler beim Lesen des InputStreams
     *
     */
    public void privateImport(InputStream stream) throws IOException {
        templateImport(stream, getUsernamePublic());
    }

    /**
     * Importiert die Vorlagen aus dem InputStream für den angegebenen Benutzer
     *
     * @throws IOException
     *             bei Fehler beim Lesen des InputStreams
     */
    public void templateImport(InputStream stream, String newUser) throws IOException {

        // The whole stream is read into memory before parsing.
        byte[] sessionsAsByte = IOUtils.toByteArray(stream);
        Session[] sessions = inSignSessionFactory.importTemplates(sessionsAsByte);

        // The user's existing templates are loaded before anything is deleted, so the log can
        // report counts from before the import.
        List<Session> oldPublicTemplates = sessionRepository.findByUserAndIsTemplate(newUser, true);
        int numOldPublicTemplatesInitial = oldPublicTemplates.size();

        ArrayList<Session> newPublicTemplates = new ArrayList<Session>(Arrays.asList(sessions));
        int numNewTemplatesPersisted = newPublicTemplates.size();

        // This also rewrites the ids of the new templates and sets their owner, so it must run
        // before the save.
        List<Session> sessionsToDelete = filterExistingNewAndOldTemplates(newPublicTemplates, oldPublicTemplates, newUser);
        int numOldTemplatesDeleted = sessionsToDelete.size();

        // Old templates are deleted before the new ones are saved, because a replaced template
        // keeps the same id.
        sessionRepository.delete(sessionsToDelete);
        sessionRepository.save(newPublicTemplates);

        logTemplateUpdate(numOldPublicTemplatesInitial, numOldTemplatesDeleted, numNewTemplatesPersisted);
    }

    /**
     * Filtert die Ids neu geladener und bereits in der Datenbank existenter
     * Vorlagen-Sessions und liefert diejenigen Sessions, welche geloescht
     * werden sollen.
     *
     * @param newPublicTemplates
     * @param oldPublicTemplates
     * @param newUser
     * @return die zu loeschenden Sessions
     */
    private List<Session> filterExistingNewAndOldTemplates(Collection<Session> newPublicTemplates, Collection<Session> oldPublicTemplates, String newUser) {

        List<Session> sessionsToDelete = new ArrayList<Session>();
        String hexUser = convertStringToHex(newUser);

        // Each new template gets its id rewritten first; then an old template with the same id,
        // ignoring case, is scheduled for deletion.
        for (Iterator<Session> iteratorNewPublicTemplates = newPublicTemplates.iterator(); iteratorNewPublicTemplates.hasNext();) {

            Session newPublicTemplate = iteratorNewPublicTemplates.next();

            changeSessionId(newPublicTemplate, hexUser);

            for (Iterator<Session> iteratorOldPublicTemplates = oldPublicTemplates.iterator(); iteratorOldPublicTemplates.hasNext();) {

                Session oldPublicTemplate = iteratorOldPublicTemplates.next();
                if (oldPublicTemplate.getId().equalsIgnoreCase(newPublicTemplate.getId())) {

                    sessionsToDelete.add(oldPublicTemplate);
                    // removing via the iterator avoids a java.util.ConcurrentModificationException
                    iteratorOldPublicTemplates.remove();
                    // Each new template replaces at most one old one; removing that old one from
                    // the list keeps a later match from deleting it twice.
                    break;
                }
            }
            // Vorlage gehört dem Benutzer / Vorlage steht öffentlich zur Verfügung
            newPublicTemplate.setUser(newUser);

            newPublicTemplate.setIsTemplate(true);

            // Only templates of the public user are shared with ROLE_INSIGN_USER.
            if (newUser.equals(getUsernamePublic())) {
                newPublicTemplate.addShared("ROLE_INSIGN_USER");
            }

        }
        return sessionsToDelete;
    }

    /**
     * Erstellt eine eindeutige ID für die zu importierenden Templates aus der
     * ursprünglichen ID und dem hexadezimal kodierten Benutzer.
     * 
     * @param newPublicTemplate
     * @param hexUser
     */
    private void changeSessionId(Session newPublicTemplate, String hexUser) {

        String sessionid = newPublicTemplate.getId();
        // Anything from the first "uid" onward is dropped, so a re-import does not add another
        // suffix. Example: "abcuid70" with hexUser "7075" becomes "abcuid7075".
        String original = sessionid.split(sessionidSeperator)[0];

        sessionid = original + sessionidSeperator + hexUser;
        newPublicTemplate.setId(sessionid);
    }

    /**
     * Benutzer in Hexadezimalzahl Wandeln
     *
     * @param user
     *            Der username des Users
     * @return der hexadezimalische String
     */
    private static String convertStringToHex(String user) {

        // An empty user gives an empty suffix, so the id ends in "uid" alone.
        if (user.length() == 0)
            return "";

        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < user.length(); i++) {
            char c = user.charAt(i);
            // Each char is written in hex with no padding. Example: "pu" becomes "7075"; since
            // lengths vary, different names can give the same string.
            buff.append(Integer.toHexString((int) c));
        }
        return buff.toString().trim();
    }

    private void logTemplateUpdate(int numOldPublicTemplatesInitial, int numOldTemplatesDeleted, int numNewTemplatesPersisted) {
        // Counts old templates that no import replaced. Example: 5 old, 2 replaced, 3 unchanged.
        int numTemplatesUnchanged = numOldPublicTemplatesInitial - numOldTemplatesDeleted;

        String logEntry = String.format("Updated public templates in database: %d templates unchanged, %d new templates saved, %d old templates deleted", numTemplatesUnchanged, numNewTemplatesPersisted, numOldTemplatesDeleted);

        Log.jlog.info(logEntry);
    }

}
