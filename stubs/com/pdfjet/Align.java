// Stand-in for the PDFjet library (com.pdfjet), which no registry serves: only the members the
// report exporter calls, drawing through Apache PDFBox.
package com.pdfjet;

public class Align {
    public static final int LEFT = 0x00000000;
    public static final int CENTER = 0x00100000;
    public static final int RIGHT = 0x00200000;
}
