/*
 * Hosts the Capacitor web app with GartaRelPlugin registered, and keeps a static flag that is true
 * only from onResume to onPause, so that other classes in the package can ask whether the activity
 * is in front.
 */
package com.gartarel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Read by AlarmReceiver, which drops a ring while the app is on screen.
    private static volatile boolean onScreen;

    static boolean isOnScreen() {
        return onScreen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // BridgeActivity builds the bridge in onCreate, so the plugin is registered before it.
        registerPlugin(GartaRelPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        onScreen = true;
    }

    @Override
    public void onPause() {
        onScreen = false;
        super.onPause();
    }
}
