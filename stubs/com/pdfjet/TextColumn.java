// Stand-in for the PDFjet library (com.pdfjet), which no registry serves: only the members the
// report exporter calls, drawing through Apache PDFBox.
// Paragraphs drawn one line below the other inside a box at x, y (top left) of the given width;
// each line is aligned within the width.
package com.pdfjet;

import org.apache.pdfbox.pdmodel.font.PDFont;

import java.util.ArrayList;
import java.util.List;

public class TextColumn {

    private final List<Paragraph> paragraphs = new ArrayList<>();
    private float x;
    private float y;
    private float w;
    private float h;

    public void addParagraph(Paragraph paragraph) {
        paragraphs.add(paragraph);
    }

    public void setSize(double w, double h) {
        this.w = (float) w;
        this.h = (float) h;
    }

    public void setLocation(double x, double y) {
        this.x = (float) x;
        this.y = (float) y;
    }

    /**
     * The font sizes in effect now are used, even if the fonts change size before the page is
     * rendered.
     */
    public void drawOn(Page page) {
        // Each TextLine is drawn as one line, never wrapped to the width nor stopped by the
        // height, unlike PDFjet, whose TextColumn wraps text to fit the column.
        float lineTop = y;
        for (Paragraph paragraph : paragraphs) {
            for (TextLine line : paragraph.lines) {
                final float size = line.font.getSize();
                final float lineWidth = line.font.stringWidth(line.fallbackFont, line.text);
                final float lineX;
                if (paragraph.alignment == Align.CENTER) {
                    lineX = x + (w - lineWidth) / 2f;
                } else if (paragraph.alignment == Align.RIGHT) {
                    lineX = x + w - lineWidth;
                } else {
                    lineX = x;
                }
                final float baseline = lineTop + size * 0.8f;
                final TextLine textLine = line;
                page.add((cs, pageHeight) -> {
                    cs.setNonStrokingColor(Page.red(textLine.color), Page.green(textLine.color), Page.blue(textLine.color));
                    float penX = lineX;
                    // Runs of characters go to the font that can show them.
                    StringBuilder run = new StringBuilder();
                    Font runFont = null;
                    String text = textLine.text;
                    for (int i = 0; i <= text.length(); ) {
                        Font charFont = null;
                        String ch = null;
                        int advance = 1;
                        if (i < text.length()) {
                            int codePoint = text.codePointAt(i);
                            advance = Character.charCount(codePoint);
                            ch = new String(Character.toChars(codePoint));
                            charFont = textLine.font.canEncode(ch) ? textLine.font
                                    : (textLine.fallbackFont != null && textLine.fallbackFont.canEncode(ch) ? textLine.fallbackFont : null);
                        }
                        if ((i == text.length() || charFont != runFont) && run.length() > 0 && runFont != null) {
                            PDFont pdFont = runFont.pdFont;
                            cs.beginText();
                            cs.setFont(pdFont, size);
                            cs.newLineAtOffset(penX, pageHeight - baseline);
                            cs.showText(run.toString());
                            cs.endText();
                            penX += runFont.width(run.toString(), size);
                            run.setLength(0);
                        }
                        if (i == text.length()) {
                            break;
                        }
                        if (charFont != null) {
                            runFont = charFont;
                            run.append(ch);
                        }
                        i += advance;
                    }
                });
                lineTop += size * 1.2f;
            }
        }
    }
}
