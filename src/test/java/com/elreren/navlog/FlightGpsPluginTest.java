/*
 * Exercises the "FlightGps" plugin: start is gated on fine location permission and launches
 * FlightGpsService in the foreground, drain returns and empties the buffer of fixes, stop ends the
 * service, and two battery methods query and open the optimization settings. Fixes are fed through
 * the shadow LocationManager and delivered by idling the main looper before drain reads them. The
 * recording test depends on its order: start, build the service from the started intent, simulate
 * fixes, drain twice, stop, destroy, then drain again to see running turn false.
 */
package com.elreren.navlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FlightGpsPluginTest {

    /**
     * Builds a GPS fix at the given time in milliseconds, with elapsed realtime set to the same
     * instant in nanoseconds, so 5000 ms gives 5_000_000_000 ns. No altitude or accuracy is set,
     * which is what lets the test check that "alt" is left out.
     */
    private static Location fix(double lat, double lon, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(time);
        l.setElapsedRealtimeNanos(time * 1_000_000L);
        return l;
    }

    @Test
    public void startWithoutLocationPermissionRejects() throws Exception {
        MainActivity activity = WebApp.start();
        JSONObject answer = WebApp.call(activity, "FlightGps", "start", "{}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("sin permiso de ubicación", answer.getJSONObject("error").getString("message"));
        // Without permission no service intent may be issued.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void recordingBuffersEachFixUntilDrainedAndStops() throws Exception {
        MainActivity activity = WebApp.start();
        Application app = activity.getApplication();
        // Granting fine location on the application is what lets start pass the check the previous
        // test hits.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        assertTrue(WebApp.call(activity, "FlightGps", "start", "{\"text\":\"Grabando\"}").getBoolean("success"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FlightGpsService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run the service on its own; building it from the recorded intent
        // and calling create then startCommand makes it go foreground, so its notification can be
        // read.
        ServiceController<FlightGpsService> service =
            Robolectric.buildService(FlightGpsService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // The notification uses channel "vuelo", takes its text from the "text" option passed to
        // start, and is ongoing.
        assertEquals("vuelo", n.getChannelId());
        assertEquals("Grabando", shadowOf(n).getContentText());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(10.5, -20.25, 5000));
        Location second = fix(10.6, -20.2, 6000);
        second.setAltitude(1500);
        second.setAccuracy(4);
        shadowOf(lm).simulateLocation(second);
        // Idling the main looper delivers the simulated fixes to the service before drain runs.
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject drained = WebApp.call(activity, "FlightGps", "drain", "{}").getJSONObject("data");
        JSONArray points = drained.getJSONArray("points");
        assertEquals(2, points.length());
        assertEquals(10.5, points.getJSONObject(0).getDouble("lat"), 1e-7);
        assertEquals(-20.25, points.getJSONObject(0).getDouble("lon"), 1e-7);
        assertEquals(5000, points.getJSONObject(0).getLong("t"));
        // The first fix had no altitude, so its point has no "alt" key; the second carries alt
        // 1500 and acc 4.
        assertFalse(points.getJSONObject(0).has("alt"));
        assertEquals(1500, points.getJSONObject(1).getDouble("alt"), 0.1);
        assertEquals(4, points.getJSONObject(1).getDouble("acc"), 0.1);
        assertTrue(drained.getBoolean("running"));
        // A second drain returns no points: each drain empties the buffer.
        assertEquals(0, WebApp.call(activity, "FlightGps", "drain", "{}").getJSONObject("data").getJSONArray("points").length());

        assertTrue(WebApp.call(activity, "FlightGps", "stop", "{}").getBoolean("success"));
        assertEquals(FlightGpsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service is what makes the next drain report running false.
        service.destroy();
        assertFalse(WebApp.call(activity, "FlightGps", "drain", "{}").getJSONObject("data").getBoolean("running"));
    }

    @Test
    public void batteryReportsOptimizationAndOpensItsSettings() throws Exception {
        MainActivity activity = WebApp.start();
        // By default the package is not exempt from battery optimization, so "optimized" is true;
        // exempting it through the shadow PowerManager flips it to false.
        assertTrue(WebApp.call(activity, "FlightGps", "battery", "{}").getJSONObject("data").getBoolean("optimized"));
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertFalse(WebApp.call(activity, "FlightGps", "battery", "{}").getJSONObject("data").getBoolean("optimized"));

        assertTrue(WebApp.call(activity, "FlightGps", "batterySettings", "{}").getBoolean("success"));
        // batterySettings opens the system list of battery-optimization settings.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            shadowOf(activity).getNextStartedActivity().getAction());
    }
}
