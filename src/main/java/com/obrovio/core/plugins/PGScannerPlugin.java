/*
 * Exposes a ScanCode action that opens the barcode capture screen and returns the scanned code
 * together with a target string supplied by JavaScript. If the camera permission is missing, it
 * asks for it first. When the user has chosen never to be asked again, a dialog leads to the app
 * settings, and both paths end by opening the scanner or sending no result. The pending
 * ScanCodeObj is saved and restored with the instance state so the result can still be answered
 * after the activity is recreated.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.obrovio.core.activities.Common;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.zxing.CaptureActivity;
import com.google.gson.annotations.SerializedName;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGScannerPlugin extends BasePlugin {

    /**
     * Both constants equal 1000 but are used in different places: this one as a permission request
     * code, the next as the activity request code for the settings screen.
     */
    private static final int CODE_PERMISSION_SCAN_CODE = 1000;
    private static final int CODE_REQUEST_APPLICATION_SETTINGS = 1000;

    boolean mResultResponse = false;

    private final static String EXTRA_SCAN_CODE_OBJECT = "scanCodeObject";

    ScanCodeObj mScanCodeObj = null;

    /**
     * Remembers which flow was waiting for permission, so that the return from settings knows to
     * resume scanning.
     */
    private int mCurrentPermissionRequestCode = 0;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        this.callbackContext = callbackContext;

        Log.d("Plugin", action);

        try {
            if (action.equals("ScanCode")) {
                // Se lanza la camara
                this.scanCode(action, args, callbackContext);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            error(callbackContext, action, e);
        }

        return false;
    }

    private void scanCode(final String action, final JSONArray args, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {

            public void run() {

                try {

                    // A fresh object for each scan. The target stays empty without an argument,
                    // while ["field1"] sets it to field1.
                    mScanCodeObj = new ScanCodeObj("", "");

                    if (args.length() > 0) {
                        String target = args.getString(0);

                        mScanCodeObj.setTarget(target);
                    }

                    // Without the permission nothing is launched here; scanning resumes in
                    // onRequestPermissionResult or after the settings screen.
                    if (hasCameraPermission())
                        openCameraForScan();
                    else {
                        mCurrentPermissionRequestCode = CODE_PERMISSION_SCAN_CODE;
                        requestCameraPermission(CODE_PERMISSION_SCAN_CODE);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }

            }
        });
    }

    private void openCameraForScan() {
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        intent.setAction("com.obrovio.zxing.SCAN");
        cordova.startActivityForResult(this, intent, Common.RequestCodes.SCAN_CODE);
    }

    private boolean hasCameraPermission() {
        return hasPermission(Manifest.permission.CAMERA);
    }

    private void requestCameraPermission(final int requestCode) {
        // The dialog is built and the permission requested on the UI thread, where dialogs must be
        // created.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog neverAskPermissionDialog = getNeverAskPermissionDialog(LanguageManager.getText("NeverAskCameraPermissionTitle"), LanguageManager.getText("NeverAskCameraPermissionMessage"), CODE_REQUEST_APPLICATION_SETTINGS);
                requestPermission(Manifest.permission.CAMERA, requestCode, null, neverAskPermissionDialog);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == Common.RequestCodes.SCAN_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // SCAN_RESULT carries the decoded text. A cancelled scan still answers with
                // success, with an empty code that JavaScript must check for.
                String code = intent.getStringExtra("SCAN_RESULT");
                mScanCodeObj.setCode(code);
            } else
                mScanCodeObj.setCode("");

            JSONObject jsonObject;

            try {
                jsonObject = getJsonObject(mScanCodeObj);
                callbackContext.success(jsonObject);
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
            }
        }
        //Existe un currentRequestCode, indica que no se pudo ejecutar un pedido de permiso por las siguientes alternativas:
        // - El usuario denegó el pedido la primera vez y no nos otorgó el permiso solicitado.
        // - El usuario marcó la opción 'Never ask again' y se tuvo que dirigir a la configuración de la aplicación.
        else if (requestCode == CODE_REQUEST_APPLICATION_SETTINGS) {
            // Only the scan flow is resumed; a denial at this point ends the call with no result.
            if (mCurrentPermissionRequestCode == CODE_PERMISSION_SCAN_CODE) {
                //Se vuelve a chequear si tenemos permiso, sino se cancela la captura del video.
                if (hasCameraPermission())
                    openCameraForScan();
                else
                    sendNoResult(callbackContext);
            }
        }

        // Called for every request code, after this plugin's own handling.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

        for (int i = 0; i < permissions.length; i++) {
            // Recorro todos los pedidos de permisos, y me fijo cuales ignorarlos y cuales no.
            String permission = permissions[i];

            if (permission.equals(Manifest.permission.CAMERA)) {
                // Reads the first grant result, which matches the camera when it is the only
                // permission requested; a denial ends the call with no result.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    sendNoResult(callbackContext);
                } else {
                    if (requestCode == CODE_PERMISSION_SCAN_CODE)
                        openCameraForScan();
                }
            }
        }
    }

    private static class ScanCodeObj implements Parcelable {

        /**
         * When serialized with Gson, the code appears under the name barcodeNum.
         */
        @SerializedName("barcodeNum")
        public String code;
        public String target;

        public ScanCodeObj(String code, String target) {
            this.code = code;
            this.target = target;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        /**
         * Reads in the same order that writeToParcel writes: code, then target.
         */
        public ScanCodeObj(Parcel in) {
            this.code = in.readString();
            this.target = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.code);
            dest.writeString(this.target);
        }

        public static final Parcelable.Creator<ScanCodeObj> CREATOR = new Parcelable.Creator<ScanCodeObj>() {
            @Override
            public ScanCodeObj createFromParcel(Parcel parcel) {
                return new ScanCodeObj(parcel);
            }

            @Override
            public ScanCodeObj[] newArray(int size) {
                return new ScanCodeObj[size];
            }
        };
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle b = new Bundle();
        // Stored so that the target survives if the activity is destroyed while the scanner is
        // open.
        b.putParcelable(EXTRA_SCAN_CODE_OBJECT, mScanCodeObj);
        return b;
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle bundle, CallbackContext callbackContext) {

        super.onRestoreStateForActivityResult(bundle, callbackContext);
        this.callbackContext = callbackContext;
        // Restores the pending scan together with the CallbackContext that Cordova hands over, so
        // onActivityResult can fill in the code and still answer JavaScript.
        this.mScanCodeObj = bundle.getParcelable(EXTRA_SCAN_CODE_OBJECT);
    }
}
