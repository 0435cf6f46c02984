/*
 * Builds a Group from an LDAP group entry, taking cn as the long ID and turning each member DN
 * into a member name.
 */
package de.is2.insign.aufruferdemo.ldapservices;

import java.util.Locale;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.springframework.ldap.core.AttributesMapper;

public class GroupAttributesMapper implements AttributesMapper<Group> {

    @Override
    public Group mapFromAttributes(Attributes atrs) throws NamingException {
        Group groupObject = new Group();
        groupObject.setLongID(atrs.get("cn").get().toString());
        // Both prefixes are removed wherever they occur, e.g. "INSIGN_GROUP_SALES" becomes
        // "SALES".
        groupObject.setShortID(atrs.get("cn").get().toString().replace("INSIGN_", "").replace("GROUP_", ""));

        // a group's members shall be represented as a list of CNs
        NamingEnumeration<?> it = atrs.get("member") != null ? atrs.get("member").getAll() : null;
        while (it != null && it.hasMoreElements()) {
            String elem = (String) it.next();
            // Keeps the text between the first "cn=" in any case and the next comma, e.g.
            // "cn=Anna,ou=people" gives "Anna".
            elem = elem.substring(elem.toLowerCase(Locale.ROOT).indexOf("cn=") + 3);
            elem = elem.substring(0, elem.indexOf(","));
            groupObject.getMembers().add(elem);
        }

        return groupObject;
    }
}
