/*
 * Holds one extracted text line as its string, a list of text positions and a page index, with
 * value-based equality over all three fields. PDFRegExpTextStripper builds one per finished line,
 * with a zero-based page and positions that line up index by index with the characters of the
 * string.
 */
package org.apache.pdfbox.text;

import java.beans.ConstructorProperties;
import java.util.List;

public class LineData {

    private String linestr;

    /**
     * Entries may be null for characters that have no glyph, such as inserted separators; callers
     * index this list by character offset in linestr.
     */
    private List<TextPosition> positions;

    int page;

    public  String getLinestr() {
        return this.linestr;
    }

    public  List<TextPosition> getPositions() {
        return this.positions;
    }

    public  int getPage() {
        return this.page;
    }

    public void setLinestr(final String linestr) {
        this.linestr = linestr;
    }

    public void setPositions(final List<TextPosition> positions) {
        this.positions = positions;
    }
    public void setPage(final int page) {
        this.page = page;
    }
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof org.apache.pdfbox.text.LineData)) return false;
        final org.apache.pdfbox.text.LineData other = (org.apache.pdfbox.text.LineData)o;
        // Asks the other object whether it accepts this one, so a subclass that overrides canEqual
        // keeps equality symmetric.
        if (!other.canEqual((Object)this)) return false;
        final Object this$linestr = this.getLinestr();
        final Object other$linestr = other.getLinestr();
        if (this$linestr == null ? other$linestr != null : !this$linestr.equals(other$linestr)) return false;
        final Object this$positions = this.getPositions();
        final Object other$positions = other.getPositions();
        if (this$positions == null ? other$positions != null : !this$positions.equals(other$positions)) return false;
        if (this.getPage() != other.getPage()) return false;
        return true;
    }
    protected boolean canEqual(final Object other) {
        return other instanceof org.apache.pdfbox.text.LineData;
    }
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $linestr = this.getLinestr();
        // Null fields hash as 43 and each step multiplies by 59, so objects that are equal under
        // equals get equal hashes.
        result = result * PRIME + ($linestr == null ? 43 : $linestr.hashCode());
        final Object $positions = this.getPositions();
        result = result * PRIME + ($positions == null ? 43 : $positions.hashCode());
        result = result * PRIME + this.getPage();
        return result;
    }
    @Override
    public String toString() {
        return "LineData(linestr=" + this.getLinestr() + ", positions=" + this.getPositions() + ", page=" + this.getPage() + ")";
    }
    @ConstructorProperties({"linestr", "positions", "page"})
    public LineData(final String linestr, final List<TextPosition> positions, final int page) {
        this.linestr = linestr;
        this.positions = positions;
        this.page = page;
    }
}
