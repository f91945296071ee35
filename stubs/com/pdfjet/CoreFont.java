// Stand-in for the PDFjet library (com.pdfjet), which no registry serves: only the members the
// report exporter calls, drawing through Apache PDFBox.
package com.pdfjet;

public enum CoreFont {
    HELVETICA
}
