/*
 * Polls the server from one background thread and turns each returned message into a notification
 * that opens Start_Activity. actionStart and actionStop start and stop the service. The thread
 * starts on the first start command and loops, fetching and then sleeping, while the volatile
 * running flag is true. onDestroy clears that flag and interrupts the sleep so the loop ends. A
 * static instance field exposes the live service from onCreate until onDestroy, and START_STICKY
 * asks the system to recreate the service after it is killed.
 */
package com.belrimex.yznews.pushinfo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.datadispose.JsonMethed;
import com.belrimex.yznews.main.R;
import com.belrimex.yznews.main.Start_Activity;
import com.belrimex.yznews.util.Methods;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * 推送服务：定时向服务器取本机的新消息，以通知显示
 */
public class Push_Service extends Service {

	private static final String ACTION_START = "com.belrimex.yznews.pushinfo.START";
	private static final String CHANNEL_ID = "push";
	// 取消息的间隔（毫秒）
	private static final long INTERVAL = 60 * 1000;

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service is
	 * alive.
	 */
	private static Push_Service instance;
	private Thread pollThread;
	/**
	 * Volatile so the poll thread sees the false written on the main thread by onDestroy.
	 */
	private volatile boolean running = false;

	public static Push_Service getInstance() {
		return instance;
	}

	public static void actionStart(Context c) {
		Intent intent = new Intent(c, Push_Service.class);
		intent.setAction(ACTION_START);
		c.startService(intent);
	}

	public static void actionStop(Context c) {
		c.stopService(new Intent(c, Push_Service.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands while the thread runs do not start a second thread.
		if (!running) {
			running = true;
			// Read once, before the thread starts, and reused on every poll.
			final String deviceId = Methods.getImieNumber(this);
			pollThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (running) {
						fetchMessages(deviceId);
						try {
							Thread.sleep(INTERVAL);
						} catch (InterruptedException e) {
							// The interrupt from onDestroy lands here during the sleep and ends
							// the thread.
							return;
						}
					}
				}
			});
			pollThread.start();
		}
		return START_STICKY;
	}

	/**
	 * 取本机排队的消息，每条一个通知
	 */
	void fetchMessages(String deviceId) {
		JsonArray messages = DataDispose.getJsonArray(MyConfig.requestPushInfoUrl(deviceId));
		// A null reply skips the round; an empty array posts nothing.
		if (messages == null) {
			return;
		}
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android O and later need a channel before posting; it is created again on each round
			// that has a reply.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		for (int i = 0; i < messages.size(); i++) {
			JsonObject message = JsonMethed.getJsonObject(messages.get(i));
			String title = JsonMethed.getJsonString(message.get("title"));
			int tid = JsonMethed.getJsonInt(message.get("tid"));
			// The tid is both the PendingIntent request code and the notification id, so a message
			// that repeats a tid replaces the earlier notification.
			PendingIntent pi = PendingIntent.getActivity(this, tid,
					new Intent(this, Start_Activity.class), PendingIntent.FLAG_IMMUTABLE);
			Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
			nm.notify(tid, builder.setSmallIcon(R.drawable.icon)
					.setContentTitle(getString(R.string.app_name)).setContentText(title)
					.setContentIntent(pi).setAutoCancel(true).build());
		}
	}

	@Override
	public void onDestroy() {
		// The flag is cleared before the interrupt so the loop cannot start another round after
		// waking.
		running = false;
		if (pollThread != null) {
			pollThread.interrupt();
		}
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound, only started.
		return null;
	}
}
