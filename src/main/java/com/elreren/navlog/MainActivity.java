/*
 * Hosts the Capacitor web app. It registers the native plugins, lets the base activity build the
 * bridge, then makes the window draw edge to edge on a dark background while padding the content
 * so it stays clear of the system bars, display cutouts and keyboard.
 */
package com.elreren.navlog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // los plugins se registran antes del super()
        registerPlugin(PdfPagePlugin.class);
        registerPlugin(EmailPlugin.class);
        registerPlugin(GoogleAuthPlugin.class);
        registerPlugin(FlightGpsPlugin.class);
        registerPlugin(MapFilesPlugin.class);
        registerPlugin(RemovableStoragePlugin.class);
        // The bridge is built inside super.onCreate and only knows the plugins registered before
        // it.
        super.onCreate(savedInstanceState);
        edgeToEdge();
    }

    private void edgeToEdge() {
        // dibuja detrás de las barras del sistema
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View content = findViewById(android.R.id.content);
        // The same dark colour shows behind the transparent bars, which is why the bar icons below
        // are switched to light.
        content.setBackgroundColor(Color.parseColor("#0f2a44"));
        // iconos de barra en claro, para el fondo oscuro
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(false);
        // empuja el contenido para que no quede bajo las barras, el notch ni el teclado
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout()
                | WindowInsetsCompat.Type.ime());
            // Padding equals the combined insets: a 24 px status bar and an 800 px keyboard give
            // top 24 and bottom 800. Returning CONSUMED stops child views from applying the insets
            // again.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
