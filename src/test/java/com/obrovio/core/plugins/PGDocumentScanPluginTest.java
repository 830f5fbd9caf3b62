/*
 * Drives the PGDocumentScan plugin's DocumentCorrection action through mPage, acting as the camera
 * and the scanner app: it reads the Intents the plugin starts for a result, writes the files those
 * apps would write and feeds results back through cordova.onActivityResult. One test covers the
 * installed-scanner path and its size limits, one serves an add-on APK from a local HttpServer and
 * finishes on the resize screen, and one cancels the photo. setUp forces os.arch, which tearDown
 * restores.
 */
package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.gui.R;
import com.obrovio.gui.activities.ResizeImageActivity;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * DocumentCorrection as the page calls it (PGDocumentScan through Cordova). The system camera and
 * the CamScanner app are other apps: their Intents are recorded and the test writes the files they
 * would write and hands their results back. The add-on APK is served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PGDocumentScanPluginTest {

    private Application mApp;
    private PageHost mPage;
    private String mArch;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Path.setAppDir(mApp, "Amplus", true);
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        // FileProvider keeps the roots of the first test's folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // CamScanner runs on ARM devices only
        mArch = System.getProperty("os.arch");
        // The earlier value kept in mArch is restored in tearDown, since system properties stay
        // set for every later test in the JVM.
        System.setProperty("os.arch", "aarch64");
        mPage = new PageHost();
    }

    @After
    public void tearDown() {
        System.setProperty("os.arch", mArch);
    }

    @Test
    public void thePhotoStraightenedByCamScannerIsCompressedToTheMaxSize() throws Exception {
        installCamScanner();
        // The argument "100" is the limit the assertions below check in kilobytes; the plugin
        // starts the camera first, and takePhoto answers that request.
        String call = mPage.exec("PGDocumentScan", "DocumentCorrection", "100");
        String photo = takePhoto(2000, 1500);

        ShadowActivity.IntentForResult camScanner = mPage.nextStartedForResult();
        assertEquals(PGDocumentScanPlugin.ACTION_PROCESS, camScanner.intent.getAction());
        // Request code 200 marks the scanner step, while the camera uses 100 and the resize screen
        // 104.
        assertEquals(200, camScanner.requestCode);
        assertEquals(photo, camScanner.intent.getStringExtra("org_image"));
        // CamScanner writes the straightened page where it is told to
        write(camScanner.intent.getStringExtra("processed_image"), jpeg(1000, 1400));
        // The result carries no Intent; the processed page is already at the processed_image path
        // the plugin chose.
        mPage.cordova.onActivityResult(200, Activity.RESULT_OK, null);

        PluginResult reply = mPage.reply(call);
        assertEquals(PluginResult.Status.OK.ordinal(), reply.getStatus());
        assertEquals(photo, reply.getStrMessage());
        Bitmap result = BitmapFactory.decodeFile(photo);
        // 1280 px long at most, then smaller if needed to fit in 100 KB
        assertTrue(result.getHeight() <= 1280);
        // The 1000x1400 page's ratio, about 0.714, must survive within 0.01; with the height at
        // most 1280, the width is at most about 914.
        assertEquals(1000f / 1400, result.getWidth() / (float) result.getHeight(), 0.01f);
        assertTrue(FilesUtil.getFileSize(photo, 1) <= 100);
        assertTrue(new File(Path.getThumbnailPath(photo)).exists());
        // The processed file is removed once the result has been written over the original photo
        // path.
        assertFalse(new File(camScanner.intent.getStringExtra("processed_image")).exists());
    }

    @Test
    public void withoutCamScannerTheAddOnIsDownloadedAndThePhotoResizedOnScreen() throws Exception {
        // Port 0 lets the system choose a free port; addons.xml reads the real one back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final byte[] apk = apk();
        server.createContext("/addons/camscanner.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        try {
            write(Path.getDataDir() + "addons.xml", ("<Addons><Addon><Name>CamScanner</Name><Url>http://127.0.0.1:"
                    + server.getAddress().getPort() + "/addons/camscanner.apk</Url></Addon></Addons>").getBytes("UTF-8"));
            String call = mPage.exec("PGDocumentScan", "DocumentCorrection", null);

            AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
            click(download, DialogInterface.BUTTON_POSITIVE);
            // A progress dialog while it downloads, then the install question
            for (int i = 0; i < 500 && (ShadowAlertDialog.getLatestAlertDialog() == download
                    || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(new File(Path.getDataDir(), "camscanner.apk").exists());
            AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
            assertNotSame(download, install);
            // After the neutral button, the next request is the camera, followed by the resize
            // screen.
            click(install, DialogInterface.BUTTON_NEUTRAL);

            String photo = takePhoto(1600, 1200);
            ShadowActivity.IntentForResult resize = mPage.nextStartedForResult();
            assertEquals(104, resize.requestCode);
            // The resize screen is built from the recorded Intent; its OK button leads to the
            // activity finishing, which is polled like the download.
            ResizeImageActivity screen = mPage.start(ResizeImageActivity.class, resize.intent);
            screen.findViewById(R.id.resizeOkButton).performClick();
            for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            mPage.returnResult(screen, 104);

            PluginResult reply = mPage.reply(call);
            assertEquals(PluginResult.Status.OK.ordinal(), reply.getStatus());
            assertEquals(photo, reply.getStrMessage());
            assertTrue(new File(Path.getThumbnailPath(photo)).exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aCancelledPhotoRepliesNoResult() throws Exception {
        installCamScanner();
        String call = mPage.exec("PGDocumentScan", "DocumentCorrection", "100");
        assertEquals(100, mPage.nextStartedForResult().requestCode);

        mPage.cordova.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), mPage.reply(call).getStatus());
    }

    private void installCamScanner() {
        PackageInfo camScanner = new PackageInfo();
        // A PackageInfo with the scanner's package name is enough for the shadow package manager
        // to list it as installed.
        camScanner.packageName = PGDocumentScanPlugin.CAMSCANNER_PACKAGE;
        shadowOf(mApp.getPackageManager()).installPackage(camScanner);
    }

    /**
     * The system camera: writes the photo where the plugin asked and returns RESULT_OK.
     */
    private String takePhoto(int width, int height) throws Exception {
        ShadowActivity.IntentForResult camera = mPage.nextStartedForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo's path is the temporary folder plus the output Uri's last segment.
        String photo = Path.getTemporaryDir() + output.getLastPathSegment();
        write(photo, jpeg(width, height));
        mPage.cordova.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        return photo;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs what the click posted, such as the next dialog, before the test looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A photo of a page: white with grey noise, so that it does not compress to nothing.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // Seed 1 gives the same noise each run; a 2000x1500 photo gets 150,000 grey pixel writes,
        // some possibly on the same pixel.
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < width * height / 20; i++)
            bitmap.setPixel(random.nextInt(width), random.nextInt(height), Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static byte[] apk() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            // Sixteen zero bytes under an AndroidManifest.xml entry make a small zip; the test
            // only checks that the file arrives.
            zip.write(new byte[16]);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static void write(String path, byte[] data) throws Exception {
        // Parent folders are made first, since paths such as processed_image or addons.xml may
        // point into folders that do not exist yet.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }
}
