/*
 * A demo entry with order 220 that starts no session here. start redirects, relative to the
 * application context, to the local signature pad page and never uses the callback URL.
 */
package de.is2.sign.demo.demosessions.is2;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.view.RedirectView;

@Component
@Scope("prototype")
public class DemoSession5EmbeddedSigpad extends Demos {

    @Override
    public RedirectView start(final String callbackURL) throws Exception {
        return new RedirectView("/start/sigpad/index", true);
    }

    @Override
    public int getOrder() {
        return 220;
    }
}
