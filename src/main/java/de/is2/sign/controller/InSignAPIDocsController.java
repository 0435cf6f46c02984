/*
 * Builds an HTML reference of the application's REST endpoints by reflecting over the request
 * mappings that Spring has registered. generate asks generatehtml to walk every mapping whose
 * controller class name starts with serviceFilter. For each mapping, generatehtmlformethod appends
 * one row to a shared index buffer and returns an HTML block for that method. The block covers
 * request parameters, path variables, request body, produced media types and response body.
 * getDocuForType expands body types recursively through their getters. getDocuText,
 * handleReplacement and handleReference take the text for each row from DocumentedType annotations
 * on the getters, their return types and matching fields.
 */
package de.is2.sign.controller;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.is2.Version;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.rest.json.DocumentedType;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;
import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.condition.ConsumesRequestCondition;
import org.springframework.web.servlet.mvc.condition.ProducesRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Controller
public class InSignAPIDocsController {

    /**
     * Source of all registered mapping-to-handler pairs; read once per generatehtml call.
     */
    @Autowired
    private RequestMappingHandlerMapping handlerMapping;

    /**
     * Fully qualified class-name prefix; getDocuForType expands a plain object-typed getter into
     * its own table only when the return class name starts with this.
     */
    @Value("${docu.types.filter}")
    private String typeFilter;

    /**
     * Fully qualified class-name prefix of the controller beans whose mappings are documented at
     * all.
     */
    @Value("${docu.services.filter}")
    private String serviceFilter;

    /**
     * Receives every exception raised by this controller's handlers, through handleExceptions.
     */
    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;

    /**
     * Only the two listed roles may call this. The optional type parameter selects public, private
     * or both kinds of methods, as decided by isMatchingAPIType. The view "docs" gets three
     * attributes: the index table, the list of method blocks, and the implementation version from
     * the manifest of Version's package, which is null when the manifest does not declare one.
     */
    @RequestMapping(value = "/docs-old", method = {RequestMethod.POST, RequestMethod.GET})
    @Secured({"ROLE_INSIGN_ADMIN", "ROLE_INSIGN_CONTROLLER"})
    public String generate(HttpServletRequest request, ModelMap model, @RequestParam(value = "type", required = false) String apitype) throws NoSuchFieldException, SecurityException {
        // generatehtml fills this buffer as a side effect, so it can only be read after that call
        // returns.
        StringBuffer index = new StringBuffer();
        List<String> methods = generatehtml(index, apitype);
        model.addAttribute("index", index.toString());
        model.addAttribute("methods", methods);
        model.addAttribute("version", Version.class.getPackage().getImplementationVersion());
        return "docs";

    }

    /**
     * Wraps the rows that generatehtmlformethod appends into one index table. The returned list
     * holds one string per mapping of a matching bean, in the iteration order of
     * getHandlerMethods. Mappings that are filtered out inside generatehtmlformethod still add an
     * empty string to the list.
     */
    public List<String> generatehtml(StringBuffer index, String apitype) throws NoSuchFieldException, SecurityException {
        List<String> list = new ArrayList<String>();

        index.append("<table>");

        Map<RequestMappingInfo, HandlerMethod> handletMethods = handlerMapping.getHandlerMethods();
        for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : handletMethods.entrySet()) {
            HandlerMethod handlerMethod = entry.getValue();

            // Plain string-prefix test on the bean class's fully qualified name.
            if (handlerMethod.getBeanType().getName().startsWith(serviceFilter)) {

                list.add(generatehtmlformethod(entry, index, apitype));

            }

        }

        index.append("</table>");
        return list;

    }

    /**
     * Renders one mapping and, when it is rendered, appends exactly one index row, opened and
     * closed within the same guarded block. It returns an empty string when the mapping declares
     * no HTTP method or when isMatchingAPIType rejects it. The three parameter passes and the
     * response-body pass all write into ret in a fixed order: request params, path variables,
     * request body, produces.
     */
    protected String generatehtmlformethod(Map.Entry<RequestMappingInfo, HandlerMethod> entry, StringBuffer index, String apitype) throws NoSuchFieldException, SecurityException {

        StringBuffer ret = new StringBuffer();

        HandlerMethod handlerMethod = entry.getValue();
        RequestMappingInfo mappingInfo = entry.getKey();
        Set<String> pattern = mappingInfo.getPatternsCondition().getPatterns();
        Set<RequestMethod> httpMethods = mappingInfo.getMethodsCondition().getMethods();
        ProducesRequestCondition producesRequestCondition = mappingInfo.getProducesCondition();
        ConsumesRequestCondition consumesRequestCondition = mappingInfo.getConsumesCondition();

        Set<MediaType> mediaTypesProduce = producesRequestCondition.getProducibleMediaTypes();
        Set<MediaType> mediaTypesConsume = consumesRequestCondition.getConsumableMediaTypes();

        // Joins the HTTP methods as a bracketed list. A comma is written only once the string
        // holds more than the opening bracket, so the methods {GET, POST} become "[GET,POST]";
        // their order follows the set's iteration order.
        String httpMethodsstr = "[";
        for (RequestMethod httpMethod : httpMethods) {
            if (httpMethodsstr.length() > 1) {
                httpMethodsstr += ",";
            }
            httpMethodsstr += httpMethod.toString();
        }
        httpMethodsstr += "]";

        // A mapping with an empty method set produces no output at all, even though it appears in
        // the list as an empty string.
        if (httpMethods.size() > 0) {

            Method javaMethod = handlerMethod.getMethod();
            Annotation[][] paramannotations = javaMethod.getParameterAnnotations();
            Annotation[] methodannotations = javaMethod.getAnnotations();
            Class<?>[] paramTypes = javaMethod.getParameterTypes();

            // Defaults used when the handler method carries no DocumentedType: it counts as
            // non-public, has no heading text, and its reference is the annotation class itself.
            DocumentedType documentedType = null;
            boolean publicapi = false;
            Class<?> reference = DocumentedType.class;
            String value = null;

            for (Annotation annotation : methodannotations) {
                if (annotation instanceof DocumentedType) {
                    documentedType = (DocumentedType) annotation;
                    publicapi = documentedType.publicapi();
                    reference = documentedType.reference();
                    value = documentedType.value();
                }
            }

            // The index row is opened here and closed after the method block, so the number of
            // cells in it grows with the number of URI patterns.
            if (isMatchingAPIType(apitype, publicapi)) {
                index.append("<tr>");
                ret.append("<div class='method'>");
                String methodanchor = "";

                // Each URI pattern gets its own anchor, heading and index link, such as anchor
                // "[POST]_/session". The description and the consumes headings are repeated under
                // every pattern.
                for (String uri : pattern) {
                    methodanchor = httpMethodsstr + "_" + uri;
                    ret.append("<a name='" + methodanchor + "'><h1>" + uri + " " + httpMethodsstr + "</h1></a>");
                    index.append("<td><p><a href='#" + methodanchor + "'>" + uri + " " + httpMethodsstr + "</a></p></td>");

                    if (value != null) {
                        ret.append("<h2>" + value + "</h2>");
                        index.append("<td>" + value + "</td>");
                    }

                    for (MediaType consumestype : mediaTypesConsume) {
                        ret.append("<h2>consumes:" + consumestype.toString() + "</h2>");
                    }

                }
                // After the loop this holds only the last pattern's anchor plus "_".
                // getDocuForType uses it as a prefix for type anchors, so "[POST]_/session_" +
                // "Foo" keeps type anchors of different endpoints apart.
                methodanchor = methodanchor + "_";
                int parameterCounter = 0;

                // generate Requestparam doku
                boolean hasRequestParam = false;
                // First pass only decides whether the section wrapper and its header are needed.
                for (Annotation[] annotation : paramannotations) {
                    for (Annotation annotation2 : annotation) {
                        if (annotation2 instanceof RequestParam) {
                            hasRequestParam = true;
                        }
                    }
                }
                if (hasRequestParam) {
                    ret.append("<div class='requestparameter'><h2>Request Parameters</h2><table>");
                    insertTableHeader(ret);

                    // paramannotations has one entry per method parameter, in the same order as
                    // paramTypes. parameterCounter therefore advances once per outer iteration and
                    // picks the Java type of the annotated parameter.
                    for (Annotation[] annotation : paramannotations) {
                        for (Annotation annotation2 : annotation) {
                            Class<?> paramType = (parameterCounter < paramTypes.length ? paramTypes[parameterCounter] : null);
                            if (annotation2 instanceof RequestParam) {
                                handleRequestParam(ret, paramType, annotation2, methodanchor);
                            }
                        }
                        parameterCounter++;
                    }
                    ret.append("</table></div>");
                }

                // generate PathVariable Doku
                parameterCounter = 0;
                boolean hasPathVariable = false;
                for (Annotation[] annotation : paramannotations) {
                    for (Annotation annotation2 : annotation) {
                        if (annotation2 instanceof PathVariable) {
                            hasPathVariable = true;
                        }
                    }
                }
                if (hasPathVariable) {
                    // Unlike the request-parameter section, no header row is written here;
                    // handlePathVariable writes its own small table, header included, for each
                    // variable.
                    ret.append("<div class='requestparameter'><h2>Path Variables</h2><table>");
                    for (Annotation[] annotation : paramannotations) {
                        for (Annotation annotation2 : annotation) {
                            Class<?> paramType = (parameterCounter < paramTypes.length ? paramTypes[parameterCounter] : null);

                            if (annotation2 instanceof PathVariable) {
                                handlePathVariable(ret, paramType, annotation2, methodanchor);
                            }
                        }
                        parameterCounter++;
                    }
                    ret.append("</table></div>");
                }

                // generate RequestBody Doku
                parameterCounter = 0;
                // No section wrapper here: each @RequestBody parameter gets its own block from
                // handleRequestBody.
                for (Annotation[] annotation : paramannotations) {
                    for (Annotation annotation2 : annotation) {
                        Class<?> paramType = (parameterCounter < paramTypes.length ? paramTypes[parameterCounter] : null);
                        if (annotation2 instanceof RequestBody) {
                            handleRequestBody(ret, paramType, annotation2, methodanchor);
                        }
                    }
                    parameterCounter++;
                }

                // Response-body documentation depends on a non-empty produces condition, so a
                // method that declares no produces type gets no response section.
                if (!mediaTypesProduce.isEmpty()) {
                    for (MediaType mediaType : mediaTypesProduce) {
                        ret.append("<h2>produces:" + mediaType.toString() + "</h2>");
                    }

                    // The test runs on the string form of the whole set, so a type with parameters
                    // such as "application/json;charset=UTF-8" also matches.
                    if (mediaTypesProduce.toString().contains("application/json".toString()) || mediaTypesProduce.toString().contains("application/xml".toString())) {

                        // Generate Responsebody doc
                        for (Annotation annotation : methodannotations) {

                            // getReturnType is the raw class, so generic arguments of the return
                            // type, such as the element type of a returned List, are not seen by
                            // getDocuForType.
                            Class<?> paramType = javaMethod.getReturnType();

                            // Only a @ResponseBody placed directly on the method is looked for;
                            // annotations on the controller class are not inspected.
                            if (annotation instanceof ResponseBody) {
                                handleResponseBody(ret, paramType, annotation, methodanchor);
                            }
                        }
                    }
                }
                ret.append("</div>");
                index.append("</tr>");
            }

        }
        return ret.toString();
    }

    /**
     * && binds tighter than ||. Null, "public" or a blank value show only public methods, "both"
     * shows every method, and "private" shows only non-public ones. Any other value shows none.
     * "public" is compared before trimming, so " public " is neither equal to "public" nor blank
     * and matches nothing.
     */
    private boolean isMatchingAPIType(String apitype, boolean publicapi) {
        return (apitype == null || apitype.equals("public") || apitype.trim().length() == 0) && publicapi
                || ((apitype != null && apitype.equals("both")) || ((apitype != null && apitype.equals("private")) && !publicapi));
    }

    /**
     * Works on a clone, so the caller's argument array is left untouched. Each parameterized
     * argument is replaced by its raw class, for example List<String> becomes List, and every
     * other kind of Type is kept as it is.
     */
    private static Type[] toRawTypes(Type[] args) {
        Type[] raw = args.clone();
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] instanceof ParameterizedType) {
                raw[i] = ((ParameterizedType) raw[i]).getRawType();
            }
        }
        return raw;
    }

    /**
     * Writes a one-row table named by the annotation's value(). The required column is always
     * filled with "required", whatever the annotation's required attribute says.
     */
    public void handlePathVariable(StringBuffer ret, Class<?> paramType, Annotation annotation2, String httpMethodsstr) {
        PathVariable param2 = (PathVariable) annotation2;
        ret.append("<div class='pathvariable'><h2>Path Variable</h2><table>");
        insertTableHeader(ret);
        ret.append("<tr><td>" + param2.value() + "</td><td>" + paramType.getSimpleName() + "</td><td>required</td><td></td></tr>");
        ret.append("</table></div>");
    }

    /**
     * Writes one row into the table opened by the caller. The name comes from value(), and the
     * required column is "required" or left empty, depending on the annotation's required
     * attribute.
     */
    public void handleRequestParam(StringBuffer ret, Class<?> paramType, Annotation annotation2, String httpMethodsstr) {
        RequestParam param2 = (RequestParam) annotation2;
        ret.append("<tr><td>" + param2.value() + "</td><td>" + paramType.getSimpleName() + "</td><td>" + (param2.required() ? "required" : "") + "</td><td></td></tr>");
    }

    /**
     * Each body starts with a fresh stack, so the repeat detection in getDocuForType applies
     * within one body only. The top-level type's table comes first, followed by its nested types.
     */
    public void handleRequestBody(StringBuffer ret, Class<?> paramType, Annotation annotation2, String httpMethodsstr) throws NoSuchFieldException, SecurityException {
        ret.append("<div class='requestbody'><h2>Request Body, required</h2>");
        List<String> docs = new ArrayList<String>();
        getDocuForType(paramType, new ArrayList<Class<?>>(), docs, httpMethodsstr);
        for (String doc : docs) {
            ret.append(doc);
        }
        ret.append("</div>");
    }

    /**
     * German column labels for name, type, mandatory and documentation. This column order matches
     * the rows built by getDocuForType and getDocuText.
     */
    public void insertTableHeader(StringBuffer ret) {
        ret.append("<tr>");
        ret.append("<th>Wert</th>");
        ret.append("<th>Typ</th>");
        ret.append("<th>Pflicht</th>");
        ret.append("<th>Dokumentation</th>");
        ret.append("</tr>");
    }

    /**
     * Two-column variant of the header: value and documentation.
     */
    public void insertTableHeaderEnum(StringBuffer ret) {
        ret.append("<tr>");
        ret.append("<th>Wert</th>");
        ret.append("<th>Dokumentation</th>");
        ret.append("</tr>");
    }

    /**
     * Same expansion as handleRequestBody, applied to the method's raw return type.
     */
    public void handleResponseBody(StringBuffer ret, Class<?> paramType, Annotation annotation2, String httpMethodsstr) throws NoSuchFieldException, SecurityException {
        ret.append("<div class='responsebody'><h2>Response Body</h2>");
        List<String> docs = new ArrayList<String>();
        getDocuForType(paramType, new ArrayList<Class<?>>(), docs, httpMethodsstr);
        for (String doc : docs) {
            ret.append(doc);
        }
        ret.append("</div>");
    }

    /**
     * Adds this type's table to doc and then every nested table collected in subdocs, giving a
     * pre-order listing. The stack is never popped, so it acts as a visited set for the whole
     * body. A type met a second time anywhere, not only in a cycle, adds "..." in place of its
     * table. For example, two getters both returning Foo produce Foo's table once and "..." once.
     */
    public void getDocuForType(Class<?> paramType, List<Class<?>> stack, List<String> doc, String httpMethodsstr) throws NoSuchFieldException, SecurityException {
        if (stack.contains(paramType)) {
            doc.add("...");
            return;
        }
        List<String> subdocs = new ArrayList<String>();
        StringBuffer ret = new StringBuffer();
        stack.add(paramType);
        DocumentedType paramdoku = paramType.getAnnotation(DocumentedType.class);
        // Version note shown only when the type's DocumentedType has a non-empty since value.
        String since = ((paramdoku != null && paramdoku.since().length() > 0) ? " <span class='sinceversion'> ab v" + paramdoku.since() + "</span>" : "");
        // This anchor name is the target of the links built for map, list and object rows.
        ret.append("<a name='" + httpMethodsstr + paramType.getSimpleName() + "'></a>");
        ret.append("<h3>Typ " + paramType.getSimpleName() + (paramdoku != null ? " - " + paramdoku.value() + since : "") + "</h3>");
        ret.append("<table>");
        insertTableHeader(ret);
        // getMethods also returns inherited public methods such as getClass. These go through the
        // same type rules below and produce a row only if their return type qualifies. Row order
        // follows the order getMethods returns.
        Method[] methods = paramType.getMethods();
        List<Method> getters = new ArrayList<Method>();

        for (Method method : methods) {
            // Selection is by name prefix alone; parameters and return type are not checked.
            if (method.getName().startsWith("get") || method.getName().startsWith("is")) {
                getters.add(method);
            }
        }

        for (Method getter : getters) {
            String name;
            if (getter.getName().equals("get")) {
                name = getter.getName();
            } else {
                // Drops the prefix and lowercases the next letter, so "getFooBar" gives "fooBar"
                // and "isActive" gives "active". This name is also used for the field lookup in
                // getDocuText.
                name = (getter.getName().startsWith("is") ? getter.getName().substring(2, 3).toLowerCase() + getter.getName().substring(3) : getter.getName().substring(3, 4).toLowerCase() + getter
                        .getName().substring(4));
            }
            Type type = getter.getGenericReturnType();
            Class<?> clazz = getter.getReturnType();
            String retType = clazz.getSimpleName();
            // Scalar row: primitives, the listed type names compared case-insensitively, and
            // arrays. An array's generic type is never a ParameterizedType, so every array lands
            // here, shown as for example "String[]". Date is not listed and is handled by the
            // object rule.
            if (clazz.isPrimitive() || retType.equalsIgnoreCase("long") || retType.equalsIgnoreCase("int") || retType.equalsIgnoreCase("integer") || retType.equalsIgnoreCase("short")
                    || retType.equalsIgnoreCase("boolean") || retType.equalsIgnoreCase("string") || retType.equalsIgnoreCase("double") || retType.equalsIgnoreCase("float")
                    || (clazz.isArray() && !(type instanceof ParameterizedType))) {
                ret.append("<tr><td>" + name + "</td><td>" + retType + "</td>" + getDocuText(getter, name, paramType) + "</tr>");
            } else if (!(clazz.isArray()) && !(retType.equalsIgnoreCase("collection")) && !(retType.equalsIgnoreCase("list")) && !(retType.equalsIgnoreCase("set"))
                    && !(retType.equalsIgnoreCase("arraylist"))) {
                if (retType.equalsIgnoreCase("map")) {
                    // A raw Map writes no row at all. Generic type arguments are reduced to their
                    // raw class, and the arguments are then cast to Class, which requires
                    // non-wildcard key and value types.
                    if (type instanceof ParameterizedType) {
                        ParameterizedType pt = (ParameterizedType) type;
                        Type[] args = toRawTypes(pt.getActualTypeArguments());
                        String simpleName = ((Class<?>) args[0]).getSimpleName();
                        // The key is linked and expanded only when it is neither a scalar nor
                        // Object. Object is excluded here, unlike in the list branch.
                        boolean typIsNotPrimitive = !((Class<?>) args[0]).isPrimitive() && !simpleName.equalsIgnoreCase("long") && !simpleName.equalsIgnoreCase("int")
                                && !simpleName.equalsIgnoreCase("integer") && !simpleName.equalsIgnoreCase("short") && !simpleName.equalsIgnoreCase("boolean")
                                && !simpleName.equalsIgnoreCase("string") && !simpleName.equalsIgnoreCase("double") && !simpleName.equalsIgnoreCase("float") && !simpleName.equalsIgnoreCase("object");
                        simpleName = ((Class<?>) args[1]).getSimpleName();
                        boolean typIsNotPrimitive2 = !((Class<?>) args[1]).isPrimitive() && !simpleName.equalsIgnoreCase("long") && !simpleName.equalsIgnoreCase("int")
                                && !simpleName.equalsIgnoreCase("integer") && !simpleName.equalsIgnoreCase("short") && !simpleName.equalsIgnoreCase("boolean")
                                && !simpleName.equalsIgnoreCase("string") && !simpleName.equalsIgnoreCase("double") && !simpleName.equalsIgnoreCase("float") && !simpleName.equalsIgnoreCase("object");

                        ret.append("<tr>");
                        ret.append("<td>" + name + "</td>");
                        ret.append("<td>Map [");
                        if (typIsNotPrimitive) {
                            ret.append("<a href='#");
                            ret.append(httpMethodsstr + ((Class<?>) args[0]).getSimpleName());
                            ret.append("'>");
                        }
                        ret.append("Key-Type:");
                        ret.append(((Class<?>) args[0]).getSimpleName());
                        if (typIsNotPrimitive) {
                            ret.append("</a>");
                        }
                        ret.append("; ");
                        if (typIsNotPrimitive2) {
                            ret.append("<a href='#");
                            ret.append(httpMethodsstr + ((Class<?>) args[1]).getSimpleName());
                            ret.append("'>");
                        }
                        ret.append("Value-Type:");
                        ret.append(((Class<?>) args[1]).getSimpleName());
                        if (typIsNotPrimitive2) {
                            ret.append("</a>");
                        }
                        ret.append("]");
                        ret.append("</td>");
                        ret.append(getDocuText(getter, name, paramType));
                        ret.append("</tr>");
                        // Key and value types are expanded without checking typeFilter, so
                        // Map<String, Foo> links and documents Foo but leaves String as plain
                        // text. Their tables go into subdocs, after this type's table.
                        if (typIsNotPrimitive) {
                            getDocuForType((Class<?>) args[0], stack, subdocs, httpMethodsstr);
                        }
                        if (typIsNotPrimitive2) {
                            getDocuForType((Class<?>) args[1], stack, subdocs, httpMethodsstr);
                        }
                    }
                } else if (!clazz.isEnum() && clazz.getName().startsWith(typeFilter)) {
                    ret.append("<tr>");
                    ret.append("<td>" + name + "</td>");
                    ret.append("<td>Object {<a href='#" + httpMethodsstr + clazz.getSimpleName() + "'>Typ:" + clazz.getSimpleName() + "</a>}</td>");
                    ret.append(getDocuText(getter, name, paramType));

                    ret.append("</tr>");

                    getDocuForType(clazz, stack, subdocs, httpMethodsstr);
                }
            } else {
                // A raw collection writes no row. The element type argument must be a Class or a
                // generic type, which is reduced to its raw class.
                if (type instanceof ParameterizedType) {
                    ParameterizedType pt = (ParameterizedType) type;
                    Type[] args = toRawTypes(pt.getActualTypeArguments());
                    // Collection element types follow the scalar rule without the Object
                    // exclusion, so List<Object> is linked and expanded, while List<Long> is shown
                    // as plain text.
                    String simpleName = ((Class<?>) args[0]).getSimpleName();
                    boolean typIsNotPrimitive = !((Class<?>) args[0]).isPrimitive() && !simpleName.equalsIgnoreCase("long") && !simpleName.equalsIgnoreCase("int")
                            && !simpleName.equalsIgnoreCase("integer") && !simpleName.equalsIgnoreCase("short") && !simpleName.equalsIgnoreCase("boolean") && !simpleName.equalsIgnoreCase("string")
                            && !simpleName.equalsIgnoreCase("double") && !simpleName.equalsIgnoreCase("float");

                    ret.append("<tr>");
                    ret.append("<td>" + name + "</td>");
                    ret.append("<td>List [");
                    if (typIsNotPrimitive) {
                        ret.append("<a href='#");
                        ret.append(httpMethodsstr + ((Class<?>) args[0]).getSimpleName());
                        ret.append("'>");
                    }
                    ret.append("Typ:");
                    ret.append(((Class<?>) args[0]).getSimpleName());
                    ret.append("]");
                    if (typIsNotPrimitive) {
                        ret.append("</a>");
                    }
                    ret.append("</td>");
                    ret.append(getDocuText(getter, name, paramType));
                    ret.append("</tr>");
                    // Element types are expanded regardless of typeFilter.
                    if (typIsNotPrimitive) {
                        getDocuForType((Class<?>) args[0], stack, subdocs, httpMethodsstr);
                    }
                }
            }
        }
        ret.append("</table>");
        // The parent table is added before its nested tables, so links point further down the
        // page.
        doc.add(ret.toString());
        doc.addAll(subdocs);
    }

    /**
     * Returns two table cells: "ja" when NotNull, NotEmpty or NotBlank sits on the getter or on
     * the matching field, then the documentation text. Up to three DocumentedType annotations are
     * collected, from the getter, the getter's return class and the same-named field.
     * ReflectionUtils.findField also searches superclasses. Missing annotations are kept as null
     * entries and render as empty paragraphs.
     */
    public String getDocuText(Method getter, String name, Class<?> paramType) {
        List<DocumentedType> dokuannots = new ArrayList<DocumentedType>();
        dokuannots.add(getter.getAnnotation(DocumentedType.class));
        dokuannots.add(getter.getReturnType().getAnnotation(DocumentedType.class));
        Field field = null;
        try {
            field = ReflectionUtils.findField(paramType, name);
            if (field != null) {
                field.setAccessible(true);
                dokuannots.add(field.getAnnotation(DocumentedType.class));
            }
        } catch (SecurityException e) {
            Log.jlog.debug("securityerror", e);
        }

        String dokutext = "";
        if ((getter.getAnnotation(NotNull.class) != null || getter.getAnnotation(NotEmpty.class) != null || getter.getAnnotation(NotBlank.class) != null)
                || (field != null && (field.getAnnotation(NotNull.class) != null || field.getAnnotation(NotEmpty.class) != null || field.getAnnotation(NotBlank.class) != null))) {
            dokutext += "<td>ja</td>";
        } else {
            dokutext += "<td></td>";
        }
        dokutext += "<td>";

        // Order is getter, return type, field; each entry adds its deprecation and text paragraph,
        // then its reference block.
        for (DocumentedType dokuannot : dokuannots) {
            dokutext += handleReplacement(dokuannot);
            dokutext += handleReference(dokuannot);
        }

        dokutext += "</td>";
        return dokutext;
    }

    /**
     * Builds one paragraph with an optional deprecation notice, the annotation text and a
     * since-version note. A replacement of "none" gives a no-longer-used notice. Any other
     * replacement is named with its package prefix stripped, so
     * "de.is2.sign.service.rest.json.Foo" shows as "Foo". A null annotation gives "<p></p>".
     */
    protected String handleReplacement(DocumentedType dokuannot) {
        String since = ((dokuannot != null && !dokuannot.since().isEmpty()) ? "<span class='sinceversion'> ab v" + dokuannot.since() + "</span>" : "");
        String replacement = "";
        if (dokuannot != null && !dokuannot.replacement().isEmpty()) {
            if (dokuannot.replacement().equals("none")) {
                replacement = "<span class='replacement'>Deprecated, wird nicht mehr verwendet</span><br/>";
            } else {
                replacement = "<span class='replacement'>Deprecated, bitte stattdessen \"" + dokuannot.replacement().replace("de.is2.sign.service.rest.json.", "") + "\" benutzen</span><br/>";
            }
        }

        return (dokuannot != null ? "<p>" + replacement + dokuannot.value() + since + "</p>" : "<p>" + replacement + since + "</p>");
    }

    /**
     * Lists the documented constants of the referenced class, headed by that class's own
     * DocumentedType text. isAssignableFrom is true for DocumentedType, Annotation and Object. The
     * default reference DocumentedType.class therefore counts as "no reference", and so do
     * Annotation and Object.
     */
    protected String handleReference(DocumentedType dokuannot) {
        String ret = "";
        Class<?> ref = (((dokuannot != null) && (dokuannot.reference() != null)) ? (dokuannot.reference()) : (null));

        if ((ref == null) || ref.isAssignableFrom(DocumentedType.class)) {
            return "";
        }

        try {
            // Null for a non-enum reference; such a reference then contributes no constant rows.
            Object[] enumConstants = ref.getEnumConstants() != null ? ref.getEnumConstants() : new Object[0];

            DocumentedType classDocType = ref.getAnnotation(DocumentedType.class);
            if (classDocType != null) {
                ret += classDocType.value() + "<br/><br/>";
            }

            for (Object o : enumConstants) {
                String varName = o.toString();
                // Each constant is looked up as a public field by its toString value. A
                // NoSuchFieldException ends the loop in the catch below, keeping the text built so
                // far.
                DocumentedType enumDocType = o.getClass().getField(varName).getAnnotation(DocumentedType.class);

                if (enumDocType != null) {
                    ret += varName + ": " + enumDocType.value() + "<br/>";
                }
            }
        } catch (NoSuchFieldException | SecurityException e) {
            Log.jlog.error(e);
        }

        // The heading is added only when at least one line of text was produced; otherwise the
        // result is empty.
        if (StringUtils.isNotBlank(ret)) {
            ret = "<b>Reference:</b><br/>" + ret;
        }
        return ret;

    }

    protected String getBaseUrl(HttpServletRequest request) {

        if (request == null) {
            return "";
        }
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "" + request.getContextPath() + "/" + request.getServletPath().substring(1);
    }

    /**
     * Array types are reduced to their component type first. Long, Integer, Double, String and
     * Date map to XML Schema names, rendered by QName.toString in the form "{namespace}long".
     * Every other class, including primitives such as long.class, yields its simple name.
     */
    private String getQNameForType(Class<?> classtype) {
        QName qname = null;

        if (classtype.isArray()) {
            classtype = classtype.getComponentType();
        }

        if (classtype == Long.class) {
            qname = new QName("http://www.w3.org/2001/XMLSchema", "long");
        } else if (classtype == Integer.class) {
            qname = new QName("http://www.w3.org/2001/XMLSchema", "integer");
        } else if (classtype == Double.class) {
            qname = new QName("http://www.w3.org/2001/XMLSchema", "double");
        } else if (classtype == String.class) {
            qname = new QName("http://www.w3.org/2001/XMLSchema", "string");
        } else if (classtype == Date.class) {
            qname = new QName("http://www.w3.org/2001/XMLSchema", "date");
        }

        if (qname != null) {
            return qname.toString();
        }
        return classtype.getSimpleName();

    }

    /**
     * Any exception raised by this controller's handlers is written to the response by the base
     * service.
     */
    @ExceptionHandler({Exception.class})
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws JsonGenerationException, JsonMappingException, IOException {
        getBaseservice().handleExceptions(request, response, exp);
    }

    public void setBaseservice(InSignBaseService baseservice) {
        this.baseservice = baseservice;
    }

    public InSignBaseService getBaseservice() {
        return baseservice;
    }

}
