/*
 * Rewrites Swagger model properties that carry a DocumentedType annotation, using that annotation
 * and the property's validation annotations. apply reads all five annotations from the bean
 * property and then, only for documented properties, sets the required, read-only, hidden and type
 * fields. It builds the description as Markdown from the annotation's value and since text, plus a
 * section for the referenced class. That section holds the class-level text and a table of the
 * enum constants that carry their own DocumentedType.
 */
package de.is2.sign.swagger;

import com.fasterxml.classmate.ResolvedType;
import com.fasterxml.classmate.TypeResolver;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import de.is2.sign.service.Log;
import de.is2.sign.service.rest.json.DocumentedType;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import springfox.documentation.schema.Annotations;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.schema.ModelPropertyBuilderPlugin;
import springfox.documentation.spi.schema.contexts.ModelPropertyContext;
import springfox.documentation.swagger.common.SwaggerPluginSupport;

@Component("ApiModelPropertyPropertyBuilder")
@Order(Ordered.HIGHEST_PRECEDENCE + 1000)
@Primary
public class CustomApiModelPropertyPropertyBuilder implements ModelPropertyBuilderPlugin {

    @Override
    public void apply(ModelPropertyContext context) {
        Optional<DocumentedType> documentedType = Optional.absent();
        Optional<Deprecated> deprecated = Optional.absent();
        Optional<NotNull> notNull = Optional.absent();
        Optional<NotEmpty> notEmpty = Optional.absent();
        Optional<NotBlank> notBlank = Optional.absent();
        // Without a bean property definition every Optional stays absent, so the property is left
        // untouched.
        if (context.getBeanPropertyDefinition().isPresent()) {
            documentedType = Annotations.findPropertyAnnotation(context.getBeanPropertyDefinition().get(), DocumentedType.class);
            deprecated = Annotations.findPropertyAnnotation(context.getBeanPropertyDefinition().get(), Deprecated.class);
            notNull = Annotations.findPropertyAnnotation(context.getBeanPropertyDefinition().get(), NotNull.class);
            notEmpty = Annotations.findPropertyAnnotation(context.getBeanPropertyDefinition().get(), NotEmpty.class);
            notBlank = Annotations.findPropertyAnnotation(context.getBeanPropertyDefinition().get(), NotBlank.class);
        }
        if (documentedType.isPresent()) {
            final DocumentedType dokuannot = documentedType.get();
            // Required is true when any of NotNull, NotEmpty or NotBlank is present. A Deprecated
            // property is hidden. For value "Name" and since "2.1" with no reference, the
            // description is "Name\n*Since:* 2.1".
            context
                .getBuilder()
                .required(notNull.isPresent() || notEmpty.isPresent() || notBlank.isPresent())
                .readOnly(false)
                .description(dokuannot.value() + appendSinceIfNotEmpty(dokuannot) + appendReferenceIfNotEmpty(dokuannot))
                .isHidden(deprecated.isPresent())
                .type(documentedType.transform(toType(context.getResolver())).orNull());
        }
    }

    /**
     * The returned function ignores its annotation argument and always resolves Object, so every
     * documented property is given the type Object.
     */
    public static Function< DocumentedType, ResolvedType> toType (final TypeResolver resolver) {
        return new Function<DocumentedType, ResolvedType>() {
          @Override
          public ResolvedType apply(DocumentedType annotation) {
            return resolver.resolve(Object.class);
          }
        };
    }

    @Override
    public boolean supports(DocumentationType delimiter) {
        return SwaggerPluginSupport.pluginDoesApply(delimiter);
    }

    protected String appendSinceIfNotEmpty(DocumentedType dokuannot) {
        // A null, empty or whitespace-only since adds nothing to the description.
        return StringUtils.isBlank(dokuannot.since()) ? "" : "\n*Since:* " + dokuannot.since();
    }

    protected String appendReferenceIfNotEmpty(DocumentedType dokuannot) {
        Class<?> r = dokuannot != null && dokuannot.reference() != null ? dokuannot.reference() : null;
        // Covers a missing reference and any class that DocumentedType is assignable to, such as
        // DocumentedType itself or Object; both yield no reference section.
        if (r == null || r.isAssignableFrom(DocumentedType.class)) {
            return "";
        }

        String ret = "";
        try {
            // Null for a non-enum reference; such a reference then contributes no constant rows.
            Object[] enumConstants = r.getEnumConstants() != null ? r.getEnumConstants() : new Object[0];
            DocumentedType classDocType = r.getAnnotation(DocumentedType.class);
            if (classDocType != null) {
                ret += classDocType.value() + "\n";
            }
            boolean first = true;
            for (Object object : enumConstants) {
                String varName = object.toString();
                // The constant's field is looked up by its toString text. If no public field has
                // that name, NoSuchFieldException jumps to the catch below and the text built so
                // far is kept.
                DocumentedType enumDocType = object.getClass().getField(varName).getAnnotation(DocumentedType.class);
                if (enumDocType == null) {
                    continue;
                }
                // The table header is written once, before the first documented constant, so an
                // enum with no documented constants gets no table.
                if (first) {
                    ret += "|Variable|Beschreibung|" + "\n|---|---|\n";
                    first = false;
                }
                ret += "|" + varName + "|" + enumDocType.value() + "|\n";
            }
            // A blank line closes the Markdown table so that following text does not join it.
            if (!first) {
                ret += "\n";
            }
        } catch (NoSuchFieldException e) {
            Log.jlog.error(e);
        } catch (SecurityException e) {
            Log.jlog.error(e);
        }
        // For class text "Colours" and a documented constant RED "Red", the result is
        // "\n*Reference:*\nColours\n|Variable|Beschreibung|\n|---|---|\n|RED|Red|\n\n".
        if (StringUtils.isNotBlank(ret)) {
            ret = "\n*Reference:*\n" + ret;
        }
        return ret;
    }

}
