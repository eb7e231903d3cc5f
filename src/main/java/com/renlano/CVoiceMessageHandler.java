package com.renlano;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Voice messages with the driver. Incoming ones are queued in DataMessages, newest at 0, and
 * played oldest first, one at a time: the handler gets arg1 1 when a message starts and 2 when it
 * stops. Outgoing ones are recorded to voz.m4a and uploaded to /voz.
 */
public class CVoiceMessageHandler {
	public ArrayList<CMsgData> DataMessages = new ArrayList<CMsgData>();
	private Context context;
	private Handler handler;
	private String token;
	private MediaRecorder recorder;
	private File fileVoz;
	private boolean playing = false;

	CVoiceMessageHandler(Context ctx, Handler msgHandler, String thetoken) {
		context = ctx;
		handler = msgHandler;
		token = thetoken;
		fileVoz = new File(context.getFilesDir(), "voz.m4a");
		// Checks the queue twice a second on the main looper, where the service adds messages.
		final Handler loop = new Handler(Looper.getMainLooper());
		loop.post(new Runnable() {
			public void run() {
				if (!playing) playNext();
				loop.postDelayed(this, 500);
			}
		});
	}

	private void playNext() {
		for (int a = DataMessages.size() - 1; a >= 0; a--) {
			final CMsgData data = DataMessages.get(a);
			if (data.playstate != 0) continue;
			data.playstate = 1;
			playing = true;
			final MediaPlayer mp = new MediaPlayer();
			try {
				mp.setDataSource(data.url);
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer player) {
						player.start();
						notifyHandler(1);
					}
				});
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						data.playstate = 2;
						player.release();
						playing = false;
						notifyHandler(2);
					}
				});
				mp.prepareAsync();
			} catch (Exception e) {
				// A message that can't be played is marked as played and skipped.
				data.playstate = 2;
				mp.release();
				playing = false;
			}
			return;
		}
	}

	public void startRecording() {
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(fileVoz.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			recorder = null;
		}
	}

	/**
	 * Stops the recording and uploads it on its own thread; uploadHandler gets arg1 0 when the
	 * server answers "OK", as CHttpsFileUploader reports.
	 */
	public void stopAndSend(final long idsolicitud, final long idtaxi, final Handler uploadHandler) {
		try {
			recorder.stop();
			recorder.release();
		} catch (Exception e) {}
		recorder = null;
		new Thread(new Runnable() {
			public void run() {
				try {
					new CHttpsFileUploader("/voz", idsolicitud, idtaxi, uploadHandler, token).doStart(new FileInputStream(fileVoz));
				} catch (Exception e) {}
			}
		}).start();
	}

	private void notifyHandler(int code) {
		Message m = new Message();
		m.arg1 = code;
		handler.sendMessage(m);
	}
}
