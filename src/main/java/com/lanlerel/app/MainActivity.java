/*
 * Hosts the Capacitor web bridge as the app's activity and registers four native plugins before
 * the bridge starts. It lays the content out edge to edge, padded by the current insets. Each
 * lifecycle callback forwards to a static hook on MiniPlayer, so it learns when the host becomes
 * visible, is left or is gone.
 */
package com.lanlerel.app;

import android.os.Bundle;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.lanlerel.app.display.DisplayPlugin;
import com.lanlerel.app.downloads.DownloadsPlugin;
import com.lanlerel.app.player.LaststreamPlayerPlugin;
import com.lanlerel.app.player.MiniPlayer;
import com.lanlerel.app.update.AppUpdatePlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate because the bridge is created there.
        registerPlugin(LaststreamPlayerPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(DownloadsPlugin.class);
        registerPlugin(DisplayPlugin.class);
        super.onCreate(savedInstanceState);

        // Edge-to-edge: draw full-height, but pad so the UI clears the system bars,
        // the display cutout and the keyboard.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets b = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            v.setPadding(b.left, b.top, b.right, b.bottom);
            // Returning CONSUMED stops child views from applying the same insets again, so the
            // padding is added only once.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /** Tells the mini player that the user is leaving the activity. */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        MiniPlayer.onHostLeaving(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        MiniPlayer.onHostStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        MiniPlayer.onHostStopped();
    }

    @Override
    public void onDestroy() {
        // The mini player is notified before the superclass tears the activity down.
        MiniPlayer.onHostDestroyed();
        super.onDestroy();
    }
}
