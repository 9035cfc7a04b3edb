/*
 * Runs chart downloads in a foreground service, driven by a JSON queue file that holds jobs keyed
 * by work id. onStartCommand posts the notification, takes a CPU wake lock and a Wi-Fi lock, and
 * starts one worker thread. The worker repeatedly rereads the queue, takes the first job whose
 * state is "running", and fetches each item that is not yet on disk and not listed as failed.
 * Every queue read and write goes through LOCK. The static running flag and the cancelled set are
 * how onDestroy, onTimeout and other callers stop the worker. When no running job is left, the
 * worker stops the service and onDestroy releases the locks.
 */
package com.elreren.navlog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bajadas de cartas en un servicio de primer plano.
 *
 * La cola vive en un archivo (cartas-cola.json) con uno o más trabajos;
 * cada trabajo lleva sus archivos («items»), cabeceras, título y los que
 * fallaron. Lo que ya existe en disco no se vuelve a bajar.
 *
 * Cada bajada es atómica: se escribe en un .part y solo se renombra al
 * destino si el contenido empieza como un PDF.
 */
public class ChartsDownloadService extends Service {

    /**
     * Channel id and notification id; the same id is reused so every progress update replaces the
     * foreground notification.
     */
    static final String CHANNEL = "descargas";
    static final int NOTIF_ID = 7302;
    /**
     * Shared stop flag: set true when a worker starts and cleared by onDestroy, onTimeout, an
     * interrupt or the idle timeout; it is checked by the item loop, the retry loop and every
     * chunk written in fetch.
     */
    static volatile boolean running = false;
    /**
     * Work ids of jobs that should stop; the worker checks it before each item and each retry, and
     * removes the id when it leaves that job.
     */
    static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<>());

    /* Tras ~30 min sin poder bajar un archivo, el trabajo pasa a esperar conexión. */
    private static final long DEAD_MS = 30 * 60 * 1000L;
    /* Respuestas 5xx admitidas antes de dar un archivo por fallido. */
    private static final int MAX_RETRIES = 3;

    /**
     * Held only while a worker runs: acquired in onStartCommand and released in onDestroy.
     */
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;
    private Thread worker;
    /** Id of the newest start, set on the main thread and read by the worker before each queue read. */
    private volatile int lastStart;

    static File queueFile(Context c) { return new File(c.getFilesDir(), "cartas-cola.json"); }

    /**
     * Guards every read and rewrite of the queue file; Java monitors are reentrant, so setField
     * can call readQueue and writeQueue while holding it.
     */
    private static final Object LOCK = new Object();

    /** Lee la cola; si falta o no se puede leer, devuelve una vacía. */
    static JSONObject readQueue(Context c) {
        synchronized (LOCK) {
            File f = queueFile(c);
            if (!f.exists()) return new JSONObject();
            try (InputStream in = new FileInputStream(f)) {
                // The whole file is read into one buffer sized from its length; the loop stops
                // early if read returns nothing more, and only the n bytes actually read are
                // decoded.
                byte[] b = new byte[(int) f.length()];
                int n = 0, k;
                while (n < b.length && (k = in.read(b, n, b.length - n)) > 0) n += k;
                // Any read or JSON error yields an empty queue, so a damaged file looks like no
                // work instead of throwing.
                return new JSONObject(new String(b, 0, n, StandardCharsets.UTF_8));
            } catch (Exception e) { return new JSONObject(); }
        }
    }

    static void writeQueue(Context c, JSONObject q) {
        synchronized (LOCK) {
            /* Se escribe en un temporal y se renombra sobre la cola. */
            File f = queueFile(c);
            File tmp = new File(f.getPath() + ".tmp");
            // If the temporary file can't be written, the method returns and the existing queue
            // file stays as it was.
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(q.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) { return; }
            /* Si el renombrado falla, se borra el destino y se intenta otra vez. */
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
        }
    }

    /** Actualiza un campo de un trabajo de la cola. */
    static void setField(Context c, String workId, String key, Object val) {
        synchronized (LOCK) {
            // Read, change and write happen under one hold of LOCK, so two setField calls can't
            // lose each other's change; a missing job is left absent rather than recreated.
            JSONObject q = readQueue(c);
            JSONObject job = q.optJSONObject(workId);
            if (job == null) return;
            try { job.put(key, val); q.put(workId, job); } catch (Exception ignored) {}
            writeQueue(c, q);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        lastStart = id;
        // Channels exist only from API 26; creating the same channel id again is harmless, so this
        // runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Descargas de cartas",
                NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Progreso de las cartas que cabina.aero baja para usar sin conexión");
            nm.createNotificationChannel(ch);
        }
        try {
            // After startForegroundService the service must enter the foreground promptly; if that
            // throws, it stops itself instead of running in the background.
            Notification n = notif("Preparando la descarga de cartas…", 0, 0);
            // From API 29 the foreground type is passed, here data sync.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(NOTIF_ID, n);
        } catch (Exception e) { stopSelf(); return START_NOT_STICKY; }
        // A start while a worker is alive only refreshes the notification; the locks and the
        // thread are created once per worker.
        if (worker == null || !worker.isAlive()) {
            running = true;
            // A start after the last worker ended but before onDestroy still finds that worker's
            // locks held; they are released before the new ones replace them.
            try { if (wake != null && wake.isHeld()) wake.release(); } catch (Exception ignored) {}
            try { if (wifi != null && wifi.isHeld()) wifi.release(); } catch (Exception ignored) {}
            /* partial = CPU encendida hasta 6 h; WifiLock = la Wi-Fi no se
               duerme mientras se baja. */
            wake = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cabina:cartas");
            // 6 * 3600 * 1000 = 21,600,000 ms, so the wake lock lapses by itself even if onDestroy
            // never releases it.
            wake.acquire(6 * 3600 * 1000L);
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                // High-performance Wi-Fi mode from API 29, full mode before.
                wifi = wm.createWifiLock(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? WifiManager.WIFI_MODE_FULL_HIGH_PERF
                    : WifiManager.WIFI_MODE_FULL, "cabina:cartas");
                wifi.acquire();
            }
            /* El hilo sigue mientras quede algún trabajo en curso en la cola. */
            worker = new Thread(this::work, "cartas");
            worker.start();
        }
        // Not sticky: if the process is killed, the system won't restart the service, but the jobs
        // remain in the queue file.
        return START_NOT_STICKY;
    }

    /**
     * Builds the ongoing, low-priority notification that opens the app's launcher activity; a
     * progress bar is added only when max is above zero, so max = 0 shows the text alone.
     */
    private Notification notif(String text, int p, int max) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
            getPackageManager().getLaunchIntentForPackage(getPackageName()),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("cabina.aero").setContentText(text)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(open).setPriority(NotificationCompat.PRIORITY_LOW);
        if (max > 0) b.setProgress(max, p, false);
        return b.build();
    }

    /**
     * Replaces the foreground notification; a failure to post is ignored so it never stops a
     * download.
     */
    private void show(String text, int p, int max) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try { nm.notify(NOTIF_ID, notif(text, p, max)); } catch (Exception ignored) {}
    }

    private void work() {
        File root = MapFilesPlugin.rootOf(this);
        try {
            while (running) {
                // A start after this id may have queued a job that the read below misses.
                int seen = lastStart;
                // El primer trabajo en curso de la cola; el estado se relee del archivo en cada vuelta.
                JSONObject q = readQueue(this);
                String workId = null;
                Iterator<String> ks = q.keys();
                while (ks.hasNext()) {
                    String k = ks.next();
                    if ("running".equals(q.optJSONObject(k).optString("state"))) { workId = k; break; }
                }
                // No running job is left: the service stops and finally runs, unless a newer start
                // came, whose job the next pass picks up (that start found this worker alive).
                if (workId == null) { if (stopSelfResult(seen)) break; continue; }
                JSONObject job = q.optJSONObject(workId);
                JSONArray items = job.optJSONArray("items");
                JSONObject headers = job.optJSONObject("headers");
                String title = job.optString("title", "Cartas");
                // The failed list is kept in memory for this job and written back whole with
                // setField each time it grows.
                JSONArray failed = job.optJSONArray("failed") != null
                    ? job.optJSONArray("failed") : new JSONArray();
                int total = items == null ? 0 : items.length();
                // retryFrom marks when the current run of failures began; it carries across items
                // and is reset only by a successful download.
                long retryFrom = 0;
                // done follows i, so skipped files count as done: with 10 items where the first 4
                // are already on disk, the fifth shows "4 de 10".
                for (int i = 0, done = 0; running && items != null && i < items.length(); i++, done++) {
                    JSONObject it = items.optJSONObject(i);
                    String file = it.optString("file");
                    String url = it.optString("url");
                    File dest = MapFilesPlugin.fileIn(root, file);
                    if (cancelled.contains(workId)) break;
                    // A null destination, a file already present or one already failed is skipped,
                    // which is what lets a restarted job resume where it left off.
                    if (dest == null || dest.isFile() || contains(failed, file)) continue;
                    show(title + ": " + done + " de " + total, done, total);
                    /* Reintenta con espera creciente (10 s, 20 s… hasta 2 min). */
                    int codeRetries = 0, waits = 0;
                    while (running && !cancelled.contains(workId)) {
                        int code = fetch(url, headers, dest);
                        if (code == 200) { retryFrom = 0; break; }
                        // A 4xx answer is final: the file is recorded as failed at once and the
                        // next item starts.
                        if (code >= 400 && code < 500) {
                            failed.put(file);
                            setField(this, workId, "failed", failed);
                            break;
                        }
                        // A 5xx answer, including the 500 that fetch returns for content that
                        // isn't a PDF, bumps codeRetries, so with MAX_RETRIES = 3 the third 5xx
                        // marks the file failed, after waits of 10 and 20 s.
                        if (code >= 500 && ++codeRetries >= MAX_RETRIES) {
                            failed.put(file);
                            setField(this, workId, "failed", failed);
                            break;
                        }
                        // Other results, chiefly 0 from a network exception, only wait; the idle
                        // time is measured from the first failure since the last success.
                        if (retryFrom == 0) retryFrom = System.currentTimeMillis();
                        long idle = System.currentTimeMillis() - retryFrom;
                        if (idle > DEAD_MS) {
                            /* Demasiado tiempo sin conexión: el trabajo queda en espera en vez de fallar. */
                            setField(this, workId, "state", "waiting");
                            setField(this, workId, "reason", "sin conexión");
                            show(title + ": esperando conexión (" + done + " de " + total + ")", done, total);
                            running = false;   // termina el servicio y suelta wake/wifi locks
                            break;
                        }
                        show(title + ": esperando conexión (" + done + " de " + total + ")", done, total);
                        // Waits 10 s times the number of waits, capped at 120 s: after failures 1, 2
                        // and 3 it sleeps 10, 20 and 30 s, and reaches the cap at the twelfth; an
                        // interrupt from onDestroy ends the worker.
                        try { Thread.sleep(Math.min(120000, 10000L * (++waits))); }
                        catch (InterruptedException e) { running = false; break; }
                    }
                }
                /* Un trabajo cancelado se saca del conjunto sin marcarlo como hecho. */
                if (running && !cancelled.remove(workId)) {
                    // Because of the short-circuit, a cancelled id is removed only while running
                    // is still true. The state is reread and set to done only if it is still
                    // running, so a job that moved to waiting keeps that state, and a job with
                    // failed files is still marked done.
                    JSONObject fin = readQueue(this).optJSONObject(workId);
                    if (fin != null && "running".equals(fin.optString("state")))
                        setField(this, workId, "state", "done");
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Always runs, even after an exception from a malformed queue: the flag is cleared and
            // the service stopped, after which onDestroy releases the locks.
            running = false;
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Linear scan of the failed list by string equality.
     */
    private static boolean contains(JSONArray a, String s) {
        for (int i = 0; i < a.length(); i++) if (s.equals(a.optString(i))) return true;
        return false;
    }

    /**
     * Downloads url into dest and returns the HTTP status. It returns 500 when the body isn't a
     * PDF or can't be renamed into place, and 0 on any exception; only 200 leaves a new file at
     * dest.
     */
    private int fetch(String url, JSONObject headers, File dest) {
        // Data goes to dest.part first, so a broken download never leaves a partial file under the
        // final name; every failure path deletes the .part.
        File part = new File(dest.getPath() + ".part");
        HttpURLConnection c = null;
        try {
            File parent = dest.getParentFile();
            if (parent != null) parent.mkdirs();
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(60000);
            c.setRequestProperty("User-Agent", "cabina.aero (Android)");
            if (headers != null) {
                Iterator<String> ks = headers.keys();
                // Job headers are set after the User-Agent, so a job header of the same name
                // replaces it.
                while (ks.hasNext()) { String k = ks.next(); c.setRequestProperty(k, headers.optString(k)); }
            }
            int code = c.getResponseCode();
            // Non-200 answers return before anything is written.
            if (code != 200) return code;
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // Checked after every 64 KiB chunk so that a stop from onDestroy or onTimeout
                    // ends a long download; the exception leads to return 0 and removal of the
                    // .part.
                    if (!running) throw new IOException("cancelado");
                }
            }
            /* Solo se acepta lo que empieza por %PDF. */
            try (InputStream chk = new FileInputStream(part)) {
                byte[] head = new byte[4];
                // A file that yields fewer than four bytes, or doesn't start with %PDF, is
                // discarded; the 500 makes the caller treat it like a server error.
                if (chk.read(head) < 4 || head[0] != '%' || head[1] != 'P' || head[2] != 'D' || head[3] != 'F') {
                    part.delete();
                    return 500;   // el llamador lo reintenta
                }
            }
            // Any existing dest is removed first because renameTo may not overwrite it.
            if (dest.exists()) dest.delete();
            if (!part.renameTo(dest)) { part.delete(); return 500; }
            return 200;
        } catch (Exception e) { part.delete(); return 0; }
        finally { if (c != null) c.disconnect(); }
    }

    /**
     * The system calls this when the foreground service's time limit runs out; clearing running
     * lets the worker leave its loops.
     */
    @Override public void onTimeout(int id, int type) { running = false; stopSelf(); }

    @Override public void onDestroy() {
        running = false;
        // The interrupt wakes a worker asleep in the retry wait, and its catch then ends it.
        if (worker != null) worker.interrupt();
        // Locks are released only if held, so a lock that already timed out doesn't make this
        // throw.
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (Exception ignored) {}
        try { if (wifi != null && wifi.isHeld()) wifi.release(); } catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * Binding isn't supported; the service is used only as a started service.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
