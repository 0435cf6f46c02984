/*
 * Names configuration entry fields, from identifier and display data to version bounds.
 */
package de.is2.signcentral.service.admin;

public enum Field {
    ID, 
    DISPLAYNAME, 
    DISPLAYORDER, 
    SERVERURL, 
    APPMINVERSION, 
    APPMAXVERSION, 
    INTERFACEVERSION, 
    PREFIX, 
    SOURCE;
}
