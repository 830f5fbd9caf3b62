package com.obrovio.core.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.utils.serializer.JsonHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

/**
 * Base de los plugins PG*: respuestas comunes a JS, diálogos de progreso y de confirmación, y
 * permisos pedidos a través de Cordova (la respuesta llega al onRequestPermissionResult del plugin).
 * Los errores se envían con el formato {"errorCode", "errorMessage"}.
 */
public abstract class BasePlugin extends CordovaPlugin {

    /**
     * Códigos de error comunes a todos los plugins (los de cada plugin empiezan en 100).
     */
    public enum CommonError {
        None(0),
        GenericError(1),
        InsufficientParams(2);

        public final int value;

        CommonError(int value) {
            this.value = value;
        }
    }

    protected CallbackContext callbackContext;

    private ProgressDialog mProgressDialog;
    private volatile int mConfirmResult = 0;

    protected Activity getActivity() {
        return cordova.getActivity();
    }

    /**
     * Cierra el diálogo de progreso, registra la excepción y responde ERROR a JS.
     */
    protected void error(CallbackContext callbackContext, String action, Exception e) {
        dismissProgressDialog();
        AMPLogManager.error(Global.getStackTraceLog(getClass().getSimpleName() + " - " + action, e));
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
        sendErrorResponse(callbackContext, CommonError.GenericError.value, message);
    }

    protected void sendInsuficientParams(CallbackContext callbackContext) {
        sendErrorResponse(callbackContext, CommonError.InsufficientParams.value, "Parámetros insuficientes");
    }

    protected void sendNoResult() {
        sendNoResult(callbackContext);
    }

    protected void sendNoResult(CallbackContext callbackContext) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
    }

    /**
     * OK sin valor (JS recibe null).
     */
    protected void sendNullResult(CallbackContext callbackContext) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, (String) null));
    }

    protected void sendErrorResponse(int errorCode, String message) {
        sendErrorResponse(callbackContext, errorCode, message);
    }

    protected void sendErrorResponse(CallbackContext callbackContext, int errorCode) {
        sendErrorResponse(callbackContext, errorCode, null);
    }

    protected void sendErrorResponse(CallbackContext callbackContext, int errorCode, String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("errorCode", errorCode);
            error.put("errorMessage", message);
        } catch (JSONException ignored) {
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, error));
    }

    /**
     * JSON del objeto con Gson (respeta @SerializedName).
     */
    protected JSONObject getJsonObject(Object object) throws JSONException {
        return new JSONObject(JsonHelper.toJson(object));
    }

    protected JSONArray getJsonArray(String[] values) throws JSONException {
        return new JSONArray(JsonHelper.toJson(values));
    }

    protected boolean hasPermission(String permission) {
        return PermissionHelper.hasPermission(getActivity(), permission);
    }

    protected void requestPermission(String permission, int requestCode) {
        PermissionHelper.requestPermission(cordova, this, permission, requestCode);
    }

    /**
     * Debe llamarse en el hilo de la UI (puede mostrar alguno de los diálogos).
     */
    protected void requestPermission(String permission, int requestCode, AlertDialog rationaleDialog, AlertDialog neverAskDialog) {
        PermissionHelper.requestPermission(cordova, this, permission, requestCode, rationaleDialog, neverAskDialog);
    }

    /**
     * Diálogo para un permiso denegado para siempre: aceptar abre los ajustes de la aplicación con
     * requestCode (vuelve por onActivityResult); cancelar responde NO_RESULT.
     */
    protected AlertDialog getNeverAskPermissionDialog(String title, String message, final int requestCode) {
        final Activity activity = getActivity();
        return UIHelper.createConfirmDialog(activity, title, message,
                activity.getString(R.string.grant_permission), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        cordova.startActivityForResult(BasePlugin.this, intent, requestCode);
                    }
                },
                LanguageManager.getText("Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendNoResult(callbackContext);
                    }
                });
    }

    protected void showProgressDialog(String title, String message) {
        showProgressDialog(title, message, null);
    }

    /**
     * Muestra el diálogo de progreso (desde cualquier hilo). Si ya hay uno visible lo actualiza.
     * Con onCancel el diálogo se puede cancelar.
     */
    protected void showProgressDialog(final String title, final String message, final DialogInterface.OnCancelListener onCancel) {
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog == null) {
                    mProgressDialog = UIHelper.createProgressDialog(activity);
                }
                mProgressDialog.setTitle(title);
                mProgressDialog.setMessage(message);
                mProgressDialog.setCancelable(onCancel != null);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnCancelListener(onCancel);
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        });
    }

    protected void dismissProgressDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });
    }

    /**
     * Muestra una pregunta Aceptar/Cancelar y bloquea el hilo que llama hasta la respuesta, que
     * queda en getConfirmResult(). No debe llamarse desde el hilo de la UI.
     */
    protected void showConfirmDialog(final String title, final String message) {
        final CountDownLatch answered = new CountDownLatch(1);
        mConfirmResult = 0;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = UIHelper.createConfirmDialog(getActivity(), title, message,
                        LanguageManager.getText("OK"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mConfirmResult = 1;
                                answered.countDown();
                            }
                        },
                        LanguageManager.getText("Cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mConfirmResult = 0;
                                answered.countDown();
                            }
                        });
                dialog.setCancelable(false);
                dialog.show();
            }
        });
        try {
            answered.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 1 si se aceptó la última pregunta de showConfirmDialog, 0 si no.
     */
    protected int getConfirmResult() {
        return mConfirmResult;
    }

    /**
     * Cierra la aplicación.
     */
    protected void exit() {
        getActivity().finish();
    }
}
