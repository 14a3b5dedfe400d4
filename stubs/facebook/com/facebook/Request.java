// Stand-in for the Facebook SDK 3.x Request: answers me and my-friends from the local accounts file, not the Graph API.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;
    private final GraphUserCallback meCallback;
    private final GraphUserListCallback friendsCallback;
    private Bundle parameters = new Bundle();

    private Request(Session session, GraphUserCallback me, GraphUserListCallback friends) {
        this.session = session;
        this.meCallback = me;
        this.friendsCallback = friends;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, null, callback);
    }

    /** Only "fields" (comma-separated names) is read; without it me answers id, name, timezone, picture and friends id, name, picture. */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    /** Looks up on a background thread; the callback runs on the main thread. */
    public void executeAsync() {
        final String fields = parameters.getString("fields");
        Session.WORKER.execute(() -> {
            List<GraphUser> users = new ArrayList<>();
            JSONObject answer = null;
            Exception error = null;
            try {
                answer = lookUp(fields, users);
            } catch (Exception e) {
                error = e;
                users = null;
            }
            final List<GraphUser> result = users;
            final Response response = new Response(answer == null ? null : graphUser(answer), error);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (meCallback != null) meCallback.onCompleted(result == null ? null : result.get(0), response);
                else friendsCallback.onCompleted(result, response);
            });
        });
    }

    private JSONObject lookUp(String fields, List<GraphUser> users) throws IOException, JSONException {
        if (session == null || !session.isOpened()) throw new IOException("the session is not open");
        String file = System.getProperty("facebook.accounts", "stubs/facebook/accounts.json");
        JSONArray accounts = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        String id = System.getProperty("facebook.account");
        JSONObject me = id == null ? accounts.optJSONObject(0) : find(accounts, id);
        if (me == null) throw new IOException("no account " + (id == null ? "" : id) + " in " + file);
        if (meCallback != null) {
            JSONObject user = user(me, fields == null ? "id,name,timezone,picture" : fields);
            users.add(graphUser(user));
            return user;
        }
        JSONArray data = new JSONArray();
        JSONArray friends = me.optJSONArray("friends");
        for (int i = 0; friends != null && i < friends.length(); i++) {
            JSONObject friend = find(accounts, friends.getString(i));
            if (friend == null) continue; // only friends the accounts file describes
            JSONObject user = user(friend, fields == null ? "id,name,picture" : fields);
            data.put(user);
            users.add(graphUser(user));
        }
        return new JSONObject().put("data", data);
    }

    private static JSONObject find(JSONArray accounts, String id) {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account != null && id.equals(account.optString("id"))) return account;
        }
        return null;
    }

    /** The account as a Graph user with the asked fields; picture in Graph form {"data":{"url"}}. */
    private static JSONObject user(JSONObject account, String fields) throws JSONException {
        JSONObject user = new JSONObject();
        for (String field : fields.split(",")) {
            field = field.trim();
            if (field.equals("picture")) {
                user.put("picture", new JSONObject().put("data", new JSONObject().put("url", account.opt("picture"))));
            } else if (account.has(field) && !field.equals("friends")) {
                user.put(field, account.get(field));
            }
        }
        return user;
    }

    private static GraphUser graphUser(JSONObject json) {
        return new GraphUser() {
            public JSONObject getInnerJSONObject() {
                return json;
            }

            public Object getProperty(String name) {
                return json.opt(name);
            }

            public String getId() {
                return json.optString("id", null);
            }

            public String getName() {
                return json.optString("name", null);
            }
        };
    }
}
