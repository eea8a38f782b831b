/*
 * Sets up the Capacitor bridge activity with the updater plugin, then on Android 8 and later
 * creates two high-importance notification channels, deleting the ones listed in OLD, and gives
 * the navigation bar a white background with dark icons. The plugin is registered before
 * super.onCreate because the bridge is built during that call.
 */
package com.cyrotec.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  /**
   * Android fixes a channel's sound and vibration once it exists, so these IDs differ from those
   * in OLD, which are deleted at every start.
   */
  static final String CH_MESSAGES = "messages_v2";
  static final String CH_CALLS = "calls_v2";
  static final String[] OLD = { "messages", "calls" };
  /**
   * The first value is a 0 ms delay, then on/off times alternate: three 450 ms pulses separated by
   * 180 ms pauses.
   */
  static final long[] VIBRATE = {0, 450, 180, 450, 180, 450};

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(UpdaterPlugin.class);
    super.onCreate(savedInstanceState);
    createChannels();

    // The light navigation bar flag only exists from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getWindow().setNavigationBarColor(Color.WHITE);
      getWindow().getDecorView().setSystemUiVisibility(
        getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
  }

  // Two high-importance channels, each with the custom sound, vibration and lights.
  private void createChannels() {
    // Channels only exist from API 26; older versions skip them.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm == null) return;
    // Builds an android.resource URI from the package name and the raw resource ID.
    Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.rms_alert);

    // Drop the old channels before creating their replacements.
    for (String id : OLD) nm.deleteNotificationChannel(id);

    Object[][] specs = {
      { CH_MESSAGES, "Messages", "New messages and message requests" },
      { CH_CALLS, "Calls", "Incoming and missed calls" },
    };
    for (Object[] s : specs) {
      // This flag picks both the audio usage and the lockscreen visibility.
      boolean ring = CH_CALLS.equals(s[0]);
      // Calls play as a ringtone, messages as a notification.
      AudioAttributes attrs = new AudioAttributes.Builder()
        .setUsage(ring ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE : AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
      NotificationChannel ch = new NotificationChannel((String) s[0], (String) s[1],
        NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription((String) s[2]);
      ch.setSound(sound, attrs);
      ch.enableVibration(true);
      ch.setVibrationPattern(VIBRATE);
      ch.enableLights(true);
      ch.setLightColor(Color.parseColor("#E8192C"));
      // Calls show their full content on the lockscreen; message content stays hidden there.
      ch.setLockscreenVisibility(ring
        ? android.app.Notification.VISIBILITY_PUBLIC
        : android.app.Notification.VISIBILITY_PRIVATE);
      // Creating an existing ID again leaves its sound and vibration as they are, so running this
      // at every launch is harmless.
      nm.createNotificationChannel(ch);
    }
  }
}
