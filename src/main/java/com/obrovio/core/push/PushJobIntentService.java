package com.obrovio.core.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.obrovio.core.managers.CommandManager;
import com.obrovio.utils.serializer.JsonHelper;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Turns a push message's data payload into a CommandManager command and dispatches it. Subclasses
 * can change the handling by overriding onCommandReceived.
 */
public class PushJobIntentService extends JobIntentService {

    private static final String EXTRA_REMOTE_MESSAGE = "remoteMessage";

    /**
     * JobIntentService expects one job id per service class, so both enqueueWork overloads pass
     * this same value.
     */
    static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, RemoteMessage remoteMessage) {
        enqueueWork(context, PushJobIntentService.class, JOB_ID, getIntent(remoteMessage));
    }

    /**
     * Lets a subclass be scheduled in place of this class while keeping the shared job id.
     */
    public static void enqueueWork(Context context, Class custPushJobIntentService, RemoteMessage remoteMessage) {
        enqueueWork(context, custPushJobIntentService, JOB_ID, getIntent(remoteMessage));
    }

    private static Intent getIntent(RemoteMessage remoteMessage) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_REMOTE_MESSAGE, remoteMessage);
        return intent;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        Bundle bundle = intent.getExtras();

        if (bundle != null) {

            RemoteMessage remoteMessage = bundle.getParcelable(EXTRA_REMOTE_MESSAGE);
            processMessage(remoteMessage);
        }
    }

    private void processMessage(RemoteMessage remoteMessage) {

        if (remoteMessage != null) {

            Map<String, String> data = remoteMessage.getData();
            String alert = data.get(PushParams.Message);
            String commandMessage = data.get(PushParams.Commands);

            CommandManager.Command command = JsonHelper.fromJson(commandMessage, CommandManager.Command.class);

            // If no command could be read from the "cmds" entry, the message is treated as an
            // inbox update.
            if (command == null)
                command = (new CommandManager()).new Command(CommandManager.CommandCodes.INBOX_UPDATE, new String[]{""});

            // For these two codes the parameters become the "alert" text. That text is null when
            // the payload has no "alert" key.
            if (command.getCode().equals(CommandManager.CommandCodes.SIMPLE_PLUSH) || command.getCode().equals(CommandManager.CommandCodes.INBOX_UPDATE))
                command.setParameters(new String[]{alert});

            onCommandReceived(getApplicationContext(), command);
        }
    }

    /**
     * Override point. By default the command goes straight to CommandManager.
     */
    protected void onCommandReceived(Context context, CommandManager.Command command) {
        CommandManager.dispatchCommand(context, command);
    }

    private static class PushParams {

        public static String Message = "alert";
        public static String Commands = "cmds";
    }
}
