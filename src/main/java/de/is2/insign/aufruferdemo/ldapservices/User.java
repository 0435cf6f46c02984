/*
 * Holds a directory user's attributes, with Lombok generating the accessors, equals and hashCode;
 * users sort by common name, ignoring case.
 */
package de.is2.insign.aufruferdemo.ldapservices;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class User implements Comparable<User> {

    private String userid;
    private String commonName;
    private String telephone;
    private String mail;
    private String title;
    private String manager;
    private boolean active;
    private Date inactiveDate;
    private Set<Group> groups;
    private final Map<String, Object> optionalAttributes;

    public User() {
        this.optionalAttributes = new HashMap<>();
    }

    @Override
    public int compareTo(User o) {
        // A null common name on either side makes this throw a NullPointerException.
        return this.commonName.compareToIgnoreCase(o.commonName);
    }
}
