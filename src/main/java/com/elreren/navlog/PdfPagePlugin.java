/*
 * Renders one page of a local PDF into a JPEG file and reports page counts, all on the device.
 * Both plugin methods first turn their path arguments into plain paths with filePath, then queue
 * the work on one background thread. Each task opens its own descriptor and PdfRenderer and closes
 * them when it finishes, so calls share no renderer state. Every task ends by resolving or
 * rejecting the call it was given.
 */
package com.elreren.navlog;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dibuja el PDF localmente, página a página, con {@link PdfRenderer}. No sube el
 * documento a ninguna parte.
 *
 * PdfRenderer solo abre archivos reales, así que el plugin recibe la RUTA del PDF
 * y devuelve la URI file:// de la imagen resultante.
 */
@CapacitorPlugin(name = "PdfPage")
public class PdfPagePlugin extends Plugin {

  /**
   * Single-thread executor: tasks run one at a time in the order they were submitted, so two
   * renders never hold full-size bitmaps at the same moment.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  /** Acepta tanto una ruta de archivo como un file://... y devuelve la ruta a secas. */
  private static String filePath(String s) {
    if (s == null) return null;
    return s.startsWith("file://") ? Uri.parse(s).getPath() : s;
  }

  /** Cuántas páginas tiene el PDF. */
  @PluginMethod
  public void info(PluginCall call) {
    // The argument is read on the calling thread before the task is queued, and the lambda only
    // captures the resulting value.
    final String path = filePath(call.getString("path"));
    worker.execute(() -> {
      // Try-with-resources closes the renderer first and the descriptor after it, which is the
      // reverse of the order they are declared.
      try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
           PdfRenderer renderer = new PdfRenderer(fd)) {
        JSObject r = new JSObject();
        r.put("pages", renderer.getPageCount());
        call.resolve(r);
      } catch (Exception e) {
        // Any failure to open the file or parse it lands here, including a missing file or content
        // PdfRenderer cannot read.
        call.reject("No se pudo abrir el PDF: " + e.getMessage());
      }
    });
  }

  /**
   * Dibuja una página a una imagen JPEG nítida.
   * Opciones de la llamada:
   *  - path: PDF en disco
   *  - page: índice de página, base 0
   *  - maxSide: lado mayor del bitmap en píxeles (más alto = más nítido y más pesado)
   *  - out: ruta del JPEG a escribir
   */
  @PluginMethod
  public void render(PluginCall call) {
    final String path = filePath(call.getString("path"));
    final int page = call.getInt("page", 0);
    // The default of 2600 applies only when the option is absent; page defaults to the first page
    // (index 0).
    final int maxSide = call.getInt("maxSide", 2600);
    final String out = filePath(call.getString("out"));

    worker.execute(() -> {
      Bitmap bitmap = null;
      try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
           PdfRenderer renderer = new PdfRenderer(fd)) {

        int pageCount = renderer.getPageCount();
        if (page < 0 || page >= pageCount) {
          // The message shows a 1-based number, so a request for index 5 reports "La página 6".
          call.reject("La página " + (page + 1) + " no existe.");
          return;
        }

        try (PdfRenderer.Page p = renderer.openPage(page)) {
          int pw = p.getWidth();   // tamaño nativo en puntos (72 por pulgada)
          int ph = p.getHeight();

          // Escalamos para que el lado mayor sea justo `maxSide` px.
          float scale = maxSide / (float) Math.max(pw, ph);
          // Worked example: an A4 page is 595×842 points, so scale = 2600/842 ≈ 3.088, which gives
          // a width of 1837 and a height of 2600. Math.max(1, …) keeps a zero or tiny maxSide from
          // asking for a 0-pixel bitmap.
          int width = Math.max(1, Math.round(pw * scale));
          int height = Math.max(1, Math.round(ph * scale));

          bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
          // A new ARGB_8888 bitmap starts out transparent. Filling it with white gives the page an
          // opaque background before it goes to JPEG, which has no alpha channel.
          bitmap.eraseColor(Color.WHITE);

          // Sin matriz ni clip: el documento ocupa la página entera, sin bordes.
          p.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

          File file = new File(out);
          // The stream is closed before resolve, so the file is complete by the time the web side
          // loads the returned URI.
          try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
          }

          JSObject r = new JSObject();
          // width/pageWidth equals the scale used, so callers can convert bitmap pixels back to
          // PDF points.
          r.put("uri", Uri.fromFile(file).toString());
          r.put("width", width);
          r.put("height", height);
          r.put("pageWidth", pw);
          r.put("pageHeight", ph);
          r.put("pages", pageCount);
          call.resolve(r);
        }
      } catch (OutOfMemoryError e) {
        // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. A 2600-px
        // square ARGB bitmap takes 2600·2600·4 ≈ 27 MB.
        call.reject("Sin memoria para dibujar la página.");
      } catch (Exception e) {
        call.reject("No se pudo dibujar la página: " + e.getMessage());
      } finally {
        // The finally block frees the pixel memory on success and on failure alike. bitmap is
        // still null when rejection happens before allocation, for example on a bad page index.
        if (bitmap != null) bitmap.recycle();
      }
    });
  }
}
