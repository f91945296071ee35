/*
 * An image view showing the arrow drawable that draws it rotated by a stored angle about its
 * center; rotateView sets the angle and requests a redraw, with no animation.
 */
package com.obdetra.androidphone.ObjectTables.Categories.FlatCheck;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.brivivik.androidphone_free.R;

public class ExpandButton extends AppCompatImageView {

	private int rotationDegrees;

	public ExpandButton(Context context) {
		super(context);
		commonInit();
	}

	public ExpandButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public ExpandButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		commonInit();
	}

	private void commonInit() {
		setImageResource(R.drawable.bgd_button_arrow);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Saving and restoring the canvas keeps the rotation from affecting anything drawn after
		// this view's content.
		canvas.save();
		canvas.rotate(rotationDegrees, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
		super.onDraw(canvas);
		canvas.restore();
	}

	public void rotateView(int value) {
		rotationDegrees = value;
		invalidate();
	}
}
