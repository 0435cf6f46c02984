package de.is2.sign.mail;

import lombok.Data;

import org.springframework.core.io.InputStreamSource;

/**
 * A file attached to a mail: its file name and its content.
 */
@Data
public class MailAttachment {
	private String name;
	/**
	 * An InputStreamSource rather than a stream, so the content can be opened more than once.
	 */
	private InputStreamSource resource;
}
