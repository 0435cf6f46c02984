/*
 * Fills in the Swagger model description from a DocumentedType annotation found on the class of
 * each model Springfox builds. For each model, apply resolves the context's type to its raw class
 * and looks up the annotation there. It copies the annotation's value into the model builder.
 * supports limits the plugin to the documentation types that Springfox's Swagger plugins serve.
 */
package de.is2.sign.swagger;

import com.fasterxml.classmate.TypeResolver;

import de.is2.sign.service.rest.json.DocumentedType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.schema.ModelBuilderPlugin;
import springfox.documentation.spi.schema.contexts.ModelContext;
import springfox.documentation.swagger.common.SwaggerPluginSupport;

@Component("ApiModelBuilder")
@Order(Ordered.HIGHEST_PRECEDENCE + 1000)
@Primary
public class CustomApiModelBuilder implements ModelBuilderPlugin {

    private final TypeResolver typeResolver;

    @Autowired
    public CustomApiModelBuilder(TypeResolver typeResolver) {
        this.typeResolver = typeResolver;
    }

    @Override
    public void apply(ModelContext context) {
        // AnnotationUtils.findAnnotation also searches interfaces, superclasses and
        // meta-annotations, so a subclass without its own annotation takes its parent's
        // description.
        final DocumentedType annotation =
                  AnnotationUtils.findAnnotation(forClass(context), DocumentedType.class);

          // Models without the annotation keep whatever description the builder already holds.
          if (annotation != null) {
              context.getBuilder().description(annotation.value());
          }
    }

    private Class<?> forClass(ModelContext context) {
        // Erasure drops type arguments, so List<Foo> is looked up on List, not on Foo.
        return this.typeResolver.resolve(context.getType()).getErasedType();
    }

    @Override
    public boolean supports(DocumentationType delimiter) {
        return SwaggerPluginSupport.pluginDoesApply(delimiter);
    }

}
