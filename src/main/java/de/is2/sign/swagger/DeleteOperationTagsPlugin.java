/*
 * Replaces Springfox's operation tag reading so that each operation gets the single tag "insign",
 * grouping all operations under one tag.
 */
package de.is2.sign.swagger;

import com.google.common.collect.Sets;

import java.util.Set;

import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import springfox.documentation.spi.service.contexts.OperationContext;
import springfox.documentation.spring.web.readers.operation.DefaultTagsProvider;
import springfox.documentation.swagger.readers.operation.SwaggerOperationTagsReader;

@Component
@Primary
@Order(Ordered.HIGHEST_PRECEDENCE + 1001)
public class DeleteOperationTagsPlugin extends SwaggerOperationTagsReader {

    private static final Set<String> INSIGN = Sets.newHashSet("insign");

    public DeleteOperationTagsPlugin(DefaultTagsProvider tagsProvider) {
        super(tagsProvider);
    }

    @Override
    public void apply(OperationContext context) {
        // super.apply is not called, so tags from the tags provider or annotations are not applied
        // here.
        context.operationBuilder().tags(INSIGN);
    }

}
