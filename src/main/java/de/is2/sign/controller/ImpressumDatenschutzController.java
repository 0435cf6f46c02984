/*
 * Redirects GET /privacy and GET /imprint to links taken from configuration. Because the redirects
 * are not context-relative, each link is used exactly as configured, whether absolute or
 * server-relative.
 */
package de.is2.sign.controller;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.view.RedirectView;

@Controller
public class ImpressumDatenschutzController {

  @Value("${privacy.link}")
  private String privacyLink;

  @Value("${imprint.link}")
  private String imprintLink;

  @RequestMapping(value = {"/privacy"}, method = RequestMethod.GET)
  public RedirectView privacy() {
    return new RedirectView(privacyLink, false);
  }

  @RequestMapping(value = {"/imprint"}, method = RequestMethod.GET)
  public RedirectView imprint() {
    return new RedirectView(imprintLink, false);
  }

}
