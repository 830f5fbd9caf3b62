/*
 * Shows a pager of images from file paths passed in the intent. onCreate checks each path by
 * reading only its bounds and keeps the readable ones in mImagePaths. The pager adapter then
 * decodes each page's bitmap on demand through decodeImage, scaled down toward the screen size.
 * When no path is readable, the pager is hidden and a message text is shown instead.
 */
package com.obrovio.gui.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovio.gui.R;

import java.util.ArrayList;

/**
 * Shows the images of the "imagePathsList" extra, one per page. If none of them can be read, it
 * shows the "noImagesMessage" extra instead.
 */
public class GalleryFileActivity extends Activity {
	public static final String EXTRA_IMAGE_PATHS_LIST = "imagePathsList";
	public static final String EXTRA_NO_IMAGES_MESSAGE = "noImagesMessage";

	/**
	 * Filled once in onCreate, in intent order, and then only read by the adapter.
	 */
	private ArrayList<String> mImagePaths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_file_activity);

		ArrayList<String> paths = getIntent().getStringArrayListExtra(EXTRA_IMAGE_PATHS_LIST);
		if (paths != null) {
			for (String path : paths) {
				// Only files that decode as images
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Bounds-only decoding reads the header without allocating pixels. A file that
				// does not decode leaves a non-positive width or height and is dropped.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				if (options.outWidth > 0 && options.outHeight > 0)
					mImagePaths.add(path);
			}
		}

		ViewPager pager = (ViewPager) findViewById(R.id.galleryPager);
		TextView noImagesText = (TextView) findViewById(R.id.noImagesText);

		if (mImagePaths.isEmpty()) {
			pager.setVisibility(View.GONE);
			noImagesText.setVisibility(View.VISIBLE);
			noImagesText.setText(getIntent().getStringExtra(EXTRA_NO_IMAGES_MESSAGE));
		} else {
			pager.setAdapter(new ImagesAdapter());
		}
	}

	/**
	 * Decodes the image reduced by a power of 2 to about the screen size.
	 */
	private Bitmap decodeImage(String path) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int sampleSize = 1;
		// Doubles the sample size while the image, halved again, still covers the screen in both
		// directions. Example: a 4000x3000 file on a 1920x1080 screen stops at 2 and decodes to
		// 2000x1500, because 4000/4 = 1000 is below 1920.
		while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
				&& options.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
			sampleSize *= 2;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	private class ImagesAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImagePaths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so identity is the
			// match test.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(GalleryFileActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The bitmap is decoded each time the pager creates the page, so a page that is
			// destroyed and recreated reads its file again.
			imageView.setImageBitmap(decodeImage(mImagePaths.get(position)));
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
