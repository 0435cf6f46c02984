/*
 * Models a signing session as a JPA entity that Spring can also create as a prototype bean and
 * that Jackson serializes straight from its fields. It holds persisted state (documents, products,
 * extern users, configuration, timestamps, stored counters) alongside transient runtime state
 * (waiting sign clients, per-user notification services, active ids). Many mutating methods call
 * touch, which refreshes activity timestamps; isExpired later reads those through getTouchedAny
 * and compares them against configured timeouts. Signature and form-field counts are summed over
 * the documents on demand and copied into persisted columns before insert. The transient
 * sessionConfigImmutable must be set before isExpired, expire or getExpirationURL run.
 */
package de.is2.sign.service.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;

import de.is2.sign.model.signature.SignatureConfig;
import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.nonpersist.ClientNotification;
import de.is2.sign.service.model.nonpersist.WaitingSignClient;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.PrePersist;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Jackson reads and writes fields directly and ignores getters and setters, so JsonIgnore is what
 * keeps the runtime-only fields out of JSON; prototype scope gives each injection point its own
 * instance.
 */
@Component
@Scope(value = "prototype")
@Entity (name="sessionstable")
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@ToString
public class Session implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    @Getter
    private Long dbid;

    // Neither stored in the table nor written by Java serialization, so after loading or
    // deserializing it stays null until set again; isExpired, expire and getExpirationURL
    // dereference it.
    @Transient
    @JsonIgnore
    @Getter
    @Setter
    private transient ISessionConfigImmutable sessionConfigImmutable;

    @Getter
    @Setter
    @OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    private SessionConfigMutable sessionConfigMutable;
    @OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @Getter
    @Setter
    private InitialSessionConfiguration initalSessionConfiguration;
    // Business identifier, unique and required in the table; equals and hashCode compare this
    // value, not dbid.
    @Column(unique=true, nullable=false)
    @Getter
    @Setter
    private String id;
    @Column(length=10000)
    @Size(max=10000)
    @Getter
    @Setter
    private String summary;
    @Column(length=200)
    @Size(max=200)
    @Getter
    @Setter
    private String displayname;
    @Column(length=200)
    @Size(max=200)
    @Getter
    @Setter
    private String displaycustomer = "";
    @Column(length=255)
    @Size(max=255)
    @Getter
    @Setter
    private String processStep;
    @Column(length=200)
    @Getter
    @Setter
    private CLIENTPLATFORM clientType;

    // Injected only when Spring builds the instance; instances created by the persistence provider
    // or with new keep it null, which delete checks before use.
    @Autowired
    @Transient
    private SessionEventHandler eventHandler;

    @Temporal(TemporalType.TIMESTAMP)
    @Getter
    @Setter
    private Date initalCreation;
    @Temporal(TemporalType.TIMESTAMP)
    @Getter
    @Setter
    private Date created;
    @Temporal(TemporalType.TIMESTAMP)
    @Getter
    @Setter
    private Date lastModified;
    // touched tracks internal activity and touchedextern tracks extern activity; touch decides
    // which one moves, and getTouchedAny picks the later of the two for expiration.
    @Temporal(TemporalType.TIMESTAMP)
    @Getter
    @Setter
    private Date touched;
    @Temporal(TemporalType.TIMESTAMP)
    @Getter
    @Setter
    private Date touchedextern;

    @Column(length=200, name="`user`")
    @Size(max=200)
    @Getter
    @Setter
    private String user;

    @Column(length=500)
    @Size(max=500)
    @Getter
    @Setter
    private String transaktionsnummer;

    @Column(length=32000)
    @Size(max=32000)
    @Getter
    @Setter
    private String callbackURL;

    @Column(length=32000)
    @Size(max=32000)
    @Getter
    @Setter
    private String callbackURLFertigstellen;

    @Getter
    @Setter
    private boolean papiercheck = false;

    @Transient
    @JsonIgnore
    @Getter
    @Setter
    private boolean bundelMode = false;

    @Transient
    @JsonIgnore
    @Getter
    @Setter
    private transient ISignEngineConfig signEngineConfig;

    @Transient
    @JsonIgnore
    @Getter
    @Setter
    private transient int persistingRetryCount = 0;

    @Embedded
    @Getter
    @Setter
    private MailData maildata;

    @Embedded
    @Deprecated
    @Getter
    @Setter
    private MailSent mailsent;

    // Handover records; isAushaendigungBestaetigungspflichtRelevant scans them for a confirmation
    // timestamp.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @Getter
    @Setter
    private Set<Aushaendigung> ausgehaendigt = new HashSet<Aushaendigung>();

    @Getter
    @Setter
    private boolean valid = true;

    @Getter
    @Setter
    private boolean markedAsDeleted = false;

    @Getter
    @Setter
    private boolean zustimmungOriginalVersand = false;

    @Getter
    @Setter
    private boolean zustimmungUnterschriebenVersand = false;

    @Transient
    @JsonIgnore
    @Getter
    @Setter
    private boolean neverPersist = false;

    @Column(length=50)
    @Size(max=50)
    @Getter
    @Setter
    private String fotoGesendetAuswahl = null;

    @Getter
    @Setter
    private boolean ausgehaendigtOriginal = false;

    @Getter
    @Setter
    private boolean sucessfullyCompleted = false;

    @OneToOne
    @JoinColumn(name="downloader_dbid")
    @Getter
    @Setter
    private Downloader downloader;

    @Getter
    @Setter
    private boolean extern = false;

    @Getter
    @Setter
    private boolean multipleUsers = false;

    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @Getter
    @Setter
    private Set<ExternUser> externUserList = new LinkedHashSet<ExternUser>();

    @Embedded
    @Getter
    @Setter
    private SummaryExtern summaryExtern;

    // Loaded in dbid order, and the LinkedHashSet keeps that order for iteration.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @OrderBy(value = "dbid")
    @Getter
    @Setter
    private Set<Document> documentList = new LinkedHashSet<Document>();

    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @Getter
    @Setter
    private Set<Product> productList = new LinkedHashSet<Product>();

    @Getter
    @Setter
    private Boolean offlineAvailable = false;

    @Getter
    @Setter
    private Boolean isOffline = false;

    @Getter
    @Setter
    private String offlinePairingCode;

    @OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @Getter
    @Setter
    private QESData qesdata;

    // Keyed by client type, so registering the same type again replaces the earlier entry rather
    // than adding one.
    @Transient
    @JsonIgnore
    @Getter
    @Setter
    private transient volatile ConcurrentHashMap<String, WaitingSignClient> waitingsignclients = new ConcurrentHashMap<String, WaitingSignClient>();

    @Transient
    @Getter
    @Setter
    private transient String springSessionID;

    // One notification service per user id, created lazily by findUserNotification.
    @Transient
    @JsonIgnore
    @Getter
    @Setter
    private transient ConcurrentHashMap<String,UserNotificationService> userNotificationService = new ConcurrentHashMap<String,UserNotificationService>();

    @Transient
    @JsonIgnore
    @Getter
    @Setter
    private transient String activeDocID;

    @Column(length=50000)
    @Size(max=50000)
    @Getter
    @Setter
    private String customInfo;

    // These stored counters have no Lombok accessors; the getters below compute fresh sums over
    // the documents, and the PrePersist hook copies them in for storage.
    private Integer numberOfSignatures;
    private Integer numberOfSignaturesNeededDone;
    private Integer numberOfSignaturesNeeded;
    private Integer numberOfSignaturesNeededWithOptional;
    private Integer numberOfFormFields;
    private Integer numberOfFormFieldsFilled;

    // When set and heartbeat is active, isExpired uses the heartbeat timeout instead of the
    // general expiration timeout.
    @Transient
    @JsonIgnore
    @Getter
    @Setter
    private boolean forceExpire = false;
    
    @Getter
    @Setter
    private Boolean didReminder = false;

    @Lob
    @Column(length=50000000)
    @Size(max=50000000)
    @Getter
    @Setter
    private byte[] blobData;

    @Getter
    @Setter
    private Boolean isTemplate = false;

    // Stored as a separate element collection; addShared and removeShared return the Set's result,
    // so adding a duplicate or removing an absent id returns false.
    @ElementCollection(fetch = FetchType.EAGER)
    @Getter
    @Setter
    @Column(name="`share`")
    private Set<String> share = new HashSet<>();

    @Getter
    @Setter
    @Transient
    @JsonIgnore
    private String lastNotificationID;

    @Getter
    @Setter
    @Transient
    @JsonIgnore
    private String lastNotification;

    @Getter
    @Setter
    @Transient
    @JsonIgnore
    private String lastNotificationIDCustomer;

    @Getter
    @Setter
    @Transient
    @JsonIgnore
    private String lastNotificationCustomer;

    @Getter
    @Setter
    @Transient
    @JsonIgnore
    private String oneTimePassword;

    @Getter
    @Setter
    @Transient
    @JsonIgnore
    private String activeSignatureDocID;

    @Getter
    @Setter
    @Transient
    @JsonIgnore
    private String activeSignatureID;

    // Field initializers run first, so extern and sucessfullyCompleted are still false and init's
    // touch stamps touched.
    protected Session(){
        init();
    }

    // Calls this() first so the creation timestamps are set before the configuration objects are
    // attached.
    public Session(ISessionConfigImmutable sessionConfigImmutable, SessionConfigMutable sessionConfigMutable, ISignEngineConfig signEngineConfig) {
        this();
        this.sessionConfigImmutable = sessionConfigImmutable;
        this.sessionConfigMutable = sessionConfigMutable;
        this.signEngineConfig = signEngineConfig;
    }

    // Both creation dates get the current time; touch(false) leaves lastModified null until the
    // first real modification.
    protected void init(){
        this.setInitalCreation(new Date());
        this.setCreated(new Date());
        this.touch(false);
    }

    // Extern sessions only advance touchedextern; an internal session that has completed
    // successfully keeps touched frozen, so its expiration counts from the last activity before
    // completion. A true modified flag stamps lastModified in every case.
    public void touch(boolean modified){
        if(isExtern()) {
            touchedextern = new Date();
        } else if(!isSucessfullyCompleted()) {
            touched = new Date();
        }
        if(modified) {
            lastModified = new Date();
        }
    }

    // The event handler is told first, then every document and product is asked to delete itself;
    // the collections themselves are not emptied here.
    public void delete() {
        if(this.eventHandler!=null) {
            this.eventHandler.delete(this);
        }

        Log.jlog.info("Deleting session with id '" + this.getId() + "'");

        for(Document elem:this.documentList) {
            elem.delete();
        }

        for(Product product:this.productList) {
            product.delete();
        }
    }

    // Persists the session through the DAO taken from sessionConfigImmutable; no field is changed
    // by this method.
    public void expire(){
        this.sessionConfigImmutable.getSessiondao().save(this);
    }

    // A TreeSet returns the documents in Document's natural order, and two documents that compare
    // as equal are kept only once.
    public Collection<Document> getMusteBeSignedDocuments(){
        Collection<Document> list = new TreeSet<Document>();
        for(Document doc: this.documentList) {
            if(doc.isMustbesigned()) {
                list.add(doc);
            }
        }
        return list;
    }

    // Linear search by document id; returns null when nothing matches.
    public Document getDocument(String id) {
        for(Document elem:this.documentList) {
            if(elem.getId().equals(id)) {
                return elem;
            }
        }
        return null;
    }

    // Uses the later of touched and touchedextern as the reference time. Example: heartbeat
    // timeout 5 minutes, last touched at 10:00, so the session counts as expired once the clock
    // passes 10:05. With neither heartbeat nor a positive expiration timeout it logs an error and
    // reports not expired.
    public boolean isExpired(){
        if(this.forceExpire&&this.sessionConfigImmutable.isHeartbeatActive()) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(this.getTouchedAny(false));
            cal.add(GregorianCalendar.MINUTE, this.sessionConfigImmutable.getHeartbeatTimeoutInMinutes());
            return cal.getTime().before(new Date());
        } else if(this.sessionConfigImmutable.getExpirationTimeoutInMinutes()!=null&&this.sessionConfigImmutable.getExpirationTimeoutInMinutes()>0) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(this.getTouchedAny(false));
            cal.add(GregorianCalendar.MINUTE, this.sessionConfigImmutable.getExpirationTimeoutInMinutes());
            return cal.getTime().before(new Date());
        } else {
            Log.jlog.error("Sessions expiration timeout not configured! Sessions will never timeout!");
            return false;
        }
    }

    // Only offline sessions count as locked; lockedReasen gives the matching message.
    public boolean isLocked() {
        if(this.isOffline) {
            return true;
        }
        return false;
    }
    
    public boolean isAusfuellbar() {
        for(Document doc : this.getDocumentList()) {
            if(doc.isAusfuellbar()) {
                return true;
            }
        }
        return false;
    }

    // Returns the text for the isLocked case and an empty string when the session is not locked.
    public String lockedReasen(){
        if(this.isOffline) {
            return "Session is offline.";
        }
        return "";
    }

    public boolean hasWaitingSignClient() {
        return this.waitingsignclients.size()>0;
    }

    // Client type matches case-insensitively; a null pairing token removes every client of that
    // type, otherwise the token must match as well. ConcurrentHashMap iteration tolerates removal
    // while looping.
    public void removeWaitingSignClient(String clientType, String pairingToken) {
        for(Map.Entry<String, WaitingSignClient> client: this.waitingsignclients.entrySet()) {
            if(client.getValue().getClienttype().equalsIgnoreCase(clientType)&&(pairingToken==null||pairingToken.equals(client.getValue().getPairingToken()))) {
            this.waitingsignclients.remove(client.getKey());
            }
        }
    }

    // Clears all waiting clients regardless of type or token.
    public void removeWaitingSignClient() {
        this.waitingsignclients.clear();
    }

    // The stored deadline is 15000 ms after now; registered at t milliseconds, it holds t + 15000,
    // so fifteen seconds.
    public void registerSmartphone(String clienttype, String pairingToken) {
        this.touch(false);
        this.waitingsignclients.put(clienttype, new WaitingSignClient(clienttype,pairingToken,new Date().getTime()+15000));
    }

    // Marks the session modified, then delegates to each document's own reset.
    public void reset() {
        this.touch(true);
        Collection<Document> docs = this.getDocumentList();
        for(Document doc:docs) {
            doc.reset();
        }
    }

    // Resolves the user's notification service, creating it if needed, and blocks or returns as
    // that service's waitForNotification decides.
    public ClientNotification waitForNotification(String clienttype, String userid, String pairingToken) {
        this.touch(false);
        UserNotificationService userNotification = this.findUserNotification(userid);
        return userNotification.waitForNotification(clienttype,pairingToken);
    }
    
    // A null user id or the literal "Kunde" both map to the session's own user, so customer-side
    // calls share one service; the first lookup for an id creates and stores a new service.
    private UserNotificationService findUserNotification(String userid) {
        if(userid==null) {
            userid = this.user;
        }
        if(userid.equals("Kunde")){
            userid=this.user;
        }
        UserNotificationService internalUserService = this.userNotificationService.get(userid);
        if(internalUserService==null) {
            internalUserService = new UserNotificationService(userid);
            this.userNotificationService.put(userid, internalUserService);
        }
        return internalUserService;
    }

    // Touches the session without marking it modified, then removes the notification from the
    // resolved user's service.
    public void removeNotification(ClientNotification clientNotification, String userid) {
        this.touch(false);
        UserNotificationService userNotification = this.findUserNotification(userid);
        userNotification.removeNotification(clientNotification);
    }

    // Returns the per-user service's result for sending the notification.
    public boolean sendNotification(String clienttype, String notificationid, String userid, String notificationmessage, boolean isReady, String pairingToken) {
        this.touch(false);
        return this.findUserNotification(userid).sendNotification(clienttype, notificationid, notificationmessage, isReady, pairingToken);
    }

    // Linear search by product id; returns null when no product matches.
    public Product getProduct(String productid) {
        for(Product product: this.productList) {
            if(product.getId().equals(productid)) {
                return product;
            }
        }
        return null;
    }

    public boolean hasDocument(String docid) {
        return this.getDocument(docid)!=null;
    }

    public boolean hasProduct(String productid) {
        return this.getProduct(productid)!=null;
    }

    // Whole seconds since created; integer division truncates, so 1999 ms gives 1.
    public long getDurationInSec() {
        return (new Date().getTime()-this.getCreated().getTime())/1000;
    }

    // Clears signatures on each document; every iteration marks the session modified.
    public void deleteAllSignatures() {
        for(Document doc:this.documentList) {
            doc.clearSignatures();
            this.touch(true);
        }
    }

    // Besides returning the sum, caches it in the stored field.
    public int getNumberOfSignatures() {
        int sum = 0;
        for(Document doc: documentList) {
            sum+=doc.getNumberOfSignatures();
        }
        this.numberOfSignatures = sum;
        return sum;
    }
    public int getNumberOfFormFields() {
        int sum = 0;
        for(Document doc: documentList) {
            sum+=doc.getNumberOfFormFields();
        }
        return sum;
    }
    public int getNumberOfFormFieldsFilled() {
        int sum = 0;
        for(Document doc: documentList) {
            sum+=doc.getNumberOfFormFieldsFilled();
        }
        return sum;
    }
    // Also caches the sum in numberOfSignaturesNeededDone.
    public int getNumberOfSignaturesNeededDone() {
        int sum = 0;
        for(Document doc: documentList) {
            sum+=doc.getNumberOfSignaturesNeededDone();
        }
        this.numberOfSignaturesNeededDone = sum;
        return sum;
    }
    // Role-specific sums add each document's count for that role; documents without the role
    // contribute whatever their own method returns.
    public Integer getNumberOfSignaturesNeededDoneForRole(String role) {
        int sum = 0;
        for(Document doc: documentList) {
            sum+=doc.getNumberOfSignaturesNeededDoneForRole(role);
        }
        return sum;
    }
    public Integer getNumberOfSignaturesDone() {
        int sum = 0;
        for(Document doc: documentList) {
            sum+=doc.getNumberOfSignaturesDone();
        }
        return sum;
    }
    public Integer getNumberOfSignaturesDoneForRole(String role) {
        int sum = 0;
        for(Document doc: documentList) {
            sum+=doc.getNumberOfSignaturesDoneForRole(role);
        }
        return sum;
    }
    
    public int getNumberOfSignaturesNeeded() {
        int sum = 0;
        for(Document doc: documentList) {
            sum+=doc.getNumberOfSignaturesNeeded();
        }
        return sum;
    }
    
    public int getNumberOfSignaturesNeededForRole(String role) {
        int sum = 0;
        for(Document doc: documentList) {
            sum+=doc.getNumberOfSignaturesNeededForRole(role);
        }
        return sum;
    }
    public int getNumberOfSignaturesForRole(String role) {
        int sum = 0;
        for(Document doc: documentList) {
            sum+=doc.getNumberOfSignaturesForRole(role);
        }
        return sum;
    }
    // Totals needed signatures with optional ones included, as each document reports them.
    public int getNumberOfSignaturesNeededWithOptional() {
        int sumWithOptional = 0;
        for(Document doc: documentList) {
            sumWithOptional+=doc.getNumberOfSignaturesNeededWithOptional();
        }
        return sumWithOptional;
    }

    // The list uses orphanRemoval, so removing a document from it makes the persistence provider
    // delete that document's row on the next flush.
    public void removeDocument(Document doc) {
        Log.jlog.debug("Dokument "+doc.getId()+" wurde vom Benutzer gelöscht.");
        this.documentList.remove(doc);
        this.touch(true);
    }

    // Equality follows the business id only; instanceof makes a null argument return false.
    @Override
    public boolean equals(Object other)
    {
        if(other instanceof Session) {
            return this.id.equals(((Session)other).id);
        }
        return false;
    }

    // Hashes the same id that equals compares, so both stay consistent.
    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    // Documents that need no signature are ignored; each must-be-signed document needs its
    // required signatures. An empty document list yields true.
    public boolean allDocumentsFinished() {
        boolean ok = true;
        for(Document doc: this.getDocumentList()) {
            ok &= !doc.isMustbesigned()||doc.hasBeenSignedRequired();
        }
        return ok;
    }

    // Setting true clears the changed flag on every document; setting false only updates the
    // session flag.
    public void setSessionAusgehaendigtOriginal(boolean isAusgehaendigtOriginal) {
        this.setAusgehaendigtOriginal(isAusgehaendigtOriginal);
        if(this.isAusgehaendigtOriginal()) {
            for(Document doc: this.documentList) {
                doc.setHasbeenchanged(false);
            }
        }
    }

    // With modified true and lastModified present, that wins; otherwise the later of touched and
    // touchedextern. Example: touched 10:00 and touchedextern 10:05 give 10:05; equal times return
    // touchedextern because after is strict. Returns null if neither exists.
    public Date getTouchedAny(boolean modified){
        if(modified&&this.lastModified!=null) {
            return this.lastModified;
        } else if(this.touched!=null){
            if(this.touchedextern!=null) {
                return touched.after(touchedextern)?touched:touchedextern;
            } else {
                return touched;
            }
        } else if(this.touchedextern!=null) {
            return touchedextern;
        } else {
            return null;
        }
    }

    // Requires both a final process step (beenden or zusammenfassung, any case) and successful
    // completion.
    public boolean isAbgeschlossen() 
    { 
        return ( processStep.equalsIgnoreCase("beenden") || processStep.equalsIgnoreCase("zusammenfassung") ) && sucessfullyCompleted;
    }

    // Runs before the entity is first inserted and copies the current computed sums into the
    // stored counter columns.
    @PrePersist
    public void calculateNumberOfSignaturesAndFormFieldsForDB() {
        numberOfSignatures = getNumberOfSignatures();
        numberOfSignaturesNeeded = getNumberOfSignaturesNeeded();
        numberOfSignaturesNeededDone = getNumberOfSignaturesNeededDone();
        numberOfSignaturesNeededWithOptional = getNumberOfSignaturesNeededWithOptional();
        numberOfFormFields = getNumberOfFormFields();
        numberOfFormFieldsFilled = getNumberOfFormFieldsFilled();
    }

    // A configured value of "callbackurl", trimmed and in any case, redirects to this session's
    // callbackURL; any other value is returned trimmed.
    public String getExpirationURL() {
        if( this.getSessionConfigImmutable().getExpirationURL().trim().equalsIgnoreCase("callbackurl") ) {
            return this.getCallbackURL();
        } else {
            return this.getSessionConfigImmutable().getExpirationURL().trim(); 
        } 
    }
    
    // The recipient lives in the mutable session configuration, not in this entity.
    public String getMtanRecipient() {
        return this.getSessionConfigMutable().getMtanRecipient();
    }

    public void setMtanRecipient(String mtanRecipient) {
        this.getSessionConfigMutable().setMtanRecipient(mtanRecipient);
    }

    // Returns the first extern user whose userid equals the given id, or null.
    public ExternUser findExternUser(String idExternUser) {
        for(ExternUser user:getExternUserList()) {
            if(user.getUserid().equals(idExternUser))
                return user;
        }
        return null;
    }

    // Finds the configuration for the signature, takes its role, and returns the first extern user
    // holding that role; null if no configuration or no such user.
    public ExternUser findExternUserForSignature(SignatureData signature) {
        SignatureConfig signatureConfigForSignature = findConfigForSignature(signature);
        if(signatureConfigForSignature==null)
            return null;
        String role = signatureConfigForSignature.getRole();
        for(ExternUser externUser:getExternUserList()) {
            if(externUser.getRoles().contains(role))
                return externUser;
        }
        return null;
    }

    // Searches every document's signature configurations; StringUtils.equals tolerates nulls,
    // treating two null ids as equal.
    public SignatureConfig findConfigForSignature(SignatureData signature) {
        for(Document document:getDocumentList()) {
            for(SignatureConfig signatureConfig:document.getSignatureConfigMap()) {
                if(StringUtils.equals(signature.getId(), signatureConfig.getId()))
                    return signatureConfig;
            }
        }
        return null;
    }

    // BooleanUtils.isTrue treats a null flag as false. Once any handover carries a confirmation
    // timestamp, the confirmation duty no longer applies.
    public boolean isAushaendigungBestaetigungspflichtRelevant() {
        boolean relevant = BooleanUtils.isTrue(getSessionConfigMutable().getAushaendigenBestaetigungspflicht());
        if(relevant && null != getAusgehaendigt()) {
            for(Aushaendigung aushaendigung: getAusgehaendigt()) {
                if(null != aushaendigung.getBestaetigtTimestamp()) {
                    relevant = false;
                    break;
                }
            }
        }
        return relevant;
    }

    public void addBundelID(String bundelID) {
    }

    public boolean removeShared(String userid) {
        return this.share.remove(userid);
    }

    public boolean addShared(String userid) {
        return this.share.add(userid);
    }

    // True if the config flag isDsgvoDeclinedBerater is set or any extern user has declined; false
    // otherwise.
    public boolean validateGdprDeclined() {
        if(getSessionConfigMutable().isDsgvoDeclinedBerater())
            return true;

        for(ExternUser externUser: this.getExternUserList()) {
            if(externUser.isDsgvoDeclined())
                return true;
        }
        return false;
    }
}
