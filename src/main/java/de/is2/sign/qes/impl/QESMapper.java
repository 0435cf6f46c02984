package de.is2.sign.qes.impl;

import de.is2.sign.qes.impl.bd.QESBDMapper;
import de.is2.sign.qes.impl.idnow.QESIDnowMapper;
import de.is2.sign.qes.impl.webid.QESWebIDMapper;
import de.is2.sign.service.model.Session;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

import javax.validation.ConstraintViolation;
import javax.validation.ValidationException;
import javax.validation.Validator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.support.AbstractBeanFactory;

@SuppressWarnings("unused")
public abstract class QESMapper {

  /**
   * Soll die Testumgebung genutzt werden?
   */
  @Value("${qes.testMode}")
  private Boolean testMode;

  /**
   * Erweiterte optionale AuthentifizierungsID
   */
  @Value("${qes.companyID}")
  private String companyID;

  /**
   * Der API Key für das Partnerportal
   */
  @Value("${qes.companyKey}")
  private String companyKey;

  @Autowired
  private AbstractBeanFactory beanFactory;

  @Autowired
  private Validator validator;

  /**
   * Das zu verwendende Datumsformat kann sich von Provider zu Provider unterscheiden. Daher wird es in den Subklassen
   * gesetzt.
   *
   * @return SimpleDateFormat
   */
  protected abstract SimpleDateFormat getDateFormat();

  /**
   * getGender hat unter ReST/JSON folgende Formate m => Männlich f => Weiblich nicht angegeben => kein Geschlecht
   *
   * @param gender
   *          the gender
   * @return gender
   */
  protected abstract String getGender(String gender);

  /**
   * Liest das Datum und gibt es formatiert zurück. Ohne Datum wird das aktuelle Datum formatiert.
   *
   * @param date
   *          the date
   * @return the string
   */
  protected String formatDate(final Date date) {
    // Without a date, the current time is formatted using the format's own time zone; the UTC
    // setting below is not applied.
    if (date == null) {
      return this.getDateFormat().format(new Date());
    }
    final Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    // Setting the zone on the Calendar does not change the instant that getTime returns. The
    // output zone is therefore determined only by getDateFormat.
    cal.setTimeZone(TimeZone.getTimeZone("UTC"));

    return getDateFormat().format(cal.getTime());
  }

  protected abstract Object mapIdentityInternal(Session session);

  public Object mapIdentity(final Session session) {
    final Object result = this.mapIdentityInternal(session);

    // Bean validation runs on the provider-specific result. A violation aborts the mapping with a
    // ValidationException that lists every violation.
    final Set<ConstraintViolation<Object>> validation = getValidator().validate(result);
    if (!validation.isEmpty()) {
      throw new ValidationException(validation.toString());
    }

    return result;

  }

  /**
   * Der API Key für das Partnerportal erhalten
   *
   * @return the company key
   */
  public String getCompanyKey() {
    return companyKey;
  }

  /**
   * die companyID
   *
   * @return the company ID
   */
  public String getCompanyID() {
    return companyID;
  }

  private String getTestValue(String value) {
    String prefix = ""; // Default
    // isAssignableFrom is checked in this direction, so it matches the named mapper class or its
    // superclasses, not its subclasses. An unknown mapper leaves a prefix of just "." and resolves
    // the key ".value".
    if (getClass().isAssignableFrom(QESBDMapper.class)) {
      prefix = "bundesdruckerei";
    } else if (getClass().isAssignableFrom(QESIDnowMapper.class)) {
      prefix = "idnow";
    } else if (getClass().isAssignableFrom(QESWebIDMapper.class)) {
      prefix = "webid";
    }
    prefix += ".";
    prefix += value;
    // Resolves the key as a property placeholder, for example "idnow.x" from "${idnow.x}"; an
    // unresolvable key is handled as the bean factory's resolver decides.
    return getBeanFactory().resolveEmbeddedValue("${" + prefix + "}");
  }

  /**
   * @return the testMode
   */
  public Boolean getTestMode() {
    return testMode;
  }

  public AbstractBeanFactory getBeanFactory() {
    return beanFactory;
  }

  /**
   * @return the validator
   */
  public Validator getValidator() {
    return validator;
  }
}
