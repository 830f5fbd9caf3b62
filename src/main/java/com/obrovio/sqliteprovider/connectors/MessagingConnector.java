package com.obrovio.sqliteprovider.connectors;

import android.content.ContentValues;
import android.database.Cursor;

import com.obrovio.data.services.messages.Message;

import java.util.ArrayList;

/**
 * Messages kept on the device, by box.
 */
public class MessagingConnector extends BaseConnector {

    public enum BoxType {
        INBOX, SENT
    }

    static final String MESSAGES = "_Messages";
    // Not created by this version; emptied only when present.
    static final String MESSAGE_CATEGORIES = "_Message_Categories";

    public MessagingConnector(String key) {
        super(key);
    }

    /**
     * A message is known by its id and destination within its box (a message sent to two users is
     * two rows); [Downloaded] stays 0 until the inbox screen has shown it.
     */
    public void createTables() {
        mDb.execSQL("CREATE TABLE IF NOT EXISTS [" + MESSAGES + "] ([Id] INTEGER NOT NULL, [Box] TEXT NOT NULL, "
                + "[MsgId] INTEGER, [Client] INTEGER, [Source] TEXT, [Destination] TEXT, [Subject] TEXT, [Body] TEXT, "
                + "[MimeType] TEXT, [Type] TEXT, [Timestamp] TEXT, [Downloaded] INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY ([Id], [Box], [Destination]))");
    }

    public int getNotDownloadedMessagesCountByBoxType(BoxType box) {
        Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM [" + MESSAGES + "] WHERE [Box] = ? AND [Downloaded] = 0",
                new String[]{box.name()});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * The messages of the box, newest first.
     */
    public ArrayList<Message> getMessagesByBoxType(BoxType box) {
        ArrayList<Message> messages = new ArrayList<Message>();
        Cursor cursor = mDb.rawQuery("SELECT [Id], [MsgId], [Client], [Source], [Destination], [Subject], [Body], "
                + "[MimeType], [Type], [Timestamp] FROM [" + MESSAGES + "] WHERE [Box] = ? ORDER BY [Id] DESC",
                new String[]{box.name()});
        while (cursor.moveToNext()) {
            Message message = new Message();
            message.setId(cursor.getLong(0));
            message.setMsgId(cursor.getLong(1));
            message.setClient(cursor.getInt(2));
            message.setSource(cursor.getString(3));
            message.setDestination(cursor.getString(4));
            message.setSubject(cursor.getString(5));
            message.setBody(cursor.getString(6));
            message.setMimeType(cursor.getString(7));
            message.setType((Message.MessageType) getEnum(cursor.getString(8), Message.MessageType.class, null));
            message.setTimestamp(cursor.getString(9));
            messages.add(message);
        }
        cursor.close();
        return messages;
    }

    /**
     * The messages of the box, as shown on the inbox screen, count as downloaded from then on.
     */
    public void setMessagesDownloaded(ArrayList<Message> messages, BoxType box) {
        for (Message message : messages)
            mDb.execSQL("UPDATE [" + MESSAGES + "] SET [Downloaded] = 1 WHERE [Id] = ? AND [Box] = ? AND [Destination] = ?",
                    new Object[]{message.getId(), box.name(), message.getDestination()});
    }

    /**
     * Keeps the message in the box; a message already there with the same id is replaced.
     */
    public void insertMessage(Message message, BoxType box) {
        ContentValues values = new ContentValues();
        values.put("Id", message.getId());
        values.put("Box", box.name());
        values.put("MsgId", message.getMsgId());
        values.put("Client", message.getClient());
        values.put("Source", message.getSource());
        values.put("Destination", message.getDestination());
        values.put("Subject", message.getSubject());
        values.put("Body", message.getBody());
        values.put("MimeType", message.getMimeType());
        values.put("Type", message.getType() != null ? message.getType().name() : null);
        values.put("Timestamp", message.getTimestamp());
        mDb.replaceOrThrow(MESSAGES, null, values);
    }

    public void deleteMessages() {
        mDb.delete(MESSAGES, null, null);
    }

    public void deleteMessageCategories() {
        if (checkIfTableExists(MESSAGE_CATEGORIES)) {
            mDb.delete(MESSAGE_CATEGORIES, null, null);
        }
    }
}
