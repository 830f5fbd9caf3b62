/*
 * Loads one thumbnail for an ImageView on a worker thread and shows it on the main thread. run
 * first asks the MediaStore for the MINI_KIND thumbnail of mMediaId, picking the video or the
 * image table by mMediaType. If the MediaStore returns nothing and a path is known, it builds the
 * bitmap from the file through ImageHelper. Only the final hand-off of a non-null bitmap touches
 * the view.
 */
package com.obrovio.core.plugins.media;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.obrovio.core.util.ImageHelper;

/**
 * Loads the thumbnail of a MediaStore file (3 = video, otherwise image) off the UI thread and
 * sets it on the ImageView. If the MediaStore has none, it is made from the file.
 */
public class GetThumbnailRunnable implements Runnable {

    private Context mContext;
    private ImageView mTarget;
    private int mMediaType;
    private long mMediaId;
    private String mPath;

    public GetThumbnailRunnable(Context context, ImageView target, int mediaType, long mediaId, String path) {
        mContext = context;
        mTarget = target;
        mMediaType = mediaType;
        mMediaId = mediaId;
        mPath = path;
    }

    @Override
    public void run() {
        Bitmap thumbnail = null;

        try {
            ContentResolver cr = mContext.getContentResolver();

            // Only type 3 goes to the video table; any other value, audio included, is looked up
            // as an image id.
            if (mMediaType == MediaHelper.MEDIA_TYPE_VIDEO) {
                thumbnail = MediaStore.Video.Thumbnails.getThumbnail(cr, mMediaId, MediaStore.Video.Thumbnails.MINI_KIND, null);
            } else {
                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(cr, mMediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }

            // The file fallback runs only when the MediaStore gave no bitmap, and is skipped when
            // no path was given.
            if (thumbnail == null && mPath != null) {
                thumbnail = ImageHelper.getThumbnail(mPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (thumbnail != null) {
            // A final copy is needed so the anonymous Runnable can capture it.
            final Bitmap bitmap = thumbnail;

            // The view must be changed on the UI thread, so the bitmap is posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mTarget.setImageBitmap(bitmap);
                }
            });
        }
    }
}
