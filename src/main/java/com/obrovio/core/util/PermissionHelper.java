/*
 * Runtime permission helpers for plain activities and Cordova plugins. A shared preference keyed
 * by the permission name records whether the app has asked for it yet, defaulting to true for
 * never asked. getPermissionStatus combines that flag with the system rationale flag to tell an
 * ordinary denial from the state where the system no longer shows its prompt. The request methods
 * use that status either to show a caller-supplied explanation dialog or to send the system
 * request and mark the permission as asked.
 */
package com.obrovio.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.obrovio.core.managers.PreferencesManager;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class PermissionHelper {

    public static final int PERMISSION_STATUS_GRANTED = 0;
    public static final int PERMISSION_STATUS_DENIED = 1;
    public static final int PERMISSION_STATUS_NEVER_ASK = 2;

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Not granted and either never asked or a rationale wanted counts as an ordinary denial. Not
     * granted, already asked and no rationale wanted is read as the never-ask-again state, since
     * the system stops asking for a rationale then. For example, after a single refusal the
     * rationale flag is true, giving DENIED.
     */
    public static int getPermissionStatus(Activity caller, String permission) {
        if (ContextCompat.checkSelfPermission(caller, permission) != PackageManager.PERMISSION_GRANTED) {
            if (isPermissionFirstAsked(caller, permission) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(caller, permission)) {
                return PERMISSION_STATUS_DENIED;
            } else {
                return PERMISSION_STATUS_NEVER_ASK;
            }
        }

        return PERMISSION_STATUS_GRANTED;
    }

    /**
     * Sends the request without updating the asked flag.
     */
    public static void requestPermission(
            Activity caller,
            String permission,
            int requestCode) {
        ActivityCompat.requestPermissions(caller, new String[]{permission}, requestCode);
    }

    /**
     * A granted permission does nothing. When a rationale is due and dialogAlreadyAsked is given,
     * only that dialog is shown and no request is sent; in the never-ask state with
     * dialogNeverAskAgain given, that dialog is shown instead. Every other case sends the system
     * request and marks the permission as asked.
     */
    public static void requestPermission(
            Activity caller,
            String permission,
            int requestCode,
            AlertDialog dialogAlreadyAsked,
            AlertDialog dialogNeverAskAgain) {

        int permissionStatus = getPermissionStatus(caller, permission);
        if (permissionStatus == PERMISSION_STATUS_DENIED) {
            boolean needsToExplainPermission = dialogAlreadyAsked != null &&
                    ActivityCompat.shouldShowRequestPermissionRationale(caller, permission);
            if (needsToExplainPermission) {
                dialogAlreadyAsked.show();
            } else {
                ActivityCompat.requestPermissions(caller, new String[]{permission}, requestCode);
                setPermissionAlreadyAsked(caller, permission);
            }
        } else if (permissionStatus == PERMISSION_STATUS_NEVER_ASK) {
            if (dialogNeverAskAgain != null) {
                dialogNeverAskAgain.show();
            } else {
                ActivityCompat.requestPermissions(caller, new String[]{permission}, requestCode);
                setPermissionAlreadyAsked(caller, permission);
            }
        }
    }

    public static void requestPermission(
            CordovaInterface cordova,
            CordovaPlugin plugin,
            String permission,
            int requestCode) {
        // Stores true under the permission key, which isPermissionFirstAsked reads the same as
        // never asked, so a later refusal is reported as DENIED.
        cordova.requestPermission(plugin, requestCode, permission);
        PreferencesManager.putBooleanPreference(cordova.getActivity(), permission, true);
    }

    /**
     * Same decisions as the Activity overload, but requests go through Cordova so the result is
     * delivered to the plugin.
     */
    public static void requestPermission(
            CordovaInterface cordova,
            CordovaPlugin plugin,
            String permission,
            int requestCode,
            AlertDialog dialogAlreadyAsked,
            AlertDialog dialogNeverAskAgain) {

        Activity caller = cordova.getActivity();
        int permissionStatus = getPermissionStatus(caller, permission);
        if (permissionStatus == PERMISSION_STATUS_DENIED) {
            boolean needsToExplainPermission = dialogAlreadyAsked != null &&
                    ActivityCompat.shouldShowRequestPermissionRationale(caller, permission);
            if (needsToExplainPermission) {
                dialogAlreadyAsked.show();
            } else {
                cordova.requestPermission(plugin, requestCode, permission);
                setPermissionAlreadyAsked(caller, permission);
            }
        } else if (permissionStatus == PERMISSION_STATUS_NEVER_ASK) {
            if (dialogNeverAskAgain != null) {
                dialogNeverAskAgain.show();
            } else {
                cordova.requestPermission(plugin, requestCode, permission);
                setPermissionAlreadyAsked(caller, permission);
            }
        }
    }

    /**
     * A missing preference counts as never asked.
     */
    private static boolean isPermissionFirstAsked(Context caller, String permission) {
        return PreferencesManager.getBooleanPreference(caller, permission, true);
    }

    private static void setPermissionAlreadyAsked(Context caller, String permission) {
        // Writes only when the flag is still true, so the change to false happens once.
        if (PreferencesManager.getBooleanPreference(caller, permission, true)) {
            PreferencesManager.putBooleanPreference(caller, permission, false);
        }
    }

}
