/*
 * Launches the game's activity and hooks plug-ins into its lifecycle. After the Cocos2d-x base has
 * set up, onCreate starts AppsFlyer, the tracker, the bulk log manager and an install-referrer
 * reader, in that order. Activity results and permission answers go to the base class first and
 * then to PluginWrapper.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.zaltatia.tracker.BulkLogMgr;
import com.zaltatia.tracker.GSNInstallReferrer;
import com.zaltatia.tracker.GSNTrackerServices;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.plugin.AppsFlyer;
import org.cocos2dx.plugin.PluginWrapper;

public class AppActivity extends Cocos2dxActivity {
	private GSNInstallReferrer installReferrer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppsFlyer.onCreate(this);
		// GSNTracker's static sends go through the tracker made last, so the tracker is set up
		// before the bulk log manager and the referrer reader that may report through it.
		GSNTrackerServices.initTracker(this);
		BulkLogMgr.getInstance().init(this);
		installReferrer = new GSNInstallReferrer(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginWrapper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PluginWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
