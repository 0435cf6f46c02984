package de.is2.sign.qes.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.qes.IQESEngine;
import de.is2.sign.service.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

/**
 * Basisimplementierung einer QES.
 */
public abstract class QESBaseImpl implements IQESEngine {

  /**
   * Captures the first run of three digits anywhere in an exception message, for example "404 Not
   * Found" gives 404.
   */
  private static final Pattern HTTP_STATUS_REGEX = Pattern.compile(".*?(\\d\\d\\d).*");

  /**
   * Spring RestTemplate for communication with the QES provider
   */
  @Autowired
  @Qualifier("defaultRestTemplate")
  private RestTemplate restTemplate;

  /**
   * Der Mapper
   */
  protected QESMapper qesmapper;

  /**
   * The ObjectMapper.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  // --------------------------------------------------------------------------

  /**
   * Initialisierungsmethode
   */
  @PostConstruct
  private void init() {
    // Inserted at index 0 so that strings are written as UTF-8 before any converter already
    // registered. The template is shared and injected by qualifier, so each bean's init adds
    // further converters to the same list.
    getRestTemplate().getMessageConverters().add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8));
    // Appended last, so byte arrays are handled only when no earlier converter accepts them.
    getRestTemplate().getMessageConverters().add(new ByteArrayHttpMessageConverter());
  }

  // --------------------------------------------------------------------------

  /**
   * Liefer die Basis URL. Im Test-Modus wird eine andere URL verwendet.
   *
   * @return the base api url
   */
  protected String getBaseApiURL() {
    // Only Boolean.TRUE selects the test URL; a null test mode selects the production URL.
    String url = BooleanUtils.isTrue(getQesmapper().getTestMode()) ? getBaseURLTest() : getBaseURL();
    return url + this.getBasePath();
  }

  /**
   * Sendet einen GET Request ohne Entity.
   *
   * @param uri
   *          die URI (String)
   * @return ResponseEntity &lt;T&gt;
   */
  protected <T> ResponseEntity<T> doRestGetRequest(final String uri) {
    Exception ex = null;
    URI realuri = null;
    try {
      Log.jlog.debug("qes request (GET): " + uri + " no entity");
      realuri = new URI(uri);
      // The body is always read as String and then cast to T; callers must expect a String body.
      final ResponseEntity<T> response = (ResponseEntity<T>) this.restTemplate.getForEntity(realuri, String.class);
      Log.jlog.debug("qes response: " + response);
      this.validateResponse(response);
      return response;
    } catch (RestClientException | URISyntaxException e) {
      ex = e;
      Log.jlog.error(e);
    }

    // Failures never propagate; the caller receives an entity whose body is an error text and
    // whose status is taken from the message.
    return this.createErrorEntity(ex, realuri, null);
  }

  /**
   * Do rest delete request.
   *
   * @param <T>    the generic
   * @param uri the uri
   * @param entity the entity
   * @return ResponseEntity
   */
  protected <T> ResponseEntity<T> doRestDeleteRequest(final String uri, final HttpEntity<T> entity) {
    return this.doRestRequest(HttpMethod.DELETE, uri, entity);
  }

  /**
   * Sendet einen GET Request mit Entity.
   *
   * @param uri
   *          the uri
   * @param entity
   *          the entity
   * @return ResponseEntity &lt;T&gt;
   */
  protected <T> ResponseEntity<T> doRestGetRequest(final String uri, final HttpEntity<T> entity) {
    return doRestRequest(HttpMethod.GET, uri, entity);
  }

  /**
   * Do rest request.
   *
   * @param <T>             the generic type
   * @param method          the method
   * @param uri             the uri to request
   * @param entity          the entity to request
   * @return ResponseEntity
   */
  protected <T> ResponseEntity<T> doRestRequest(final HttpMethod method, final String uri, final HttpEntity<T> entity) {
    Exception ex = null;
    URI realuri = null;
    try {
      Log.jlog.debug("qes request (" + method.name() + "): " + uri + " with entity: " + entity);
      realuri = new URI(uri);
      // Passes the string uri, not realuri; realuri is built only so that a malformed URI fails
      // early and appears in the error entity. entity and its body must not be null, because the
      // body class is used as the response type.
      final ResponseEntity<T> response = (ResponseEntity<T>) this.restTemplate.exchange(uri, method, entity,
          entity.getBody().getClass());
      Log.jlog.debug("qes response: " + response);
      this.validateResponse(response);
      return response;

    } catch (RestClientException | URISyntaxException e) {
      ex = e;
      Log.jlog.error(e);
    }

    return this.createErrorEntity(ex, realuri, entity);
  }

  /**
   * Sendet einen POST Request.
   *
   * @param uri
   *          the uri
   * @param entity
   *          the entity
   * @return the response entity
   */
  protected <T> ResponseEntity<T> doRestPostRequest(final URI uri, final HttpEntity<T> entity) {
    // Unlike the String overload, RestClientException propagates to the caller here, including the
    // exception thrown by validateResponse.
    final ResponseEntity<T> response = (ResponseEntity<T>) this.restTemplate.postForEntity(uri, entity,
        entity.getBody().getClass());
    this.validateResponse(response);
    return response;
  }

  /**
   * Do rest post request.
   *
   * @param <T> the generic type
   * @param uri the uri
   * @param entity the entity
   * @return the response entity
   */
  protected <T> ResponseEntity<T> doRestPostRequest(final String uri, final HttpEntity<T> entity) {
    Exception ex = null;
    URI realuri = null;
    try {
      Log.jlog.debug("qes request (POST): " + uri + " with entity: " + entity);
      realuri = new URI(uri);
      final ResponseEntity<T> response = (ResponseEntity<T>) this.restTemplate.postForEntity(realuri, entity,
          entity.getBody().getClass());
      Log.jlog.debug("qes response: " + response);
      this.validateResponse(response);
      return response;
    } catch (RestClientException | URISyntaxException e) {
      ex = e;
      Log.jlog.error(e);
    }

    return this.createErrorEntity(ex, realuri, entity);
  }

  /**
   * Do rest delete request.
   *
   * @param uri the uri
   */
  protected void doRestDeleteRequest(final String uri) {
    try {
      Log.jlog.debug("qes request (DELETE): " + uri + " no entity");
      // Failures are only logged; the caller cannot tell whether the delete succeeded.
      this.restTemplate.delete(new URI(uri));
    } catch (RestClientException | URISyntaxException e) {
      Log.jlog.error(e);
    }
  }

  /**
   * Erzeugt ein ResponseEntity mit Fehlercode und Fehlernachricht.
   *
   * @param <T>             the generic type
   * @param ex              the exception
   * @param uri             the uri
   * @param entity          the entity
   * @return ResponseEntity
   */
  private <T> ResponseEntity<T> createErrorEntity(final Exception ex, final URI uri, final HttpEntity<T> entity) {
    final String message = ExceptionUtils.getMessage(ex);
    final String stackTrace = ExceptionUtils.getStackTrace(ex);
    // ExceptionUtils.getMessage puts the class name first, so the first three digits in the whole
    // text are used, not just those of an HTTP status.
    final Matcher matcher = HTTP_STATUS_REGEX.matcher(message);
    final HttpStatus status;
    if (ex instanceof RestClientResponseException && matcher.find()) {
      final String group = matcher.group(1);
      // Digits that are not a known 4xx or 5xx status, for example 999 or 200, give 500.
      status = StringUtils.isNotBlank(group) ? toErrorStatus(Integer.parseInt(group))
              : HttpStatus.INTERNAL_SERVER_ERROR;
    } else {
      status = HttpStatus.INTERNAL_SERVER_ERROR;
    }
    final String body = message + "\nURI: " + (uri != null ? uri.toString() : "-") + "\nEntity: "
            + (entity != null ? entity.toString() : "-") + "\n" + stackTrace;

    // The body is a String, so this cast is unchecked; T holds at runtime only where callers read
    // the body as String or Object.
    return new ResponseEntity<>((T) body, status);
  }

  /**
   * Liefert den 4xx oder 5xx Status zum Code, sonst 500.
   *
   * @param code the status code
   * @return the error status
   */
  private static HttpStatus toErrorStatus(final int code) {
    for (final HttpStatus candidate : HttpStatus.values()) {
      if (candidate.value() == code && (candidate.is4xxClientError() || candidate.is5xxServerError())) {
        return candidate;
      }
    }
    return HttpStatus.INTERNAL_SERVER_ERROR;
  }

  /**
   * Validiert die Antwort und wirft bei einem 4xx oder 5xx Status eine Exception.
   *
   * @param <T>             the generic type
   * @param response        the response
   * @throws RestClientException the rest client exception
   */
  protected <T> void validateResponse(final ResponseEntity<T> response) {
    throwExceptionOnStatus(response, "qes.error.validate");
  }

  // --------------------------------------------------------------------------

  /**
   * Prüft ob gegebener Status Code 2xx entspricht.
   *
   * @param status
   *          the status
   * @return true, if is ok
   */
  protected boolean isOk(final int status) {
    // Only the first digit is compared, so 2 and 2000 also count as 2xx, while a negative value
    // never matches.
    return String.valueOf(status).charAt(0) == '2';
  }

  /**
   * Prüft ob gegebener Status Code 3xx entspricht.
   *
   * @param status
   *          the status
   * @return true, if is moved
   */
  protected boolean isMoved(final int status) {
    return String.valueOf(status).charAt(0) == '3';
  }

  /**
   * Prüft ob gegebener Status Code 4xx entspricht.
   *
   * @param status
   *          the status
   * @return true, if is client error
   */
  protected boolean isClientError(final int status) {
    return String.valueOf(status).charAt(0) == '4';
  }

  /**
   * Prüft ob gegebener Status Code 5xx entspricht.
   *
   * @param status
   *          the status
   * @return true, if is server error
   */
  protected boolean isServerError(final int status) {
    return String.valueOf(status).charAt(0) == '5';
  }

  /**
   * Ist entweder ein 4xx oder 5xx Fehler.
   *
   * @param status
   *          the status
   * @return true, if is client or server error
   */
  protected boolean isClientOrServerError(final int status) {
    return isClientError(status) || isServerError(status);
  }

  /**
   * Wirft eine exception wenn der Rückgabewert ein 4xx oder 5xx Fehler enthält
   *
   * @param <T>             the generic type
   * @param result          the result
   * @param message         the message
   * @throws RestClientException the rest client exception
   */
  protected <T> void throwExceptionOnStatus(final ResponseEntity<T> result, final String message) {
    if (!isClientOrServerError(result.getStatusCodeValue())) {
      return;
    }
    String error = message;
    if (StringUtils.isBlank(message)) {
      error = "qes.error.generic";
    }

    // Fails with a NullPointerException if an error response has no body.
    final byte[] body = result.getBody().toString().getBytes(StandardCharsets.UTF_8);

    final RestClientResponseException exception = new RestClientResponseException(error, result.getStatusCodeValue(),
            HttpStatus.valueOf(result.getStatusCodeValue()).getReasonPhrase(), result.getHeaders(), body,
            StandardCharsets.UTF_8);

    throw exception;
  }

  /**
   * Wirft eine exception wenn der Rückgabewert ein 4xx oder 5xx Fehler enthält
   *
   * @param <T>             the generic type
   * @param result the result
   * @throws RestClientException the rest client exception
   */
  protected <T> void throwExceptionOnStatus(final ResponseEntity<T> result) {
    throwExceptionOnStatus(result, "qes.error.generic");
  }

  /**
   * Wirft eine generische Exception.
   *
   * @param message
   *          the message
   * @throws RestClientException
   *           the rest client exception
   */
  protected void throwException(final String message) {
    throw new RestClientException(message);
  }

  /**
   * Wandelt ein Objekt in JSON um.
   *
   * @param object
   *          the object
   * @return the JSON code as string
   */
  protected String asString(final Object object) {
    try {
      return getObjectMapper().writeValueAsString(object);
    } catch (final JsonProcessingException e) {
      Log.jlog.error(e);
    }
    // Serialization errors are logged and an empty string is returned, so callers cannot tell them
    // apart from empty output.
    return "";
  }

  /**
   * bildet ein Objekt auf eine Map ab
   *
   * @param object
   *          the object
   * @return die nicht-null Bean-Properties als Strings
   */
  protected MultiValueMap<String, Object> asMap(final Object object) {
    final MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
    // BeanMap also includes the class property, so "class" is sent as an entry as well.
    final Map<Object, Object> m = new BeanMap(object);
    for (final Object k : m.keySet()) {
      final Object v = m.get(k);
      if (v != null) {
        // Values are converted with toString, so dates and nested objects are sent in their
        // default text form.
        map.add(k.toString(), v.toString());
      }
    }
    return map;
  }

  /**
   * Wandelt einen Base64 String in einen normalen String um.
   *
   * @param base64
   *          the base64
   * @return the string
   */
  protected String asString(final String base64) {
    // Decoded bytes are read as UTF-8.
    return new String(DatatypeConverter.parseBase64Binary(base64), StandardCharsets.UTF_8);
  }

  // --------------------------------------------------------------------------

  /**
   * Die Methode ist abstrakt, muss also von einer Unterklasse überschrieben werden
   * @return the base url test
   */
  protected abstract String getBaseURLTest();

  /**
   * Die Methode ist abstrakt, muss also von einer Unterklasse überschrieben werden
   * @return the base url
   */
  protected abstract String getBaseURL();

  /**
   * Die Methode ist abstrakt, muss also von einer Unterklasse überschrieben werden
   * @return the base path
   */
  protected abstract String getBasePath();

  // --------------------------------------------------------------------------

  /**
   * Gets the object mapper.
   *
   * @return the object mapper
   */
  public ObjectMapper getObjectMapper() {
    // Sets this feature on every call. It lets a single JSON value be read as a one-element array.
    objectMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
    return objectMapper;
  }

  /**
   * Gets the rest template.
   *
   * @return the rest template
   */
  public RestTemplate getRestTemplate() {
    return this.restTemplate;
  }

  /**
   * @return the qesmapper
   */
  public QESMapper getQesmapper() {
    return qesmapper;
  }

}
