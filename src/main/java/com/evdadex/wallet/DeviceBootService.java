/*
 * Started service with no binding, whose only behaviour is a long toast when it is created, on
 * every start command and when it is destroyed. START_NOT_STICKY means the system does not
 * recreate it after killing the process unless a new start request arrives.
 */
package com.evdadex.wallet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

public class DeviceBootService extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
		Toast.makeText(this, "Evdadex Boot Service Created", Toast.LENGTH_LONG).show();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)  {
		super.onStartCommand(intent, flags, startId);
		Toast.makeText(this, "Evdadex Boot Service Started", Toast.LENGTH_LONG).show();

		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Toast.makeText(this, "Evdadex Boot Service Destroyed", Toast.LENGTH_LONG).show();
	}
}
