/*
 * Holds the watermark settings as plain strings in one value object with two roles. JPA embeds it
 * in an owning entity and maps each field to a column. Spring can also create it as a bean and
 * fill most fields from the watermark.* properties. Callers read and change the settings through
 * the getter and setter pairs, and no field is checked or converted here.
 */
package de.is2.sign.service.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.Size;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new instance on every lookup or injection, so a caller that
 * changes a setting does not alter the defaults another caller receives.
 */
@Embeddable
@Component
@Scope("prototype")
public class WaterMarkConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(length = 500_000)
    @Size(max = 500_000)
    @Value("${watermark.content}")
    private String watermarkContent;

    @Column(length = 500)
    @Size(max = 500)
    @Value("${watermark.color}")
    private String watermarkColor;

    @Column(length = 500)
    @Size(max = 500)
    @Value("${watermark.border}")
    private String watermarkBorder;

    /**
     * Unlike the other fields, this one has no property default, so it stays null on a Spring-made
     * instance until it is set.
     */
    @Column(length = 500)
    @Size(max = 500)
    private String watermarkDocuments;

    @Column(length = 500)
    @Size(max = 500)
    @Value("${watermark.font}")
    private String watermarkFont;

    @Column(length = 500)
    @Size(max = 500)
    @Value("${watermark.size}")
    private String watermarkSize;

    @Column(length = 500)
    @Size(max = 500)
    @Value("${watermark.position}")
    private String watermarkPosition;

    @Column(length = 500)
    @Size(max = 500)
    @Value("${watermark.pages}")
    private String watermarkPages;

    @Column(length = 500)
    @Size(max = 500)
    @Value("${watermark.orientation}")
    private String watermarkOrientation;

    public WaterMarkConfig() {
    }

    public String getWatermarkDocuments() {
        return watermarkDocuments;
    }

    public void setWatermarkDocuments(String watermarkDocuments) {
        this.watermarkDocuments = watermarkDocuments;
    }

    public String getWatermarkBorder() {
        return watermarkBorder;
    }

    public void setWatermarkBorder(String watermarkBorder) {
        this.watermarkBorder = watermarkBorder;
    }

    public String getWatermarkSize() {
        return watermarkSize;
    }

    public void setWatermarkSize(String watermarkSize) {
        this.watermarkSize = watermarkSize;
    }

    public String getWatermarkContent() {
        return watermarkContent;
    }

    public void setWatermarkContent(String watermarkContent) {
        this.watermarkContent = watermarkContent;
    }

    public String getWatermarkColor() {
        return watermarkColor;
    }

    public void setWatermarkColor(String watermarkColor) {
        this.watermarkColor = watermarkColor;
    }

    public String getWatermarkFont() {
        return watermarkFont;
    }

    public void setWatermarkFont(String watermarkFont) {
        this.watermarkFont = watermarkFont;
    }

    public String getWatermarkPosition() {
        return watermarkPosition;
    }

    public void setWatermarkPosition(String watermarkPosition) {
        this.watermarkPosition = watermarkPosition;
    }

    public String getWatermarkPages() {
        return watermarkPages;
    }

    public void setWatermarkPages(String watermarkPages) {
        this.watermarkPages = watermarkPages;
    }

    public String getWatermarkOrientation() {
        return watermarkOrientation;
    }

    public void setWatermarkOrientation(String watermarkOrientation) {
        this.watermarkOrientation = watermarkOrientation;
    }

}
