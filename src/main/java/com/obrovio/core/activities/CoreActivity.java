/*
 * Gates start-up on two runtime permissions, phone state and external storage, and runs
 * initialization only once both are held. If either is missing, the phone permission is resolved
 * first. The storage request goes out only after phone is granted, because checkPhonePermission
 * returns false when it has to ask and so short-circuits the &&. Grant results arrive in
 * onRequestPermissionsResult and a return from the system app-details screen arrives in
 * onActivityResult; both lead to init, which calls Init.initialize and, only if that returns true,
 * onInit. Subclasses can replace the layout through getActivityContentView and the start-up work
 * through onInit.
 */
package com.obrovio.core.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.obrovio.core.Init;
import com.obrovio.core.R;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;

public class CoreActivity extends Activity {

    /**
     * The settings code shares the value 1000 with CODE_PERMISSION_PHONE, but the two never meet:
     * the settings result comes back through onActivityResult and permission results through
     * onRequestPermissionsResult.
     */
    private final int CODE_REQUEST_APPLICATION_SETTINGS = 1000;
    private final int CODE_PERMISSION_PHONE = 1000;
    private final int CODE_PERMISSION_STORAGE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getActivityContentView());

        // init runs straight away only when both permissions are already granted, as it does on
        // the grant paths: Init.initialize first, then onInit.
        if (hasPermissions()) {
            init();
        } else {
            requestPermissions();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user has come back from the app-details screen, which may or may not have changed
        // anything. Re-running both checks either proceeds to init or asks again for the first
        // permission still missing.
        if (requestCode == CODE_REQUEST_APPLICATION_SETTINGS) {
            if (checkPhonePermission() && checkStoragePermission()) {
                init();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Phone permission is requested first, then storage; a denial asks again
        if (requestCode == CODE_PERMISSION_PHONE) {
            // An empty grantResults array, as when the request is interrupted, is treated like a
            // denial and leads to another request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Phone is granted now. If storage is also held, init runs; otherwise the storage
                // request goes out and its answer returns here under CODE_PERMISSION_STORAGE.
                if (checkStoragePermission()) {
                    init();
                }
            } else {
                requestPhonePermission();
            }
        } else if (requestCode == CODE_PERMISSION_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage is only ever requested after phone was found granted, so a storage grant
                // is enough to start init.
                init();
            } else {
                requestStoragePermission();
            }
        }
    }

    /**
     * Runs Init.run on a plain new thread, so the work runs off the main thread and onInit returns
     * at once. An overriding subclass replaces this work unless it calls super.
     */
    protected void onInit() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Init.run(CoreActivity.this);
            }
        }).start();
    }

    private boolean hasPermissions() {
        return hasPhonePermission() && hasStoragePermission();
    }

    /**
     * onCreate ignores the boolean result; what matters is the side effect of requesting the first
     * missing permission.
     */
    private boolean requestPermissions() {
        return checkPhonePermission() && checkStoragePermission();
    }

    /**
     * Returns true only when the permission is already held. Returning false after starting the
     * request is what stops the caller's && from checking storage at the same time.
     */
    private boolean checkPhonePermission() {
        if (!hasPhonePermission()) {
            requestPhonePermission();
            return false;
        }
        return true;
    }

    private boolean checkStoragePermission() {
        if (!hasStoragePermission()) {
            requestStoragePermission();
            return false;
        }
        return true;
    }

    private boolean hasPhonePermission() {
        return PermissionHelper.hasPermission(this, Manifest.permission.READ_PHONE_STATE);
    }

    private void requestPhonePermission() {
        // Hands PermissionHelper the permission, the code its grant result will carry, and two
        // prepared dialogs: one for a plain denial and one for a permanent denial that sends the
        // user to settings.
        PermissionHelper.requestPermission(this, Manifest.permission.READ_PHONE_STATE, CODE_PERMISSION_PHONE,
                getPermissionDeniedDialog(
                        getString(R.string.denied_phone_permission_title),
                        getString(R.string.denied_phone_permission_message),
                        Manifest.permission.READ_PHONE_STATE, CODE_PERMISSION_PHONE),
                getPermissionNeverAskDialog(
                        getString(R.string.never_ask_phone_permission_title),
                        getString(R.string.never_ask_phone_permission_message), CODE_REQUEST_APPLICATION_SETTINGS));
    }

    private boolean hasStoragePermission() {
        return PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void requestStoragePermission() {
        PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, CODE_PERMISSION_STORAGE,
                getPermissionDeniedDialog(
                        getString(R.string.denied_storage_permission_title),
                        getString(R.string.denied_storage_permission_message),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, CODE_PERMISSION_STORAGE),
                getPermissionNeverAskDialog(
                        getString(R.string.never_ask_storage_permission_title),
                        getString(R.string.never_ask_storage_permission_message), CODE_REQUEST_APPLICATION_SETTINGS));
    }

    /**
     * Continue asks again through the three-argument requestPermission, without dialogs, using the
     * same request code so the answer reaches the same branch of onRequestPermissionsResult.
     * Cancel closes the activity, so init never runs.
     */
    private AlertDialog getPermissionDeniedDialog(String title, String message, final String permission, final int requestCode) {
        return UIHelper.createConfirmDialog(this, title, message,
                getString(R.string.continue_), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionHelper.requestPermission(CoreActivity.this, permission, requestCode);
                    }
                },
                getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * Grant opens the app-details settings with CODE_REQUEST_APPLICATION_SETTINGS so the return
     * lands in onActivityResult. Cancel closes the activity.
     */
    private AlertDialog getPermissionNeverAskDialog(String title, String message, final int requestCode) {
        return UIHelper.createConfirmDialog(this, title, message,
                getString(R.string.grant_permission), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openApplicationDetailsSettings(requestCode);
                    }
                },
                getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    private void openApplicationDetailsSettings(int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI naming this app makes the settings screen open on its own details page
        // rather than on the app list.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, requestCode);
    }

    private void init() {
        // If initialize returns false, onInit is skipped and nothing else is scheduled from here.
        if (Init.initialize(this)) {
            onInit();
        }
    }

    /**
     * Default layout, read once in onCreate; subclasses override this to supply their own.
     */
    protected int getActivityContentView() {
        return R.layout.main;
    }
}
