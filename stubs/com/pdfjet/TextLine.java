// Stand-in for the PDFjet library (com.pdfjet), which no registry serves: only the members the
// report exporter calls, drawing through Apache PDFBox.
// One line of text in a font, with an optional fallback font for the characters the font lacks.
package com.pdfjet;

public class TextLine {

    final Font font;
    final String text;
    Font fallbackFont;
    int color = 0x000000;

    public TextLine(Font font, String text) {
        this.font = font;
        this.text = text != null ? text : "";
    }

    public void setFallbackFont(Font fallbackFont) {
        this.fallbackFont = fallbackFont;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
