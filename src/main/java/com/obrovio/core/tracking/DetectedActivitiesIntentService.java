package com.obrovio.core.tracking;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

/**
 * Receives activity recognition results and rebroadcasts the probable activities inside the app
 * under ACTION_DETECT_ACTIVITIES.
 */
public class DetectedActivitiesIntentService extends IntentService {

    public final static String ACTION_DETECT_ACTIVITIES = "com.obrovio.action.DETECT_ACTIVITIES";
    public static final String EXTRA_ACTIVITIES = "activities";

    static final String TAG = "DetectedActivitiesIntentService";

    public DetectedActivitiesIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

        // Get the list of the probable activities associated with the current state of the
        // device. Each activity is associated with a confidence level, which is an int between
        // 0 and 100.
        ArrayList<DetectedActivity> detectedActivities = (ArrayList) result.getProbableActivities();

        Intent localIntent = new Intent(ACTION_DETECT_ACTIVITIES);
        localIntent.putExtra(EXTRA_ACTIVITIES, detectedActivities);
        // A local broadcast only reaches receivers registered with LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
