/*
 * Exposes camera, gallery, audio-recorder and playback actions to a Cordova web layer, and returns
 * file paths, sizes and durations to it as JSON through callbacks. execute maps an action name to
 * a wrapper that parses the first JSON argument on the Cordova thread pool and passes a typed
 * request to a worker overload. Capture and picking run in separate activities. Their results come
 * back through onActivityResult by request code, which reads per-request state kept in instance
 * fields; those fields are saved and restored when the activity is recreated. When camera or
 * microphone permission is missing, the request is stored, the user is asked, and work resumes
 * from onRequestPermissionResult or on return from the app settings. In-app recording and playback
 * share one static AudioManager, which is released on pause and on navigation messages.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.plugins.media.AudioCaptureActivity;
import com.obrovio.core.plugins.media.AudioManager;
import com.obrovio.core.plugins.media.MediaActivity;
import com.obrovio.core.plugins.media.MediaHelper;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.ImageHelper;
import com.obrovio.gui.activities.GalleryFileActivity;
import com.obrovio.gui.camera.CameraActivity;
import com.obrovio.gui.video.CameraVideoActivity;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGMediaPlugin extends BasePlugin {
    private static final String TAG = "PGMediaPlugin";

    //Events
    private static final int CODE_PERMISSION_GET_IMAGE = 1000;
    private static final int CODE_PERMISSION_GET_VIDEO = 1001;
    private static final int CODE_PERMISSION_RECORD_AUDIO = 1002;
    private static final int CODE_PERMISSION_GET_AUDIO_FROM_RECORDER = 1003;
    /**
     * Request codes for cordova.startActivityForResult, matched in onActivityResult. They reuse
     * the numbers 1000 to 1003 from the permission codes above. The two sets are read by different
     * callbacks, because permission answers arrive through onRequestPermissionResult instead.
     */
    private static final int IMAGE_SYSTEM_CAPTURE_CODE = 1000;
    private static final int IMAGE_CUSTOM_CAPTURE_CODE = 1001;
    private static final int VIDEO_CAPTURE_CODE = 1003;
    private static final int AUDIO_RECORD_CODE = 1002;
    private static final int OPEN_GALLERY_IMAGE_CODE = 1004;
    private static final int OPEN_GALLERY_AUDIO_CODE = 1005;
    private static final int OPEN_GALLERY_VIDEO_CODE = 1006;
    private static final int CODE_REQUEST_APPLICATION_SETTINGS = 1007;

    //GetFromCamera
    private GetImageFromCameraRequest mGetImageFromCameraRequest;
    /**
     * Requests held while a camera permission prompt is showing. Once the user answers,
     * onRequestPermissionResult or the return from app settings passes them to the worker
     * overload. A null value means the JavaScript call had no argument.
     */
    private GetVideoFromCameraRequest mGetVideoFromCameraRequest;

    //Pending permission request
    private int mCurrentPermissionRequestCode;

    //Audio Manager
    private static AudioManager mAudioMgr;

    //RecordAudio
    private RecordAudioRequest mRecordAudioRequest;

    //Constants
    final int MIN_QUALITY_IMAGE = 20;
    /**
     * Image limits used by compressImage: MAX_IMAGE_SIZE bounds the resize, and
     * QUALITY_REDUCE_FACTOR and MIN_QUALITY_IMAGE are passed to ImageHelper.compressImage.
     * MAX_VIDEO_SIZE_IN_KB is 15 × 1024 = 15360 and is only reported back as sizeLimit in the
     * camera video response; nothing here enforces it.
     */
    final int QUALITY_REDUCE_FACTOR = 10;
    final int MAX_IMAGE_SIZE = 1280;
    final int MAX_VIDEO_SIZE_IN_KB = 15360; //15 Mb

    //Extras
    private static final String EXTRA_OUTPUT_IMAGE_PATH = "outputImagePath";
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreStateForActivityResult. They carry
     * the current-request fields across activity recreation, so a result can still be processed
     * after the host activity was destroyed while the camera or picker was open.
     */
    private static final String EXTRA_IMAGE_TARGET = "imageTarget";
    private static final String EXTRA_IMAGE_MAX_SIZE = "imageMaxSize";
    private static final String EXTRA_IMAGE_QUALITY = "imageQuality";
    private static final String EXTRA_OUTPUT_VIDEO_PATH = "outputVideoPath";
    private static final String EXTRA_SAVE_TO_GALLERY = "saveToGallery";
    private static final String EXTRA_NOTIFY_ON_CANCEL = "notifyOnCancel";

    //Audio Extensions
    private static final String MPEG4_FILE_EXTENSION = ".mp4";
    /**
     * File extensions returned by getExtensionByOutputFormat for recordings. MPEG4_FILE_EXTENSION
     * is also used to name camera videos in getVideoFilePath.
     */
    private static final String AMR_FILE_EXTENSION = ".amr";
    private static final String AAC_FILE_EXTENSION = ".aac";
    private static final String THREGPP_FILE_EXTENSION = ".3gp";

    //Current media request
    private String mOutputImagePath;
    /**
     * State of the capture or gallery request in flight. It is set before the activity is launched
     * and read when its result arrives. A new request overwrites these fields, but a null request
     * (no JavaScript argument) leaves the previous values in place, so settings can carry over
     * from an earlier call.
     */
    private String mImageTarget;
    private int mImageMaxSize;
    private int mImageQuality;
    private String mOutputVideoPath;
    private boolean mSaveToGallery;
    private boolean mNotifyOnCancel;

    /**
     * Defaults: empty paths and target, no size limit (0 skips compression), JPEG quality 80, no
     * gallery copy, and a cancel that sends no result rather than null.
     */
    public PGMediaPlugin() {
        mOutputImagePath = "";
        mImageTarget = "";
        mImageMaxSize = 0;
        mImageQuality = 80; //Default quality
        mOutputVideoPath = "";
        mSaveToGallery = false;
        mNotifyOnCancel = false;
        mCurrentPermissionRequestCode = 0;
    }

    /**
     * Stores the callback context in the inherited field, because onActivityResult and the
     * permission callbacks answer through it later, long after this call returns. It then
     * dispatches on the exact action name. Each recognized action returns true at once while its
     * work runs asynchronously. Any other name returns false, which Cordova treats as an unknown
     * action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
        throws JSONException {
        Log.d(TAG, action);
        this.callbackContext = callbackContext;

        if (action.equals("GetImageFromCamera")) {
            getImageFromCamera(action, args, callbackContext);

            return true;
        } else if (action.equals("GetImageFromGallery")) {
            getImageFromGallery(action, args, callbackContext);

            return true;
        } else if (action.equals("OpenImage")) {
            openImage(action, args, callbackContext);

            return true;
        } else if (action.equals("GetVideoFromCamera")) {
            getVideoFromCamera(action, args, callbackContext);

            return true;
        } else if (action.equals("GetVideoFromGallery")) {
            getVideoFromGallery(action, args, callbackContext);

            return true;
        } else if (action.equals("OpenVideo")) {
            openVideo(action, args, callbackContext);

            return true;
        } else if (action.equals("GetAudioFromRecorder")) {
            getAudioFromRecorder(action, args, callbackContext);

            return true;
        } else if (action.equals("GetAudioFromGallery")) {
            getAudioFromGallery(action, args, callbackContext);

            return true;
        } else if (action.equals("OpenAudio")) {
            openAudio(action, args, callbackContext);

            return true;
        } else if (action.equals("StartRecordingAudio")) {
            startRecordingAudio(action, args, callbackContext);

            return true;
        } else if (action.equals("StopRecordingAudio")) {
            stopRecordingAudio(action, args, callbackContext);

            return true;
        } else if (action.equals("StartPlayingAudio")) {
            startPlayingAudio(action, args, callbackContext);

            return true;
        } else if (action.equals("StopPlayingAudio")) {
            stopPlayingAudio(action, args, callbackContext);

            return true;
        } else if (action.equals("SaveToGallery")) {
            saveToGallery(action, args, callbackContext);

            return true;
        }

        return false;
    }

    /**
     * When the app leaves the foreground, any playback is stopped, an unfinished recording is
     * discarded together with its file, and the ongoing recording notification is removed.
     */
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        releaseAudioManager();
        hideRecordingNotification();
    }

    @Override
    public Object onMessage(String id, Object data) {
        // These two message ids are treated as page navigation, which ends audio the same way
        // onPause does. Every message, matching or not, is still passed to the base class.
        if (id.equals("backToPreviousPage") || id.equals("goToScreen")) {
            releaseAudioManager();
            hideRecordingNotification();
        }

        return super.onMessage(id, data);
    }

    /**
     * Stores the seven current-request fields under the EXTRA_ keys. A result delivered to a
     * recreated plugin can then still find the output path, target, limits and flags it needs.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle bunble = new Bundle();

        bunble.putString(EXTRA_IMAGE_TARGET, mImageTarget);
        bunble.putString(EXTRA_OUTPUT_IMAGE_PATH, mOutputImagePath);
        bunble.putInt(EXTRA_IMAGE_MAX_SIZE, mImageMaxSize);
        bunble.putInt(EXTRA_IMAGE_QUALITY, mImageQuality);
        bunble.putString(EXTRA_OUTPUT_VIDEO_PATH, mOutputVideoPath);
        bunble.putBoolean(EXTRA_SAVE_TO_GALLERY, mSaveToGallery);
        bunble.putBoolean(EXTRA_NOTIFY_ON_CANCEL, mNotifyOnCancel);

        return bunble;
    }

    /**
     * Counterpart of onSaveInstanceState. It rebinds the callback context that the recreated
     * plugin must answer through, then reads the fields back. Missing keys give 0 for max size, 80
     * for quality and false for the flags. Missing strings come back as null rather than empty.
     */
    @Override
    public void onRestoreStateForActivityResult(Bundle bundle, CallbackContext callbackContext) {
        super.onRestoreStateForActivityResult(bundle, callbackContext);
        this.callbackContext = callbackContext;

        mImageTarget = bundle.getString(EXTRA_IMAGE_TARGET);
        mOutputImagePath = bundle.getString(EXTRA_OUTPUT_IMAGE_PATH);
        mImageMaxSize = bundle.getInt(EXTRA_IMAGE_MAX_SIZE, 0);
        mImageQuality = bundle.getInt(EXTRA_IMAGE_QUALITY, 80);
        mOutputVideoPath = bundle.getString(EXTRA_OUTPUT_VIDEO_PATH);
        mSaveToGallery = bundle.getBoolean(EXTRA_SAVE_TO_GALLERY);
        mNotifyOnCancel = bundle.getBoolean(EXTRA_NOTIFY_ON_CANCEL);
    }

    /**
     * Routes each finished activity by request code. Image capture with RESULT_OK goes to
     * sendCaptureImageResponse. Any non-OK result on the capture, recorder, video or gallery codes
     * becomes a null result or no result, depending on mNotifyOnCancel. The settings code resumes
     * whichever request was waiting for permission. Unknown codes get sendNoResult, and the base
     * class is called last in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == IMAGE_CUSTOM_CAPTURE_CODE || requestCode == IMAGE_SYSTEM_CAPTURE_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The request code is passed on because system-camera shots are rotated by their
                // EXIF tag, while custom-camera shots are only re-encoded.
                sendCaptureImageResponse(requestCode);
            } else {
                sendNullOrNoResult(callbackContext);
            }
        } else if (requestCode == AUDIO_RECORD_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The recorder activity returns the path, duration and size as the extras
                // filePath, audioDuration and fileSize. A success without any extras is answered
                // like a cancel.
                if (intent != null && intent.getExtras() != null) {
                    String audioPath = intent.getStringExtra("filePath");
                    int duration = intent.getIntExtra("audioDuration", 0);
                    long size = intent.getLongExtra("fileSize", 0);
                    RecordAudioResponse response = new RecordAudioResponse(audioPath, duration, size);

                    try {
                        // getJsonObject turns the response object into the JSON sent to
                        // JavaScript. A conversion failure is reported under the
                        // GetAudioFromRecorder action name.
                        JSONObject responseJson = getJsonObject(response);

                        callbackContext.success(responseJson);
                    } catch (JSONException e) {
                        error(callbackContext, "GetAudioFromRecorder", e);
                    }
                } else {
                    sendNullOrNoResult(callbackContext);
                }
            } else {
                // On a non-OK result the recorder may attach an AudioCaptureActivity.ErrorCode. It
                // is logged by name before the cancel response is sent.
                if (intent != null && intent.getExtras() != null) {
                    AudioCaptureActivity.ErrorCode errorCode =
                            (AudioCaptureActivity.ErrorCode)intent.getSerializableExtra("errorCode");

                    AMPLogManager.error("GetAudioFromRecorder error: "+ errorCode.name());
                }

                sendNullOrNoResult(callbackContext);
            }
        } else if (requestCode == VIDEO_CAPTURE_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // mOutputVideoPath was chosen before the camera was launched, and the capture
                    // activity writes to that path. A missing file therefore means no video was
                    // saved, and FileNotFound is returned with a message.
                    if (FilesUtil.exists(mOutputVideoPath)) {
                        sendCaptureVideoResponse(mOutputVideoPath);
                    } else {
                        sendErrorResponse(callbackContext, MediaError.FileNotFound.value, "File not found");
                    }
                } catch (Exception e) {
                    // Failures while reading metadata or size, or while building the response, are
                    // reported under the GetVideoFromCamera action name.
                    error(callbackContext, "GetVideoFromCamera", e);
                }
            } else {
                sendNullOrNoResult(callbackContext);
            }
        } else if (requestCode == OPEN_GALLERY_IMAGE_CODE || requestCode == OPEN_GALLERY_AUDIO_CODE
                || requestCode == OPEN_GALLERY_VIDEO_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    // MediaActivity puts the chosen file path in the intent. Processing then
                    // continues on the thread pool in sendGalleryResponse.
                    sendGalleryResponse(intent, requestCode);
                }
            } else {
                sendNullOrNoResult(callbackContext);
            }
        } else if (requestCode == CODE_REQUEST_APPLICATION_SETTINGS) {
            // The return from app settings carries no permission answer. The stored
            // mCurrentPermissionRequestCode tells which parked request to resume, and the
            // permission is checked again, since the user may or may not have granted it in
            // settings. If it is still missing, no result is sent.
            if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_IMAGE) {
                if (hasCameraPermission()) {
                    getImageFromCamera(callbackContext, mGetImageFromCameraRequest);
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_VIDEO) {
                if (hasCameraPermission()) {
                    getVideoFromCamera(callbackContext, mGetVideoFromCameraRequest);
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (mCurrentPermissionRequestCode == CODE_PERMISSION_RECORD_AUDIO) {
                if (hasAudioPermission()) {
                    try {
                        startRecordingAudio(callbackContext, mRecordAudioRequest);
                    } catch(IOException e) {
                        error(callbackContext, "StartRecordingAudio", e);
                    }
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (mCurrentPermissionRequestCode == CODE_PERMISSION_GET_AUDIO_FROM_RECORDER) {
                if (hasAudioPermission()) {
                    getAudioFromRecorder(callbackContext, mRecordAudioRequest);
                } else {
                    sendNoResult(callbackContext);
                }
            }
        } else {
            sendNoResult();
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles the answer to requestCameraPermission or requestAudioPermission. The permission name
     * selects camera or microphone, and the request code selects which parked request to resume. A
     * denial answers with sendNoResult.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == CODE_PERMISSION_GET_IMAGE) {
                        getImageFromCamera(callbackContext, mGetImageFromCameraRequest);
                    } else if (requestCode == CODE_PERMISSION_GET_VIDEO) {
                        getVideoFromCamera(callbackContext, mGetVideoFromCameraRequest);
                    }
                } else {
                    sendNoResult(callbackContext);
                }
            } else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == CODE_PERMISSION_RECORD_AUDIO) {
                        try {
                            startRecordingAudio(callbackContext, mRecordAudioRequest);
                        } catch (IOException e) {
                            error(callbackContext, "StartRecordingAudio", e);
                        }
                    } else if (requestCode == CODE_PERMISSION_GET_AUDIO_FROM_RECORDER) {
                        getAudioFromRecorder(callbackContext, mRecordAudioRequest);
                    }
                } else {
                    sendNoResult(callbackContext);
                }
            }
        }
    }

    /**
     * Captures an image using the camera.
     */
    private void getImageFromCamera(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Parsing and the permission check run on the Cordova thread pool. Without an argument the
        // request stays null, and the worker overload keeps the previous request fields. Without
        // camera permission, the request and CODE_PERMISSION_GET_IMAGE are stored before asking,
        // because both the permission answer and the settings return resume from those two fields.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GetImageFromCameraRequest request = null;

                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), GetImageFromCameraRequest.class);
                    }

                    if (hasCameraPermission()) {
                        getImageFromCamera(callbackContext, request);
                    } else {
                        mGetImageFromCameraRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_IMAGE;

                        requestCameraPermission(CODE_PERMISSION_GET_IMAGE);
                    }
                } catch(Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
    * Captures an image using the camera.
    */
    private void getImageFromCamera(CallbackContext callbackContext, GetImageFromCameraRequest request) {
        // Copies the request into the current-request fields that sendCaptureImageResponse reads
        // later. A quality of 0 or below falls back to 80: quality 0 gives 80, and 95 stays 95.
        boolean useCustomCamera = false;

        if (request != null) {
            mImageTarget = request.getTarget();
            mImageMaxSize = request.getMaxSize();
            mImageQuality = request.getQuality() > 0 ? request.getQuality() : 80;
            useCustomCamera = request.isCustomCamera();
            mSaveToGallery = request.isSaveToGallery();
            mNotifyOnCancel = request.isNotifyOnCancel();
        }

        // The output name is the current time in milliseconds plus .jpg, appended directly to the
        // temporary directory string, so that string must end with a separator. If no temporary
        // directory is available, nothing is launched and no result is sent.
        String temporaryDir = Path.getTemporaryDir();

        if (temporaryDir != null) {
            FilesUtil.createDirectory(temporaryDir, false, true);

            mOutputImagePath = temporaryDir + String.valueOf(System.currentTimeMillis()) + ".jpg";

            if (useCustomCamera) {
                captureImageFromCustomCamera(mOutputImagePath);
            } else {
                captureImageFromSystemCamera(mOutputImagePath);
            }
        }
    }

    /**
    * Retrieves an image from the gallery.
    */
    private void getImageFromGallery(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GalleryImageRequest request = null;

                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), GalleryImageRequest.class);
                    }

                    getImageFromGallery(callbackContext, request);
                } catch(Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Retrieves an image from the gallery.
     */
    private void getImageFromGallery(CallbackContext callbackContext, GalleryImageRequest request) {
        // Sets the target, limits and cancel behaviour that sendGalleryResponse reads.
        // mSaveToGallery is not touched here, and the gallery response path never reads it.
        if (request != null) {
            mImageTarget = request.getTarget();
            mImageMaxSize = request.getMaxSize();
            mImageQuality = request.getQuality() > 0 ? request.getQuality() : 80;
            mNotifyOnCancel = request.isNotifyOnCancel();
        }

        openGallery(MediaHelper.MEDIA_TYPE_IMAGE);
    }

    /**
     * Open image from gallery.
     */
    private void openImage(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Validation comes before the file check. A missing argument gives the
        // insufficient-parameters error. A null request or null path gives GenericError with a
        // message. Only a valid request reaches the worker overload.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (args.length() > 0) {
                        if (args.length() > 0) {
                            OpenImageRequest request = JsonHelper.fromJson(args.getString(0), OpenImageRequest.class);
                            RequestCheckResult checkResult = checkRequest(request);

                            if (checkResult.isValid()) {
                                openImage(callbackContext, request);
                            } else {
                                sendErrorResponse(callbackContext, checkResult.getErrorCode(), checkResult.getErrorMessage());
                            }
                        } else {
                            sendInsuficientParams(callbackContext);
                        }
                    } else {
                        sendInsuficientParams(callbackContext);
                    }
                } catch(Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Open image from gallery.
     */
    private void openImage(CallbackContext callbackContext, OpenImageRequest request) {
        if (FilesUtil.exists(request.getPath())) {
            openImage(request.getPath());

            callbackContext.success();
        } else {
            sendErrorResponse(callbackContext, MediaError.FileNotFound.value);
        }
    }

    /**
     * Validates openImage request
     */
    private RequestCheckResult checkRequest(OpenImageRequest request) {
        // Shared rule of the three checkRequest overloads: the request and its path must be
        // non-null. Whether the file exists is checked later, by the caller's worker overload.
        if (request == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null request");
        }

        if (request.getPath() == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null path");
        }

        return new RequestCheckResult(true, CommonError.None.value);
    }

    /**
     * Captures an video using the camera.
     */
    private void getVideoFromCamera(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Same flow as the image wrapper. When camera permission is missing, the request is parked
        // under CODE_PERMISSION_GET_VIDEO.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GetVideoFromCameraRequest request = null;

                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), GetVideoFromCameraRequest.class);
                    }

                    if (hasCameraPermission()) {
                        getVideoFromCamera(callbackContext, request);
                    } else {
                        mGetVideoFromCameraRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_VIDEO;

                        requestCameraPermission(CODE_PERMISSION_GET_VIDEO);
                    }
                } catch(Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Captures an video using the camera.
     */
    private void getVideoFromCamera(CallbackContext callbackContext, GetVideoFromCameraRequest request) {
        // Only saveToGallery is taken from the request here; a null request keeps the previous
        // mSaveToGallery. The output path is set before launch, because onActivityResult checks
        // that exact file when the capture returns.
        if (request != null) {
            mSaveToGallery = request.isSaveToGallery();
        }

        mOutputVideoPath = getVideoFilePath();

        // The custom CameraVideoActivity is used only when the request asks for it and the device
        // runs Lollipop or later. Otherwise the system video-capture intent is used, and the SD
        // and HD limits in the request are not applied.
        if (request != null && request.isCustomCamera() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            captureVideo(
                    mOutputVideoPath,
                    request.getMaxTimeSD(),
                    request.getMaxSizeSD(),
                    request.getMaxTimeHD(),
                    request.getMaxSizeHD(),
                    request.isWithCompression());
        } else {
            captureVideo(mOutputVideoPath);
        }
    }

    /**
     * Retrieves an video from the gallery.
     */
    private void getVideoFromGallery(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GalleryVideoRequest request = null;

                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), GalleryVideoRequest.class);
                    }

                    getVideoFromGallery(request);
                } catch(Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Retrieves an video from the gallery.
     */
    private void getVideoFromGallery(GalleryVideoRequest request) {
        // Only notifyOnCancel is read. Target, size and quality keep whatever an earlier image
        // request set, but the video branch of sendGalleryResponse uses none of them.
        if (request != null) {
            mNotifyOnCancel = request.isNotifyOnCancel();
        }

        openGallery(MediaHelper.MEDIA_TYPE_VIDEO);
    }

    /**
     * Open video from gallery.
     */
    private void openVideo(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Same validation ladder as openImage, using the OpenVideoRequest overload of
        // checkRequest.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (args.length() > 0) {
                        OpenVideoRequest request = JsonHelper.fromJson(args.getString(0), OpenVideoRequest.class);
                        RequestCheckResult checkResult = checkRequest(request);

                        if (checkResult.isValid()) {
                            openVideo(callbackContext, request);
                        } else {
                            sendErrorResponse(callbackContext, checkResult.getErrorCode(), checkResult.getErrorMessage());
                        }
                    } else {
                        sendInsuficientParams(callbackContext);
                    }
                } catch(Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Open video from gallery.
     */
    private void openVideo(CallbackContext callbackContext, OpenVideoRequest request) {
        // Starts an external viewer and answers success immediately. A missing file gives
        // FileNotFound without a message.
        if (FilesUtil.exists(request.getPath())) {
            openVideo(request.getPath());

            callbackContext.success();
        } else {
            sendErrorResponse(callbackContext, MediaError.FileNotFound.value);
        }
    }

    /**
     * Validates openVideo request
     */
    private RequestCheckResult checkRequest(OpenVideoRequest request) {
        if (request == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null request");
        }

        if (request.getPath() == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null path");
        }

        return new RequestCheckResult(true, CommonError.None.value);
    }

    /**
     * Retrieves an audio using the audio recorder.
     */
    private void getAudioFromRecorder(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Unlike the gallery wrappers, the request starts as a RecordAudioRequest with the default
        // format and encoder, and is replaced only when an argument is given. Without microphone
        // permission it is parked under CODE_PERMISSION_GET_AUDIO_FROM_RECORDER.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RecordAudioRequest request = new RecordAudioRequest();

                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), RecordAudioRequest.class);
                    }

                    if (hasAudioPermission()) {
                        getAudioFromRecorder(callbackContext, request);
                    } else {
                        mRecordAudioRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_GET_AUDIO_FROM_RECORDER;

                        requestAudioPermission(CODE_PERMISSION_GET_AUDIO_FROM_RECORDER);
                    }
                } catch(Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Retrieves an audio using the audio recorder.
     */
    private void getAudioFromRecorder(CallbackContext callbackContext, RecordAudioRequest request) {
        // Recording on this path is handed to AudioCaptureActivity. The request is validated
        // first, which may also rewrite DEFAULT format and encoder values in place. A rejected
        // value returns its MediaError code, and nothing is launched.
        if (hasMicrophone()) {
            try {
                checkRecordAudioRequestParams(request);
            } catch(MediaException e) {
                sendErrorResponse(callbackContext, e.getError().value);

                return;
            }

            Intent intentRecord = new Intent(getActivity(), AudioCaptureActivity.class);

            intentRecord.putExtra("directory", Path.getTemporaryDir());
            intentRecord.putExtra("audioFormat", request.getFormat());
            intentRecord.putExtra("audioEncoder", request.getEncoder());
            // maxTime is given in seconds by the caller and sent to the activity in milliseconds:
            // 30 becomes 30000, and the default 0 stays 0.
            intentRecord.putExtra("maxTime", TimeUnit.SECONDS.toMillis(request.getMaxTime()));

            cordova.startActivityForResult(this, intentRecord, AUDIO_RECORD_CODE);
        } else {
            sendErrorResponse(callbackContext, MediaError.MicroPhoneNotFound.value);
        }
    }

    /**
     * Retrieves an audio from the gallery.
     */
    private void getAudioFromGallery(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GalleryAudioRequest request = null;

                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), GalleryAudioRequest.class);
                    }

                    getAudioFromGallery(request);
                } catch(Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Retrieves an audio from the gallery.
     */
    private void getAudioFromGallery(GalleryAudioRequest request) {
        // Only the cancel flag is taken. The audio branch of sendGalleryResponse needs no other
        // request field.
        if (request != null) {
            mNotifyOnCancel = request.isNotifyOnCancel();
        }

        openGallery(MediaHelper.MEDIA_TYPE_AUDIO);
    }

    /**
     * Open audio from gallery.
     */
    private void openAudio(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Same validation ladder as openImage and openVideo, using the OpenAudioRequest overload
        // of checkRequest.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (args.length() > 0) {
                        OpenAudioRequest request = JsonHelper.fromJson(args.getString(0), OpenAudioRequest.class);
                        RequestCheckResult checkResult = checkRequest(request);

                        if (checkResult.isValid()) {
                            openAudio(callbackContext, request);
                        } else {
                            sendErrorResponse(callbackContext, checkResult.getErrorCode(), checkResult.getErrorMessage());
                        }
                    } else {
                        sendInsuficientParams(callbackContext);
                    }
                } catch(Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Open audio from gallery.
     */
    private void openAudio(CallbackContext callbackContext, OpenAudioRequest request) {
        // Success is sent once the external player intent has been started.
        if (FilesUtil.exists(request.getPath())) {
            openAudio(request.getPath());

            callbackContext.success();
        } else {
            sendErrorResponse(callbackContext, MediaError.FileNotFound.value);
        }
    }

    /**
     * Starts audio recording using the internal audio recorder.
     */
    private void startRecordingAudio(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Parses or defaults the request the same way getAudioFromRecorder does, but records
        // in-process through AudioManager rather than in a separate activity. When permission is
        // missing, the request is parked under CODE_PERMISSION_RECORD_AUDIO.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RecordAudioRequest request = new RecordAudioRequest();

                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), RecordAudioRequest.class);
                    }

                    if (hasAudioPermission()) {
                        startRecordingAudio(callbackContext, request);
                    } else {
                        mRecordAudioRequest = request;
                        mCurrentPermissionRequestCode = CODE_PERMISSION_RECORD_AUDIO;

                        requestAudioPermission(CODE_PERMISSION_RECORD_AUDIO);
                    }
                } catch(Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Starts audio recording using the internal audio recorder.
     */
    private void startRecordingAudio(CallbackContext callbackContext, RecordAudioRequest request) throws IllegalStateException, IOException {
        // Any existing playback or recording is ended first, because only one AudioManager exists;
        // an unfinished recording file is deleted in the process. The temporary directory is
        // created if absent. Validation then runs, and the validated format picks the file
        // extension.
        if (hasMicrophone()) {
            releaseAudioManager();

            String path = Path.getTemporaryDir();

            if (!FilesUtil.exists(path)) {
                FilesUtil.createDirectory(path, false, true);
            }

            try {
                checkRecordAudioRequestParams(request);
            } catch(MediaException e) {
                sendErrorResponse(callbackContext, e.getError().value);

                return;
            }

            // Validation has already turned format DEFAULT into THREE_GPP, so format 0 produces a
            // name ending in .3gp.
            path = getFilePath(path, request.getFormat());

            // A fresh manager is created for each recording, because the previous one was released
            // and set to null above.
            mAudioMgr = new AudioManager();
            mAudioMgr.startRecording(
                    MediaRecorder.AudioSource.MIC,
                    request.getFormat(),
                    request.getEncoder(),
                    path);

            // The ongoing notification stays until hideRecordingNotification runs on stop, pause
            // or navigation.
            showRecordingNotification();

            callbackContext.success();
        } else {
            sendErrorResponse(callbackContext, MediaError.MicroPhoneNotFound.value);
        }
    }

    /**
     * Stops audio recording using the internal audio recorder.
     */
    private void stopRecordingAudio(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // The notification is removed in finally, so it disappears whether stopping succeeds,
        // throws, or finds no recording at all.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    stopRecordingAudio(callbackContext);
                } catch(Exception e) {
                    error(callbackContext, action, e);
                } finally {
                    hideRecordingNotification();
                }
            }
        });
    }

    /**
     * Stops audio recording using the internal audio recorder.
     */
    private void stopRecordingAudio(CallbackContext callbackContext) throws IllegalStateException, IOException, JSONException {
        // Stopping is accepted only while the shared manager reports that it is recording.
        // Otherwise NotRecording is returned.
        if (mAudioMgr != null && mAudioMgr.isRecording()) {
            mAudioMgr.stopRecording();

            String filePath = mAudioMgr.getFilePath();
            // Duration comes from the file's metadata in milliseconds and is truncated to whole
            // seconds, so "65432" gives 65. Size is reported in kilobytes through
            // FilesUtil.SIZE_KB.
            String strDuration = MediaHelper.extractMetadata(
                    mAudioMgr.getFilePath(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            int duration = (int) TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(strDuration));
            long size = FilesUtil.getFileSize(filePath, FilesUtil.SIZE_KB);

            RecordAudioResponse response = new RecordAudioResponse(mAudioMgr.getFilePath(), duration, size);

            // The response is built first, because releaseAudioManager sets mAudioMgr to null.
            releaseAudioManager();

            callbackContext.success(getJsonObject(response));
        } else {
            sendErrorResponse(callbackContext, MediaError.NotRecording.value);
        }
    }

    /**
     * Starts playing an audio file.
     */
    private void startPlayingAudio(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first argument is read without a length check. A call with no argument
                    // fails in args.getString, and that failure is reported through error.
                    PlayAudioRequest request = JsonHelper.fromJson(args.getString(0), PlayAudioRequest.class);

                    startPlayingAudio(callbackContext, request);
                } catch(Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Starts playing an audio file.
     */
    private void startPlayingAudio(CallbackContext callbackContext, PlayAudioRequest request) throws Exception {
        // Any earlier playback or recording is released before a new manager is created. If
        // startPlaying fails, the new manager is released again so no half-started player stays in
        // mAudioMgr. A FileNotFoundException becomes a FileNotFound response; other exceptions go
        // back to the wrapper's error handler.
        if (FilesUtil.exists(request.getPath())) {
            releaseAudioManager();

            mAudioMgr = new AudioManager();

            try {
                 mAudioMgr.startPlaying(request.getPath());
            } catch(FileNotFoundException e) {
                releaseAudioManager();
                sendErrorResponse(callbackContext, MediaError.FileNotFound.value);
                return;
            } catch (Exception e) {
                releaseAudioManager();
                throw e;
            }

            callbackContext.success();
        } else {
            sendErrorResponse(callbackContext, MediaError.FileNotFound.value);
        }
    }

    /**
     * Stops playing audio from the internal audio recorder.
     */
    private void stopPlayingAudio(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    stopPlayingAudio(callbackContext);
                } catch(Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Stops playing audio from the internal audio recorder.
     */
    private void stopPlayingAudio(CallbackContext callbackContext) throws IllegalStateException, IOException, JSONException {
        // Accepted only while the manager is playing. After stopping, the manager is released so a
        // later recording or playback starts fresh. Otherwise NotPlaying is returned.
        if (mAudioMgr != null && mAudioMgr.isPlaying()) {
            mAudioMgr.stopPlaying();

            releaseAudioManager();

            callbackContext.success();
        } else {
            sendErrorResponse(callbackContext, MediaError.NotPlaying.value);
        }
    }

    /**
     * Validates openAudio request
     */
    private RequestCheckResult checkRequest(OpenAudioRequest request) {
        if (request == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null request");
        }

        if (request.getPath() == null) {
            return new RequestCheckResult(false, CommonError.GenericError.value, "Null path");
        }

        return new RequestCheckResult(true, CommonError.None.value);
    }

    /**
     * Saves file to user gallery
     */
    private void saveToGallery(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An argument is required; without one, the insufficient-parameters error is
                    // sent.
                    if (args.length() > 0) {
                        SaveToGalleryRequest request = JsonHelper.fromJson(args.getString(0), SaveToGalleryRequest.class);

                        saveToGallery(callbackContext, request);
                    } else {
                        sendInsuficientParams(callbackContext);
                    }
                } catch(Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Saves file to user gallery
     */
    private void saveToGallery(CallbackContext callbackContext, SaveToGalleryRequest request) throws Exception {
        // The MIME type is looked up from the file extension through MimeTypeMap, so the file
        // contents are never inspected. Types starting with image/ or video/ are copied to the
        // gallery. Anything else, including an unknown extension that yields null, returns
        // InvalidMimeType with that type in the message.
        String path = request.getPath();

        if (FilesUtil.exists(path)) {
            String extension = FilesUtil.getFileExtension(path);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            if (mimeType != null && mimeType.startsWith("image/")) {
                saveToGallery(path, MediaHelper.MEDIA_TYPE_IMAGE);

                callbackContext.success();
            } else if (mimeType != null && mimeType.startsWith("video/")) {
                saveToGallery(path, MediaHelper.MEDIA_TYPE_VIDEO);

                callbackContext.success();
            } else {
                sendErrorResponse(callbackContext, MediaError.InvalidMimeType.value, "Invalid mime type: " + mimeType);
            }
        } else {
            sendErrorResponse(callbackContext, MediaError.FileNotFound.value, "File not found");
        }
    }

    /**
     * Captures an image using the system camera.
     */
    private void captureImageFromSystemCamera(String path) {
        // The system camera writes straight to the given path through a URI from
        // FilesUtil.getUriForFile. If launching throws, the custom camera is tried with the same
        // path. That result then arrives under IMAGE_CUSTOM_CAPTURE_CODE, so the EXIF rotation
        // step is skipped.
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File fileImage = new File(path);

        intentCamera.putExtra(
                MediaStore.EXTRA_OUTPUT,
                FilesUtil.getUriForFile(getActivity().getApplicationContext(), fileImage));

        // The progress dialog covers only the launch, and it is dismissed on both the success and
        // the fallback path.
        showProgressDialog(LanguageManager.getText("Camera"), LanguageManager.getText("OpeningCamera"));

        try {
            cordova.startActivityForResult(this, intentCamera, IMAGE_SYSTEM_CAPTURE_CODE);
            dismissProgressDialog();
        } catch (Exception e) {
            dismissProgressDialog();
            //Error ocurred, open custom Camara
            captureImageFromCustomCamera(path);
        }
    }

    /**
     * Captures an image using the custom camera.
     */
    private void captureImageFromCustomCamera(String path) {
        // CameraActivity receives the output path, the current JPEG quality and the localized
        // labels from getCameraTexts.
        showProgressDialog(LanguageManager.getText("Camera"), LanguageManager.getText("OpeningCamera"));

        Intent intent = new Intent(getActivity(), CameraActivity.class);

        intent.putExtra("imagePath", path);
        intent.putExtra("imageQuality", mImageQuality);
        intent.putExtra("texts", getCameraTexts());

        cordova.startActivityForResult(this, intent, IMAGE_CUSTOM_CAPTURE_CODE);
        dismissProgressDialog();
    }

    /**
     * Return the captured image
     */
    private void sendCaptureImageResponse(final int requestCode) {
        // Post-processing runs on the thread pool because it decodes and re-encodes the full
        // image. The order matters: optional compression first, then rotation or re-encoding at
        // mImageQuality, then the optional gallery copy and the thumbnail, so that both reflect
        // the final image. The size is measured last.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //Compress image, not thumbnail
                    if (mImageMaxSize > 0) {
                        // compressImage re-encodes the file, so the EXIF orientation is read
                        // beforehand and written back afterwards. The rotateImage call below reads
                        // that tag to decide the rotation.
                        ExifInterface exif = new ExifInterface(mOutputImagePath);
                        String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                        compressImage(mOutputImagePath, mImageMaxSize);

                        ExifInterface exifNew = new ExifInterface(mOutputImagePath);
                        exifNew.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                        exifNew.saveAttributes();
                    }

                    // System-camera shots are rotated to match their EXIF orientation.
                    // Custom-camera shots are only re-encoded at the requested quality.
                    if (requestCode == IMAGE_SYSTEM_CAPTURE_CODE) {
                        rotateImage(mOutputImagePath, mImageQuality);
                    } else {
                        saveImage(mOutputImagePath, mImageQuality);
                    }

                    // The gallery receives a copy of the finished image, while the temporary file
                    // stays the one whose path is returned.
                    if (mSaveToGallery) {
                        saveToGallery(mOutputImagePath, MediaHelper.MEDIA_TYPE_IMAGE);
                    }

                    ImageHelper.saveThumbnail(mOutputImagePath);

                    // The size is read after all rewrites, so it matches the file that is
                    // returned.
                    long size = FilesUtil.getFileSize(mOutputImagePath, FilesUtil.SIZE_KB);
                    GetImageFromCameraResponse result = new GetImageFromCameraResponse(mOutputImagePath, size, mImageTarget);
                    JSONObject response = getJsonObject(result);

                    callbackContext.success(response);
                    System.gc();
                } catch(Exception e) {
                    error(callbackContext, "GetImageFromCamera", e);
                }
            }
        });
    }

    /**
     * Returns the selected/taken image from gallery/camera
     */
    private void sendGalleryResponse(final Intent data, final int requestCode) {
        // Handles a MediaActivity pick for all three media types. Size is in kilobytes. Duration
        // comes from the EXTRA_DURATION extra in milliseconds, divided as whole numbers, so 65432
        // becomes 65 and 999 becomes 0.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject response = null;
                    String path = data.getStringExtra(MediaActivity.EXTRA_PATH);

                    // Later steps use the path returned by FilesManager.copyFileToTemp, and that
                    // is also the path reported back.
                    path = FilesManager.copyFileToTemp(path);

                    long size = FilesUtil.getFileSize(path, FilesUtil.SIZE_KB);
                    int duration = Math.round(data.getLongExtra(
                            MediaActivity.EXTRA_DURATION, 0) / TimeUnit.SECONDS.toMillis(1));

                    // Images go through the same compression and re-encoding as camera shots.
                    // Their size is measured again afterwards, because re-encoding changes it.
                    // compressImage does nothing when mImageMaxSize is 0.
                    if (requestCode == OPEN_GALLERY_IMAGE_CODE) {
                        compressImage(path, mImageMaxSize);
                        saveImage(path, mImageQuality);
                        ImageHelper.saveThumbnail(path);

                        size = FilesUtil.getFileSize(path, FilesUtil.SIZE_KB);

                        GalleryImageResponse result = new GalleryImageResponse(path, size, mImageTarget);

                        response = getJsonObject(result);
                    } else if (requestCode == OPEN_GALLERY_AUDIO_CODE) {
                        GalleryAudioResponse result = new GalleryAudioResponse(path, size, duration);

                        response = getJsonObject(result);
                    } else if (requestCode == OPEN_GALLERY_VIDEO_CODE) {
                        // Videos get a thumbnail but no re-encoding, and audio gets neither.
                        ImageHelper.saveThumbnail(path);

                        GalleryVideoResponse result = new GalleryVideoResponse(path, size, duration);

                        response = getJsonObject(result);
                    }

                    // Only the unmatched-code case leaves response null, and the caller passes
                    // only the three gallery codes.
                    callbackContext.success(response);
                } catch (Exception e) {
                    sendErrorResponse(CommonError.GenericError.value, e.getMessage());
                }
            }
        });
    }

    /**
     * Compress image
     */
    private void compressImage(String path, int maxSize) throws Exception {
        // A maxSize of 0 or below skips both steps. Otherwise the image is first resized against
        // MAX_IMAGE_SIZE (1280), then compressed toward maxSize with QUALITY_REDUCE_FACTOR 10 and
        // MIN_QUALITY_IMAGE 20 passed through. The dialog is dismissed in finally, and any
        // exception still reaches the caller.
        if (maxSize > 0) {
            showProgressDialog(LanguageManager.getText("Image"), LanguageManager.getText("CompressingImage"));
            try {
                //Resize image
                ImageHelper.resizeImage(path, MAX_IMAGE_SIZE);

                //Compress image
                ImageHelper.compressImage(
                        path,
                        maxSize,
                        QUALITY_REDUCE_FACTOR,
                        MIN_QUALITY_IMAGE);
            } catch(Exception e) {
                throw e;
            } finally {
                dismissProgressDialog();
            }
        }
    }

    /**
     * Rotates the image according to its EXIF orientation
     */
    private void rotateImage(String path, int quality) {
        // ImageHelper.getRotation turns the EXIF orientation into a rotation, which is applied to
        // the decoded bitmap. The result overwrites the file as JPEG at the given quality.
        // Failures are logged as warnings and not rethrown, so the capture response is still sent.
        try {
            ExifInterface exif = new ExifInterface(path);
            String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int rotation = ImageHelper.getRotation(orientation);

            //Rotate image
            Bitmap bitmap = BitmapFactory.decodeFile(path);

            bitmap = ImageHelper.rotateImage(bitmap, rotation);
            ImageHelper.saveImage(path, bitmap, Bitmap.CompressFormat.JPEG, quality);

            // The bitmap is recycled at once to free its pixel memory before the next large
            // decode.
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            AMPLogManager.warn(Global.getStackTraceLog("Rotate image", e));
        }
    }

    /**
     * Save image
     */
    private void saveImage(String fileName, int quality) throws IOException {
        // Decodes the file and writes it back in place as JPEG at the given quality.
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);

        ImageHelper.saveImage(fileName, bitmap, Bitmap.CompressFormat.JPEG, quality);

        bitmap.recycle();
    }

    /**
     * Opens MediaActivity to select a media file from gallery
     * @param mediaType 1 (image), 2 (audio) or 3 (video)
     */
    private void openGallery(int mediaType) {
        // The media type sets both the activity's media-type extra and the request code that
        // onActivityResult uses to choose the response shape. A type outside the three constants
        // leaves the code at 0, which onActivityResult answers with sendNoResult.
        Intent intent = new Intent(getActivity(), MediaActivity.class);
        intent.putExtra(MediaActivity.EXTRA_MEDIA_TYPE, mediaType);

        int requestCode = 0;

        if (mediaType == MediaHelper.MEDIA_TYPE_IMAGE) {
            requestCode = OPEN_GALLERY_IMAGE_CODE;
        } else if (mediaType == MediaHelper.MEDIA_TYPE_AUDIO) {
            requestCode = OPEN_GALLERY_AUDIO_CODE;
        } else if (mediaType == MediaHelper.MEDIA_TYPE_VIDEO) {
            requestCode = OPEN_GALLERY_VIDEO_CODE;
        }

        cordova.startActivityForResult(this, intent, requestCode);
    }

    /**
     * Open image from gallery.
     */
    private void openImage(String path) {
        // GalleryFileActivity takes a list of paths, so a one-element list is sent, together with
        // the localized CannotShowImage text under noImagesMessage.
        Intent intent = new Intent(getActivity(), GalleryFileActivity.class);
        ArrayList<String> paths = new ArrayList<String>();

        paths.add(path);

        intent.putStringArrayListExtra("imagePathsList", paths);
        intent.putExtra("noImagesMessage", LanguageManager.getText("CannotShowImage"));

        getActivity().startActivity(intent);
    }

    private HashMap<String, String> getCameraTexts() {
        // Localized labels for CameraActivity, all taken from LanguageManager. The keys are the
        // ones CameraActivity receives inside its texts extra.
        HashMap<String, String> texts = new HashMap<String, String>();

        texts.put("ResolutionText", LanguageManager.getText("CameraResolution"));
        texts.put("FlashText", LanguageManager.getText("CameraFlash"));
        texts.put("SavingPhotoMessageText", LanguageManager.getText("SavingPhotoMessage"));
        texts.put("SavingPhotoTitleText", LanguageManager.getText("SavingPhotoTitle"));
        texts.put("SettingsText", LanguageManager.getText("CameraSettings"));

        return texts;
    }

    /**
     * Captures an video using the camera.
     */
    private void captureVideo(String path) {
        // System video capture writes to the path through a content URI. No size or time limits
        // are passed on this route.
        Intent intentVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        File videoFile = new File(path);

        intentVideo.putExtra(
                MediaStore.EXTRA_OUTPUT,
                FilesUtil.getUriForFile(getActivity().getApplicationContext(), videoFile));

        cordova.startActivityForResult(this, intentVideo, VIDEO_CAPTURE_CODE);
    }

    /**
     * Captures an video using the camera.
     */
    private void captureVideo(String path, int maxTimeSD, int maxSizeSD, int maxTimeHD, int maxSizeHD, boolean withCompression) {
        // CameraVideoActivity takes the directory and the file name separately, so the path is
        // split and the directory gets a trailing slash: /tmp/123.mp4 gives /tmp/ and 123.mp4.
        // Each limit is added only when positive, so a limit of 0 is left out of the intent. The
        // compression flag is always sent.
        Intent intent = new Intent(getActivity(), CameraVideoActivity.class);
        File videoFile = new File(path);

        intent.putExtra("outputFilePath", videoFile.getParent() + "/");
        intent.putExtra("outputFileName", videoFile.getName());

        if (maxTimeSD > 0) {
            intent.putExtra("maxTimeSD", maxTimeSD);
        }

        if (maxSizeSD > 0) {
            intent.putExtra("maxSizeSD", maxSizeSD);
        }

        if (maxTimeHD > 0) {
            intent.putExtra("maxTimeHD", maxTimeHD);
        }

        if (maxSizeHD > 0) {
            intent.putExtra("maxSizeHD", maxSizeHD);
        }

        intent.putExtra("requestCompression", withCompression);

        cordova.startActivityForResult(this, intent, VIDEO_CAPTURE_CODE);
    }

    /**
     * Open video from application.
     */
    private void openVideo(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File videoFile = new File(path);

        intent.setDataAndType(
                FilesUtil.getUriForFile(getActivity().getApplicationContext(), videoFile),
                "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        getActivity().startActivity(intent);
    }

    /**
     * Returns a new video file path in the temporary directory
     */
    private String getVideoFilePath() {
        // Creates the directory if it is missing. The file name is the current time in
        // milliseconds plus .mp4, appended directly to the directory string.
        String path = Path.getTemporaryDir();

        if (!FilesUtil.exists(path)) {
            FilesUtil.createDirectory(path, false);
        }

        return path.concat(String.valueOf(System.currentTimeMillis()) + MPEG4_FILE_EXTENSION);
    }

    /**
     * Returns the captured video
     */
    private void sendCaptureVideoResponse(String videoFilePath) throws Exception {
        // Runs on the thread that delivered onActivityResult, not on the thread pool. The gallery
        // copy and the thumbnail come first. The duration from metadata, in milliseconds, is then
        // truncated to seconds ("12999" gives 12). Size is in kilobytes, and the fixed 15360 KB
        // limit is reported alongside.
        if (mSaveToGallery) {
            saveToGallery(videoFilePath, MediaHelper.MEDIA_TYPE_VIDEO);
        }

        ImageHelper.saveThumbnail(videoFilePath);

        String strDuration = MediaHelper.extractMetadata(
                videoFilePath,
                MediaMetadataRetriever.METADATA_KEY_DURATION);
        int duration = (int) TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(strDuration));
        long size = FilesUtil.getFileSize(videoFilePath, FilesUtil.SIZE_KB);
        GetVideoFromCameraResponse response = new GetVideoFromCameraResponse(
                videoFilePath, size, duration, MAX_VIDEO_SIZE_IN_KB);
        JSONObject jsonResponse = getJsonObject(response);

        callbackContext.success(jsonResponse);
    }

    /**
     * Stops any playback or recording in progress and releases the audio manager.
     * An unfinished recording file is deleted.
     */
    private void releaseAudioManager() {
        // mAudioMgr is static, so this clears the one manager shared by every instance. A
        // recording stopped here is unfinished, and its file is deleted; a playing manager is only
        // stopped. The field is then set to null, so a second call does nothing.
        if (mAudioMgr != null) {
            if (mAudioMgr.isPlaying()) {
                mAudioMgr.stopPlaying();
            } else if (mAudioMgr.isRecording()) {
                mAudioMgr.stopRecording();

                FilesUtil.deleteFile(mAudioMgr.getFilePath());
            }

            mAudioMgr = null;
        }
    }

    /**
     * Checks whether the device has a microphone
     */
    private boolean hasMicrophone() {
        // Checked before either recording path starts. A device without a microphone gets
        // MicroPhoneNotFound, whatever the permission state.
        PackageManager pm = getActivity().getPackageManager();

        return pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Return audio extension for an audio format
     */
    private String getExtensionByOutputFormat(int format) {
        // Maps a MediaRecorder output format to a file extension: MPEG_4 to .mp4, both AMR formats
        // to .amr, THREE_GPP to .3gp, and DEFAULT, AAC_ADTS or any other value to .aac. The
        // recording path validates first, so DEFAULT has already been replaced by THREE_GPP by the
        // time this runs.
        switch (format) {
            case MediaRecorder.OutputFormat.MPEG_4:
                return MPEG4_FILE_EXTENSION;
            case MediaRecorder.OutputFormat.AMR_NB:
            case MediaRecorder.OutputFormat.AMR_WB:
                return AMR_FILE_EXTENSION;
            case MediaRecorder.OutputFormat.DEFAULT:
            case MediaRecorder.OutputFormat.AAC_ADTS:
            default:
                return AAC_FILE_EXTENSION;
            case MediaRecorder.OutputFormat.THREE_GPP:
                return THREGPP_FILE_EXTENSION;
        }
    }

    /**
     * Returns Audio File Path
     */
    private String getFilePath(String path, int format) {
        // The directory string must end with its separator, because the timestamp name is appended
        // directly.
        return path + String.valueOf(System.currentTimeMillis()) + getExtensionByOutputFormat(format);
    }

    /**
     * Check audio recording, audio and file format params
     */
    private void checkRecordAudioRequestParams(RecordAudioRequest request) throws MediaException {
        // Check format
        int format = request.getFormat();

        // Output formats from DEFAULT up to AAC_ADTS are accepted, except 5; anything outside is
        // rejected, and DEFAULT is rewritten to THREE_GPP. Encoders from DEFAULT up to AAC_ELD are
        // accepted, with DEFAULT rewritten to AMR_NB. The request is changed in place, so callers
        // read the rewritten values afterwards.
        if (format < 0 || format > MediaRecorder.OutputFormat.AAC_ADTS || format == 5) {
            throw new MediaException(MediaError.FormatNotSupported);
        } else if (format == MediaRecorder.OutputFormat.DEFAULT) {
            request.setFormat(MediaRecorder.OutputFormat.THREE_GPP);
        }

        // Check encoder
        int encoder = request.getEncoder();

        if (encoder < 0 || encoder > MediaRecorder.AudioEncoder.AAC_ELD) {
            throw new MediaException(MediaError.EncoderNotSupported);
        } else if (encoder == MediaRecorder.AudioEncoder.DEFAULT) {
            request.setEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
    }

    /**
     * Shows notification for background audio recording
     */
    private void showRecordingNotification() {
        // Builds an ongoing notification on the Recording channel that does not cancel itself when
        // tapped. The id 1000 must match the one hideRecordingNotification cancels.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                getActivity(),
                "Recording")
                .setSmallIcon(R.drawable.ic_stat_notify_recording)
                .setContentTitle(LanguageManager.getText("StatRecordingTitle"))
                .setContentText(LanguageManager.getText("StatRecordingText"))
                .setTicker(LanguageManager.getText("StatRecordingTicker"))
                .setAutoCancel(false)
                .setColor(0xFFFF0000)
                .setOngoing(true);

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // Issue the notification.
        mNotifyMgr.notify(1000, mBuilder.build());
    }

    /**
     * Hides notification for background audio recording
     */
    private void hideRecordingNotification() {
        // Cancelling an id with no notification showing has no effect, so onPause and onMessage
        // call this without checking whether a recording is running.
        NotificationManager mNotifyMgr =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(1000);
    }

    /**
     * Open audio from application.
     */
    private void openAudio(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File audioFile = new File(path);

        intent.setDataAndType(
                FilesUtil.getUriForFile(getActivity().getApplicationContext(), audioFile), "audio/*");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        getActivity().startActivity(intent);
    }

    /**
     * Copies a file (image or video) to the app gallery and registers it in the media store
     */
    private void saveToGallery(String path, int mediaType) throws Exception {
        // Copies the file, under the same name, into the app gallery directory, creating that
        // directory first if needed. The copy is then registered through MediaHelper.insertMedia.
        // Only image and video types are registered, and a missing source file is skipped without
        // an error.
        File origFile = new File(path);

        if (origFile.exists()) {
            // The file name is appended directly to this directory string, so it must end with a
            // separator.
            String saveDir = Path.getGalleryDir(getActivity().getApplicationContext());

            if (!FilesUtil.exists(saveDir)) {
                FilesUtil.createDirectory(saveDir, false, false);
            }

            String fileName = origFile.getName();
            String newPath = saveDir + fileName;

            FilesUtil.copyFile(path, newPath);

            if (mediaType == MediaHelper.MEDIA_TYPE_IMAGE) {
                MediaHelper.insertMedia(getActivity().getContentResolver(), newPath, fileName, "", mediaType);
            } else if (mediaType == MediaHelper.MEDIA_TYPE_VIDEO) {
                MediaHelper.insertMedia(getActivity().getContentResolver(), newPath, fileName, "", mediaType);
            }
        }
    }

    /**
     * Check permissions for the camera
     */
    private boolean hasCameraPermission() {
        return hasPermission(Manifest.permission.CAMERA);
    }

    /**
     * Request permissions for the camera
     */
    private void requestCameraPermission(final int requestCode) {
        // Posted to the UI thread because the dialogs are built and shown there. The fallback
        // dialog is given CODE_REQUEST_APPLICATION_SETTINGS, the code onActivityResult uses to
        // resume the parked request after the user returns.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialogNeverAsk = getNeverAskPermissionDialog(
                        LanguageManager.getText("NeverAskCameraPermissionTitle"),
                        LanguageManager.getText("NeverAskCameraPermissionMessage"),
                        CODE_REQUEST_APPLICATION_SETTINGS);

                requestPermission(
                    Manifest.permission.CAMERA,
                    requestCode,
                    null,
                    dialogNeverAsk);
            }
        });
    }

    /**
     * Check permissions for the microphone
     */
    private boolean hasAudioPermission() {
        return hasPermission(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Request permissions for the microphone
     */
    private void requestAudioPermission(final int requestCode) {
        // Microphone counterpart of requestCameraPermission, with its own texts. It resumes
        // through the same settings code.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialogNeverAsk = getNeverAskPermissionDialog(
                    LanguageManager.getText("NeverAskMicrophonePermissionTitle"),
                    LanguageManager.getText("NeverAskMicrophonePermissionMessage"),
                    CODE_REQUEST_APPLICATION_SETTINGS);

                requestPermission(
                        Manifest.permission.RECORD_AUDIO,
                        requestCode,
                        null,
                        dialogNeverAsk);
            }
        });
    }

    /**
     * Sends null result if the user has checked the option "Notify on cancel".
     */
    private void sendNullOrNoResult(CallbackContext callbackContext) {
        // With notifyOnCancel set, the caller gets an explicit null result on cancel; otherwise it
        // gets sendNoResult.
        if (mNotifyOnCancel) {
            sendNullResult(callbackContext);
        } else {
            sendNoResult(callbackContext);
        }
    }

    /**
     * Argument of GetImageFromCamera, filled by JsonHelper.fromJson. A quality of 0 or below means
     * the default 80, and a maxSize of 0 means no compression.
     */
    private class GetImageFromCameraRequest {
        private String target;
        private int quality;
        private int maxSize;
        private boolean customCamera;
        private boolean saveToGallery;
        private boolean notifyOnCancel;

        public GetImageFromCameraRequest(
                String target,
                int quality,
                int maxSize,
                boolean customCamera,
                boolean saveToGallery,
                boolean notifyOnCancel) {
            this.target = target;
            this.quality = quality;
            this.maxSize = maxSize;
            this.customCamera = customCamera;
            this.saveToGallery = saveToGallery;
            this.notifyOnCancel = notifyOnCancel;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public int getQuality() {
            return quality;
        }

        public void setQuality(int quality) {
            this.quality = quality;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }

        public boolean isCustomCamera() {
            return customCamera;
        }

        public void setCustomCamera(boolean customCamera) {
            this.customCamera = customCamera;
        }

        public boolean isSaveToGallery() {
            return saveToGallery;
        }

        public void setSaveToGallery(boolean saveToGallery) {
            this.saveToGallery = saveToGallery;
        }

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }

        public void setNotifyOnCancel(boolean notifyOnCancel) {
            this.notifyOnCancel = notifyOnCancel;
        }
    }

    /**
     * Carries the same path, size in kilobytes and target fields as a gallery image result.
     */
    private class GetImageFromCameraResponse extends GalleryImageResponse {
        public GetImageFromCameraResponse(String path, long size, String target) {
            super(path, size, target);
        }
    }

    /**
     * Argument of GetImageFromGallery. quality and maxSize have the same meaning as in the camera
     * request.
     */
    private class GalleryImageRequest {
        private String target;
        private int maxSize;
        private int quality;
        private boolean notifyOnCancel;

        public GalleryImageRequest(
                String target,
                int maxSize,
                int quality,
                boolean notifyOnCancel) {
            this.target = target;
            this.maxSize = maxSize;
            this.quality = quality;
            this.notifyOnCancel = notifyOnCancel;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }

        public int getQuality() {
            return quality;
        }

        public void setQuality(int quality) {
            this.quality = quality;
        }

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }

        public void setNotifyOnCancel(boolean notifyOnCancel) {
            this.notifyOnCancel = notifyOnCancel;
        }
    }

    /**
     * Adds the caller's target string, echoed back unchanged.
     */
    private class GalleryImageResponse extends GalleryResponse {
        private String target;

        public GalleryImageResponse(String path, long size, String target) {
            super(path, size);

            this.target = target;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }
    }

    /**
     * Base of the gallery and camera responses: the file path and its size in kilobytes.
     */
    private class GalleryResponse {
        private String path;
        private long size;

        public GalleryResponse(String path, long size) {
            this.path = path;
            this.size = size;
        }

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

    private class OpenImageRequest {
        private String path;

        public OpenImageRequest(String path) {
            this.path = path;
        }

        public String getPath() {
            if (path != null && path.startsWith("file://")) {
                return path.replaceFirst("file://", "");
            }

            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Argument of GetVideoFromCamera. The SD and HD limits are used only with the custom camera,
     * and only when positive.
     */
    private class GetVideoFromCameraRequest {
        private boolean customCamera;
        private int maxTimeSD;
        private int maxSizeSD;
        private int maxTimeHD;
        private int maxSizeHD;
        private boolean withCompression;
        private boolean saveToGallery;
        private boolean notifyOnCancel;

        public GetVideoFromCameraRequest(boolean saveToGallery) {
            this.saveToGallery = saveToGallery;
        }

        public boolean isSaveToGallery() {
            return saveToGallery;
        }

        public boolean isCustomCamera() {
            return customCamera;
        }

        public int getMaxTimeSD() {
            return maxTimeSD;
        }

        public int getMaxSizeSD() {
            return maxSizeSD;
        }

        public int getMaxTimeHD() {
            return maxTimeHD;
        }

        public int getMaxSizeHD() {
            return maxSizeHD;
        }

        public boolean isWithCompression() {
            return withCompression;
        }

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }
    }

    /**
     * Adds sizeLimit, which is filled with MAX_VIDEO_SIZE_IN_KB.
     */
    private class GetVideoFromCameraResponse extends GalleryVideoResponse {
        private int sizeLimit;

        public GetVideoFromCameraResponse(String path, long size, int duration, int sizeLimit) {
            super(path, size, duration);

            this.sizeLimit = sizeLimit;
        }

        public int getSizeLimit() {
            return sizeLimit;
        }

        public void setSizeLimit(int sizeLimit) {
            this.sizeLimit = sizeLimit;
        }
    }

    /**
     * Argument of GetVideoFromGallery; only the cancel flag is read.
     */
    private class GalleryVideoRequest {
        private boolean notifyOnCancel;

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }
    }

    /**
     * Adds the duration in whole seconds.
     */
    private class GalleryVideoResponse extends GalleryResponse {
        private int duration;

        public GalleryVideoResponse(String path, long size, int duration) {
            super(path, size);

            this.duration = duration;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }
    }

    private class OpenVideoRequest {
        private String path;

        public OpenVideoRequest(String path) {
            this.path = path;
        }

        public String getPath() {
            if (path != null && path.startsWith("file://")) {
                return path.replaceFirst("file://", "");
            }

            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    private class RecordAudioRequest {
        /**
         * These defaults equal MediaRecorder.OutputFormat.THREE_GPP and AudioEncoder.AMR_NB, both
         * 1. A maxTime of 0 is passed through as 0 milliseconds to the recorder activity.
         */
        public static final int DEFAULT_FORMAT = 1;
        public static final int DEFAULT_ENCODER = 1;
        private int format;
        private int encoder;
        private int maxTime;

        public RecordAudioRequest() {
            this.format = DEFAULT_FORMAT;
            this.encoder = DEFAULT_ENCODER;
            this.maxTime = 0;
        }

        public RecordAudioRequest(int format, int encoder, int maxTime) {
            this.format = format;
            this.encoder = encoder;
            this.maxTime = maxTime;
        }

        public int getFormat() {
            return format;
        }

        public void setFormat(int format) {
            this.format = format;
        }

        public int getEncoder() {
            return encoder;
        }

        public void setEncoder(int encoder) {
            this.encoder = encoder;
        }

        public int getMaxTime() {
            return maxTime;
        }

        public void setMaxtime(int maxTime) {
            this.maxTime = maxTime;
        }
    }

    /**
     * Result of both recording paths. The in-process path fills duration in seconds and size in
     * kilobytes; the activity path passes on whatever the recorder activity returned.
     */
    private class RecordAudioResponse {
        private String path;
        private int duration;
        private long size;

        public RecordAudioResponse(String path, int duration, long size) {
            this.path = path;
            this.duration = duration;
            this.size = size;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    private class PlayAudioRequest {
        private String path;

        public PlayAudioRequest(String path) {
            this.path = path;
        }

        public String getPath() {
            if (path != null && path.startsWith("file://")) {
                return path.replaceFirst("file://", "");
            }

            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    private class OpenAudioRequest {
        private String path;

        public OpenAudioRequest(String path) {
            this.path = path;
        }

        public String getPath() {
            if (path != null && path.startsWith("file://")) {
                return path.replaceFirst("file://", "");
            }

            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Argument of GetAudioFromGallery; only the cancel flag is read.
     */
    private class GalleryAudioRequest {
        private boolean notifyOnCancel;

        public boolean isNotifyOnCancel() {
            return notifyOnCancel;
        }
    }

    /**
     * Adds the duration in whole seconds, taken from the gallery's EXTRA_DURATION.
     */
    private class GalleryAudioResponse extends GalleryResponse {
        private int duration;

        public GalleryAudioResponse(String path, long size, int duration) {
            super(path, size);

            this.duration = duration;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }
    }

    /**
     * Numeric codes sent through sendErrorResponse as value. The field is private, but because the
     * enum is nested, the plugin can still read it.
     */
    public enum MediaError {
        MicroPhoneNotFound(100),
        FileNotFound(101),
        NotRecording(102),
        NotPlaying(103),
        FormatNotSupported(104),
        EncoderNotSupported(105),
        InvalidMimeType(106);

        private int value;

        private MediaError(int value) {
            this.value = value;
        }
    }

    private class SaveToGalleryRequest {
        String path;

        public String getPath() {
            return path;
        }
    }

    /**
     * Carries a MediaError out of checkRecordAudioRequestParams. Callers turn it into an error
     * response and stop.
     */
    private class MediaException extends Exception {
        private MediaError error;

        public MediaException(MediaError error) {
            this.error = error;
        }

        public MediaError getError() {
            return error;
        }
    }

    /**
     * Outcome of checkRequest. A RequestCheckResult is invalid, with CommonError.None and an empty
     * message, unless a constructor sets otherwise. The valid case passes no message.
     */
    private class RequestCheckResult {
        private boolean valid = false;
        private int errorCode = CommonError.None.value;
        private String errorMessage = "";

        public RequestCheckResult() {
        }

        public RequestCheckResult(boolean valid, int errorCode) {
            this.valid = valid;
            this.errorCode = errorCode;
        }

        public RequestCheckResult(boolean valid, int errorCode, String errorMessage) {
            this.valid = valid;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }
}
