/*
 * Stand-in for the Cocos2d-x plug-in framework's wrapper (the engine is not rebuilt here): keeps
 * the plug-ins' listeners, hands them the activity's results and runs work on the main thread.
 */
package org.cocos2dx.plugin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PluginWrapper {
    private static final List<PluginListener> sListeners = new ArrayList<PluginListener>();

    public static void addListener(PluginListener listener) {
        sListeners.add(listener);
    }

    public static void removeListener(PluginListener listener) {
        sListeners.remove(listener);
    }

    public static void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Asks the listeners in turn until one takes the result. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginListener listener : new ArrayList<PluginListener>(sListeners)) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PluginListener listener : new ArrayList<PluginListener>(sListeners)) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
