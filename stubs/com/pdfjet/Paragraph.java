// Stand-in for the PDFjet library (com.pdfjet), which no registry serves: only the members the
// report exporter calls, drawing through Apache PDFBox.
// Text lines drawn with one alignment (Align.LEFT, CENTER or RIGHT).
package com.pdfjet;

import java.util.ArrayList;
import java.util.List;

public class Paragraph {

    final List<TextLine> lines = new ArrayList<>();
    int alignment = Align.LEFT;

    public void add(TextLine textLine) {
        lines.add(textLine);
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }
}
