/*
 * Obtains a Firebase Cloud Messaging token and registers it with the backend through
 * ServiceManager, then stores it through PushManager. register enqueues work under a fixed job id,
 * and onHandleWork runs on a background thread. A token passed in the intent is used as is;
 * otherwise one is fetched, through the asynchronous instance-id task when the back-office version
 * is 1.14.4 or later, or through the blocking getToken call on older versions. registerPushDevice
 * does nothing when the token equals the one already stored, so repeated runs do not register
 * again.
 */
package com.obrovio.core.fcm;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.util.Log;

import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.push.PushManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;

public class FcmRegistrationIntentService extends JobIntentService {

    private static final String TAG = "FcmRegIntentService";
    private static final String EXTRA_NEW_TOKEN = "token";
    /**
     * JobIntentService needs the same job id on every enqueue for this class, and both register
     * overloads use this value.
     */
    static final int JOB_ID = 1001;

    public static void register(Context context) {
        // An empty token extra makes onHandleWork fetch the token itself.
        enqueueWork(context, FcmRegistrationIntentService.class, JOB_ID, getIntent(""));
    }

    @SuppressWarnings("unused")
    public static void register(Context context, String token) {
        enqueueWork(context, FcmRegistrationIntentService.class, JOB_ID, getIntent(token));
    }

    private static Intent getIntent(String token) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_NEW_TOKEN, token);
        return intent;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String newToken = intent.getStringExtra(EXTRA_NEW_TOKEN);
        // TextUtils.isEmpty is true for both null and "", so an intent without the extra also
        // leads to a fetch.
        if (TextUtils.isEmpty(newToken)) {
            if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.4")) {
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (task.isSuccessful()) {
                            // Get new Instance ID token
                            final String token = task.getResult().getToken();
                            // Token lo registro en SGL
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // A Task listener added without an executor runs on the main
                                    // thread, so registration is moved to a new thread instead.
                                    registerPushDevice(token);
                                }
                            })).start();
                        } else {
                            // A failed fetch is only logged; no retry is scheduled here.
                            String err = ServiceManager.checkException(task.getException());
                            Log.e(TAG, "Registro del dispositivo en la plataforma FIREBASE:" + err);
                            AMPLogManager.warn("Registro del dispositivo en la plataforma FIREBASE:" + err);
                        }
                    }
                });
            } else {
                try {
                    // This blocking call is allowed because onHandleWork() runs on a background
                    // thread. On IOException the error is logged and nothing is registered or
                    // retried.
                    String token = FirebaseInstanceId.getInstance().getToken(PushManager.SENDER_ID, "FCM");
                    registerPushDevice(token);
                } catch (IOException e) {
                    e.printStackTrace();
                    AMPLogManager.warn("Registro del dispositivo en la plataforma FIREBASE:" + ServiceManager.checkException(e));
                }
            }
        } else {
            registerPushDevice(newToken);
        }
    }

    private void registerPushDevice(String token) {
        try {
            // Reviso si el token actual es igual al último registrado
            if (!token.equals(PushManager.getToken(getApplicationContext()))) {
                Log.v(TAG, "Nuevo token de dispositivo");
                // Hay cambio de token, lo registro
                if (Global._Credentials != null && ServiceManager.registerPushDeviceEx(Global.APP_CODE, token, Global.DEVICE_PLATFORM_VERSION, Global.NOTIFICATION_SERVICE_TYPE)) {
                    PushManager.setToken(getApplicationContext(), token);
                }
            }
        } catch (Exception e) {
            // Every exception from the check or the backend call is logged to Logcat and to
            // AMPLogManager, and nothing is retried.
            String err = ServiceManager.checkException(e);
            Log.e(TAG, "Registro del dispositivo en la plataforma FIREBASE:" + err);
            AMPLogManager.warn("Registro del dispositivo en la plataforma FIREBASE:" + err);
        }
    }
}
