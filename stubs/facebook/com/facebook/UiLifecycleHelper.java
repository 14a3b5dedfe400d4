// Stand-in for the Facebook SDK 3.x UiLifecycleHelper: keeps its activity's status callback registered while created or resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) Session.setActiveSession(new Session(activity));
        Session.register(callback, activity, true);
    }

    public void onResume() {
        Session.register(callback, activity, true);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) session.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onPause() {
        Session.register(callback, activity, false);
    }

    public void onDestroy() {
        Session.register(callback, activity, false);
    }

    public void onSaveInstanceState(Bundle outState) {
        // nothing to save: the session's token lives in its SharedPreferences cache
    }
}
