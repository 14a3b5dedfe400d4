// Stand-in for Google Play services' GoogleCloudMessaging: register hands out a new registration id, with no network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    /** A new registration id each call; like the real one it refuses the main thread and a missing sender id. */
    public String register(String... senderIds) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("MAIN_THREAD");
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("no sender id");
        }
        return "APA91" + UUID.randomUUID();
    }
}
