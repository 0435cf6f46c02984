/*
 * Data holder for a status change with its time, email recipient count, download flag and client
 * details.
 */
package de.is2.signcentral.service.vorgang.rest.json;

import java.util.Date;

import lombok.Data;

@Data
public class JSONStatusChangeInput {
    private String statusChange;
    private Date time;
    /**
     * Boxed types let these fields be null, unlike int or boolean.
     */
    private Integer numEmailRecipients;
    private Boolean documentsDownloaded;
    private JSONClientInput clientInfo;
}
