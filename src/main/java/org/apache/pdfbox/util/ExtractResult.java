package org.apache.pdfbox.util;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A text or tag match on a page: the (converted) group value, the matched text, the 0-based page,
 * the reference point and size in page units, and the page's crop box.
 */
@Data
@AllArgsConstructor
public class ExtractResult {
    private String group;
    private String match;
    private int page;
    private float x;
    private float y;
    private float w;
    private float h;
    private PDRectangle pageSize;
}
