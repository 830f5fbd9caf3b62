/*
 * Handles two JavaScript actions: sending a text message to one or more users named by login, and
 * reporting how many inbox messages are still pending. execute only dispatches, and each action
 * then runs on the Cordova thread pool and answers through the CallbackContext it was given. For a
 * send, the JSON argument is parsed and validated. Each recipient is then looked up in a user
 * list, fetched from the service or else from the local database, before a Message is built and
 * handed to MessagingManager. Failures come back as an ERROR result carrying a JSON array of
 * errorCode/errorMessage objects.
 */
package com.obrovio.core.plugins;

import android.util.Log;

import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.MessagingManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.JsonHelper;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGMessagingPlugin extends BasePlugin {

    private String TAG = "PGMessaging";

    /**
     * The value field, not the constant's name, is what JavaScript receives as errorCode through
     * generateError.
     */
    enum MessagingError {
        MissingUser(100),
        MissingSubject(101),
        MissingBody(102),
        UserNotFound(103),
        UnableToSend(104),
        SentBoxStored(105),
        UsersNotAvailable(106);
        private int value;

        private MessagingError(int value) {
            this.value = value;
        }
    }

    /**
     * Refilled by downloadUsersList on every send and searched by getUser; shared by all calls to
     * this plugin instance.
     */
    ArrayList<UserContract> mUsersList;
    /**
     * The sender, set by the SendMessage worker before sendMessages runs; getUser and
     * compoundMessage both read it, so neither may run before it is set.
     */
    UserContract mCurrentUser;

    @Override
    public synchronized boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        this.callbackContext = callbackContext;
        Log.d("Plugin", action);

        try {

            if (action.equals("SendMessage")) {
                // Envía un mensaje a otro usuario.
                this.sendMessage(action, args, callbackContext);
                return true;
            } else if (action.equals("GetPendingMessagesCount")) {
                // Obtiene la cantidad de mensajes pendientes de leer.
                this.getPendingMessagesCount(action, args, callbackContext);
                return true;
            }

        } catch (Exception ex) {
            error(callbackContext, action, ex);
        }

        return false;
    }

    private void sendMessage(final String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {

            public void run() {

                if (args.length() > 0) {
                    try {
                        // args[0] is a JSON string such as
                        // {"to":["user1"],"subject":"s","body":"b"}, mapped onto SendMessageParams
                        // by JsonHelper.
                        SendMessageParams sendMessageParams = JsonHelper.fromJson(args.getString(0), SendMessageParams.class);

                        if (checkIfCorrectSendMessageParams(callbackContext, sendMessageParams)) {
                            mCurrentUser = Global.getCurrentUser();
                            sendMessages(callbackContext, sendMessageParams);
                        }
                    } catch (Exception e) {
                        error(callbackContext, action, e);
                    }
                } else {
                    // With no argument at all, the insufficient-parameters answer is sent instead
                    // of a validation array.
                    sendInsuficientParams(callbackContext);
                }
            }
        });
    }

    private void getPendingMessagesCount(final String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    getPendingMessagesCount(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });

    }

    class SendMessageParams {

        private String[] to;
        private String subject;
        private String body;

        public SendMessageParams(String[] to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }

        public String[] getTo() {
            return to;
        }

        public void setTo(String[] to) {
            this.to = to;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }
    }


    class PendingMessagesCountResponse {
        int count;

        public PendingMessagesCountResponse(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }


    /*
     * PRIVATE METHODS
     */

    private boolean checkIfCorrectSendMessageParams(CallbackContext callbackContext, SendMessageParams sendMessageParams) throws JSONException {

        // All three checks run, so one answer can report several problems: an empty subject and a
        // null body give entries 101 and 102, in that order. On false the ERROR result has already
        // been sent, so the caller must send nothing more.
        JSONArray errors = new JSONArray();

        if (sendMessageParams.getTo() == null || sendMessageParams.getTo().length == 0)
            errors.put(generateError(MessagingError.MissingUser, "Falta indicar usuarios de destino"));

        if (sendMessageParams.getSubject() == null || sendMessageParams.getSubject().length() == 0)
            errors.put(generateError(MessagingError.MissingSubject, "Falta el asunto del mensaje"));

        if (sendMessageParams.getBody() == null || sendMessageParams.getBody().length() == 0)
            errors.put(generateError(MessagingError.MissingBody, "Falta el contenido del mensaje"));

        if (errors.length() > 0) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errors);
            callbackContext.sendPluginResult(pluginResult);
            return false;
        }

        return true;
    }

    private void sendMessages(CallbackContext callbackContext, SendMessageParams sendMessageParams) throws JSONException {

        String[] to = sendMessageParams.getTo();
        JSONArray errors = new JSONArray();

        if (to != null && to.length > 0) {
            // Se valida que los usuarios de destino existan.

            try {
                // An exception escapes here only if the local-database fallback also fails.
                downloadUsersList();
            } catch (Exception e) {
                // No se pudo obtener la lista de usuarios.
                errors.put(0, generateError(MessagingError.UsersNotAvailable, "No se pudo obtener la lista de usuarios"));

                // Stops without sending anything when no user list could be obtained.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errors);
                callbackContext.sendPluginResult(pluginResult);

                return;
            }

            ArrayList<String> usersNotFound = new ArrayList<>();

            // Posiciones en el array de errores del error de usuario no encontrado y del error de envío.
            int userNotFoundPos = 0, sendErrorPos = 0;

            // The first kind of error to occur takes slot 0 and the other kind takes slot 1. For
            // example, if the first recipient's send fails, userNotFoundPos becomes 1 and the send
            // error goes to 0, so a later unknown login goes to 1. JSONArray.put(index, value)
            // replaces the entry at that index, so only the last error of each kind is kept.
            for (String aTo : to) {
                // Null means the login is unknown or is the sender's own login, so messaging
                // oneself is reported as UserNotFound.
                UserContract user = getUser(aTo);

                if (user != null) {
                    // El usuario de destino existe.
                    try {
                        // A failure here does not stop the remaining recipients from being sent
                        // to.
                        sendMessage(user, sendMessageParams.getSubject(), sendMessageParams.getBody());
                    } catch (Exception e) {
                        if (errors.length() == 0)
                            userNotFoundPos = 1;
                        errors.put(sendErrorPos, generateError(MessagingError.SentBoxStored, e.getMessage()));
                    }

                } else {
                    // El usuario de destino no existe.
                    usersNotFound.add(aTo);

                    if (errors.length() == 0)
                        sendErrorPos = 1;
                    errors.put(userNotFoundPos, generateError(MessagingError.UserNotFound, "Usuario no encontrado"));
                }
            }


            // se retornan usuarios que no existen.
            if (errors.length() == 0) {
                // Success carries no payload and is sent only when every recipient was found and
                // every send succeeded.
                callbackContext.success();
                return;
            } else if (usersNotFound.size() > 0) {
                String[] arr = new String[usersNotFound.size()];
                usersNotFound.toArray(arr);

                try {
                    // Every unknown login is attached to the UserNotFound slot as "userTo".
                    errors.getJSONObject(userNotFoundPos).put("userTo", getJsonArray(arr));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else {
            // El usuario de destino no existe.
            errors.put(0, generateError(MessagingError.UserNotFound, "Usuario no encontrado"));
            errors.getJSONObject(0).put("userTo", getJsonArray(to));
        }

        // When only sends failed, the ERROR carries no userTo list, even though other recipients
        // may already have been sent their messages.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errors);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void sendMessage(UserContract userTo, String subject, String body) throws Exception {

        // Any exception from building or storing the message propagates to the loop in
        // sendMessages, which reports it as SentBoxStored.
        Message message = compoundMessage(userTo, subject, body);

        MessagingManager.sendMessage(message, MessagingConnector.BoxType.INBOX);
    }

    private void downloadUsersList() throws Exception {

        // The service list is tried first and written back to the database on success. If either
        // of those steps throws, the list is read from the database instead.
        DatabaseManager databaseManager = Global.getDatabaseManager();

        try {
            this.mUsersList = ServiceManager.getClientUsers();
            // Hay conectividad, por lo tanto se vuelve a insertar la lista de usuarios en la base de datos.
            databaseManager.insertUsers(mUsersList);

        } catch (Exception e) {
            // Ocurrió un error, se recupera desde la base local.
            this.mUsersList = databaseManager.getUserList();
        }
    }

    private UserContract getUser(String to) {

        // With a null or empty list, every recipient is treated as not found.
        if (this.mUsersList != null && this.mUsersList.size() > 0) {

            for (UserContract user : this.mUsersList) {
                // The comparison ignores case, so "User1" matches "user1".
                if (user.getLogin().toLowerCase().equals(to.toLowerCase())
                        && !user.getLogin().toLowerCase().equals(mCurrentUser.getLogin().toLowerCase())) {
                    return user;
                }
            }
        }

        return null;
    }

    // Arma el objeto Message
    private Message compoundMessage(UserContract userTo, String subject, String body) {

        // The id comes from the current time in milliseconds, and msgId is always 1.
        Message message = new Message();
        message.setId(System.currentTimeMillis());
        message.setBody(body);
        message.setDestination(userTo.getCompoundUser());
        message.setMimeType("text/plain");
        message.setClient(userTo.getClient());
        message.setMsgId(1L);
        message.setSource(mCurrentUser.getCompoundUser());
        message.setSubject(subject);
        message.setType(Message.MessageType.Text);
        message.setTimestamp(DateTime.getAMPlusDateTime());

        return message;
    }

    private void getPendingMessagesCount(CallbackContext callbackContext) throws JSONException {

        // Obtiene la cantidad de mensajes que no fueron bajados a la terminal, por lo tanto aún están pendientes de ser leídos.
        int notDownloadedMessagesCount = Global.getDatabaseManager(this.getActivity().getApplicationContext()).getNotDownloadedMessagesCountByBoxType(MessagingConnector.BoxType.INBOX);

        // The count is wrapped in a response object and serialized by getJsonObject, so JavaScript
        // receives an object rather than a bare number.
        PendingMessagesCountResponse pendingMessagesCountResponse = new PendingMessagesCountResponse(notDownloadedMessagesCount);
        JSONObject jsonObject = getJsonObject(pendingMessagesCountResponse);

        callbackContext.success(jsonObject);
    }

    // Genera un error en el formato esperable por el plugin.
    private JSONObject generateError(MessagingError messagingError, String errorMessage) {

        JSONObject error = new JSONObject();

        // A JSONException is ignored, so this never throws and may return a partly filled object.
        // With org.json, a null errorMessage (for example from an exception without a message)
        // removes that key.
        try {
            error.put("errorCode", messagingError.value);
            error.put("errorMessage", errorMessage);
        } catch (JSONException ignored) {
        }

        return error;
    }
}
