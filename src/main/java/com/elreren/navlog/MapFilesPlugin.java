/*
 * Gives the web layer access to offline chart files kept in a "mapas" folder under the app's
 * external files dir, and every name coming from JavaScript passes through fileIn, which refuses
 * anything but a plain relative path. Whole lists are handled by writing an entry into the queue
 * persisted by ChartsDownloadService and starting that service, and their progress is recomputed
 * by counting which listed files exist. Single files go through the system DownloadManager into a
 * dl/ staging file; the download id and target stay in SharedPreferences until query moves the
 * finished file into place. The remaining methods read byte ranges, sizes, listings, deletions and
 * free space.
 */
package com.elreren.navlog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Almacenamiento de las cartas para usarlas sin red.
 *
 * Se guardan en la carpeta "mapas" del almacenamiento externo privado de la
 * app. Hay dos formas de bajarlas: una lista encolada para
 * ChartsDownloadService, o un archivo suelto por el DownloadManager del
 * sistema, cuyo estado se consulta cuando la app lo pide.
 */
@CapacitorPlugin(name = "MapFiles")
public class MapFilesPlugin extends Plugin {

    /**
     * Per key this file holds id:<key> while a download is tracked by the DownloadManager,
     * file:<key> for its target path, and done:<key> with the final size once the file has been
     * moved.
     */
    private static final String PREFS = "mapfiles";

    /** Carpeta de mapas en el almacenamiento externo privado; null si no hay. */
    static File rootOf(android.content.Context ctx) {
        // getExternalFilesDir returns null when shared storage is unavailable, so the root can be
        // null and callers must allow for it.
        File base = ctx.getExternalFilesDir(null);
        return base == null ? null : new File(base, "mapas");
    }

    private File root() {
        return rootOf(getContext());
    }

    /** Valida una ruta relativa y la resuelve bajo {@code base}. null si es
     *  inválida o intenta salirse del alcance (recibe nombres desde la web). */
    static File fileIn(File base, String rel) {
        if (base == null || rel == null || rel.isEmpty()) return null;
        // Only letters, digits, dot, underscore, dash and slash are allowed, and any "..", even
        // inside a name like "a..b", is refused; "norte/carta.pmtiles" resolves under base, while
        // "../x" or a name with a space gives null.
        if (rel.contains("..") || !rel.matches("[A-Za-z0-9._/-]+")) return null;
        return new File(base, rel);
    }

    /** Valida la ruta y, si es válida, la resuelve bajo el alcance. */
    private File fileOf(String rel) {
        return fileIn(root(), rel);
    }

    // -- descarga de listas con ChartsDownloadService ---------------------------
    //
    // La cola vive en disco; el servicio la lee y baja cada archivo.

    @PluginMethod
    public void startList(PluginCall call) {
        String key = call.getString("key");
        JSArray items = call.getArray("items");
        if (key == null || items == null) { call.reject("Faltan datos de la descarga."); return; }
        // Si esta versión no tiene el servicio, se avisa a la web.
        try {
            getContext().getPackageManager().getServiceInfo(
                new android.content.ComponentName(getContext(), ChartsDownloadService.class), 0);
        } catch (Exception e) {
            call.reject("Esta version no baja las cartas en segundo plano.", "NOLIST");
            return;
        }
        try {
            // Se conservan los "failed" de una corrida anterior.
            org.json.JSONObject q = ChartsDownloadService.readQueue(getContext());
            org.json.JSONObject prev = q.optJSONObject(key);
            // A new entry replaces any earlier one for the key, so its items, headers and title
            // come only from this call; the earlier failed array is the one thing carried over.
            org.json.JSONObject entry = new org.json.JSONObject();
            // The JSArray is rebuilt from its JSON text because the queue is stored as plain
            // org.json objects.
            entry.put("items", new org.json.JSONArray(items.toString()));
            JSObject headers = call.getObject("headers");
            if (headers != null) entry.put("headers", new org.json.JSONObject(headers.toString()));
            entry.put("title", call.getString("title", "Cartas"));
            entry.put("state", "running");
            if (prev != null && prev.optJSONArray("failed") != null) {
                entry.put("failed", prev.optJSONArray("failed"));
            }
            q.put(key, entry);
            ChartsDownloadService.writeQueue(getContext(), q);
            // Removing the key from cancelled only after the queue is written lets a list that was
            // cancelled earlier run again.
            ChartsDownloadService.cancelled.remove(key);
            // Despertar al servicio.
            Intent svc = new Intent(getContext(), ChartsDownloadService.class);
            // From API 26 a service started while the app may be in the background must use
            // startForegroundService, which requires the service to call startForeground soon
            // after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(svc);
            else getContext().startService(svc);
            // Resolves with the state computed from the queue just written, so the first answer
            // already counts files left from an earlier run.
            call.resolve(listState(key));
        } catch (Exception e) {
            call.reject("No se pudo empezar la descarga: " + e.getMessage());
        }
    }

    @PluginMethod
    public void listStatus(PluginCall call) {
        String key = call.getString("key");
        if (key == null) { call.reject("Falta key."); return; }
        call.resolve(listState(key));
    }

    /**
     * Progress is derived, not stored: done counts listed files that exist under the root, and
     * failed is the length of the failed array. With 10 items, 7 files present and 3 failures,
     * done + failed reaches 10 and the state becomes done even if it was running.
     */
    private JSObject listState(String key) {
        JSObject r = new JSObject();
        org.json.JSONObject q = ChartsDownloadService.readQueue(getContext());
        org.json.JSONObject entry = q.optJSONObject(key);
        if (entry == null) { r.put("state", "none"); return r; }
        org.json.JSONArray items = entry.optJSONArray("items");
        org.json.JSONArray fails = entry.optJSONArray("failed");
        int total = items == null ? 0 : items.length();
        int failed = fails == null ? 0 : fails.length();
        File root = root();
        int done = 0;
        for (int i = 0; i < total; i++) {
            File f = fileIn(root, items.optJSONObject(i).optString("file"));
            if (f != null && f.isFile()) done++;
        }
        String state = entry.optString("state", "none");
        // "running" persistido sin servicio = se interrumpió. Se muestra como
        // demorada para que no quede "en curso" para siempre.
        if ("running".equals(state) && !ChartsDownloadService.running) {
            state = "waiting";
            r.put("reason", "se interrumpió");
        }
        // Todo resuelto (bajadas + fallidas) = lista cerrada.
        if (done + failed >= total) state = "done";
        r.put("state", state);
        r.put("done", done);
        r.put("fails", failed);
        r.put("total", total);
        // A stored reason is passed on only for a waiting state and never overrides the
        // interruption reason set above.
        if (entry.has("reason") && !r.has("reason") && "waiting".equals(state)) {
            r.put("reason", entry.optString("reason"));
        }
        return r;
    }

    @PluginMethod
    public void cancelList(PluginCall call) {
        String key = call.getString("key");
        if (key == null) { call.reject("Falta key."); return; }
        // The key is marked in cancelled before its queue entry is removed; a key with no entry is
        // still accepted and resolves normally.
        ChartsDownloadService.cancelled.add(key);
        org.json.JSONObject q = ChartsDownloadService.readQueue(getContext());
        q.remove(key);
        ChartsDownloadService.writeQueue(getContext(), q);
        // Los archivos ya bajados se quedan.
        call.resolve();
    }

    // -- descarga con DownloadManager -------------------------------------------

    private static String safe(String key) {
        // Turns a key into a staging file name by replacing every other character with an
        // underscore, e.g. "carta 1/norte" becomes "carta_1_norte".
        return key.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
    }

    private android.app.DownloadManager dm() {
        return (android.app.DownloadManager) getContext()
            .getSystemService(android.content.Context.DOWNLOAD_SERVICE);
    }

    @PluginMethod
    public void start(PluginCall call) {
        String key = call.getString("key");
        String url = call.getString("url");
        String file = call.getString("file");
        // fileOf returns null for a missing or invalid name, so a bad path is rejected together
        // with a missing key or url.
        File target = fileOf(file);
        if (key == null || url == null || target == null) {
            call.reject("Faltan datos de la descarga."); return;
        }
        // No duplicar: si ya está en curso, en espera o terminada, se devuelve
        // ese estado.
        JSObject cur = query(key);
        // Only none or failed lets a new download start; query may also finish a pending move here
        // as a side effect.
        String curState = cur.getString("state");
        if ("running".equals(curState) || "waiting".equals(curState) || "done".equals(curState)) {
            call.resolve(cur); return;
        }
        // El DownloadManager baja a dl/ bajo el root(); al terminar, query()
        // lo mueve al destino.
        File part = new File(root(), "dl/" + safe(key));
        File dir = part.getParentFile();
        if (dir != null) dir.mkdirs();
        if (part.exists()) part.delete();
        try {
            android.app.DownloadManager.Request req =
                new android.app.DownloadManager.Request(android.net.Uri.parse(url));
            req.setDestinationUri(android.net.Uri.fromFile(part));
            String title = call.getString("title");
            req.setTitle(title == null ? "Mapa para usar sin conexión" : title);
            req.setDescription("bitacora.example");
            req.setNotificationVisibility(
                android.app.DownloadManager.Request.VISIBILITY_VISIBLE);
            // Metered and roaming connections are both allowed, so the download is not held back
            // waiting for Wi-Fi by these settings.
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(true);
            long id = dm().enqueue(req);
            // The id and target are saved after enqueue; done:<key> is cleared so query reports
            // this new download instead of an earlier completion.
            prefs().edit().putLong("id:" + key, id).putString("file:" + key, file)
                .remove("done:" + key).apply();
            JSObject r = new JSObject();
            r.put("state", "running");
            call.resolve(r);
        } catch (Exception e) {
            call.reject("No se pudo empezar la descarga: " + e.getMessage());
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        String key = call.getString("key");
        if (key == null) { call.reject("Falta key."); return; }
        call.resolve(query(key));
    }

    /** Consulta el DownloadManager (una pasada, sin bloquear). Si terminó, mueve
     *  el archivo a su lugar. Estados: none | waiting | running | done | failed. */
    @SuppressWarnings("deprecation")
    private JSObject query(String key) {
        JSObject r = new JSObject();
        SharedPreferences p = prefs();
        // An id of -1 means no download is tracked: a stored done size is reported as done, with
        // bytes and total both equal to it; otherwise the state is none.
        long id = p.getLong("id:" + key, -1);
        String file = p.getString("file:" + key, null);
        if (id < 0) {
            long size = p.getLong("done:" + key, -1);
            r.put("state", size >= 0 ? "done" : "none");
            if (size >= 0) { r.put("bytes", size); r.put("total", size); }
            return r;
        }
        android.database.Cursor c = null;
        try {
            c = dm().query(new android.app.DownloadManager.Query().setFilterById(id));
            if (c != null && c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS));
                long soFar = c.getLong(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = c.getLong(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int reason = c.getInt(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_REASON));
                r.put("bytes", soFar);
                r.put("total", total);
                if (status == android.app.DownloadManager.STATUS_SUCCESSFUL) {
                    File part = new File(root(), "dl/" + safe(key));
                    File target = fileOf(file);
                    // The system reports success, but the staging file may be gone or the stored
                    // target may no longer be valid; either case is reported as failed.
                    if (target == null || !part.exists()) {
                        r.put("state", "failed"); r.put("reason", "no quedó el archivo");
                    } else {
                        File dir = target.getParentFile();
                        if (dir != null) dir.mkdirs();
                        // The old copy is deleted first so it cannot block the rename.
                        if (target.exists()) target.delete();
                        if (!part.renameTo(target)) {
                            r.put("state", "failed"); r.put("reason", "no se pudo guardar el archivo");
                        } else {
                            long size = target.length();
                            // Replacing the id with done:<size> lets later queries answer done
                            // from preferences alone, without asking the DownloadManager.
                            p.edit().remove("id:" + key).putLong("done:" + key, size).apply();
                            // Sacar el trabajo de la cola del sistema: el archivo
                            // ya está en su lugar.
                            try { dm().remove(id); } catch (Exception ignore) {}
                            r.put("state", "done"); r.put("bytes", size); r.put("total", size);
                        }
                    }
                } else if (status == android.app.DownloadManager.STATUS_FAILED) {
                    // With the id gone and done:<key> already cleared by start, the next query
                    // reports none, which start accepts as a reason to enqueue again.
                    p.edit().remove("id:" + key).apply();
                    // borrar el trabajo fallido de la cola del sistema
                    try { dm().remove(id); } catch (Exception ignore) {}
                    // For a failure, the reason column holds either an ERROR_ constant or an HTTP
                    // status code, and failReason maps both.
                    r.put("state", "failed"); r.put("reason", failReason(reason));
                } else if (status == android.app.DownloadManager.STATUS_PAUSED) {
                    // A paused download is reported as waiting, which start treats like running
                    // and will not enqueue twice.
                    r.put("state", "waiting"); r.put("reason", pauseReason(reason));
                } else {
                    // Pending and running statuses are both reported as running.
                    r.put("state", "running");
                }
            } else {
                // No row for a stored id means the system no longer has the download; the id is
                // dropped so the key can be started again.
                p.edit().remove("id:" + key).apply();
                r.put("state", "failed"); r.put("reason", "la descarga se perdió");
            }
        } catch (Exception e) {
            // Any error, a missing column included, becomes failed with the exception message, and
            // the cursor is still closed in finally.
            r.put("state", "failed"); r.put("reason", e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        return r;
    }

    /** Por qué está en espera. */
    private static String pauseReason(int reason) {
        if (reason == android.app.DownloadManager.PAUSED_WAITING_FOR_NETWORK) return "esperando conexión";
        if (reason == android.app.DownloadManager.PAUSED_WAITING_TO_RETRY) return "reintenta en un momento";
        if (reason == android.app.DownloadManager.PAUSED_QUEUED_FOR_WIFI) return "esperando Wi-Fi";
        return "en pausa";
    }

    /** Traduce el código de error del DownloadManager a un motivo legible. */
    private static String failReason(int code) {
        if (code == android.app.DownloadManager.ERROR_INSUFFICIENT_SPACE) return "no hay lugar en el equipo";
        if (code == android.app.DownloadManager.ERROR_HTTP_DATA_ERROR) return "se cortó la conexión";
        if (code == android.app.DownloadManager.ERROR_DEVICE_NOT_FOUND) return "no está el almacenamiento";
        if (code == android.app.DownloadManager.ERROR_CANNOT_RESUME) return "no se pudo seguir";
        // Codes from 400 to 599 are HTTP statuses passed through by the DownloadManager, so 404
        // gives "HTTP 404"; any other unknown code appears as "falló (n)".
        if (code >= 400 && code < 600) return "HTTP " + code;
        return "falló (" + code + ")";
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        String key = call.getString("key");
        if (key == null) { call.reject("Falta key."); return; }
        // Removing the download from the DownloadManager is best effort, since it may already be
        // gone; all three preference entries are cleared, so the key reads as none afterwards.
        long id = prefs().getLong("id:" + key, -1);
        if (id >= 0) {
            try { dm().remove(id); } catch (Exception ignored) {}
        }
        prefs().edit().remove("id:" + key).remove("file:" + key).remove("done:" + key).apply();
        // Quitar también el parcial del DownloadManager si pudo quedar a mitad.
        File part = root() == null ? null : new File(root(), "dl/" + safe(key));
        if (part != null && part.exists()) part.delete();
        call.resolve();
    }

    /** Lee hasta {@code length} bytes desde {@code offset}, en Base64. */
    @PluginMethod
    public void read(PluginCall call) {
        File f = fileOf(call.getString("file"));
        // offset and length default to -1 when absent, and the check below rejects that.
        long offset = call.getData().optLong("offset", -1);
        int length = call.getData().optInt("length", -1);
        if (f == null || offset < 0 || length < 0) {
            call.reject("Faltan datos."); return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // No se lee más allá del final del archivo.
            byte[] buf = new byte[(int) Math.max(0, Math.min(length, raf.length() - offset))];
            raf.seek(offset);
            raf.readFully(buf);
            JSObject r = new JSObject();
            // NO_WRAP keeps the Base64 output on one line, with no newline characters.
            r.put("data", android.util.Base64.encodeToString(buf, android.util.Base64.NO_WRAP));
            call.resolve(r);
        } catch (Exception e) {
            call.reject("No se pudo leer el mapa: " + e.getMessage());
        }
    }

    @PluginMethod
    public void size(PluginCall call) {
        File f = fileOf(call.getString("file"));
        JSObject r = new JSObject();
        // -1 marks an invalid name, a missing file or a directory, so callers can tell these apart
        // from an empty file of 0 bytes.
        long n = (f == null || !f.isFile()) ? -1L : f.length();
        r.put("bytes", n);
        call.resolve(r);
    }

    @PluginMethod
    public void remove(PluginCall call) {
        File f = fileOf(call.getString("file"));
        // A missing file still resolves without error; only an invalid name is rejected.
        if (f == null) { call.reject("Archivo inválido."); return; }
        // Borra el archivo o la carpeta entera.
        deleteAll(f);
        call.resolve();
    }

    private static void deleteAll(File f) {
        // Children are deleted depth first because File.delete fails on a directory that is not
        // empty; failures are ignored.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteAll(k);
        f.delete();
    }

    /** Todo lo guardado bajo la carpeta de mapas, con sus tamaños y el total. */
    @PluginMethod
    public void list(PluginCall call) {
        JSArray files = new JSArray();
        // A one-element array lets the recursive walk add to the total through a shared reference.
        long[] total = {0};
        File root = root();
        if (root != null) walk(root, root, files, total);
        JSObject r = new JSObject();
        r.put("bytes", total[0]);
        r.put("files", files);
        call.resolve(r);
    }

    private static void walk(File root, File dir, JSArray out, long[] total) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            // Directories add nothing themselves; every regular file is listed, including staging
            // files under dl/.
            if (k.isDirectory()) { walk(root, k, out, total); continue; }
            total[0] += k.length();
            JSObject o = new JSObject();
            // Relativizing the URIs gives paths such as "norte/carta.pmtiles" relative to the maps
            // folder, the relative form that read, size and remove take.
            o.put("file", root.toURI().relativize(k.toURI()).getPath());
            o.put("bytes", k.length());
            out.put(o);
        }
    }

    /** Espacio libre y tamaño total del volumen donde se guardan los mapas. */
    @PluginMethod
    public void space(PluginCall call) {
        File root = root();
        // Se mide la carpeta padre de `mapas/`; sin almacenamiento externo,
        // el interno.
        File base = root != null ? root.getParentFile()
            : getContext().getFilesDir();
        // StatFs reports on the whole volume, so free and total describe the storage that holds
        // the folder, not the size of the folder itself.
        StatFs st = new StatFs(base.getPath());
        JSObject r = new JSObject();
        r.put("free", st.getAvailableBytes());
        r.put("total", st.getTotalBytes());
        call.resolve(r);
    }
}
