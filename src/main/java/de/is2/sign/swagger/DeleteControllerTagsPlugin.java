/*
 * Clears the tag names that Springfox's API listing builder has gathered for each
 * controller-backed listing. The inherited reader's apply is not called. Its order value, 1001
 * above highest precedence, places it after plugins ordered at +1000.
 */
package de.is2.sign.swagger;

import com.google.common.base.Optional;

import de.is2.sign.service.Log;

import java.lang.reflect.Field;
import java.util.Set;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import springfox.documentation.builders.ApiListingBuilder;
import springfox.documentation.spi.service.contexts.ApiListingContext;
import springfox.documentation.swagger.web.SwaggerApiListingReader;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 1001)
public class DeleteControllerTagsPlugin extends SwaggerApiListingReader {
    @SuppressWarnings("unchecked")
    @Override
    public void apply(ApiListingContext apiListingContext) {
        Optional<? extends Class<?>> controller = apiListingContext.getResourceGroup().getControllerClass();
        // Listings without a controller class are left as they are.
        if (controller.isPresent()) {
            try {
                // the builder's tag names are private, so they are cleared via reflection
                Field field = ApiListingBuilder.class.getDeclaredField("tagNames");
                field.setAccessible(true);
                // Clearing changes the builder's own set in place, so the tags vanish from the
                // listing it builds.
                Set<String> tagNames = (Set<String>) field.get( apiListingContext.apiListingBuilder() );
                tagNames.clear();
            } catch (Exception e) {
                Log.jlog.error(e);
            }

        }
    }

}
