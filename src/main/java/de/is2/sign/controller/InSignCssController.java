/*
 * Serves sprite CSS and sprite images from the sprite generator, and stylesheets run through the
 * CSS variables processor with a style chosen per user, per session or globally. Two endpoints
 * share writeCss and differ only in the prefix they put before the requested file name. CSS built
 * from the global or default style is cached per path in a synchronized map and reused unless
 * devMode is on, while session or user styles are parsed on every request. Exceptions go to the
 * base service's handler.
 */
package de.is2.sign.controller;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.is2.sign.converter.InSignCssVariablesProcessor;
import de.is2.sign.converter.InSignExternalPropertiesParser;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.model.Session;
import de.is2.spritegenerator.SpriteGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class InSignCssController {
    @Autowired
    private SpriteGenerator spriteGenerator;

    @Autowired
    protected InSignBaseService baseservice;

    @Autowired
    private InSignCssVariablesProcessor inSignCssVariablesProcessor;

    @Value("${devMode}")
    private boolean devMode;

    //cache the css for all default styles
    private Map<String, String> defaultCSSMap = Collections.synchronizedMap(new HashMap<>());

    @RequestMapping(value = "/css/sprites/*")
    @ResponseBody
    public void spritesCSS(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String uri = request.getRequestURI();
        // The file name is everything after the last slash, e.g. "/css/sprites/icons.png" gives
        // "icons.png".
        String filename = uri.substring(uri.lastIndexOf("/") + 1);

        if (filename.equals("sprites.css")) {
            response.setContentType("text/css");
            IOUtils.write(spriteGenerator.getSpritesCSS(), response.getOutputStream());

        } else {
            // Any name other than sprites.css is looked up among the generator's images; a miss
            // returns 404.
            byte[] resource = spriteGenerator.getImageResources().get(filename);
            if (resource != null) {
                // PNG is the fallback when the extension is none of png, jpg, jpeg or gif;
                // extensions are compared in lower case.
                String mimeType = "image/png";
                if (filename.toLowerCase().endsWith(".png")) {
                    mimeType = "image/png";
                } else if (filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg")) {
                    mimeType = "image/jpeg";
                } else if (filename.toLowerCase().endsWith(".gif")) {
                    mimeType = "image/gif";
                }
                response.setContentType(mimeType);
                IOUtils.write(resource, response.getOutputStream());
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }

    @RequestMapping("/generated/{file}")
    @ResponseBody
    public void generateCss(@PathVariable("file") String file, @RequestParam(value = "sessionid", required = false) Session session, HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Resolves the name under "/css/", whereas generateCssStart reads from the classpath
        // folder public-web-resources/css.
        writeCss("/css/" + file, session, response);
    }

    @RequestMapping("/resstart/generated/{file}")
    @ResponseBody
    public void generateCssStart(@PathVariable("file") String file, @RequestParam(value = "sessionid", required = false) Session session, HttpServletRequest request, HttpServletResponse response) throws IOException {

        writeCss("classpath:/public-web-resources/css/" + file, session, response);
    }


    /**
     * Picks the CSS source in a fixed order: the current user's styles, then a non-blank session
     * style, then the cache, then a fresh parse of the global or default style.
     */
    protected void writeCss(String file, Session session, HttpServletResponse response) throws IOException {
        String cssFile = "";

        // The isSession flag of this config decides below whether the result may be cached.
        InSignExternalPropertiesParser.CSSConfig cssConfig = getBaseservice().getCustomerStyles(session);

        //if a custom style is set in current request, use this style
        if (StringUtils.isNotBlank(SecurityInfo.getStylesOfCurrentUser())) {
            // User styles win over everything else and are passed along with the config style;
            // this result is never cached.
            cssFile = inSignCssVariablesProcessor.parseCss(file, cssConfig.getStyle(), SecurityInfo.getStylesOfCurrentUser());
        }
        else if (cssConfig.isSession() && StringUtils.isNotBlank(cssConfig.getStyle())) {
            cssFile = inSignCssVariablesProcessor.parseCss(file, cssConfig.getStyle());
        }
        //use cache if not in development mode and CSS is already parsed and available in cache
        else if (cssConfig.isSession() || StringUtils.isBlank(defaultCSSMap.get(file)) || devMode) {
            //use the globally configured style if set, otherwise the default style
            if (cssConfig.isSession() || StringUtils.isBlank(cssConfig.getStyle())) {
                cssFile = inSignCssVariablesProcessor.parseCss(file);
            } else {
                cssFile = inSignCssVariablesProcessor.parseCss(file, cssConfig.getStyle());
            }
            // Results are stored even in devMode, but the condition above always parses again
            // while devMode is on.
            if (!cssConfig.isSession()) {
                defaultCSSMap.put(file, cssFile);
            }
        } else {
            cssFile = defaultCSSMap.get(file);
        }

        response.setContentType("text/css");
        IOUtils.write(cssFile, response.getOutputStream(), StandardCharsets.UTF_8);
    }

    @ExceptionHandler(Exception.class)
    public void handleExceptions(HttpServletRequest request, HttpServletResponse response, Exception exp) throws JsonGenerationException, JsonMappingException, IOException {
        getBaseservice().handleExceptions(request, response, exp);
    }

    public InSignBaseService getBaseservice() {
        return baseservice;
    }

    public InSignCssVariablesProcessor getInSignCssVariablesProcessor() {
        return inSignCssVariablesProcessor;
    }
}
