/*
 * Turns a group's full common name into the Group from LDAPService whose long ID equals it,
 * scanning every group; returns null when none matches.
 */
package de.is2.insign.aufruferdemo.ldapservices;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class GroupConverter implements Converter<String, Group> {

    @Autowired
    LDAPService ldapService;

    @Override
    public Group convert(String groupCommonName) {
        Set<Group> groups = ldapService.getGroups();
        for (Group group : groups) {
            if (StringUtils.equals(group.getLongID(), groupCommonName)) {
                return group;
            }
        }
        return null;
    }
}
