/*
 * Lets the user pick a stroke width on a SeekBar, previewing it as the height of a view and as a
 * number in the title text. The caller sets the initial width and a listener before showing it,
 * and onCreateDialog seeds the controls from that value. Pressing OK reports the last value to the
 * listener; closing the dialog any other way reports nothing.
 */
package com.obrovio.gui.painter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrovio.gui.R;

public class PainterStrokeWidthDialog extends DialogFragment {

    private OnStrokeWidthSelectedListener mOnStrokeWidthSelectedListener;
    /**
     * Defaults to 1 when setStrokeWidth is not called, and tracks every seek-bar change after
     * that.
     */
    private int mStrokeWitdthValue = 1;

    private TextView mTextTitle;
    private SeekBar mSeekBar;
    private View mViewStroke;

    public PainterStrokeWidthDialog() {

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_stroke, null);

        mTextTitle = (TextView) view.findViewById(R.id.text_title);
        mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
        mViewStroke = view.findViewById(R.id.view_stroke);

        // Seek bar, preview and label all start from the value set before show.
        mSeekBar.setProgress(mStrokeWitdthValue);
        setStrokeWidthHeight(mStrokeWitdthValue);
        mTextTitle.setText(String.valueOf(mStrokeWitdthValue));

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int value = progress;

                // A stroke width of zero is not allowed
                if (value == 0) {
                    // setProgress(1) calls this listener again with 1, so the reported width never
                    // drops below 1.
                    mSeekBar.setProgress(1);
                    value = 1;
                }

                mStrokeWitdthValue = value;
                mTextTitle.setText(String.valueOf(value));
                setStrokeWidthHeight(value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return new AlertDialog.Builder(getContext())
                .setTitle("Ancho de línea")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK reports a value, and only when a listener has been set.
                        if (mOnStrokeWidthSelectedListener != null) {
                            mOnStrokeWidthSelectedListener.onStrokeWidthSelected(mStrokeWitdthValue);
                        }
                    }
                })
                .setView(view)
                .create();
    }

    /**
     * Read by onCreateDialog, so call this before show for the seek bar to start at this width.
     */
    public void setStrokeWidth(int strokeWidth) {
        mStrokeWitdthValue = strokeWidth;
    }

    public void setOnStrokeWidthSelectedListener(OnStrokeWidthSelectedListener listener) {
        mOnStrokeWidthSelectedListener = listener;
    }

    /**
     * The preview view's height in pixels equals the width, e.g. 5 gives 5 px. The cast requires
     * the view to sit inside a FrameLayout.
     */
    private void setStrokeWidthHeight(int px) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mViewStroke.getLayoutParams();
        params.height = px;
    }

    public interface OnStrokeWidthSelectedListener {
        void onStrokeWidthSelected(int size);
    }
}
