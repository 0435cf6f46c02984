package de.is2.sign.extern;

import de.is2.sign.service.InSignBaseService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * builds link to a provide the external token
 * 
 * 
 */
@Component
@Scope("singleton")
public class ExternLinkBuilder {
  @Value("${extern.config.link}")
  private String externConfigLink;

  @Autowired
  @Qualifier("inSignBaseService")
  private InSignBaseService baseservice;
  
  /**
   * builds a link for external access with the given token.
   * 
   * @return a link with the provided token. The configured extern link is used as root if set, otherwise the base
   *         URL.
   */
  public String buildLink(final String token, final Boolean isDirekt) {
    String rootURL;
    // An empty configured link falls back to the base URL, just like an unset one.
    if(externConfigLink != null && false == externConfigLink.equalsIgnoreCase("") )
      rootURL = externConfigLink;
    else
      rootURL = baseservice.getBaseURL();
      
    // A true isDirekt maps to "/extern/bearbeitung" with parameter "token", and false maps to the
    // direkt path and "direkttoken". A null isDirekt throws on unboxing.
    final String urlContext = isDirekt ? "/extern/bearbeitung" : "/extern/direktbearbeitung";
    final String tokenName = isDirekt ? "token" : "direkttoken";
    final String uri = UriComponentsBuilder.fromUriString(rootURL + urlContext)
      .queryParam(tokenName, token).build().toString();
    return uri;
  }
  
  public String buildMailTextwithExternLink(String text, String externLink, final String linkText) {
    final StringBuilder mailTextBuilder = new StringBuilder(); 
    mailTextBuilder.append(text);
    mailTextBuilder.append("\r\n");
    // The link is placed in a single-quoted href without escaping, so it must contain no
    // apostrophe. The text is used as is.
    mailTextBuilder.append("<br><a style='font-family: sans-serif, \"Helvetica Neue\", Helvetica, Arial; font-size:10pt;' href='");
    mailTextBuilder.append(externLink);
    mailTextBuilder.append("'>");
    mailTextBuilder.append(linkText);
    mailTextBuilder.append("</a>");
    return mailTextBuilder.toString();
  }
}
