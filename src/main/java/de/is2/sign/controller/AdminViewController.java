/*
 * Serves the web administration area as a Spring MVC controller under /admin, and every request
 * mapping requires the admin role, with a few also open to log-reader or syscheck roles.
 * Configuration is read, saved, reset, imported, exported and applied through AppConfiguration and
 * ConfigurationIO, while sessions are listed, zipped, deleted and purged through the session DAO
 * and the base service. Other handlers run native SQL through the EntityManager, export migration
 * and DDL scripts through DatabaseMigration, and serve or roll over log files through
 * Log4JInitListener. Further handlers emit runtime, environment and request diagnostics, and sign
 * or validate licenses. The err field is instance state: saveValues writes it and the admin page
 * reads it, so under Spring's default singleton scope all requests share it.
 */
package de.is2.sign.controller;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import de.is2.insign.ldapservices.ILDAPService;
import de.is2.messages.IS2MessageSource;
import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.Log4JInitListener;
import de.is2.sign.configuration.AppConfiguration;
import de.is2.sign.configuration.AppConfigurationData;
import de.is2.sign.configuration.BasicIO;
import de.is2.sign.configuration.ConfigurationElement;
import de.is2.sign.configuration.ConfigurationIO;
import de.is2.sign.configuration.SourcedConfigurationElement;
import de.is2.sign.dbmigration.DatabaseMigration;
import de.is2.sign.dbmigration.VersionedResource;
import de.is2.sign.engine.SignEngineException;
import de.is2.sign.features.LicensableFeatureInfo;
import de.is2.sign.license.LicenseHandlerImpl;
import de.is2.sign.license.LicenseKeyData;
import de.is2.sign.license.LicenseKeyDataForSign;
import de.is2.sign.license.LicenseMaker;
import de.is2.sign.security.SimpleCrypt;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.InSignDocumentService;
import de.is2.sign.service.ReadableDateFormatter;
import de.is2.sign.service.ReadableDateFormatterFactory;
import de.is2.sign.service.ValidationException;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.ISessionDAO;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.SessionInfo;
import de.is2.sign.service.model.SessionSearchFilter;
import de.is2.sign.service.rest.json.DocumentedType;
import de.is2.sign.service.rest.json.JSONAdmindataResult;
import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONQuerySessions;
import de.is2.sign.service.rest.json.JSONSessionInfoResult;
import de.is2.sign.service.rest.json.JSONSessionsResult;
import de.is2.sign.service.rest.json.JSONSpringMessages;
import de.is2.sign.service.rest.json.JSONUploadResult;

import java.beans.ConstructorProperties;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.time.DateUtils;
import org.hibernate.cfg.Configuration;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value = "/admin")
@SessionAttributes({"appData"})
public class AdminViewController implements PropertyReloadingWatcher {

    // Builds a new snapshot from the current appConfiguration on every direct call, so handlers
    // that call it see the configuration as it is at that moment. Because the name is listed in
    // @SessionAttributes, Spring also keeps the "appData" model attribute in the HTTP session, and
    // handler parameters annotated @ModelAttribute("appData") are bound from it.
    @ModelAttribute("appData")
    public AppConfigurationData appData() {
        return new AppConfigurationData(this.appConfiguration);
    }

    @SuppressWarnings("unchecked")
    @ResponseBody
    @RequestMapping(value = "/appdata", method = RequestMethod.GET, produces = {"application/json", "application/xml"})
    @Secured({"ROLE_INSIGN_ADMIN"})
    public JSONAdmindataResult<AppConfigurationData> getAppdata() {
        // Constructed as a raw type, which is the unchecked conversion the annotation above
        // suppresses.
        JSONAdmindataResult<AppConfigurationData> res = new JSONAdmindataResult();
        res.setAppData(this.appData());
        return res;
    }

    @RequestMapping(method = RequestMethod.GET)
    @Secured({"ROLE_INSIGN_ADMIN"})
    public String admin(final HttpServletRequest request, final ModelMap model, @RequestParam(required = false, value = "tag") String tag) throws IOException {
        // A missing or whitespace-only tag falls back to "start", so the view always receives a
        // non-empty tag.
        if (tag == null || tag.trim().equals("")) {
            tag = "start";
        }
        // err still holds the text from the last saveValues call, and it is null until a save has
        // happened.
        model.addAttribute("err", this.err);
        model.addAttribute("tag", tag);
        model.addAttribute("appData", this.appData());
        // The messages are serialized to a JSON string so the view template can embed them
        // directly as a script value.
        ObjectMapper mapper = new ObjectMapper();
        JSONSpringMessages messages = this.baseservice.messages(request);
        model.addAttribute("messages", mapper.writeValueAsString(messages.getMessages()));
        model.addAttribute("toastHideTime", this.toastHideTime);
        this.baseservice.addModelLanguage(null, model, request);
        model.addAttribute("zookeeperenabled", this.basicIO.isZookeeperEnabled());
        return "admin";
    }

    /* Liefert nur den Table, kann z.B. für AJAX verwendet werden. */
    @RequestMapping(value = "/table", method = {RequestMethod.POST, RequestMethod.GET})
    @Secured({"ROLE_INSIGN_ADMIN"})
    public String table(Model model) {
        // Only this flag is put into the model, because the table view reads its other data from
        // the session-held appData.
        model.addAttribute("zookeeperenabled", this.basicIO.isZookeeperEnabled());
        return "admintable";
    }

    @ResponseBody
    @RequestMapping(method = RequestMethod.POST, produces = {"application/json", "application/xml"})
    @Secured({"ROLE_INSIGN_ADMIN"})
    public JSONBasicResult saveValues(final HttpServletRequest request, final ModelMap model, @ModelAttribute("appData") AppConfigurationData appData) throws IOException, ValidationException {
        // The bound appData parameter is not read. savePropertyList works on appConfiguration's
        // own state and returns an error text, which is treated as success when it trims to empty,
        // so it must not be null.
        JSONBasicResult ret = new JSONBasicResult();
        this.setErr(this.getAppConfiguration().savePropertyList());
        // The property list is rebuilt after every save attempt, whether or not an error came
        // back, so later snapshots read the refreshed list.
        this.getAppConfiguration().createPropertyList();
        if (this.getErr().trim().length() == 0) {
            ret.setError(0);
            ret.setMessage("OK");
        } else {
            ret.setError(1);
            ret.setMessage(this.getErr());
        }
        return ret;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @RequestMapping(value = "/resetAll", method = RequestMethod.GET)
    @Secured({"ROLE_INSIGN_ADMIN"})
    public String resetAll(final HttpServletRequest request, @ModelAttribute("appData") AppConfigurationData appData) throws IOException, ValidationException {
        // The saved file is removed before init(), and the state init() produces is then written
        // back and the list rebuilt. The boolean from delete() is ignored, so a file that is
        // already absent is not an error.
        File props = new File(this.getAppConfiguration().getSaveFileLocation());
        props.delete();
        this.getAppConfiguration().init();
        this.getAppConfiguration().savePropertyList();
        this.getAppConfiguration().createPropertyList();
        return "redirect:/admin";
    }

    @RequestMapping(method = RequestMethod.GET, value = "/inSign_Konfiguration.properties"
        , produces = {"application/properties"})
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN"})
    public String export(final HttpServletRequest request) throws IOException {
        // Returns the saved properties file byte for byte as text, decoded with the platform
        // default charset because no charset is passed.
        return IOUtils.toString(this.getAppConfiguration().getSaveLocation().getInputStream());
    }

    @RequestMapping(method = RequestMethod.GET, value = "/inSign_complete_Konfiguration.properties"
        , produces = {"application/properties"})
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN"})
    public String exportAll(final HttpServletRequest request) throws IOException {
        // Sorts the snapshot's element list in place, which requires ConfigurationElement to be
        // Comparable, and emits one key=value line per element. Values are not escaped, so a key
        // "a.b" with value "x y" becomes the line "a.b=x y".
        AppConfigurationData data = this.appData();
        StringBuilder sb = new StringBuilder();
        Collections.sort(data.getConfigurationElement());
        for (ConfigurationElement elem : data.getConfigurationElement()) {
            sb.append(elem.getKey());
            sb.append("=");
            sb.append(elem.getValue());
            sb.append("\n");
        }
        return sb.toString();
    }

    @RequestMapping(method = RequestMethod.GET, value = "/inSign_cleaned_Konfiguration.properties"
        , produces = {"application/properties"})
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN"})
    public String exportAllCleaned(final HttpServletRequest request) throws IOException {
        AppConfigurationData data = this.appData();
        StringBuilder sb = new StringBuilder();
        Collections.sort(data.getConfigurationElement());
        for (ConfigurationElement elem : data.getConfigurationElement()) {
            // An element is kept only when its value differs from its default, its key does not
            // end in ".password" and its key does not start with "encrypted:". A key with default
            // "10" and value "10" is dropped, and so is a changed "db.password". getDefaultValue()
            // must be non-null because equals is called on it.
            if (!elem.getDefaultValue().equals(elem.getValue())
                && !elem.getKey().endsWith(".password") && !elem.getKey().startsWith("encrypted:")) {
                sb.append(elem.getKey());
                sb.append("=");
                sb.append(elem.getValue());
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    @RequestMapping(method = RequestMethod.GET, value = "/inSign_zookeeeper_Konfiguration.properties"
        , produces = {"application/properties"})
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN"})
    public String exportzookeeper(final HttpServletRequest request) throws IOException {
        StringBuilder builder = new StringBuilder();
        ArrayList<SourcedConfigurationElement> zooprops = new ArrayList<SourcedConfigurationElement>();
        // The metadata maps each key to a list of sourced elements, and only the last entry of
        // each list is inspected, so every list must be non-empty. That entry is exported only if
        // its source starts with "zoo:", compared case-insensitively.
        for (Map.Entry<String, List<SourcedConfigurationElement>> elem : this.configio.getMetaData().entrySet()) {
            List<SourcedConfigurationElement> val = elem.getValue();
            SourcedConfigurationElement cfg = val.get(val.size() - 1);
            if (cfg.getSource().toLowerCase().startsWith("zoo:")) {
                zooprops.add(cfg);
            }
        }
        // Sorting by source string groups all properties from one source together, which the
        // header logic below depends on.
        Collections.sort(zooprops, new Comparator<SourcedConfigurationElement>() {

            @Override
            public int compare(SourcedConfigurationElement o1, SourcedConfigurationElement o2) {
                return o1.getSource().compareTo(o2.getSource());
            }
        });
        // The empty start value never equals a source beginning with "zoo:", so the first property
        // always opens a "# from" header. Sources zoo:/a, zoo:/a, zoo:/b therefore yield two
        // headers, one above the two /a lines and one above the /b line.
        String lastsource = "";
        for (SourcedConfigurationElement prop : zooprops) {
            if (false == lastsource.equals(prop.getSource())) {
                lastsource = prop.getSource();
                builder.append("\n\n# from " + lastsource + "\n");
            }
            builder.append(prop.getKey() + "=" + prop.getValue() + "\n");
        }
        return builder.toString();
    }

    @RequestMapping(value = "/ldapsetup")
    @Secured({"ROLE_INSIGN_ADMIN"})
    public String ldapsetup(Model model, HttpServletRequest request) throws IOException {
        // ldapservice is injected with required=false, so this handler depends on an LDAP service
        // bean being present.
        model.addAttribute("result", this.ldapservice.setUP());
        return "ldapsetup";
    }

    @RequestMapping(value = "/uploadbinary/{propkey}", method = RequestMethod.POST, consumes = {"multipart/form-data", "application/octet-stream"})
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_INSIGN_ADMIN"})
    public
    @ResponseBody
    Map importbinary(HttpServletRequest request, HttpServletResponse response,
                     @RequestParam(required = false) MultipartFile file,
                     InputStream stream,
                     @PathVariable String propkey) throws Exception {
        HashMap<String, Object> result = new HashMap<String, Object>();
        // The upload lands next to the saved configuration file, named after the path key and the
        // current second. Key "logo" gives "logo-yyyy-MM-dd-HH-mm-ss.uploadedfile" with the
        // pattern filled in, and two uploads for the same key within one second target the same
        // name.
        File savedir = this.getAppConfiguration().getSaveLocation().getFile().getParentFile();
        File savefile = new File(savedir, propkey + "-" +
            new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + ".uploadedfile");
        // propkey comes straight from the URL, so the resolved target is checked against the save
        // folder before anything is written, and a name that resolves elsewhere returns the error
        // map without writing.
        if (!isInsideFolder(savedir, savefile)) {
            result.put("error", "Error: File for [" + propkey + "] not uploaded!");
            return result;
        }
        // A multipart file takes precedence over the raw request stream. Either way the JSON map
        // carries ok=1 and the absolute path, or an error entry.
        if (file != null) {
            file.transferTo(savefile);
            result.put("ok", 1);
            result.put("path", savefile.getAbsolutePath());
        } else if (stream != null) {
            FileOutputStream fos = new FileOutputStream(savefile);
            IOUtils.copy(stream, fos);
            fos.close();
            result.put("ok", 1);
            result.put("path", savefile.getAbsolutePath());
        } else {
            result.put("error", "Error: File for [" + propkey + "] not uploaded!");
        }
        return result;
    }

    // Canonical paths resolve ".." segments and symbolic links before comparing, and a null folder
    // means the working directory. The separator is appended so that "/data/cfg2/x" does not count
    // as inside "/data/cfg", because the required prefix is "/data/cfg/".
    private static boolean isInsideFolder(File folder, File candidate) throws IOException {
        String base = (folder != null ? folder : new File(".")).getCanonicalPath();
        String path = candidate.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    // Four handlers share /import and differ only in consumes and produces, so Spring picks one by
    // the request's Content-Type and Accept headers.
    @RequestMapping(value = "/import", method = RequestMethod.POST, consumes = "multipart/form-data"
        , produces = "text/html")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_INSIGN_ADMIN"})
    public
    @ResponseBody
    String importConfigMultipart(HttpServletRequest request, HttpServletResponse response, @RequestParam MultipartFile file) throws IOException {
        // Overwrites the file at savedFilePath with the upload as is. Nothing is parsed or applied
        // here, and the JSON-shaped reply is sent as text/html.
        String filePath = this.getAppConfiguration().savedFilePath();
        File dest = new File(filePath);
        file.transferTo(dest);
        return "{\"success\":\"Dokument erfolgreich empfangen\"}";
    }

    @RequestMapping(value = "/importie", method = RequestMethod.POST, consumes = "multipart/form-data"
        , produces = "text/html")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_INSIGN_ADMIN"})
    public
    @ResponseBody
    String importConfigMultipartIe(HttpServletRequest request, @RequestParam MultipartFile file) throws IOException {
        // Same behavior as the multipart /import handler, exposed on a separate path.
        String filePath = this.getAppConfiguration().savedFilePath();
        File dest = new File(filePath);
        file.transferTo(dest);
        return "{\"success\":\"Dokument erfolgreich empfangen\"}";
    }

    // JSON variant of the multipart import. Success and message carry the same localized
    // "upload.success" text, and error is 0.
    @RequestMapping(value = "/import", method = RequestMethod.POST, consumes = "multipart/form-data"
        , produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_INSIGN_ADMIN"})
    public
    @ResponseBody
    JSONUploadResult importConfigMultipart(HttpServletRequest request, @RequestParam MultipartFile file) throws IOException {
        JSONUploadResult ret = new JSONUploadResult();
        String filePath = this.getAppConfiguration().savedFilePath();
        File dest = new File(filePath);
        file.transferTo(dest);
        ret.setSuccess(is2MessageSource.getMessage("upload.success", request));
        ret.setMessage(is2MessageSource.getMessage("upload.success", request));
        ret.setError(0);
        return ret;
    }

    @RequestMapping(value = "/import", method = RequestMethod.POST, consumes = "application/octet-stream"
        , produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_INSIGN_ADMIN"})
    public
    @ResponseBody
    JSONUploadResult importConfigOctet(HttpServletRequest request, InputStream stream) throws IOException {
        // Copies the raw request body over the configuration file and closes it in finally. If the
        // copy throws, the stream is still closed, the exception propagates and the file may be
        // left partly written.
        JSONUploadResult ret = new JSONUploadResult();
        String filePath = this.getAppConfiguration().savedFilePath();
        File dest = new File(filePath);
        FileOutputStream output = new FileOutputStream(dest);
        try {
            IOUtils.copy(stream, output);
            ret.setSuccess(is2MessageSource.getMessage("upload.success", request));
            ret.setMessage(is2MessageSource.getMessage("upload.success", request));
            ret.setError(0);
            return ret;
        } finally {
            if (Collections.singletonList(output).get(0) != null) {
                output.close();
            }
        }
    }

    @RequestMapping(value = "/import", method = RequestMethod.POST, consumes = "application/octet-stream"
        , produces = "text/html")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_INSIGN_ADMIN"})
    public
    @ResponseBody
    String importConfigOctet(HttpServletRequest request, HttpServletResponse response, InputStream stream) throws IOException {
        // text/html counterpart of the octet-stream import, answering with the same JSON-shaped
        // string as the multipart variant.
        String filePath = this.getAppConfiguration().savedFilePath();
        File dest = new File(filePath);
        FileOutputStream output = new FileOutputStream(dest);
        try {
            IOUtils.copy(stream, output);
            return "{\"success\":\"Dokument erfolgreich empfangen\"}";
        } finally {
            if (Collections.singletonList(output).get(0) != null) {
                output.close();
            }
        }
    }

    @RequestMapping(value = "/apply", method = {RequestMethod.GET, RequestMethod.POST}, produces = "application/json")
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN"})
    public JSONBasicResult apply(final HttpServletRequest request) throws Exception {
        // Delegates to AppConfiguration.apply(). Any exception propagates to the exception
        // handler, so a returned result always has error 0.
        JSONBasicResult ret = new JSONBasicResult();
        this.getAppConfiguration().apply();
        ret.setError(0);
        ret.setMessage("OK");
        return ret;
    }

    // Server-Admin: Extract
    @RequestMapping(value = "/extract", method = RequestMethod.GET)
    @Secured({"ROLE_INSIGN_ADMIN"})
    public String extract(ModelMap model, HttpServletRequest request,
                          @RequestParam(value = "startdate", required = false) String startdate,
                          @RequestParam(value = "enddate", required = false) String enddate,
                          @RequestParam(value = "userfilter", required = false) String userfilter)
        throws JsonProcessingException {
        // Prepares the extract page only: it normalizes the optional date filters and echoes them
        // back to the view without querying sessions.
        JSONSpringMessages messages = this.baseservice.messages(request);
        ObjectMapper mapper = new ObjectMapper();
        model.addAttribute("messages", mapper.writeValueAsString(messages.getMessages()));
        // "dd.MM.yy" is tried first. Because SimpleDateFormat reads a year with more than two
        // digits literally even under "yy", it already accepts both "01.02.23" and "01.02.2023",
        // and the second format is reached only when the first fails. A date that neither parses
        // stays null and is shown as an empty field.
        SimpleDateFormat[] formats = {new SimpleDateFormat("dd.MM.yy"), new SimpleDateFormat("dd.MM.yyyy")};
        Date start = null;
        if (startdate != null && startdate.trim().length() > 0) {
            for (SimpleDateFormat format : formats) {
                try {
                    start = format.parse(startdate);
                } catch (ParseException e) {
                }
                if (start != null) {
                    break;
                }
            }
        }
        Date end = null;
        if (enddate != null && enddate.trim().length() > 0) {
            for (SimpleDateFormat format : formats) {
                try {
                    end = format.parse(enddate);
                } catch (ParseException e) {
                }
                if (end != null) {
                    break;
                }
            }
        }
        // Parsed dates are echoed back in the four-digit form, so "1.2.23" comes back as
        // "01.02.2023".
        model.put("startdate", start != null ? formats[1].format(start) : "");
        model.put("enddate", end != null ? formats[1].format(end) : "");
        model.put("userfilter", userfilter);
        this.baseservice.addModelLanguage(null, model, request);
        return "extract";
    }
    // Admin stuff: EnDe
    @RequestMapping(value = "/encrypt", produces = "text/html")
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN"})
    public String encryptform() {
        // Minimal HTML form whose relative action resolves against /admin/encrypt to
        // /admin/encrypt/value, the handler below.
        return "<html><form action='encrypt/value' method='post'><input name='value'/><input type='submit'/></form></html>";
    }

    @RequestMapping(value = "/encrypt/value", produces = "text/plain")
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN"})
    public String encrypt(HttpServletRequest request, @RequestParam("value") String value) {
        // Returns the SimpleCrypt encryption of the submitted value as plain text.
        return SimpleCrypt.encrypt(value);
    }

    // Admin stuff: get session list
    @DocumentedType(value = "Liste aller Vorgänge für Admin")
    @ResponseBody
    @RequestMapping(value = "/sessions", method = {RequestMethod.GET, RequestMethod.POST}, produces = {"application/json", "application/xml"})
    @SuppressWarnings("unchecked")
    @Secured({"ROLE_INSIGN_ADMIN"})
    public JSONSessionsResult getSessions(@RequestBody JSONQuerySessions query, Locale locale) throws Exception {
        JSONSessionsResult ret = new JSONSessionsResult();
        // Sessions from the in-memory store and from the database are collected into a map keyed
        // by session id, with the database entry taking the key when both exist.
        Collection<SessionInfo> storelist = this.baseservice.getSessionAccessor().getSessionStore().createAndGetSessionInfoListForAllUser();
        HashMap<String, SessionInfo> adminlist = new HashMap<>();
        for (SessionInfo elem : storelist) {
            adminlist.put(elem.getSessionid(), elem);
        }
        Collection<SessionInfo> dblist = this.getFilteredSessionsList(query);
        for (SessionInfo elem : dblist) {
            adminlist.put(elem.getSessionid(), elem);
        }
        ret.setSessions(new LinkedList<JSONSessionInfoResult>());
        // The readable formatter is created with the current time as its reference, and each entry
        // is formatted against a fresh "now".
        ReadableDateFormatter humanformatter = this.readableDateFormatterFactory.create(new Date());
        // Date and time patterns come from locale-specific message keys and are rendered in the
        // configured advisor time zone, so clients get both readable text and raw epoch
        // milliseconds.
        SimpleDateFormat dateformat = new SimpleDateFormat(this.messageSource.getMessage("vorgangsliste.dateformat", null, locale));
        SimpleDateFormat timeformat = new SimpleDateFormat(this.messageSource.getMessage("vorgangsliste.timeformat", null, locale));
        dateformat.setTimeZone(TimeZone.getTimeZone(this.beraterTimezone));
        timeformat.setTimeZone(TimeZone.getTimeZone(this.beraterTimezone));
        for (SessionInfo elem : dblist) {
            Date now = new Date();
            // Maps one database session to its JSON form. getModified() and getCreated() must be
            // non-null because their epoch values are read.
            JSONSessionInfoResult jsonElement = this.getInSignBaseService().getDozerBeanMapper().map(elem, JSONSessionInfoResult.class);
            jsonElement.setModified(humanformatter.format(elem.getModified(), now));
            jsonElement.setCreated(humanformatter.format(elem.getCreated(), now));
            jsonElement.setModifiedTimestamp(elem.getModified().getTime());
            jsonElement.setCreatedTimestamp(elem.getCreated().getTime());
            jsonElement.setModifiedDate(dateformat.format(elem.getModified()));
            jsonElement.setModifiedTime(timeformat.format(elem.getModified()));
            jsonElement.setCreatedDate(dateformat.format(elem.getCreated()));
            jsonElement.setCreatedTime(timeformat.format(elem.getCreated()));
            jsonElement.setUser(elem.getUser());
            jsonElement.setError(0);
            ret.getSessions().add(jsonElement);
        }
        // Orders newest-modified first. With o1 at 1000 ms and o2 at 2000 ms, signum(2000 - 1000)
        // is 1, so o1 sorts after o2. The float from signum is only ever -1, 0 or 1 before the int
        // cast.
        Collections.sort(ret.getSessions(), new Comparator<JSONSessionInfoResult>() {

            @Override
            public int compare(JSONSessionInfoResult o1, JSONSessionInfoResult o2) {
                float time = Math.signum(o2.getModifiedTimestamp().longValue() - o1.getModifiedTimestamp().longValue());
                return (int) time;
            }
        });
        ret.setError(0);
        ret.setMessage("OK");
        // The result passes through the base service's validate before it is returned, so a
        // ValidationException from it stops the response.
        this.getInSignBaseService().validate(ret);
        return ret;
    }

    // Turns the query's optional "dd.MM.yyyy" strings into an inclusive day range. The start
    // becomes 00:00:00.000 of its day, and the end becomes the next midnight minus 1 ms, which is
    // 23:59:59.999 of the given day. An unparsable string throws ParseException, and blank or null
    // values leave that bound null.
    public Collection<SessionInfo> getFilteredSessionsList(JSONQuerySessions query) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        Date start = query.getStartdate() != null && query.getStartdate().trim().length() > 0 ? DateUtils.truncate(format.parse(query.getStartdate()), Calendar.DATE) : null;
        Date end = query.getEnddate() != null && query.getEnddate().trim().length() > 0 ? DateUtils.addMilliseconds(DateUtils.ceiling(format.parse(query.getEnddate()), Calendar.DATE), -1) : null;
        SessionSearchFilter filter = new SessionSearchFilter(false, false, false, null, null, end, start, query.getUserid(), true, false, null);
        Collection<SessionInfo> list = this.getSessiondao().findSessions(filter);
        return list;
    }

    @DocumentedType(value = "Dokumente löschen")
    @ResponseBody
    @RequestMapping(value = "/deletesession", method = {RequestMethod.POST, RequestMethod.GET}, produces = {"application/json"})
    @Secured({"ROLE_INSIGN_ADMIN"})
    public void deleteSessions(@RequestParam("id") String sessionid, @RequestParam("user") String user) {
        // Passes the session id and owning user straight to the DAO and sends no body back.
        this.sessiondao.deleteSession(sessionid, user);
    }

    @DocumentedType(value = "Dokumente extrahieren")
    @ResponseBody
    @RequestMapping(value = "/extractsession", method = {RequestMethod.POST, RequestMethod.GET})
    @Secured({"ROLE_INSIGN_ADMIN"})
    public void loadSessionsAndGenerateSignedDocuments(HttpServletResponse resp, @RequestParam("id") String sessionid) throws IOException, SignEngineException {
        // Builds a zip in memory with every document of the session written twice, once under
        // "including-biodata/" and once under "no-biodata/". Two documents with the same display
        // name yield the same entry name, and putNextEntry then throws a ZipException.
        Session session = this.getBaseservice().getSessionAccessor().loadSession(sessionid, null, null);
        Collection<Document> docs = session.getDocumentList();
        resp.setContentType("application/zip");
        ByteArrayOutputStream zipbos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(zipbos);
        for (Document doc : docs) {
            for (boolean bio : new boolean[]{true, false}) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The last argument is always false, and only the biodata flag varies between the
                // two passes.
                this.getDocumentService().writeProcessedDocument(bos, session, doc, bio, false);
                bos.close();
                String filename = doc.getDisplayNameWithExtension();
                ZipEntry entry = new ZipEntry((bio ? "including-biodata/" : "no-biodata/") + filename);
                byte[] ba = bos.toByteArray();

                zos.putNextEntry(entry);
                zos.write(ba);
                zos.closeEntry();
            }
        }
        // The zip stream is closed before the size is read, so the central directory is already
        // included in zipbos and the Content-Length matches the bytes sent.
        zos.close();
        zipbos.close();
        resp.setContentLength(zipbos.size());
        // The download name combines the session's user and transaction number.
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + "insign-extract-" + session.getUser() + "-" + session.getTransaktionsnummer() + ".zip" + "\"");
        IOUtils.write(zipbos.toByteArray(), resp.getOutputStream());
    }

    @RequestMapping(value = "/executeSQL", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Secured({"ROLE_INSIGN_ADMIN"})
    public List<String[]> executeSQL(final HttpServletRequest request, @RequestParam("statement") String statement) {
        // Blank input returns null. Otherwise the text is split purely textually on ";", so a
        // semicolon inside a quoted literal also ends a statement, and the statements run in order
        // inside the transaction the annotation requests.
        if (statement != null && statement.trim().length() > 0) {
            String[] statements = statement.split(";");
            List<String[]> result = new ArrayList<String[]>();
            for (String singlestatement : statements) {
                this.executeSQL(result, singlestatement);
            }
            return result;
        }
        return null;
    }

    // Appends rows to the shared result list in place. A statement that starts with "select" after
    // trimming, in any case, adds a header row holding the statement followed by one row per
    // result, and any other statement runs as an update. So "update t set a=1" touching 3 rows
    // adds ["update t set a=1", "3 rows affected"], and a query starting with "with" is sent to
    // executeUpdate.
    public void executeSQL(List<String[]> result, String singlestatement) {
        if (singlestatement.trim().length() > 0) {
            Query query = this.em.createNativeQuery(singlestatement);
            if (!singlestatement.trim().toLowerCase().startsWith("select")) {
                int rows = query.executeUpdate();
                result.add(new String[]{singlestatement, rows + " rows affected"});
            } else {
                @SuppressWarnings("unchecked")
                List<?> resultlist = query.getResultList();
                result.add(new String[]{singlestatement});
                for (Object resrow : resultlist) {
                    List<String> res = new ArrayList<String>();
                    // A multi-column row comes back as Object[], and each cell is stringified with
                    // SQL NULL shown as "null". A single-column row is a plain object and becomes
                    // a one-cell row.
                    if (resrow.getClass().isArray()) {
                        for (Object resdata : (Object[]) resrow) {
                            res.add(resdata == null ? "null" : resdata.toString());
                        }
                    } else {
                        res.add(resrow.toString());
                    }
                    result.add(res.toArray(new String[]{}));
                }
            }
        }
    }

    // Hard-Delete aller als gelöscht markierten Sessions
    @DocumentedType(value = "Als gelöscht markierte Sessions ALLER user endgültig löschen. Kann nur vom Admin ausgelöst werden.")
    @RequestMapping(value = "/cleanupdb", method = {RequestMethod.POST, RequestMethod.GET, RequestMethod.DELETE}, produces = "text/plain")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN"})
    public void cleanUpDB(@RequestParam(value = "sessionid", required = false) String sessionid) {
        // Delegates to the DAO's hard delete of every session already marked as deleted, for all
        // users.
        this.getBaseservice().getSessionAccessor().getSessiondao().deleteMarkedSessions();
    }

    // Hard-Delete aller älteren als anzahltage Sessions
    @DocumentedType(value = "Alle Sessions älter als n Tage ALLER user endgültig löschen. Kann nur vom Admin ausgelöst werden.")
    @RequestMapping(value = "/cleanupoldsessions", method = {RequestMethod.POST, RequestMethod.GET, RequestMethod.DELETE}, produces = "text/plain;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN"})
    public String cleanUpDBOld(@RequestParam(value = "ageindays", required = true) Integer ageindays) {
        if (ageindays == null) {
            return "Alter in Tagen muss angegeben werden!";
        }
        // The DAO returns how many sessions older than the given number of days it removed, and
        // the count is reported back as text.
        int num = this.getBaseservice().getSessionAccessor().getSessiondao().deleteOldSessions(ageindays);
        return num + " Datensätze wurden entfernt!";
    }

    @ResponseBody
    @RequestMapping(value = "/logreader", method = RequestMethod.GET, produces = "text/plain;charset=UTF-8")
    @Secured({"ROLE_INSIGN_ADMIN", "ROLE_INSIGN_LOGREADER"})
    @ResponseStatus(HttpStatus.OK)
    public byte[] logreader(@RequestParam("logfile") String logpath) throws Exception {
        // Only the exact short names offered by getFilesShort are accepted, and the full path is
        // looked up at the same index in getFilesFull. No path from the request is ever opened
        // directly.
        List<String> shortList = Arrays.asList(getFilesShort());
        if (!shortList.contains(logpath)) {
            return "Invalid Filename".getBytes("UTF-8"); // nicht einer der angebotenen Dateinamen
        }
        int idx = shortList.indexOf(logpath);
        File logfile = new File(getFilesFull()[idx]);
        if (logfile.exists() && logfile.canRead()) {
            // The whole log file is loaded into memory and returned as UTF-8 text.
            return FileUtils.readFileToByteArray(logfile);
        } else {
            return ("Cannot read file " + logfile.getAbsolutePath()).getBytes("UTF-8");
        }
    }

    @RequestMapping(value = "/logrollover", method = RequestMethod.GET)
    @Secured({"ROLE_INSIGN_ADMIN", "ROLE_INSIGN_LOGREADER"})
    @ResponseStatus(HttpStatus.OK)
    public void logrollover(@RequestParam("logfile") String logpath) {
        // Unknown names are ignored silently. Index 0 ("debug.log") rolls the debug log and index
        // 1 ("error.log") rolls the error log.
        if (!Arrays.asList(getFilesShort()).contains(logpath)) {
            return;
        }
        if (this.getFilesShort()[0].equals(logpath)) {
            log4JInitListener.rollOverDebugLog();
        }
        if (this.getFilesShort()[1].equals(logpath)) {
            log4JInitListener.rollOverErrorLog();
        }
    }

    @RequestMapping(value = "/logs", method = RequestMethod.GET)
    @Secured({"ROLE_INSIGN_ADMIN", "ROLE_INSIGN_LOGREADER"})
    public String generate(final HttpServletRequest request, final ModelMap model) {
        File folder = new File(".");

        getFilesShort();
        ArrayList<LogFileEntry> ret = new ArrayList<LogFileEntry>();

        // Walks the two parallel name arrays by index. A readable file gets its modification date
        // and size, and any other file gets "- not readable", a null date and size 0.
        for (int i = 0; i < getFilesShort().length; i++) {
            String fileshort = getFilesShort()[i];
            String filefull = getFilesFull()[i];
            File fileOrg = new File(filefull);
            if (fileOrg.exists() && fileOrg.canRead()) {
                ret.add(new LogFileEntry(fileshort, new Date(fileOrg.lastModified()), Long.valueOf(fileOrg.length())));
            } else {
                ret.add(new LogFileEntry(fileshort + " - not readable", null, 0L));
            }
        }
        model.addAttribute("logs", ret);
        this.baseservice.addModelLanguage(null, model, request);
        return "logs";
    }

    @DocumentedType(value = "Liefert RuntimeMXBean Systeminformationen")
    @RequestMapping(value = "/runtimemx", method = RequestMethod.GET, produces = {"text/plain"})
    @Secured({"ROLE_INSIGN_ADMIN"})
    @ResponseBody
    public String uptime() throws JsonProcessingException {
        // The mix-in makes Jackson skip the bootClassPath property when serializing the platform's
        // RuntimeMXBean.
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        mapper.addMixIn(RuntimeMXBean.class, RuntimeMXBeanMixIn.class);
        return mapper.writeValueAsString(ManagementFactory.getRuntimeMXBean());
    }

    @DocumentedType(value = "Liefert Environment Systeminformationen")
    @RequestMapping(value = "/environment", method = RequestMethod.GET, produces = {"text/plain"})
    @Secured({"ROLE_INSIGN_ADMIN"})
    @ResponseBody
    public String environment() throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Dumps every environment variable of the server process as indented JSON.
        return mapper.writeValueAsString(System.getenv());
    }

    @DocumentedType(value = "Echo the incoming request for proxy diagnostics")
    @RequestMapping(value = "/echo", method = RequestMethod.GET, produces = {"text/plain"})
    @Secured({"ROLE_INSIGN_ADMIN"})
    @ResponseBody
    public String echo(final HttpServletRequest req) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        // Attaching the filter mix-in to Object puts @JsonFilter("myfilter") on every type, so the
        // whitelist applies to the request and to nested values such as cookies and locale. Any
        // property not listed is dropped at every level.
        mapper.addMixIn(Object.class, PropertyFilterMixIn.class);
        // Empty-bean and self-reference failures are disabled because filtered nested objects may
        // end up with no properties, and request objects can point back to themselves.
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        mapper.disable(SerializationFeature.FAIL_ON_SELF_REFERENCES);
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        SimpleBeanPropertyFilter theFilter = SimpleBeanPropertyFilter.filterOutAllExcept(new String[] {
            "remoteAddr",
            "remoteHost",
            "remotePort",
            "remoteUser",
            "localAddr",
            "localHost",
            "localPort",
            "localUser",
            "requestURL",
            "requestURI",
            "authType",
            "cookies",
            "contentLength",
            "contentType",
            "locale",
            "method",
            "parameterMap",
            "pathInfo",
            "scheme",
            "serverName",
            "serverPort",
            "servletPath",
            "queryString",
            "contextPath",
        });
        FilterProvider filters = new SimpleFilterProvider().addFilter("myfilter", theFilter);
        StringBuilder out = new StringBuilder();
        out.append(mapper.writer(filters).writeValueAsString(req));
        // Headers go into a map with only the first value per name from getHeader, and a second
        // plain mapper prints them without the whitelist filter.
        HashMap<String, String> values = new HashMap<>();
        Enumeration<String> names = req.getHeaderNames();
        while (names.hasMoreElements()) {
            String elem = names.nextElement();
            values.put(elem, req.getHeader(elem));
        }
        mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        out.append("\nHeaders:\n");
        out.append(mapper.writeValueAsString(values));
        return out.toString();
    }

    // Carries only the filter annotation. Its id must match the id registered with the
    // SimpleFilterProvider in echo.
    @JsonFilter("myfilter")
    class PropertyFilterMixIn {
    }

    // Java 9+ throws UnsupportedOperationException from getBootClassPath
    @JsonIgnoreProperties("bootClassPath")
    class RuntimeMXBeanMixIn {
    }

    @DocumentedType(value = "Migrationsskripte exportieren")
    @RequestMapping(value = "/migrationscripts", method = {RequestMethod.POST, RequestMethod.GET}, produces = "application/zip")
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN"})
    public void exportMigrationScripts(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Streams a zip straight into the response with each migration script as its own entry, in
        // the order getMigrationScriptListSorted returns. Every script is also copied into an
        // in-memory buffer behind a banner line, and that buffer becomes the final "merged.sql"
        // entry.
        response.setHeader("Content-Type", "application/zip");
        ByteArrayOutputStream mergebuf = new ByteArrayOutputStream();
        OutputStream merged = new BufferedOutputStream(mergebuf);
        ZipOutputStream zipFile = new ZipOutputStream(response.getOutputStream());
        byte[] buffer = new byte[1024];
        for (VersionedResource res : this.migrator.getMigrationScriptListSorted()) {
            String filename = res.getResource().getFilename();
            zipFile.putNextEntry(new ZipEntry(filename));
            InputStream in = res.getResource().getInputStream();
            merged.write(("\n\n\n\n\n# ************************ " + filename + " ***********************************\n\n").getBytes("UTF-8"));
            int len;
            while ((len = in.read(buffer)) > 0) {
                zipFile.write(buffer, 0, len);
                merged.write(buffer, 0, len);
            }
            in.close();
            zipFile.closeEntry();
        }
        // Closing the buffered stream flushes its pending bytes into mergebuf, which must happen
        // before toByteArray or the tail of the merged script would be missing.
        merged.close();
        zipFile.putNextEntry(new ZipEntry("merged.sql"));
        ByteArrayInputStream bis = new ByteArrayInputStream(mergebuf.toByteArray());
        int len;
        while ((len = bis.read(buffer)) > 0) {
            zipFile.write(buffer, 0, len);
        }
        zipFile.closeEntry();
        zipFile.close();
        response.setHeader("Content-Disposition", "attachment; filename=migrationscripts.zip");
    }

    @DocumentedType(value = "Erzeugt die Datenbank neu")
    @RequestMapping(value = "/createdb", method = {RequestMethod.POST, RequestMethod.GET}, produces = {"application/json"})
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK"})
    public JSONBasicResult createdb(HttpServletRequest request, ModelMap model) throws Exception {
        // Delegates creation entirely to the migration component and returns its result as JSON.
        return this.migrator.createDatabase();
    }

    @DocumentedType(value = "DDL Script exportieren")
    @RequestMapping(value = "/insign-ddl.sql", method = {RequestMethod.POST, RequestMethod.GET})
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN", "ROLE_INSIGN_SYSCHECK"})
    public String exportddlscript(HttpServletRequest request, ModelMap model) throws Exception {
        return createDDLScript();
    }

    public String createDDLScript() {
        try {
            // Writes the schema DDL to a temporary file with ";" delimiters and no formatting,
            // reads it back and deletes the file. The second argument to create is false, so no
            // statement is executed against the database. Any exception becomes the returned text,
            // which the caller then serves as the script body.
            Configuration cfg = this.migrator.createHibernateConfiguration();
            File tempFile = File.createTempFile("insign-ddl", ".sql");
            SchemaExport export = new SchemaExport(cfg)
                .setDelimiter(";")
                .setFormat(false);
            export.setOutputFile(tempFile.getCanonicalPath());
            export.create(true, false);
            String readFileToString = FileUtils.readFileToString(tempFile);
            tempFile.delete();
            return readFileToString;
        } catch (Exception thrown) {
            return thrown.getLocalizedMessage();
        }
    }

    // Must stay index-aligned with getFilesShort, because logreader, logrollover and generate pair
    // entries by position: debug first, error second.
    private String[] getFilesFull() {
        return new String[]{
            this.log4JInitListener.createDebugFilename()
            , this.log4JInitListener.createErrorFilename()
        };
    }

    // The fixed whitelist of log names that clients may request, index-aligned with getFilesFull.
    private String[] getFilesShort() {
        return new String[]{
            "debug.log"
            , "error.log"
        };
    }
    // Immutable row for the logs view holding the short name, last-modified date and byte size. An
    // unreadable file has a null date and size 0.
    public class LogFileEntry {

        private final String name;
        private final Date date;
        private final Long size;

        @ConstructorProperties({"name", "date", "size"})
        public LogFileEntry(String name, Date date, Long size) {
            this.name = name;
            this.date = date;
            this.size = size;
        }

        public String getName() {
            return this.name;
        }

        public Date getDate() {
            return this.date;
        }

        public Long getSize() {
            return this.size;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof LogFileEntry)) {
                return false;
            }
            final LogFileEntry other = (LogFileEntry) o;
            // Asking the other object's canEqual lets a subclass that narrows canEqual stay
            // unequal to a plain entry, so equals remains symmetric.
            if (!other.canEqual((Object) this)) {
                return false;
            }
            final Object this$name = this.getName();
            final Object other$name = other.getName();
            if (this$name == null ? other$name != null : !this$name.equals(other$name)) {
                return false;
            }
            final Object this$date = this.getDate();
            final Object other$date = other.getDate();
            if (this$date == null ? other$date != null : !this$date.equals(other$date)) {
                return false;
            }
            final Object this$size = this.getSize();
            final Object other$size = other.getSize();
            if (this$size == null ? other$size != null : !this$size.equals(other$size)) {
                return false;
            }
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof LogFileEntry;
        }

        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares, using multiplier 59 and 43 for
            // null. With all fields null the result is ((1*59+43)*59+43)*59+43, which is 357642.
            final int PRIME = 59;
            int result = 1;
            final Object $name = this.getName();
            result = result * PRIME + ($name == null ? 43 : $name.hashCode());
            final Object $date = this.getDate();
            result = result * PRIME + ($date == null ? 43 : $date.hashCode());
            final Object $size = this.getSize();
            result = result * PRIME + ($size == null ? 43 : $size.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "AdminViewController.LogFileEntry(name=" + this.getName() + ", date=" + this.getDate() + ", size=" + this.getSize() + ")";
        }
    }

    // Every exception thrown by a handler in this controller is handed to the base service, which
    // writes the error response.
    @ExceptionHandler(value = { Exception.class })
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws JsonGenerationException, JsonMappingException, IOException {
        this.getBaseservice().handleExceptions(request, response, exp);
    }

    // Callback from the property watcher, and nothing is refreshed here when properties are
    // reloaded.
    @Override
    public void propertiesRealoded() {

    }
    // Builds blank licenses, signs them with a supplied private key and renders them as strings.
    @Autowired
    private LicenseMaker licenseMaker;
    // Parses license text and reports licensed features and all known features.
    @Autowired
    private LicenseHandlerImpl licenseHandler;

    @RequestMapping(value = "/license/sign", method = RequestMethod.POST, consumes = {MediaType.APPLICATION_JSON_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN"})
    public String signlicense(@RequestBody LicenseKeyDataForSign data) throws Exception{
        // The return value of signLicense is not used. The response is the string form of
        // data.getKey() read after the call.
        licenseMaker.signLicense(data.getKey(), data.getPrivatekeypem());
        return licenseMaker.toString(data.getKey());
    }

    @RequestMapping(value = "/license/validate", method = RequestMethod.POST, consumes = {MediaType.TEXT_PLAIN_VALUE
    }, produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN"})
    public String validatelicense(@RequestBody String data) throws Exception {
        // A null parse result is turned into an exception, so an invalid license reaches the
        // exception handler instead of a normal reply.
        LicenseKeyData parsed = licenseHandler.parseLicense(data, false);
        if (parsed == null) {
            throw new Exception("This license is invalid!");
        }
        licenseHandler.getLicensedFeatures(parsed);
        ObjectMapper om = new ObjectMapper();
        om.enable(SerializationFeature.INDENT_OUTPUT);
        return "This license is valid.\nThe following features are licensed:\n" + om.writeValueAsString(this.licenseHandler.getLicensedFeatures(parsed));
    }

    @RequestMapping("/license")
    @Secured({"ROLE_INSIGN_ADMIN"})
    public String licensepage(Model model) throws InstantiationException, IllegalAccessException, JsonProcessingException {
        // The page receives every licensable feature plus a blank license rendered as text, to
        // serve as a template.
        model.addAttribute("features", this.licenseHandler.getAllFeatures());
        LicenseKeyData blanklicense = this.licenseMaker.createBlankLicense();
        model.addAttribute("blanklicense", this.licenseMaker.toString(blanklicense));
        return "license";
    }

    @RequestMapping("/license/features")
    @Secured({"ROLE_INSIGN_ADMIN"})
    public
    @ResponseBody
    List<LicensableFeatureInfo> getlicenseablefeatures() throws InstantiationException, IllegalAccessException {
        return this.licenseHandler.getAllFeatures();
    }

    // Used for messages, model language, session access and exception handling, while
    // inSignBaseService below is used for Dozer mapping and validation in getSessions.
    @Autowired
    @Qualifier("inSignBaseService")

    protected InSignBaseService baseservice;

    @Autowired
    SecurityInfo securityInfo;

    @Resource
    private InSignBaseService inSignBaseService;

    public void setBaseservice(final InSignBaseService baseservice) {
        this.baseservice = baseservice;
    }

    public InSignBaseService getBaseservice() {
        return baseservice;
    }

    public InSignBaseService getInSignBaseService() {
        return inSignBaseService;
    }

    public void setInSignBaseService(InSignBaseService inSignBaseService) {
        this.inSignBaseService = inSignBaseService;
    }

    // Last save error text. It is written by saveValues and shown by the admin page, and it is
    // shared across requests because it lives on the controller instance.
    protected String err;

    public String getErr() {
        return err;
    }

    public void setErr(String err) {
        this.err = err;
    }

    @Resource
    private AppConfiguration appConfiguration;

    public AppConfiguration getAppConfiguration() {
        return appConfiguration;
    }

    public void setAppConfiguration(AppConfiguration appConfiguration) {
        this.appConfiguration = appConfiguration;
    }

    // Supplies the zookeeper-enabled flag that the admin views receive.
    @Autowired
    @Qualifier("basicIO")
    protected BasicIO basicIO;

    // Used for the filtered database session query and for single-session deletion.
    @Autowired
    @Qualifier("sessionDAO")
    private ISessionDAO sessiondao;

    // Resolves the locale-specific date and time patterns for the session list, while
    // is2MessageSource below supplies the upload success text.
    @Autowired
    @Qualifier("messageSource")
    private MessageSource messageSource;
    @Autowired
    @Qualifier("is2MessageSource")
    private IS2MessageSource is2MessageSource;

    // Creates the formatter that renders session timestamps relative to the current time.
    @Autowired
    @Qualifier("readableDateFormatterFactory")
    private ReadableDateFormatterFactory readableDateFormatterFactory;

    public void setSessiondao(ISessionDAO sessiondao) {
        this.sessiondao = sessiondao;
    }

    public ISessionDAO getSessiondao() {
        return sessiondao;
    }

    public IS2MessageSource getIs2MessageSource() {
        return is2MessageSource;
    }

    public void setIs2MessageSource(IS2MessageSource is2MessageSource) {
        this.is2MessageSource = is2MessageSource;
    }
    // Provides the full debug and error log paths and performs their rollover.
    @Autowired
    private Log4JInitListener log4JInitListener;

    public Log4JInitListener getLog4JInitListener() {
        return log4JInitListener;
    }

    public void setLog4JInitListener(Log4JInitListener log4JInitListener) {
        this.log4JInitListener = log4JInitListener;
    }

    // Read from the property toast.hide.time.integer and passed unchanged to the admin view.
    @Value("${toast.hide.time.integer}")
    private int toastHideTime;

    public void setDocumentService(InSignDocumentService documentService) {
        this.documentService = documentService;
    }

    public InSignDocumentService getDocumentService() {
        return documentService;
    }
    // Time zone ID for the session list dates. TimeZone.getTimeZone falls back to GMT for an
    // unknown ID instead of failing.
    @Value("${berater.timezone}")
    private String beraterTimezone;
    // Used only by executeSQL to create native queries.
    @PersistenceContext
    private EntityManager em;
    // Source of the migration script list, database creation and the Hibernate configuration for
    // the DDL export.
    @Autowired
    @Qualifier("databaseMigration")
    private DatabaseMigration migrator;
    // Supplies the per-key source metadata that the zookeeper export filters.
    @Autowired
    ConfigurationIO configio;
    // Optional dependency, so it stays null when no LDAP service bean exists.
    @Autowired(required = false)
    ILDAPService ldapservice;
    // Renders processed documents, with or without biodata, for the session extract zip.
    @Autowired
    @Qualifier("inSignDocumentService")
    private InSignDocumentService documentService;
}
