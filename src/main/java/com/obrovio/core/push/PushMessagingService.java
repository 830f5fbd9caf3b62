package com.obrovio.core.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Recibe los mensajes push de Firebase y los pasa a PushJobIntentService.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PushJobIntentService.enqueueWork(getApplicationContext(), remoteMessage);
    }
}
