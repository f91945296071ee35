/*
 * onCreate reads the extras, decodes the image file with Image.decodeLargeBitmap, and builds a
 * CropView above a row of Cancel and Save buttons. CropView works in view coordinates with two
 * rectangles: imageRect, where the fitted bitmap is drawn, and cropRect inside it, which touches
 * move or resize. Save maps cropRect back to bitmap pixels, writes a JPEG at quality 90 to the
 * same path, and finishes. The result is set to cancelled up front, so any exit that does not save
 * reports a cancel.
 */
package com.obdetra.androidphone.CustomUi.Helpers.CropImageHelper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Utils.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lets the user cut an image down to a rectangle. Extras: "image-path" (the image file, which gets
 * the cropped image written over it), "aspectX"/"aspectY" (a fixed width to height ratio for the
 * rectangle; 0 for a free one). Ends with RESULT_OK when saved, RESULT_CANCELED otherwise.
 */
public class CropImage extends Activity {

	private static final String TAG = "CropImage";

	private String imagePath;
	private Bitmap bitmap;
	private CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is added to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);

		Bundle extras = getIntent().getExtras();
		imagePath = extras == null ? null : extras.getString("image-path");
		bitmap = imagePath == null ? null : Image.decodeLargeBitmap(imagePath);
		// A missing extra, a missing path or a failed decode closes the activity before any view
		// is built.
		if (bitmap == null) {
			finish();
			return;
		}
		// extras is not null here, because a bitmap could only be decoded from a path read out of
		// extras.
		int aspectX = extras.getInt("aspectX", 0);
		int aspectY = extras.getInt("aspectY", 0);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);

		cropView = new CropView(this, bitmap, aspectX, aspectY);
		// A height of 0 with weight 1 gives the crop view all the height the button row leaves.
		root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button btnCancel = new Button(this);
		btnCancel.setText(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button btnSave = new Button(this);
		btnSave.setText(com.obdetra.libmoneywiz.R.string.BTN_SAVE);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCroppedImage();
			}
		});
		buttons.addView(btnCancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		buttons.addView(btnSave, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(root);
	}

	private void saveCroppedImage() {
		Rect crop = cropView.getCropRectInBitmap();
		// getCropRectInBitmap keeps the rectangle inside the bitmap and at least one pixel wide
		// and high, as createBitmap needs.
		Bitmap cropped = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(imagePath);
			// The file is written as JPEG whatever its earlier format was.
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			setResult(RESULT_OK);
		} catch (IOException e) {
			Log.e(TAG, "could not save the cropped image", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "could not close the cropped image", e);
				}
			}
		}
		// The activity finishes whether or not writing succeeded; after an IOException the result
		// is still the cancelled one.
		finish();
	}

	/**
	 * Shows the bitmap fitted in the view with a crop rectangle over it. The rectangle is moved by
	 * dragging inside it and resized by dragging a corner.
	 */
	private static class CropView extends View {

		private static final float CORNER_TOUCH_DP = 24f;
		private static final float MIN_SIZE_DP = 32f;

		private final Bitmap bitmap;
		private final float aspect;
		private final RectF imageRect = new RectF();
		private final RectF cropRect = new RectF();
		private final Paint dimPaint = new Paint();
		private final Paint framePaint = new Paint();
		private final float density;

		private int dragCorner = -1; // 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right
		private boolean moving = false;
		private float lastX;
		private float lastY;

		CropView(Context context, Bitmap bitmap, int aspectX, int aspectY) {
			super(context);
			this.bitmap = bitmap;
			// Example: aspectX 4 and aspectY 3 give 1.333. If either value is 0 or less, the
			// aspect is 0 and the rectangle's ratio is free.
			this.aspect = (aspectX > 0 && aspectY > 0) ? aspectX / (float) aspectY : 0f;
			density = context.getResources().getDisplayMetrics().density;
			dimPaint.setColor(0x99000000);
			framePaint.setColor(Color.WHITE);
			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setStrokeWidth(2 * density);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Fit-centre scale. Example: a 1000×500 bitmap in a 400×600 view gives scale min(0.4,
			// 1.2) = 0.4, a 400×200 image, and imageRect (0, 200, 400, 400).
			float scale = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
			float bw = bitmap.getWidth() * scale;
			float bh = bitmap.getHeight() * scale;
			imageRect.set((w - bw) / 2f, (h - bh) / 2f, (w + bw) / 2f, (h + bh) / 2f);

			// The rectangle starts over 80% of the image (with the ratio when one is asked for).
			float cw = imageRect.width() * 0.8f;
			float ch = imageRect.height() * 0.8f;
			if (aspect > 0) {
				// Continuing the example: cw 320, ch 160, aspect 1. The ratio 2 is above 1, so cw
				// shrinks to 160, giving a 160×160 square centred on the image.
				if (cw / ch > aspect) {
					cw = ch * aspect;
				} else {
					ch = cw / aspect;
				}
			}
			cropRect.set(imageRect.centerX() - cw / 2f, imageRect.centerY() - ch / 2f,
					imageRect.centerX() + cw / 2f, imageRect.centerY() + ch / 2f);
		}

		Rect getCropRectInBitmap() {
			// Scale from view pixels back to bitmap pixels, the same on both axes because fitting
			// keeps the ratio; in the example above it is 1000 / 400 = 2.5.
			float scale = bitmap.getWidth() / imageRect.width();
			int left = Math.max(0, Math.round((cropRect.left - imageRect.left) * scale));
			int top = Math.max(0, Math.round((cropRect.top - imageRect.top) * scale));
			int right = Math.min(bitmap.getWidth(), Math.round((cropRect.right - imageRect.left) * scale));
			int bottom = Math.min(bitmap.getHeight(), Math.round((cropRect.bottom - imageRect.top) * scale));
			// Each side is at least one pixel, so the rectangle handed to createBitmap never has
			// zero width or height.
			return new Rect(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// A null source rectangle scales the whole bitmap into imageRect.
			canvas.drawBitmap(bitmap, null, imageRect, null);
			// Four dim bands cover the image outside the crop. The top and bottom bands span the
			// full width; the left and right bands only span the crop height, so the bands never
			// overlap.
			canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, dimPaint);
			canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, dimPaint);
			canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
			canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, dimPaint);
			canvas.drawRect(cropRect, framePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// A corner takes precedence over moving; a touch inside the rectangle but away
					// from the corners moves it, and a touch elsewhere does nothing.
					dragCorner = cornerAt(x, y);
					moving = dragCorner < 0 && cropRect.contains(x, y);
					lastX = x;
					lastY = y;
					// Returning true on the down event is what makes the later move and up events
					// come to this view.
					return true;
				case MotionEvent.ACTION_MOVE:
					if (dragCorner >= 0) {
						resizeCorner(x, y);
					} else if (moving) {
						moveBy(x - lastX, y - lastY);
					}
					lastX = x;
					lastY = y;
					invalidate();
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					dragCorner = -1;
					moving = false;
					return true;
				default:
					return super.onTouchEvent(event);
			}
		}

		private int cornerAt(float x, float y) {
			// Each corner can be grabbed within a square of ±24 dp around it. When a small
			// rectangle's corners overlap, the first match in the order 0 to 3 wins.
			float reach = CORNER_TOUCH_DP * density;
			float[][] corners = {
					{ cropRect.left, cropRect.top }, { cropRect.right, cropRect.top },
					{ cropRect.left, cropRect.bottom }, { cropRect.right, cropRect.bottom } };
			for (int i = 0; i < corners.length; i++) {
				if (Math.abs(x - corners[i][0]) <= reach && Math.abs(y - corners[i][1]) <= reach) {
					return i;
				}
			}
			return -1;
		}

		private void moveBy(float dx, float dy) {
			// The move is clamped so the crop stays inside the image. Example: crop left 10, image
			// left 0, dx -30; dx becomes -10.
			dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx));
			dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy));
			cropRect.offset(dx, dy);
		}

		private void resizeCorner(float x, float y) {
			float min = MIN_SIZE_DP * density;
			// The finger position is held to the image bounds before the new size is worked out.
			x = Math.max(imageRect.left, Math.min(imageRect.right, x));
			y = Math.max(imageRect.top, Math.min(imageRect.bottom, y));
			boolean left = dragCorner == 0 || dragCorner == 2;
			boolean top = dragCorner == 0 || dragCorner == 1;
			// The opposite corner stays where it is.
			float fixedX = left ? cropRect.right : cropRect.left;
			float fixedY = top ? cropRect.bottom : cropRect.top;
			// Width and height never go below MIN_SIZE_DP.
			float width = Math.max(min, Math.abs(fixedX - x));
			float height = Math.max(min, Math.abs(fixedY - y));
			if (aspect > 0) {
				// With a fixed ratio, the side that is too long for the ratio is shortened.
				if (width / height > aspect) {
					width = height * aspect;
				} else {
					height = width / aspect;
				}
			}
			float newLeft = left ? fixedX - width : fixedX;
			float newTop = top ? fixedY - height : fixedY;
			RectF candidate = new RectF(newLeft, newTop, newLeft + width, newTop + height);
			// A candidate that sticks out of the image, for example after the minimum size or the
			// ratio enlarges it, is dropped and the rectangle stays as it was.
			if (imageRect.contains(candidate)) {
				cropRect.set(candidate);
			}
		}
	}
}
