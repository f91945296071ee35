// Stand-in for the PDFjet library (com.pdfjet), which no registry serves: only the members the
// report exporter calls, drawing through Apache PDFBox.
// A PNG or JPEG image of the document, drawn at its pixel size times the scale (1 px = 1 pt).
package com.pdfjet;

import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Image {

    private final PDImageXObject image;
    private float x;
    private float y;
    private float scale = 1f;

    /**
     * imageType (0 = JPEG, 1 = PNG) is not needed: the format is read from the data.
     */
    public Image(PDF pdf, InputStream inputStream, int imageType) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = inputStream.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        this.image = PDImageXObject.createFromByteArray(pdf.document, bytes.toByteArray(), "image");
    }

    public void setLocation(double x, double y) {
        this.x = (float) x;
        this.y = (float) y;
    }

    public void scaleBy(double factor) {
        this.scale = (float) factor;
    }

    public void drawOn(Page page) {
        final float drawX = x;
        final float drawY = y;
        final float w = image.getWidth() * scale;
        final float h = image.getHeight() * scale;
        page.add((cs, pageHeight) -> cs.drawImage(image, drawX, pageHeight - drawY - h, w, h));
    }
}
