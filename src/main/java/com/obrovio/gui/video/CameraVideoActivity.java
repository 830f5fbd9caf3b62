/*
 * Records a single video clip. onResume opens a camera and attaches a preview, the record button
 * starts or stops a MediaRecorder, and onPause stops any recording and releases the camera. A
 * non-null mRecorder means a recording is running. mRecorded marks a finished take, which swaps
 * the record and quality controls for accept and retake. The HD flag picks both the camcorder
 * profile and which pair of time and size limits applies.
 */
package com.obrovio.gui.video;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovio.core.util.FilesUtil;
import com.obrovio.gui.R;
import com.obrovio.gui.camera.CameraPreview;

import java.io.IOException;

/**
 * Records one video with the camera to "outputFilePath" + "outputFileName" (MPEG-4) and returns
 * RESULT_OK once the user accepts it. The user chooses SD or HD; each quality has its own
 * optional limits: maxTimeSD/maxTimeHD in seconds and maxSizeSD/maxSizeHD in KB. The recording
 * stops by itself when a limit is reached. With requestCompression the screen starts in SD.
 */
public class CameraVideoActivity extends Activity {
	public static final String EXTRA_OUTPUT_FILE_PATH = "outputFilePath";
	public static final String EXTRA_OUTPUT_FILE_NAME = "outputFileName";
	public static final String EXTRA_MAX_TIME_SD = "maxTimeSD";
	public static final String EXTRA_MAX_SIZE_SD = "maxSizeSD";
	public static final String EXTRA_MAX_TIME_HD = "maxTimeHD";
	public static final String EXTRA_MAX_SIZE_HD = "maxSizeHD";
	public static final String EXTRA_REQUEST_COMPRESSION = "requestCompression";
	private final String TAG = "CameraVideoActivity";

	private String mOutputPath;
	private int mMaxTimeSD, mMaxSizeSD, mMaxTimeHD, mMaxSizeHD;
	private boolean mHd;
	private boolean mRecorded = false;

	private int mCameraId = -1;
	private Camera mCamera;
	private CameraPreview mPreview;
	private MediaRecorder mRecorder;

	private FrameLayout mPreviewLayout;
	private ImageView mRecordButton;
	private TextView mQualityButton;
	private View mRecordedLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_video);

		// The two extras are joined with no separator, so the path extra has to end with one.
		mOutputPath = getIntent().getStringExtra(EXTRA_OUTPUT_FILE_PATH) + getIntent().getStringExtra(EXTRA_OUTPUT_FILE_NAME);
		mMaxTimeSD = getIntent().getIntExtra(EXTRA_MAX_TIME_SD, 0);
		mMaxSizeSD = getIntent().getIntExtra(EXTRA_MAX_SIZE_SD, 0);
		mMaxTimeHD = getIntent().getIntExtra(EXTRA_MAX_TIME_HD, 0);
		mMaxSizeHD = getIntent().getIntExtra(EXTRA_MAX_SIZE_HD, 0);
		mHd = !getIntent().getBooleanExtra(EXTRA_REQUEST_COMPRESSION, false);

		mPreviewLayout = (FrameLayout) findViewById(R.id.video_preview);
		mRecordedLayout = findViewById(R.id.layoutVideoRecorded);

		mRecordButton = (ImageView) findViewById(R.id.videoRecordButton);
		mRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mRecorder is non-null only between the start of a recording and its release, so
				// this tells start from stop.
				if (mRecorder == null)
					startRecording();
				else
					stopRecording();
			}
		});

		mQualityButton = (TextView) findViewById(R.id.videoQualityButton);
		mQualityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHd = !mHd;
				showQuality();
			}
		});
		showQuality();

		findViewById(R.id.videoAcceptButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.videoRepeatButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting the take and clearing mRecorded brings back the record and quality
				// controls for a new take into the same path.
				FilesUtil.deleteFile(mOutputPath);
				mRecorded = false;
				showControls();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		mCamera = openCamera();
		if (mCamera == null) {
			Toast.makeText(getApplicationContext(), R.string.video_cannot_start, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Portrait needs the preview rotated 90 degrees. startRecording applies the same angle as
		// the file's orientation hint.
		mCamera.setDisplayOrientation(isPortrait() ? 90 : 0);
		mPreview = new CameraPreview(this, 0);
		mPreviewLayout.addView(mPreview);
		mPreview.setCamera(mCamera);
		showControls();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A successful stop here marks the take as recorded, so returning to the screen shows
		// accept and retake instead of record.
		if (mRecorder != null)
			stopRecording();

		if (mCamera != null) {
			mPreview.setCamera(null);
			mCamera.release();
			mCamera = null;
		}
		mPreviewLayout.removeView(mPreview);
		mPreview = null;
	}

	/**
	 * Opens the first back camera, or else the last one found.
	 */
	private Camera openCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		mCameraId = -1;

		// mCameraId takes each index in turn, and the loop stops at the first back-facing camera.
		// With no back camera it ends on the last index; with no cameras at all it stays -1.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			mCameraId = i;
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				break;
		}

		try {
			// Camera.open throws a RuntimeException when the camera is in use or unavailable. That
			// case becomes null, which makes onResume show its message and finish.
			return mCameraId >= 0 ? Camera.open(mCameraId) : null;
		} catch (RuntimeException e) {
			Log.d(TAG, "Cannot open the camera: " + e.getMessage());
			return null;
		}
	}

	private void startRecording() {
		// 720p for HD and 480p for SD, or the device's highest/lowest profile when missing
		int quality = mHd ? CamcorderProfile.QUALITY_720P : CamcorderProfile.QUALITY_480P;
		// Example: on a camera without a 720p profile, HD falls back to QUALITY_HIGH; SD without a
		// 480p profile falls back to QUALITY_LOW.
		if (!CamcorderProfile.hasProfile(mCameraId, quality))
			quality = mHd ? CamcorderProfile.QUALITY_HIGH : CamcorderProfile.QUALITY_LOW;
		int maxTime = mHd ? mMaxTimeHD : mMaxTimeSD;
		int maxSize = mHd ? mMaxSizeHD : mMaxSizeSD;

		// The camera must be unlocked before MediaRecorder can use it. Both sources must also be
		// set before setProfile, which sets the output format and encoders.
		mCamera.unlock();
		mRecorder = new MediaRecorder();
		mRecorder.setCamera(mCamera);
		mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mRecorder.setProfile(CamcorderProfile.get(mCameraId, quality));
		// A limit of 0 or less means no limit. Seconds become milliseconds, so 30 gives 30000.
		if (maxTime > 0)
			mRecorder.setMaxDuration(maxTime * 1000);
		// The KB limit becomes bytes in a long: 2097152 KB is 2147483648 bytes, one more than the
		// largest int.
		if (maxSize > 0)
			mRecorder.setMaxFileSize(maxSize * 1024L);
		mRecorder.setOutputFile(mOutputPath);
		mRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
		mRecorder.setOrientationHint(isPortrait() ? 90 : 0);
		mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				// Reaching either limit stops the recording on the UI thread. The null check skips
				// the stop when the recording has already ended by the time the post runs.
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
						|| what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mRecorder != null)
								stopRecording();
						}
					});
				}
			}
		});

		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			// A failed prepare or start releases the recorder and relocks the camera. The record
			// button and quality control stay as they were.
			Log.d(TAG, "Cannot start recording: " + e.getMessage());
			releaseRecorder();
			return;
		}

		mRecordButton.setImageResource(R.drawable.audio_ic_stop);
		mQualityButton.setVisibility(View.GONE);
	}

	/**
	 * Stops the recording and shows retake/accept. A take that could not be finished (stopped
	 * right after starting) is deleted.
	 */
	private void stopRecording() {
		try {
			// stop throws a RuntimeException when no usable data was captured. The take is then
			// deleted and mRecorded stays false, so the record controls come back.
			mRecorder.stop();
			mRecorded = true;
		} catch (RuntimeException e) {
			FilesUtil.deleteFile(mOutputPath);
		}
		releaseRecorder();
		showControls();
	}

	private void releaseRecorder() {
		// The recorder is released before the camera is locked again, which returns the camera to
		// this activity for the next take.
		mRecorder.release();
		mRecorder = null;
		mCamera.lock();
	}

	/**
	 * Record and quality before a take; retake and accept after it.
	 */
	private void showControls() {
		mRecordButton.setImageResource(R.drawable.audio_ic_record);
		mRecordButton.setVisibility(mRecorded ? View.GONE : View.VISIBLE);
		mQualityButton.setVisibility(mRecorded ? View.GONE : View.VISIBLE);
		mRecordedLayout.setVisibility(mRecorded ? View.VISIBLE : View.GONE);
	}

	private void showQuality() {
		mQualityButton.setText(mHd ? R.string.video_quality_hd : R.string.video_quality_sd);
	}

	private boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
}
