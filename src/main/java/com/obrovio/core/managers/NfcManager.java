/*
 * Turns the extras of an NFC discovery intent into one JSONObject with three keys: the tag id, the
 * tag's technology list and every NDEF record. Each part falls back to an empty value when its
 * extra is absent. toHex is the only conversion for byte arrays, so a null array becomes an empty
 * string rather than a JSON null.
 */
package com.obrovio.core.managers;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;

import com.obrovio.core.util.cryptographer.util.ByteArrayToString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Datos de la etiqueta NFC de un intent NDEF/TECH/TAG_DISCOVERED, para el evento JS 'nfcReceived':
 * {"id": hex, "techTypes": [...], "ndefMessage": [{"tnf", "type", "id", "payload"}, ...]}.
 * Los bytes se dan en hexadecimal; "type" es el texto ASCII del tipo del registro.
 */
public class NfcManager {

    /**
     * Returns the JSONObject typed as Object. On a JSONException the error is logged and the
     * object comes back holding only the keys put before the failure.
     */
    public static Object getNfcData(Intent intent) {
        JSONObject data = new JSONObject();
        try {
            // The id extra wins, and tag.getId() is read only when the intent carries no id. With
            // neither, "id" becomes an empty string.
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            if (id == null && tag != null) {
                id = tag.getId();
            }
            data.put("id", toHex(id));

            JSONArray techTypes = new JSONArray();
            // Without a tag, "techTypes" is still written, as an empty array.
            if (tag != null) {
                for (String tech : tag.getTechList()) {
                    techTypes.put(tech);
                }
            }
            data.put("techTypes", techTypes);

            JSONArray records = new JSONArray();
            // Records of all messages are flattened into one array in message order, so the output
            // does not show where one message ends. With no NDEF extra the array stays empty.
            Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (messages != null) {
                for (Parcelable message : messages) {
                    for (NdefRecord record : ((NdefMessage) message).getRecords()) {
                        JSONObject json = new JSONObject();
                        json.put("tnf", record.getTnf());
                        json.put("type", new String(record.getType(), StandardCharsets.US_ASCII));
                        json.put("id", toHex(record.getId()));
                        json.put("payload", toHex(record.getPayload()));
                        records.put(json);
                    }
                }
            }
            data.put("ndefMessage", records);
        } catch (JSONException ex) {
            AMPLogManager.error("NFC - " + ex.getMessage());
        }
        return data;
    }

    private static String toHex(byte[] bytes) {
        return bytes != null ? ByteArrayToString.get(bytes) : "";
    }
}
