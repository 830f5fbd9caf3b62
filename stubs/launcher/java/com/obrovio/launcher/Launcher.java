/*
 * Host part of starting the program on this machine (no device, no Android launcher): a stand-in for what
 * Android and its user do, not part of the app.
 * - starts stubs/server (the SOAP backend stand-in) on 127.0.0.1:8088, the port of assets/config.xml;
 * - under Robolectric: builds the launcher activity the manifest names (MAIN/LAUNCHER), answers its permission
 *   requests as a user who grants them, runs the main looper and starts each activity the app asks for until
 *   AmplusActivity is up; prints the URL its web view loaded and writes a screenshot of its window to a PNG;
 * - stops the server.
 * It does not render web pages: Robolectric's WebView records the URL but draws nothing, so the screenshot
 * shows the native views only.
 * Run from the repository root (README, "Start the program"); optional argument: the PNG path
 * (default target/start-screenshot.png).
 */
package com.obrovio.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obrovio.core.globals.Path;
import com.obrovio.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    static final int PORT = 8088;
    static final String TARGET_ACTIVITY = "com.obrovio.core.activities.AmplusActivity";
    static final long TIMEOUT_MS = 120000;

    public static void main(String[] args) throws Exception {
        System.setProperty("launcher.screenshot", args.length > 0 ? args[0] : "target/start-screenshot.png");
        StubServer server = new StubServer(new File("target/stubserver-data"), new File("stubs/server/data")).start(PORT);
        System.out.println("Servidor: " + server.getUrl());
        Result result;
        try {
            result = JUnitCore.runClasses(Launcher.class);
        } finally {
            server.stop();
        }
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        // Threads the app leaves running (Cordova, sync) must not keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // A device with its shared storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Every device has an ANDROID_ID (Robolectric leaves it null).
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5b2e8c41d09f7a36");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launch);

        ShadowActivity.PermissionsRequest answered = null;
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!activity.getClass().getName().equals(TARGET_ACTIVITY)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(TARGET_ACTIVITY + " did not start; last activity: " + activity.getClass().getName());
            }
            // The user grants whatever the app asks for; Android hands the answer back to the activity.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                System.out.println("Permisos concedidos: " + Arrays.toString(request.requestedPermissions));
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                Intent answer = new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The system starts the activity the app asked for (the permission prompts, also started as
            // activities, are answered above).
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = start(next);
            } else if (next == null) {
                Thread.sleep(100);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = findWebView(activity.getWindow().getDecorView());
        System.out.println("Actividad: " + activity.getClass().getName());
        System.out.println("URL: " + (webView != null ? shadowOf(webView).getLastLoadedUrl() : null));
        File login = new File(Path.getDataDir(), "lib/layout/screens/v2/loginscreen.html");
        System.out.println("Pantalla de login copiada: " + login + (login.exists() ? "" : " (no existe)"));
        System.out.println("Base de datos: " + Path.getDataBasePath(app) + (new File(Path.getDataBasePath(app)).exists() ? "" : " (no existe)"));
        System.out.println("Configuración guardada: " + app.getFileStreamPath("config.xml") + (app.getFileStreamPath("config.xml").exists() ? "" : " (no existe)"));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("launcher.screenshot", "target/start-screenshot.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Captura: " + png.getAbsolutePath());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> clazz = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(clazz, intent).setup().get();
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
