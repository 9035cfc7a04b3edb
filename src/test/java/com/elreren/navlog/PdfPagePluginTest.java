/*
 * Builds a two-page PDF with PDFBox in the files folder and checks the "PdfPage" plugin's info and
 * render methods. info accepts a plain path or a file URI and reports the page count, and fails
 * for a missing file. render takes a zero-based page index, scales the page so its longer side
 * equals maxSide, writes a JPEG to "out" and reports its URI, pixel size, page size and page
 * count; an index past the end is rejected.
 */
package com.elreren.navlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PdfPagePluginTest {

    /** Two pages: 200×100 points, then 300×600 points with its lower half black. */
    private static File pdf(MainActivity activity) throws Exception {
        File f = new File(activity.getFilesDir(), "carta.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(new PDRectangle(200, 100)));
            PDPage second = new PDPage(new PDRectangle(300, 600));
            doc.addPage(second);
            try (PDPageContentStream s = new PDPageContentStream(doc, second)) {
                // PDF coordinates start at the lower left, so this rectangle covers the bottom 300
                // points of the 600-point page and the lower half renders black.
                s.addRect(0, 0, 300, 300);
                s.fill();
            }
            doc.save(f);
        }
        return f;
    }

    @Test
    public void infoCountsThePagesOfAPathOrFileUri() throws Exception {
        MainActivity activity = WebApp.start();
        File f = pdf(activity);
        // The same file is passed once as a path and once as a file URI.
        for (String path : new String[] {f.getPath(), Uri.fromFile(f).toString()}) {
            JSONObject answer = WebApp.call(activity, "PdfPage", "info", new JSONObject().put("path", path).toString());
            assertEquals(2, answer.getJSONObject("data").getInt("pages"));
        }
        JSONObject missing = WebApp.call(activity, "PdfPage", "info", "{\"path\":\"/sdcard/no-such.pdf\"}");
        assertFalse(missing.getBoolean("success"));
    }

    @Test
    public void renderWritesAJpegScaledToMaxSide() throws Exception {
        MainActivity activity = WebApp.start();
        File f = pdf(activity);
        File out = new File(activity.getCacheDir(), "page.jpg");
        JSONObject answer = WebApp.call(activity, "PdfPage", "render", new JSONObject().put("path", f.getPath())
            .put("page", 1).put("maxSide", 1000).put("out", out.getPath()).toString());

        JSONObject data = answer.getJSONObject("data");
        assertEquals(Uri.fromFile(out).toString(), data.getString("uri"));
        // Index 1 is the 300×600 page; scaling its longer side 600 to maxSide 1000 is a factor of
        // 5/3, giving 500×1000.
        assertEquals(500, data.getInt("width"));
        assertEquals(1000, data.getInt("height"));
        assertEquals(300, data.getInt("pageWidth"));
        assertEquals(600, data.getInt("pageHeight"));
        assertEquals(2, data.getInt("pages"));
        Bitmap jpeg = BitmapFactory.decodeFile(out.getPath());
        assertEquals(500, jpeg.getWidth());
        assertEquals(1000, jpeg.getHeight());
        // Pixel row 250 lies in the white upper half and row 750 in the black lower half, so the
        // red channel tells them apart.
        assertTrue(Color.red(jpeg.getPixel(250, 250)) > 200);
        assertTrue(Color.red(jpeg.getPixel(250, 750)) < 50);
    }

    @Test
    public void renderOfAPageOutOfRangeRejects() throws Exception {
        MainActivity activity = WebApp.start();
        JSONObject answer = WebApp.call(activity, "PdfPage", "render", new JSONObject().put("path", pdf(activity).getPath())
            .put("page", 5).put("out", new File(activity.getCacheDir(), "x.jpg").getPath()).toString());
        assertFalse(answer.getBoolean("success"));
        // The message gives the one-based number, so index 5 is page 6, and the document has only
        // two pages.
        assertEquals("La página 6 no existe.", answer.getJSONObject("error").getString("message"));
    }
}
