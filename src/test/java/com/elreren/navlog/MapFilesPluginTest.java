/*
 * Tests the "MapFiles" plugin in three areas: a list download run by ChartsDownloadService against
 * a local HTTP server, a single download handed to the system DownloadManager, and file operations
 * kept inside the maps folder from MapFilesPlugin.rootOf. Downloads are tracked by a key, queried
 * through listStatus or status, and reset to state "none" by cancelList or cancel. The helpers
 * data and error unwrap the answer of WebApp.call. Paths that climb out of the folder with ".."
 * are rejected or reported as absent.
 */
package com.elreren.navlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MapFilesPluginTest {

    /**
     * Returns the data object; if the call failed there is no data and getJSONObject throws.
     */
    private static JSONObject data(MainActivity activity, String method, String options) throws Exception {
        return WebApp.call(activity, "MapFiles", method, options).getJSONObject("data");
    }

    /**
     * Asserts the call failed and returns its error message.
     */
    private static String error(MainActivity activity, String method, String options) throws Exception {
        JSONObject answer = WebApp.call(activity, "MapFiles", method, options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void listDownloadFetchesThePdfsAndCountsTheFailures() throws Exception {
        // The chart server: two PDFs, one 404 and one body that is no PDF.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .pdf get a PDF header followed by the path, so each saved file shows
            // which URL it came from; any other path gets an HTML body.
            byte[] body = (path.endsWith(".pdf") ? "%PDF-1.4 " + path : "<html>no</html>").getBytes();
            // Any path starting with /missing answers 404, even though its body looks like a PDF.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = WebApp.start();
            // The server was bound to port 0, so the system chose a free port, read back here.
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            JSONArray items = new JSONArray();
            for (String name : new String[] {"a.pdf", "norte/b.pdf", "missing.pdf", "page.html"}) {
                // page.html is stored under the name page.pdf, so that item expects a PDF but
                // receives HTML. Of the four items two succeed, one gets a 404 and one is not a
                // PDF, giving done 2 and fails 2.
                items.put(new JSONObject().put("file", name.replace(".html", ".pdf")).put("url", base + "/" + name));
            }
            assertEquals(4, data(activity, "startList",
                new JSONObject().put("key", "sur").put("items", items).toString()).getInt("total"));
            Intent started = shadowOf(activity.getApplication()).getNextStartedService();
            // The service has to be built and started from the recorded intent, since Robolectric
            // does not start it.
            Robolectric.buildService(ChartsDownloadService.class, started).create().startCommand(0, 1);

            JSONObject status = data(activity, "listStatus", "{\"key\":\"sur\"}");
            // The downloads run off the test thread, so status is polled every 200 ms for up to 60
            // s, stopping as soon as state is "done".
            for (long end = System.currentTimeMillis() + 60000; !"done".equals(status.getString("state"))
                    && System.currentTimeMillis() < end; Thread.sleep(200)) {
                status = data(activity, "listStatus", "{\"key\":\"sur\"}");
            }
            assertEquals("done", status.getString("state"));
            assertEquals(2, status.getInt("done"));
            assertEquals(2, status.getInt("fails"));
            assertEquals(4, status.getInt("total"));
            File maps = MapFilesPlugin.rootOf(activity);
            // Folders in the file name are created under the maps folder.
            assertEquals("%PDF-1.4 /norte/b.pdf", new String(Files.readAllBytes(new File(maps, "norte/b.pdf").toPath())));
            // The HTML body was not kept, so no page.pdf exists.
            assertFalse(new File(maps, "page.pdf").exists());

            assertTrue(WebApp.call(activity, "MapFiles", "cancelList", "{\"key\":\"sur\"}").getBoolean("success"));
            assertEquals("none", data(activity, "listStatus", "{\"key\":\"sur\"}").getString("state"));
            // After cancelList, a startList without items is rejected with the missing-data
            // message.
            assertEquals("Faltan datos de la descarga.", error(activity, "startList", "{\"key\":\"sur\"}"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void singleDownloadGoesThroughTheDownloadManagerAndMovesTheFile() throws Exception {
        MainActivity activity = WebApp.start();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        String options = "{\"key\":\"k1\",\"url\":\"http://127.0.0.1:9/c.pdf\",\"file\":\"norte/c.pdf\"}";
        assertEquals("running", data(activity, "start", options).getString("state"));
        // Starting the same key twice reports running both times but queues only one
        // DownloadManager request.
        assertEquals("running", data(activity, "start", options).getString("state"));
        assertEquals(1, shadowOf(dm).getRequestCount());

        // The host's part: the download lands at the request's destination and succeeds.
        long id = activity.getSharedPreferences("mapfiles", Context.MODE_PRIVATE).getLong("id:k1", -1);
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        File part = new File(shadowOf(request).getDestination().getPath());
        // The download goes to dl/k1 inside the maps folder, a temporary part that is moved to its
        // final name on success.
        assertEquals(new File(MapFilesPlugin.rootOf(activity), "dl/k1"), part);
        // Writing 1234 bytes and marking the request successful plays the system's part of the
        // download.
        Files.write(part.toPath(), new byte[1234]);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // This status call moves the part to norte/c.pdf and reports its size; afterwards the part
        // is gone.
        JSONObject done = data(activity, "status", "{\"key\":\"k1\"}");
        assertEquals("done", done.getString("state"));
        assertEquals(1234, done.getLong("bytes"));
        assertEquals(1234, new File(MapFilesPlugin.rootOf(activity), "norte/c.pdf").length());
        assertFalse(part.exists());

        assertTrue(WebApp.call(activity, "MapFiles", "cancel", "{\"key\":\"k1\"}").getBoolean("success"));
        // cancel forgets the key, so status returns to "none".
        assertEquals("none", data(activity, "status", "{\"key\":\"k1\"}").getString("state"));
    }

    @Test
    public void singleDownloadFailureAndAnInvalidFileName() throws Exception {
        MainActivity activity = WebApp.start();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        data(activity, "start", "{\"key\":\"k2\",\"url\":\"http://127.0.0.1:9/d.pdf\",\"file\":\"d.pdf\"}");
        long id = activity.getSharedPreferences("mapfiles", Context.MODE_PRIVATE).getLong("id:k2", -1);
        // Marking the request failed makes status report "failed" with a non-empty reason.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        JSONObject failed = data(activity, "status", "{\"key\":\"k2\"}");
        assertEquals("failed", failed.getString("state"));
        assertFalse(failed.getString("reason").isEmpty());

        // A file name with ".." is rejected with the same message as missing fields.
        assertEquals("Faltan datos de la descarga.",
            error(activity, "start", "{\"key\":\"k3\",\"url\":\"http://127.0.0.1:9/x\",\"file\":\"../x\"}"));
    }

    @Test
    public void filesAreReadListedMeasuredAndRemovedInsideTheMapsFolder() throws Exception {
        MainActivity activity = WebApp.start();
        File maps = MapFilesPlugin.rootOf(activity);
        new File(maps, "norte").mkdirs();
        byte[] bytes = "0123456789".getBytes();
        Files.write(new File(maps, "a.bin").toPath(), bytes);
        Files.write(new File(maps, "norte/b.bin").toPath(), new byte[3]);

        // Reading offset 2 with length 100 from a 10-byte file returns the 8 bytes from index 2 to
        // the end, Base64-encoded without line breaks.
        assertEquals(Base64.encodeToString("23456789".getBytes(), Base64.NO_WRAP),
            data(activity, "read", "{\"file\":\"a.bin\",\"offset\":2,\"length\":100}").getString("data"));
        assertEquals(10, data(activity, "size", "{\"file\":\"a.bin\"}").getLong("bytes"));
        // size answers -1 both for a missing file and for a path that escapes the folder.
        assertEquals(-1, data(activity, "size", "{\"file\":\"none.bin\"}").getLong("bytes"));
        assertEquals(-1, data(activity, "size", "{\"file\":\"../a.bin\"}").getLong("bytes"));

        JSONObject list = data(activity, "list", "{}");
        // list adds up 10 + 3 = 13 bytes over two files and names nested files by their relative
        // path.
        assertEquals(13, list.getLong("bytes"));
        assertEquals(2, list.getJSONArray("files").length());
        assertTrue(list.getJSONArray("files").toString().contains("\"file\":\"norte\\/b.bin\""));

        // remove deletes a folder together with its contents.
        assertTrue(WebApp.call(activity, "MapFiles", "remove", "{\"file\":\"norte\"}").getBoolean("success"));
        assertFalse(new File(maps, "norte").exists());
        assertTrue(WebApp.call(activity, "MapFiles", "remove", "{\"file\":\"a.bin\"}").getBoolean("success"));
        assertEquals(0, data(activity, "list", "{}").getJSONArray("files").length());
        assertEquals("Archivo inválido.", error(activity, "remove", "{\"file\":\"../a.bin\"}"));

        // Registers file-system statistics for the maps folder's parent; the test only checks that
        // free and total come back positive.
        ShadowStatFs.registerStats(maps.getParentFile(), 100, 40, 30);
        JSONObject space = data(activity, "space", "{}");
        assertTrue(space.getLong("free") > 0);
        assertTrue(space.getLong("total") > 0);
    }
}
