// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging): the
// service to which the device's host program hands new tokens and messages. The host program
// starts it with a com.google.firebase.MESSAGING_EVENT intent: an extra "token" is a new token,
// any other extras are a message's data.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null && extras.containsKey("token")) {
            onNewToken(extras.getString("token"));
        } else if (extras != null) {
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet())
                data.put(key, String.valueOf(extras.get(key)));
            onMessageReceived(new RemoteMessage(data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
