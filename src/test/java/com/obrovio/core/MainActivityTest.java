/*
 * Robolectric tests of MainActivity, the launch screen. It asks for the phone permission and then
 * the storage permission, initialises the app, and then either starts AmplusActivity on the login
 * page or shows an error dialog and finishes. GrantedApplication starts the process with both
 * permissions, and NoAppCodeAssets alters the bundled settings. answerPermissionRequest plays the
 * user's answer back through the activity-result path Android uses, and waitForStartedActivity
 * pumps the main looper until the next activity starts.
 */
package com.obrovio.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Looper;

import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.activities.AmplusActivityTest;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The process starts with both permissions already granted, as on every launch after the first.
     */
    public static class GrantedApplication extends AmplusApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate so the application's own start-up already sees mounted
            // storage and both permissions.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(this).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            super.onCreate();
        }
    }

    /**
     * The app built with a settings file without appCode: assets/settings.json less that field.
     */
    @Implements(AssetManager.class)
    public static class NoAppCodeAssets extends ShadowArscAssetManager14 {
        @RealObject
        AssetManager mAssets;

        @Implementation
        protected InputStream open(String fileName) throws IOException {
            // The reflector's @Direct call reaches the real AssetManager.open, not this shadow
            // method, so the file is read without recursing back here.
            InputStream in = reflector(AssetsReflector.class, mAssets).open(fileName);
            if (!fileName.equals("settings.json")) {
                return in;
            }
            // Only settings.json is rewritten; a body that is not JSON surfaces as an IOException,
            // the type open declares.
            try {
                JSONObject settings = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
                settings.remove("appCode");
                return new ByteArrayInputStream(settings.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        }
    }

    @ForType(AssetManager.class)
    interface AssetsReflector {
        @Direct
        InputStream open(String fileName) throws IOException;
    }

    @Test
    @Config(application = GrantedApplication.class)
    public void launcherWithPermissionsGrantedOpensLoginScreen() throws Exception {
        // setup runs create, start and resume, so the launcher's permission check and asset copy
        // begin here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = waitForStartedActivity(main);
        assertEquals(AmplusActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The login page must be among the files copied out of the assets before the next activity
        // starts.
        assertTrue(new File(Path.getDataDir(), "lib/layout/screens/v2/loginscreen.html").exists());

        // The intent MainActivity started is replayed into a new AmplusActivity, as the system
        // would launch it.
        AmplusActivity amplus = Robolectric.buildActivity(AmplusActivity.class, next).setup().get();
        AmplusActivityTest.pageLoaded(amplus);
        assertTrue(Global.getLoginUrl().endsWith("/data/lib/layout/screens/v2/loginscreen.html"));
        // The web view's last load is the login URL itself, so the page shown is the one copied
        // into the data folder.
        assertEquals(Global.getLoginUrl(), shadowOf(AmplusActivityTest.webView(amplus)).getLastLoadedUrl());
    }

    @Test
    public void permissionsGrantedInSettingsWhileTheProcessRunsOpenLoginScreen() throws Exception {
        // The process started without them; the user then granted both in the system settings
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Unlike GrantedApplication, the grant comes after the application has started and before
        // MainActivity is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = waitForStartedActivity(main);
        assertEquals(AmplusActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deniedPhonePermissionShowsDialogAndCancelFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Only the phone permission is asked for first; storage waits until that request is
        // answered.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        // The user denies it; Android then asks the app to explain why it needs it.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        // With the rationale flag set, the denial leads to the explanation dialog checked below.
        answerPermissionRequest(main, PackageManager.PERMISSION_DENIED);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.denied_phone_permission_title), shadowOf(dialog).getTitle());
        // The negative button is the cancel choice; idling the looper runs the click's handling
        // before isFinishing is checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(shadows = NoAppCodeAssets.class)
    public void settingsWithoutAppCodeShowErrorAndFinish() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerPermissionRequest(main, PackageManager.PERMISSION_GRANTED);   // phone
        answerPermissionRequest(main, PackageManager.PERMISSION_GRANTED);   // storage, then the app initialises
        // Runs whatever the storage answer queued on the main looper, so the configuration error
        // dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error de configuración", shadowOf(dialog).getTitle());
        // Dismissing the dialog, without pressing a button, is enough to finish the activity.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    /**
     * The user answers the last permission request; the result comes back as Android delivers it.
     */
    private static void answerPermissionRequest(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant is recorded before the result is delivered, so a permission check made in
            // the callback agrees with the answer.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // One result per requested name, all the same: a request for two permissions answered
        // PERMISSION_DENIED gives {-1, -1}.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The "@android:requestPermissions:" who string is how Activity routes a result to
        // onRequestPermissionsResult, with the request's own code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }

    /**
     * Runs the main looper until the activity starts another one (the launcher starts it from a
     * worker thread once the assets are copied).
     */
    private static Intent waitForStartedActivity(MainActivity activity) throws InterruptedException {
        // Sixty seconds bounds the wait; past it next stays null and the caller's use of its
        // component fails.
        long deadline = System.currentTimeMillis() + 60000;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            // Idling on each pass runs what the worker thread has posted to the main thread; the
            // sleep gives that thread time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle runs what was queued along with the start, so checks such as isFinishing see
        // its effect.
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }
}
