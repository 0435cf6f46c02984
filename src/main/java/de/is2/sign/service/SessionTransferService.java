/*
 * Exports a session as one binary blob, imports such a blob back as a new session, reports session
 * metadata, and merges new configuration into a stored session. On export, each document gets its
 * list position as index. The session is then written as JSON through a deflate or gzip stream
 * into a cipher stream. The result is framed with the encrypted key, the encrypted IV and a JSON
 * meta block, each behind a four-byte big-endian length. Import reads those frames back in the
 * same order and picks the keystore by path and password hash from the meta block. It then
 * decrypts, inflates and parses the JSON, clears dbid values and restores document order from the
 * index.
 */
package de.is2.sign.service;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.is2.Version;
import de.is2.sign.engine.SessionTransferCrypto;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ISessionDAO;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.SessionSearchFilter;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONConfigureSession;
import de.is2.sign.service.rest.json.JSONResult;
import de.is2.sign.service.rest.json.JSONSessionInfo;
import de.is2.sign.service.rest.json.JSONSessionResult;
import de.is2.sign.util.BeanUtilsExt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.io.IOUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Service zum Exportieren und Importieren von Sessions.
 * Die exportierten Sessions werden komprimiert und verschlüsselt; Key und IV werden verschlüsselt mit exportiert.
 *
 */
@Controller
public class SessionTransferService
{
  /**
   * Supplies the key cipher for export, the keystore path and password written to the meta block,
   * the further configured keystores and the decrypt cipher for import.
   */
  @Autowired
  @Qualifier("sessionTransferCrypto")
  private SessionTransferCrypto crypto;

  /**
   * SHA-256 without salt, so the same keystore password always yields the same string; export
   * stores this hash and import compares against it to find the matching keystore.
   */
  private ShaPasswordEncoder passwordEncoder = new ShaPasswordEncoder(256);

  /**
   * Provides the in-memory session accessor, the per-session lock object, the bean mapper and the
   * shared exception handler.
   */
  @Autowired
  @Qualifier("inSignBaseService")
  protected InSignBaseService baseservice;

  /**
   * Persistent store, used as fallback lookup on export, for info queries, and to save imported
   * and reconfigured sessions.
   */
  @Autowired
  @Qualifier("sessionDAO")
  private ISessionDAO sessiondao;

  /**
   * Byte count of each length prefix, matching what DataOutputStream.writeInt writes and what
   * byte2Int reads back.
   */
  private static int INT_LENGTH = 4;

  /**
   * Looks up the session, locks on it and streams the binary export into the response. An unknown
   * id ends in an exception that handleExceptions turns into the error response. A
   * compressionFormat of gzip selects gzip framing; any other value selects the zlib format of
   * DeflaterOutputStream.
   */
  @ResponseBody
  @RequestMapping(
      value = { "/exportSession" },
      method = { RequestMethod.GET, RequestMethod.POST },
      consumes =
          { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE },
      produces = MediaType.APPLICATION_OCTET_STREAM_VALUE )
  @DocumentedType(
      value = "Exportiert eine Session. Ein Bytearray wird als response zurückgegeben. Parameter compressionFormat (optional) mögliche Werte (anders als Default) \"gzip\", compressionLevel (optional) mögliche Werte von 1 bis 9",
      publicapi = true )
  @Secured("ROLE_INSIGN_CONTROLLER")
  public void exportSession( @NotEmpty @RequestParam( "sessionId" ) String sessionId,
                             @RequestParam( value = "compressionFormat",
                                                               required = false ) String compressionFormat,
                             @RequestParam( value = "compressionLevel",
                                                               required = false ) Integer compressionLevel,
                             HttpServletResponse resp )
      throws Exception
  {
    // Prefers the session held in memory by the accessor, so its current state is exported; the
    // stored copy is loaded only when the accessor has none.
    Session session = baseservice.getSessionAccessor().getSession( sessionId );
    if( session == null )
      session = sessiondao.loadbySessionID( sessionId );
    if( session == null )
      throw new Exception( "Session nicht existiert!" );

    // Synchronizes on the object the base service hands out for this session id, so the index
    // rewrite and serialization below do not interleave with other code locking on the same
    // object.
    synchronized( baseservice.getSemaphore( session.getId() ) )
    {
      doExport( session, compressionFormat, compressionLevel, resp );
    }
  }

  /**
   * Writes four length-prefixed blocks to the response in this order: encrypted compressed session
   * JSON, encrypted key, encrypted IV (length 0 and no bytes when the cipher has no IV), meta
   * JSON. retrieveSession reads them back in the same order, so any change here must be mirrored
   * there. Document indices are rewritten on the passed session, which is why exportSession holds
   * the lock around this call.
   */
  public void doExport( Session session, String compressionFormat, Integer compressionLevel, HttpServletResponse resp )
      throws Exception
  {
    // Stores each document's position in iteration order, e.g. three documents get 0, 1, 2;
    // sortDocs relies on these after import to restore the order.
    int index = 0;
    for( Document doc : session.getDocumentList() )
    {
      doc.setIndex( index++ );
    }

    ObjectMapper mapper = new ObjectMapper();
    // Lets beans without serializable properties be written as empty objects instead of failing
    // the export.
    mapper.configure( SerializationFeature.FAIL_ON_EMPTY_BEANS, false );

    // The key cipher yields both the data cipher and the encrypted form of its key; the same
    // object later encrypts the IV.
    SessionTransferCrypto.KeyCipher keyCipher = crypto.getKeyCipher();
    Cipher cipher = keyCipher.getCipher4Encrypt();

    // set compression mode
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DeflaterOutputStream defo;
    // The chain is serializer, compressor, cipher, byte buffer, so data is compressed before
    // encryption. With gzip any compressionLevel is ignored; otherwise a given level goes to a
    // Deflater, which rejects values other than 0 to 9 and -1 with IllegalArgumentException.
    if( compressionFormat != null && compressionFormat.equalsIgnoreCase( "gzip" ) )
    {
      defo = new GZIPOutputStream( new CipherOutputStream( bo, cipher ) );
    }
    else
    {
      if( compressionLevel != null )
        defo =
            new DeflaterOutputStream( new CipherOutputStream( bo, cipher ), new Deflater( compressionLevel ) );
      else
        defo = new DeflaterOutputStream( new CipherOutputStream( bo, cipher ) );
    }

    // ObjectMapper closes the target stream after writing by default, which finishes compression
    // and closes the cipher stream so its final block reaches bo before bo is read below.
    mapper.writeValue( defo, session );
    bo.flush();
    byte[] compressedEncryptedSession = bo.toByteArray();

    // Lengths are written as four big-endian bytes; a 1000-byte payload, for example, gets the
    // prefix 00 00 03 E8.
    DataOutputStream out = new DataOutputStream( resp.getOutputStream() );
    out.writeInt( compressedEncryptedSession.length );
    out.write( compressedEncryptedSession );

    byte[] encryptedkey = keyCipher.getEncryptedKey();
    // The IV is encrypted with the key cipher rather than written in plain; for a cipher without
    // an IV this stays null and only a zero length is written.
    byte[] encryptedIV =
        cipher.getIV() != null ? keyCipher.getCipher4Key().doFinal( cipher.getIV() ) : null;

    out.writeInt( encryptedkey.length );
    out.write( encryptedkey );
    out.writeInt( encryptedIV == null ? 0 : encryptedIV.length );
    if( encryptedIV != null )
      out.write( encryptedIV );

    // write Version and compressionFormat as meta infos
    String versionValue = null;
    // Import compares this string with its own version to decide whether to call migrate, so an
    // empty value is replaced by a fixed fallback.
    if( Version.getAppVersion() != null &&
        Version.getAppVersion().length() != 0 )
    {
      versionValue = Version.getAppVersion();
    }
    else
    {// Should not occur
      Log.jlog.error( "Export session: Invalid AppVersion!" );
      versionValue = "3.4.6-DEV";
    }

    Map<String, Object> metaInfo = new HashedMap();
    metaInfo.put( "insign-version", versionValue );
    // A null compressionFormat is stored as an empty string; on import that is not gzip and
    // selects the zlib inflater, matching the default DeflaterOutputStream used here.
    metaInfo.put( "compression", compressionFormat == null ? ""
                                                          : compressionFormat );
    // Keystore path and the unsalted SHA-256 of its password let the importing side pick which
    // configured keystore can decrypt the key.
    metaInfo.put( "kPath", crypto.getKeystorePath() );
    metaInfo.put( "kPwd",
                  passwordEncoder.encodePassword( crypto.getKeystorePassword(), null ) );

    String metaInfoJsonStr = mapper.writeValueAsString( metaInfo );
    byte[] metaInfoBytes = metaInfoJsonStr.getBytes();
    out.writeInt( metaInfoBytes.length );
    out.write( metaInfoBytes );
    // Closing the DataOutputStream also closes the response output stream, so nothing can be
    // written to resp after this.
    out.flush();
    out.close();
    resp.flushBuffer();
    Log.jlog.info( "Export session success: " + session.getId() );
  }

  /**
   * Looks up one non-deleted session by id and returns its mapped fields plus the document binary
   * size, created and modified times in epoch milliseconds and the running application version.
   * When the filter finds nothing, the result carries error 1 and a message instead of an
   * exception. With several hits only the first is used.
   */
  @ResponseBody
  @RequestMapping( value = { "/getSessionInfoForExport" },
                   method = { RequestMethod.GET, RequestMethod.POST },
                   consumes =
                       { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE },
                   produces = MediaType.APPLICATION_JSON_VALUE )
  @DocumentedType( value = "Hole Information einer Session",
                   publicapi = true )
  @Secured("ROLE_INSIGN_CONTROLLER")
  public JSONSessionInfo getSessionInfo(
                                         @NotEmpty @RequestParam( "sessionId" ) String sessionId,
                                         HttpServletResponse resp )
      throws Exception
  {
    // find and load sessionInfo by sessionId
    SessionSearchFilter filter = new SessionSearchFilter();
    filter.setWithoutDeleted( true );
    filter.setSessionids( Arrays.asList( sessionId ) );

    Collection<SessionInfo> sessionInfos;
    sessionInfos = sessiondao.findSessions( filter );

    JSONSessionInfo jsonInfo;
    if( sessionInfos != null && sessionInfos.size() > 0 )
    {
      SessionInfo info = sessionInfos.iterator().next();
      jsonInfo = baseservice.getDozerBeanMapper()
                                             .map( info, JSONSessionInfo.class );
      jsonInfo.setSessionSize( sessiondao.getSessionDocBinariesSize( info.getSessionid() ) );
      jsonInfo.setModifiedTimestamp( info.getModified()
                                         .getTime() );
      jsonInfo.setCreatedTimestamp( info.getCreated()
                                        .getTime() );
      jsonInfo.setInSignVersion( Version.getAppVersion() );
      jsonInfo.setError( 0 );
    }
    else
    {
      jsonInfo = new JSONSessionInfo();
      jsonInfo.setError( 1 );
      jsonInfo.setMessage( "Session nicht gefunden! Session-Id:" + sessionId );
    }

    return jsonInfo;
  }

  /**
   * Reads the whole request body into memory, rebuilds the session via retrieveSession and saves
   * it; because dbid values are cleared first, the save stores the data as new records. Format or
   * decryption errors propagate to handleExceptions.
   */
  @ResponseBody
  @RequestMapping( value = { "/importSession" },
                   method = { RequestMethod.GET, RequestMethod.POST },
                   consumes = { MediaType.APPLICATION_OCTET_STREAM_VALUE },
                   produces = MediaType.APPLICATION_JSON_VALUE )
  @DocumentedType( value = "Importiert eine Session durch Request mit einem InputStream eines Bytearrays als Request-Body.",
                   publicapi = true )
  @Secured("ROLE_INSIGN_CONTROLLER")
  public JSONSessionResult importSession( InputStream inputStream )
      throws Exception
  {
    JSONSessionResult result = new JSONSessionResult();
    Session session = retrieveSession( IOUtils.toByteArray( inputStream ) );
    sessiondao.save( session );
    Log.jlog.info( "Import session success: " + session.getId() );
    result.setError( 0 );
    result.setMessage( "Import session success: " + session.getId() );
    result.setSessionid( session.getId() );
    return result;
  }

  /**
   * Liest eine exportierte Session aus dem Byte-Array, entschlüsselt und dekomprimiert sie.
   *
   * @param data byte Array enthält exportierte Session
   * @return die importierte Session
   *
   * @throws Exception
   */
  private Session retrieveSession( byte[] data )
      throws Exception
  {
    // An empty body is rejected before any parsing; from here on, readBlock guards every offset.
    if( data == null || data.length == 0 )
      throw new Exception( "Input for importing session is empty!" );

    // from is the running read offset; each block is a length decoded by byte2Int followed by that
    // many bytes, as written by doExport.
    int from = 0;
    // sessions data
    int sessionSize = byte2Int( readBlock( data, from, INT_LENGTH ) );
    from += INT_LENGTH;
    byte[] sessionData = readBlock( data, from, sessionSize );
    from += sessionSize;
    // encrypted key
    int encryptKeySize =
        byte2Int( readBlock( data, from, INT_LENGTH ) );
    from += INT_LENGTH;
    byte[] encryptedKey = readBlock( data, from, encryptKeySize );
    from += encryptKeySize;
    // encrypted IV
    int encryptedIVSize =
        byte2Int( readBlock( data, from, INT_LENGTH ) );
    from += INT_LENGTH;
    // Length 0 means no IV was exported; a negative length is rejected right after, since
    // readBlock is not called for it here.
    byte[] encryptedIV = encryptedIVSize > 0
        ? readBlock( data, from, encryptedIVSize )
        : null;
    if( encryptedIVSize < 0 )
      throw new Exception( "Input for importing session is invalid!" );
    // After the IV, the meta block's own length prefix is skipped and all remaining bytes are
    // taken as meta JSON; if fewer than four bytes remain, the size turns negative and readBlock
    // throws.
    from += encryptedIVSize;
    // meta info json string
    byte[] metaInfo =
        readBlock( data, from + INT_LENGTH, data.length - from - INT_LENGTH );

    ObjectMapper mapper = new ObjectMapper();
    mapper.configure( SerializationFeature.FAIL_ON_EMPTY_BEANS, false );
    // Tolerates fields in the imported JSON that the current Session class does not know.
    mapper.configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false );

    Map<String, Object> map = mapper.readValue( metaInfo, Map.class );
    String insignVersion = (String)map.get( "insign-version" );
    // A missing compression entry becomes null and selects the zlib inflater below, the same as an
    // empty string.
    String compressionFormat = map.get( "compression" ) != null
        ? map.get( "compression" )
           .toString()
        : null;
    String kPath = map.get( "kPath" )
                      .toString();
    String kPwd = map.get( "kPwd" )
                     .toString();

    Cipher cipher = null;

    // first, try with own cert and password
    if( crypto.getKeystorePath()
              .equals( kPath ) &&
        passwordEncoder.encodePassword( crypto.getKeystorePassword(), null )
                       .equals( kPwd ) )
    {
      // The own keystore matched by path and password hash, so nulls are passed for keystore path
      // and passwords, while the loop below passes the matching entry's values.
      cipher = crypto.getDecryptCipher( encryptedKey, encryptedIV, null, null,
                                        null );
    }
    else
    {
      // Each non-default configured keystore is checked by path and password hash; the loop does
      // not stop at a match, so when several entries match, the last one's cipher is used.
      for( SessionTransferCrypto.TransferCryptoProperty cryptoProperty : crypto.getEncryptionProperties() )
      {
        // session was encrypted with another configured certificate
        if( !cryptoProperty.isDefault() &&
            cryptoProperty.getKeystorePath()
                          .equals( kPath ) &&
            passwordEncoder.encodePassword( cryptoProperty.getKeystorePassword(), null )
                           .equals( kPwd ) )
        {
          cipher =
              crypto.getDecryptCipher( encryptedKey, encryptedIV,
                                       cryptoProperty.getKeystorePath(),
                                       cryptoProperty.getKeystorePassword(),
                                       cryptoProperty.getPrivatekeyPassword() );
        }
      }
    }

    // Without a matching keystore the key cannot be decrypted, so import stops here.
    if( cipher == null )
      throw new Exception( "Beim Auslesen von Session kann kein passendes Zertifikat bzw. Passwort für Entschlüsselung gefunden werden!" );

    // Restore decrypted and decompressed sessions object from bytes
    InputStream inputStream = new ByteArrayInputStream( sessionData );
    // Reverses the export chain: the cipher stream decrypts, then gzip or zlib inflation runs,
    // chosen by the exported compression value.
    InflaterInputStream inflaterInputStream;

    // set decompression mode
    if( compressionFormat != null &&
        compressionFormat.equalsIgnoreCase( "gzip" ) )
    {
      inflaterInputStream =
          new GZIPInputStream( new CipherInputStream( inputStream, cipher ) );
    }
    else
    {
      inflaterInputStream =
          new InflaterInputStream( new CipherInputStream( inputStream, cipher ) );
    }
    
    // Parsed into a generic map rather than Session so that migrate and resetDbid work on the raw
    // tree before binding.
    Map<String, Object> sessionJson = mapper.readValue( inflaterInputStream, Map.class );
    inflaterInputStream.close();
    
    // migrate runs only when the exported version string differs from the running one.
    if( !insignVersion.equals( Version.getAppVersion() ) )
    {
      sessionJson = migrate( sessionJson, insignVersion, Version.getAppVersion() );
    }
    
    resetDbid( sessionJson ); // set DBID for all nodes to null
    // Binding happens after the dbid reset, so the reached entities carry a null id.
    Session session = mapper.convertValue( sessionJson, Session.class );

    // Sort session document by exported index
    sortDocs( session );

    return session;

  }

  /**
   * Loads the stored session, merges additionalValues, copies the request's non-null config fields
   * into the mutable session config, and saves.
   */
  @ResponseBody
  @RequestMapping(value = {"/reconfigureSession"},
                  method = {RequestMethod.GET, RequestMethod.POST},
                  consumes = {MediaType.APPLICATION_JSON_VALUE},
                  produces = "application/json")
  @DocumentedType(value = "Eine Session erneut konfigurieren",
                  publicapi = true)
  @Secured("ROLE_INSIGN_CONTROLLER")
  public JSONResult reconfigureSession(final @RequestParam(value = "sessionId")
                                       String sessionId,
                                       final @RequestBody
                                       JSONConfigureSession configure)
    throws Exception
  {
    JSONResult result = new JSONBasicResult();
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                     false);
    Session session = sessiondao.loadbySessionID(sessionId);
    // additionalValues is stored as a JSON string. Stored keys are kept and request keys overwrite
    // equal ones: stored {a:1,b:2} plus request {b:3} becomes {a:1,b:3}. With nothing stored, the
    // request map is written as is.
    if (configure.getAdditionalValues() != null)
    {
      Map additionalValues = null;
      if (session.getSessionConfigMutable()
                 .getAdditionalValues() != null)
      {
        additionalValues =
            mapper.readValue(session.getSessionConfigMutable()
                                    .getAdditionalValues(), Map.class);
      }
      if (additionalValues != null)
        additionalValues.putAll(configure.getAdditionalValues());
      session.getSessionConfigMutable()
             .setAdditionalValues(mapper.writeValueAsString(additionalValues != null
                                                            ? additionalValues
                                                            : configure.getAdditionalValues()));
    }
    // additionalValues is excluded because it was merged above and copying it would replace the
    // merged string; null request fields leave existing config values unchanged.
    BeanUtilsExt.copyPropertiesIgnoreNull(configure,
                                          session.getSessionConfigMutable(),
                                          new String[]{"additionalValues"});
    sessiondao.save(session);
    Log.jlog.info("Successfully reconfigured Session: " + session.getId());
    result.setError(0);
    return result;
  }

  /**
   * Migriert die Session-Daten von der exportierten auf die aktuelle Version.
   *
   * @param sessionJson Session-Daten
   * @param oldVersion Version beim Export
   * @param newVersion aktuelle Version
   * @return die migrierten Session-Daten
   */
  private Map<String, Object> migrate( Map sessionJson, String oldVersion, String newVersion )
  {
    // do data migration here
    return sessionJson;
  }

  /**
   * Dokumente einer Session in der Reihenfolge-Index sortieren. Der Index muss vor dem Export der Session gespeichert werden
   *
   * @param session die importierte Session
   */
  private void sortDocs( Session session )
  {
    // The set is copied into a list because sorting needs a List; the index values come from
    // doExport.
    List<Document> docList = new ArrayList<>( session.getDocumentList() );
    Collections.sort( docList, new Comparator<Document>()
                      {
                        @Override
                        public int compare( Document o1, Document o2 )
                        {
                          // Ascending by index, e.g. indices 2, 0, 1 sort to 0, 1, 2.
                          return o1.getIndex() - o2.getIndex();
                        }
                      } );
    // LinkedHashSet keeps the sorted order when handed back as the session's document collection.
    Set<Document> docSet = new LinkedHashSet<>( docList );
    session.setDocumentList( docSet );
  }

  /**
   * Die Eigenschaft dbid bei allen map entries auf null setzen. Somit werden die Daten als neue Objekte gespeichert und bei Bedarf eine neue ID vergeben.
   *
   * @param node ein Knoten des Object-Graphen
   *
   */
  @SuppressWarnings("unchecked")
  private void resetDbid( Map<String, Object> node )
  {
    // Setting a value through Map.Entry is not a structural change, so it is allowed while
    // iterating entrySet.
    Set<Map.Entry<String, Object>> fields = node.entrySet();
    for( Map.Entry<String, Object> entry : fields )
    {
      // Descends into nested maps and into map elements of lists; other values, including lists
      // directly inside lists, are not visited.
      if( entry.getValue() instanceof Map )
      {
        resetDbid( (Map<String, Object>)entry.getValue() );
      }
      if( entry.getValue() instanceof List )
      {
        for( Object o : (List<Object>)entry.getValue() )
        {
          if( o instanceof Map )
            resetDbid( (Map<String, Object>)o );
        }
      }

      if( "dbid".equals( entry.getKey() ) )
      {
        entry.setValue( null );
      }

    }
  }

  /**
   * Returns a copy of size bytes starting at from. Comparing size with data.length - from, rather
   * than from + size with data.length, keeps int overflow out of the check for huge lengths read
   * from the input.
   */
  private static byte[] readBlock( byte[] data, int from, int size )
      throws Exception
  {
    if( from < 0 || size < 0 || from > data.length || size > data.length - from )
      throw new Exception( "Input for importing session is invalid!" );
    return Arrays.copyOfRange( data, from, from + size );
  }

  /**
   * Decodes big-endian bytes as written by DataOutputStream.writeInt: 00 00 01 02 gives 258. b[0]
   * needs no mask because the sign-extended bits shift out past bit 31. A 2-byte array is read as
   * unsigned 16 bits; any other length gives 0.
   */
  private static int byte2Int( byte[] b )
  {

    if( b.length == 4 )
    {
      return b[0] << 24 | ( b[1] & 0xff ) << 16 |
          ( b[2] & 0xff ) << 8 | ( b[3] & 0xff );

    }
    else if( b.length == 2 )
    {
      return 0 | ( b[0] & 0xff ) << 8 | ( b[1] & 0xff );

    }
    return 0;
  }

  /**
   * Routes every exception thrown by this controller's endpoints to the base service, which writes
   * the error response.
   */
  @ExceptionHandler(Exception.class)
  public void handleExceptions( HttpServletRequest request,
                                HttpServletResponse response, Exception exp )
      throws JsonGenerationException, JsonMappingException, IOException
  {
    getBaseservice().handleExceptions( request, response, exp );
  }

  public void setBaseservice( InSignBaseService baseservice )
  {
    this.baseservice = baseservice;
  }

  public InSignBaseService getBaseservice()
  {
    return baseservice;
  }

  public void setSessiondao( ISessionDAO sessiondao )
  {
    this.sessiondao = sessiondao;
  }

  public ISessionDAO getSessiondao()
  {
    return sessiondao;
  }

}
