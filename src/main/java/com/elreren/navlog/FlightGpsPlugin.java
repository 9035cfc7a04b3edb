/*
 * Bridges JavaScript to FlightGpsService. start and stop launch or stop the foreground location
 * service, and drain hands back the points the service buffered in a file, then empties that file.
 * Two more methods report the battery optimization state and open its settings.
 */
package com.elreren.navlog;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;

/** Puente con el servicio de GPS en primer plano. */
@CapacitorPlugin(name = "FlightGps")
public class FlightGpsPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        Context c = getContext();
        // Only fine location is checked; without it the service isn't started at all.
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            call.reject("sin permiso de ubicación");
            return;
        }
        Intent i = new Intent(c, FlightGpsService.class);
        // The caller may supply the notification text; otherwise the default is used.
        i.putExtra("text", call.getString("text", "cabina.aero está registrando tu vuelo"));
        try {
            // Any exception while starting the foreground service is returned to the caller as a
            // rejection.
            ContextCompat.startForegroundService(c, i);
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudo arrancar el GPS en segundo plano: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getContext().stopService(new Intent(getContext(), FlightGpsService.class));
        call.resolve();
    }

    /**
     * Devuelve los puntos que guardó el servicio y borra el buffer.
     */
    @PluginMethod
    public void drain(PluginCall call) {
        JSArray out = new JSArray();
        // Reading and deleting happen under the FlightGpsService class monitor, so a writer that
        // synchronizes on it can't append between the read and the delete.
        synchronized (FlightGpsService.class) {
            File f = FlightGpsService.buffer(getContext());
            if (f.exists()) {
                try (BufferedReader r = new BufferedReader(new FileReader(f))) {
                    String line;
                    // Each line is one JSON point; lines that don't parse are skipped, and the
                    // file is deleted afterwards even if some lines were skipped or the read
                    // failed.
                    while ((line = r.readLine()) != null) {
                        try { out.put(new JSONObject(line)); } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
                f.delete();
            }
        }
        JSObject res = new JSObject();
        res.put("points", out);
        // running tells the caller whether more points may still arrive.
        res.put("running", FlightGpsService.running);
        call.resolve(res);
    }

    /** Indica si la app sigue sujeta a la optimización de batería. */
    @PluginMethod
    public void battery(PluginCall call) {
        boolean optimized = false;
        // Before API 23 there is no battery optimization, so optimized stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            optimized = !pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        }
        JSObject res = new JSObject();
        res.put("optimized", optimized);
        call.resolve(res);
    }

    /** Abre los ajustes de optimización de batería, para cambiarlo a mano. */
    @PluginMethod
    public void batterySettings(PluginCall call) {
        try {
            // This action opens the system list of apps and their optimization state, not a prompt
            // for this app alone.
            Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudo abrir la configuración de batería");
        }
    }
}
