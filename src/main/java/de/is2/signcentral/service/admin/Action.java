/*
 * Names three kinds of edit: changing, creating or deleting.
 */
package de.is2.signcentral.service.admin;

public enum Action {
    CHANGE, 
    CREATE, 
    DELETE
}
