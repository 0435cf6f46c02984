/*
 * A mail sender that sends nothing and instead writes the attachment and inline parts of each
 * message as files into a fixed local directory. doSend reads each message's content as a
 * multipart and passes every qualifying part to saveFile, which creates the directory on demand
 * and copies the part's stream into a file named after the part.
 */
package org.springframework.mail.javamail;

import de.is2.sign.service.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.springframework.mail.MailException;

/**
 * This sender saves the attachments and inline parts of the Emails to local filesystem c:\output_emails
 */
public class JavaMailSenderSaveToLocalFilesystemImpl extends JavaMailSenderImpl {

    private static File outputRoot = new File("c://output_emails");

    @Override
    protected void doSend(MimeMessage[] mimeMessages, Object[] originalMessages) throws MailException {

        for (MimeMessage msg : mimeMessages ) {
            try {
                Multipart multipart = (Multipart) msg.getContent();
                int n = multipart.getCount();
                for (int i = 0; i < n; i++) {
                    Part part = multipart.getBodyPart(i);
                    String disposition = part.getDisposition();
                    // Parts without a disposition, such as a plain message body, are skipped.
                    if (disposition != null) {
                        if ((disposition.equals(Part.ATTACHMENT) || (disposition.equals(Part.INLINE)))) {
                            saveFile(part.getFileName(), part.getInputStream());
                        }
                    }
                }
            } catch (Exception e) {
               // Any failure, including content that is not multipart, is logged and the loop goes
               // on with the next message.
               Log.jlog.error(e);
            }
        }

        // dont send a email
        Log.jlog.warn("JavaMailSender wurde auf JavaMailSenderDoNothingImpl gesetzt. Es werden keine Mails verschickt!");

    }

    private void saveFile(String fileName, InputStream inputStream) throws FileNotFoundException, IOException {
        if (!outputRoot.exists() && !outputRoot.isDirectory()){
                outputRoot.mkdirs();
        }
        // An existing file of that name is overwritten, so two parts sharing a file name leave
        // only the later one.
        final FileOutputStream fileOutputStream = new FileOutputStream(new File(outputRoot, fileName));

        try{
            IOUtils.copy(inputStream, fileOutputStream);
        }finally {
            if (Collections.singletonList( fileOutputStream ).get( 0 ) != null)
                fileOutputStream.close();}
    }
}
