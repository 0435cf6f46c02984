/*
 * Turns a common name into a User found by LDAPService.dynamicSearch and gives it the full group
 * set; returns null when the search finds no user.
 */
package de.is2.insign.aufruferdemo.ldapservices;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class UserConverter implements Converter<String, User> {

    @Autowired
    LDAPService ldapService;

    @Override
    public User convert(String commonName) {
        User user = ldapService.dynamicSearch(commonName);
        if (user != null) {
            // attaches the LDAP group list to the user object
            user.setGroups(ldapService.getGroups());
            return user;
        }
        return null;
    }
}
