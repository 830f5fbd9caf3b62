package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.data.services.messages.Message;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Mensajería entre usuarios con el servicio wsMessaging (SendMessage, GetMessages) y las bandejas
 * del dispositivo. Las llamadas van por ServiceManager (sesión global, nuevo login si el servidor
 * rechaza el token).
 */
public class MessagingManager {

    /**
     * Guarda el mensaje en la bandeja de enviados y lo manda al servidor, que lo deja en la bandeja
     * box del destinatario. Si el envío falla, el mensaje queda en enviados y se lanza el error.
     */
    public static void sendMessage(Message message, MessagingConnector.BoxType box) throws SoapException, IOException, TokenException {
        Global.getDatabaseManager().insertMessage(message, MessagingConnector.BoxType.SENT);

        if (!ServiceManager.sendMessage(message, box))
            throw new IOException("El servidor no aceptó el mensaje");
    }

    /**
     * Baja del servidor los mensajes nuevos de la bandeja box del usuario y los guarda en esa
     * bandeja (pendientes de leer). Devuelve los mensajes bajados, del más antiguo al más nuevo.
     */
    public static ArrayList<Message> receiveMessages(Context context, MessagingConnector.BoxType box) throws SoapException, IOException, TokenException {
        ArrayList<Message> messages = ServiceManager.getMessages(box);

        DatabaseManager database = Global.getDatabaseManager(context);
        for (Message message : messages)
            database.insertMessage(message, box);

        AMPLogManager.info("Mensajería - Mensajes recibidos: " + messages.size());
        return messages;
    }
}
