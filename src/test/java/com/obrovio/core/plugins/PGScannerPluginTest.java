/*
 * Runs the PGScanner plugin's ScanCode action the way the page calls it, through PageHost, and
 * checks what comes back on the call's callback id. Without the camera permission, the plugin asks
 * for it and answers a denial with NO_RESULT. With the permission, the plugin starts the scan
 * intent. The test then drives CaptureActivity itself: it waits for the BarcodeView to get a
 * framing rect, signals surfaceChanged and feeds NV21 frames that hold a QR code until the scanner
 * finishes. Finally it hands the scanner's result back to Cordova. A cancel that reaches a
 * recreated host arrives instead as a resume event on CoreAndroid's message channel.
 */
package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.obrovio.zxing.CaptureActivity;

import org.apache.cordova.CoreAndroid;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/**
 * ScanCode as the page calls it (PGScanner through Cordova), with the scanner screen reading a QR
 * code from a frame of Robolectric's camera.
 */
@RunWith(RobolectricTestRunner.class)
public class PGScannerPluginTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own host activity, Cordova
     * interface and reply log.
     */
    private final PageHost mPage = new PageHost();

    @After
    public void tearDown() {
        // addCameraInfo registers camera info in ShadowCamera's static state, so it is cleared
        // after each test to keep it out of the next one.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void cameraPermissionIsAskedAndDenialRepliesNoResult() throws Exception {
        // PageHost builds the callback id from the service name and a call counter, so this first
        // call gets "PGScanner1"; "pallet" goes in as the single argument.
        String id = mPage.exec("PGScanner", "ScanCode", "pallet");

        // No camera permission has been granted in this test, so the plugin must ask for it before
        // it starts anything.
        ShadowActivity.PermissionsRequest asked = shadowOf(mPage.activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
        // Nothing is replied while the permission request is still open.
        assertEquals(0, mPage.replies(id).size());

        // The answer goes back with the plugin's own request code, so CordovaInterfaceImpl can
        // route it to the plugin that asked.
        mPage.cordova.onRequestPermissionResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        // getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), mPage.reply(id).getStatus());
    }

    @Test
    public void theCodeInACameraFrameIsReplied() throws Exception {
        // With the permission already granted, the plugin skips the request and starts the scanner
        // at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registers a back-facing camera with id 0 and orientation 90, so the barcode library has
        // a camera it can open.
        ShadowCamera.addCameraInfo(0, back);
        // The scanner beeps on a read
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));

        String id = mPage.exec("PGScanner", "ScanCode", "pallet");
        // The request code 400 checked below must be used again when the result is handed back.
        ShadowActivity.IntentForResult started = mPage.nextStartedForResult();
        assertEquals("com.obrovio.zxing.SCAN", started.intent.getAction());
        assertEquals(400, started.requestCode);

        // setup creates, starts and resumes the scanner with the plugin's own intent, so the
        // intent's extras reach CaptureActivity.
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup();
        CaptureActivity scanner = controller.get();
        BarcodeView barcodeView = (BarcodeView) scanner.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_surface);
        // The preview's SurfaceView is the BarcodeView's first child.
        SurfaceView surface = (SurfaceView) barcodeView.getChildAt(0);

        // The camera opens and is configured on the library's camera thread; the surface is
        // created once the view has the preview size
        for (int i = 0; i < 200 && barcodeView.getFramingRect() == null; i++) {
            // The sleep lets the library's camera thread move on, and idleFor runs what it posted
            // to the main looper. The loop stops after at most 200 rounds, about 2 s of real time
            // and 4 s of looper time.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Robolectric's SurfaceView has no real surface; its fake holder lets the test call the
        // holder callbacks by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        // Uses the view's laid-out size as the surface size, so the preview can start.
        holder.emitSurfaceChanged(0, surface.getWidth(), surface.getHeight());

        Camera camera = camera(barcodeView);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is built at the camera's preview size, so its length of width*height*3/2
        // matches what the preview callback expects.
        byte[] frame = frame("7790001234567", size.width, size.height);
        // Each round sends the same frame to the preview callback, lets the decode thread run,
        // then idles the main looper so a decoded result can finish the activity. There are at
        // most 300 rounds.
        for (int i = 0; i < 300 && !scanner.isFinishing(); i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Fails when no frame was decoded within the rounds.
        assertTrue(scanner.isFinishing());
        // Passes on the result code and intent the scanner set before finishing, under request
        // code 400.
        mPage.returnResult(scanner, 400);
        // Runs the rest of the scanner's lifecycle so it releases the camera.
        controller.pause().stop().destroy();

        PluginResult reply = mPage.reply(id);
        assertEquals(PluginResult.Status.OK.ordinal(), reply.getStatus());
        JSONObject code = new JSONObject(reply.getMessage());
        assertEquals("7790001234567", code.getString("barcodeNum"));
        // target is the argument given to exec, passed back with the code.
        assertEquals("pallet", code.getString("target"));
    }

    @Test
    public void aScanCancelledAfterTheHostWasRecreatedRepliesAnEmptyCodeWithItsTarget() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        mPage.exec("PGScanner", "ScanCode", "pallet");
        Bundle saved = new Bundle();
        // CordovaInterfaceImpl writes the pending request for the plugin into the bundle.
        mPage.cordova.onSaveInstanceState(saved);

        // A new host activity with the saved state; the page listens on Cordova's channel
        PageHost recreated = new PageHost();
        // mPluginManager is private, so reflection is used to register CoreAndroid on the
        // recreated host.
        Field manager = PageHost.class.getDeclaredField("mPluginManager");
        manager.setAccessible(true);
        ((PluginManager) manager.get(recreated)).addService(CoreAndroid.PLUGIN_NAME, "org.apache.cordova.CoreAndroid");
        // The returned callback id is the channel that the resume event will be sent on.
        String channel = recreated.exec(CoreAndroid.PLUGIN_NAME, "messageChannel", null);
        // Restoring gives the recreated host the saved scan request, so the result below is
        // matched to PGScanner even though this host never called it.
        recreated.cordova.restoreInstanceState(saved);

        // A cancel with no intent, as when the user leaves the scanner.
        recreated.cordova.onActivityResult(400, Activity.RESULT_CANCELED, null);

        // The resume event carries the event and the plugin's result
        PluginResult resume = recreated.reply(channel);
        // The multipart reply holds the event in part 0 and the plugin's result in part 1.
        JSONObject event = new JSONObject(resume.getMultipartMessage(0).getMessage());
        assertEquals("PGScanner", event.getJSONObject("pendingResult").getString("pluginServiceName"));
        JSONObject code = new JSONObject(resume.getMultipartMessage(1).getMessage());
        // A cancelled scan gives an empty barcodeNum but keeps the target.
        assertEquals("", code.getString("barcodeNum"));
        assertEquals("pallet", code.getString("target"));
    }

    /**
     * The Camera is reached through the library's camera instance: its private cameraManager field
     * holds the manager that owns the android Camera. The shadow of that Camera is needed to call
     * the preview callback.
     */
    private static Camera camera(BarcodeView view) throws Exception {
        Object instance = view.getCameraInstance();
        Field manager = instance.getClass().getDeclaredField("cameraManager");
        manager.setAccessible(true);
        return ((com.journeyapps.barcodescanner.camera.CameraManager) manager.get(instance)).getCamera();
    }

    /**
     * An NV21 frame: white, with the QR code of text in the middle.
     */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // NV21 has width*height luma bytes followed by width*height/2 interleaved chroma bytes;
        // for 640x480 that is 307200 + 153600 = 460800.
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 0xFF);
        // Sets chroma to 0x80, so the frame has no colour.
        Arrays.fill(data, width * height, data.length, (byte) 0x80);
        // The QR square's side is half the smaller dimension, for example 240 for 640x480.
        int side = Math.min(width, height) / 2;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // Centres the square: for 640x480 with side 240, left is 200 and top is 120.
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        // Only luma is written, with 0 for each dark module of the QR code, which gives black on
        // white.
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                if (qr.get(x, y))
                    data[(top + y) * width + left + x] = 0;
        return data;
    }
}
