/*
 * Sets an API operation's summary, deprecation and visibility from DocumentedType. The annotation
 * on the handler method wins, and the one on the controller class is used when the method has
 * none. Its value becomes the summary and its replacement text marks the operation deprecated. Its
 * publicapi flag decides whether the operation is shown.
 */
package de.is2.sign.swagger;

import com.google.common.base.Optional;

import de.is2.sign.service.rest.json.DocumentedType;

import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.OperationBuilderPlugin;
import springfox.documentation.spi.service.contexts.OperationContext;
import springfox.documentation.swagger.common.SwaggerPluginSupport;

@Component("OperationSummaryReader")
@Order(Ordered.HIGHEST_PRECEDENCE + 1000)
@Primary
public class CustomOperationDocumentedTypeReader implements OperationBuilderPlugin {

    @Override
    public void apply(OperationContext context) {
        // The controller lookup always runs, but its result is used only when the method lookup is
        // absent.
        Optional<DocumentedType> methodAnnotation = context.findAnnotation(DocumentedType.class)
                .or(context.findControllerAnnotation(DocumentedType.class));

        DocumentedType documentedType = methodAnnotation.isPresent() ? methodAnnotation.get() : null;

        // A blank value leaves any summary already on the builder unchanged.
        if (null != documentedType && StringUtils.hasText(documentedType.value())) {
            context.operationBuilder().summary(documentedType.value());
        }

        // Only a non-blank replacement marks the operation deprecated, with that text passed
        // along.
        if (null != documentedType && StringUtils.hasText(documentedType.replacement())) {
          context.operationBuilder().deprecated(documentedType.replacement());
        }

        // operations without a public DocumentedType annotation are hidden
        context.operationBuilder().hidden(methodAnnotation.isPresent() ?
                !methodAnnotation.get().publicapi() : true);
    }

    @Override
    public boolean supports(DocumentationType delimiter) {
        return SwaggerPluginSupport.pluginDoesApply(delimiter);
    }

}
