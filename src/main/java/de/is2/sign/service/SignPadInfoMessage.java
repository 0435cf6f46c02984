/*
 * Builds the info text for a signing pad: an optional line with the signing prompt and the
 * signer's role and name, then the TAN label and the TAN value, with both texts resolved through
 * the message source for the given request.
 */
package de.is2.sign.service;

import de.is2.messages.IS2MessageSource;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class SignPadInfoMessage
{

    @Autowired
    @Qualifier("is2MessageSource")
    private IS2MessageSource messageSource;


    public String createMessage(final String vorname, final String nachname, final String role, final String tan, final HttpServletRequest request)
    {
        String ret = "";
        String signature = messageSource.getMessage("popup.sign.text", request);
        // Parts are joined with spaces and trimmed; when role, first and last name are all empty,
        // the prompt line is dropped and the result starts with a line break before the TAN line.
        String namestring = role + " " + vorname + " " + nachname;
        if( namestring.trim().length() > 0 )
        {
            ret = signature + " " + namestring.trim();
        }
        ret = ret + "\n" +messageSource.getMessage("tan.name", request) + ": " + tan;

        return ret;
    }
    
    public String createMessage(final String tan,final HttpServletRequest request)
    {
        return messageSource.getMessage("tan.name", request) + ": " + tan;  
    }
}
