/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId of Firebase Instance ID (firebase-iid),
 * whose served releases need AndroidX and whose tokens need Google's push servers, which can't be
 * had. Only the members the app calls. The token is made on the device (random, once) and kept in
 * the app's shared preferences "firebase_iid_standin"; it is not registered with any Google
 * server, so no push message ever arrives through it. getInstanceId() answers with a completed
 * task of play-services-tasks; getToken() needs a sender id (IOException without one).
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "firebase_iid_standin";
    private static final String TOKEN = "token";

    private static FirebaseInstanceId sInstance;

    private final Context mContext;

    private FirebaseInstanceId(Context context) {
        mContext = context;
    }

    /**
     * The instance of the application (the real library finds it through FirebaseApp, set up by its
     * content provider; the stand-in asks the process for its Application).
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null)
            sInstance = new FirebaseInstanceId(currentApplication());
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token = token();
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.length() == 0)
            throw new IOException("MISSING_SENDER_ID");
        return token();
    }

    /**
     * Made the first time and kept on the device.
     */
    private synchronized String token() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "").substring(0, 11) + ":APA91b"
                    + UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(TOKEN, token).commit();
        }
        return token;
    }

    private static Context currentApplication() {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return application.getApplicationContext();
        } catch (Exception e) {
            throw new IllegalStateException("No application in this process", e);
        }
    }
}
