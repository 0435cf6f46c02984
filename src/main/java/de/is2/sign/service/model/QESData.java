/*
 * Stores a QESDataContainer as a Jackson JSON byte blob in a lazily fetched column. setData and
 * save serialize the container into data, and getData and load parse those bytes back. Reads never
 * return null: missing or unreadable bytes give a new empty container, and write failures are only
 * logged.
 */
package de.is2.sign.service.model;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.is2.sign.service.Log;
import de.is2.sign.service.model.nonpersist.QESDataContainer;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@EqualsAndHashCode
@ToString
public class QESData {

    public static String QES_SIGNATURE_ID = "_insign_qes_signature_";
    public static String QES_GENDER_MALE = "male";
    public static String QES_GENDER_FEMALE = "female";
    public static String QES_TYPE_QES = "qes";
    public static String QES_TYPE_IDENT = "ident";
    public static String QES_TYPE_NONE = "none";

    @Id
    @GeneratedValue
    private Long dbid;

    // container serialized as JSON
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(length = 1000000)
    private byte[] data;

    public void setData(QESDataContainer data) {
        save(data);
    }

    public QESDataContainer getData() {
        return load();
    }

    /**
     * Each call parses the bytes again with a new ObjectMapper, so two calls return separate
     * containers and edits to one are not seen in the other.
     */
    public QESDataContainer load() {
        if (data == null) {
            return new QESDataContainer();
        }
        try {
            return new ObjectMapper().readValue(data, QESDataContainer.class);
        } catch (Exception e) {
            Log.jlog.error("failed to deserialize QESData", e);
        }
        // Reached only when parsing fails; an empty container is returned and the stored bytes are
        // left unchanged.
        return new QESDataContainer();
    }

    public void save(QESDataContainer data) {
        // A null container keeps the previously stored bytes instead of clearing them.
        if (data == null) {
            return;
        }
        try {
            this.data = new ObjectMapper().writeValueAsBytes(data);
        } catch (Exception e) {
            // A failed write leaves data holding the last successfully serialized container.
            Log.jlog.error("failed to serialize QESData", e);
        }
    }
}
