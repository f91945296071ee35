// Stand-in for the PDFjet library (com.pdfjet), which no registry serves: only the members the
// report exporter calls, drawing through Apache PDFBox.
// A document written to the given stream by close(). Pages are added when complete.
package com.pdfjet;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.OutputStream;

public class PDF {

    final PDDocument document = new PDDocument();
    private final OutputStream outputStream;

    public PDF(OutputStream os) {
        this.outputStream = os;
    }

    public void setTitle(String title) {
        information().setTitle(title);
    }

    public void setSubject(String subject) {
        information().setSubject(subject);
    }

    public void setAuthor(String author) {
        information().setAuthor(author);
    }

    private PDDocumentInformation information() {
        return document.getDocumentInformation();
    }

    /**
     * Renders what was drawn on the page into a new page of this document.
     */
    public void addPage(Page page) throws Exception {
        PDPage pdPage = new PDPage(new PDRectangle(page.width, page.height));
        document.addPage(pdPage);
        try (PDPageContentStream contentStream = new PDPageContentStream(document, pdPage)) {
            for (Page.Operation operation : page.operations) {
                operation.draw(contentStream, page.height);
            }
        }
    }

    /**
     * Writes the document to the stream and flushes it; the stream stays open.
     */
    public void close() throws Exception {
        document.save(outputStream);
        outputStream.flush();
        document.close();
    }
}
