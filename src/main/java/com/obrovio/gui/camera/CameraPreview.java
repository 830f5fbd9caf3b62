package com.obrovio.gui.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

/**
 * SurfaceView that shows the preview of a camera supplied through setCamera. The preview starts
 * when the surface is created and is restarted with a fitted size whenever the surface changes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final String TAG = "CameraPreview";
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private boolean mHasAutoFocus = false;

    public CameraPreview(Context ctxt, int PreferredCam) {
        super(ctxt);

        stopPreviewAndFreeCamera();

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Required for camera preview on platform versions before API 11. From API 11 on it is
        // ignored and the type is set automatically.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            // setCamera must have supplied a non-null camera before the surface is created.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null)
            mCamera.stopPreview();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d("surfaceChanged", "surfaceChanged");
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (mHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // The preview has to be stopped before its size is changed in the parameters below.
            mCamera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        Camera.Parameters params = mCamera.getParameters();

        setPreviewSize(params, w, h);
        mCamera.setParameters(params);

        // Read back so the resize uses the size that was actually applied.
        Camera.Size previewSize = params.getPreviewSize();

        //set the view ratio
        resizeView(previewSize, w, h);

        // start preview with new settings
        try {
            mHolder.setKeepScreenOn(true);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();

        } catch (Exception e) {
            Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
        }
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
        // A layout pass is only requested for a non-null camera.
        if (mCamera != null) requestLayout();
    }

    private void stopPreviewAndFreeCamera() {
        if (mCamera != null) {
            // Call stopPreview() to stop updating the preview surface.
            mCamera.stopPreview();

            // Call release() to release the camera for use by other applications.
            mCamera.release();

            mCamera = null;
        }
    }


    // Picks the size matching the rotated surface, or else the widest supported one.
    private void setPreviewSize(Camera.Parameters parameters, int width, int height) {
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();

        int w = 0;
        int h = 0;

        for (Camera.Size size : supportedPreviewSizes) {
            // Sizes are listed in landscape, so a portrait surface matches when its sides are
            // swapped. For example, a 1080x1920 surface matches a 1920x1080 size, and the search
            // ends there.
            if (width == size.height && height == size.width) {
                w = size.width;
                h = size.height;
                break;
            }
            // Without a swapped match, the widest size wins. On equal widths the first one listed
            // is kept.
            if (size.width > w) {
                w = size.width;
                h = size.height;
            }
        }

        parameters.setPreviewSize(w, h);
    }

    private void resizeView(Camera.Size previewSize, int width, int height) {
        // A swapped match leaves the view as it is. Otherwise the height follows the preview's
        // aspect ratio. For example, a 1280x720 preview in a 1080-wide view gives 1080 * 1.777… =
        // 1920. The cast truncates.
        if (previewSize.width != height) {
            float ratio = (float) previewSize.width / previewSize.height;

            int newHeight = (int) (ratio * width);

            //Get the layout params of the surface view
            ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

            layoutParams.width = width; // Match the parent width
            layoutParams.height = newHeight;
            this.setLayoutParams(layoutParams); //set the new params

            Log.d("Size", String.valueOf(width) + "x" + String.valueOf(newHeight));
        }
    }



}
