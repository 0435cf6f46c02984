/*
 * Sorts annotations by an integer key that getIndexOf computes, and compare subtracts the two
 * keys. Signature and signature-marker annotations use their posindex when that ordering is
 * enabled and the posindex is positive. Otherwise their key weighs the configured quickinfo order,
 * then page, then position. Every other annotation sorts by page and posindex only.
 */
package de.is2.sign.service.annotation;

import de.is2.sign.service.rest.json.JSONAnnotation;
import de.is2.sign.service.rest.json.JSONPagePosition;

import java.util.Comparator;

import org.apache.commons.lang3.ArrayUtils;

public class AnnotationComparatorDefault implements Comparator<JSONAnnotation> {

    private final String[] reihenfolgeList;
    private final boolean orderbyPosindex;
    
    public AnnotationComparatorDefault(String[] reihenfolgeList, boolean orderbyPosindex) {
        this.reihenfolgeList = reihenfolgeList;
        this.orderbyPosindex = orderbyPosindex;
    }
    
    
    
    @Override
    public int compare(JSONAnnotation o1, JSONAnnotation o2) {
        return getIndexOf(o1) - getIndexOf(o2);
    }

    public int getIndexOf( JSONAnnotation o1) {
        JSONPagePosition p1 = o1.getPosition();
        boolean isSignatureOrMarker = (o1.getType().equals(ANNOTATIONTYPE.signature.toString()) || o1.getType().equals(ANNOTATIONTYPE.signature_marker.toString()));
        // A posindex of 0 or less falls through to the weighted key, even when posindex ordering
        // is on.
        if (orderbyPosindex && o1.getPosindex() > 0 && isSignatureOrMarker ) {
            return o1.getPosindex();
        }
        if (isSignatureOrMarker) {
            int pos1 = 0;
            if (reihenfolgeList != null && reihenfolgeList.length > 0) {
                String quick1 = o1.getQuickinfo();
                pos1 = ArrayUtils.indexOf(reihenfolgeList, quick1);
                if (pos1 < 0) {
                    // A quickinfo that is not in the list gets the list length, so it sorts after
                    // every listed name. With no list, pos1 stays 0. Example: pos1 1, page 2, y0
                    // 0.5, x0 0.25, posindex 0 gives 10000000 + 200000 + 50250 = 10250250.
                    pos1 = reihenfolgeList.length;
                }
            }
            // weighted key: configured order, then page, then vertical and horizontal position
            return pos1 * 10000000 + p1.getPage() * 100000 + (int)((p1.getY0()*100000) + (p1.getX0()*1000))+ o1.getPosindex();
        } else {
            return p1.getPage() * 100000 + o1.getPosindex();
        }
        
    }
    
    
}
