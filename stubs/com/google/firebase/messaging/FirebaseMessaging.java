// Stand-in for Firebase Messaging: topic subscriptions succeed.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * The topic is ignored here; Firebase registers it with its server.
     */
    public Task<Void> subscribeToTopic(String topic) {
        return new Task<>(null, null);
    }
}
