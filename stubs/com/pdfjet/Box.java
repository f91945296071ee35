// Stand-in for the PDFjet library (com.pdfjet), which no registry serves: only the members the
// report exporter calls, drawing through Apache PDFBox.
// A rectangle at x, y (top left) of the given width and height, outlined or filled.
package com.pdfjet;

public class Box {

    private final float x;
    private final float y;
    private final float w;
    private final float h;
    private int color = 0x000000;
    private boolean fillShape = false;

    public Box(double x, double y, double w, double h) {
        this.x = (float) x;
        this.y = (float) y;
        this.w = (float) w;
        this.h = (float) h;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFillShape(boolean fillShape) {
        this.fillShape = fillShape;
    }

    public void drawOn(Page page) {
        final int boxColor = color;
        final boolean fill = fillShape;
        page.add((cs, pageHeight) -> {
            cs.addRect(x, pageHeight - y - h, w, h);
            if (fill) {
                cs.setNonStrokingColor(Page.red(boxColor), Page.green(boxColor), Page.blue(boxColor));
                cs.fill();
            } else {
                cs.setStrokingColor(Page.red(boxColor), Page.green(boxColor), Page.blue(boxColor));
                cs.stroke();
            }
        });
    }
}
