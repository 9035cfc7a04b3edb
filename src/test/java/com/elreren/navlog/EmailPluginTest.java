/*
 * Checks the "Email" plugin's compose method through WebApp.call, which posts a JSON call over the
 * bridge and returns the {success, data|error} answer the WebView gets. The send intent that
 * compose starts inside a chooser is read back through sent(). One test attaches a PDF from the
 * files folder and expects a content URI with a read grant. The other sends a plain mail, then
 * passes a path outside the provider's reach, which must be rejected without any activity being
 * started.
 */
package com.elreren.navlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EmailPluginTest {

    /**
     * Pops the next activity the shadow recorded, asserts it is a chooser and unwraps the intent
     * in EXTRA_INTENT. Each call consumes one started activity, so it is called once per compose.
     */
    private static Intent sent(MainActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void composeAttachesThePdfThroughTheFileProvider() throws Exception {
        MainActivity activity = WebApp.start();
        File pdf = new File(activity.getFilesDir(), "plan.pdf");
        // Only a header is written; the test checks how the file is shared, not its content.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());

        JSONObject answer = WebApp.call(activity, "Email", "compose", "{\"to\":[\"a@x.org\",\"b@x.org\"],\"cc\":[\"c@x.org\"],"
            + "\"subject\":\"Plan\",\"body\":\"Adjunto\",\"path\":\"" + pdf.getPath() + "\"}");

        assertTrue(answer.getBoolean("success"));
        Intent send = sent(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {"a@x.org", "b@x.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"c@x.org"}, send.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Plan", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Adjunto", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("application/pdf", send.getType());
        // The attachment arrives as a content URI under the app's FileProvider authority rather
        // than as a file path, and the read-grant flag below lets the receiving mail app open it.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", stream.getScheme());
        assertEquals("com.elreren.navlog.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/plan.pdf"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void composeWithoutPathIsAPlainMailAndAPathOutsideTheProviderRejects() throws Exception {
        MainActivity activity = WebApp.start();
        assertTrue(WebApp.call(activity, "Email", "compose", "{\"to\":[\"a@x.org\"],\"subject\":\"s\",\"body\":\"b\"}")
            .getBoolean("success"));
        Intent send = sent(activity);
        // Without a path the type is message/rfc822 and no stream extra is set.
        assertEquals("message/rfc822", send.getType());
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));

        // A file under /etc cannot be reached through the FileProvider, so compose answers with an
        // error whose message starts with the fixed prefix.
        JSONObject answer = WebApp.call(activity, "Email", "compose", "{\"to\":[\"a@x.org\"],\"path\":\"/etc/plan.pdf\"}");
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("error").getString("message").startsWith("No se pudo abrir el correo: "));
        // Null proves the rejected call started no chooser.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
