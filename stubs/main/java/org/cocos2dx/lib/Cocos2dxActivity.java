/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt here): an activity that
 * is a LifecycleOwner, so CameraX can bind to it, and that getContext() returns while it runs.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Bundle;

import androidx.core.app.ComponentActivity;

public abstract class Cocos2dxActivity extends ComponentActivity {
    private static Cocos2dxActivity sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }
}
