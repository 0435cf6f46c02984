/*
 * A marker type with no fields: equals treats any two CharPosition instances as equal, unless a
 * subclass's canEqual refuses, hashCode is always 1 to match, and toString prints a fixed text.
 */
package org.apache.pdfbox.text;

public class CharPosition {
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof org.apache.pdfbox.text.CharPosition)) return false;
        final org.apache.pdfbox.text.CharPosition other = (org.apache.pdfbox.text.CharPosition)o;
        if (!other.canEqual((Object)this)) return false;
        return true;
    }
    protected boolean canEqual(final Object other) {
        return other instanceof org.apache.pdfbox.text.CharPosition;
    }
    @Override
    public int hashCode() {
        final int result = 1;
        return result;
    }

    @Override
    public String toString() {
        return "CharPosition()";
    }
}
