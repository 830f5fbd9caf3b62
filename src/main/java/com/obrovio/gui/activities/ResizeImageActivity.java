package com.obrovio.gui.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.ImageHelper;
import com.obrovio.gui.R;

import java.io.IOException;

/**
 * Lets the user choose the size of the image of the "imagePath" extra and resizes the file in
 * place (the longer side is set to the chosen length). Returns RESULT_OK once the file is ready;
 * a missing or unreadable image shows the message of the extras and returns RESULT_CANCELED.
 */
public class ResizeImageActivity extends Activity {
	public static final String EXTRA_IMAGE_PATH = "imagePath";
	public static final String EXTRA_FILE_NOT_EXISTS_MESSAGE = "fileNotExistsMessage";
	public static final String EXTRA_FORMAT_NOT_SUPPORTED_MESSAGE = "formatNotSupportedMessage";

	// Lengths offered for the longer side, when smaller than the image
	private static final int[] SIZES = { 2048, 1600, 1280, 1024, 800, 640 };

	private String mImagePath;
	private RadioGroup mOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);

		if (mImagePath == null || !FilesUtil.exists(mImagePath)) {
			cancel(getIntent().getStringExtra(EXTRA_FILE_NOT_EXISTS_MESSAGE));
			return;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mImagePath, options);
		int width = options.outWidth;
		int height = options.outHeight;

		if (width <= 0 || height <= 0) {
			cancel(getIntent().getStringExtra(EXTRA_FORMAT_NOT_SUPPORTED_MESSAGE));
			return;
		}

		setContentView(R.layout.resize_image_activity);

		// Preview reduced to about 1/4 of a 1280 px image
		int sampleSize = 1;
		while (Math.max(width, height) / (sampleSize * 2) >= 640)
			sampleSize *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		((ImageView) findViewById(R.id.resizeImagePreview)).setImageBitmap(BitmapFactory.decodeFile(mImagePath, options));

		// One option per size; the tag is the length, 0 keeps the original
		mOptions = (RadioGroup) findViewById(R.id.resizeOptions);
		addOption(getString(R.string.resize_original, width, height), 0);
		int longer = Math.max(width, height);
		for (int size : SIZES) {
			if (size < longer) {
				addOption(getString(R.string.resize_size, width * size / longer, height * size / longer), size);
			}
		}
		((RadioButton) mOptions.getChildAt(0)).setChecked(true);

		findViewById(R.id.resizeOkButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View checked = mOptions.findViewById(mOptions.getCheckedRadioButtonId());
				resize((Integer) checked.getTag());
			}
		});
		findViewById(R.id.resizeCancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void addOption(String text, int length) {
		RadioButton option = new RadioButton(this);
		option.setId(View.generateViewId());
		option.setText(text);
		option.setTag(length);
		mOptions.addView(option);
	}

	/**
	 * Resizes on a worker thread and finishes with the result.
	 */
	private void resize(final int length) {
		findViewById(R.id.resizeOkButton).setEnabled(false);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (length > 0)
						ImageHelper.resizeImage(mImagePath, length);
					setResult(RESULT_OK);
					finish();
				} catch (final IOException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cancel(e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	private void cancel(String message) {
		if (message != null)
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		setResult(RESULT_CANCELED);
		finish();
	}
}
