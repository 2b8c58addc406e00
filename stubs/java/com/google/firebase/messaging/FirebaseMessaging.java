// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging), whose work is
// done by Google Play services, the device's host program: the token is made once per run and
// handed out by getToken().
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return new Task<>(token);
    }
}
