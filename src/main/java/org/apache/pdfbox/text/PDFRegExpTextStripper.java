/*
 * Extracts the text of a whole PDF once at construction and keeps each line together with the
 * glyph position of every character. The stripper callbacks drive this: writeString and
 * writeWordSeparator fill a line buffer, and the line, paragraph and page end callbacks flush it
 * through processPreviousLine into the lines list. processlines then runs a regular expression
 * over the stored lines and turns each match into an ExtractResult, with coordinates taken at the
 * corner a RefPoint selects.
 */
package org.apache.pdfbox.text;

import de.is2.insign.fieldparser.RegExpGroupMatchConverter;
import de.is2.sign.service.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.util.ExtractResult;
import org.apache.pdfbox.util.NullWriter;

/**
 * A subclass of {@link PDFTextStripper} with buffering abilities of the current line.
 * If a regular expression matches we can calculate the correct values for the x,y positions
 *
 */
public class PDFRegExpTextStripper extends PDFTextStripper {

    private List<WordWithTextPositions> line = new ArrayList<WordWithTextPositions>();

    /**
     * Finished lines in extraction order; filled only by processPreviousLine and read by
     * processlines.
     */
    private List<LineData> lines = new java.util.ArrayList<LineData>();

    public PDFRegExpTextStripper(PDDocument pdDocument) throws IOException {
        super.setSortByPosition( true );
        long start = System.currentTimeMillis();
        // The later call wins, so text is taken in content stream order rather than sorted by
        // position.
        setSortByPosition(false);
        final NullWriter outputStream =  new NullWriter();
        try{
            // Output goes to a discarding writer: the lines list is the real result, and it is
            // complete once the constructor returns.
            writeText(pdDocument, outputStream);
            Log.jlog.debug("analyzing the document took " + (System.currentTimeMillis() - start)+ "ms");
        } finally {
            if (Collections.singletonList( outputStream ).get( 0 ) != null)
                outputStream.close();
        }
    }

    @Override
    protected void writeString(final String word, final List<TextPosition> textPositions) throws IOException {
        line.add( new WordWithTextPositions( word, textPositions ));
    }
    /**
     * Adds a word separator to the buffered current line.
     *
     * @throws IOException If there is an error writing to the stream.
     */
    protected void writeWordSeparator() throws IOException {
        // Two space entries with null positions are buffered, keeping one null slot per inserted
        // character.
        line.add( new WordWithTextPositions( " ", null ));
        // we extract 2 spaces
        line.add( new WordWithTextPositions( " ", null ));
    }

    @Override
    protected void writePageEnd() throws IOException {
        processPreviousLine();
    }

    @Override
    protected void writeParagraphEnd() throws IOException {
        processPreviousLine();
    }

    @Override
    protected void writeLineSeparator() throws IOException {
        processPreviousLine();
    }

    @Override
    protected void writePageStart() throws IOException {
    }

    @Override
    public void processPage(final PDPage page) throws IOException {
        super.processPage(page);
    }

    @Override
    protected void writeParagraphSeparator() throws IOException {
    }

    @Override
    protected void writeParagraphStart() throws IOException {
    }

    protected void processPreviousLine() throws IOException {
        long start = System.currentTimeMillis();
        // An empty buffer stores nothing, so back-to-back line, paragraph and page end callbacks
        // add no empty lines.
        if (line.size() == 0) return;
        StringBuffer lineBuilder = new StringBuffer();
        List<TextPosition> positions = new java.util.ArrayList<TextPosition>();
        TextPosition lastpos = null;
        // The separator frames the line on both sides with one null slot each, so position i
        // matches character i as long as the separator is one character and each word's text is as
        // long as its position list. Example: "ab", two spaces, "c" give " ab  c " and [null, a,
        // b, null, null, c, null].
        lineBuilder.append( getWordSeparator() );
        positions.add( null );
        for (final WordWithTextPositions word : line) {
            lineBuilder.append( word.getText() );
            if (word.getTextPositions() == null)
                positions.add( null );
            else {
                positions.addAll( word.getTextPositions() );
                lastpos = word.getTextPositions().get( word.getTextPositions().size() - 1 );
            }
        }
        lineBuilder.append( getWordSeparator() );
        positions.add( null );

        String linestr = lineBuilder.toString();
        // getCurrentPageNo is one-based; minus one gives the zero-based index that
        // document.getPage expects in processlines.
        lines.add( new LineData(linestr, positions, getCurrentPageNo() - 1) );
        line = new ArrayList<WordWithTextPositions>();
    }
    /**
     * represents a word on which text positions are known
     */
    private static final class WordWithTextPositions {
        WordWithTextPositions( String word, List<TextPosition> positions ) {
            text = word;
            textPositions = positions;
        }

        public String getText() {
            return text;
        }

        String text;
        List<TextPosition> textPositions;

        public List<TextPosition> getTextPositions() {
            return textPositions;
        }
    }

    public List<ExtractResult> processlines(Pattern pattern, RefPoint refpoint) {
        return processlines(pattern, null, refpoint);
    }

    public List<ExtractResult> processlines(Pattern pattern, RegExpGroupMatchConverter matchconverter, RefPoint refpoint) {
        long start = System.currentTimeMillis();
        List<ExtractResult> results = new ArrayList<ExtractResult>();
        for(final LineData line : lines){
            final String linestr =  line.getLinestr();
            final List<TextPosition> positions = line.getPositions();

            final Matcher matcher = pattern.matcher(linestr);
            while(matcher.find()){
                // handle result
                int matchstart = matcher.start();
                TextPosition posstart = positions.get(matchstart);
                // A match may start or end on a separator slot, so the start walks forward and the
                // end walks backward to the nearest real glyph; matching " ab" above starts at
                // index 0, a null, so posstart becomes a at index 1.
                while(posstart == null){
                    posstart = positions.get(++matchstart);
                }

                int matchend = matcher.end();

                TextPosition posend = positions.get(matchend-1);
                while(posend == null){
                    posend = positions.get(--matchend);
                }
                TextPosition pos = refpoint.isLeft() ? posstart : posend;
                PDRectangle cropbox = this.document.getPage(line.getPage()).getCropBox();

                final String value = (matchconverter != null) ?
                        matchconverter.convert(matcher) :
                        matcher.group();
                // x is the glyph's left edge, plus its width for a right reference; y is the
                // glyph's y, minus its height unless the reference is a bottom one.
                final float x = pos.getX() + (refpoint.isLeft() ? 0 : pos.getWidth());
                final float y = pos.getY() - (refpoint.isBottom() ? 0 : pos.getHeight());
                // The width is measured between the left edges of the first and last glyph, and
                // the height is the first glyph's.
                ExtractResult result = new ExtractResult(
                    value,
                    matcher.group(),
                    line.getPage(),
                    x,
                    y,
                    posend.getX() - posstart.getX(),
                    posstart.getHeight(),
                    cropbox
                );
                Log.jlog.debug("Extracted match:" + result.toString());
                results.add(result);
            }
        }
        Log.jlog.debug("processing " + lines.size() +  " lines took "   + (System.currentTimeMillis() - start)+ "ms");
        return results;
    }

}
