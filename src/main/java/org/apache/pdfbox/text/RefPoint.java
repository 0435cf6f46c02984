package org.apache.pdfbox.text;

import org.apache.commons.lang3.StringUtils;

/**
 * Reperesents the user defined reference
 *
 */
public class RefPoint {

    public RefPoint(String val) {
        parse(val);
    }

    /**
     * listents der Werte für den vom Nutzer definierten Koordinaten.
     * Für gewöhnlich unter Pdfbox orientiert man sich immer an links-unten der Seite
     * bedeuted also wenn z.B. BOTTOMRIGHT angegeben wird, dann ist die untere Kante interressant
     */
    enum coords{

        TOPLEFT,
        TOPRIGHT,
        BOTTOMLEFT,
        BOTTOMRIGHT;
    }

    /**
     * This default is kept when parse receives a blank value.
     */
    coords value = coords.BOTTOMLEFT;

    public  boolean isLeft(){
        return value == coords.TOPLEFT || value == coords.BOTTOMLEFT ? true : false;
    }

    public boolean isRight(){
        return value == coords.TOPRIGHT || value == coords.BOTTOMRIGHT ? true : false;
    }

    public boolean isTop(){
        return value == coords.TOPLEFT || value == coords.TOPRIGHT ? true : false;
    }

    public  boolean isBottom(){
        return value == coords.BOTTOMLEFT || value == coords.BOTTOMRIGHT ? true : false;
    }

    public void parse(String val){
        if( StringUtils.isBlank( val ) )
            return;

        // Matching uses substrings, so inputs such as "Bottom-Left" or "leftbottom" are accepted.
        boolean bottom = val.toLowerCase().contains("bottom");
        boolean top = val.toLowerCase().contains("top");
        boolean left = val.toLowerCase().contains("left");
        boolean right = val.toLowerCase().contains("right");
        // Value is assigned before validation, so a throwing parse may still have changed it.
        if(bottom && left) value = coords.BOTTOMLEFT;
        if(bottom && right) value = coords.BOTTOMRIGHT;
        if(top && left) value = coords.TOPLEFT;
        if(top && right) value = coords.TOPRIGHT;
        // The later checks reject conflicting or incomplete input after the assignments above.
        if(bottom && top) throw new IllegalArgumentException(val + ": bottom and top given!");
        if(left && right) throw new IllegalArgumentException(val + ": left and right given!");
        if( (!(bottom || top)) ) throw new IllegalArgumentException(val + ": neighter bottom nor top given!");
        if( (!(right || left)) ) throw new IllegalArgumentException(val + ": neighter left or right given!");
    }
}
