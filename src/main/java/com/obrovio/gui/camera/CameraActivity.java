/*
 * Shows a full-screen camera preview, takes one JPEG photo, shows it for review and, on saving,
 * writes it to a file path given by the caller before closing. Start-up reads texts, the target
 * path and a JPEG quality from the launching intent; the camera is opened in onResume and released
 * in onPause while the preview layout is visible. A capture keeps the raw JPEG bytes and a
 * downsampled, rotated bitmap, hides the preview and releases the camera; repeating reopens it,
 * while saving runs on a worker thread. The picture size index and flash mode persist in private
 * shared preferences, and an orientation listener rotates the review views to match how the device
 * is held.
 */
package com.obrovio.gui.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obrovio.gui.R;
import com.obrovio.utils.LocaleHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Extras are read once in onCreate: EXTRA_TEXTS is a serializable HashMap of UI labels,
 * EXTRA_IMAGE_PATH the output file and EXTRA_IMAGE_QUALITY a JPEG quality, clamped to 1..100
 * later.
 */
public class CameraActivity extends Activity {	
	public static final String EXTRA_TEXTS = "texts";
	public static final String EXTRA_IMAGE_PATH = "imagePath";
	public static final String EXTRA_IMAGE_QUALITY = "imageQuality";
	private static final String PREFERENCE_NAME = "cameraPrefs";
	private static final String PREFERENCE_KEY_PICTURE_SIZE = "pictureSize";
	private static final String PREFERENCE_KEY_FLASH_MODE = "flashMode";
	private final String TAG = "CameraActivity";
	/**
	 * Target width in pixels used when no size preference exists; the supported size whose width
	 * is nearest to it wins.
	 */
	private final int DEFAULT_PICTURE_SIZE_WIDTH = 2000;
	private Camera mCamera;
	private CameraPreview mPreview;
	/**
	 * Degrees applied to the saved picture, set at each capture from the orientation at that
	 * moment; 0 means the camera's bytes are written unchanged.
	 */
	private int mImageRotation = 0;
	private int mImageQuality = 100;
	/**
	 * Last orientation reported by the listener, compared on each sensor event so views rotate
	 * only when it changes; it starts as a Configuration value and is later set to ActivityInfo
	 * screen orientation values.
	 */
	private int mScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
	private boolean mHasAutoFocus = false;
	private String mFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
	/**
	 * Index into the camera's supported picture sizes; -1 means no choice yet and is resolved to
	 * the default once the camera is open.
	 */
	private int mPictureSizeIndex = -1;
	private FrameLayout mPreviewLayout;
	private RelativeLayout mImageCapturedLayout;
	private ImageView mCaptureButton;
	private ImageView mCapturedImage;
	private ImageView mSaveButton, mRepeatButton, mSettingsButton;
	private OrientationEventListener mOrientationEventListener;
	/**
	 * Full-size JPEG bytes from the last capture, kept so saving can write or re-decode the whole
	 * image, while mImage holds the smaller display copy.
	 */
	private byte[] mData;
	private Bitmap mImage;
	private String mImagePath;
	/**
	 * Default labels, replaced key by key in loadTexts when the intent supplies them.
	 */
	private String mResolutionText = "Resolución";
	private String mFlashText = "Flash";
	private String mSavingPhotoTitleText = "Guardar foto";
	private String mSavingPhotoMessageText = "Guardando foto...";
	private String mSettingsText = "Ajustes";	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before initControls, which looks up its views from it.
		setContentView(R.layout.camera);		
		loadIntentData();
		
		if (checkCameraHardware(getApplicationContext())) {
			// Autofocus support is recorded before any camera opens; setFocusMode reads it on
			// every initializeCamera.
			this.mHasAutoFocus = checkCameraAutoFocus(getApplicationContext());
			initControls();
		} else {
			// Without a camera the screen closes before it resumes, as when the camera cannot be opened
			Toast.makeText(getApplicationContext(), "Cannot initialize the camera", Toast.LENGTH_LONG).show();
			finish();
		}
		
		hideSystemUI();
	}
	
	@Override
    protected void attachBaseContext(Context newBase) {        
        // Wraps the base context through LocaleHelper before the activity uses it, so resources
        // load from the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));        
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        
        // Load camera preview
        if (mPreviewLayout.getVisibility() == View.VISIBLE) {
        	initializeCamera();
        }
        
        // Enable the screen orientation listener
        mOrientationEventListener.enable();
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        
        if (mPreviewLayout.getVisibility() == View.VISIBLE) {
	        // Release camera if the preview layout is visible
	        releaseCamera();
        }
        
        // Disable the screen orientation listener
        mOrientationEventListener.disable();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplied on each focus change because dialogs and system gestures can bring the system
		// bars back.
		hideSystemUI();
	}
		
	private void loadIntentData() {
		// Get values
		loadTexts((HashMap<String, String>) getIntent().getSerializableExtra(EXTRA_TEXTS));
		mImagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
		// A missing quality defaults to 100; setJpegQuality later turns any value outside 1 to 100
		// into 100.
		mImageQuality = getIntent().getIntExtra(EXTRA_IMAGE_QUALITY, 100);
	}
	
	private void initControls() {
		this.mPreviewLayout = (FrameLayout) findViewById(R.id.camera_preview);		
		this.mImageCapturedLayout = (RelativeLayout) findViewById(R.id.layoutImageCaptured);
		this.mCaptureButton = (ImageView) findViewById(R.id.button_capture);		
		this.mCaptureButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Get an image from the camera
				try {					
					// takePicture is asynchronous and the result arrives in mPicture; if mCamera
					// is null or the camera refuses, the exception is printed and nothing else
					// happens.
					mCamera.takePicture(null, null, mPicture);
				} catch (Exception e) {
			        e.printStackTrace();			        
			    }
			}
		});
		this.mCaptureButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					mCaptureButton.setImageResource(R.drawable.camera_button_pressed);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					mCaptureButton.setImageResource(R.drawable.camera_button_unpressed);
				
				// Returning false lets the click listener still receive the tap; this listener
				// only swaps the pressed and unpressed images.
				return false;
			}			
		});
		
		this.mCapturedImage = (ImageView) findViewById(R.id.imageCapture);
		
		this.mSaveButton = (ImageView) findViewById(R.id.buttonSave);
		this.mSaveButton.setOnClickListener(mOnSaveImage);
		
		this.mRepeatButton = (ImageView) findViewById(R.id.buttonRepeat);
		this.mRepeatButton.setOnClickListener(mOnRepeat);
		
		this.mSettingsButton = (ImageView) findViewById(R.id.buttonSettings);
		this.mSettingsButton.setOnClickListener(mOnSettings);
		
		// Register orientation listener
		this.mOrientationEventListener = new OrientationEventListener(getApplicationContext()) {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB) 
			@Override
            public void onOrientationChanged(int degrees) {                 
                // Get the screen rotation by degrees
                int screenOrientation = getScreenOrientationByDegrees(degrees);              
                if (screenOrientation != mScreenOrientation) {
                	// Rotate buttons at the real time
                	onScreenOrientationChanged(screenOrientation);                 	
                	mScreenOrientation = screenOrientation;
                }                         
            }
        };
        
        // Get last preferences
        mPictureSizeIndex = getPictureSizePreference();
        mFlashMode = getFlashModePreference();
        
        // Every view passed to getRotateAnimation needs an entry here, since its start angle is
        // unboxed from this map; all three start at 0 degrees.
        this.mViewsRotation.put(String.valueOf(mSaveButton.getId()), 0);
        this.mViewsRotation.put(String.valueOf(mRepeatButton.getId()), 0);
        this.mViewsRotation.put(String.valueOf(mCapturedImage.getId()), 0);
	}
	
	private void loadTexts(HashMap<String, String> texts) {
		// Only keys present override defaults, e.g. a map holding just FlashText changes that
		// label alone.
		if (texts != null && texts.size() > 0) {
			mResolutionText = texts.containsKey("ResolutionText") ? texts.get("ResolutionText") : mResolutionText;
			mFlashText = texts.containsKey("FlashText") ? texts.get("FlashText") : mFlashText;
			mSavingPhotoMessageText = texts.containsKey("SavingPhotoMessageText") ? texts.get("SavingPhotoMessageText") : mSavingPhotoMessageText;
			mSavingPhotoTitleText = texts.containsKey("SavingPhotoTitleText") ? texts.get("SavingPhotoTitleText") : mSavingPhotoTitleText;
			mSettingsText = texts.containsKey("SettingsText") ? texts.get("SettingsText") : mSettingsText;
		}
	}
	
	private void hideSystemUI() {
		// Applies only above API 10; the flags lay the content out under the bars and hide both
		// the status and navigation bars.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN				
		    		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION			
		            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);		    		    		    
		}				
	}
	
	private boolean checkCameraHardware(Context context) {
	    // This device has a camera
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) 
	    		|| context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
	    	return true;
	    }
	    return false;
	}
	
	private boolean checkCameraAutoFocus(Context context) {
		// Is autofocus available?
	    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
	    	return true;
	    
	    return false;
	}

	/** A safe way to get an instance of the Camera object. */
	public static Camera getCameraInstance() {
	    // Returns null instead of throwing when the camera cannot be opened or none exists.
	    Camera c = null;
	    try {
	    	c = openCamera();	        	       
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return c;
	}
	
	private void initializeCamera() {
		// Create an instance of Camera
        try {
        	// openCamera can throw, for instance when the camera is in use; mCamera then stays
        	// null and the else branch ends the activity.
        	mCamera = openCamera();	        	       
    	} catch (Exception e) {
    		e.printStackTrace();	        	
    	}
        
        if (mCamera != null) {
        	// Sets the camera display acording to the device orientation
	        mCamera.setDisplayOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);                    
	        // Sets all the parameters of the camera
	        setCameraParameters();
	        
	        // Create our Preview view and set it as the content of our activity.
	        mPreview = new CameraPreview(this, mImageQuality);
	        // A new CameraPreview is added on each call; releaseCamera removes it, so the layout
	        // holds one preview at a time.
	        mPreviewLayout.addView(mPreview);
	        mPreview.setCamera(mCamera);
        } else {
        	// Camera is not able to be used
        	Toast.makeText(getApplicationContext(), "Cannot initialize the camera", Toast.LENGTH_LONG).show();
        	finish();
        }
	}
	
	public static Camera openCamera() {
		int cameraCount = 0;
	    Camera c = null;
	    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	    cameraCount = Camera.getNumberOfCameras();
	    int cameraBackCameraId = -1;
	    int cameraFrontalCameraId = -1;
	    
	    // Stops at the first back-facing camera; until then each non-back index overwrites
	    // cameraFrontalCameraId, so with front at 0 and back at 1 id 1 opens, and with two front
	    // cameras and no back id 1 opens.
	    for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
	        Camera.getCameraInfo(camIdx, cameraInfo);
	        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
	        	cameraBackCameraId = camIdx;
	            break;
	        }
	        cameraFrontalCameraId = camIdx;
	    }
	    // With zero cameras neither id is set and null is returned without calling open.
	    if (cameraBackCameraId >= 0) {
	        c = Camera.open(cameraBackCameraId); //Back cam
	    } else if (cameraFrontalCameraId >= 0) {
	        c = Camera.open(cameraFrontalCameraId); //Frontal cam
	    }        
	    
	    return c;
	}
		
	private void releaseCamera(){	
		// Free the camera resources and remove the preview from the device
        if (mCamera != null){
        	// The preview is detached before release so it stops using the camera first.
        	mPreview.setCamera(null);
        	mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
        // Runs even when mCamera is null, so the next initializeCamera can add a fresh preview to
        // the layout.
        mPreviewLayout.removeView(mPreview);
        mPreview = null;
    }
	
	/**
	 * Each setter fetches, changes and writes back the camera parameters on its own, so every one
	 * needs mCamera open. A default size found here is kept in mPictureSizeIndex but not written
	 * to preferences.
	 */
	private void setCameraParameters() {
		// Sets camera options
		setFlashMode(mFlashMode);
			
		// Sets the image compress level
		setJpegQuality(mImageQuality);
		
		// Sets the image length
		if (mPictureSizeIndex == -1)
			mPictureSizeIndex = getDefaultPictureSizeIndex();
		setPictureSize(mPictureSizeIndex);
				
		// Sets the focus
		setFocusMode();
	}
	
	private void setJpegQuality(int quality) {
		// Quality outside 1..100, e.g. 0 or 120, becomes 100; 85 passes through.
		Camera.Parameters parameters = mCamera.getParameters();
		
		// Set the image quality
		if (quality > 100 || quality < 1)
			quality = 100;
		
		parameters.setJpegQuality(quality);			
		mCamera.setParameters(parameters);
	}
	
	private void setFocusMode() {
		String focusMode;
		
		// Sets the focus mode
		if (mHasAutoFocus) {
			Camera.Parameters parameters = mCamera.getParameters();							
        	
			// Before API 14 continuous video focus is tried, otherwise continuous picture; if the
			// camera does not list the chosen mode, the parameters are written back unchanged.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        		focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        	else
        		focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;

        	if (parameters.getSupportedFocusModes().contains(focusMode)) {
        		parameters.setFocusMode(focusMode);			        		
        	}
        	mCamera.setParameters(parameters);
        }
	}
	
	private void setFlashMode(String flashMode) {
		// Sets the flash mode, only if the camera lists it (a camera without flash lists none)
		Camera.Parameters parameters = mCamera.getParameters();			
		List<String> flashModes = parameters.getSupportedFlashModes();
		if (flashModes != null && flashModes.contains(flashMode)) {
			parameters.setFlashMode(flashMode);			
			mCamera.setParameters(parameters);
		}
	}
	
	private void setPictureSize(int index) {
		// Sets the image length
		Camera.Parameters parameters = mCamera.getParameters();
        // The index must fall within the camera's supported sizes list.
        Size pictureSize = parameters.getSupportedPictureSizes().get(index);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);        
        mCamera.setParameters(parameters);
	}
	
	/**
	 * Records a rotation in the camera's JPEG parameters; needs mCamera open.
	 */
	public void setImageRotation(int rotation) {
		Camera.Parameters parameters = mCamera.getParameters();	            
        parameters.setRotation(rotation);			        
		mCamera.setParameters(parameters);
	}
	
	private String[] getPictureSizes() {
		Camera.Parameters parameters = mCamera.getParameters();
		// Reads the raw parameter string, e.g. "640x480,1280x720"; splitting on commas gives one
		// label per size for the resolution dialog.
		String picture_size_str = parameters.get("picture-size-values");
		// list of {width}x{height} values 
		return picture_size_str.split(",");
	}
	
	private List<String> getFlashModes() {
		return mCamera.getParameters().getSupportedFlashModes();
	}
	
	private int getDefaultPictureSizeIndex() {
		// Get the best resolution
		Camera.Parameters parameters = mCamera.getParameters();
		List<Size> supportedPictureSize = parameters.getSupportedPictureSizes();
		// Picks the size whose width is closest to 2000; strict less-than keeps the earlier index
		// on ties. Widths 4000, 2048, 1920 give differences 2000, 48, 80, so index 1. An empty
		// list returns 0.
		int difference = Integer.MAX_VALUE;
		int index = 0;
		
		for (int x = 0; x < supportedPictureSize.size(); x++) {
			int absDifference = Math.abs(DEFAULT_PICTURE_SIZE_WIDTH - supportedPictureSize.get(x).width);							
			if (absDifference < difference) {
				index = x;
				difference = absDifference;
			}					
		}						
		
		return index;
	}

	 // When the shutter button is touched
    private PictureCallback mPicture = new PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {        	
            // Make the picture object
        	mData = data;
        	// Decoding uses the preview's size, so it must run before hidePreview releases the
        	// camera and clears mPreview.
        	mImage = decodeSampledBitmapFromByteArray(data);
        	
			// Get the image rotation
			mImageRotation = getImageRotation(mScreenOrientation);
			
			if (mScreenOrientation != Configuration.ORIENTATION_UNDEFINED)
				mImage = rotateImage(mImage, mImageRotation);
			
			// hidePreview also releases the camera, so another capture needs showPreview first.
			hidePreview();
        }
    };
    
    private void hidePreview() {
    	// Hide the camera preview and shows the image captured		
		mPreviewLayout.setVisibility(View.GONE);
		mCaptureButton.setVisibility(View.GONE);
		mSettingsButton.setVisibility(View.GONE);
		
		mImageCapturedLayout.setVisibility(View.VISIBLE);
		// The view shows the downsampled, rotated copy; the saved file comes from mData instead.
		mCapturedImage.setImageBitmap(mImage);
		
		// Release the camera and destroys the preview
		releaseCamera();
    }

    private void showPreview() {
    	// Shows the camera preview and hide the capture image
		mPreviewLayout.setVisibility(View.VISIBLE);
		mCaptureButton.setVisibility(View.VISIBLE);
		mSettingsButton.setVisibility(View.VISIBLE);		
		
		mImageCapturedLayout.setVisibility(View.GONE);
			
		// Release the image
		if (mImage != null) {
			// Recycling frees the bitmap's pixels; the view is then cleared so it no longer draws
			// it.
			mImage.recycle();
			mImage = null;
		}
		mCapturedImage.setImageDrawable(null);
		System.gc(); // Run the garbace collector
			
		// Start the camera
		initializeCamera();
    }
    
    OnClickListener mOnSaveImage = new OnClickListener() {
    	@Override
		public void onClick(View v) {
    		// Saves the image!
    		Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					showSavingPhotoDialog();
					
					// Writes the image to the image path; the stream is closed however the writing ends
					try (FileOutputStream fos = new FileOutputStream(mImagePath)) {
			            // A non-zero rotation re-decodes the full-size bytes, rotates them and
			            // re-encodes at quality 100; with rotation 0 the camera's JPEG bytes are
			            // written as they are, keeping the quality given to setJpegQuality.
			            if (mImageRotation != 0) {
			            	mImage = BitmapFactory.decodeByteArray(mData, 0, mData.length);
			        		mImage = rotateImage(mImage, mImageRotation);
			        		mImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			            } else {
			            	fos.write(mData);
			            }
			            fos.close();
			            
			            // With rotation 0 this recycles the display bitmap; otherwise it frees the
			            // full-size rotated copy.
			            mImage.recycle();
			            System.gc(); // Run the garbace collector
			            // Only a written image is reported to the caller
			            setResult(Activity.RESULT_OK);
			        } catch (FileNotFoundException ex) {
			            Log.d(TAG, "File not found: " + ex.getMessage());
			        } catch (IOException ex) {
			            Log.d(TAG, "Error accessing file: " + ex.getMessage());
			        }
					
					// Also reached after a failed write, so the activity closes without RESULT_OK
					// in that case.
					dismissSavingPhotoDialog();					
					// Finish the activity
					finish();
				}
				
			});
    		
    		t.start();
    		
		}
    };
    
    /**
     * Created and cleared only inside runOnUiThread blocks, so it is touched on the UI thread
     * alone.
     */
    AlertDialog mDialog = null;
    private void showSavingPhotoDialog() {
    	runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(CameraActivity.this);
		    	mDialog = builder.setTitle(mSavingPhotoTitleText)
		    				.setMessage(mSavingPhotoMessageText).setCancelable(false).create();
		    	mDialog.show();				
			}
		});    	
    }
    
    private void dismissSavingPhotoDialog() {
    	runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
			}
		});    	
    }
    
    OnClickListener mOnRepeat = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Repeats the capture opening the camera again
			showPreview();			
		}    	
    };
    
    OnClickListener mOnSettings = new OnClickListener() {
    	@Override
		public void onClick(View v) {
			showSettingsDialog();			
		}    	
    };
    
    /**
     * Decodes the bytes twice: first bounds only, to learn the raw size, then pixels at a
     * power-of-two sample size that fits the preview.
     */
    public Bitmap decodeSampledBitmapFromByteArray(byte[] src) {
    	int width = mPreview.getWidth();
    	int height = mPreview.getHeight();
    	
    	// First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(src, 0, src.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, width, height);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(src, 0, src.length, options);
    }
    
    /**
     * Doubles the sample size while both halved raw dimensions, divided by it, stay above the
     * request. For a 4000x3000 image and an 800x480 preview the halves are 2000 and 1500: size 1
     * passes, giving 2; at 2 they are 1000 and 750, still above, giving 4; at 4, 375 is not above
     * 480, so 4 is returned and decoding yields about 1000x750.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
	    // Raw height and width of image
	    final int rawHeight = options.outHeight;
	    final int rawWidth = options.outWidth;
	    int inSampleSize = 1;
	
	    // If the image already fits both dimensions, 1 is returned and it decodes at full size.
	    if (rawHeight > height || rawWidth > width) {
	        final int halfHeight = rawHeight / 2;
	        final int halfWidth = rawWidth / 2;
	
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > height && (halfWidth / inSampleSize) > width) {
	            inSampleSize *= 2;
	        }
	    }
	
	    return inSampleSize;
	}
    
    private Bitmap rotateImage(Bitmap image, int rotation) {
    	// Rotate the image depending of the camera rotation
        Matrix matrix = new Matrix();
        // 90 or 270 degrees swaps width and height, e.g. 1000x750 becomes 750x1000, while 180
        // keeps them; the filter flag smooths the resampled pixels.
        if (rotation == 180)
        	matrix.setRotate(rotation);
        else
        	matrix.setRotate(rotation, (float) image.getWidth() / 2, (float) image.getHeight() / 2);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
    }
    
    /**
     * Last target angle per view id; getRotateAnimation starts from it so each animation continues
     * where the previous one ended.
     */
    private HashMap<String, Integer> mViewsRotation = new HashMap<String, Integer>();
    private void onScreenOrientationChanged(int orientation) {
        int rotation = 0;
        
        // Rotate the buttons according to the orientation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	rotation = getViewRotation(orientation);
            
            rotateView(mSaveButton, rotation);
            rotateView(mRepeatButton, rotation);
            rotateView(mCapturedImage, rotation);
        }
    }
    
    private void rotateView(View v, int rotation) {    	    	
    	RotateAnimation ra = getRotateAnimation(v, rotation);
		
		if (ra != null)
            v.startAnimation(ra);    	    	    	
    }
    
    private RotateAnimation getRotateAnimation(View v, int rotation) {
		// A view not yet laid out has no size to pivot around; returning null also leaves its
		// stored angle unchanged.
		if (v.getWidth() <= 0 || v.getHeight() <= 0)
			return null;
		
		String viewId = String.valueOf(v.getId());
		int startRotation = mViewsRotation.get(viewId);
		int endRotation = rotation;
    	
    	// Take the shortest way between 0 and 270 degrees
    	if (startRotation == 0 && endRotation == 270)
    		endRotation = -90;
    	
    	if (startRotation == 270 && endRotation == 0)
    		startRotation = -90;
    	
    	RotateAnimation ra = new RotateAnimation(startRotation, endRotation, v.getWidth() / 2, v.getHeight() / 2);
    	// The unadjusted angle is stored, so the next start angle stays one of 0, 90, 180 or 270
    	// as getViewRotation returns.
    	mViewsRotation.put(viewId, rotation);    	    	    	
        // Fill-after keeps the view at the end angle once the 500 ms run ends, since a view
        // animation does not change the view's own rotation.
        ra.setFillAfter(true);
        ra.setDuration(500);
        
        return ra;
    }
    
    private void showSettingsDialog() {
    	final String items[] = {mResolutionText, mFlashText};
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(mSettingsText)
    			.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						// Cases follow the order of items: 0 is resolution, 1 is flash.
						switch(which) {
							case 0: {
								showResolutionDialog();
							}
							break;
							case 1: {
								showFlashModesDialog();
							}
							break;
						}
						
						dialog.dismiss();						
					}
				});
    	
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    private void showResolutionDialog() {
    	// Needs an open camera; the settings button is hidden while a capture is under review,
    	// when the camera is released.
    	if (mPictureSizeIndex == -1)
    		mPictureSizeIndex = getDefaultPictureSizeIndex();
    	
    	final String items[] = getPictureSizes();
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(mResolutionText)
    			.setSingleChoiceItems(items, mPictureSizeIndex, new DialogInterface.OnClickListener() {                   
    		        @Override
    		        public void onClick(DialogInterface dialog, int which) {
    		            // The checked item index is used as the supported size index, applied at
    		            // once to the open camera and saved for later sessions.
    		            mPictureSizeIndex = which;
    		            
    		            // Save the preference
    		            savePictureSizePreference(mPictureSizeIndex);
    		            setPictureSize(mPictureSizeIndex);
    		            dialog.dismiss();
    		        }
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    
    private void showFlashModesDialog() {
    	final List<String> flashModes = getFlashModes();
    	// A camera without flash lists no modes, and there is nothing to choose
    	if (flashModes == null)
    		return;
    	final String items[] = flashModes.toArray(new String[flashModes.size()]);
    	// indexOf gives -1 when the current mode is not listed, so no item starts checked.
    	int initialFlashModeIndex = flashModes.indexOf(mFlashMode);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(mFlashText)
    			.setSingleChoiceItems(items, initialFlashModeIndex, new DialogInterface.OnClickListener() {                   
    		        @Override
    		        public void onClick(DialogInterface dialog, int which) {
    		        	// The selected mode is saved and applied at once, so later openings
    		        	// restore it.
    		        	mFlashMode = items[which];
    		        	
    		        	// Save the preference
    		        	saveFlashModePreference(mFlashMode);    		           
    		        	setFlashMode(mFlashMode);
    		            dialog.dismiss();
    		        }
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    private void savePictureSizePreference(int index) {
    	SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    	// commit writes synchronously on the calling thread.
    	preferences.edit().putInt(PREFERENCE_KEY_PICTURE_SIZE, index).commit();
    }
    
    private int getPictureSizePreference() {
    	SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    	// -1 means nothing stored, letting setCameraParameters pick the default size.
    	return preferences.getInt(PREFERENCE_KEY_PICTURE_SIZE, -1);
    }
    
    private void saveFlashModePreference(String flashMode) {
    	SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    	preferences.edit().putString(PREFERENCE_KEY_FLASH_MODE, flashMode).commit();
    }
    
    private String getFlashModePreference() {
    	SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    	return preferences.getString(PREFERENCE_KEY_FLASH_MODE, Camera.Parameters.FLASH_MODE_AUTO);
    }

	/**
	 * Maps orientation to picture rotation: portrait 90, landscape 0, reverse landscape 180,
	 * reverse portrait 270, anything else 0.
	 */
	private int getImageRotation(int orientation) {
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
        	return 90;			        	
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        	return 0;
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
        	return 180;
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
        	return 270;
        
        return 0;
	}
	
	private int getOppositeRotation(int rotation) {
		if (rotation == 0)
			return 180;
		if (rotation == 90)
			return 270;
		if (rotation == 180)
			return 0;
		if (rotation == 270)
			return 90;
		
		return 0;
	}
	
	/**
	 * Splits sensor degrees into 90-degree sectors centred on 0, 90, 180 and 270, e.g. 100 gives
	 * reverse landscape, 300 landscape, 10 or 350 portrait.
	 */
	private int getScreenOrientationByDegrees(int degrees) {
		if (degrees >= 45 && degrees < 135) {             
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (degrees >= 135 && degrees < 225) {
        	return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else if (degrees >= 225 && degrees < 315) {
        	return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (degrees >= 315 || degrees < 45) {
        	return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
		
		return -1;		
	}
	
	/**
	 * Angles for the review views: landscape 90, reverse landscape 270, portrait 0, reverse
	 * portrait 180, anything else 0.
	 */
	private int getViewRotation(int orientation) {
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
    		return 90;
		else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
    		return 270;
		else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    		return 0;
		else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
    		return 180;
		
		return 0;
	}
}
