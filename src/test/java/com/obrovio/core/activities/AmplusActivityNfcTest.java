/*
 * Checks that an NFC tag delivered to AmplusActivity reaches its page. The activity gets an
 * NDEF_DISCOVERED intent carrying a mock tag, its id and one text record. The web view's last
 * loaded URL must then be a javascript call that fires the nfcReceived document event with a JSON
 * object describing the tag.
 */
package com.obrovio.core.activities;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import com.obrovio.core.MainActivityTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainActivityTest.GrantedApplication.class)
public class AmplusActivityNfcTest {

    /**
     * Matched literally, including the space before the comma.
     */
    private static final String PREFIX = "javascript:cordova.fireDocumentEvent('nfcReceived' ,";

    @Test
    public void ndefTagReachesWebView() throws Exception {
        ActivityController<AmplusActivity> controller = Robolectric.buildActivity(AmplusActivity.class).setup();
        // Marks the start page loaded before the tag arrives, so the last loaded URL read below
        // comes from the tag.
        AmplusActivityTest.pageLoaded(controller.get());

        // A tag with the NDEF technology (TagTechnology.NDEF = 6) holding the text record "hola"
        byte[] id = {0x04, (byte) 0xA2, 0x3B, 0x7F};
        // Arguments: the id, one technology with its empty extras, and 0 as the service handle.
        Tag tag = Tag.createMockTag(id, new int[]{6}, new Bundle[]{new Bundle()}, 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, id);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("es", "hola"))});
        // Delivers the intent to the running activity as onNewIntent; the idle then runs the
        // main-looper work before the URL is read.
        controller.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        String url = shadowOf(AmplusActivityTest.webView(controller.get())).getLastLoadedUrl();
        assertTrue(url, url.startsWith(PREFIX) && url.endsWith(");"));
        // The JSON sits between the prefix and the closing ");", which is two characters.
        JSONObject data = new JSONObject(url.substring(PREFIX.length(), url.length() - 2));
        // Each id byte becomes two lowercase hex digits: 0x04, 0xA2, 0x3B, 0x7F give "04a23b7f".
        assertEquals("04a23b7f", data.getString("id"));
        assertEquals("android.nfc.tech.Ndef", data.getJSONArray("techTypes").getString(0));
        JSONObject record = data.getJSONArray("ndefMessage").getJSONObject(0);
        // createTextRecord makes a well-known record of type "T".
        assertEquals(NdefRecord.TNF_WELL_KNOWN, record.getInt("tnf"));
        assertEquals("T", record.getString("type"));
        // status byte (length of "es"), "es", "hola"
        assertEquals("026573686f6c61", record.getString("payload"));
    }
}
