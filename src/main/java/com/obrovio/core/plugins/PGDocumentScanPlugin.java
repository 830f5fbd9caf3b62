/*
 * Photographs a document for a Cordova JavaScript call, optionally passes the photo to an external
 * scanner app for correction, then shrinks the image or lets the user resize it and returns its
 * path. execute hands the arguments to a background thread, which checks camera permission, CPU
 * architecture and whether the scanner app is installed, and offers download or install dialogs
 * when it is missing. Each step launches an activity and resumes in onActivityResult, keyed by
 * request code, so the paths, size limit and flags live in fields. The callbackContext field is
 * shared by every step and receives the final result.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.TextView;

import com.obrovio.core.activities.Common;
import com.obrovio.core.data.Addon;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AddonsManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.ImageHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.gui.activities.ResizeImageActivity;
import com.obrovio.gui.camera.CameraActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class PGDocumentScanPlugin extends BasePlugin {

	final String TAG = PGDocumentScanPlugin.class.getSimpleName();
	/**
	 * The floor and step are passed to ImageHelper.compressImage, and MAX_IMAGE_SIZE to
	 * ImageHelper.resizeImage, only in the automatic resize path.
	 */
	final int MIN_QUALITY_IMAGE = 30;
	final int QUALITYE_REDUCE_FACTOR = 5;
	final int MAX_IMAGE_SIZE = 1280;
	/**
	 * Intent action that callCamScanner starts to open the scanner app's processing screen.
	 */
	public static final String ACTION_PROCESS = "com.intsig.camscanner.ACTION_SELECT_PROCESS";
	/**
	 * Sent as the "api_key" extra with each processing request.
	 */
	private static String API_KEY = "YOUR_CAMSCANNER_API_KEY";

	private static final int CODE_PERMISSION_SCAN = 1000;
	/**
	 * Return code of the app settings screen opened from the never-ask-again permission dialog;
	 * handled at the end of onActivityResult.
	 */
	private static final int CODE_REQUEST_APPLICATION_SETTINGS = 1007;
	
	/**
	 * True once the user chooses to continue without the scanner, or when launching it throws;
	 * while true, a captured photo goes straight to resizing. Reset to false on each new request.
	 */
	private boolean mWithoutCamScanner = false;
	/**
	 * When true on return from the scanner, the call fails with the localized CameraNotFound text.
	 */
	private boolean mCameraNotFound = false;
	/**
	 * First argument; above 0 the image is compressed automatically in the background, 0 opens the
	 * interactive resize activity.
	 */
	private int mMaxSize = 0;
	/**
	 * Holds the captured photo and, after a successful scan, the processed one, since the output
	 * file is moved over it.
	 */
	private String mInputImagePath;
	/**
	 * Same name as the input with "Scanned" before the extension, for example dir/12345.jpg
	 * becomes dir/12345Scanned.jpg; empty until a temporary directory is found.
	 */
	private String mOutputImagePath;
	private String mTarget = null;
	/**
	 * Third argument; picks the in-app CameraActivity instead of the system capture intent.
	 */
	private boolean mCustomCamera = false;
	/**
	 * Set by installCamScanner so that onResume, after the installer returns, re-checks the
	 * installation once.
	 */
	private boolean mInstallCamScannerRequested = false;
	/**
	 * Fourth argument; chooses between a null result and no result when the user cancels.
	 */
	private boolean mNotifyOnCancel = false;
	
	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreStateForActivityResult.
	 */
	private static final String EXTRA_IMAGE_MAX_SIZE = "imageMaxSize";
	private static final String EXTRA_IMAGE_TARGET = "imageTarget";
	private static final String EXTRA_INPUT_IMAGE_PATH = "inputImagePath";
	private static final String EXTRA_OUTPUT_IMAGE_PATH = "outputImagePath";
	private static final String APP_NAME = "CamScanner";
	public static final String CAMSCANNER_PACKAGE = "com.intsig.camscannersdk";
	
	
	@Override
	public synchronized boolean execute(String action, JSONArray arguments, CallbackContext callbackContext) throws JSONException {
		// Kept in a field because the result arrives later, from activity results, dialogs or
		// worker threads.
		this.callbackContext = callbackContext;

		Log.d("Plugin", action);
		
		try
		{
			// Only this action is handled; any other returns false, which Cordova reports as an
			// invalid action.
			if (action.equals("DocumentCorrection")) {
				documentCorrection(action, arguments, callbackContext);
				return true;
			}
		} catch (Exception e) {
			// After reporting the error, execution falls through to return false.
			error(callbackContext, action, e);
		}
		
		return false;
	}
	
	@Override
	public Bundle onSaveInstanceState()
	{
		// Only the target, both paths and the size limit are saved; the boolean flags fall back to
		// their field defaults if the plugin is recreated.
		Bundle state = new Bundle();

		state.putString(EXTRA_IMAGE_TARGET, mTarget);
		state.putString(EXTRA_INPUT_IMAGE_PATH, mInputImagePath);
		state.putString(EXTRA_OUTPUT_IMAGE_PATH, mOutputImagePath);
		state.putInt(EXTRA_IMAGE_MAX_SIZE, mMaxSize);
		
		return state;
	}
	
	@Override
	public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext)
	{
		super.onRestoreStateForActivityResult(state, callbackContext);
		// The restored context replaces the one held by the destroyed instance, so the result
		// still reaches the pending JavaScript call.
		this.callbackContext = callbackContext;
		mTarget = state.getString(EXTRA_IMAGE_TARGET);
		mInputImagePath = state.getString(EXTRA_INPUT_IMAGE_PATH);
		mOutputImagePath = state.getString(EXTRA_OUTPUT_IMAGE_PATH);
		// A missing value gives 0, which selects the interactive resize activity.
		mMaxSize = state.getInt(EXTRA_IMAGE_MAX_SIZE, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closes any progress dialog shown while launching, whatever the outcome.
		dismissProgressDialog();
		
		if (resultCode == Activity.RESULT_OK) {

			// 100: system camera, 101: custom camera
			if(requestCode == Common.RequestCodes.CAPTURE_SYSTEM_IMAGE
					|| requestCode == Common.RequestCodes.CAPTURE_CUSTOM_IMAGE) {
				// The photo goes to the scanner only on ARM devices and when the user has not
				// opted out; otherwise it is resized as captured.
				if (canRunCamScanner() && !mWithoutCamScanner) {
					callCamScanner(mInputImagePath, mOutputImagePath);
				} else {
					resizeImage(mInputImagePath, mMaxSize);
				}
			}
			// 200: CamScanner processing
			else if (requestCode == Common.RequestCodes.REQUEST_CAMSCANNER_SDK) {
				if (mCameraNotFound) {
					String error = LanguageManager.getText("CameraNotFound");
					callbackContext.error(error);
				} else {
					// Moving the processed file over the input keeps mInputImagePath naming the
					// final image; resizing runs only when an output path is set and the move
					// succeeds.
					if (mOutputImagePath.length() > 0 && FilesUtil.move(mOutputImagePath, mInputImagePath)) {
						resizeImage(mInputImagePath, mMaxSize);
					}
				}
			} 
			// 104: resize image activity
			else if (requestCode == Common.RequestCodes.RESIZE_IMAGE) {
				// The context can be null when returning to a recreated plugin, so a new one is
				// bound to the WebView under the id "PGDocumentScan".
				if (callbackContext == null) {
					callbackContext = new CallbackContext("PGDocumentScan", webView);
				}
				
				try
				{
					ImageHelper.saveThumbnail(mInputImagePath);
					callbackContext.success(mInputImagePath);
				}
				catch(Exception e)
				{
					callbackContext.error(e.getMessage());
				}

				System.gc();
			}
		} else if (resultCode == 507) {
			// Result code 507 opens the no-connection dialog, whose continue button resizes the
			// unprocessed photo.
			showCamScannerWithoutConnectionAfterResult(callbackContext);
		} else {
			// Any other result code, such as a cancel, answers with a null result or no result
			// depending on mNotifyOnCancel.
			sendNullOrNoResult(callbackContext);
		}
		
		// 500: returning from the security settings
		if (requestCode == Common.RequestCodes.SECURITY_SETTINGS) {
			// This check runs after the result-code branch above, so a canceled return from
			// settings has already been answered before it; if unknown sources are now allowed the
			// install proceeds, otherwise the dialog is shown again.
			if (DeviceUtil.isNonPlayAppAllowed(getActivity())) {
				installCamScanner(getCamScannerUrl());
			} else {
				showNonPlayAppAllowedDialog(callbackContext);
			}
		} else if (requestCode == CODE_REQUEST_APPLICATION_SETTINGS) {
			// Returning from app settings after a permanent denial re-checks the permission and
			// continues as a fresh grant would.
			if (hasCameraPermission()) {
				if (canRunCamScanner()) {
					checkCamScannerNew(callbackContext);
				} else {
					documentCorrection();
				}
			} else {
				sendNoResult(callbackContext);
			}
		}
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
		if (requestCode == CODE_PERMISSION_SCAN) {
			// A grant continues exactly as the first request would; a denial or an empty result
			// array ends the call with no result.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (canRunCamScanner()) {
					checkCamScannerNew(callbackContext);
				} else {
					documentCorrection();
				}
			} else {
				sendNoResult(callbackContext);
			}
		}
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);

		// The installer returns by resuming the activity; if the app is installed but the device
		// is offline the user may continue without it, otherwise the check reruns and shows the
		// install or download dialog again if still needed.
		if (mInstallCamScannerRequested) {
			if (isCamScannerInstalled() && !NetworkManager.isNetworkAvailable(getActivity())) {
				showCamScannerWithoutConnectionAfterInstalled(callbackContext);
			} else {
				checkCamScannerNew(callbackContext);
			}
		}

		// Cleared on every resume so the re-check runs once per install attempt.
		mInstallCamScannerRequested = false;
	}

	private void documentCorrection(final String action, final JSONArray args, final CallbackContext callbackContext) {
		// Runs the checks on Cordova's thread pool rather than the thread that called execute.
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					// Arguments are positional, for example [800, "doc", true] gives a limit of
					// 800, target "doc", the custom camera and no cancel notification; a missing
					// boolean reads as false, and with no arguments the previous values stay.
					if (args.length() > 0) {
						mMaxSize = args.length() > 0 ? args.optInt(0) : 0;
						mTarget = args.length() > 1 ? args.getString(1) : null;
						mCustomCamera = args.optBoolean(2);
						mNotifyOnCancel = args.optBoolean(3);
					}
					
					// Each new request may use the scanner again, even if the last one opted out.
					mWithoutCamScanner = false;
					if (hasCameraPermission()) {
						if (canRunCamScanner()) {
							checkCamScannerNew(callbackContext);
						} else {
							documentCorrection();
						}
					} else {
						// The answer arrives in onRequestPermissionResult with this same code.
						requestCameraPermission(CODE_PERMISSION_SCAN);
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	private void checkCamScanner() {
        // Looks for the package among installed applications; if absent and an addon is
        // registered, shows its download URL as a link, and if no addon is registered nothing is
        // shown.
        if (!isPackageExists(CAMSCANNER_PACKAGE)){
        	Addon addon = AddonsManager.getAddonByName("CamScanner");
        	if (addon != null) {
        	    String url = addon.getUrl();
        		showAlertDialogOld(LanguageManager.getText("RequiredApp"),
        					String.format(LanguageManager.getText("RequiredAppNotFound"), "CamScanner")
        					+ ". " + LanguageManager.getText("Download") + ": " + url);
        	}
        }
        else {
            documentCorrection();    		
        }		
	}
	
	/**
	 * Installed app leads straight to capture; otherwise a downloaded archive under the data dir
	 * leads to the install dialog and no archive to the download dialog. With an empty URL no
	 * dialog is shown and no result is sent.
	 */
	private void checkCamScannerNew(CallbackContext callbackContext) {
		if (isCamScannerInstalled()) {
			documentCorrection();
		} else {
			String url = getCamScannerUrl();
			if (!TextUtils.isEmpty(url)) {
				if (isCamScannerDownloaded(url)) {
					showCamScannerNotInstalled(callbackContext, url);
				} else {
					showDownloadCamScanner(callbackContext, url);
				}
			}
		}
	}
	
	private void documentCorrection() {
		// Cleared first so a missing temporary directory leaves an empty output path, which the
		// scanner-return branch tests.
		mOutputImagePath = "";
		String dirPath = Path.getTemporaryDir();
        if (dirPath != null) {
        	FilesUtil.createDirectory(dirPath, false, true);
        	// The directory string is joined without a separator, so it is expected to end with
        	// one; the millisecond timestamp keeps names distinct between captures.
        	mInputImagePath = dirPath + String.valueOf(System.currentTimeMillis()) + ".jpg"; 
        	mOutputImagePath = mInputImagePath.replace(".jpg", "Scanned.jpg");
        	if (mCustomCamera) {
        		captureImageFromCustomCamera(mInputImagePath);
        	}
        	else{
	        	captureImageFromSystemCamera(mInputImagePath);
        	}
		}		
	}
	
	private void captureImageFromCustomCamera(String imagePath){
		final Intent intent = new Intent(getActivity(), CameraActivity.class);
		intent.putExtra("imagePath", imagePath);
		// Captured at full quality; any reduction happens later in resizeImage.
		intent.putExtra("imageQuality", 100);
		intent.putExtra("texts", getCameraTexts());
		cordova.startActivityForResult(this, intent, Common.RequestCodes.CAPTURE_CUSTOM_IMAGE);
	}
	
	private void captureImageFromSystemCamera(String imagePath){
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File imageFile = new File(imagePath);
		Uri imageUri = FilesUtil.getUriForFile(getActivity().getApplicationContext(), imageFile);
		// The camera app writes the photo to this URI instead of returning it in the result
		// intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		showProgressDialog(LanguageManager.getText("Camera"), LanguageManager.getText("OpeningCamera"));
		try {
			// If launching throws, for example when no app handles the capture intent, the in-app
			// camera is used with the same path.
			cordova.startActivityForResult(this, intent, Common.RequestCodes.CAPTURE_SYSTEM_IMAGE);
			dismissProgressDialog();
		} catch (Exception e) {
			dismissProgressDialog();
			captureImageFromCustomCamera(imagePath);
		};
	}
	
	private void callCamScanner(String inputImagePath, String outputImagePath) {
		if(inputImagePath != null && inputImagePath.length() >= 0) {
            // The scanner receives the input both as a file URI stream and as a raw path, and is
            // told where to write the processed image.
            final Uri uri = Uri.fromFile(new File(inputImagePath));
			Intent sendIntent = new Intent(ACTION_PROCESS);
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			sendIntent.setType("image/jpeg");
			sendIntent.putExtra("api_key", API_KEY);
			sendIntent.putExtra("org_image", inputImagePath);
			sendIntent.putExtra("processed_image", outputImagePath);

			try {
				showProgressDialog(LanguageManager.getText("CamScanner"), LanguageManager.getText("OpeningCamScanner"));
				cordova.startActivityForResult(this, sendIntent, Common.RequestCodes.REQUEST_CAMSCANNER_SDK);
				dismissProgressDialog();
				mWithoutCamScanner = false;
			} catch (Exception e) {
				dismissProgressDialog();
				// A failed launch points the output at the input and sets the opt-out flag, so
				// later captures skip the scanner.
				mOutputImagePath = inputImagePath;
				mWithoutCamScanner = true;
			}
		}

	}

	private void resizeImage(final String imagePath, final int maxSize) {
		// Every caller passes mMaxSize, so this test and the compression limit agree.
		if (mMaxSize > 0) {
			cordova.getThreadPool().execute(new Runnable() { 
				public void run() {
					// Runs on a pool thread; the image is scaled to MAX_IMAGE_SIZE, compressed
					// with maxSize and the step and floor constants, then given a thumbnail before
					// the path is returned.
					showProgressDialog(LanguageManager.getText("Image"), LanguageManager.getText("CompressingImage"));
					
					try {
						ImageHelper.resizeImage(imagePath, MAX_IMAGE_SIZE);
						ImageHelper.compressImage(imagePath, maxSize, QUALITYE_REDUCE_FACTOR, MIN_QUALITY_IMAGE);
						ImageHelper.saveThumbnail(imagePath);
						callbackContext.success(imagePath);
					} catch (Exception e) {
						callbackContext.error(e.getMessage());
					}
					
					dismissProgressDialog();
				}
			});
		} else {
			// A zero or negative limit hands the image to ResizeImageActivity, whose result
			// returns under RESIZE_IMAGE.
			callResizeImageActivity(imagePath);
		}
	}
	
	private void callResizeImageActivity(final String imagePath) {
		final Intent intent = new Intent(getActivity(), ResizeImageActivity.class);
		intent.putExtra("imagePath", imagePath);
		// The resize activity shows these localized messages for its own errors.
		intent.putExtra("fileNotExistsMessage", LanguageManager.getText("FileNotExists"));
		intent.putExtra("formatNotSupportedMessage", LanguageManager.getText("ImageFormatNotSupported"));
		cordova.startActivityForResult(this, intent, Common.RequestCodes.RESIZE_IMAGE);
	}
	
	public boolean isPackageExists(String targetPackage){
		// Walks every installed application and returns true on the first exact package-name
		// match.
		List<ApplicationInfo> installedApps = getActivity().getPackageManager().getInstalledApplications(0);
	    for (ApplicationInfo packageInfo: installedApps) {
	        if (packageInfo.packageName.equals(targetPackage))
	            return true;
	    }
	    return false;
	}
	
	protected synchronized void showAlertDialogOld(final String title, final String message) {
		final Activity activity = getActivity();
		// Dialogs must be built on the UI thread, while callers may run on worker threads.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SpannableString spannableString = new SpannableString(message);
				// Linkify makes the download URL in the message tappable.
				Linkify.addLinks(spannableString, Linkify.ALL);
        		
				AlertDialog alertDialog = UIHelper.createDialog(activity)
					.setMessage(spannableString)
					.setTitle(title)
					.setCancelable(true)
					.setPositiveButton(activity.getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Yes starts capture and No ends the call with no result.
							documentCorrection();
						}
					})
					.setNegativeButton(activity.getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
						}
					}).create();
				
				// The message view exists only once the dialog is shown, so link handling is
				// attached after show.
				alertDialog.show();
				
				((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			}
		});		
	}
	
	/**
	 * Informational only; its button just dismisses, and callers send any result themselves.
	 */
	protected synchronized void showAlertDialog(final String title, final String message) {
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog alertDialog = UIHelper.createDialog(activity)
					.setMessage(message)
					.setTitle(title)
					.setCancelable(true)
					.setPositiveButton(activity.getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
				
				alertDialog.show();
			}
		});		
	}
	
	private HashMap<String, String> getCameraTexts(){
		// Labels keyed by the names CameraActivity reads from its "texts" extra.
		HashMap<String, String> texts = new HashMap<String, String>();
		texts.put("ResolutionText", LanguageManager.getText("CameraResolution"));
		texts.put("FlashText", LanguageManager.getText("CameraFlash"));
		texts.put("SavingPhotoMessageText", LanguageManager.getText("SavingPhotoMessage"));
		texts.put("SavingPhotoTitleText", LanguageManager.getText("SavingPhotoTitle"));
		texts.put("SettingsText", LanguageManager.getText("CameraSettings"));
		return texts;
	}
	
	private String getCamScannerUrl() {
		Addon addon = AddonsManager.getAddonByName(APP_NAME);
    	if (addon != null) {
    	    return addon.getUrl();
    	}
    	
    	// An empty string means no addon is registered; callers test it with TextUtils.isEmpty.
    	return "";
	}
	
	private void showDownloadCamScanner(final CallbackContext callbackContext, final String url) {
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UIHelper.createDialog(activity)
					.setTitle(LanguageManager.getText("DownloadCamScanner"))
					.setMessage(LanguageManager.getText("DownloadCamScannerMessage"))
					.setPositiveButton(LanguageManager.getText("Download"), new DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The download runs on a new thread; afterwards the file's presence
							// decides between the install prompt and the failure message, and the
							// progress dialog closes in the finally block either way.
							if (NetworkManager.isNetworkAvailable(getActivity())) {
								showProgressDialog(LanguageManager.getText("CamScanner"), LanguageManager.getText("DownloadingCamScanner"));
								
								new Thread(new Runnable() {
									public void run() {
										try {
											downloadCamScanner(url);
											
											if (isCamScannerDownloaded(url)) {
												showCamScannerNotInstalled(callbackContext, url);
											} else {
												showAlertDialog(LanguageManager.getText("CamScanner"), LanguageManager.getText("CannotDownload"));
												sendNoResult(callbackContext);
											}
										} catch (IOException e) {
											showAlertDialog(LanguageManager.getText("CamScanner"), LanguageManager.getText("CannotDownload"));
											sendNoResult(callbackContext);
										} finally {
											dismissProgressDialog();
										}
									}
								}).start();
							} else {
								showAlertDialog(LanguageManager.getText("CamScanner"), LanguageManager.getText("NoInternetConnection"));
								sendNoResult(callbackContext);
							}
						}
					})
					.setNeutralButton(LanguageManager.getText("ContinueWithoutCamScanner"), new DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Continuing without the scanner captures a photo that then skips
							// processing.
							mWithoutCamScanner = true;
							documentCorrection();
						}
					})
					.show();
			}
		});
	}
	
	private void showCamScannerNotInstalled(final CallbackContext callbackContext, final String url) {
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UIHelper.createDialog(activity)
					.setTitle(LanguageManager.getText("CamScannerInstall"))
					.setMessage(LanguageManager.getText("CamScannerInstallMessage"))
					.setPositiveButton(LanguageManager.getText("Install"), new DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!DeviceUtil.isNonPlayAppAllowed(getActivity())) {
								showNonPlayAppAllowedDialog(callbackContext);
							} else {
								installCamScanner(url);
							}
						}
					})
					.setNeutralButton(LanguageManager.getText("ContinueWithoutCamScanner"), new DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mWithoutCamScanner = true;
							documentCorrection();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Back press or an outside touch ends the call with no result.
							sendNoResult(callbackContext);
						}
					})
					.setIcon(getCamScannerIcon(url))
					.show();
			}
		});		
	}
	
	/**
	 * Shared no-connection dialog; the caller supplies what continuing means. The cancel listener
	 * fires on back press or outside touch, while the Cancel button only dismisses.
	 */
	private void showCamScannerWithoutConnection(final CallbackContext callbackContext, final DialogInterface.OnClickListener okbuttonListener) {
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UIHelper.createDialog(activity)
					.setTitle(LanguageManager.getText("CamScanner"))
					.setMessage(LanguageManager.getText("CamScannerWithoutConnection"))
					.setPositiveButton(LanguageManager.getText("ContinueWithoutCamScanner"), okbuttonListener)
					.setNegativeButton(LanguageManager.getText("Cancel"), null)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							sendNoResult(callbackContext);
						}
					})
					.show();
			}
		});		
	}
	
	private void showCamScannerWithoutConnectionAfterInstalled(final CallbackContext callbackContext) {
		showCamScannerWithoutConnection(callbackContext, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Here the scanner was just installed but cannot run offline, so a new photo is
				// taken without it.
				mWithoutCamScanner = true;
				documentCorrection();
			}
		});
	}
	
	private void showCamScannerWithoutConnectionAfterResult(final CallbackContext callbackContext) {
		showCamScannerWithoutConnection(callbackContext, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Here a photo already exists, so it is resized as captured.
				resizeImage(mInputImagePath, mMaxSize);
			}
		});
	}
	
	private void showNonPlayAppAllowedDialog(final CallbackContext callbackContext) {
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UIHelper.createDialog(activity)
					.setTitle(LanguageManager.getText("UnknownSources"))
					.setMessage(LanguageManager.getText("UnknownSourcesMessage"))
					.setPositiveButton(LanguageManager.getText("SecuritySettings"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The return from security settings is handled under SECURITY_SETTINGS
							// in onActivityResult.
							openSecuritySettings();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							sendNoResult(callbackContext);
						}
					})
					.show();
			}
		});
	}
	
	private File getFileByUrl(String url) {
		// The archive lives in the data dir under the URL's last path segment.
		File dataDir = new File(Path.getDataDir());
		String fileName = getFileNameByUrl(url);
		
		return new File(dataDir, fileName);
	}
	
	private String getFileNameByUrl(String url) {
		// The slash is kept, for example a/b/app.apk gives /app.apk, which File(parent, child)
		// still places inside the data dir; a URL without any slash makes substring(-1) throw.
		return url.substring(url.lastIndexOf("/"));
	}
	
	private Drawable getCamScannerIcon(String url) {
		return getApkIcon(getFileByUrl(url));
	}
	
	private Drawable getApkIcon(File file) {
    	PackageManager pm = getActivity().getPackageManager();
    	String filePath = file.getAbsolutePath();
    	// Pointing both source paths at the archive lets loadIcon read resources from an
    	// uninstalled file; an unparseable file gives null.
    	PackageInfo pi = pm.getPackageArchiveInfo(filePath, 0);
    	if (pi != null) {
	    	pi.applicationInfo.sourceDir = filePath;
	    	pi.applicationInfo.publicSourceDir = filePath;
	    	return pi.applicationInfo.loadIcon(pm);
    	} else {
    		return null;
    	}
	}
	
	private boolean isCamScannerDownloaded(String url) {
		File file = getFileByUrl(url);
		return file.exists();
	}
	
	private void installCamScanner(String url) {
		File file = getFileByUrl(url);
		
		// A corrupted archive is deleted and the download dialog offered again; otherwise the
		// system installer is launched.
		if (DeviceUtil.isApkFileCorrupted(file)) {
			file.delete();
			
			showDownloadCamScanner(callbackContext, url);
		} else {
			DeviceUtil.installApk(getActivity(), file);
		}
		
		// Set in both cases so that onResume re-evaluates once the user comes back.
		mInstallCamScannerRequested = true;
	}
	
	private void downloadCamScanner(String url) throws IOException {
		// Saves into the data dir, where isCamScannerDownloaded and getFileByUrl look for the
		// archive by the URL's last segment.
		FilesUtil.downloadFile(url, Path.getDataDir());
	}
	
	private boolean isCamScannerInstalled() {
		return DeviceUtil.isAppInstalled(getActivity(), CAMSCANNER_PACKAGE);
	}
	
	private void openSecuritySettings() {
		Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		cordova.startActivityForResult(this, intent, Common.RequestCodes.SECURITY_SETTINGS);
	}
	
	private boolean canRunCamScanner() {
		// Only ARM builds qualify, for example "aarch64" passes and "x86_64" does not.
		String arch = System.getProperty("os.arch").toLowerCase();
		return arch.contains("arm") || arch.contains("aarch");
	}
	
	private boolean hasCameraPermission() {
		return this.hasPermission(Manifest.permission.CAMERA);
	}
	
	private void requestCameraPermission(int requestCode) {
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This dialog, used when the permission was permanently denied, leads to app
				// settings and returns under CODE_REQUEST_APPLICATION_SETTINGS; it is built on the
				// UI thread because it creates views.
				AlertDialog neverAskAgainDialog = getNeverAskPermissionDialog(
						LanguageManager.getText("NeverAskCameraPermissionTitle"),
						LanguageManager.getText("NeverAskCameraPermissionMessage"),
						CODE_REQUEST_APPLICATION_SETTINGS);
				
				requestPermission(Manifest.permission.CAMERA, requestCode, null, neverAskAgainDialog);
			}
		});
	}
	
	private void sendNullOrNoResult(CallbackContext callbackContext) {
		// When notification on cancel was requested the call receives a null result; otherwise it
		// receives no result.
		if (mNotifyOnCancel) {
			sendNullResult(callbackContext);
		} else {
			sendNoResult(callbackContext);
		}
	}
}
