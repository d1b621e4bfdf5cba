/*
 * Receives the app's broadcast intents and dispatches on the action. Training notification button
 * presses go to the listener held in TrainingNotification, stop requests go to RestAlarms, and
 * ring requests become an alarm notification. A ring is dropped while MainActivity reports that it
 * is on screen. When notifications are disabled, or posting one throws SecurityException,
 * ringWithoutNotification plays the sound and vibration directly instead.
 */
package com.gartarel.app;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The button's action and key extras go to the registered listener; with no listener there
        // to handle them, the training notification is simply hidden.
        if (TrainingNotification.ACTION_BUTTON.equals(intent.getAction())) {
            TrainingNotification.Listener listener = TrainingNotification.listener;
            if (listener != null) {
                listener.onButton(
                    intent.getStringExtra(TrainingNotification.EXTRA_ACTION),
                    intent.getStringExtra(TrainingNotification.EXTRA_KEY)
                );
            } else {
                TrainingNotification.hide(context);
            }
            return;
        }
        if (RestAlarms.ACTION_STOP.equals(intent.getAction())) {
            RestAlarms.stopRinging(context);
            return;
        }
        // Any other action, or a ring while the app is on screen, ends here with nothing shown or
        // played.
        if (!RestAlarms.ACTION_RING.equals(intent.getAction()) || MainActivity.isOnScreen()) return;

        String title = intent.getStringExtra(RestAlarms.EXTRA_TITLE);
        String body = intent.getStringExtra(RestAlarms.EXTRA_BODY);
        String sound = RestAlarms.validSound(intent.getStringExtra(RestAlarms.EXTRA_SOUND));
        // A missing title extra falls back to the localized default title, while a missing body is
        // passed on as null.
        if (title == null) title = AppLanguage.text(context, R.string.alarmDefaultTitle);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) {
            ringWithoutNotification(context, sound);
            return;
        }

        // The channel id depends on the sound, so the channel for that same sound is created
        // before the builder names it. The notification dismisses itself after RING_MILLIS.
        RestAlarms.createChannel(context, sound);
        Notification notification = new NotificationCompat.Builder(context, RestAlarms.channelId(sound))
            .setSmallIcon(R.drawable.ic_stat_timer)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(RestAlarms.soundUri(context, sound), AudioManager.STREAM_ALARM)
            .setVibrate(RestAlarms.VIBRATION)
            .setAutoCancel(true)
            .setTimeoutAfter(RestAlarms.RING_MILLIS)
            .setContentIntent(RestAlarms.openAppIntent(context))
            .addAction(0, AppLanguage.text(context, R.string.alarmStop), RestAlarms.stopIntent(context))
            .build();
        try {
            // The fixed id means a new ring replaces an earlier one that is still showing.
            manager.notify(RestAlarms.NOTIFICATION_ID, notification);
        } catch (SecurityException ignored) {
            ringWithoutNotification(context, sound);
        }
    }

    // Plays the sound and vibrates directly for a few seconds when no notification can be shown.
    private void ringWithoutNotification(Context context, String selectedSound) {
        // goAsync keeps the broadcast alive after onReceive returns, so playback can continue; the
        // delayed task calls result.finish after 4,000 ms, and without that call the broadcast
        // would stay pending.
        PendingResult result = goAsync();
        Uri soundUri = RestAlarms.soundUri(context, selectedSound);
        // With no sound URI no ringtone is created, so only the vibration happens.
        Ringtone ringtone = soundUri == null ? null : RingtoneManager.getRingtone(context, soundUri);
        if (ringtone != null) {
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            ringtone.play();
        }

        Vibrator vibrator = context.getSystemService(Vibrator.class);
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the VIBRATION pattern once instead of looping it.
                vibrator.vibrate(VibrationEffect.createWaveform(RestAlarms.VIBRATION, -1));
            } else {
                vibrator.vibrate(RestAlarms.VIBRATION, -1);
            }
        }
        // Runs on the main looper after onReceive has returned; it stops the ringtone first and
        // then releases the pending result.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (ringtone != null) ringtone.stop();
            result.finish();
        }, 4_000);
    }
}
