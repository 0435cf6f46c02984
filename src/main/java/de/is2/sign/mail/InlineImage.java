/*
 * Holds an image embedded in a mail: its name, a source that can open its bytes, and its content
 * type, with Lombok accessors and an all-arguments constructor.
 */
package de.is2.sign.mail;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.core.io.InputStreamSource;

@Data
@AllArgsConstructor(access = AccessLevel.PUBLIC, onConstructor=@__(@ConstructorProperties({"imageName","imageSource","contentType"})))
public class InlineImage {
    private String imageName;
    private InputStreamSource imageSource;
    private String contentType;
}
