// Stand-in for the Facebook SDK 3.x Session: signs the stand-in account in locally (no network), token cached in SharedPreferences.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** Request code the login dialog's result comes back with. */
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    private static final long SIXTY_DAYS = 60L * 24 * 60 * 60 * 1000;

    /** One background thread for Graph look-ups and callback delivery, so answers arrive in call order. */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "facebook-stand-in");
        t.setDaemon(true);
        return t;
    });
    /** Status callbacks registered by UiLifecycleHelper, with the activity of each. */
    private static final Map<StatusCallback, Activity> CALLBACKS = new LinkedHashMap<>();
    private static volatile Session active;

    private final SharedPreferences cache;
    private volatile SessionState state = SessionState.CREATED;
    private volatile String token;
    private volatile Date expires;

    public Session(Context context) {
        cache = context.getApplicationContext().getSharedPreferences("facebook_session", Context.MODE_PRIVATE);
        token = cache.getString("token", null);
        if (token != null) {
            expires = new Date(cache.getLong("expires", 0));
            state = SessionState.CREATED_TOKEN_LOADED;
        }
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        active = session;
    }

    /** Opens a session from the cached token; keeps an open active session; without a cached token leaves a non-open one active. */
    public static Session openActiveSessionFromCache(Context context) {
        if (active != null && active.isOpened()) return active;
        Session session = new Session(context);
        if (session.state == SessionState.CREATED_TOKEN_LOADED) {
            active = session;
            session.state = SessionState.OPENED;
            session.notifyCallbacks(null);
            return session;
        }
        if (active == null) active = session;
        return null;
    }

    /**
     * The stand-in's login dialog (LoginButton's tap): opens with a fresh token valid 60 days, hands
     * the dialog's OK result to the fragment at once, then queues the status callbacks of the
     * fragment's activity behind the Graph look-ups that result started.
     */
    public void logIn(Fragment fragment) {
        token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        expires = new Date(System.currentTimeMillis() + SIXTY_DAYS);
        cache.edit().putString("token", token).putLong("expires", expires.getTime()).commit();
        state = SessionState.OPENED;
        if (fragment != null) {
            fragment.onActivityResult(DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, null);
        }
        notifyCallbacks(fragment == null ? null : fragment.getActivity());
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return token;
    }

    public Date getExpirationDate() {
        return expires;
    }

    public void closeAndClearTokenInformation() {
        cache.edit().clear().commit();
        token = null;
        expires = null;
        state = SessionState.CLOSED;
        notifyCallbacks(null);
    }

    /** The login dialog has already been answered by logIn; true when this is its result. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return requestCode == DEFAULT_AUTHORIZE_ACTIVITY_CODE && resultCode == Activity.RESULT_OK && isOpened();
    }

    static synchronized void register(StatusCallback callback, Activity activity, boolean on) {
        if (callback == null) return;
        if (on) CALLBACKS.put(callback, activity);
        else CALLBACKS.remove(callback);
    }

    /** Calls the registered callbacks (of one activity, or all when null) on the main thread, after queued look-ups. */
    private void notifyCallbacks(Activity only) {
        final SessionState now = state;
        final List<StatusCallback> targets = new ArrayList<>();
        synchronized (Session.class) {
            for (Map.Entry<StatusCallback, Activity> e : CALLBACKS.entrySet()) {
                if (only == null || e.getValue() == only) targets.add(e.getKey());
            }
        }
        WORKER.execute(() -> new Handler(Looper.getMainLooper()).post(() -> {
            for (StatusCallback c : targets) c.call(this, now, null);
        }));
    }
}
