/*
 * A freehand drawing view. Touches build smoothed Path strokes, each with its own Paint.
 * drawContent paints white, then the optional background stretched to the given size, then every
 * stroke in order. onDraw and save share drawContent, so the saved file matches the screen; save
 * only scales the canvas from view size to output size. With a background, onMeasure keeps the
 * view at the image's aspect ratio, which keeps that scaling uniform.
 */
package com.obrovio.gui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obrovio.utils.Base64Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Superficie de dibujo a mano alzada sobre fondo blanco o sobre una imagen. Cada trazo guarda su
 * color y ancho. Con imagen de fondo la vista toma la proporción de la imagen (dentro del espacio
 * que le da el padre) y se guarda con la resolución de la imagen; sin fondo, con el tamaño de la vista.
 */
public class PainterView extends View {

    /**
     * Moves shorter than 4 px on both axes are ignored, which keeps jitter out of the path and
     * limits its number of segments.
     */
    private static final float TOUCH_TOLERANCE = 4;

    private final ArrayList<Stroke> mStrokes = new ArrayList<Stroke>();
    /**
     * The stroke under the finger, set from ACTION_DOWN to ACTION_UP and null otherwise. It is
     * already in mStrokes, so it is drawn while it is being built.
     */
    private Stroke mCurrentStroke;
    private float mLastX;
    private float mLastY;

    /**
     * Color and width apply only to strokes started later. Each stroke copies them into its own
     * Paint at ACTION_DOWN, so changing them never restyles earlier strokes.
     */
    private int mColor = Color.BLACK;
    private float mStrokeWidth = 6;
    private Bitmap mBackground;

    public PainterView(Context context) {
        super(context);
    }

    public PainterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public void setBackgroundImage(File file) {
        setBackgroundBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
    }

    public void setBackgroundImage(String base64) {
        byte[] data = Base64Helper.decode(base64);
        setBackgroundBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
    }

    private void setBackgroundBitmap(Bitmap bitmap) {
        mBackground = bitmap;
        // onMeasure depends on the background's size, so a new layout pass is needed as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    /**
     * Borra los trazos; el fondo se mantiene.
     */
    public void clear() {
        mStrokes.clear();
        // Dropping the current stroke means the moves of a touch still in progress are ignored
        // until the next ACTION_DOWN.
        mCurrentStroke = null;
        invalidate();
    }

    /**
     * Guarda el dibujo (fondo y trazos) como JPEG en path.
     */
    public void save(String path) throws IOException {
        int width = mBackground != null ? mBackground.getWidth() : getWidth();
        int height = mBackground != null ? mBackground.getHeight() : getHeight();

        if (width <= 0 || height <= 0)
            throw new IOException("Empty canvas");

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Strokes are stored in view pixels, so the canvas is scaled from view size to output
        // size. Example: a 1080x540 view over a 2000x1000 image scales by about 1.85 on both axes,
        // which widens a 6 px stroke to about 11 px.
        if (getWidth() > 0 && getHeight() > 0)
            canvas.scale((float) width / getWidth(), (float) height / getHeight());
        drawContent(canvas, getWidth(), getHeight());

        FileOutputStream out = new FileOutputStream(path);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out))
                throw new IOException("Cannot save " + path);
            out.flush();
        } finally {
            out.close();
            bitmap.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mBackground == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Con fondo: el mayor tamaño con la proporción de la imagen que entra en el espacio dado.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? mBackground.getWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? mBackground.getHeight() : MeasureSpec.getSize(heightMeasureSpec);
        // An unspecified axis allows the image's own size, while exactly and at-most specs both
        // act as a maximum. Example: a 2000x1000 image in a 1080x1600 space gets scale min(0.54,
        // 1.6) = 0.54 and measures 1080x540.
        float scale = Math.min((float) maxWidth / mBackground.getWidth(), (float) maxHeight / mBackground.getHeight());

        setMeasuredDimension(Math.round(mBackground.getWidth() * scale), Math.round(mBackground.getHeight() * scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawContent(canvas, getWidth(), getHeight());
    }

    private void drawContent(Canvas canvas, int width, int height) {
        // The white base matters for save, because JPEG stores no transparency.
        canvas.drawColor(Color.WHITE);

        // A null source rect draws the whole bitmap, stretched to width by height, which onMeasure
        // keeps at the image's aspect ratio.
        if (mBackground != null)
            canvas.drawBitmap(mBackground, null, new Rect(0, 0, width, height), null);

        for (Stroke stroke : mStrokes)
            canvas.drawPath(stroke.path, stroke.paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mCurrentStroke = new Stroke(mColor, mStrokeWidth);
                mCurrentStroke.path.moveTo(x, y);
                mStrokes.add(mCurrentStroke);
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCurrentStroke != null && (Math.abs(x - mLastX) >= TOUCH_TOLERANCE || Math.abs(y - mLastY) >= TOUCH_TOLERANCE)) {
                    // Each segment is a quadratic curve with the previous point as control and the
                    // midpoint as its end, which smooths the line. Example: last point (10,10) and
                    // finger at (20,10) add a curve ending at (15,10).
                    mCurrentStroke.path.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mCurrentStroke != null) {
                    // Un toque sin movimiento deja un punto.
                    mCurrentStroke.path.lineTo(x + 0.1f, y);
                    mCurrentStroke = null;
                }
                break;
            default:
                return false;
        }

        invalidate();
        return true;
    }

    /**
     * Pairs a path with its own paint. Round joins and caps round off the segment corners and
     * ends, so the small ACTION_UP segment shows as a dot.
     */
    private static class Stroke {
        final Path path = new Path();
        final Paint paint = new Paint();

        Stroke(int color, float width) {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(color);
            paint.setStrokeWidth(width);
        }
    }
}
