/*
 * Names the two certificate validity bounds, end and start.
 */
package de.is2.signcentral.service.admin;

public enum CertField {
    NOTAFTER,
    NOTBEFORE;
}
