// Stand-in for the PDFjet library (com.pdfjet), which no registry serves: only the members the
// report exporter calls, drawing through Apache PDFBox.
// A page of the given size (points, origin top left). What is drawn on it is kept and rendered
// when the page is added to the document.
package com.pdfjet;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Page {

    interface Operation {
        void draw(PDPageContentStream contentStream, float pageHeight) throws IOException;
    }

    final float width;
    final float height;
    final List<Operation> operations = new ArrayList<>();

    public Page(float[] pageSize) {
        this.width = pageSize[0];
        this.height = pageSize[1];
    }

    void add(Operation operation) {
        operations.add(operation);
    }

    static float red(int color) {
        return ((color >> 16) & 0xFF) / 255f;
    }

    static float green(int color) {
        return ((color >> 8) & 0xFF) / 255f;
    }

    static float blue(int color) {
        return (color & 0xFF) / 255f;
    }
}
