/*
 * Runs the media plugin's jobs the way a page would and checks what each one hands back. Each test
 * sends an action and its JSON options through the PageHost's exec and keeps the returned call id.
 * It then plays the part of whatever the action started, which may be a system camera intent, the
 * custom camera, the picker or the recorder screen, and passes that screen's result back through
 * the Cordova interface. Finally it reads the PluginResult for that call id and checks its status,
 * its JSON fields, and the files and MediaStore rows it left behind. setUp gives every test the
 * same device, and single tests switch pieces off to reach the error paths.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovio.core.R;
import com.obrovio.core.globals.Path;
import com.obrovio.core.plugins.media.AudioCaptureActivity;
import com.obrovio.core.plugins.media.AudioManager;
import com.obrovio.core.plugins.media.FakeMediaProvider;
import com.obrovio.core.plugins.media.FilesFragment;
import com.obrovio.core.plugins.media.MediaActivity;
import com.obrovio.core.plugins.media.MediaHelper;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.gui.activities.GalleryFileActivity;
import com.obrovio.gui.camera.CameraActivity;
import com.obrovio.gui.video.CameraVideoActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PGMedia jobs as the page starts them (cordova.exec through PageHost), with the screens they
 * open driven under Robolectric and their results handed back through Cordova. Camera, recorder,
 * player and metadata are Robolectric's shadows; the files the camera or the microphone would
 * write are made by the tests; the MediaStore is FakeMediaProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class PGMediaPluginTest {

    /**
     * Robolectric's camera, except that a shot hands over the JPEG bytes of sJpeg.
     */
    @Implements(Camera.class)
    public static class ShadowJpegCamera extends ShadowCamera {
        /**
         * Static so a test can set the bytes before the camera screen creates its Camera and the
         * shadow behind it. Nothing resets it between tests, so each test using this shadow sets
         * it before the first shot.
         */
        static byte[] sJpeg;

        /**
         * Only the jpeg callback is called, and it gets a null Camera. The shutter and raw
         * callbacks are never called, so code that waits on them would wait forever here.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(sJpeg, null);
        }
    }

    /**
     * Robolectric's recorder, except that stop fails as it does when nothing was captured yet.
     */
    @Implements(MediaRecorder.class)
    public static class ShadowEmptyMediaRecorder extends ShadowMediaRecorder {
        /**
         * Every stop throws, whatever state the recorder is in. This lets a test check that the
         * recorder is still released and the screen returns to a state where recording can start
         * again.
         */
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed.");
        }
    }

    /**
     * Robolectric's camera without a flash: it lists no flash modes and refuses one, as such a
     * device does.
     */
    @Implements(Camera.class)
    public static class ShadowNoFlashCamera extends ShadowCamera {
        /**
         * Removing both keys makes getSupportedFlashModes and getFlashMode on the returned
         * parameters yield null, so the screen sees no flash support.
         */
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            parameters.remove("flash-mode-values");
            parameters.remove("flash-mode");
            return parameters;
        }

        /**
         * Any parameter set that still carries a flash mode is refused. Because getParameters
         * already strips the key, only code that puts a flash mode back itself reaches this
         * exception.
         */
        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            if (parameters.getFlashMode() != null)
                throw new RuntimeException("setParameters failed");
            super.setParameters(parameters);
        }
    }

    /**
     * The Robolectric application of the running test; preferences, permissions, features and the
     * content resolver are all set on it.
     */
    private Application mApp;
    /**
     * The page host every exec goes through. Started activities and replies are read back from it
     * by call id.
     */
    private PageHost mPage;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Path is set up first because every file location the tests build, whether temporary,
        // gallery or thumbnail, is asked of Path.
        Path.setAppDir(mApp, "Amplus", true);
        // MediaStore Uris use the "media" authority, so registering FakeMediaProvider there lets
        // both the plugin and MediaHelper read and write its rows.
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        // Both runtime permissions start granted; the denial test revokes CAMERA again.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The camera and microphone features are on by default. Tests that need a device without
        // them set the feature to false after setUp.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // One back-facing camera with id 0 is registered, so the screens have a camera to open.
        // The video test attaches its camcorder profile to this same id 0.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // FileProvider keeps the roots of the first test's folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // A fresh host per test, so no call ids, replies or started intents carry over from an
        // earlier test.
        mPage = new PageHost();
    }

    @After
    public void tearDown() {
        // ShadowCamera keeps camera infos in static state. Without this, the camera added in setUp
        // would still be listed in later tests.
        ShadowCamera.clearCameraInfo();
    }

    // ---- images

    @Test
    public void getImageFromSystemCamera_resizesCompressesTurnsAndSavesToGallery() throws Exception {
        // exec returns the call id that reply() later needs. "target" is expected back unchanged
        // in the reply.
        String call = exec("GetImageFromCamera", "{\"target\":\"photo1\",\"maxSize\":30,\"saveToGallery\":true}");
        // This is the system camera intent. The test itself acts as the camera app by writing the
        // file it names.
        ShadowActivity.IntentForResult camera = mPage.nextStartedForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        String path = outputPath(camera.intent);
        // The photo must be on disk before the result arrives, since the plugin reads the file
        // only once the camera returns.
        writeJpeg(path, 1600, 800, ExifInterface.ORIENTATION_ROTATE_90);

        // A system camera returns no data Intent here, so the plugin must find the photo at the
        // output path it chose itself.
        mPage.cordova.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);

        JSONObject reply = ok(mPage.reply(call));
        assertEquals(path, reply.getString("path"));
        assertEquals("photo1", reply.getString("target"));
        // The size is checked against FilesUtil.getFileSize with argument 1. In the other tests,
        // 4096 written bytes come back as 4 and 2048 as 2.
        assertEquals(FilesUtil.getFileSize(path, 1), reply.getLong("size"));
        // 1600x800 made at most 1280 px long (and smaller if compressing needed it), then turned
        // by its EXIF orientation
        BitmapFactory.Options photo = bounds(path);
        assertTrue(photo.outHeight <= 1280);
        assertEquals(photo.outHeight, photo.outWidth * 2);
        // A thumbnail is expected at the path Path.getThumbnailPath derives from the photo.
        assertTrue(new File(Path.getThumbnailPath(path)).exists());
        // The gallery copy keeps the photo's file name. The newest image row in the MediaStore,
        // under media type 1 as used by all image tests here, must point at that copy.
        String galleryCopy = Path.getGalleryDir(mApp) + new File(path).getName();
        assertTrue(new File(galleryCopy).exists());
        assertEquals(galleryCopy, MediaHelper.getMediaFiles(mApp, 1)[0].getData());
    }

    @Test
    @Config(shadows = ShadowJpegCamera.class)
    public void getImageFromCustomCamera_settingsCaptureRetakeAndSave() throws Exception {
        // 400x300 bytes are what the shadow camera hands over for every shot in this test.
        ShadowJpegCamera.sJpeg = jpegBytes(400, 300);
        String call = exec("GetImageFromCamera", "{\"customCamera\":true,\"quality\":90}");
        ShadowActivity.IntentForResult started = mPage.nextStartedForResult();
        // For the custom camera, the plugin picks the path itself and passes it in the intent,
        // along with the requested quality.
        String path = started.intent.getStringExtra(CameraActivity.EXTRA_IMAGE_PATH);
        assertEquals(90, started.intent.getIntExtra(CameraActivity.EXTRA_IMAGE_QUALITY, 0));
        CameraActivity screen = mPage.start(CameraActivity.class, started.intent);

        // Settings: third resolution (800x600) and flash off, kept for the next camera
        screen.findViewById(com.obrovio.gui.R.id.buttonSettings).performClick();
        // The first item of the settings dialog opens the picture size list, and index 2 picks its
        // third entry. The prefs assert below confirms which setting each click changed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        screen.findViewById(com.obrovio.gui.R.id.buttonSettings).performClick();
        // The second settings item is the flash mode, and index 2 in its list is the entry stored
        // as FLASH_MODE_OFF.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Both choices are kept in the "cameraPrefs" preferences, so a later camera screen starts
        // with them.
        SharedPreferences prefs = mApp.getSharedPreferences("cameraPrefs", Context.MODE_PRIVATE);
        assertEquals(2, prefs.getInt("pictureSize", -1));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, prefs.getString("flashMode", null));

        View captured = screen.findViewById(com.obrovio.gui.R.id.layoutImageCaptured);
        // A shot shows the captured-image layout over the preview, and Repeat hides it again for
        // another try.
        screen.findViewById(com.obrovio.gui.R.id.button_capture).performClick();
        assertEquals(View.VISIBLE, captured.getVisibility());
        screen.findViewById(com.obrovio.gui.R.id.buttonRepeat).performClick();
        assertEquals(View.GONE, captured.getVisibility());
        // The camera field is read after Repeat to prove the stored settings were applied again:
        // flash off and an 800 px wide picture size.
        Camera.Parameters reopened = ((Camera) ReflectionHelpers.getField(screen, "mCamera")).getParameters();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, reopened.getFlashMode());
        assertEquals(800, reopened.getPictureSize().width);
        screen.findViewById(com.obrovio.gui.R.id.button_capture).performClick();
        screen.findViewById(com.obrovio.gui.R.id.buttonSave).performClick();
        // Finishing follows the save, and the helper sleeps between looper idles so a save that
        // completes off the main thread is also awaited.
        waitUntilFinishing(screen);
        // returnResult passes the screen's result code and data to Cordova under the request code
        // the plugin used.
        mPage.returnResult(screen, started.requestCode);

        JSONObject reply = ok(mPage.reply(call));
        assertEquals(path, reply.getString("path"));
        // Taken in portrait: saved turned 90 degrees
        assertSize(path, 300, 400);
    }

    @Test
    @Config(shadows = ShadowJpegCamera.class)
    public void getImageFromCustomCamera_photoThatCannotBeWrittenIsNotReported() throws Exception {
        // Fresh bytes are set, because sJpeg survives from earlier tests.
        ShadowJpegCamera.sJpeg = jpegBytes(400, 300);
        exec("GetImageFromCamera", "{\"customCamera\":true}");
        ShadowActivity.IntentForResult started = mPage.nextStartedForResult();
        // A folder stands where the photo goes
        new File(started.intent.getStringExtra(CameraActivity.EXTRA_IMAGE_PATH)).mkdirs();
        CameraActivity screen = mPage.start(CameraActivity.class, started.intent);
        screen.findViewById(com.obrovio.gui.R.id.button_capture).performClick();
        screen.findViewById(com.obrovio.gui.R.id.buttonSave).performClick();
        waitUntilFinishing(screen);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    @Config(shadows = ShadowNoFlashCamera.class)
    public void getImageFromCustomCamera_cameraWithoutFlashOpensAndOffersNoFlashModes() {
        // Runs under ShadowNoFlashCamera, so opening the camera and reading its parameters must
        // cope with null flash data.
        exec("GetImageFromCamera", "{\"customCamera\":true}");
        CameraActivity screen = mPage.start(CameraActivity.class, mPage.nextStartedForResult().intent);
        screen.findViewById(com.obrovio.gui.R.id.buttonSettings).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the flash setting. No new dialog opens, since the latest dialog is still the
        // settings one, and the screen stays open.
        shadowOf(settings).clickOnItem(1);
        assertSame(settings, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void getImageFromCustomCamera_deviceWithoutCameraClosesIt() {
        // Only the feature is turned off; the camera permission stays granted, so the screen's
        // exit comes from the feature check.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        exec("GetImageFromCamera", "{\"customCamera\":true}");
        // Android starts and resumes a screen only if it has not finished in onCreate
        CameraActivity screen = Robolectric.buildActivity(CameraActivity.class, mPage.nextStartedForResult().intent).create().get();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void getImageFromCamera_cancelRepliesNullOrNothingAsNotifyOnCancelSays() {
        // Two calls with opposite notifyOnCancel. Each cancel is sent with its own call's request
        // code, so each reply lands on the matching call.
        String notify = exec("GetImageFromCamera", "{\"notifyOnCancel\":true}");
        mPage.cordova.onActivityResult(mPage.nextStartedForResult().requestCode, Activity.RESULT_CANCELED, null);
        String silent = exec("GetImageFromCamera", "{\"notifyOnCancel\":false}");
        mPage.cordova.onActivityResult(mPage.nextStartedForResult().requestCode, Activity.RESULT_CANCELED, null);

        // With notifyOnCancel true, the reply is OK carrying a null message. With false, the call
        // only ever holds NO_RESULT.
        assertEquals(PluginResult.Status.OK.ordinal(), mPage.reply(notify).getStatus());
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, mPage.reply(notify).getMessageType());
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), mPage.reply(silent).getStatus());
    }

    @Test
    public void getImageFromCamera_permissionDeniedRepliesNothing() throws Exception {
        // CAMERA is revoked, so exec must ask for it before it can start any camera.
        shadowOf(mApp).denyPermissions(Manifest.permission.CAMERA);
        String call = exec("GetImageFromCamera", null);
        ShadowActivity.PermissionsRequest asked = shadowOf(mPage.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        // The denial is fed back through Cordova the same way the system would deliver it.
        mPage.cordova.onRequestPermissionResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });

        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), mPage.reply(call).getStatus());
        // the system's permission screen, and no camera
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", mPage.nextStartedForResult().intent.getAction());
        // After the permission request intent the queue is empty, so no camera was ever started.
        assertNull(mPage.nextStartedForResult());
    }

    @Test
    public void getImageFromGallery_picksFromAlbumAndReturnsCopy() throws Exception {
        // Two photos in different folders. The picker is expected to group them into albums named
        // after those folders, "Camera" and "Trip".
        String camera = external("DCIM/Camera/a.jpg");
        String trip = external("Pictures/Trip/b.jpg");
        writeJpeg(camera, 200, 100, ExifInterface.ORIENTATION_NORMAL);
        writeJpeg(trip, 400, 300, ExifInterface.ORIENTATION_NORMAL);
        MediaHelper.insertMedia(mApp.getContentResolver(), camera, "a.jpg", "", 1);
        MediaHelper.insertMedia(mApp.getContentResolver(), trip, "b.jpg", "", 1);

        String call = exec("GetImageFromGallery", "{\"target\":\"g1\",\"quality\":70}");
        ShadowActivity.IntentForResult started = mPage.nextStartedForResult();
        // The picker's media type matches the 1 used by insertMedia for these images.
        assertEquals(1, started.intent.getIntExtra(MediaActivity.EXTRA_MEDIA_TYPE, 0));
        MediaActivity picker = mPage.start(MediaActivity.class, started.intent);
        // Opening the Trip album first means the first gallery cell can only be b.jpg.
        clickGridItem(picker, R.id.albumGrid, "Trip");
        clickGridItem(picker, R.id.galleryGrid, null);
        clickDone(picker);
        mPage.returnResult(picker, started.requestCode);

        JSONObject reply = ok(mPage.reply(call));
        String copy = reply.getString("path");
        // The reply points at a copy in the temporary dir, with the original's 400x300 size. The
        // original file stays where it was.
        assertTrue(copy.startsWith(Path.getTemporaryDir()));
        assertEquals("g1", reply.getString("target"));
        assertSize(copy, 400, 300);
        assertTrue(new File(trip).exists());
    }

    @Test
    public void getImageFromGallery_withoutQualityIsSavedAtTheDefaultQuality() throws Exception {
        String trip = external("Pictures/Trip/b.jpg");
        writeJpeg(trip, 400, 300, ExifInterface.ORIENTATION_NORMAL);
        MediaHelper.insertMedia(mApp.getContentResolver(), trip, "b.jpg", "", 1);

        // Each round runs a full pick of the same source. The only difference is whether "quality"
        // is absent or 80.
        long[] lengths = new long[2];
        String[] requests = { "{\"target\":\"g1\"}", "{\"target\":\"g1\",\"quality\":80}" };
        for (int i = 0; i < requests.length; i++) {
            String call = exec("GetImageFromGallery", requests[i]);
            ShadowActivity.IntentForResult started = mPage.nextStartedForResult();
            MediaActivity picker = mPage.start(MediaActivity.class, started.intent);
            clickGridItem(picker, R.id.albumGrid, "Trip");
            clickGridItem(picker, R.id.galleryGrid, null);
            clickDone(picker);
            mPage.returnResult(picker, started.requestCode);
            lengths[i] = new File(ok(mPage.reply(call)).getString("path")).length();
        }
        // Equal lengths from the same source are how this test detects that a missing quality
        // behaves like 80.
        assertEquals(lengths[1], lengths[0]);
    }

    @Test
    public void getVideoFromGallery_returnsCopyAndDuration() throws Exception {
        String video = external("Movies/Clips/v.mp4");
        // 2048 zero bytes stand in for a video. The duration comes only from the provider row's
        // "duration" column.
        write(video, 2048);
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4", 65000);

        String call = exec("GetVideoFromGallery", null);
        ShadowActivity.IntentForResult started = mPage.nextStartedForResult();
        MediaActivity picker = mPage.start(MediaActivity.class, started.intent);
        clickGridItem(picker, R.id.albumGrid, "Clips");
        clickGridItem(picker, R.id.galleryGrid, null);
        clickDone(picker);
        mPage.returnResult(picker, started.requestCode);

        JSONObject reply = ok(mPage.reply(call));
        assertTrue(reply.getString("path").startsWith(Path.getTemporaryDir()));
        assertEquals(2, reply.getLong("size"));
        // 65000 in the row comes back as 65. In the camera tests 4200 gives 4 and 9500 gives 9, so
        // the value is divided by 1000 and the remainder dropped.
        assertEquals(65, reply.getInt("duration"));
    }

    @Test
    public void getAudioFromGallery_returnsCopyAndDuration() throws Exception {
        String audio = external("Music/song.mp3");
        write(audio, 3072);
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audio, "audio/mpeg", 125000);

        String call = exec("GetAudioFromGallery", "{\"notifyOnCancel\":true}");
        ShadowActivity.IntentForResult started = mPage.nextStartedForResult();
        MediaActivity picker = mPage.start(MediaActivity.class, started.intent);
        // Audio is picked from the picker's file list, not from a grid.
        clickFirstFile(picker);
        clickDone(picker);
        mPage.returnResult(picker, started.requestCode);

        JSONObject reply = ok(mPage.reply(call));
        assertTrue(reply.getString("path").startsWith(Path.getTemporaryDir()));
        assertEquals(3, reply.getLong("size"));
        assertEquals(125, reply.getInt("duration"));
    }

    @Test
    public void getAudioFromGallery_picksAfterThePickerIsRecreated() throws Exception {
        String audio = external("Music/song.mp3");
        write(audio, 3072);
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audio, "audio/mpeg", 125000);

        String call = exec("GetAudioFromGallery", null);
        ShadowActivity.IntentForResult started = mPage.nextStartedForResult();
        // The picker is built directly so it can be recreated after setup. The pick must still
        // work on the rebuilt instance.
        MediaActivity picker = Robolectric.buildActivity(MediaActivity.class, started.intent).setup().recreate().get();
        clickFirstFile(picker);
        clickDone(picker);
        mPage.returnResult(picker, started.requestCode);

        assertEquals(3, ok(mPage.reply(call)).getLong("size"));
    }

    @Test
    public void openImage_showsImageAndMissingFileIs101() throws Exception {
        String image = Path.getTemporaryDir() + "shown.jpg";
        writeJpeg(image, 40, 30, ExifInterface.ORIENTATION_NORMAL);

        assertEquals(PluginResult.Status.OK.ordinal(), mPage.reply(exec("OpenImage", "{\"path\":\"file://" + image + "\"}")).getStatus());
        GalleryFileActivity viewer = mPage.start(GalleryFileActivity.class, shadowOf(mPage.activity).getNextStartedActivity());
        assertEquals(1, ((ViewPager) viewer.findViewById(com.obrovio.gui.R.id.galleryPager)).getAdapter().getCount());

        // The error code comes from the JSON message of an ERROR reply; 101 is expected when the
        // path does not exist.
        assertEquals(101, errorCode(mPage.reply(exec("OpenImage", "{\"path\":\"" + image + ".gone\"}"))));
    }

    @Test
    public void openVideoAndAudio_startViewerWithFileProviderUri() throws Exception {
        String video = Path.getTemporaryDir() + "clip.mp4";
        String audio = Path.getTemporaryDir() + "note.3gp";
        write(video, 10);
        write(audio, 10);

        assertEquals(PluginResult.Status.OK.ordinal(), mPage.reply(exec("OpenVideo", "{\"path\":\"" + video + "\"}")).getStatus());
        // Video and audio are not shown in-app. Each gets a view intent with a wildcard type, a
        // FileProvider Uri and read permission granted.
        assertViewer(shadowOf(mPage.activity).getNextStartedActivity(), "video/*");
        assertEquals(PluginResult.Status.OK.ordinal(), mPage.reply(exec("OpenAudio", "{\"path\":\"" + audio + "\"}")).getStatus());
        assertViewer(shadowOf(mPage.activity).getNextStartedActivity(), "audio/*");
    }

    @Test
    public void saveToGallery_copiesAndRegistersImageAndVideo() throws Exception {
        String image = Path.getTemporaryDir() + "keep.jpg";
        String video = Path.getTemporaryDir() + "keep.mp4";
        writeJpeg(image, 40, 30, ExifInterface.ORIENTATION_NORMAL);
        write(video, 10);

        // Both saves reply OK. The image lands in the image rows, type 1, and the video in the
        // video rows, type 3, each pointing at a copy in the gallery dir.
        assertEquals(PluginResult.Status.OK.ordinal(), mPage.reply(exec("SaveToGallery", "{\"path\":\"" + image + "\"}")).getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), mPage.reply(exec("SaveToGallery", "{\"path\":\"" + video + "\"}")).getStatus());

        assertEquals(Path.getGalleryDir(mApp) + "keep.jpg", MediaHelper.getMediaFiles(mApp, 1)[0].getData());
        assertEquals(Path.getGalleryDir(mApp) + "keep.mp4", MediaHelper.getMediaFiles(mApp, 3)[0].getData());
        assertTrue(new File(Path.getGalleryDir(mApp) + "keep.mp4").exists());
    }

    @Test
    public void saveToGallery_otherMimeTypeIs106AndMissingFileIs101() throws Exception {
        String text = Path.getTemporaryDir() + "notes.txt";
        write(text, 10);

        // A text file is refused by MIME type with code 106, and the message names the detected
        // type.
        PluginResult invalid = mPage.reply(exec("SaveToGallery", "{\"path\":\"" + text + "\"}"));
        assertEquals(106, errorCode(invalid));
        assertEquals("Invalid mime type: text/plain", new JSONObject(invalid.getMessage()).getString("errorMessage"));
        assertEquals(101, errorCode(mPage.reply(exec("SaveToGallery", "{\"path\":\"" + text + ".gone\"}"))));
    }

    // ---- video

    @Test
    public void getVideoFromSystemCamera_repliesDurationAndSavesToGallery() throws Exception {
        // The system video camera is driven like the photo one: the test writes the file at
        // EXTRA_OUTPUT, then returns RESULT_OK with no data.
        String call = exec("GetVideoFromCamera", "{\"saveToGallery\":true}");
        ShadowActivity.IntentForResult camera = mPage.nextStartedForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        String path = outputPath(camera.intent);
        write(path, 4096);
        // Duration for this path is given through the shadow metadata retriever, since the file is
        // only zero bytes.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");

        mPage.cordova.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);

        JSONObject reply = ok(mPage.reply(call));
        assertEquals(path, reply.getString("path"));
        assertEquals(4, reply.getLong("size"));
        assertEquals(4, reply.getInt("duration"));
        // With no size option in the request, the reply still carries this sizeLimit value.
        assertEquals(15360, reply.getInt("sizeLimit"));
        assertEquals(Path.getGalleryDir(mApp) + new File(path).getName(), MediaHelper.getMediaFiles(mApp, 3)[0].getData());
    }

    @Test
    public void getVideoFromSystemCamera_savesToGalleryAfterTheHostIsRecreated() throws Exception {
        exec("GetVideoFromCamera", "{\"saveToGallery\":true}");
        ShadowActivity.IntentForResult camera = mPage.nextStartedForResult();
        String path = outputPath(camera.intent);
        write(path, 4096);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");

        // The page's activity is destroyed while the camera is open and made again from its state
        Bundle state = new Bundle();
        // The old host's Cordova state is saved and restored into a new host. The camera result
        // then goes only to the new host.
        mPage.cordova.onSaveInstanceState(state);
        PageHost recreated = new PageHost();
        recreated.cordova.restoreInstanceState(state);
        recreated.cordova.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);

        // The gallery copy proves the saveToGallery option survived the restore; the reply itself
        // is not checked.
        assertEquals(Path.getGalleryDir(mApp) + new File(path).getName(), MediaHelper.getMediaFiles(mApp, 3)[0].getData());
    }

    @Test
    public void getVideoFromCamera_noFileWrittenIs101() throws Exception {
        String call = exec("GetVideoFromCamera", null);
        // RESULT_OK arrives but no file was written at the output path, which is expected to give
        // error 101.
        mPage.cordova.onActivityResult(mPage.nextStartedForResult().requestCode, Activity.RESULT_OK, null);

        assertEquals(101, errorCode(mPage.reply(call)));
    }

    @Test
    public void getVideoFromCameraVideoActivity_recordsWithSdLimits() throws Exception {
        // A 480P profile for camera 0 gives the recorder its 640x480 size. The SD settings are
        // checked against it.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        String call = exec("GetVideoFromCamera", "{\"customCamera\":true,\"maxTimeSD\":10,\"maxSizeSD\":500,\"maxTimeHD\":30,\"withCompression\":true}");
        ShadowActivity.IntentForResult started = mPage.nextStartedForResult();
        // The custom video screen gets its output as a folder extra and a file name extra, joined
        // here.
        String path = started.intent.getStringExtra("outputFilePath") + started.intent.getStringExtra("outputFileName");
        CameraVideoActivity screen = mPage.start(CameraVideoActivity.class, started.intent);
        assertEquals("SD", ((TextView) screen.findViewById(com.obrovio.gui.R.id.videoQualityButton)).getText().toString());

        screen.findViewById(com.obrovio.gui.R.id.videoRecordButton).performClick();
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(screen, "mRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(path, recorder.getOutputPath());
        // The SD limits are converted for the recorder: maxTimeSD 10 becomes 10000 ms, and
        // maxSizeSD 500 becomes 500*1024 = 512000 bytes.
        assertEquals(10000, recorder.getMaxDuration());
        assertEquals(500 * 1024, recorder.getMaxFileSize());
        assertEquals(640, recorder.getVideoWidth());
        // The file and its 9500 ms duration are put in place while recording, so the second click,
        // which stops, and accept find them.
        write(path, 3072);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "9500");
        screen.findViewById(com.obrovio.gui.R.id.videoRecordButton).performClick();
        screen.findViewById(com.obrovio.gui.R.id.videoAcceptButton).performClick();
        mPage.returnResult(screen, started.requestCode);

        JSONObject reply = ok(mPage.reply(call));
        assertEquals(path, reply.getString("path"));
        assertEquals(9, reply.getInt("duration"));
    }

    // ---- audio

    @Test
    public void getAudioFromRecorder_recordStopPlayDone() throws Exception {
        // Options become recorder settings: format 2 is asserted below to give MPEG_4 and an .mp4
        // file, and maxTime 60 is passed on as 60000 ms.
        String call = exec("GetAudioFromRecorder", "{\"format\":2,\"encoder\":3,\"maxTime\":60}");
        ShadowActivity.IntentForResult started = mPage.nextStartedForResult();
        assertEquals(60000L, started.intent.getLongExtra("maxTime", 0));
        AudioCaptureActivity screen = mPage.start(AudioCaptureActivity.class, started.intent);

        screen.findViewById(R.id.recordButton).performClick();
        // The screen's AudioManager is read by reflection to reach its MediaRecorder and check the
        // output it was given.
        Object audioManager = ReflectionHelpers.getField(screen, "mAudioMgr");
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(audioManager, "mRecorder"));
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        String path = recorder.getOutputPath();
        assertTrue(path.startsWith(Path.getTemporaryDir()) && path.endsWith(".mp4"));
        write(path, 2048);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5400");
        // Stop only enables OK once a take exists; the file and its duration were written just
        // before.
        screen.findViewById(R.id.stopButton).performClick();
        assertTrue(screen.findViewById(R.id.okButton).isEnabled());

        // 5400 ms of media are registered for the file so the shadow player has something to
        // prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5400, 0));
        screen.findViewById(R.id.playButton).performClick();
        // Idling runs the player work posted to the main looper, after which isPlaying is expected
        // true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(audioManager, "isPlaying"));
        // The same stop button also ends playback here, before OK hands the take back.
        screen.findViewById(R.id.stopButton).performClick();
        screen.findViewById(R.id.okButton).performClick();
        mPage.returnResult(screen, started.requestCode);

        JSONObject reply = ok(mPage.reply(call));
        assertEquals(path, reply.getString("path"));
        assertEquals(5, reply.getInt("duration"));
        assertEquals(2, reply.getLong("size"));
    }

    @Test
    public void getAudioFromRecorder_leavingTheScreenEndsTheTakeAndRecreationKeepsTheLimit() {
        exec("GetAudioFromRecorder", "{\"maxTime\":60}");
        // Built directly so the test can pause, resume and recreate the screen itself.
        ActivityController<AudioCaptureActivity> controller = Robolectric.buildActivity(AudioCaptureActivity.class, mPage.nextStartedForResult().intent).setup();
        AudioCaptureActivity screen = controller.get();
        screen.findViewById(R.id.recordButton).performClick();
        assertTrue(screen.findViewById(R.id.stopButton).isEnabled());

        // Pausing mid-take must end it: keep-screen-on is cleared, stop is disabled, record is
        // enabled again, and the chronometer timer is dropped.
        controller.pause();
        // The flag bit is masked out of the window flags; 0 means keep-screen-on is no longer set.
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(screen.findViewById(R.id.stopButton).isEnabled());
        assertTrue(screen.findViewById(R.id.recordButton).isEnabled());
        assertNull(ReflectionHelpers.getField(screen, "mChronometerTimer"));

        // After recreation the limit text still ends in 00:01:00, the 60 s maxTime from the
        // request.
        screen = controller.resume().recreate().get();
        assertTrue(((TextView) screen.findViewById(R.id.limitText)).getText().toString().endsWith("00:01:00"));
    }

    @Test
    @Config(shadows = ShadowEmptyMediaRecorder.class)
    public void getAudioFromRecorder_stopRightAfterRecordKeepsTheScreen() {
        exec("GetAudioFromRecorder", null);
        AudioCaptureActivity screen = mPage.start(AudioCaptureActivity.class, mPage.nextStartedForResult().intent);
        screen.findViewById(R.id.recordButton).performClick();
        Object audioManager = ReflectionHelpers.getField(screen, "mAudioMgr");
        MediaRecorder recorder = ReflectionHelpers.getField(audioManager, "mRecorder");

        // Stop throws under ShadowEmptyMediaRecorder. The recorder must still end released, with
        // record enabled and OK disabled since nothing was captured.
        screen.findViewById(R.id.stopButton).performClick();

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(screen.findViewById(R.id.recordButton).isEnabled());
        assertFalse(screen.findViewById(R.id.okButton).isEnabled());
    }

    @Test
    public void getAudioFromRecorder_discardRepliesNothing() {
        String call = exec("GetAudioFromRecorder", null);
        ShadowActivity.IntentForResult started = mPage.nextStartedForResult();
        AudioCaptureActivity screen = mPage.start(AudioCaptureActivity.class, started.intent);
        // Cancel finishes the screen without a take, and the call gets NO_RESULT, so the page
        // hears nothing.
        screen.findViewById(R.id.cancelButton).performClick();
        mPage.returnResult(screen, started.requestCode);

        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), mPage.reply(call).getStatus());
    }

    @Test
    public void getAudioFromRecorder_badFormat104BadEncoder105NoMicrophone100() throws Exception {
        // An unknown format gives 104 and an unknown encoder 105, both while the microphone
        // feature is still on. Without the microphone the code is 100, and no screen is started in
        // any of the three cases.
        assertEquals(104, errorCode(mPage.reply(exec("GetAudioFromRecorder", "{\"format\":5,\"encoder\":1}"))));
        assertEquals(105, errorCode(mPage.reply(exec("GetAudioFromRecorder", "{\"format\":1,\"encoder\":6}"))));
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        assertEquals(100, errorCode(mPage.reply(exec("GetAudioFromRecorder", null))));
        assertNull(mPage.nextStartedForResult());
    }

    @Test
    public void startAndStopRecordingAudio_withRecordingNotification() throws Exception {
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

        // Format 0 and encoder 0 are asserted below to become THREE_GPP with AMR_NB and a .3gp
        // file. Recording runs without any screen and posts notification 1000 on the "Recording"
        // channel.
        assertEquals(PluginResult.Status.OK.ordinal(), mPage.reply(exec("StartRecordingAudio", "{\"format\":0,\"encoder\":0}")).getStatus());
        assertEquals("Recording", shadowOf(notifications).getNotification(1000).getChannelId());
        // The plugin keeps this AudioManager in a static field, read here to reach its recorder.
        Object audioManager = ReflectionHelpers.getStaticField(PGMediaPlugin.class, "mAudioMgr");
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(audioManager, "mRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        String path = recorder.getOutputPath();
        assertTrue(path.startsWith(Path.getTemporaryDir()) && path.endsWith(".3gp"));
        write(path, 1024);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        // Stop replies with the take's path, 3000 ms reported as 3, and 1024 bytes reported as 1.
        // It also removes the notification, and a second stop with nothing recording gives 102.
        JSONObject reply = ok(mPage.reply(exec("StopRecordingAudio", null)));
        assertEquals(path, reply.getString("path"));
        assertEquals(3, reply.getInt("duration"));
        assertEquals(1, reply.getLong("size"));
        assertNull(shadowOf(notifications).getNotification(1000));
        assertEquals(102, errorCode(mPage.reply(exec("StopRecordingAudio", null))));
    }

    @Test
    public void startAndStopPlayingAudio() throws Exception {
        String path = Path.getTemporaryDir() + "voice.3gp";
        write(path, 1024);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(8000, 0));

        assertEquals(PluginResult.Status.OK.ordinal(), mPage.reply(exec("StartPlayingAudio", "{\"path\":\"" + path + "\"}")).getStatus());
        // Idling lets the player start before it is stopped. A second stop with nothing playing
        // gives 103.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PluginResult.Status.OK.ordinal(), mPage.reply(exec("StopPlayingAudio", null)).getStatus());
        assertEquals(103, errorCode(mPage.reply(exec("StopPlayingAudio", null))));
    }

    @Test
    public void audioManager_playingAnotherFileReleasesThePlayerAndPlaysIt() throws Exception {
        String first = Path.getTemporaryDir() + "one.3gp";
        String second = Path.getTemporaryDir() + "two.3gp";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(8000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new ShadowMediaPlayer.MediaInfo(8000, 0));
        // An AudioManager used on its own, with no screen or plugin around it.
        AudioManager audio = new AudioManager();

        audio.startPlaying(first);
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer firstPlayer = ReflectionHelpers.getField(audio, "mPlayer");
        // Starting a second file while the first plays must release the first player, which ends
        // in state END, and play the second on a new player.
        audio.startPlaying(second);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstPlayer).getState());
        assertTrue(audio.isPlaying());
        assertEquals(DataSource.toDataSource(second), shadowOf((MediaPlayer) ReflectionHelpers.getField(audio, "mPlayer")).getDataSource());
    }

    // ---- helpers

    private String exec(String action, String json) {
        // Every action goes to the "PGMedia" service. The returned call id is how a test reads its
        // reply.
        return mPage.exec("PGMedia", action, json);
    }

    private static JSONObject ok(PluginResult result) throws Exception {
        // The message is the assertion text, so an ERROR or NO_RESULT reply shows its JSON when
        // the test fails. On success the message is parsed as the reply object.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    private static int errorCode(PluginResult result) throws Exception {
        // Fails unless the reply is ERROR, then returns the errorCode field of its JSON message.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage()).getInt("errorCode");
    }

    /**
     * The file a camera app writes: the FileProvider Uri of EXTRA_OUTPUT maps to the temp dir.
     */
    private static String outputPath(Intent capture) {
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the last path segment is used, so this holds for files placed directly in the
        // temporary dir.
        assertEquals("com.obrovio.core.fileprovider", uri.getAuthority());
        return Path.getTemporaryDir() + uri.getLastPathSegment();
    }

    /**
     * Checks a viewer intent: ACTION_VIEW, the given MIME type, a Uri from the app's FileProvider,
     * and the read-grant flag set.
     */
    private void assertViewer(Intent intent, String type) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(type, intent.getType());
        assertEquals("com.obrovio.core.fileprovider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private static String external(String name) {
        // Paths under Robolectric's external storage dir, where the gallery tests put their source
        // files.
        return android.os.Environment.getExternalStorageDirectory() + "/" + name;
    }

    private static void write(String path, int bytes) throws IOException {
        // Parent folders are made first, since the tests write into folders that do not exist yet.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Zero bytes of the given length. Reply sizes in the tests are checked against these
            // lengths, for example 2048 bytes reported as 2.
            out.write(new byte[bytes]);
        }
    }

    /**
     * A photo (a pattern that takes some compressing), with its EXIF orientation.
     */
    private static void writeJpeg(String path, int width, int height, int orientation) throws IOException {
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(jpegBytes(width, height));
        }
        // EXIF is added after the JPEG is on disk, and saveAttributes rewrites the file with the
        // orientation tag.
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    private static byte[] jpegBytes(int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = 0xFF000000 | (i % width * 255 / width) << 16 | (i / width * 255 / height) << 8 | (i % width ^ i / width) & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the source large, so later resizing and recompressing visibly changes
        // it.
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded. outWidth and outHeight are filled in and no pixels are
        // loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    private static void assertSize(String path, int width, int height) {
        BitmapFactory.Options options = bounds(path);
        assertEquals(width, options.outWidth);
        assertEquals(height, options.outHeight);
    }

    private void insert(Uri uri, String path, String mimeType, long duration) {
        // A MediaStore row built by hand for video and audio, which insertMedia is not used for.
        // The size is read from the file, so the file must be written first.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, new File(path).getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, new File(path).length());
        // "duration" is given in milliseconds and is the only duration source the gallery tests
        // provide.
        values.put("duration", duration);
        mApp.getContentResolver().insert(uri, values);
    }

    /**
     * Clicks the grid cell whose name is text (or the first cell when text is null).
     */
    private static void clickGridItem(Activity screen, int gridId, String text) {
        // Idling first lets the grid's adapter bind its cells before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) screen.findViewById(gridId);
        // Only laid-out children are searched, so the wanted cell must be on screen; with null
        // text the first child is clicked.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView name = (TextView) cell.findViewById(R.id.text_name);
            if (text == null || text.equals(name.getText().toString())) {
                cell.performClick();
                // Idling after the click runs what the click posted, such as switching to the
                // album's contents.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no cell " + text);
    }

    /**
     * Clicks the first file of the picker's audio list.
     */
    private static void clickFirstFile(MediaActivity picker) {
        ListView list = ((ListFragment) picker.getSupportFragmentManager().findFragmentByTag(FilesFragment.TAG)).getListView();
        // Row 0's view is built from the adapter and clicked through the list's item listener,
        // without waiting for the list to lay out.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    private static void clickDone(Activity picker) {
        // The Done button is expected visible only once something is picked. Clicking it must
        // finish the picker so its result can be returned.
        shadowOf(Looper.getMainLooper()).idle();
        View done = picker.findViewById(R.id.fab_done);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        assertTrue(picker.isFinishing());
    }

    private static void waitUntilFinishing(Activity screen) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 seconds, before the final assertion fails.
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
        // One more idle runs what finishing posted before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
