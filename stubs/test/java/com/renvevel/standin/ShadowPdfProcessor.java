/*
 * Test-scope stand-in for Android's PDF engine. At API 35 PdfRenderer hands its work to the hidden
 * PdfProcessor, whose native pdfium Robolectric lacks; this shadow hands it on to Apache PDFBox.
 * Registered for every run in robolectric.properties.
 */
package com.renvevel.standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(value = PdfProcessor.class, isInAndroidSdk = false, minSdk = 35)
public class ShadowPdfProcessor {
    private PDDocument document;

    @Implementation
    protected void __constructor__() {
    }

    /**
     * LoadParams is ignored, so a password passed in it is never used to open the document, unlike
     * the platform processor.
     */
    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        // The descriptor stays open: PdfRenderer owns it.
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        document = PDDocument.load(in.readAllBytes());
    }

    @Implementation
    protected int getNumPages() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected int getPageWidth(int page) {
        return (int) box(page).getWidth();
    }

    @Implementation
    protected int getPageHeight(int page) {
        return (int) box(page).getHeight();
    }

    /** Draws the page into the bitmap, leaving the paper transparent as pdfium does. */
    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params,
            boolean renderForms) throws IOException {
        // RenderParams and renderForms are ignored, so the render mode and form-field drawing have
        // no effect here, while the platform processor applies them.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setBackground(new java.awt.Color(0, 0, 0, 0));
        Rect area = clip != null ? clip : new Rect(0, 0, w, h);
        g.clipRect(area.left, area.top, area.width(), area.height());
        if (transform != null) {
            float[] v = new float[9];
            transform.getValues(v);
            g.transform(new AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]));
        } else {
            g.translate(area.left, area.top);
            PDRectangle box = box(page);
            g.scale(area.width() / box.getWidth(), area.height() / box.getHeight());
        }
        new PDFRenderer(document).renderPageToGraphics(page, g);
        g.dispose();
        bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void retainPage(int page) {
    }

    @Implementation
    protected void releasePage(int page) {
    }

    @Implementation
    protected void ensurePdfDestroyed() throws IOException {
        if (document != null) document.close();
        document = null;
    }

    private PDRectangle box(int page) {
        return document.getPage(page).getCropBox();
    }
}
