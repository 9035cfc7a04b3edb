/*
 * Records GPS fixes while the app is in the background. onStartCommand creates a low-importance
 * notification channel and an ongoing notification, moves the service to the foreground, and then
 * registers the service itself for GPS updates on the main looper. Each fix reaches
 * onLocationChanged and is appended as one JSON line to the file that buffer returns. onDestroy
 * clears the running flag and unregisters the listener. Other code can use the static running flag
 * and the buffer path without binding, since onBind returns null.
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
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

/**
 * Registro del vuelo con GPS en segundo plano.
 *
 * Foreground Service que escucha el GPS en nativo y vuelca cada posición,
 * una línea JSON por fix, a un archivo privado de la app. Muestra una
 * notificación fija mientras está registrando.
 */
public class FlightGpsService extends Service implements LocationListener {

    /**
     * Channel id used both when the channel is created on API 26+ and by the notification builder;
     * the two must match or the notification has no valid channel on those versions.
     */
    static final String CHANNEL = "vuelo";
    /**
     * A fixed id passed to startForeground, so repeated start commands replace the same
     * notification instead of adding new ones.
     */
    static final int NOTIF_ID = 7301;

    /** Se prende al arrancar el registro y se apaga en onDestroy. */
    static volatile boolean running = false;

    /**
     * Set on the first start command, before updates are requested; while it is non-null, later
     * start commands skip registration, so the listener is added only once.
     */
    private LocationManager lm;

    /** Dónde se apilan las posiciones. */
    static File buffer(Context ctx) {
        // The file sits in internal app storage and is computed from any Context, so code outside
        // the service finds the same file the service appends to.
        return new File(ctx.getFilesDir(), "gps-fondo.jsonl");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels only exist from API 26; calling createNotificationChannel again
        // with the same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(
                CHANNEL, "Vuelo en curso",
                NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Aviso fijo mientras bitacora.example registra el vuelo con GPS");
            nm.createNotificationChannel(ch);
        }

        // Tapping the notification reopens the app through its launch intent; Android 12 and later
        // require a PendingIntent to declare its mutability.
        PendingIntent open = PendingIntent.getActivity(
            this, 0,
            getPackageManager().getLaunchIntentForPackage(getPackageName()),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The caller can set the notification text through the "text" extra; a null intent or a
        // missing extra falls back to the default text.
        String texto = intent != null && intent.getStringExtra("text") != null
            ? intent.getStringExtra("text")
            : "bitacora.example está registrando tu vuelo";

        Notification n = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_vuelo)
            .setContentTitle("bitacora.example")
            .setContentText(texto)
            .setOngoing(true)
            .setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();

        // Any failure here stops the service before a listener is registered, so nothing is
        // recorded without the visible notification.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+: se declara el tipo de servicio (location)
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            // Si no puede pasar a primer plano, no graba.
            stopSelf();
            return START_NOT_STICKY;
        }

        if (lm == null) {
            lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            try {
                // Fixes come from the GPS provider only, requested every 1000 ms with a 0 m
                // minimum distance, so even a device that is not moving produces about one line
                // per second; callbacks run on the main thread.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            } catch (SecurityException e) {
                // Without location permission the request throws SecurityException; the service
                // stops and running is never set.
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // Set only after both the foreground promotion and the registration succeed;
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // recording ends at that point.
        running = true;
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Una línea JSON por posición.
        StringBuilder sb = new StringBuilder(160);
        // Locale.US keeps the decimal separator a dot, so the line stays valid JSON on devices
        // whose locale uses commas; seven decimals of a degree is roughly a centimetre, and t is
        // the fix time in milliseconds.
        sb.append(String.format(Locale.US, "{\"lat\":%.7f,\"lon\":%.7f,\"t\":%d",
            loc.getLatitude(), loc.getLongitude(), loc.getTime()));
        // Optional fields are written only when the fix carries them, so readers must treat alt,
        // speed, heading and acc as possibly absent; a fix with accuracy only gives
        // {"lat":10.5000000,"lon":-20.2500000,"t":5000,"acc":4.0}.
        if (loc.hasAltitude()) sb.append(String.format(Locale.US, ",\"alt\":%.1f", loc.getAltitude()));
        if (loc.hasSpeed()) sb.append(String.format(Locale.US, ",\"speed\":%.2f", loc.getSpeed()));
        if (loc.hasBearing()) sb.append(String.format(Locale.US, ",\"heading\":%.1f", loc.getBearing()));
        if (loc.hasAccuracy()) sb.append(String.format(Locale.US, ",\"acc\":%.1f", loc.getAccuracy()));
        sb.append("}\n");
        // Locking on the class object uses the same monitor whatever the instance, so a line is
        // written whole with respect to any code that synchronizes on FlightGpsService.class.
        synchronized (FlightGpsService.class) {
            // Append mode keeps earlier fixes; the file is opened and closed for each fix, so
            // nothing stays open between fixes and each line is flushed when the writer closes.
            try (FileWriter fw = new FileWriter(buffer(this), true)) {
                fw.write(sb.toString());
            } catch (Exception e) {
                // si no se puede escribir, ese punto se pierde
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before unregistering, so status checks stop reporting an active recording as
        // soon as teardown begins.
        running = false;
        if (lm != null) lm.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started-only service: clients reach it through start intents and its static members,
        // never by binding.
        return null;
    }

    /**
     * Required by the LocationListener interface; provider changes are ignored, so switching GPS
     * off just stops new lines without ending the service.
     */
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override @SuppressWarnings("deprecation")
    public void onStatusChanged(String provider, int status, Bundle extras) {}
}
