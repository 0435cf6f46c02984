/*
 * Holds one LDAP group: its full name, a short form of it, member names and any other attributes;
 * groups sort by short ID, ignoring case.
 */
package de.is2.insign.aufruferdemo.ldapservices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class Group implements Comparable<Group> {

    private String shortID;
    private String longID;
    private List<String> members;
    private final Map<String, Object> optionalAttributes;
    
    public Group() {
        this.members = new ArrayList<>();
        this.optionalAttributes = new HashMap<>();
    }
    
    @Override
    public int compareTo(Group o) {
        return this.shortID.compareToIgnoreCase(o.shortID);
    }
}
