/*
 * Shows and updates a single ongoing, silent training-timer notification with an optional live
 * chronometer and action buttons. show builds the notification on a low-key channel, and each
 * button becomes a broadcast to AlarmReceiver carrying its action string and the caller's key.
 * Taps arrive at the receiver and are forwarded through the static listener, which other code
 * sets. hide removes the notification, and its id differs from the rest-alarm one so the two never
 * replace each other.
 */
package com.gartarel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;

final class TrainingNotification {
  static final int NOTIFICATION_ID = 1002;
  static final String ACTION_BUTTON = "com.gartarel.app.TIMER_BUTTON";
  static final String EXTRA_ACTION = "action";
  static final String EXTRA_KEY = "key";
  // Whether the chronometer counts up or down.
  static final String CLOCK_UP = "up";
  static final String CLOCK_DOWN = "down";

  private static final String CHANNEL_ID = "training_timer";

  // Receives notification button taps.
  interface Listener {
    /**
     * Receives the tapped button's action and the key passed to show.
     */
    void onButton(String action, String key);
  }

  /**
   * Volatile so a listener set on one thread is seen when a broadcast is handled on another.
   */
  static volatile Listener listener;

  static final class Button {
    final String action;
    final String label;

    Button(String action, String label) {
      this.action = action;
      this.label = label;
    }
  }

  private TrainingNotification() {}

  /**
   * Does nothing when notifications are disabled. With CLOCK_UP the chronometer counts up from
   * when; with CLOCK_DOWN it counts down to it. Updates reuse one id and alert only once.
   */
  static void show(Context context, String title, String body, String clock, long when, String key, List<Button> buttons) {
    NotificationManagerCompat manager = NotificationManagerCompat.from(context);
    // Returning before creating the channel means nothing is built when the user has switched
    // notifications off.
    if (!manager.areNotificationsEnabled()) return;
    createChannel(context);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_timer)
      .setContentTitle(title)
      .setContentText(body)
      .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(RestAlarms.openAppIntent(context));
    // Only the two clock modes show a live chronometer; otherwise no time is shown.
    if (CLOCK_UP.equals(clock) || CLOCK_DOWN.equals(clock)) {
      builder.setWhen(when)
        .setShowWhen(true)
        .setUsesChronometer(true)
        .setChronometerCountDown(CLOCK_DOWN.equals(clock));
    } else {
      builder.setShowWhen(false);
    }
    // The button index becomes the request-code slot, so each button gets its own PendingIntent;
    // an empty list shows no buttons.
    for (int i = 0; i < buttons.size(); i += 1) {
      Button button = buttons.get(i);
      builder.addAction(0, button.label, buttonIntent(context, i, button.action, key));
    }

    Notification notification = builder.build();
    try {
      // The fixed id makes each call replace the previous notification in place.
      manager.notify(NOTIFICATION_ID, notification);
    } catch (SecurityException ignored) {
      // Notification permission missing; showing the notification is best-effort.
    }
  }

  static void hide(Context context) {
    NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
  }

  private static void createChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Default importance with no sound and no vibration keeps the timer visible but silent.
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      AppLanguage.text(context, R.string.trainingChannelName),
      NotificationManager.IMPORTANCE_DEFAULT
    );
    channel.setDescription(AppLanguage.text(context, R.string.trainingChannelDescription));
    channel.setSound(null, null);
    channel.enableVibration(false);
    channel.setShowBadge(false);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    manager.createNotificationChannel(channel);
  }

  private static PendingIntent buttonIntent(Context context, int slot, String action, String key) {
    return PendingIntent.getBroadcast(
      context,
      100 + slot,
      new Intent(context, AlarmReceiver.class)
        .setAction(ACTION_BUTTON)
        .putExtra(EXTRA_ACTION, action)
        .putExtra(EXTRA_KEY, key),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }
}
