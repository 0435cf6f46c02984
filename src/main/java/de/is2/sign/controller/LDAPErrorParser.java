package de.is2.sign.controller;

import de.is2.sign.service.Log;

/**
 * Parses the String representation of an Exception coming from LDAP to an Exception object {@link LDAPError}.
 */
public class LDAPErrorParser {

   /**
    * Parses the Exception and converts it into a LDAPError object
    *
    * Example:
    * javax.naming.directory.InvalidAttributeValueException: [LDAP: error code 19 - 00002095: LdapErr: DSID-0C0906CB, comment: Error in attribute conversion operation, data 0, v2580]
    */
   public LDAPError parse(Exception exp) {
      LDAPError error = new LDAPError();
      try {
         String[] list = exp.getLocalizedMessage().split(":");
         // The code is read between "error code " and the first "-" of the second colon-separated
         // part; in the example this gives 19. A message without that pattern ends in the catch
         // below.
         error.setErrorCode(Integer.parseInt(list[1].substring(list[1].indexOf("error code") + "error code ".length(), list[1].indexOf("-")).trim()));
         // Takes the last colon-separated part up to the first "]"; in the example that is " Error
         // in attribute conversion operation, data 0, v2580", leading space included.
         error.setMessage(list[list.length - 1].split("]")[0]);
      } catch (Exception exp1) {
         Log.jlog.error("cannot parse LDAP Error: " + exp.getLocalizedMessage());
         // Code 1 marks any message that did not match the expected LDAP format.
         error.setErrorCode(1);//unknown error
         error.setMessage(exp.getMessage());
      }
      return error;
   }
}
