package de.is2.sign;

import javax.annotation.PostConstruct;
import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Application-wide initialization code.
 */
@Component
@Scope("singleton")
@Qualifier(value = "globalsInit")
public class GlobalsInit {

    /**
     * Applies JVM-wide to ImageIO streams created afterwards, which then cache in memory instead.
     */
    @PostConstruct
    public void init() {
        // keep ImageIO from using a disk cache
        ImageIO.setUseCache(false);
    }
}
