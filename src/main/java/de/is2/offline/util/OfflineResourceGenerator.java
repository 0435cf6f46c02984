/*
 * Packs offline copies of signing sessions, or of the page served at /loadforoffline, into an
 * in-memory zip archive returned as a byte array. For each session, generateFilesForZip fetches
 * its HTML page through the request helper, rewrites every link href and script src to a relative
 * path, and fetches each referenced resource into the archive. It then adds the session data JSON,
 * a small info JSON and one image per document page. The URL list fills in
 * replaceAttributeValuesAndFillUrlList and is read by getWebResources, so that order must hold.
 * The list is never cleared, so later calls on the same instance fetch every URL gathered earlier
 * as well. The generation methods need the three-argument constructor, because the no-argument one
 * leaves the helper, context path and list null.
 */
package de.is2.offline.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.Document;
import de.is2.sign.service.model.Session;
import de.is2.sign.service.model.accessor.SessionAccessor;
import de.is2.sign.service.rest.json.JSONOfflineSessionInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;

@Component
@Scope("prototype")
public class OfflineResourceGenerator {
	/**
	 * Time zone ID used only to format the modified timestamp in getSessionInfo;
	 * TimeZone.getTimeZone falls back to GMT for an ID it does not know.
	 */
	@Value("${berater.timezone}")
	private String beraterTimezone;

	@Autowired
	private SessionAccessor sessionAccessor;

	/**
	 * Every page, resource and image is fetched through this helper, which is built with the
	 * request and response handed to the constructor.
	 */
	private OfflineRequestHelper requestHelper;

	private String contextPath;

	private List<String> webResourceUrlList;

	public OfflineResourceGenerator() {

	}

	/**
	 * The helper is a bean created with the request and response as constructor arguments, so each
	 * generator is bound to the request it was made for.
	 */
	public OfflineResourceGenerator(HttpServletRequest request, HttpServletResponse response, BeanFactory beanFactory) {
		this.contextPath = request.getContextPath();
		this.webResourceUrlList = new ArrayList<String>();
		requestHelper = beanFactory.getBean(OfflineRequestHelper.class, new Object[] { request, response });
	}

	/**
	 * Returns null when gathering or zipping throws an IOException; the exception is only logged.
	 */
	public byte[] produceZipSessions(List<String> sessionids) {
		byte[] zipFile = null;
		try {
			Map<String, byte[]> files = createAndGetDataStructure(sessionids);

			zipFile = createZipAsBytearray(files);
		} catch (IOException e) {
			Log.jlog.error(e);
		}

		return zipFile;
	}

	/**
	 * Passing null to generateFilesForZip selects the /loadforoffline page and the
	 * vorgangsverwaltung directory instead of a session.
	 */
	public byte[] produceZipVV() {
		byte[] zipFile = null;
		try {
			Map<String, byte[]> files = generateFilesForZip(null);
			zipFile = createZipAsBytearray(files);
		} catch (IOException e) {
			Log.jlog.error(e);
		}

		return zipFile;
	}

	/**
	 * Each map key becomes an entry name, and a key containing "/" places the entry in that
	 * folder; zos.close() must run before toByteArray so the archive's central directory is
	 * written.
	 */
	private byte[] createZipAsBytearray(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		for (Map.Entry<String, byte[]> fileEntry : files.entrySet()) {
			String filename = fileEntry.getKey();
			ZipEntry zipEntry = new ZipEntry(filename);
			zos.putNextEntry(zipEntry);

			zos.write(fileEntry.getValue());
			zos.closeEntry();
		}
		zos.close();
		byte[] zipFile = bos.toByteArray();
		bos.close();
		return zipFile;
	}

	/**
	 * Sessions for which loadSession returns null are skipped without error, and because all
	 * results share one HashMap, a later entry with the same key replaces an earlier one.
	 */
	private Map<String, byte[]> createAndGetDataStructure(List<String> sessionids) throws IOException {
		Map<String, byte[]> files = new HashMap<String, byte[]>();

		for (String sessionid : sessionids) {
			Session session = sessionAccessor.loadSession(sessionid, null, null);
			if (session != null) {
				// currentRequestAttributes throws IllegalStateException when no request is bound
				// to the current thread, so this only works inside request handling.
				session.setSpringSessionID(RequestContextHolder.currentRequestAttributes().getSessionId());
				files.putAll(generateFilesForZip(sessionid));

				files.put(sessionid + "/" + "JSONSessionData.json", requestHelper.getSessiondata(sessionid));
				files.put(sessionid + "/" + "JSONOfflineSessionInfo.json", getSessionInfo(session));
				files.putAll(generatePageImages(session));
			}
		}
		return files;
	}

	/**
	 * The modified value is the time of generation, formatted as yyyy/MM/dd HH:mm:ss in the
	 * configured zone, not a time taken from the session.
	 */
	private byte[] getSessionInfo(Session session) throws JsonProcessingException {
		JSONOfflineSessionInfo sessionInfo = new JSONOfflineSessionInfo();
		sessionInfo.setSessionid(session.getId());
		sessionInfo.setDisplayname(session.getDisplayname());
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone(beraterTimezone));
		sessionInfo.setModified(format.format(new Date()));

		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsBytes(sessionInfo);
	}

	/**
	 * For session "abc" the page comes from /index?sessionid=abc&offline=true and is stored as
	 * abc/index.html, with session-bound resources placed under abc/.
	 */
	private Map<String, byte[]> generateFilesForZip(String sessionid) throws IOException {
		Map<String, byte[]> filesForZip = new HashMap<String, byte[]>();
		byte[] origHtmlFile;
		String specificDirecortyPath;

		if (sessionid != null) {
			origHtmlFile = requestHelper.getResponseAsByteArray("/index?sessionid=" + sessionid + "&offline=true", null);
			specificDirecortyPath = sessionid;
		} else {
			origHtmlFile = requestHelper.getResponseAsByteArray("/loadforoffline", null);
			specificDirecortyPath = "vorgangsverwaltung";
		}
		// The page is decoded here and re-encoded in replaceAttributeValuesAndFillUrlList, both
		// times as UTF-8.
		String origHtml = new String(origHtmlFile, "UTF-8");

		byte[] changedHtml = replaceAttributeValuesAndFillUrlList(origHtml);
		Map<String, byte[]> webResourcesMap = getWebResources(specificDirecortyPath);

		filesForZip.putAll(webResourcesMap);
		filesForZip.put(specificDirecortyPath + "/" + "index.html", changedHtml);

		return filesForZip;
	}

	/**
	 * Requests pages 0 to n-1 of each document, storing them as
	 * "<sessionid>/images/<docid>/page<i>"; a document with zero pages adds nothing. The document
	 * ID is URL-encoded in the request but used as-is in the entry name.
	 */
	private Map<String, byte[]> generatePageImages(Session session) throws IOException {
		Map<String, byte[]> imagesForZip = new HashMap<String, byte[]>();
		Set<Document> documentList = session.getDocumentList();
		for (Document document : documentList) {
			int pages = document.getNumberOfPages();
			String directory = session.getId() + "/" + "images" + "/" + document.getId() + "/";
			String path = "/image/getdocumentpageimageb64?sessionid=" + session.getId() + "&docid=" + URLEncoder.encode(document.getId(), StandardCharsets.UTF_8.name());

			for (int i = 0; i < pages; i++) {
				byte[] image = requestHelper.getResponseAsByteArray(path + "&page=" + i, null);
				imagesForZip.put(directory + "page" + i, image);

			}
		}
		return imagesForZip;
	}

	private byte[] replaceAttributeValuesAndFillUrlList(String html) throws UnsupportedEncodingException {
		// resources not referenced in the page markup, appended so they are collected as well
		String missingFiles = "<link rel=\"rotate-smartphone-gif\" href=\"/css/rotate-smartphone.png\" />" + 
				      "<link rel=\"stylesheet\" type=\"text/css\" href=\"/css/pen.cur\" />" + 
				      "<link rel=\"logo_sigpad_svg\" href=\"/img/logo_sigpad.svg\" />" + 
				      "<link rel=\"unterschrift_svg\" href=\"/img/unterschrift.svg\" />";
		
		// The extra link tags are parsed with the page so that the link[href] selection below
		// collects their URLs too.
		org.jsoup.nodes.Document document = Jsoup.parse(html + missingFiles);
		Elements linkTags = document.select("link[href]");
		Elements scriptTags = document.select("script[src]");

		for (Element element : linkTags) {
			String origHref = element.attr("href");
			this.getWebResourceUrlList().add(origHref);
			String changedHref = changeAttributeValue(origHref);
			element.attr("href", changedHref);
		}
		for (Element element : scriptTags) {
			String origSrc = element.attr("src");
			this.getWebResourceUrlList().add(origSrc);
			String changedSrc = changeAttributeValue(origSrc);
			element.attr("src", changedSrc);
		}
		// The whole rewritten document, including the appended link tags, is returned.
		return document.outerHtml().getBytes("UTF-8");

	}

	/**
	 * URLs containing "sessionid=" stay beside index.html in the session folder and get a "."
	 * prefix; all others sit at the archive root one level up and get "..". With context path
	 * "/app", "/app/js/x.js" becomes "../js/x.js" and "/app/data?sessionid=1" becomes
	 * "./data?sessionid=1". replaceFirst reads the context path as a regular expression.
	 */
	private String changeAttributeValue(String origValue) {
		String changedValue;

		if (origValue.contains("sessionid=")) {
			if (origValue.startsWith(getContextPath())) {
				changedValue = origValue.replaceFirst(getContextPath(), ".");
			} else if (origValue.startsWith("/")) {
				changedValue = "." + origValue;
			} else if (origValue.startsWith(".")) {
				changedValue = origValue;
			} else {
				changedValue = "./" + origValue;
			}
		} else {
			if (origValue.startsWith(getContextPath())) {
				changedValue = origValue.replaceFirst(getContextPath(), "..");
			} else if (origValue.startsWith("/")) {
				changedValue = ".." + origValue;
			} else if (origValue.startsWith(".")) {
				changedValue = "." + origValue;
			} else {
				changedValue = "../" + origValue;
			}

		}

		return changedValue;
	}

	/**
	 * Maps each original URL to an entry name that matches the rewritten link. The query is
	 * dropped, then the context path and one leading slash are removed, and URLs containing
	 * "sessionid" go under the session folder. With "/app", "/app/css/a.css?v=1" becomes
	 * "css/a.css" at the root, where "../css/a.css" from abc/index.html resolves.
	 */
	private Map<String, byte[]> getWebResources(String sessionDirectoryPath) throws IOException {
		Map<String, byte[]> webResources = new HashMap<String, byte[]>();
		for (String url : this.getWebResourceUrlList()) {
			// The fetch uses the full original URL, query included, while the entry name below
			// drops the query.
			byte[] webResource = requestHelper.getResponseAsByteArray(url, null);
			String directory = "";
			String location = url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
			if (url.startsWith(getContextPath())) {
				location = location.replaceFirst(getContextPath(), "");
			}
			if (location.startsWith("/")) {
				location = location.replaceFirst("/", "");
			}
			if (url.contains("sessionid")) {
				directory = sessionDirectoryPath + "/";
			}

			webResources.put(directory + location, webResource);
		}
		return webResources;
	}

	/**
	 * @return the contextPath
	 */
	public String getContextPath() {
		return contextPath;
	}

	/**
	 * @return the webResourceUrlList
	 */
	public List<String> getWebResourceUrlList() {
		return webResourceUrlList;
	}

}
