/*
 * Produces a plain-text list of the URLs the application answers, grouped by access category.
 * generate() gathers entries from annotated request mappings, from files under static resource
 * locations and, when a wro model factory is present, from one CSS and one JS bundle per group,
 * then adds two fixed login URLs. Each entry holds a path pattern, the categories built by
 * filter() and an optional documentation text. The /urls handler groups entries by category, drops
 * duplicate lines, sorts them and indents each path by its slash count.
 */
package de.is2.sign.controller;

import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.rest.json.DocumentedType;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.Resource;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

import ro.isdc.wro.model.WroModel;
import ro.isdc.wro.model.factory.XmlModelFactory;
import ro.isdc.wro.model.group.Group;

@Controller
@SuppressWarnings("unchecked")
public class InSignURLListController {
    @Autowired
    private RequestMappingHandlerMapping handlerMapping;

    @Autowired
    private SimpleUrlHandlerMapping[] urlhandlerMapping;

    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;

    /**
     * Optional; when no such bean exists, no bundle entries are listed.
     */
    @Autowired(required = false)
    XmlModelFactory wroModelFactory;

    @RequestMapping(value = "/urls", method = RequestMethod.GET, produces = "text/plain")
    @ResponseBody
    @Secured({"ROLE_INSIGN_ADMIN", "ROLE_INSIGN_CONTROLLER"})
    public String generate(HttpServletRequest request, ModelMap model, @RequestParam(name = "includedoc", required = false, defaultValue = "false") boolean includedoc) throws NoSuchFieldException, SecurityException {
        List<PDEF> generate = generate();

        Map<String, List<String>> map = new HashMap<>();
        // An entry with several categories is listed under each of them.
        for (PDEF e : generate) {
            for (String s : e.secured) {
                List<String> li = map.get(s);
                if (li == null) {
                    li = new ArrayList<>();
                    map.put(s, li);
                }
                String str = e.pattern;
                if (includedoc && StringUtils.isNotBlank(e.doc)) {
                    // E.g. a pattern "/x" with doc "text" becomes "/x   --> text".
                    str += "   --> " + e.doc;
                }
                li.add(str);
            }
        }

        List<String> keys = new ArrayList<>(map.keySet());
        // Categories are printed in alphabetical order.
        Collections.sort(keys);

        ArrayList<String> ret = new ArrayList<>();
        for (String k : keys) {
            List<String> li = map.get(k);
            // Joined with "\n", this element leaves several blank lines between groups.
            ret.add("\n\n\n");
            ret.add("********** secured for " + k);
            // Copying through a LinkedHashSet removes repeated lines, e.g. one pattern reached
            // through two mappings, before sorting.
            li = new ArrayList<>(new LinkedHashSet<>(li));
            Collections.sort(li);
            for (String e : li) {
                // Four spaces per slash, so "/css/app.css", with two slashes, is indented by eight
                // spaces.
                ret.add(StringUtils.leftPad("", StringUtils.countMatches(e, "/") * 4) + e);
            }
        }

        return StringUtils.join(ret, "\n");
    }

    /**
     * Inner, non-static class, so instances need an enclosing controller; Lombok supplies a
     * constructor taking pattern, secured and doc in that order, plus accessors, equals, hashCode
     * and toString.
     */
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    @Getter
    @Setter
    public class PDEF {
        private String pattern;
        private List<String> secured;
        private String doc;
    }

    /**
     * Entries are collected in source order, but the /urls output does not depend on it because it
     * sorts afterwards.
     */
    public List<PDEF> generate() throws NoSuchFieldException, SecurityException {
        List<PDEF> ret = new ArrayList<>();

        addRequestMappings(ret);

        addSimpleURLHandlers(ret);

        if (wroModelFactory != null) {
            WroModel wromodel = wroModelFactory.create();
            for (Group grp : wromodel.getGroups()) {
                // Bundle URLs are built from the group name alone, e.g. group "main" gives
                // "/css/main.css" and "/js/main.js", both in the "users" category.
                ret.add(new PDEF("/css/" + grp.getName() + ".css", Arrays.asList("users"), "resource bundle"));
                ret.add(new PDEF("/js/" + grp.getName() + ".js", Arrays.asList("users"), "resource bundle"));

            }
        }

        ret.add(new PDEF("/abmelden", Arrays.asList("users"), "login url"));
        ret.add(new PDEF("/login", Arrays.asList("users"), "login processing url"));

        return ret;
    }

    private void addRequestMappings(List<PDEF> ret) throws NoSuchFieldException {
        //RequestMapping mappings
        Map<RequestMappingInfo, HandlerMethod> handletMethods = handlerMapping.getHandlerMethods();
        // Each mapping can yield one entry per pattern it declares.
        for (Entry<RequestMappingInfo, HandlerMethod> entry : handletMethods.entrySet()) {
            ret.addAll(generatemethod(entry));
        }
    }

    private void addSimpleURLHandlers(List<PDEF> ret) {
        //Static resources
        for (SimpleUrlHandlerMapping map : urlhandlerMapping) {
            for (Entry<String, ?> e : map.getHandlerMap().entrySet()) {
                // Only resource handlers are listed; handlers of other types in the map are
                // skipped.
                if (e.getValue() instanceof ResourceHttpRequestHandler) {
                    ResourceHttpRequestHandler handler = (ResourceHttpRequestHandler) e.getValue();
                    for (Resource l : handler.getLocations()) {
                        try {
                            File file = l.getFile();

                            // Only locations that resolve to a directory on the file system are
                            // walked; a plain file location adds nothing.
                            if (file.isDirectory()) {
                                // Lists files recursively with no extension filter, since null is
                                // passed as the extension list.
                                Collection<File> flist = FileUtils.listFiles(file, null, true);
                                for (File f : flist) {
                                    if (!f.isDirectory() && f.canRead()) {
                                        // The path relative to the location, with backslashes
                                        // turned into slashes, e.g. location "/app/static" and
                                        // file "/app/static/img/a.png" give "/img/a.png".
                                        String rel = f.getAbsolutePath().replace(file.getAbsolutePath(), "").replaceAll("\\\\", "/");
                                        String p = e.getKey().replace("/**", rel);
                                        ret.add(new PDEF(p, Arrays.asList("users"), "static resource"));
                                    }
                                }
                            }
                        } catch (IOException e1) {
                            // locations not resolvable as files are skipped
                        }
                    }
                }
            }
        }
    }

    /**
     * Mappings without an HTTP method condition are skipped entirely, so an endpoint mapped for
     * any method, such as "/generated/{file}", is not listed.
     */
    protected List<PDEF> generatemethod(Entry<RequestMappingInfo, HandlerMethod> entry) throws NoSuchFieldException, SecurityException {
        List<PDEF> ret = new ArrayList<>();

        HandlerMethod handlerMethod = entry.getValue();

        RequestMappingInfo mappingInfo = entry.getKey();
        Set<String> pattern = mappingInfo.getPatternsCondition().getPatterns();
        Set<RequestMethod> httpMethods = mappingInfo.getMethodsCondition().getMethods();

        if (httpMethods.size() > 0) {
            Method javaMethod = handlerMethod.getMethod();
            Annotation[] methodannotations = javaMethod.getAnnotations();

            for (String uri : pattern) {
                List<String> filter = null;
                String doc = null;
                // If several annotations of one kind were present, the last one read would decide.
                for (Annotation annotation : methodannotations) {
                    if (annotation instanceof DocumentedType) {
                        doc = ((DocumentedType) annotation).value();
                    }

                    if (annotation instanceof Secured) {
                        filter = filter(((Secured) annotation).value());
                    }
                }
                // A method with no Secured annotation, or with one that yields no categories,
                // falls under "users".
                if (CollectionUtils.isEmpty(filter)) {
                    filter = Arrays.asList("users");
                }

                ret.add(new PDEF(uri.replaceAll("\\{.*?\\}", "\\*"), filter, doc));
            }
        }
        return ret;
    }

    /**
     * Maps role names to display categories, e.g. "ROLE_INSIGN_ADMIN" gives "administration",
     * "ROLE_INSIGN_CONTROLLER" gives "api use" and "CONTENT_OWNER" gives "users"; since CONTROLLER
     * is tested first, a name containing both CONTROLLER and ADMIN counts as "api use", and names
     * matching none keep only their stripped prefix.
     */
    private List<String> filter(String[] value) {
        ArrayList<String> list = new ArrayList<>();
        for (String e : value) {
            String str = e
                    .replaceAll("ROLE_INSIGN_", "")
                    .replaceAll("ROLE_", "")
                    .replaceAll(".*CONTROLLER.*", "api use")
                    .replaceAll(".*(ADMIN|LOGREADER|SYSCHECK|AUSWERTUNG).*", "administration")
                    .replaceAll(".*(USER|CONTENT_|DOWNLOADER|ANONYMOUS).*", "users")
            ;
            // Duplicates are dropped in first-seen order, e.g. two content roles give a single
            // "users".
            if (!list.contains(str))
                list.add(str);
        }
        return list;
    }

    @ExceptionHandler(Exception.class)
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws Exception {
        getBaseservice().handleExceptions(request, response, exp);
    }

    public void setBaseservice(InSignBaseService baseservice) {
        this.baseservice = baseservice;
    }

    public InSignBaseService getBaseservice() {
        return baseservice;
    }
}
