/*
 * Plays an optional raw sound and posts a notification that opens MainActivity when tapped,
 * creating a high-importance channel first on Android 8 and later. Each helper remembers only the
 * id of its latest notification, which remove later cancels.
 */
package com.renlano;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class CNotificationHelper {
	public static final String NOTIFICATION_CHANNEL_ID = "10001";

	private Context mContext;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	/**
	 * Overwritten by every createNotification call, so remove only cancels the most recent one.
	 */
	private int localid;

	@SuppressWarnings("deprecation")
	public CNotificationHelper(Context context) {
		mContext = context;
	}

	@SuppressWarnings("deprecation")
	public void createNotification(int id, String title, String message, int icon, String sound, boolean vibrate, boolean autocancel, boolean ongoing) {
		localid = id;

		//Play sound: -- sound is without extension
		if (!sound.equals("")) {
			try {
				// The sound is looked up by resource name in res/raw; an unknown name or a player
				// that cannot be created ends in the catch, and the notification is still shown.
				int resID = mContext.getResources().getIdentifier(sound, "raw", mContext.getPackageName());
				MediaPlayer mp = MediaPlayer.create(mContext, resID);
				// The player is freed once the sound has played.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
			} catch (Exception e){}
		}

		Intent resultIntent = new Intent(mContext, MainActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent resultPendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Android 12 and later require an explicit mutability flag on a PendingIntent, so
			// FLAG_IMMUTABLE is added there; FLAG_UPDATE_CURRENT replaces the extras of an earlier
			// matching intent.
			resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else {
			resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		mBuilder = new NotificationCompat.Builder(mContext);
		mBuilder.setSmallIcon(icon);

		mBuilder.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(autocancel)
				.setOngoing(ongoing)
				.setContentIntent(resultPendingIntent);

		if (vibrate) {
			// Wait 0 ms, vibrate 250 ms, pause 250 ms, vibrate 250 ms.
			long[] vibrationPattern = { 0, 250, 250, 250 };
			mBuilder.setVibrate(vibrationPattern);
		}
		// This replaces the ongoing value set above; a notification the user must not dismiss is
		// instead made so by FLAG_NO_CLEAR after build.
		mBuilder.setOngoing(false);
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
			if (vibrate) {
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(Color.RED);
				notificationChannel.enableVibration(true);
				long[] vibrationPattern = { 0, 250, 250, 250 };
				notificationChannel.setVibrationPattern(vibrationPattern);
			}
			else {
				notificationChannel.enableVibration(false);
			}
			mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
			mNotificationManager.createNotificationChannel(notificationChannel);
		}

		Notification notification = mBuilder.build();
		if (ongoing) {
			notification.flags |= Notification.FLAG_NO_CLEAR;
		}
		mNotificationManager.notify(localid, notification);
	}

	public void remove() {
		// Before any createNotification the manager is null, and the catch absorbs the failed
		// call.
		try {mNotificationManager.cancel(localid);} catch (Exception e) {}
	}




}
