package de.is2.insign.aufruferdemo.ldapservices;

import java.text.ParseException;
import java.util.Date;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.springframework.ldap.core.AttributesMapper;

public class UserAttributesMapper implements AttributesMapper<User> {

    @Override
    public User mapFromAttributes(Attributes atrs) throws NamingException {

        User userObject = new User();

        // cn must be present. A missing cn makes get() return null and this line throws.
        userObject.setCommonName((String) atrs.get("cn").get());

        Attribute uid = atrs.get("uid");
        // Only the first value of a multi-valued attribute is kept, here and for the other single
        // fields.
        userObject.setUserid(uid != null ? uid.get().toString() : null);

        Attribute telephone = atrs.get("telephoneNumber");
        userObject.setTelephone(telephone != null ? telephone.get().toString() : null);

        Attribute mail = atrs.get("mail");
        userObject.setMail(mail != null ? mail.get().toString() : null);

        Attribute title = atrs.get("title");
        userObject.setTitle(title != null ? title.get().toString() : null);

        // LDAP only can tell when a user is locked
        // if there is no date information there, the account is not locked
        Attribute active = atrs.get("pwdAccountLockedTime");
        // Only the presence of the attribute is checked. Its timestamp value is never read.
        if (active != null) {
            userObject.setActive(false);
        } else {
            userObject.setActive(true);
        }

        // pwdEndTime determines when the account shall be inactive
        Attribute pwdTimeOut = atrs.get("pwdEndTime");
        Date date;
        if (pwdTimeOut != null) {
            try {
                date = LDAPService.parseUTCTimestamp(pwdTimeOut.get().toString());
            } catch (ParseException ex) {
                // an unparsable date is treated as not set
                date = null;
            }
            userObject.setInactiveDate(date);
        } else {
            // clean it if it is not set
            userObject.setInactiveDate(null);
        }

        // the manager is a DN; only the value of its first component is kept
        userObject.setManager(atrs.get("manager") != null
                ? atrs.get("manager").get().toString().split("=")[1].split(",")[0] : null);

        NamingEnumeration<? extends Attribute> allAttr = atrs.getAll();
        Attribute attr;
        String attrId;
        while (allAttr.hasMore()) {
            attr = allAttr.next();
            attrId = attr.getID();
            // Everything not listed here goes into optionalAttributes. pwdEndTime is therefore
            // kept there as well as in inactiveDate.
            if (    !attrId.equals("cn")
                &&  !attrId.equals("mail")
                &&  !attrId.equals("uid")
                &&  !attrId.equals("telephoneNumber")
                &&  !attrId.equals("title")
                &&  !attrId.equals("pwdAccountLockedTime") /* deactivated-flag */
                &&  !attrId.equals("manager")) {
                // Stores only the first value of each remaining attribute, as returned by
                // Attribute.get().
                userObject.getOptionalAttributes().put(attrId, attr.get());
            }
        }

        return userObject;
    }
}
