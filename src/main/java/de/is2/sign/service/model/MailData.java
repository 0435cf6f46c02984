/*
 * Holds the mail settings that are embedded into an owning JPA entity: recipient strings for
 * several groups, reply and return addresses, a subject and text pair for each kind of message, a
 * salutation and a note. Each field is a plain String with a column length and a matching
 * validation limit. init copies six default recipient fields from a session configuration, and
 * setAll puts one address into the main and copy recipients. equals, hashCode and toString all
 * read every one of the 36 data fields through its getter, in declaration order, so these three
 * methods must be extended together when a field is added.
 */
package de.is2.sign.service.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Transient;
import javax.validation.constraints.Size;

@Embeddable
public class MailData implements Serializable {

    /**
     * A fixed id of 1L keeps serialized instances compatible across builds. Adding or removing
     * fields does not change it automatically, so older serialized data still deserializes and
     * unknown fields are simply left at their defaults.
     */
    private static final long serialVersionUID = 1L;

    /**
     * No shown code interprets this value. It is the first field compared in equals and the first
     * one folded into hashCode.
     */
    @Column(length = 2000)
    @Size(max = 2000)
    private String mailMode;

    /**
     * init fills this from the session's default recipient. setAll overwrites it with the single
     * address it is given.
     */
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaenger;

    /**
     * This is the second field that both init and setAll write. In init it takes the default CC
     * value.
     */
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerKopie;

    /**
     * init sets this from the default BCC value. setAll leaves it unchanged, so a BCC from an
     * earlier init survives a later setAll.
     */
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerBCC;

    /**
     * Neither init nor setAll touches this field. It changes only through its setter.
     */
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerSMS;

    /**
     * This is the first of three external recipient fields filled by init, from the default
     * external recipient.
     */
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerExtern;

    /**
     * init fills this from the external CC default.
     */
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerCCExtern;

    /**
     * init fills this from the external BCC default.
     */
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerBCCExtern;

    /**
     * Unlike the other external recipient fields, init does not set this one. It keeps whatever
     * value it had before.
     */
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerSMSExtern;

    /**
     * None of the four Applos recipient fields, this one and the three below, is set by init or
     * setAll. They are written only through their setters.
     */
    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerApplos;

    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerSMSApplos;

    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerKundeApplos;

    @Column(length = 2000)
    @Size(max = 2000)
    private String empfaengerKundeSMSApplos;

    /**
     * Stored as a free string with no address format check in this class. Only the length limit
     * applies.
     */
    @Column(length = 2000)
    @Size(max = 2000)
    private String replyTo;

    /**
     * Like replyTo, this is unchecked apart from the 2000-character limit.
     */
    @Column(length = 2000)
    @Size(max = 2000)
    private String returnPath;

    @Column(length = 2000)
    @Size(max = 2000)
    private String subject_orignalunterlagen;

    /**
     * The text half of the pair above. At up to 50000 characters it is the largest kind of value
     * compared in equals and printed by toString.
     */
    @Column(length = 50000)
    @Size(max = 50000)
    private String text_orignalunterlagen;

    @Column(length = 2000)
    @Size(max = 2000)
    private String subject_mustberead;

    @Column(length = 50000)
    @Size(max = 50000)
    private String text_mustberead;

    @Column(length = 2000)
    @Size(max = 2000)
    private String subject_extern;

    @Column(length = 50000)
    @Size(max = 50000)
    private String text_extern;

    @Column(length = 2000)
    @Size(max = 2000)
    private String subject_fertig;

    @Column(length = 50000)
    @Size(max = 50000)
    private String text_fertig;

    /**
     * The tan group is the only one with two texts: this subject belongs with text_tan, and a
     * separate text_tan_sms follows.
     */
    @Column(length = 2000)
    @Size(max = 2000)
    private String subject_tan;

    @Column(length = 50000)
    @Size(max = 50000)
    private String text_tan;

    /**
     * A second text for the tan group. It has the same 50000 limit as the mail texts, and no
     * shorter bound is enforced here.
     */
    @Column(length = 50000)
    @Size(max = 50000)
    private String text_tan_sms;

    @Column(length = 2000)
    @Size(max = 2000)
    private String subject_abgeschlossen;

    @Column(length = 50000)
    @Size(max = 50000)
    private String text_abgeschlossen;

    @Column(length = 2000)
    @Size(max = 2000)
    private String subject_passwort;

    @Column(length = 50000)
    @Size(max = 50000)
    private String text_passwort;

    @Column(length = 2000)
    @Size(max = 2000)
    private String subject_erinnerung;

    @Column(length = 50000)
    @Size(max = 50000)
    private String text_erinnerung;

    @Column(length = 2000)
    @Size(max = 2000)
    private String subject_zurueckholen;

    @Column(length = 50000)
    @Size(max = 50000)
    private String text_zurueckholen;

    /**
     * This field has the smallest limit in the class, 200 characters, for both the column and
     * validation.
     */
    @Column(length = 200)
    @Size(max = 200)
    private String salutation;

    /**
     * A free text with the large 50000 limit. It is compared last in equals and folded into the
     * hash last.
     */
    @Column(length = 50000)
    @Size(max = 50000)
    private String note;

    // Takes the default recipients from the session configuration
    public void init(ISessionConfigImmutable sessionConfig) {
        // Each call overwrites the target field unconditionally, so a null from the configuration
        // clears a recipient that was already set. Calling init after custom recipients were
        // assigned replaces all six. A null sessionConfig throws NullPointerException at this
        // first call, before any field has changed.
        setEmpfaenger(sessionConfig.getDefaultEmpfaenger());
        setEmpfaengerKopie(sessionConfig.getDefaultEmpfaengerCC());
        setEmpfaengerBCC(sessionConfig.getDefaultEmpfaengerBCC());
        setEmpfaengerExtern(sessionConfig.getDefaultEmpfaengerExtern());
        setEmpfaengerCCExtern(sessionConfig.getDefaultEmpfaengerCCExtern());
        setEmpfaengerBCCExtern(sessionConfig.getDefaultEmpfaengerBCCExtern());
    }

    @Transient
    public void setAll(String emailadress) {
        // Only the main recipient and its copy field receive the address. BCC, SMS, external and
        // Applos recipients keep their previous values, and passing null clears both fields.
        setEmpfaenger(emailadress);
        setEmpfaengerKopie(emailadress);
    }

    /**
     * Compares the two objects field by field, null-safely, in declaration order. Two nulls count
     * as equal, null against a value counts as unequal, and the first mismatch returns false
     * without reading the remaining fields.
     */
    @Override
    public boolean equals(Object o) {
        // Identity short-circuits before the 36 comparisons. A MailData always equals itself, even
        // while fields are null.
        if (o == this)
            return true;
        // A null argument fails this instanceof test, so equals(null) returns false without a
        // NullPointerException.
        if (!(o instanceof MailData))
            return false;
        MailData other = (MailData) o;
        // Asks the other object whether it accepts this class. A subclass that overrides canEqual
        // to require its own type then refuses equality with a plain MailData from both sides,
        // which keeps equals symmetric.
        if (!other.canEqual((Object) this))
            return false;
        // Values are read through getters, not fields. A subclass that overrides a getter
        // therefore changes what equals compares, and hashCode reads the same getters, so the two
        // stay consistent.
        Object this$mailMode = this.getMailMode();
        Object other$mailMode = other.getMailMode();
        // The ternary picks the null-safe path. For example, null and null passes, null and "a"
        // fails, and "a" and "a" calls String.equals and passes.
        if (this$mailMode == null ? other$mailMode != null : !this$mailMode.equals(other$mailMode))
            return false;
        Object this$empfaenger = this.getEmpfaenger();
        Object other$empfaenger = other.getEmpfaenger();
        if (this$empfaenger == null ? other$empfaenger != null : !this$empfaenger.equals(other$empfaenger))
            return false;
        Object this$empfaengerKopie = this.getEmpfaengerKopie();
        Object other$empfaengerKopie = other.getEmpfaengerKopie();
        if (this$empfaengerKopie == null ? other$empfaengerKopie != null
                : !this$empfaengerKopie.equals(other$empfaengerKopie))
            return false;
        Object this$empfaengerBCC = this.getEmpfaengerBCC();
        Object other$empfaengerBCC = other.getEmpfaengerBCC();
        if (this$empfaengerBCC == null ? other$empfaengerBCC != null
                : !this$empfaengerBCC.equals(other$empfaengerBCC))
            return false;
        Object this$empfaengerSMS = this.getEmpfaengerSMS();
        Object other$empfaengerSMS = other.getEmpfaengerSMS();
        if (this$empfaengerSMS == null ? other$empfaengerSMS != null
                : !this$empfaengerSMS.equals(other$empfaengerSMS))
            return false;
        Object this$empfaengerExtern = this.getEmpfaengerExtern();
        Object other$empfaengerExtern = other.getEmpfaengerExtern();
        if (this$empfaengerExtern == null ? other$empfaengerExtern != null
                : !this$empfaengerExtern.equals(other$empfaengerExtern))
            return false;
        Object this$empfaengerCCExtern = this.getEmpfaengerCCExtern();
        Object other$empfaengerCCExtern = other.getEmpfaengerCCExtern();
        if (this$empfaengerCCExtern == null ? other$empfaengerCCExtern != null
                : !this$empfaengerCCExtern.equals(other$empfaengerCCExtern))
            return false;
        Object this$empfaengerBCCExtern = this.getEmpfaengerBCCExtern();
        Object other$empfaengerBCCExtern = other.getEmpfaengerBCCExtern();
        if (this$empfaengerBCCExtern == null ? other$empfaengerBCCExtern != null
                : !this$empfaengerBCCExtern.equals(other$empfaengerBCCExtern))
            return false;
        Object this$empfaengerSMSExtern = this.getEmpfaengerSMSExtern();
        Object other$empfaengerSMSExtern = other.getEmpfaengerSMSExtern();
        if (this$empfaengerSMSExtern == null ? other$empfaengerSMSExtern != null
                : !this$empfaengerSMSExtern.equals(other$empfaengerSMSExtern))
            return false;
        Object this$empfaengerApplos = this.getEmpfaengerApplos();
        Object other$empfaengerApplos = other.getEmpfaengerApplos();
        if (this$empfaengerApplos == null ? other$empfaengerApplos != null
                : !this$empfaengerApplos.equals(other$empfaengerApplos))
            return false;
        Object this$empfaengerSMSApplos = this.getEmpfaengerSMSApplos();
        Object other$empfaengerSMSApplos = other.getEmpfaengerSMSApplos();
        if (this$empfaengerSMSApplos == null ? other$empfaengerSMSApplos != null
                : !this$empfaengerSMSApplos.equals(other$empfaengerSMSApplos))
            return false;
        Object this$empfaengerKundeApplos = this.getEmpfaengerKundeApplos();
        Object other$empfaengerKundeApplos = other.getEmpfaengerKundeApplos();
        if (this$empfaengerKundeApplos == null ? other$empfaengerKundeApplos != null
                : !this$empfaengerKundeApplos.equals(other$empfaengerKundeApplos))
            return false;
        Object this$empfaengerKundeSMSApplos = this.getEmpfaengerKundeSMSApplos();
        Object other$empfaengerKundeSMSApplos = other.getEmpfaengerKundeSMSApplos();
        if (this$empfaengerKundeSMSApplos == null ? other$empfaengerKundeSMSApplos != null
                : !this$empfaengerKundeSMSApplos.equals(other$empfaengerKundeSMSApplos))
            return false;
        Object this$replyTo = this.getReplyTo();
        Object other$replyTo = other.getReplyTo();
        if (this$replyTo == null ? other$replyTo != null : !this$replyTo.equals(other$replyTo))
            return false;
        Object this$returnPath = this.getReturnPath();
        Object other$returnPath = other.getReturnPath();
        if (this$returnPath == null ? other$returnPath != null : !this$returnPath.equals(other$returnPath))
            return false;
        // The subject and text pairs are compared as whole strings. Two instances that differ only
        // in a long text are scanned up to the first differing character.
        Object this$subject_orignalunterlagen = this.getSubject_orignalunterlagen();
        Object other$subject_orignalunterlagen = other.getSubject_orignalunterlagen();
        if (this$subject_orignalunterlagen == null ? other$subject_orignalunterlagen != null
                : !this$subject_orignalunterlagen.equals(other$subject_orignalunterlagen))
            return false;
        Object this$text_orignalunterlagen = this.getText_orignalunterlagen();
        Object other$text_orignalunterlagen = other.getText_orignalunterlagen();
        if (this$text_orignalunterlagen == null ? other$text_orignalunterlagen != null
                : !this$text_orignalunterlagen.equals(other$text_orignalunterlagen))
            return false;
        Object this$subject_mustberead = this.getSubject_mustberead();
        Object other$subject_mustberead = other.getSubject_mustberead();
        if (this$subject_mustberead == null ? other$subject_mustberead != null
                : !this$subject_mustberead.equals(other$subject_mustberead))
            return false;
        Object this$text_mustberead = this.getText_mustberead();
        Object other$text_mustberead = other.getText_mustberead();
        if (this$text_mustberead == null ? other$text_mustberead != null
                : !this$text_mustberead.equals(other$text_mustberead))
            return false;
        Object this$subject_extern = this.getSubject_extern();
        Object other$subject_extern = other.getSubject_extern();
        if (this$subject_extern == null ? other$subject_extern != null
                : !this$subject_extern.equals(other$subject_extern))
            return false;
        Object this$text_extern = this.getText_extern();
        Object other$text_extern = other.getText_extern();
        if (this$text_extern == null ? other$text_extern != null : !this$text_extern.equals(other$text_extern))
            return false;
        Object this$subject_fertig = this.getSubject_fertig();
        Object other$subject_fertig = other.getSubject_fertig();
        if (this$subject_fertig == null ? other$subject_fertig != null
                : !this$subject_fertig.equals(other$subject_fertig))
            return false;
        Object this$text_fertig = this.getText_fertig();
        Object other$text_fertig = other.getText_fertig();
        if (this$text_fertig == null ? other$text_fertig != null : !this$text_fertig.equals(other$text_fertig))
            return false;
        Object this$subject_tan = this.getSubject_tan();
        Object other$subject_tan = other.getSubject_tan();
        if (this$subject_tan == null ? other$subject_tan != null : !this$subject_tan.equals(other$subject_tan))
            return false;
        Object this$text_tan = this.getText_tan();
        Object other$text_tan = other.getText_tan();
        if (this$text_tan == null ? other$text_tan != null : !this$text_tan.equals(other$text_tan))
            return false;
        // The second text of the tan group takes part in equality like every other field, so two
        // objects that differ only in this SMS text are unequal.
        Object this$text_tan_sms = this.getText_tan_sms();
        Object other$text_tan_sms = other.getText_tan_sms();
        if (this$text_tan_sms == null ? other$text_tan_sms != null : !this$text_tan_sms.equals(other$text_tan_sms))
            return false;
        Object this$subject_abgeschlossen = this.getSubject_abgeschlossen();
        Object other$subject_abgeschlossen = other.getSubject_abgeschlossen();
        if (this$subject_abgeschlossen == null ? other$subject_abgeschlossen != null
                : !this$subject_abgeschlossen.equals(other$subject_abgeschlossen))
            return false;
        Object this$text_abgeschlossen = this.getText_abgeschlossen();
        Object other$text_abgeschlossen = other.getText_abgeschlossen();
        if (this$text_abgeschlossen == null ? other$text_abgeschlossen != null
                : !this$text_abgeschlossen.equals(other$text_abgeschlossen))
            return false;
        Object this$subject_passwort = this.getSubject_passwort();
        Object other$subject_passwort = other.getSubject_passwort();
        if (this$subject_passwort == null ? other$subject_passwort != null
                : !this$subject_passwort.equals(other$subject_passwort))
            return false;
        Object this$text_passwort = this.getText_passwort();
        Object other$text_passwort = other.getText_passwort();
        if (this$text_passwort == null ? other$text_passwort != null
                : !this$text_passwort.equals(other$text_passwort))
            return false;
        Object this$subject_erinnerung = this.getSubject_erinnerung();
        Object other$subject_erinnerung = other.getSubject_erinnerung();
        if (this$subject_erinnerung == null ? other$subject_erinnerung != null
                : !this$subject_erinnerung.equals(other$subject_erinnerung))
            return false;
        Object this$text_erinnerung = this.getText_erinnerung();
        Object other$text_erinnerung = other.getText_erinnerung();
        if (this$text_erinnerung == null ? other$text_erinnerung != null
                : !this$text_erinnerung.equals(other$text_erinnerung))
            return false;
        Object this$subject_zurueckholen = this.getSubject_zurueckholen();
        Object other$subject_zurueckholen = other.getSubject_zurueckholen();
        if (this$subject_zurueckholen == null ? other$subject_zurueckholen != null
                : !this$subject_zurueckholen.equals(other$subject_zurueckholen))
            return false;
        Object this$text_zurueckholen = this.getText_zurueckholen();
        Object other$text_zurueckholen = other.getText_zurueckholen();
        if (this$text_zurueckholen == null ? other$text_zurueckholen != null
                : !this$text_zurueckholen.equals(other$text_zurueckholen))
            return false;
        Object this$salutation = this.getSalutation();
        Object other$salutation = other.getSalutation();
        if (this$salutation == null ? other$salutation != null : !this$salutation.equals(other$salutation))
            return false;
        Object this$note = this.getNote();
        Object other$note = other.getNote();
        if (this$note == null ? other$note != null : !this$note.equals(other$note))
            return false;
        // Reached only when all 36 getters returned equal or jointly null values.
        return true;
    }

    /**
     * Part of the equals contract above. Subclasses override this to narrow which objects they
     * accept as equal. Here any MailData, including a subclass that does not override it,
     * qualifies.
     */
    protected boolean canEqual(Object other) {
        return other instanceof MailData;
    }

    @Override
    public int hashCode() {
        // Folds each getter's hash into an int as result * 59 + hash, with 43 standing in for a
        // null field. The getters are read in the same order as in equals, so equal objects always
        // produce equal hashes. Overflow simply wraps around in int arithmetic, which Java
        // defines.
        int PRIME = 59;
        int result = 1;
        Object $mailMode = this.getMailMode();
        // Worked example for a fresh instance where every field is null: the first step gives 1 *
        // 59 + 43 = 102, and the second gives 102 * 59 + 43 = 6061. This continues for all 36
        // fields, with wrapping once the value exceeds the int range.
        result = result * PRIME + ($mailMode == null ? 43 : $mailMode.hashCode());
        Object $empfaenger = this.getEmpfaenger();
        // Because the hash depends on every mutable field, any setter call, init or setAll changes
        // it. An instance kept in a HashSet or used as a HashMap key must not be modified while
        // stored there, or lookups will miss it.
        result = result * PRIME + ($empfaenger == null ? 43 : $empfaenger.hashCode());
        Object $empfaengerKopie = this.getEmpfaengerKopie();
        result = result * PRIME + ($empfaengerKopie == null ? 43 : $empfaengerKopie.hashCode());
        Object $empfaengerBCC = this.getEmpfaengerBCC();
        result = result * PRIME + ($empfaengerBCC == null ? 43 : $empfaengerBCC.hashCode());
        Object $empfaengerSMS = this.getEmpfaengerSMS();
        result = result * PRIME + ($empfaengerSMS == null ? 43 : $empfaengerSMS.hashCode());
        Object $empfaengerExtern = this.getEmpfaengerExtern();
        result = result * PRIME + ($empfaengerExtern == null ? 43 : $empfaengerExtern.hashCode());
        Object $empfaengerCCExtern = this.getEmpfaengerCCExtern();
        result = result * PRIME + ($empfaengerCCExtern == null ? 43 : $empfaengerCCExtern.hashCode());
        Object $empfaengerBCCExtern = this.getEmpfaengerBCCExtern();
        result = result * PRIME + ($empfaengerBCCExtern == null ? 43 : $empfaengerBCCExtern.hashCode());
        Object $empfaengerSMSExtern = this.getEmpfaengerSMSExtern();
        result = result * PRIME + ($empfaengerSMSExtern == null ? 43 : $empfaengerSMSExtern.hashCode());
        Object $empfaengerApplos = this.getEmpfaengerApplos();
        result = result * PRIME + ($empfaengerApplos == null ? 43 : $empfaengerApplos.hashCode());
        Object $empfaengerSMSApplos = this.getEmpfaengerSMSApplos();
        result = result * PRIME + ($empfaengerSMSApplos == null ? 43 : $empfaengerSMSApplos.hashCode());
        Object $empfaengerKundeApplos = this.getEmpfaengerKundeApplos();
        result = result * PRIME + ($empfaengerKundeApplos == null ? 43 : $empfaengerKundeApplos.hashCode());
        Object $empfaengerKundeSMSApplos = this.getEmpfaengerKundeSMSApplos();
        result = result * PRIME + ($empfaengerKundeSMSApplos == null ? 43 : $empfaengerKundeSMSApplos.hashCode());
        Object $replyTo = this.getReplyTo();
        result = result * PRIME + ($replyTo == null ? 43 : $replyTo.hashCode());
        Object $returnPath = this.getReturnPath();
        result = result * PRIME + ($returnPath == null ? 43 : $returnPath.hashCode());
        Object $subject_orignalunterlagen = this.getSubject_orignalunterlagen();
        result = result * PRIME + ($subject_orignalunterlagen == null ? 43 : $subject_orignalunterlagen.hashCode());
        Object $text_orignalunterlagen = this.getText_orignalunterlagen();
        result = result * PRIME + ($text_orignalunterlagen == null ? 43 : $text_orignalunterlagen.hashCode());
        Object $subject_mustberead = this.getSubject_mustberead();
        result = result * PRIME + ($subject_mustberead == null ? 43 : $subject_mustberead.hashCode());
        Object $text_mustberead = this.getText_mustberead();
        result = result * PRIME + ($text_mustberead == null ? 43 : $text_mustberead.hashCode());
        Object $subject_extern = this.getSubject_extern();
        result = result * PRIME + ($subject_extern == null ? 43 : $subject_extern.hashCode());
        Object $text_extern = this.getText_extern();
        result = result * PRIME + ($text_extern == null ? 43 : $text_extern.hashCode());
        Object $subject_fertig = this.getSubject_fertig();
        result = result * PRIME + ($subject_fertig == null ? 43 : $subject_fertig.hashCode());
        Object $text_fertig = this.getText_fertig();
        result = result * PRIME + ($text_fertig == null ? 43 : $text_fertig.hashCode());
        Object $subject_tan = this.getSubject_tan();
        result = result * PRIME + ($subject_tan == null ? 43 : $subject_tan.hashCode());
        Object $text_tan = this.getText_tan();
        result = result * PRIME + ($text_tan == null ? 43 : $text_tan.hashCode());
        Object $text_tan_sms = this.getText_tan_sms();
        result = result * PRIME + ($text_tan_sms == null ? 43 : $text_tan_sms.hashCode());
        Object $subject_abgeschlossen = this.getSubject_abgeschlossen();
        result = result * PRIME + ($subject_abgeschlossen == null ? 43 : $subject_abgeschlossen.hashCode());
        Object $text_abgeschlossen = this.getText_abgeschlossen();
        result = result * PRIME + ($text_abgeschlossen == null ? 43 : $text_abgeschlossen.hashCode());
        Object $subject_passwort = this.getSubject_passwort();
        result = result * PRIME + ($subject_passwort == null ? 43 : $subject_passwort.hashCode());
        Object $text_passwort = this.getText_passwort();
        result = result * PRIME + ($text_passwort == null ? 43 : $text_passwort.hashCode());
        Object $subject_erinnerung = this.getSubject_erinnerung();
        result = result * PRIME + ($subject_erinnerung == null ? 43 : $subject_erinnerung.hashCode());
        Object $text_erinnerung = this.getText_erinnerung();
        result = result * PRIME + ($text_erinnerung == null ? 43 : $text_erinnerung.hashCode());
        Object $subject_zurueckholen = this.getSubject_zurueckholen();
        result = result * PRIME + ($subject_zurueckholen == null ? 43 : $subject_zurueckholen.hashCode());
        Object $text_zurueckholen = this.getText_zurueckholen();
        result = result * PRIME + ($text_zurueckholen == null ? 43 : $text_zurueckholen.hashCode());
        Object $salutation = this.getSalutation();
        result = result * PRIME + ($salutation == null ? 43 : $salutation.hashCode());
        Object $note = this.getNote();
        result = result * PRIME + ($note == null ? 43 : $note.hashCode());
        // The value depends only on field contents, never on identity, so two separately built
        // instances with the same strings hash the same.
        return result;
    }

    @Override
    public String toString() {
        // Concatenates every field with its name, in the same order as equals, and prints null
        // fields as the text null. Because the texts may each hold up to 50000 characters, the
        // resulting string can become very long when logged.
        return "MailData(mailMode=" + this.getMailMode() + ", empfaenger=" + this.getEmpfaenger()
                + ", empfaengerKopie=" + this.getEmpfaengerKopie() + ", empfaengerBCC=" + this.getEmpfaengerBCC()
                + ", empfaengerSMS=" + this.getEmpfaengerSMS() + ", empfaengerExtern=" + this.getEmpfaengerExtern()
                + ", empfaengerCCExtern=" + this.getEmpfaengerCCExtern() + ", empfaengerBCCExtern="
                + this.getEmpfaengerBCCExtern() + ", empfaengerSMSExtern=" + this.getEmpfaengerSMSExtern()
                + ", empfaengerApplos=" + this.getEmpfaengerApplos() + ", empfaengerSMSApplos="
                + this.getEmpfaengerSMSApplos() + ", empfaengerKundeApplos=" + this.getEmpfaengerKundeApplos()
                + ", empfaengerKundeSMSApplos=" + this.getEmpfaengerKundeSMSApplos() + ", replyTo="
                + this.getReplyTo() + ", returnPath=" + this.getReturnPath() + ", subject_orignalunterlagen="
                + this.getSubject_orignalunterlagen() + ", text_orignalunterlagen="
                + this.getText_orignalunterlagen() + ", subject_mustberead=" + this.getSubject_mustberead()
                + ", text_mustberead=" + this.getText_mustberead() + ", subject_extern="
                + this.getSubject_extern() + ", text_extern=" + this.getText_extern() + ", subject_fertig="
                + this.getSubject_fertig() + ", text_fertig=" + this.getText_fertig() + ", subject_tan="
                + this.getSubject_tan() + ", text_tan=" + this.getText_tan() + ", text_tan_sms="
                + this.getText_tan_sms() + ", subject_abgeschlossen=" + this.getSubject_abgeschlossen()
                + ", text_abgeschlossen=" + this.getText_abgeschlossen() + ", subject_passwort="
                + this.getSubject_passwort() + ", text_passwort=" + this.getText_passwort()
                + ", subject_erinnerung=" + this.getSubject_erinnerung() + ", text_erinnerung="
                + this.getText_erinnerung() + ", subject_zurueckholen=" + this.getSubject_zurueckholen()
                + ", text_zurueckholen=" + this.getText_zurueckholen() + ", salutation=" + this.getSalutation()
                + ", note=" + this.getNote() + ")";
    }

    /**
     * The getters return the stored reference as is, with no defaulting. A field is null until its
     * setter, init or setAll assigns it.
     */
    public String getMailMode() {
        return this.mailMode;
    }

    /**
     * Read by equals, hashCode and toString, and written by both init and setAll.
     */
    public String getEmpfaenger() {
        return this.empfaenger;
    }

    public String getEmpfaengerKopie() {
        return this.empfaengerKopie;
    }

    public String getEmpfaengerBCC() {
        return this.empfaengerBCC;
    }

    public String getEmpfaengerSMS() {
        return this.empfaengerSMS;
    }

    public String getEmpfaengerExtern() {
        return this.empfaengerExtern;
    }

    public String getEmpfaengerCCExtern() {
        return this.empfaengerCCExtern;
    }

    public String getEmpfaengerBCCExtern() {
        return this.empfaengerBCCExtern;
    }

    public String getEmpfaengerSMSExtern() {
        return this.empfaengerSMSExtern;
    }

    public String getEmpfaengerApplos() {
        return this.empfaengerApplos;
    }

    public String getEmpfaengerSMSApplos() {
        return this.empfaengerSMSApplos;
    }

    public String getEmpfaengerKundeApplos() {
        return this.empfaengerKundeApplos;
    }

    public String getEmpfaengerKundeSMSApplos() {
        return this.empfaengerKundeSMSApplos;
    }

    public String getReplyTo() {
        return this.replyTo;
    }

    public String getReturnPath() {
        return this.returnPath;
    }

    public String getSubject_orignalunterlagen() {
        return this.subject_orignalunterlagen;
    }

    public String getText_orignalunterlagen() {
        return this.text_orignalunterlagen;
    }

    public String getSubject_mustberead() {
        return this.subject_mustberead;
    }

    public String getText_mustberead() {
        return this.text_mustberead;
    }

    public String getSubject_extern() {
        return this.subject_extern;
    }

    public String getText_extern() {
        return this.text_extern;
    }

    public String getSubject_fertig() {
        return this.subject_fertig;
    }

    public String getText_fertig() {
        return this.text_fertig;
    }

    public String getSubject_tan() {
        return this.subject_tan;
    }

    public String getText_tan() {
        return this.text_tan;
    }

    /**
     * The only getter for the second tan text, which is separate from getText_tan.
     */
    public String getText_tan_sms() {
        return this.text_tan_sms;
    }

    public String getSubject_abgeschlossen() {
        return this.subject_abgeschlossen;
    }

    public String getText_abgeschlossen() {
        return this.text_abgeschlossen;
    }

    public String getSubject_passwort() {
        return this.subject_passwort;
    }

    public String getText_passwort() {
        return this.text_passwort;
    }

    public String getSubject_erinnerung() {
        return this.subject_erinnerung;
    }

    public String getText_erinnerung() {
        return this.text_erinnerung;
    }

    public String getSubject_zurueckholen() {
        return this.subject_zurueckholen;
    }

    public String getText_zurueckholen() {
        return this.text_zurueckholen;
    }

    public String getSalutation() {
        return this.salutation;
    }

    public String getNote() {
        return this.note;
    }

    public void setMailMode(String mailMode) {
        this.mailMode = mailMode;
    }

    /**
     * Called by both init and setAll, so any logic added here also runs during those bulk
     * assignments.
     */
    public void setEmpfaenger(String empfaenger) {
        this.empfaenger = empfaenger;
    }

    /**
     * Also shared by init and setAll. It is the second of the two fields setAll writes.
     */
    public void setEmpfaengerKopie(String empfaengerKopie) {
        this.empfaengerKopie = empfaengerKopie;
    }

    /**
     * Called by init with the default BCC value. setAll does not call it.
     */
    public void setEmpfaengerBCC(String empfaengerBCC) {
        this.empfaengerBCC = empfaengerBCC;
    }

    public void setEmpfaengerSMS(String empfaengerSMS) {
        this.empfaengerSMS = empfaengerSMS;
    }

    /**
     * The first of the three external setters called by init.
     */
    public void setEmpfaengerExtern(String empfaengerExtern) {
        this.empfaengerExtern = empfaengerExtern;
    }

    public void setEmpfaengerCCExtern(String empfaengerCCExtern) {
        this.empfaengerCCExtern = empfaengerCCExtern;
    }

    public void setEmpfaengerBCCExtern(String empfaengerBCCExtern) {
        this.empfaengerBCCExtern = empfaengerBCCExtern;
    }

    /**
     * Not called by init, so this external SMS field is set only here.
     */
    public void setEmpfaengerSMSExtern(String empfaengerSMSExtern) {
        this.empfaengerSMSExtern = empfaengerSMSExtern;
    }

    public void setEmpfaengerApplos(String empfaengerApplos) {
        this.empfaengerApplos = empfaengerApplos;
    }

    public void setEmpfaengerSMSApplos(String empfaengerSMSApplos) {
        this.empfaengerSMSApplos = empfaengerSMSApplos;
    }

    public void setEmpfaengerKundeApplos(String empfaengerKundeApplos) {
        this.empfaengerKundeApplos = empfaengerKundeApplos;
    }

    public void setEmpfaengerKundeSMSApplos(String empfaengerKundeSMSApplos) {
        this.empfaengerKundeSMSApplos = empfaengerKundeSMSApplos;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public void setReturnPath(String returnPath) {
        this.returnPath = returnPath;
    }

    public void setSubject_orignalunterlagen(String subject_orignalunterlagen) {
        this.subject_orignalunterlagen = subject_orignalunterlagen;
    }

    public void setText_orignalunterlagen(String text_orignalunterlagen) {
        this.text_orignalunterlagen = text_orignalunterlagen;
    }

    public void setSubject_mustberead(String subject_mustberead) {
        this.subject_mustberead = subject_mustberead;
    }

    public void setText_mustberead(String text_mustberead) {
        this.text_mustberead = text_mustberead;
    }

    public void setSubject_extern(String subject_extern) {
        this.subject_extern = subject_extern;
    }

    public void setText_extern(String text_extern) {
        this.text_extern = text_extern;
    }

    public void setSubject_fertig(String subject_fertig) {
        this.subject_fertig = subject_fertig;
    }

    public void setText_fertig(String text_fertig) {
        this.text_fertig = text_fertig;
    }

    public void setSubject_tan(String subject_tan) {
        this.subject_tan = subject_tan;
    }

    public void setText_tan(String text_tan) {
        this.text_tan = text_tan;
    }

    public void setText_tan_sms(String text_tan_sms) {
        this.text_tan_sms = text_tan_sms;
    }

    public void setSubject_abgeschlossen(String subject_abgeschlossen) {
        this.subject_abgeschlossen = subject_abgeschlossen;
    }

    public void setText_abgeschlossen(String text_abgeschlossen) {
        this.text_abgeschlossen = text_abgeschlossen;
    }

    public void setSubject_passwort(String subject_passwort) {
        this.subject_passwort = subject_passwort;
    }

    public void setText_passwort(String text_passwort) {
        this.text_passwort = text_passwort;
    }

    public void setSubject_erinnerung(String subject_erinnerung) {
        this.subject_erinnerung = subject_erinnerung;
    }

    public void setText_erinnerung(String text_erinnerung) {
        this.text_erinnerung = text_erinnerung;
    }

    public void setSubject_zurueckholen(String subject_zurueckholen) {
        this.subject_zurueckholen = subject_zurueckholen;
    }

    public void setText_zurueckholen(String text_zurueckholen) {
        this.text_zurueckholen = text_zurueckholen;
    }

    /**
     * Accepts any length. Values over 200 characters are stored until validation or the column
     * limit rejects them.
     */
    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    /**
     * Assigning a new note also changes hashCode, equals and toString, like every other setter.
     */
    public void setNote(String note) {
        this.note = note;
    }
}
