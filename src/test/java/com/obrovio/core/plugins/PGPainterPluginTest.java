/*
 * Runs the PGPainter plugin's GetSignature and GetImageFromPaint actions end to end under
 * Robolectric with native graphics, so saved JPEGs hold real pixels. Each test asks PageHost to
 * exec a call, takes the intent the plugin started for result and starts PainterActivity with it.
 * It drives that activity with touch strokes, toolbar items and dialogs, then hands the result
 * back with the same request code and reads the plugin's reply for that call. Tests decode the
 * replied file path and check pixels against what they drew, and check gallery copies against the
 * entries FakeMediaProvider records.
 */
package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.obrovio.core.globals.Path;
import com.obrovio.core.plugins.media.FakeMediaProvider;
import com.obrovio.core.plugins.media.MediaHelper;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.gui.R;
import com.obrovio.gui.painter.PainterActivity;
import com.obrovio.gui.views.PainterView;
import com.obrovio.utils.Base64Helper;
import com.thebluealliance.spectrum.internal.ColorItem;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * GetSignature and GetImageFromPaint as the page calls them (PGPainter through Cordova), with
 * PainterActivity driven as the user does: strokes, the colour and width dialogs, clear, done.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PGPainterPluginTest {

    private Application mApp;
    /**
     * Plays the page's side: runs plugin calls, records activities started for result, and returns
     * each call's reply.
     */
    private PageHost mPage;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Sets the app directory that Path.getAppDir, getThumbnailPath and getGalleryDir build on
        // in the tests below.
        Path.setAppDir(mApp, "Amplus", true);
        // Registers the fake provider under the media authority, so gallery copies are recorded
        // where MediaHelper.getMediaFiles reads them.
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        mPage = new PageHost();
    }

    @Test
    public void aSignatureInTheChosenColourAndWidthIsSavedWithItsThumbnail() throws Exception {
        // exec returns a handle for the call; reply(call) later fetches what the plugin answered
        // to it.
        String call = mPage.exec("PGPainter", "GetSignature", "signature");
        ShadowActivity.IntentForResult started = mPage.nextStartedForResult();
        // The plugin launches the painter with request code 103 and the signature flag;
        // returnResult below must use the same code.
        assertEquals(103, started.requestCode);
        assertTrue(started.intent.getBooleanExtra(PainterActivity.SIGNATURE, false));
        PainterActivity painter = mPage.start(PainterActivity.class, started.intent);
        PainterView view = (PainterView) painter.findViewById(R.id.painterView);

        // A first stroke, wiped with the clear button
        stroke(view, 20, 20, 120);
        painter.findViewById(R.id.fab_clear).performClick();

        // Second colour of the palette, then a width of 20 px
        menu(painter, R.id.action_color);
        DialogFragment colours = dialog(painter, "ColorPicker");
        // colorItems collects the palette swatches in layout order, so index 1 is the second
        // colour.
        colorItems(colours.getDialog().getWindow().getDecorView()).get(1).performClick();
        ((android.support.v7.app.AlertDialog) colours.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's dismissal and colour callbacks run before the next toolbar item is
        // used.
        shadowOf(Looper.getMainLooper()).idle();
        menu(painter, R.id.action_stroke);
        DialogFragment width = dialog(painter, "StrokeWidthDialog");
        ((SeekBar) width.getDialog().findViewById(R.id.seekBar)).setProgress(20);
        ((android.app.AlertDialog) width.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A seek bar progress of 20 becomes a stroke width of 20 px.
        assertEquals(20f, view.getStrokeWidth(), 0f);

        // The second stroke, along y 100 from x 20 to 200, passes through the checked pixel (110,
        // 100).
        stroke(view, 20, 100, 200);
        menu(painter, R.id.action_done);
        mPage.returnResult(painter, 103);

        PluginResult reply = mPage.reply(call);
        assertEquals(PluginResult.Status.OK.ordinal(), reply.getStatus());
        String path = reply.getStrMessage();
        // The plugin picks the output path before launching the painter and replies with that same
        // path.
        assertEquals(started.intent.getStringExtra(PainterActivity.IMAGE_PATH), path);
        assertTrue(new File(Path.getThumbnailPath(path)).exists());
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertColour(0xFF1565C0, saved.getPixel(110, 100));
        assertColour(Color.WHITE, saved.getPixel(70, 20));
    }

    @Test
    public void aCancelledSignatureRepliesNoResultAndACallWithoutTypeIsRefused() throws Exception {
        String call = mPage.exec("PGPainter", "GetSignature", "signature");
        PainterActivity painter = mPage.start(PainterActivity.class, mPage.nextStartedForResult().intent);
        // Leaving through the home button sends back a cancelled result, which the plugin answers
        // with NO_RESULT.
        shadowOf(painter).clickMenuItem(android.R.id.home);
        mPage.returnResult(painter, 103);
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), mPage.reply(call).getStatus());

        // With null arguments the signature type is missing, so the call is refused at once
        // without starting the painter.
        PluginResult noType = mPage.reply(mPage.exec("PGPainter", "GetSignature", null));
        assertEquals(PluginResult.Status.ERROR.ordinal(), noType.getStatus());
        assertEquals(BasePlugin.CommonError.InsufficientParams.value, new JSONObject(noType.getMessage()).getInt("errorCode"));
    }

    @Test
    public void aDrawingOnAFileIsSavedAtTheFileSizeAndCopiedToTheGalleryAndTheNextBlankOneIsNot() throws Exception {
        String background = Path.getAppDir() + "fondo.jpg";
        write(background, jpeg(300, 150, Color.RED));

        // saveToGallery asks for a copy of the result in the gallery directory besides the saved
        // file.
        String call = mPage.exec("PGPainter", "GetImageFromPaint", "{\"backgroundImage\":\"" + background + "\",\"saveToGallery\":true}");
        ShadowActivity.IntentForResult started = mPage.nextStartedForResult();
        assertEquals(background, started.intent.getStringExtra(PainterActivity.BACKGROUND_IMAGE_PATH));
        PainterActivity painter = mPage.start(PainterActivity.class, started.intent);
        stroke((PainterView) painter.findViewById(R.id.painterView), 10, 10, 60);
        menu(painter, R.id.action_done);
        mPage.returnResult(painter, 103);

        JSONObject reply = new JSONObject(mPage.reply(call).getMessage());
        String path = reply.getString("path");
        // The reply's size must match FilesUtil.getFileSize for the saved path.
        assertEquals(FilesUtil.getFileSize(path, 1), reply.getLong("size"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(300, saved.getWidth());
        assertEquals(150, saved.getHeight());
        // The point (250, 120) is far from the stroke along y 10, x 10 to 60, so the red
        // background shows there.
        assertColour(Color.RED, saved.getPixel(250, 120));
        String copy = Path.getGalleryDir(mApp) + new File(path).getName();
        assertTrue(new File(copy).exists());
        // The provider's first media entry points at the gallery copy, not at the original file.
        assertEquals(copy, MediaHelper.getMediaFiles(mApp, 1)[0].getData());

        // A blank canvas asked next is not copied to the gallery
        String blank = mPage.exec("PGPainter", "GetImageFromPaint", null);
        painter = mPage.start(PainterActivity.class, mPage.nextStartedForResult().intent);
        menu(painter, R.id.action_done);
        mPage.returnResult(painter, 103);
        path = new JSONObject(mPage.reply(blank).getMessage()).getString("path");
        assertTrue(new File(path).exists());
        assertFalse(new File(Path.getGalleryDir(mApp) + new File(path).getName()).exists());
    }

    @Test
    public void aBase64BackgroundAndABlankCanvasAreDrawnOn() throws Exception {
        String b64 = Base64Helper.encodeToString(jpeg(80, 40, Color.GREEN));
        // The background arrives as base64 text of an 80 by 40 green JPEG instead of a file path.
        String onImage = mPage.exec("PGPainter", "GetImageFromPaint", "{\"backgroundImageBase64\":\"" + b64 + "\"}");
        PainterActivity painter = mPage.start(PainterActivity.class, mPage.nextStartedForResult().intent);
        menu(painter, R.id.action_done);
        mPage.returnResult(painter, 103);
        Bitmap saved = BitmapFactory.decodeFile(new JSONObject(mPage.reply(onImage).getMessage()).getString("path"));
        assertEquals(80, saved.getWidth());
        assertColour(Color.GREEN, saved.getPixel(40, 20));

        String blank = mPage.exec("PGPainter", "GetImageFromPaint", null);
        painter = mPage.start(PainterActivity.class, mPage.nextStartedForResult().intent);
        View view = painter.findViewById(R.id.painterView);
        stroke((PainterView) view, 10, 10, 60);
        menu(painter, R.id.action_done);
        mPage.returnResult(painter, 103);
        saved = BitmapFactory.decodeFile(new JSONObject(mPage.reply(blank).getMessage()).getString("path"));
        // Without a background the saved image takes the painter view's width.
        assertEquals(view.getWidth(), saved.getWidth());
        // The stroke along y 10 is black in the default colour, while the rest of the blank canvas
        // stays white.
        assertColour(Color.BLACK, saved.getPixel(35, 10));
        assertColour(Color.WHITE, saved.getPixel(35, 60));
    }

    @Test
    public void aMissingFileAndBadBase64AreRefused() throws Exception {
        PluginResult missing = mPage.reply(mPage.exec("PGPainter", "GetImageFromPaint", "{\"backgroundImage\":\"" + Path.getAppDir() + "none.jpg\"}"));
        assertEquals(100, new JSONObject(missing.getMessage()).getInt("errorCode"));
        PluginResult bad = mPage.reply(mPage.exec("PGPainter", "GetImageFromPaint", "{\"backgroundImageBase64\":\"no es base64!\"}"));
        assertEquals(101, new JSONObject(bad.getMessage()).getInt("errorCode"));
        // Neither refused call started the painter, so nothing is left waiting for a result.
        assertNull(mPage.nextStartedForResult());
    }

    /**
     * Triggers a toolbar item as if tapped. Idling the main looper first runs pending work, and
     * idling again afterwards makes sure what the item posts, such as dialog fragments or
     * finishing, has run before the caller goes on.
     */
    private static void menu(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment dialog(PainterActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Walks the view tree depth first and collects ColorItem views in child order; children of a
     * ColorItem are not searched.
     */
    private static List<View> colorItems(View view) {
        List<View> items = new ArrayList<>();
        if (view instanceof ColorItem) {
            items.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                items.addAll(colorItems(((ViewGroup) view).getChildAt(i)));
        }
        return items;
    }

    /**
     * A finger drawn along a horizontal line.
     */
    private static void stroke(View view, float fromX, float y, float toX) {
        // All events share one timestamp. Moves come every 10 px: from 20 to 120 gives DOWN at 20,
        // MOVE at 30 through 120, then UP at 120. If the stroke is shorter than 10 px, it has no
        // moves.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (float x = fromX + 10; x <= toX; x += 10)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * Compares the blue, green and red bytes (shifts 0, 8 and 16), not alpha; each must differ by
     * under 40. For Color.RED, red must be above 215 and green and blue below 40.
     */
    private static void assertColour(int expected, int actual) {
        // JPEG: each channel within a small distance
        for (int shift = 0; shift <= 16; shift += 8)
            assertTrue(String.format("%08X vs %08X", expected, actual),
                    Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) < 40);
    }

    private static byte[] jpeg(int width, int height, int colour) {
        // A solid single-colour bitmap; compressing it at quality 95 shifts colours slightly,
        // which assertColour allows for.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static void write(String path, byte[] data) throws Exception {
        // Creates the parent directories so the file can be written under an app directory that
        // may not exist yet.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }
}
