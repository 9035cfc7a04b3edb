/*
 * Exposes a Capacitor method that builds an ACTION_SEND intent from the call's recipients,
 * subject, body and optional file path. It then opens the system chooser, so the user picks the
 * app and confirms the send there.
 */
package com.elreren.navlog;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * Redactar un correo con anexo, con el cliente de correo del usuario.
 *
 * Se abre el selector con el correo ya armado; el envío lo confirma el usuario.
 */
@CapacitorPlugin(name = "Email")
public class EmailPlugin extends Plugin {

    /**
     * Converts a JS array to strings; a null array or a failed conversion gives an empty array
     * instead of an error.
     */
    private static String[] list(JSArray a) {
        if (a == null) return new String[0];
        try { return a.toList().toArray(new String[0]); } catch (Exception e) { return new String[0]; }
    }

    @PluginMethod
    public void compose(PluginCall call) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, list(call.getArray("to")));
            i.putExtra(Intent.EXTRA_CC, list(call.getArray("cc")));
            i.putExtra(Intent.EXTRA_SUBJECT, call.getString("subject", ""));
            i.putExtra(Intent.EXTRA_TEXT, call.getString("body", ""));

            String path = call.getString("path");
            if (path != null && !path.isEmpty()) {
                File f = new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
                // The authority is the package name plus .fileprovider and must match a provider
                // the app declares; a file outside its configured paths makes getUriForFile throw,
                // which rejects the call.
                Uri u = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", f);
                i.setType("application/pdf");
                i.putExtra(Intent.EXTRA_STREAM, u);
                /* ClipData lleva el permiso de lectura junto con la URI
                   hasta la app que se elija. */
                i.setClipData(ClipData.newRawUri(f.getName(), u));
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                i.setType("message/rfc822");   // solo a través de un cliente de correo
            }

            Intent chooser = Intent.createChooser(i, "Enviar el plan de vuelo con…");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(chooser);
            // Resolves once the chooser opens, not when the mail is sent.
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudo abrir el correo: " + e.getMessage());
        }
    }
}
