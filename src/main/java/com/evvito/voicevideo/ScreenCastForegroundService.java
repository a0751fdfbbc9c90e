/*
 * Runs a started service that builds a low-importance notification titled with the app name and
 * goes foreground with it, using the media-projection service type from Android Q on. The instance
 * that last ran onStartCommand is kept in a static field, so closeNotification can take the
 * notification down and stop the service from any caller. onDestroy clears that field only while
 * it still points at the instance being destroyed.
 */
package com.evvito.voicevideo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.bribevio.dummy2.th.R;

/**
 * Keeps a foreground notification up while the screen is captured, which newer Android versions
 * require before a MediaProjection is used.
 */
public class ScreenCastForegroundService extends Service {
  private static final String CHANNEL_ID = "screen_cast";
  private static final int NOTIFICATION_ID = 17956589;

  /**
   * Set in onStartCommand and cleared by closeNotification or onDestroy; null whenever no service
   * is in the foreground.
   */
  private static ScreenCastForegroundService running;

  /** Takes the notification down and stops the running service; nothing when none runs. */
  public static void closeNotification() {
    if (running != null) {
      running.stopForeground(true);
      running.stopSelf();
      running = null;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Notification.Builder builder;
    // Notification channels exist only from Android O, so older versions build the notification
    // without a channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = getSystemService(NotificationManager.class);
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
      builder = new Notification.Builder(this, CHANNEL_ID);
    } else {
      builder = new Notification.Builder(this);
    }
    Notification notification = builder
      .setSmallIcon(android.R.drawable.ic_menu_camera)
      .setContentTitle(getString(R.string.app_name))
      .build();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
    // Recorded only after startForeground, so closeNotification never stops a service that has not
    // yet gone foreground.
    running = this;
    // The system does not restart the service on its own if its process is killed.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // The check stops an older instance being destroyed late from clearing the field for a newer
    // one.
    if (running == this) {
      running = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
