package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its bitmap cut to a circle, centred in the view. The circle has the icon
 * size when one is set, otherwise it fills the smaller side of the view. Other drawables are
 * drawn as usual.
 */
public class CircularImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private int iconSize = 0;

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Diameter of the circle in pixels; 0 uses the view size.
     */
    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Other drawables, and a bitmap drawable without a bitmap, draw through ImageView. For
        // bitmaps the scale type and image matrix are not used.
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int diameter = Math.min(availableWidth, availableHeight);
        // The icon size only shrinks the circle. Example: a content area of 100 by 80 with icon
        // size 60 gives 60; icon size 120 gives 80.
        if (iconSize > 0) {
            diameter = Math.min(diameter, iconSize);
        }
        // This also keeps the scale below from dividing by zero.
        if (diameter <= 0 || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return;
        }

        float cx = getPaddingLeft() + availableWidth / 2f;
        float cy = getPaddingTop() + availableHeight / 2f;
        float radius = diameter / 2f;

        // The bitmap is scaled so its shorter side covers the circle and centred on it.
        float scale = diameter / (float) Math.min(bitmap.getWidth(), bitmap.getHeight());
        shaderMatrix.setScale(scale, scale);
        // Example: a 200 by 100 bitmap in a 50 px circle scales by 0.5 to 100 by 50. Its corner is
        // then placed 50 left of and 25 above the centre.
        shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        // The shader is rebuilt on each draw from the current bitmap and size.
        paint.setShader(shader);
        canvas.drawCircle(cx, cy, radius, paint);
    }
}
