/*
 * Tests the "RemovableStorage" plugin against a simulated SD card: insertCard adds a mounted
 * removable volume to the shadow StorageManager and registers FolderDocumentsProvider over a cache
 * folder under the external-storage documents authority. status reports the volume, its label and
 * whether a persisted grant on TREE exists. write puts a file into the granted tree, and without a
 * grant starts the folder picker and waits for its result. The picker tests use WebApp.post and
 * WebApp.answer separately, because the answer only arrives after the test delivers an activity
 * result.
 */
package com.elreren.navlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import com.elreren.navlog.stubs.FolderDocumentsProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RemovableStoragePluginTest {
    /**
     * Tree URI of the volume's root: its document id is the fs UUID set in insertCard followed by
     * a colon, the form the provider's ids take.
     */
    private static final Uri TREE = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "1A2B-3C4D:");

    /** The device's part: a mounted SD card labelled "Tarjeta SD", with its documents provider over a folder. */
    private static File insertCard(MainActivity activity) {
        File card = new File(activity.getCacheDir(), "sd");
        card.mkdirs();
        StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", card, "Tarjeta SD", Process.myUserHandle(),
            Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid("1A2B-3C4D").build());
        FolderDocumentsProvider provider = new FolderDocumentsProvider(card);
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        provider.attachInfo(activity, info);
        // Registering the provider under that authority sends the plugin's DocumentsContract calls
        // to the folder.
        ShadowContentResolver.registerProviderInternal(FolderDocumentsProvider.AUTHORITY, provider);
        return card;
    }

    private static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        return WebApp.call(activity, "RemovableStorage", method, options);
    }

    /** Waits for the folder picker that the plugin starts from its own thread. */
    private static Intent picker(MainActivity activity) throws Exception {
        // The picker is launched from another thread, so this idles the main looper and polls
        // every 5 ms, up to 2000 times, before failing.
        for (int i = 0; i < 2000; i++, Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
                return shadowOf(activity).getNextStartedActivityForResult().intent;
            }
        }
        throw new AssertionError("no folder picker");
    }

    @Test
    public void statusReportsTheVolumeAndItsGrant() throws Exception {
        MainActivity activity = WebApp.start();
        assertFalse(call(activity, "status", "{}").getJSONObject("data").getBoolean("mounted"));
        insertCard(activity);
        JSONObject status = call(activity, "status", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("mounted"));
        assertEquals("Tarjeta SD", status.getString("label"));
        assertFalse(status.getBoolean("granted"));
        // A persistable read and write permission on TREE is what status reports as granted.
        activity.getContentResolver().takePersistableUriPermission(TREE,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertTrue(call(activity, "status", "{}").getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void writeWithAGrantReplacesTheFileInsideTheFolder() throws Exception {
        MainActivity activity = WebApp.start();
        File card = insertCard(activity);
        activity.getContentResolver().takePersistableUriPermission(TREE,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        String options = "{\"name\":\"plan.csv\",\"data\":\"año,1\",\"folder\":\"logs\"}";
        JSONObject first = call(activity, "write", options).getJSONObject("data");
        assertTrue(first.getBoolean("ok"));
        // The returned path joins the volume label, the folder and the name; the logs folder is
        // created on the card.
        assertEquals("Tarjeta SD/logs/plan.csv", first.getString("path"));
        assertEquals("año,1", new String(Files.readAllBytes(new File(card, "logs/plan.csv").toPath()), "UTF-8"));

        // The name match ignores case: after renaming to upper case, the next write replaces that
        // file, so logs holds one file, again named plan.csv.
        new File(card, "logs/plan.csv").renameTo(new File(card, "logs/PLAN.CSV"));
        assertTrue(call(activity, "write", options.replace("1", "2")).getBoolean("success"));
        assertEquals(1, new File(card, "logs").list().length);
        assertEquals("año,2", new String(Files.readAllBytes(new File(card, "logs/plan.csv").toPath()), "UTF-8"));

        // An empty name is rejected.
        JSONObject unnamed = call(activity, "write", "{\"name\":\"\"}");
        assertEquals("Falta el nombre del archivo.", unnamed.getJSONObject("error").getString("message"));
    }

    @Test
    public void writeWithoutAGrantAsksForTheFolderAndKeepsTheGrant() throws Exception {
        MainActivity activity = WebApp.start();
        // With no card inserted, write fails.
        assertFalse(call(activity, "write", "{\"name\":\"a.txt\"}").getBoolean("success"));
        File card = insertCard(activity);

        // post returns the callback id at once; the answer comes only after the picker result is
        // received.
        String cancelled = WebApp.post(activity, "RemovableStorage", "write", "{\"name\":\"a.txt\"}");
        Intent picker = picker(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // A cancelled picker gives the error "cancelado".
        assertEquals("cancelado", WebApp.answer(activity, cancelled).getJSONObject("error").getString("message"));

        String picked = WebApp.post(activity, "RemovableStorage", "write", "{\"name\":\"a.txt\",\"data\":\"hola\"}");
        // Returning TREE as the picked folder makes the plugin write the file and keep the grant,
        // which status then reports.
        shadowOf(activity).receiveResult(picker(activity), Activity.RESULT_OK, new Intent().setData(TREE));
        assertEquals("Tarjeta SD/a.txt", WebApp.answer(activity, picked).getJSONObject("data").getString("path"));
        assertEquals("hola", new String(Files.readAllBytes(new File(card, "a.txt").toPath()), "UTF-8"));
        assertTrue(call(activity, "status", "{}").getJSONObject("data").getBoolean("granted"));
    }
}
