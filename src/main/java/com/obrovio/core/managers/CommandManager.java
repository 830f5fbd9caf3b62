package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.globals.Global;
import com.obrovio.data.services.messages.Message;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;

import java.util.ArrayList;

/**
 * Órdenes que llegan por notificaciones push (el JSON de "cmds": {"code": ..., "parameters": [...]})
 * y lo que implica cada código.
 */
public class CommandManager {

    public static class CommandCodes {
        // Hay mensajes nuevos en la bandeja de entrada: se bajan y se avisa con una notificación
        public static final String INBOX_UPDATE = "INBOX_UPDATE";
        // Aviso simple: se muestra el texto en una notificación
        public static final String SIMPLE_PLUSH = "SIMPLE_PLUSH";
    }

    public class Command {

        private String code;
        private String[] parameters;

        public Command(String code, String[] parameters) {
            this.code = code;
            this.parameters = parameters;
        }

        public String getCode() {
            return code;
        }

        public void setParameters(String[] parameters) {
            this.parameters = parameters;
        }

        /**
         * Primer parámetro (el texto "alert" del push), o null.
         */
        String getText() {
            return parameters != null && parameters.length > 0 ? parameters[0] : null;
        }
    }

    public static void dispatchCommand(Context context, Command command) {
        if (CommandCodes.INBOX_UPDATE.equals(command.getCode())) {
            inboxUpdate(context, command.getText());
        } else if (CommandCodes.SIMPLE_PLUSH.equals(command.getCode())) {
            StatusBarNotificationManager.showNoticeNotification(context, command.getText());
        } else {
            AMPLogManager.warn("[Push] Comando desconocido: " + command.getCode());
        }
    }

    /**
     * Con sesión se bajan los mensajes nuevos y la notificación abre la mensajería; sin sesión la
     * notificación abre la aplicación. Sin texto en el push, el texto es el del último mensaje.
     */
    private static void inboxUpdate(Context context, String text) {
        if (Global._Credentials == null) {
            StatusBarNotificationManager.showNotificationOpenMain(context, text);
            return;
        }

        try {
            ArrayList<Message> messages = MessagingManager.receiveMessages(context, MessagingConnector.BoxType.INBOX);
            if ((text == null || text.length() == 0) && messages.size() > 0) {
                Message last = messages.get(messages.size() - 1);
                text = last.getSource() + " - " + last.getSubject();
            }
        } catch (Exception e) {
            AMPLogManager.warn("[Push] No se pudieron bajar los mensajes: " + ServiceManager.checkException(e));
        }

        StatusBarNotificationManager.showNotificationOpenMessaging(context, text);
    }
}
