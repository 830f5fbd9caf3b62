/*
 * Opens the in-app painter from JavaScript, either to capture a signature or to draw on a blank
 * canvas or over a background image, and returns the saved image. Each action reserves a
 * timestamped .jpg path in the temporary directory, stores its options in fields and starts
 * PainterActivity for a result. onActivityResult then reads mType, set by callPainter, to pick the
 * answer: signatures get the path alone, drawings get the path and a size in KB, optionally after
 * a copy into the gallery. These fields are shared, so a result sees the options of the last call.
 */
package com.obrovio.core.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obrovio.core.activities.Common;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.plugins.media.MediaHelper;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.ImageHelper;
import com.obrovio.gui.painter.PainterActivity;
import com.obrovio.utils.Base64Helper;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGPainterPlugin extends BasePlugin {

    /**
     * Only TYPE_SIGNATURE switches the painter into signature mode, through the Signature extra.
     */
    final String TYPE_DRAW = "draw";
    final String TYPE_SIGNATURE = "signature";

    String mImagePath;
    boolean mResultResponse = false;
    /**
     * Written by each callPainter and read in onActivityResult to choose the response shape.
     */
    String mType = TYPE_SIGNATURE;
    private boolean mSaveToGallery = false;
    /**
     * When true, cancelling the painter sends a null result; otherwise no result is sent.
     */
    private boolean mNotifyOnCancel = false;

    /**
     * Code 100 reports a missing background file and 101 text that fails the Base64 check.
     */
    enum PainterError {
        FileNotFound(100),
        BadBase64(101);
        private int value;

        private PainterError(int value) {
            this.value = value;
        }
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Kept in the field because the painter result arrives later in onActivityResult, which
        // has no other way to reach the caller.
        this.callbackContext = callbackContext;
        Log.d("Plugin", action);

        try {
            if (action.equals("GetSignature")) {
                // Se dibuja algo en la pantalla.
                this.getSignature(action, args, callbackContext);
                return true;
            } else if (action.equals("GetImageFromPaint")) {
                // Se dibuja una imagen en pantalla (puede ser en blanco).
                this.getImageFromPaint(action, args, callbackContext);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            error(callbackContext, action, e);
        }

        return false;
    }


    private void getSignature(final String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                try {
                    if (args.length() > 0) {
                        // El primer parámetro indica el tipo de lienzo.
                        String type = args.getString(0);

                        // If the directory cannot be created, mImagePath keeps its previous value
                        // (null on first use), and that value is passed to the painter.
                        if (FilesUtil.createDirectory(Path.getTemporaryDir(), false, true)) {
                            mImagePath = Path.getTemporaryDir() + String.valueOf(System.currentTimeMillis()) + ".jpg";
                        }

                        // optBoolean yields false when the second argument is absent; signatures
                        // never go to the gallery.
                        mNotifyOnCancel = args.optBoolean(1); // El segundo parámetro indica si la firma debe notificar el cancelado.
                        mSaveToGallery = false;

                        // The type string is passed through as given, so any value other than
                        // "signature" opens a normal canvas and later gets the drawing-style
                        // response.
                        callPainter(type, mImagePath, null, null);
                    } else {
                        sendInsuficientParams(callbackContext);
                    }

                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void getImageFromPaint(final String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                try {
                    GetImageFromPaintRequest getImageFromPaintRequest = null;

                    // Without an argument the request stays null, which opens a blank canvas with
                    // both options off.
                    if (args.length() > 0)
                        getImageFromPaintRequest = JsonHelper.fromJson(args.getString(0), GetImageFromPaintRequest.class);

                    getImageFromPaint(callbackContext, getImageFromPaintRequest);

                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void getImageFromPaint(CallbackContext callbackContext, GetImageFromPaintRequest getImageFromPaintRequest) {

        if (FilesUtil.createDirectory(Path.getTemporaryDir(), false, true)) {
            mImagePath = Path.getTemporaryDir() + String.valueOf(System.currentTimeMillis()) + ".jpg";
        }

        // A file path takes precedence, and backgroundImageBase64 is read only when
        // backgroundImage is null. The option fields are set before validation, so they change
        // even when an error is returned.
        if (getImageFromPaintRequest != null) {

            this.mSaveToGallery = getImageFromPaintRequest.isSaveToGallery();
            this.mNotifyOnCancel = getImageFromPaintRequest.isNotifyOnCancel();
            String backgroundImage = getImageFromPaintRequest.getBackgroundImage();

            if (backgroundImage != null) {
                // Se abre un archivo.
                if (FilesUtil.exists(backgroundImage)) {
                    callPainter(TYPE_DRAW, mImagePath, backgroundImage, null);
                } else {
                    // No se encontró el archivo indicado.
                    sendErrorResponse(callbackContext, PainterError.FileNotFound.value, "File not found");
                }
            } else {
                // Se abre un base64
                String backgroundImageBase64 = getImageFromPaintRequest.getBackgroundImageBase64();

                if (backgroundImageBase64 != null) {
                    if (Base64Helper.isBase64Encoded(backgroundImageBase64)) {
                        callPainter(TYPE_DRAW, mImagePath, null, backgroundImageBase64);
                    } else {
                        // El formato de codificación Base64 es incorrecto.
                        sendErrorResponse(callbackContext, PainterError.BadBase64.value, "Bad Base64");
                    }
                } else {
                    // No se recibió ni un path ni un base64.
                    sendInsuficientParams(callbackContext);
                }
            }

        } else {
            // Se abre en blanco.
            this.mSaveToGallery = false;
            this.mNotifyOnCancel = false;
            callPainter(TYPE_DRAW, mImagePath, null, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == Common.RequestCodes.CALL_PAINTER) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = intent.getExtras();
                // The path returned by the painter replaces the reserved one and is the one
                // reported.
                mImagePath = extras.getString("ImagePath");

                if (mType.equals(TYPE_SIGNATURE))
                    sendGetSignatureResponse(this.mImagePath);
                else
                    sendGetImageFromPaintResponse(this.mImagePath);
            } else {
                // Any other result code, such as a cancel, goes through sendNullOrNoResult.
                sendNullOrNoResult(callbackContext);
            }
        }
    }

    private void callPainter(String type, String imagePath, String backgroundImagePath, String backgroundImageBase64) {

        Intent intent = new Intent(getActivity(), PainterActivity.class);
        intent.putExtra("ImagePath", imagePath);
        intent.putExtra("Signature", type.equals(TYPE_SIGNATURE));
        intent.putExtra("signatureTitle", LanguageManager.getText("SignatureTitle"));
        intent.putExtra("canvasTitle", LanguageManager.getText("CanvasTitle"));
        intent.putExtra("chooseColorTitle", LanguageManager.getText("ChooseColorTitleText"));
        intent.putExtra("strokeWidthTitle", LanguageManager.getText("StrokeWidthTitleText"));
        intent.putExtra("backgroundImagePath", backgroundImagePath);
        intent.putExtra("backgroundImageBase64", backgroundImageBase64);

        // Recorded just before launch so that onActivityResult can tell the two flows apart.
        mType = type;
        cordova.startActivityForResult(this, intent, Common.RequestCodes.CALL_PAINTER);
    }

    private void sendGetSignatureResponse(final String imagePath) {

        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {
                    // Reads the mImagePath field, which onActivityResult has just set to the same
                    // value as imagePath. The thumbnail is written before the path is returned as
                    // a plain string.
                    ImageHelper.saveThumbnail(mImagePath);
                    callbackContext.success(mImagePath);
                } catch (Exception e) {
                    sendErrorResponse(CommonError.GenericError.value, e.getMessage());
                }
            }
        });
    }

    private void sendGetImageFromPaintResponse(final String filepath) {

        cordova.getThreadPool().execute(new Runnable() {

            public void run() {

                // The size is measured in kilobytes before the optional gallery copy and the
                // thumbnail.
                try {
                    // Se obtiene image path y tamaño.
                    long size = FilesUtil.getFileSize(filepath, FilesUtil.SIZE_KB);

                    // Se guarda la imagen en la galería si corresponde.
                    if (mSaveToGallery)
                        saveToGallery(filepath);

                    //Se obtiene el thumbnail.
                    ImageHelper.saveThumbnail(filepath);

                    // Serialized through getJsonObject into the success payload built from the
                    // path and size.
                    GetImageFromPaintResponse response = new GetImageFromPaintResponse(filepath, size);

                    JSONObject jsonObject = getJsonObject(response);
                    callbackContext.success(jsonObject);

                } catch (Exception e) {
                    // A failure in the size, copy or thumbnail step ends in a generic error and no
                    // image result.
                    sendErrorResponse(CommonError.GenericError.value, e.getMessage());
                }
            }
        });
    }

    private class GetImageFromPaintResponse {

        public GetImageFromPaintResponse(String path, long size) {
            this.path = path;
            this.size = size;
        }

        private String path;
        private long size;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    /**
     * Filled from the JSON argument of GetImageFromPaint; fields missing from the JSON stay null
     * or false.
     */
    private class GetImageFromPaintRequest {

        private String backgroundImage;
        private String backgroundImageBase64;
        private boolean saveToGallery;
        private boolean notifyOnCancel;

        public String getBackgroundImage() {
            return backgroundImage;
        }

        public String getBackgroundImageBase64() {
            return backgroundImageBase64;
        }

        public boolean isSaveToGallery() {
            return saveToGallery;
        }

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }
    }

    private void saveToGallery(String filepath) throws Exception {

        File file = new File(filepath);

        // Nothing happens when the file is missing. Otherwise it is copied under the same file
        // name into the gallery directory, created if absent, and registered through MediaHelper
        // as an image.
        if (file.exists()) {
            String galleryDir = Path.getGalleryDir(getActivity().getApplicationContext());

            if (!FilesUtil.exists(galleryDir))
                FilesUtil.createDirectory(galleryDir, false, false);

            String filename = file.getName();
            String destFile = galleryDir + filename;

            FilesUtil.copyFile(filepath, destFile);

            MediaHelper.insertMedia(getActivity().getContentResolver(), destFile, filename, "", MediaHelper.MEDIA_TYPE_IMAGE);
        }
    }

    private void sendNullOrNoResult(CallbackContext callbackContext) {
        if (mNotifyOnCancel)
            sendNullResult(callbackContext);
        else
            sendNoResult(callbackContext);
    }
}
