/*
 * Shows the inbox messages stored on the device in a two-line list. When opened with the "synchro"
 * extra while credentials exist, it also fetches new inbox messages from the server on a
 * background thread, then reloads the list on the UI thread. loadMessages reads the inbox through
 * the database manager, sets a new adapter and passes the shown messages to setMessagesDownloaded.
 * It runs once in onCreate and again after each sync.
 */
package com.obrovio.core.activities.messaging;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.MessagingManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.data.services.messages.Message;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;

import java.util.ArrayList;

/**
 * Bandeja de entrada: lista los mensajes guardados en el dispositivo (origen y asunto, y el texto).
 * Con el extra "synchro" (la notificación de mensajes nuevos) se bajan además los mensajes nuevos
 * del servidor y se vuelve a cargar la lista.
 */
public class MessagingActivity extends Activity {

    /**
     * The ListView created in code is the whole content view; each loadMessages call replaces its
     * adapter.
     */
    ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListView = new ListView(this);
        setContentView(mListView);

        // Stored messages are listed before any sync starts, so the screen is filled at once.
        loadMessages();

        // The server sync runs only with the extra set and credentials present; otherwise only the
        // local list is shown.
        if (getIntent().getBooleanExtra("synchro", false) && Global._Credentials != null)
            synchronize();
    }

    private void synchronize() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MessagingManager.receiveMessages(getApplicationContext(), MessagingConnector.BoxType.INBOX);
                } catch (Exception e) {
                    AMPLogManager.warn("Mensajería - No se pudieron bajar los mensajes: " + ServiceManager.checkException(e));
                }
                // Adapter changes must happen on the UI thread, so the reload is posted there from
                // the worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadMessages();
                    }
                });
            }
        }).start();
    }

    private void loadMessages() {
        ArrayList<Message> messages = Global.getDatabaseManager(getApplicationContext())
                .getMessagesByBoxType(MessagingConnector.BoxType.INBOX);
        mListView.setAdapter(new MessageAdapter(messages));
        // The same list that was just handed to the adapter is passed on with the inbox box type.
        Global.getDatabaseManager(getApplicationContext()).setMessagesDownloaded(messages, MessagingConnector.BoxType.INBOX);
    }

    private class MessageAdapter extends ArrayAdapter<Message> {

        MessageAdapter(ArrayList<Message> messages) {
            super(MessagingActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates simple_list_item_2 and puts the item's toString in text1;
            // both lines are then overwritten, text1 with "source - subject" and text2 with the
            // body.
            View view = super.getView(position, convertView, parent);
            Message message = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(message.getSource() + " - " + message.getSubject());
            ((TextView) view.findViewById(android.R.id.text2)).setText(message.getBody());
            return view;
        }
    }
}
