/*
 * Pairs two attachment lists for one mail, the first built with encryption off and the second with
 * it on, as filled by MailAttachmentCreator.createAttachmentContainer.
 */
package de.is2.sign.mail;

import java.beans.ConstructorProperties;
import java.util.ArrayList;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(access = AccessLevel.PUBLIC, onConstructor=@__(@ConstructorProperties({"attachments","attachmentsEncrypted"})))
public class MailAttachmentContainer {
	private final ArrayList<MailAttachment> attachments;
	private final ArrayList<MailAttachment> attachmentsEncrypted;
}
