/*
 * Builds the annotation comparator from a session's additional values. The signature order is read
 * from the key "signature_order_" plus the document id as a comma-separated list of quickinfo
 * names. The posindex flag comes from "signature_order_posindex". Missing or empty values give no
 * order and no posindex sorting.
 */
package de.is2.sign.service.annotation;

import de.is2.sign.service.model.Document;
import de.is2.sign.service.rest.json.JSONAnnotation;

import java.util.Comparator;
import java.util.HashMap;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class AnnotationComparatorFactory {

    private static final String SIGNATURE_ORDER_POSINDEX = "signature_order_posindex";

    public Comparator<JSONAnnotation> create(HashMap valueMap, Document doc) {
        String reihenfolge = "";
        boolean orderbyposindex = false;
        String order_key = "signature_order_" + doc.getId();
        if (valueMap != null && !valueMap.isEmpty()) {
            reihenfolge = valueMap.containsKey(order_key) ? valueMap.get(order_key).toString() : "";
            // BooleanUtils.toBoolean yields true only for true-like strings such as "true" or
            // "yes", ignoring case. Anything else, including null, gives false.
            orderbyposindex = valueMap.containsKey(SIGNATURE_ORDER_POSINDEX) ? BooleanUtils.toBoolean((String) valueMap.get(SIGNATURE_ORDER_POSINDEX)) : false;
        }
        return create(reihenfolge, orderbyposindex);
    }
    public Comparator<JSONAnnotation> create(String reihenfolge, boolean orderbyposindex) {
        // A value with no comma, even a single name, yields an empty array, so no configured order
        // applies and every signature gets pos1 0.
        String[] reihenfolgeList = StringUtils.isNotBlank(reihenfolge) && reihenfolge.contains(",") ? reihenfolge.split(",") : new String[]{};
        return new AnnotationComparatorDefault(reihenfolgeList, orderbyposindex);
    }
}
