/*
 * Holds the changeable settings of one signing session. It is both a Spring prototype bean, whose
 * @Value fields are filled from application properties, and a JPA entity, where only fields
 * without @Transient become columns. Before insert, prePersist writes additionalValuesMap back
 * into the additionalValues text and serializes every property Jackson can see into the
 * propertiesJson bytes; postLoad reads those bytes back over the loaded instance, so transient
 * values survive a round trip. updateProperty and updateGUIProperty change values by name, and
 * getZipPassword creates and stores a random password on first use. Lombok equality and hash code
 * cover all non-static, non-transient fields.
 */
package de.is2.sign.service.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.Transient;
import javax.validation.constraints.Size;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Klasse zur Mutation durch den User
 *
 *
 */

@Component
@Scope("prototype")
@Entity
@ToString
@EqualsAndHashCode
public class SessionConfigMutable implements ISessionConfigMutable, Serializable {
  /**
   * Fixed serial version for Java serialization; instances written under a different value cannot
   * be read back.
   */
  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue
  @JsonIgnore
  private Long dbid;
  @Transient
  private String backendHandoutRecipient;
  @Transient
  private String backendHandoutFormat;
  @Transient
  private String backendHandoutPassword;
  @Transient
  private Boolean einverstaendnisRequired;

  /**
   * Filled from the application property only when Spring creates the bean; it is a column with no
   * JSON exposure, so a loaded entity gets it from the database alone.
   */
  @Value("${devMode}")
  @JsonIgnore
  private boolean devMode;

  @Value("${photoupload.enabled}")
  @JsonIgnore
  private boolean photoUploadEnabled;

  /**
   * Injected and transient with a plain getter, so the only persisted form of this value is its
   * propertiesJson entry.
   */
  @Value("${photoupload.applos.enabled}")
  @Transient
  private Boolean photoApplosEnabled;

  @Value("${photoupload.type}")
  private String photoUploadType;

  @Value("${session.aushaendigenpflicht}")
  @JsonIgnore
  private boolean aushaendigenPflicht;

  @Transient
  @Value("${pdf.signature.date.format}")
  private String signTimestampFormat;

  @Transient
  @Value("${aushaendigen.bestaetigen.modus}")
  private String aushaendigenBestaetigenModus;

  /**
   * Null means no value was set; the Boolean wrapper keeps that third state, unlike the primitive
   * flags.
   */
  @Transient
  private Boolean aushaendigenBestaetigungspflicht = null;

  /**
   * The null initializer stays only on instances not built by Spring, because injection overwrites
   * it after construction.
   */
  @Transient
  @Value("${aushaendigung.bestaetigt.redirect.url}")
  private String aushaendigungBestaetigtRedirectUrl = null;

  @JsonIgnore
  @Value("${pdf.showHiddenSignatures}")
  private boolean showHiddenSignatures;

  /**
   * The false initializer holds for instances created by JPA or with new; a Spring-created bean
   * gets the configured value.
   */
  @Value("${unterschriften.rollenbasiert.aktiv}")
  @Transient
  private boolean signatureRoleBased = false;

  /**
   * Restored from propertiesJson as a list of strings; the getter returns this list itself, so
   * callers share and can change it.
   */
  @Transient
  private ArrayList<String> rollenZuPrimaerUnterschrift;

  @Transient
  private ArrayList<String> rollenZuSekundaerUnterschrift;

  @Column(length = 50000)
  @Size(max = 50000)
  private String externalPropertiesURL;
  private String nameDesBeratenenKunden;
  @Value("${upload.enabled}")
  @JsonIgnore
  private boolean uploadEnabled;
  @Transient
  @Value("${upload.attachAsImage}")
  private Boolean attachPDFAsImage;
  @Value("${sendtan.sms}")
  @JsonIgnore
  private boolean smsVersandEnabled = false;
  @Value("${sendtan.muendlich}")
  private Boolean muendlicheTANUebermittlung;
  @Value("${mail.sendMAILbestaetigungberater}")
  private Boolean sendMAILbestaetigungberater;
  @JsonIgnore
  private boolean externEnabled = true;
  @Transient
  private Boolean externUploadEnabled;
  @Transient
  private Boolean externPhotoUploadEnabled;
  @JsonIgnore
  @Value("${document.email.download}")
  private boolean documentEmailDownload;
  private Boolean embedBioMetricDataInMailedDocuments = null;
  private WaterMarkConfig waterMarkConfig = null;
  @Column(length = 10000)
  @Size(max = 10000)
  private String serverSideCallBackURL = null;
  @Column(length = 50000)
  @Size(max = 50000)
  private String additionalValues;// JSON der HashMap
  @Column(length = 255)
  @Size(max = 255)
  private String mandantenID;
  @Value("${gui.vorgangsverwaltungenabled}")
  @JsonIgnore
  private boolean vorgangsverwaltungEnabled;

  @Column(length = 2000)
  @Size(max = 2000)
  private String mtanRecipient = null;
  @Value("${mtan.enabled}")
  private Boolean mtanEnabled;

  /**
   * JSON bytes of guiPropertiesMap, rewritten in full by each updateGUIProperty call.
   */
  @Lob
  @Column(length = 1000000)
  @Size(max = 10000000)
  private byte[] guiProperties;
  /**
   * Transient for both Java serialization and JPA, so Java serialization, the database and Lombok
   * equality all skip it; it is also the lock object in updateGUIProperty.
   */
  @Size(max = 100000)
  @Transient
  private transient HashMap<String, Object> guiPropertiesMap = new HashMap<String, Object>();

  @Value("${sign.support.berater.app}")
  @JsonIgnore
  private Boolean appSupport;
  /**
   * Null marks an unset value; this transient field reaches the database only through
   * propertiesJson.
   */
  @Transient
  private Boolean applosPerTouch = null;

  @Transient
  private Boolean upadSupport = null;
  @Value("${sign.support.berater.applosPerMail}")
  @JsonIgnore
  private Boolean applosSupportSendPerMail;
  @Value("${sign.support.berater.applosPerSms}")
  @JsonIgnore
  private Boolean applosSupportSendPerSms;
  @Value("${sign.support.kunde.app}")
  @JsonIgnore
  private Boolean appKundeSupport;
  @Value("${sign.support.kunde.applosPerMail}")
  @JsonIgnore
  private Boolean applosKundeSupportSendPerMail;
  @Value("${sign.support.kunde.applosPerSms}")
  @JsonIgnore
  private Boolean applosKundeSupportSendPerSms;
  @Value("${gui.showHinweisExitNichtFertig}")
  @JsonIgnore
  private boolean showHinweisExitNichtFertig = false;
  @Column(length = 50000)
  @Size(max = 50000)
  private String applosMailText;
  @Column(length = 500)
  @Size(max = 500)
  private String applosMailBetreff;
  @Column(length = 500)
  @Size(max = 500)
  private String applosSmsText;
  @Transient
  private String applosFotoMailText;
  @Transient
  private String applosFotoMailBetreff;
  @Transient
  private String applosKundeMailText;
  @Transient
  private String applosKundeMailBetreff;
  @Transient
  private String applosFotoKundeMailText;
  @Transient
  private String applosFotoSmsText;
  @Transient
  private String applosFotoKundeMailBetreff;
  @Column(length = 500)
  @Size(max = 500)
  @Deprecated
  private String applosLink;
  @JsonIgnore
  @Deprecated
  private boolean applosAppendLink = true;
  @Transient
  private String applosKundeSmsText;
  @Transient
  private String applosFotoKundeSmsText;
  @Transient
  private Boolean beraterPairingTemporary;
  @Value("${beraterFocusSigField}")
  @JsonIgnore
  private Boolean beraterFocusSigField;

  @Value("${customerFocusSigField}")
  @JsonIgnore
  private Boolean customerFocusSigField;

  @Transient
  @Value("${mail.zipAttachmentEncryptionFilter}")
  private String zipAttachmentEncryptionFilter;

  /**
   * Injected default that is also a column; a loaded entity holds the stored value, since JPA
   * instances are not injected.
   */
  @Value("${burger.exit}")
  @Column(length = 100)
  @Size(max = 100)
  private String burgerExit;

  @Value("${mail.recipient.defaultmail.readonly}")
  @Transient
  private Boolean defaultEmpfaengerReadOnly;

  @Value("${mail.recipient.extern.defaultmail.readonly}")
  @Transient
  private Boolean defaultEmpfaengerReadOnlyExtern;

  @Transient
  @Value("${extern.attachvvg}")
  private Boolean externAttachVVG;

  @Transient
  private Boolean gwgModus;

  @Transient
  private String needToAcceeptToSignText;

  @Transient
  @Value("${google.analyticsid}")
  private String googleAnalyticsID;

  @Transient
  private Boolean gwgAllowOverrule;

  /**
   * Jackson snapshot of every non-ignored property, written by prePersist and read back by
   * postLoad.
   */
  @Lob
  @Column(length = 1000000)
  @Size(max = 1000000)
  private byte[] propertiesJson;
  @Column(length = 50000)
  @Size(max = 50000)
  private String externHinweisFertig;
  @Column(length = 50000)
  @Size(max = 50000)
  private String externHinweisFertigKeineMail;
  @Column(length = 50000)
  @Size(max = 50000)
  private String externHinweisFertigKeinBerater;
  /**
   * Set by getZipPassword when blank; the serialization in prePersist calls that getter, so the
   * row is inserted with a value.
   */
  @Column(length = 50)
  @Size(max = 50)
  private String zipPassword;
  /**
   * charset and length have no accessors, so they come only from Spring injection and are neither
   * columns nor entries in propertiesJson.
   */
  @Value("${password.charset}")
  @Transient
  private String charset;
  @Value("${password.length}")
  @Transient
  private int length;
  /**
   * True unless injection sets it; it is in propertiesJson, so a loaded entity takes the stored
   * value instead of the default.
   */
  @Transient
  @Value("${extern.login.required}")
  private boolean externLoginRequired = true;

  @Transient
  private String dualscreenClientId = null;

  @Transient
  private boolean dualscreenClientMayEdit = false;

  @Transient
  @Value("${gdpr.popup.active}")
  private Boolean gdprPopupActive = null;

  @Transient
  private boolean dsgvoAbfrageBerater = false;

  @Transient
  private boolean dsgvoDeclinedBerater = false;

  /**
   * Cache that additionalValuesMapAvailable fills from additionalValues when first needed; it
   * stays null until then, or when there is no JSON text.
   */
  @Transient
  private HashMap<String, Object> additionalValuesMap;

  @Override
  @JsonIgnore
  public String getPhotoUploadType() {
    return photoUploadType;
  }

  @Override
  @JsonIgnore
  public void setPhotoUploadType(String photoUploadType) {
    this.photoUploadType = photoUploadType;
  }

  @Override
  @JsonIgnore
  public String getExternalPropertiesURL() {
    return externalPropertiesURL;
  }

  @Override
  @JsonIgnore
  public void setExternalPropertiesURL(String externalPropertiesURL) {
    this.externalPropertiesURL = externalPropertiesURL;
  }

  @Override
  @JsonIgnore
  public String getNameDesBeratenenKunden() {
    return nameDesBeratenenKunden;
  }

  @Override
  @JsonIgnore
  public void setNameDesBeratenenKunden(String nameDesBeratenenKunden) {
    this.nameDesBeratenenKunden = nameDesBeratenenKunden;
  }

  /**
   * Ignored by Jackson, so this injected value is kept only in its column.
   */
  @JsonIgnore
  public Boolean getMuendlicheTANUebermittlung() {
    return muendlicheTANUebermittlung;
  }

  @JsonIgnore
  public void setMuendlicheTANUebermittlung(Boolean muendlicheTANUebermittlung) {
    this.muendlicheTANUebermittlung = muendlicheTANUebermittlung;
  }

  @JsonIgnore
  public Boolean getSendMAILbestaetigungberater() {
    return sendMAILbestaetigungberater;
  }

  @JsonIgnore
  public void setSendMAILbestaetigungberater(Boolean sendMAILbestaetigungberater) {
    this.sendMAILbestaetigungberater = sendMAILbestaetigungberater;
  }

  @Override
  @JsonIgnore
  public Boolean getEmbedBioMetricDataInMailedDocuments() {
    return embedBioMetricDataInMailedDocuments;
  }

  @Override
  @JsonIgnore
  public void setEmbedBioMetricDataInMailedDocuments(Boolean embedBioMetricDataInMailedDocuments) {
    this.embedBioMetricDataInMailedDocuments = embedBioMetricDataInMailedDocuments;
  }

  @JsonIgnore
  public WaterMarkConfig getWaterMarkConfig() {
    return waterMarkConfig;
  }

  @JsonIgnore
  public void setWaterMarkConfig(WaterMarkConfig waterMarkConfig) {
    this.waterMarkConfig = waterMarkConfig;
  }

  @JsonIgnore
  public String getServerSideCallBackURL() {
    return serverSideCallBackURL;
  }

  @JsonIgnore
  public void setServerSideCallBackURL(String serverSideCallBackURL) {
    this.serverSideCallBackURL = serverSideCallBackURL;
  }

  @JsonIgnore
  public String getAdditionalValues() {
    return additionalValues;
  }

  /**
   * Once additionalValuesMap has been parsed, text set here is not read again: prePersist replaces
   * it with the JSON of the cached map.
   */
  @JsonIgnore
  public void setAdditionalValues(String additionalValues) {
    this.additionalValues = additionalValues;
  }

  @JsonIgnore
  public String getMandantenID() {
    return mandantenID;
  }

  @JsonIgnore
  public void setMandantenID(String mandantenID) {
    this.mandantenID = mandantenID;
  }

  @Override
  @JsonIgnore
  public String getMtanRecipient() {
    return mtanRecipient;
  }

  @Override
  @JsonIgnore
  public void setMtanRecipient(String mtanRecipient) {
    this.mtanRecipient = mtanRecipient;
  }

  @Override
  @JsonIgnore
  public Boolean getMtanEnabled() {
    return mtanEnabled;
  }

  @JsonIgnore
  public void setMtanEnabled(Boolean mtanEnabled) {
    this.mtanEnabled = mtanEnabled;
  }

  /**
   * Returns the stored array itself, so changes to it change this entity's bytes.
   */
  @JsonIgnore
  public byte[] getGuiProperties() {
    return guiProperties;
  }

  @JsonIgnore
  public void setGuiProperties(byte[] guiProperties) {
    this.guiProperties = guiProperties;
  }

  @JsonIgnore
  public HashMap<String, Object> getGuiPropertiesMap() {
    return guiPropertiesMap;
  }

  /**
   * Replacing the map also changes the object that updateGUIProperty locks on; guiProperties is
   * not refreshed until the next updateGUIProperty call.
   */
  @JsonIgnore
  public void setGuiPropertiesMap(HashMap<String, Object> guiPropertiesMap) {
    this.guiPropertiesMap = guiPropertiesMap;
  }

  @Override
  @JsonIgnore
  public String getApplosMailText() {
    return applosMailText;
  }

  @Override
  @JsonIgnore
  public void setApplosMailText(String applosMailText) {
    this.applosMailText = applosMailText;
  }

  @Override
  @JsonIgnore
  public String getApplosMailBetreff() {
    return applosMailBetreff;
  }

  @Override
  @JsonIgnore
  public void setApplosMailBetreff(String applosMailBetreff) {
    this.applosMailBetreff = applosMailBetreff;
  }

  @Override
  @JsonIgnore
  public String getApplosSmsText() {
    return applosSmsText;
  }

  @Override
  @JsonIgnore
  public void setApplosSmsText(String applosSmsText) {
    this.applosSmsText = applosSmsText;
  }

  @Override
  @JsonIgnore
  @Deprecated
  public String getApplosLink() {
    return applosLink;
  }

  @Override
  @JsonIgnore
  @Deprecated
  public void setApplosLink(String applosLink) {
    this.applosLink = applosLink;
  }

  @Override
  @JsonIgnore
  public String getBurgerExit() {
    return burgerExit;
  }

  @JsonIgnore
  public void setBurgerExit(String burgerExit) {
    this.burgerExit = burgerExit;
  }

  @JsonIgnore
  public byte[] getPropertiesJson() {
    return propertiesJson;
  }

  @JsonIgnore
  public void setPropertiesJson(byte[] propertiesJson) {
    this.propertiesJson = propertiesJson;
  }

  @Override
  @JsonIgnore
  public String getExternHinweisFertig() {
    return externHinweisFertig;
  }

  @Override
  @JsonIgnore
  public void setExternHinweisFertig(String externHinweisFertig) {
    this.externHinweisFertig = externHinweisFertig;
  }

  @Override
  @JsonIgnore
  public String getExternHinweisFertigKeineMail() {
    return externHinweisFertigKeineMail;
  }

  @Override
  @JsonIgnore
  public void setExternHinweisFertigKeineMail(String externHinweisFertigKeineMail) {
    this.externHinweisFertigKeineMail = externHinweisFertigKeineMail;
  }

  @Override
  @JsonIgnore
  public String getExternHinweisFertigKeinBerater() {
    return externHinweisFertigKeinBerater;
  }

  @Override
  @JsonIgnore
  public void setExternHinweisFertigKeinBerater(String externHinweisFertigKeinBerater) {
    this.externHinweisFertigKeinBerater = externHinweisFertigKeinBerater;
  }

  /**
   * Parses additionalValues into additionalValuesMap on first need and reports whether a map
   * exists. Example: null text gives false; text {"k":1} yields a map with k=1 and true, and later
   * calls reuse that map without reading the text again. Malformed JSON makes Jackson throw
   * IOException.
   */
  private boolean additionalValuesMapAvailable() throws IOException {
    if (additionalValuesMap == null && additionalValues != null)
      additionalValuesMap =
          new ObjectMapper().readValue(additionalValues, new TypeReference<HashMap<String, Object>>() {
          });
    return (additionalValuesMap != null);
  }

  /**
   * If the additional-values map holds a non-null entry under name, that entry is replaced and the
   * JSON text rewritten; otherwise name is treated as a field of this class and set by reflection.
   * Example: with additionalValues {"k":1}, updateProperty("k", 2) leaves {"k":2}, while
   * updateProperty("gwgModus", Boolean.TRUE) sets the field. A name that is neither a non-null map
   * key nor a declared field throws NoSuchFieldException, so this method cannot add new map keys.
   */
  public void updateProperty(String name, Object value)
      throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, IOException {
    if (additionalValuesMapAvailable() && additionalValuesMap.get(name) != null) {
      additionalValuesMap.put(name, value);
      // The map changes before serialization, so if writing fails the map keeps the new value
      // while additionalValues keeps the old text.
      setAdditionalValues(new ObjectMapper().writeValueAsString(additionalValuesMap));
    } else {
      // getDeclaredField searches only the runtime class's own fields, not inherited ones.
      Field field = getClass().getDeclaredField(name);
      // all fields are private
      field.setAccessible(true);
      // The value must fit the field's type: a String for a boolean field, or null for a
      // primitive, throws IllegalArgumentException.
      field.set(this, value);
    }
  }

  /**
   * Adds or replaces one GUI setting, then stores the JSON of the whole map as guiProperties; for
   * example, putting theme=dark into a map holding a=1 stores bytes of an object with both keys.
   */
  public void updateGUIProperty(String name, Object value) throws JsonProcessingException {
    // The lock orders only callers of this method on the same map instance; direct use of the map
    // through getGuiPropertiesMap is not guarded.
    synchronized (guiPropertiesMap) {
      guiPropertiesMap.put(name, value);
      setGuiProperties(new ObjectMapper().writeValueAsBytes(guiPropertiesMap));
    }
  }

  /**
   * Returns the stored password unless it is null or only whitespace; for example, "  " trims to
   * length 0 and triggers generation.
   */
  @Override
  public String getZipPassword() {
    if (zipPassword != null && zipPassword.trim().length() > 0)
      return zipPassword;
    else
      return generateZipPassword();
  }

  /**
   * Draws length characters from charset using SecureRandom and stores the result, so the next
   * getZipPassword call returns the same value. Example: length 8 and charset "AB" give eight
   * characters, each A or B.
   */
  private String generateZipPassword() {
    String pw = RandomStringUtils.random(length, 0, 0, false, false,
        charset == null ? null : charset.toCharArray(), new SecureRandom());
    zipPassword = pw;
    return pw;
  }

  /**
   * Runs before JPA inserts the entity. The map is written into additionalValues first, so the
   * column and the snapshot agree; then every property Jackson can see is captured in
   * propertiesJson.
   */
  @PrePersist
  public void prePersist() throws IOException {
    ObjectMapper objectMapper = new ObjectMapper();
    if (additionalValuesMapAvailable()) {
      setAdditionalValues(objectMapper.writeValueAsString(additionalValuesMap));
    }
    // Serialization calls each non-ignored getter, so getZipPassword runs here and generates a
    // password if none is set.
    HashMap<String, Object> map = objectMapper.convertValue(this, HashMap.class);
    // writeValueAsBytes encodes the JSON as UTF-8, the form postLoad reads back.
    propertiesJson = objectMapper.writeValueAsBytes(map);
  }

  /**
   * Runs after JPA fills the columns of a loaded entity; if there is no snapshot, nothing changes.
   */
  @PostLoad
  public void postLoad() throws IOException {
    if (propertiesJson != null) {
      ObjectMapper objectMapper = new ObjectMapper();
      // Snapshot keys with no matching property are skipped instead of failing the load; this must
      // be set before readerForUpdating, because the reader takes the mapper's settings when it is
      // created.
      objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      // Updates this instance in place: each property present in the snapshot overwrites the
      // current value, including properties that are also columns such as zipPassword; properties
      // absent from the snapshot keep their loaded or default values.
      objectMapper.readerForUpdating(this).readValue(propertiesJson);
    }
  }

  public Long getDbid() {
    return dbid;
  }

  public void setDbid(Long dbid) {
    this.dbid = dbid;
  }

  @Override
  public String getBackendHandoutRecipient() {
    return backendHandoutRecipient;
  }

  public void setBackendHandoutRecipient(String backendHandoutRecipient) {
    this.backendHandoutRecipient = backendHandoutRecipient;
  }

  @Override
  public String getBackendHandoutFormat() {
    return backendHandoutFormat;
  }

  public void setBackendHandoutFormat(String backendHandoutFormat) {
    this.backendHandoutFormat = backendHandoutFormat;
  }

  @Override
  public String getBackendHandoutPassword() {
    return backendHandoutPassword;
  }

  public void setBackendHandoutPassword(String backendHandoutPassword) {
    this.backendHandoutPassword = backendHandoutPassword;
  }

  @Override
  public Boolean getEinverstaendnisRequired() {
    return einverstaendnisRequired;
  }

  public void setEinverstaendnisRequired(Boolean einverstaendnisRequired) {
    this.einverstaendnisRequired = einverstaendnisRequired;
  }

  public boolean isDevMode() {
    return devMode;
  }

  public void setDevMode(boolean devMode) {
    this.devMode = devMode;
  }

  @Override
  public boolean isPhotoUploadEnabled() {
    return photoUploadEnabled;
  }

  @Override
  public void setPhotoUploadEnabled(boolean photoUploadEnabled) {
    this.photoUploadEnabled = photoUploadEnabled;
  }

  public Boolean getPhotoApplosEnabled() {
    return photoApplosEnabled;
  }

  public void setPhotoApplosEnabled(Boolean photoApplosEnabled) {
    this.photoApplosEnabled = photoApplosEnabled;
  }

  @Override
  public boolean isAushaendigenPflicht() {
    return aushaendigenPflicht;
  }

  @Override
  public void setAushaendigenPflicht(boolean aushaendigenPflicht) {
    this.aushaendigenPflicht = aushaendigenPflicht;
  }

  /**
   * The injected format is restored from propertiesJson on load, so a row keeps the format that
   * applied when it was inserted.
   */
  @Override
  public String getSignTimestampFormat() {
    return signTimestampFormat;
  }

  public void setSignTimestampFormat(String signTimestampFormat) {
    this.signTimestampFormat = signTimestampFormat;
  }

  @Override
  public String getAushaendigenBestaetigenModus() {
    return aushaendigenBestaetigenModus;
  }

  @Override
  public void setAushaendigenBestaetigenModus(String aushaendigenBestaetigenModus) {
    this.aushaendigenBestaetigenModus = aushaendigenBestaetigenModus;
  }

  public Boolean getAushaendigenBestaetigungspflicht() {
    return aushaendigenBestaetigungspflicht;
  }

  public void setAushaendigenBestaetigungspflicht(Boolean aushaendigenBestaetigungspflicht) {
    this.aushaendigenBestaetigungspflicht = aushaendigenBestaetigungspflicht;
  }

  public String getAushaendigungBestaetigtRedirectUrl() {
    return aushaendigungBestaetigtRedirectUrl;
  }

  public void setAushaendigungBestaetigtRedirectUrl(String aushaendigungBestaetigtRedirectUrl) {
    this.aushaendigungBestaetigtRedirectUrl = aushaendigungBestaetigtRedirectUrl;
  }

  @Override
  public boolean isShowHiddenSignatures() {
    return showHiddenSignatures;
  }

  @Override
  public void setShowHiddenSignatures(boolean showHiddenSignatures) {
    this.showHiddenSignatures = showHiddenSignatures;
  }

  public boolean isSignatureRoleBased() {
    return signatureRoleBased;
  }

  public void setSignatureRoleBased(boolean signatureRoleBased) {
    this.signatureRoleBased = signatureRoleBased;
  }

  public ArrayList<String> getRollenZuPrimaerUnterschrift() {
    return rollenZuPrimaerUnterschrift;
  }

  public void setRollenZuPrimaerUnterschrift(ArrayList<String> rollenZuPrimaerUnterschrift) {
    this.rollenZuPrimaerUnterschrift = rollenZuPrimaerUnterschrift;
  }

  public ArrayList<String> getRollenZuSekundaerUnterschrift() {
    return rollenZuSekundaerUnterschrift;
  }

  public void setRollenZuSekundaerUnterschrift(ArrayList<String> rollenZuSekundaerUnterschrift) {
    this.rollenZuSekundaerUnterschrift = rollenZuSekundaerUnterschrift;
  }

  @Override
  public boolean isUploadEnabled() {
    return uploadEnabled;
  }

  @Override
  public void setUploadEnabled(boolean uploadEnabled) {
    this.uploadEnabled = uploadEnabled;
  }

  public Boolean getAttachPDFAsImage() {
    return attachPDFAsImage;
  }

  public void setAttachPDFAsImage(Boolean attachPDFAsImage) {
    this.attachPDFAsImage = attachPDFAsImage;
  }

  @Override
  public boolean isSmsVersandEnabled() {
    return smsVersandEnabled;
  }

  @Override
  public void setSmsVersandEnabled(boolean smsVersandEnabled) {
    this.smsVersandEnabled = smsVersandEnabled;
  }

  @Override
  public boolean isExternEnabled() {
    return externEnabled;
  }

  @Override
  public void setExternEnabled(boolean externEnabled) {
    this.externEnabled = externEnabled;
  }

  @Override
  public Boolean getExternUploadEnabled() {
    return externUploadEnabled;
  }

  @Override
  public void setExternUploadEnabled(Boolean externUploadEnabled) {
    this.externUploadEnabled = externUploadEnabled;
  }

  @Override
  public Boolean getExternPhotoUploadEnabled() {
    return externPhotoUploadEnabled;
  }

  @Override
  public void setExternPhotoUploadEnabled(Boolean externPhotoUploadEnabled) {
    this.externPhotoUploadEnabled = externPhotoUploadEnabled;
  }

  @Override
  public boolean isDocumentEmailDownload() {
    return documentEmailDownload;
  }

  @Override
  public void setDocumentEmailDownload(boolean documentEmailDownload) {
    this.documentEmailDownload = documentEmailDownload;
  }

  public boolean isVorgangsverwaltungEnabled() {
    return vorgangsverwaltungEnabled;
  }

  public void setVorgangsverwaltungEnabled(boolean vorgangsverwaltungEnabled) {
    this.vorgangsverwaltungEnabled = vorgangsverwaltungEnabled;
  }

  public Boolean getAppSupport() {
    return appSupport;
  }

  public void setAppSupport(Boolean appSupport) {
    this.appSupport = appSupport;
  }

  /**
   * Transient and not ignored, so a null value is written to the snapshot as JSON null and
   * restored as null.
   */
  public Boolean getApplosPerTouch() {
    return applosPerTouch;
  }

  public void setApplosPerTouch(Boolean applosPerTouch) {
    this.applosPerTouch = applosPerTouch;
  }

  public Boolean getUpadSupport() {
    return upadSupport;
  }

  public void setUpadSupport(Boolean upadSupport) {
    this.upadSupport = upadSupport;
  }

  public Boolean getApplosSupportSendPerMail() {
    return applosSupportSendPerMail;
  }

  public void setApplosSupportSendPerMail(Boolean applosSupportSendPerMail) {
    this.applosSupportSendPerMail = applosSupportSendPerMail;
  }

  public Boolean getApplosSupportSendPerSms() {
    return applosSupportSendPerSms;
  }

  public void setApplosSupportSendPerSms(Boolean applosSupportSendPerSms) {
    this.applosSupportSendPerSms = applosSupportSendPerSms;
  }

  public Boolean getAppKundeSupport() {
    return appKundeSupport;
  }

  public void setAppKundeSupport(Boolean appKundeSupport) {
    this.appKundeSupport = appKundeSupport;
  }

  public Boolean getApplosKundeSupportSendPerMail() {
    return applosKundeSupportSendPerMail;
  }

  public void setApplosKundeSupportSendPerMail(Boolean applosKundeSupportSendPerMail) {
    this.applosKundeSupportSendPerMail = applosKundeSupportSendPerMail;
  }

  public Boolean getApplosKundeSupportSendPerSms() {
    return applosKundeSupportSendPerSms;
  }

  public void setApplosKundeSupportSendPerSms(Boolean applosKundeSupportSendPerSms) {
    this.applosKundeSupportSendPerSms = applosKundeSupportSendPerSms;
  }

  public boolean isShowHinweisExitNichtFertig() {
    return showHinweisExitNichtFertig;
  }

  public void setShowHinweisExitNichtFertig(boolean showHinweisExitNichtFertig) {
    this.showHinweisExitNichtFertig = showHinweisExitNichtFertig;
  }

  public String getApplosFotoMailText() {
    return applosFotoMailText;
  }

  public void setApplosFotoMailText(String applosFotoMailText) {
    this.applosFotoMailText = applosFotoMailText;
  }

  public String getApplosFotoMailBetreff() {
    return applosFotoMailBetreff;
  }

  public void setApplosFotoMailBetreff(String applosFotoMailBetreff) {
    this.applosFotoMailBetreff = applosFotoMailBetreff;
  }

  public String getApplosKundeMailText() {
    return applosKundeMailText;
  }

  public void setApplosKundeMailText(String applosKundeMailText) {
    this.applosKundeMailText = applosKundeMailText;
  }

  public String getApplosKundeMailBetreff() {
    return applosKundeMailBetreff;
  }

  public void setApplosKundeMailBetreff(String applosKundeMailBetreff) {
    this.applosKundeMailBetreff = applosKundeMailBetreff;
  }

  public String getApplosFotoKundeMailText() {
    return applosFotoKundeMailText;
  }

  public void setApplosFotoKundeMailText(String applosFotoKundeMailText) {
    this.applosFotoKundeMailText = applosFotoKundeMailText;
  }

  public String getApplosFotoSmsText() {
    return applosFotoSmsText;
  }

  public void setApplosFotoSmsText(String applosFotoSmsText) {
    this.applosFotoSmsText = applosFotoSmsText;
  }

  public String getApplosFotoKundeMailBetreff() {
    return applosFotoKundeMailBetreff;
  }

  public void setApplosFotoKundeMailBetreff(String applosFotoKundeMailBetreff) {
    this.applosFotoKundeMailBetreff = applosFotoKundeMailBetreff;
  }

  @Override
  @Deprecated
  public boolean isApplosAppendLink() {
    return applosAppendLink;
  }

  @Override
  @Deprecated
  public void setApplosAppendLink(boolean applosAppendLink) {
    this.applosAppendLink = applosAppendLink;
  }

  public String getApplosKundeSmsText() {
    return applosKundeSmsText;
  }

  public void setApplosKundeSmsText(String applosKundeSmsText) {
    this.applosKundeSmsText = applosKundeSmsText;
  }

  public String getApplosFotoKundeSmsText() {
    return applosFotoKundeSmsText;
  }

  public void setApplosFotoKundeSmsText(String applosFotoKundeSmsText) {
    this.applosFotoKundeSmsText = applosFotoKundeSmsText;
  }

  @Override
  public Boolean getBeraterPairingTemporary() {
    return beraterPairingTemporary;
  }

  @Override
  public void setBeraterPairingTemporary(Boolean beraterPairingTemporary) {
    this.beraterPairingTemporary = beraterPairingTemporary;
  }

  @Override
  public Boolean getBeraterFocusSigField() {
    return beraterFocusSigField;
  }

  @Override
  public void setBeraterFocusSigField(Boolean beraterFocusSigField) {
    this.beraterFocusSigField = beraterFocusSigField;
  }

  @Override
  public Boolean getCustomerFocusSigField() {
    return customerFocusSigField;
  }

  @Override
  public void setCustomerFocusSigField(Boolean customerFocusSigField) {
    this.customerFocusSigField = customerFocusSigField;
  }

  @Override
  public String getZipAttachmentEncryptionFilter() {
    return zipAttachmentEncryptionFilter;
  }

  @Override
  public void setZipAttachmentEncryptionFilter(String zipAttachmentEncryptionFilter) {
    this.zipAttachmentEncryptionFilter = zipAttachmentEncryptionFilter;
  }

  @Override
  public Boolean getDefaultEmpfaengerReadOnly() {
    return defaultEmpfaengerReadOnly;
  }

  @Override
  public void setDefaultEmpfaengerReadOnly(Boolean defaultEmpfaengerReadOnly) {
    this.defaultEmpfaengerReadOnly = defaultEmpfaengerReadOnly;
  }

  @Override
  public Boolean getDefaultEmpfaengerReadOnlyExtern() {
    return defaultEmpfaengerReadOnlyExtern;
  }

  @Override
  public void setDefaultEmpfaengerReadOnlyExtern(Boolean defaultEmpfaengerReadOnlyExtern) {
    this.defaultEmpfaengerReadOnlyExtern = defaultEmpfaengerReadOnlyExtern;
  }

  /**
   * Injected when the bean is created and restored from propertiesJson on load, so a loaded row
   * keeps the value it had at insert.
   */
  @Override
  public Boolean getExternAttachVVG() {
    return externAttachVVG;
  }

  public void setExternAttachVVG(Boolean externAttachVVG) {
    this.externAttachVVG = externAttachVVG;
  }

  public Boolean getGwgModus() {
    return gwgModus;
  }

  public void setGwgModus(Boolean gwgModus) {
    this.gwgModus = gwgModus;
  }

  public String getNeedToAcceeptToSignText() {
    return needToAcceeptToSignText;
  }

  public void setNeedToAcceeptToSignText(String needToAcceeptToSignText) {
    this.needToAcceeptToSignText = needToAcceeptToSignText;
  }

  public String getGoogleAnalyticsID() {
    return googleAnalyticsID;
  }

  public void setGoogleAnalyticsID(String googleAnalyticsID) {
    this.googleAnalyticsID = googleAnalyticsID;
  }

  public Boolean getGwgAllowOverrule() {
    return gwgAllowOverrule;
  }

  public void setGwgAllowOverrule(Boolean gwgAllowOverrule) {
    this.gwgAllowOverrule = gwgAllowOverrule;
  }

  /**
   * The stored snapshot value replaces the true default when an entity is loaded.
   */
  @Override
  public boolean isExternLoginRequired() {
    return externLoginRequired;
  }

  @Override
  public void setExternLoginRequired(boolean externLoginRequired) {
    this.externLoginRequired = externLoginRequired;
  }

  /**
   * Transient and never injected, so after a load its value comes only from the snapshot, or stays
   * null.
   */
  public String getDualscreenClientId() {
    return dualscreenClientId;
  }

  public void setDualscreenClientId(String dualscreenClientId) {
    this.dualscreenClientId = dualscreenClientId;
  }

  public boolean isDualscreenClientMayEdit() {
    return dualscreenClientMayEdit;
  }

  public void setDualscreenClientMayEdit(boolean dualscreenClientMayEdit) {
    this.dualscreenClientMayEdit = dualscreenClientMayEdit;
  }

  /**
   * Null when neither injection nor the snapshot supplied a value.
   */
  public Boolean getGdprPopupActive() {
    return gdprPopupActive;
  }

  public void setGdprPopupActive(Boolean gdprPopupActive) {
    this.gdprPopupActive = gdprPopupActive;
  }

  /**
   * Transient primitive that defaults to false; its snapshot entry restores the stored value on
   * load.
   */
  public boolean isDsgvoAbfrageBerater() {
    return dsgvoAbfrageBerater;
  }

  public void setDsgvoAbfrageBerater(boolean dsgvoAbfrageBerater) {
    this.dsgvoAbfrageBerater = dsgvoAbfrageBerater;
  }

  /**
   * Like dsgvoAbfrageBerater, kept only through propertiesJson, and false unless set.
   */
  public boolean isDsgvoDeclinedBerater() {
    return dsgvoDeclinedBerater;
  }

  public void setDsgvoDeclinedBerater(boolean dsgvoDeclinedBerater) {
    this.dsgvoDeclinedBerater = dsgvoDeclinedBerater;
  }
}
