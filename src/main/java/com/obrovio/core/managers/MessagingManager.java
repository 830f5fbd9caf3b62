package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.utils.serializer.Serializer.SerializedNode;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.ServiceInfo;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Mensajería entre usuarios con el servicio wsMessaging (SendMessage, GetMessages) y las bandejas
 * del dispositivo. Como ServiceManager, usa la sesión global y repite la llamada una vez tras un
 * nuevo login si el servidor rechaza el token.
 */
public class MessagingManager {

    static final String MESSAGING_SERVICE = "wsMessaging";

    private interface MessagingCall<T> {
        T call(WebServiceManager.Service service, SecurityToken token) throws SoapException, IOException;
    }

    /**
     * Guarda el mensaje en la bandeja de enviados y lo manda al servidor, que lo deja en la bandeja
     * box del destinatario. Si el envío falla, el mensaje queda en enviados y se lanza el error.
     */
    public static void sendMessage(final Message message, final MessagingConnector.BoxType box) throws SoapException, IOException, TokenException {
        Global.getDatabaseManager().insertMessage(message, MessagingConnector.BoxType.SENT);

        boolean sent = execute(new MessagingCall<Boolean>() {
            @Override
            public Boolean call(WebServiceManager.Service service, SecurityToken token) throws SoapException, IOException {
                EnvelopeRequest request = service.newRequest("SendMessage", token);
                request.addObject("message", message);
                request.addParam("box", box.name());

                SerializedNode result = service.call(request, "SendMessage");
                return result != null && Boolean.parseBoolean(result.value);
            }
        });

        if (!sent)
            throw new IOException("El servidor no aceptó el mensaje");
    }

    /**
     * Baja del servidor los mensajes nuevos de la bandeja box del usuario y los guarda en esa
     * bandeja (pendientes de leer). Devuelve los mensajes bajados, del más antiguo al más nuevo.
     */
    public static ArrayList<Message> receiveMessages(Context context, final MessagingConnector.BoxType box) throws SoapException, IOException, TokenException {
        ArrayList<Message> messages = execute(new MessagingCall<ArrayList<Message>>() {
            @Override
            public ArrayList<Message> call(WebServiceManager.Service service, SecurityToken token) throws SoapException, IOException {
                EnvelopeRequest request = service.newRequest("GetMessages", token);
                request.addParam("box", box.name());

                ArrayList<Message> list = new ArrayList<Message>();
                SerializedNode result = service.call(request, "GetMessages");
                if (result != null && result.list != null) {
                    for (SerializedNode node : result.list) {
                        Message message = new Message();
                        message.deserialize(node.list);
                        list.add(message);
                    }
                }
                return list;
            }
        });

        DatabaseManager database = Global.getDatabaseManager(context);
        for (Message message : messages)
            database.insertMessage(message, box);

        AMPLogManager.info("Mensajería - Mensajes recibidos: " + messages.size());
        return messages;
    }

    private static <T> T execute(MessagingCall<T> messagingCall) throws SoapException, IOException, TokenException {
        try {
            return messagingCall.call(getService(), Global._Token);
        } catch (SoapException ex) {
            if (!Global.checkTokenFailed(ex))
                throw ex;

            AMPLogManager.info("Token caducado: nuevo login");
            if (Global._Credentials == null)
                throw new TokenException();
            Global._Token = ServiceManager.doLogin(Global._Credentials);
            return messagingCall.call(getService(), Global._Token);
        }
    }

    private static WebServiceManager.Service getService() throws IOException {
        if (Global._Services != null) {
            for (ServiceInfo info : Global._Services) {
                if (MESSAGING_SERVICE.equals(info.getName()))
                    return new WebServiceManager.Service(info);
            }
        }
        throw new IOException("Servicio no disponible: " + MESSAGING_SERVICE);
    }
}
