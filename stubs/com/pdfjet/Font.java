// Stand-in for the PDFjet library (com.pdfjet), which no registry serves: only the members the
// report exporter calls, drawing through Apache PDFBox.
// A font of the document: a TrueType font read from a stream (embedded) or a standard font.
package com.pdfjet;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.IOException;
import java.io.InputStream;

public class Font {

    final PDFont pdFont;
    private float size = 12f;

    /**
     * codePage is not used (the font is always read as Unicode); embed embeds a subset.
     */
    public Font(PDF pdf, InputStream inputStream, int codePage, boolean embed) throws Exception {
        this.pdFont = PDType0Font.load(pdf.document, inputStream, embed);
    }

    /**
     * Always Helvetica, whatever coreFont is, unlike PDFjet, which uses the given core font.
     */
    public Font(PDF pdf, CoreFont coreFont) {
        this.pdFont = PDType1Font.HELVETICA;
    }

    public void setSize(double fontSize) {
        this.size = (float) fontSize;
    }

    public float getSize() {
        return size;
    }

    boolean canEncode(String text) {
        try {
            pdFont.encode(text);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    float width(String text, float fontSize) throws IOException {
        return pdFont.getStringWidth(text) / 1000f * fontSize;
    }

    /**
     * Width of the text at this font's size; characters this font cannot show are measured with
     * the fallback font.
     */
    public float stringWidth(Font fallbackFont, String text) {
        float width = 0f;
        try {
            for (int i = 0; i < text.length(); ) {
                int codePoint = text.codePointAt(i);
                String ch = new String(Character.toChars(codePoint));
                Font font = (canEncode(ch) || fallbackFont == null) ? this : fallbackFont;
                if (font.canEncode(ch)) {
                    width += font.width(ch, size);
                }
                i += Character.charCount(codePoint);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return width;
    }
}
