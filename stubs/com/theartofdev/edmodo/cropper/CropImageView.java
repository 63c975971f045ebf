// Stand-in for the image cropper library's CropImageView: shows a bitmap under a crop frame moved and resized by touch.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    private final RectF crop = new RectF(); // the frame, in the bitmap's own pixels
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final float touchSlop; // how near an edge (in view pixels) a touch grabs it
    private Bitmap bitmap;
    private int mode;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = 24 * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.WHITE);
        shadePaint.setColor(0x88000000);
    }

    /** Shows the bitmap with the frame reset to it, inset by a tenth on each side. */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        if (bm != null) {
            crop.set(bm.getWidth() * 0.1f, bm.getHeight() * 0.1f, bm.getWidth() * 0.9f, bm.getHeight() * 0.9f);
        }
    }

    /** The part of the bitmap inside the frame, at the bitmap's own scale. */
    public Bitmap getCroppedImage() {
        // With no bitmap set, this throws, whereas the real view's getCroppedImage returns null.
        int x = Math.round(crop.left), y = Math.round(crop.top);
        return Bitmap.createBitmap(bitmap, x, y, Math.round(crop.right) - x, Math.round(crop.bottom) - y);
    }

    /** Bitmap pixels to view pixels, as ImageView draws the image. */
    private Matrix toView() {
        Matrix m = new Matrix(getImageMatrix());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        return m;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        Matrix m = toView();
        RectF img = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF r = new RectF(crop);
        m.mapRect(img);
        m.mapRect(r);
        canvas.drawRect(img.left, img.top, img.right, r.top, shadePaint);
        canvas.drawRect(img.left, r.bottom, img.right, img.bottom, shadePaint);
        canvas.drawRect(img.left, r.top, r.left, r.bottom, shadePaint);
        canvas.drawRect(r.right, r.top, img.right, r.bottom, shadePaint);
        canvas.drawRect(r, framePaint);
    }

    /** A drag near an edge or corner resizes the frame; a drag inside it moves it. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (bitmap == null) {
            return false;
        }
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF r = new RectF(crop);
                toView().mapRect(r);
                float t = touchSlop;
                if (x < r.left - t || x > r.right + t || y < r.top - t || y > r.bottom + t) {
                    return false;
                }
                mode = 0;
                if (Math.abs(x - r.left) < t) mode |= LEFT;
                else if (Math.abs(x - r.right) < t) mode |= RIGHT;
                if (Math.abs(y - r.top) < t) mode |= TOP;
                else if (Math.abs(y - r.bottom) < t) mode |= BOTTOM;
                if (mode == 0) mode = MOVE;
                break;
            case MotionEvent.ACTION_MOVE:
                float[] d = {x - lastX, y - lastY};
                Matrix inverse = new Matrix();
                toView().invert(inverse);
                inverse.mapVectors(d);
                drag(d[0], d[1]);
                invalidate();
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /** Applies a drag of (dx, dy) bitmap pixels, keeping the frame inside the bitmap and not too small. */
    private void drag(float dx, float dy) {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        // The frame may shrink to a tenth of the bitmap's shorter side. The real view's minimum
        // crop size is a separate setting instead.
        float min = Math.max(1, Math.min(w, h) / 10);
        if (mode == MOVE) {
            crop.offset(clamp(dx, -crop.left, w - crop.right), clamp(dy, -crop.top, h - crop.bottom));
            return;
        }
        if ((mode & LEFT) != 0) crop.left = clamp(crop.left + dx, 0, crop.right - min);
        if ((mode & RIGHT) != 0) crop.right = clamp(crop.right + dx, crop.left + min, w);
        if ((mode & TOP) != 0) crop.top = clamp(crop.top + dy, 0, crop.bottom - min);
        if ((mode & BOTTOM) != 0) crop.bottom = clamp(crop.bottom + dy, crop.top + min, h);
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
