/*
 * Schedules up to four future rest alarms with the system alarm service and builds the
 * sound-specific notification channel and intents used when one rings. replaceAll first cancels
 * every slot and any ringing notification, then hands each future alarm a slot whose request code
 * keeps its broadcast distinct. The chosen sound is normalised by validSound, which feeds both the
 * channel id and the resource URI, so an unknown name falls back to chime everywhere. On Android O
 * and later a channel's sound is fixed at creation, so createChannel keeps one channel per sound
 * and deletes the others.
 */
package com.gartarel.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.util.List;

final class RestAlarms {
  /**
   * Number of broadcast request-code slots; cancelling and scheduling both loop over this range.
   */
  private static final int MAX_ALARMS = 4;
  static final int NOTIFICATION_ID = 1001;
  static final long RING_MILLIS = 30_000L;
  static final String ACTION_RING = "com.gartarel.app.RING";
  static final String ACTION_STOP = "com.gartarel.app.STOP";
  static final String EXTRA_SOUND = "sound";
  static final String EXTRA_TITLE = "title";
  static final String EXTRA_BODY = "body";
  static final String DEFAULT_SOUND = "chime";
  /**
   * Android vibration pattern: alternating wait and vibrate durations in milliseconds, starting
   * with a zero wait.
   */
  static final long[] VIBRATION = new long[] { 0, 300, 150, 300, 150, 600 };

  private static final String OLD_CHANNEL_ID = "rest_alarms";
  private static final String[] SOUNDS = new String[] { "chime", "bell", "marimba", "boxing", "digital", "none" };

  private RestAlarms() {
  }

  /**
   * at is wall-clock epoch milliseconds, since it is compared with System.currentTimeMillis and
   * passed to RTC_WAKEUP.
   */
  static final class Alarm {
    final long at;
    final String title;
    final String body;
    final String sound;

    Alarm(long at, String title, String body, String sound) {
      this.at = at;
      this.title = title;
      this.body = body;
      this.sound = sound;
    }
  }

  static void replaceAll(Context context, List<Alarm> alarms) {
    AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    // Cancelling with an extras-free intent still matches the scheduled ones, because
    // PendingIntent matching ignores extras and compares only action, component and request code.
    for (int i = 0; i < MAX_ALARMS; i += 1) {
      alarmManager.cancel(ringIntent(context, i, null));
    }
    stopRinging(context);
    long now = System.currentTimeMillis();
    int scheduled = 0;
    for (Alarm alarm : alarms) {
      // Past alarms are skipped without using a slot, and the list is taken in its given order
      // rather than sorted; for example, with six future alarms only the first four get slots 0 to
      // 3.
      if (alarm.at <= now || scheduled >= MAX_ALARMS) continue;
      PendingIntent pendingIntent = ringIntent(context, scheduled, alarm);
      if (canScheduleExact(alarmManager)) {
        alarmManager.setAlarmClock(
          new AlarmManager.AlarmClockInfo(alarm.at, openAppIntent(context)),
          pendingIntent
        );
      } else {
        // Without exact-alarm permission this inexact alarm may fire late, but it still fires
        // while the device is idle.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.at, pendingIntent);
      }
      scheduled += 1;
    }
  }

  static boolean canScheduleExact(AlarmManager alarmManager) {
    // Exact alarms need no permission check before Android S.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
    return alarmManager.canScheduleExactAlarms();
  }

  static void stopRinging(Context context) {
    NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
  }

  static String validSound(String sound) {
    for (String candidate : SOUNDS) {
      if (candidate.equals(sound)) return sound;
    }
    return DEFAULT_SOUND;
  }

  static String channelId(String sound) {
    return "timer_" + validSound(sound);
  }

  static void createChannel(Context context, String sound) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Removes the legacy single channel so only the sound-named channels remain.
    manager.deleteNotificationChannel(OLD_CHANNEL_ID);
    for (String candidate : SOUNDS) {
      // Comparing channel ids rather than raw names means an unknown sound keeps timer_chime,
      // because both sides normalise to chime.
      if (!channelId(candidate).equals(channelId(sound))) {
        manager.deleteNotificationChannel(channelId(candidate));
      }
    }
    NotificationChannel channel = new NotificationChannel(
      channelId(sound),
      AppLanguage.text(context, R.string.alarmChannelName),
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription(AppLanguage.text(context, R.string.alarmChannelDescription));
    channel.setSound(soundUri(context, sound), new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build());
    channel.enableVibration(true);
    channel.setVibrationPattern(VIBRATION);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    // Bypassing Do Not Disturb lets the rest alarm sound while the user has it enabled.
    channel.setBypassDnd(true);
    manager.createNotificationChannel(channel);
  }

  static Uri soundUri(Context context, String sound) {
    int id;
    switch (validSound(sound)) {
      case "none":
        // A null URI gives the channel no sound, so the "none" choice alerts by vibration only.
        return null;
      case "boxing":
        id = R.raw.timer_boxing;
        break;
      case "bell":
        id = R.raw.timer_bell;
        break;
      case "marimba":
        id = R.raw.timer_marimba;
        break;
      case "digital":
        id = R.raw.timer_digital;
        break;
      case "chime":
      default:
        id = R.raw.timer_chime;
        break;
    }
    return new Uri.Builder()
      .scheme("android.resource")
      .authority(context.getPackageName())
      .appendPath(String.valueOf(id))
      .build();
  }

  static PendingIntent openAppIntent(Context context) {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // Falls back to MainActivity when the package manager reports no launch intent.
    if (intent == null) intent = new Intent(context, MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static PendingIntent stopIntent(Context context) {
    // Shares request code 0 with ring slot 0 and the app intent, but its ACTION_STOP action keeps
    // it a separate PendingIntent.
    return PendingIntent.getBroadcast(
      context,
      0,
      new Intent(context, AlarmReceiver.class).setAction(ACTION_STOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private static PendingIntent ringIntent(Context context, int slot, Alarm alarm) {
    // A null alarm yields a bare intent used only as a cancellation key.
    Intent intent = new Intent(context, AlarmReceiver.class).setAction(ACTION_RING);
    if (alarm != null) {
      intent.putExtra(EXTRA_TITLE, alarm.title);
      intent.putExtra(EXTRA_BODY, alarm.body);
      intent.putExtra(EXTRA_SOUND, alarm.sound);
    }
    // FLAG_UPDATE_CURRENT swaps in the new alarm's extras when a slot is reused.
    return PendingIntent.getBroadcast(
      context,
      slot,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }
}
