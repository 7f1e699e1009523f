// Stand-in for Firebase Instance ID: a push token made once per install (kept in the app's "firebase_iid" preferences).
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static final String processToken = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        Application app = ActivityThread.currentApplication();
        // With no current Application, this token lasts only for the process, unlike Firebase's,
        // which persists.
        String token = processToken;
        if (app != null) {
            SharedPreferences prefs = app.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
            token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).apply();
            }
        }
        return new Task<>(new InstanceIdResult(token), null);
    }
}
