/*
 * Hosts a drawing canvas (PainterView) whose mode, titles and background come from the launching
 * Intent's extras. onCreate runs setExtras first, and initializeControls then branches on what it
 * stored, so that order must be kept. Toolbar items open a stroke-width dialog or a colour picker,
 * and each pushes its choice straight into the painter. "Done" saves the drawing to the given path
 * and returns the launching intent with RESULT_OK. Pen colour and width survive activity
 * recreation through the instance-state bundle.
 */
package com.obrovio.gui.painter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.obrovio.gui.R;
import com.obrovio.gui.views.PainterView;
import com.obrovio.utils.LocaleHelper;
import com.thebluealliance.spectrum.SpectrumDialog;

import java.io.File;
import java.io.IOException;

public class PainterActivity extends AppCompatActivity {

    /**
     * These keys name values in the saved-state bundle and in the extras of a request-code-1
     * result.
     */
    public final static String COLOR_KEY = "Color";
    public final static String STROKEWIDTH_KEY = "StrokeWidth";

    /**
     * Keys read from the launching intent in setExtras; IMAGE_PATH is also written back into the
     * result intent.
     */
    public final static String SIGNATURE = "Signature";
    public final static String IMAGE_KEY = "Image";
    public final static String IMAGE_PATH = "ImagePath";

    public final static String CANVAS_TITLE = "canvasTitle";
    public final static String SIGNATURE_TITLE = "signatureTitle";
    public final static String CHOOSE_COLOR_TITLE = "chooseColorTitle";
    public final static String STROKE_WIDTH_TITLE = "strokeWidthTitle";

    /**
     * Two ways to supply a canvas background; initializeControls prefers the path when both are
     * given.
     */
    public final static String BACKGROUND_IMAGE_PATH = "backgroundImagePath";
    public final static String BACKGROUND_IMAGE_BASE64 = "backgroundImageBase64";


    /**
     * Filled by setExtras during onCreate and read later by initializeControls, the menu and
     * saveAndFinish.
     */
    String mImagePath;
    boolean mIsSignature = false;
    String mChooseColorTitleText;
    String mStrokeWidthTitleText;
    File mBgImageFile;
    String mBgImageBase64;

    PainterView mPainter;
    FloatingActionButton mButtonClear;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_painter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


        // setExtras must run first because initializeControls reads mIsSignature and the
        // background fields it sets.
        setExtras();
        initializeControls();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Resources resolved later, such as the default titles, come from the context that
        // LocaleHelper.onAttach returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // mIsSignature was set in onCreate, so the signature menu is chosen for signature mode.
        if (mIsSignature) {
            getMenuInflater().inflate(R.menu.painter_signature, menu);
        } else {
            getMenuInflater().inflate(R.menu.painter, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_done) {
            saveAndFinish();
        } else if (id == R.id.action_stroke) {
            openStrokeWidthDialog();
        } else if (id == R.id.action_color) {
            openColorDialog();
        }

        // Returns true for every item, including unmatched ids, so nothing is passed to the
        // superclass handler.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 1 is applied; colour and width are both read
        // as ints.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            int color = data.getExtras().getInt(COLOR_KEY);
            int witdth = data.getExtras().getInt(STROKEWIDTH_KEY);

            mPainter.setColor(color);
            mPainter.setStrokeWidth(witdth);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Width is stored as a float, matching what onRestoreInstanceState reads back.
        savedInstanceState.putInt(COLOR_KEY, mPainter.getColor());
        savedInstanceState.putFloat(STROKEWIDTH_KEY, mPainter.getStrokeWidth());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so mPainter is already bound when the saved pen is reapplied.
        super.onRestoreInstanceState(savedInstanceState);
        int color = savedInstanceState.getInt(COLOR_KEY);
        float strokeWitdh = savedInstanceState.getFloat(STROKEWIDTH_KEY);

        mPainter.setColor(color);
        mPainter.setStrokeWidth(strokeWitdh);
    }

    private void setExtras() {
        Bundle extras = getIntent().getExtras();

        // IMAGE_PATH is the target file for saveAndFinish; SIGNATURE defaults to false when
        // absent.
        mImagePath = extras.getString(IMAGE_PATH);
        mIsSignature = extras.getBoolean(SIGNATURE, false);

        Resources res = getResources();
        // A caller-supplied title overrides the string resource; a missing extra (null) falls back
        // to the resource.
        mChooseColorTitleText = extras.getString(CHOOSE_COLOR_TITLE) != null ? extras.getString(CHOOSE_COLOR_TITLE) : res.getString(R.string.choose_color_title);
        mStrokeWidthTitleText = extras.getString(STROKE_WIDTH_TITLE) != null ? extras.getString(STROKE_WIDTH_TITLE) : res.getString(R.string.stroke_width_title);

        String bgImagePath = extras.getString(BACKGROUND_IMAGE_PATH);

        // A File is only created for a non-null path; whether it exists is not checked here.
        if (bgImagePath != null) {
            mBgImageFile = new File(bgImagePath);
        }

        mBgImageBase64 = extras.getString(BACKGROUND_IMAGE_BASE64);


        // Signature mode locks the screen to sensor landscape; both branches take the title from
        // the extras, falling back to a resource.
        if (mIsSignature) {
            //set landscape orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setTitle(extras.getString(SIGNATURE_TITLE) != null ? extras.getString(SIGNATURE_TITLE) : res.getString(R.string.signature_title));
        } else {
            setTitle(extras.getString(CANVAS_TITLE) != null ? extras.getString(CANVAS_TITLE) : res.getString(R.string.canvas_title));
        }

    }

    private void initializeControls() {
        mPainter = (PainterView) findViewById(R.id.painterView);
        mButtonClear = (FloatingActionButton) findViewById(R.id.fab_clear);

        // One shared listener serves the button and dispatches by view id.
        mButtonClear.setOnClickListener(mButtonClick);

        // Signature mode ignores any background and fills the parent. Otherwise a file beats
        // base64, and with neither the canvas also fills the parent.
        if (mIsSignature) {
            mPainter.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            if (mBgImageFile != null) {
                mPainter.setBackgroundImage(mBgImageFile);
            } else if (mBgImageBase64 != null) {
                mPainter.setBackgroundImage(mBgImageBase64);
            } else {
                mPainter.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }

    private void openStrokeWidthDialog() {
        PainterStrokeWidthDialog dialog = new PainterStrokeWidthDialog();

        // The chosen size is applied to the painter only when the dialog reports it.
        dialog.setOnStrokeWidthSelectedListener(new PainterStrokeWidthDialog.OnStrokeWidthSelectedListener() {
            @Override
            public void onStrokeWidthSelected(int size) {
                mPainter.setStrokeWidth(size);
            }
        });

        // The current float width is truncated to seed the dialog, e.g. 4.7 becomes 4.
        dialog.setStrokeWidth((int) mPainter.getStrokeWidth());

        dialog.show(getSupportFragmentManager(), "StrokeWidthDialog");
    }

    private void openColorDialog() {
        // The picker preselects the current colour, offers the R.array.colors palette and uses the
        // title resolved in setExtras.
        SpectrumDialog dialog = new SpectrumDialog.Builder(this)
                .setSelectedColor(mPainter.getColor())
                .setColors(R.array.colors)
                .setTitle(mChooseColorTitleText)
                .setOnColorSelectedListener(new SpectrumDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(boolean positiveResult, int color) {
                        // The colour is applied whatever positiveResult says.
                        mPainter.setColor(color);
                    }
                }).build();

        dialog.show(getSupportFragmentManager(), "ColorPicker");
    }

    private void saveAndFinish() {
        try {
            // If save throws IOException, the activity stays open and the exception message is
            // shown in a toast.
            mPainter.save(mImagePath);

            // The result reuses the launching intent, with IMAGE_PATH set to the same path that
            // was saved to.
            getIntent().putExtra(IMAGE_PATH, mImagePath);

            setResult(Activity.RESULT_OK, getIntent());
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private View.OnClickListener mButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fab_clear) {
                mPainter.clear();
            }
        }
    };
}
