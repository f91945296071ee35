/*
 * Static helpers for styling Android views and building bitmaps: fonts are applied by walking a
 * view tree with getAllChildren, sizes are converted between dp and px with the display density,
 * and bitmaps are recolored, resized or merged. Account icons are resolved to drawable resource
 * names, which getBitmapFromFile looks up by reflection on R.drawable. Three nested Animation
 * subclasses change a view's layout params on every frame and request a new layout so the change
 * shows. The class keeps no state of its own, so the helpers can be called in any order.
 */
package com.obdetra.androidphone.CustomObjects;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Utils.Log;
import com.brivivik.androidphone_free.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The nested animation classes are inner classes, not static ones, so creating one needs an
 * enclosing GraphicsHelper instance.
 */
public class GraphicsHelper {

	/**
	 * Apply custom font to activity
	 *
	 * @param x
	 * @param initialContainerLayout
	 */
	public static void applyCustomFont(final Context x,
			final View initialContainerLayout) {

		// The cast assumes the application object is an AppDelegate; its main font is then handed
		// to the three-argument overload.
		final AppDelegate a = (AppDelegate) x.getApplicationContext();

		applyCustomFont(x, initialContainerLayout, a.getFontMain());
	}

	public static void applyCustomFont(final Context x,
			final View initialContainerLayout, final Typeface tf) {

		if (initialContainerLayout == null) {
			return;
		}

		final ArrayList<View> children = getAllChildren(initialContainerLayout);

		for (final View view : children) {

			if (view instanceof TextView) {
				final TextView tv = (TextView) view;
				Typeface t = tv.getTypeface();
				// Passing the old style keeps any bold or italic set by the layout; a view with no
				// typeface gets style 0, which is normal.
				tv.setTypeface(tf, t != null ? t.getStyle() : 0);
			}
		}
	}

	/**
	 * Apply custom graphics on activity
	 *
	 * @param x
	 * @param initialContainerLayout
	 */
	public static void applyCustomGraphicsOnActivity(final Context x,
			final View initialContainerLayout) {

		if (initialContainerLayout == null) {
			return;
		}

		AppDelegate a = (AppDelegate) x.getApplicationContext();
		Typeface f = a.getFontMain();

		// get all children
		ArrayList<View> children = getAllChildren(initialContainerLayout);

		for (View view : children) {

			if (view instanceof TextView) {

				TextView tv = (TextView) view;

				Typeface t = tv.getTypeface();
				tv.setTypeface(f, t != null ? t.getStyle() : 0);

				// EditText is a TextView subclass, so it has already received the font above; here
				// it also gets the grey hint color.
				if (view instanceof EditText) {

					// android:textColorHint="@color/grey130"
					((EditText) view).setHintTextColor(x.getResources()
							.getColor(R.color.grey130));
				}
			}
		}
	}

	/**
	 * Apply transaction list style
	 *
	 * @param x
	 * @param transactionListView
	 */
	@SuppressWarnings("javadoc")
	public static void applyTransactionListStyle(final Context x,
			final ListView transactionListView) {

		transactionListView.setDivider(null);
		transactionListView.setSelector(android.R.color.transparent);

		transactionListView.setDividerHeight(0);
		transactionListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		// Padding is 10dp on the left, top and right and 18dp at the bottom; at density 2.0 that
		// is 20, 20, 20 and 36 px, truncated to int.
		transactionListView.setPadding((int) pxFromDp(x, 10),
				(int) pxFromDp(x, 10), (int) pxFromDp(x, 10),
				(int) pxFromDp(x, 18));

		// With clipping off, rows can scroll into the padding area instead of being cut off at its
		// edge.
		transactionListView.setClipToPadding(false);
		transactionListView.setClipChildren(false);

		transactionListView.setScrollBarSize(0);
	}

	/**
	 * change bitmap color
	 *
	 * @param source
	 * @param color
	 * @return
	 */
	public static Bitmap bitmapWithColorFilterApplied(final Bitmap source,
			final int color) {
		final Paint paint = new Paint();
		// Copying to a mutable ARGB_8888 bitmap leaves the source untouched and allows the canvas
		// to draw into the copy.
		final Bitmap roundBitmap = source
				.copy(android.graphics.Bitmap.Config.ARGB_8888, true);
		final Canvas canvas = new Canvas(roundBitmap);

		// getPixel throws if the bitmap has no pixel at (0, 0), so the source must be at least
		// 1x1.
		final int pixel = roundBitmap.getPixel(0, 0);
		// LightingColorFilter scales each channel by the matching channel of the top-left pixel,
		// then adds the matching channel of color, clamped to 255.
		paint.setColorFilter(new LightingColorFilter(pixel, color));
		canvas.drawBitmap(roundBitmap, 0, 0, paint);

		return roundBitmap;
	}

	/**
	 * To dp
	 *
	 * @param ctx
	 * @param px
	 * @return
	 */
	public static float dpFromPx(final Context ctx, final float px) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// Example: at density 2.0, 30 px gives 15 dp.
		return px / (metrics.density);
	}

	/**
	 * Return graphics from drawable
	 *
	 * @param drawable
	 * @return
	 */
	public static Bitmap drawableToBitmap(final Drawable drawable) {

		if (drawable instanceof BitmapDrawable) {

			final BitmapDrawable bd = ((BitmapDrawable) drawable);

			if (bd.getBitmap() != null) {

				// The drawable's own bitmap is returned without copying, so drawing into the
				// result also changes what the drawable shows.
				return bd.getBitmap();
			}
		}

		Bitmap bitmap;

		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {

			// Drawables without an intrinsic size, which report -1 or 0, get a 1x1 bitmap so
			// createBitmap never receives a zero or negative size.
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {

			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}

		final Canvas canvas = new Canvas(bitmap);
		// This changes the bounds of the drawable passed in, not of a copy.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * Set drawable color
	 *
	 * @param backgroundView
	 * @param iconIndex
	 */
	public static void filledIconBackgroundCircle(final ImageView backgroundView, final int iconIndex) {

		// Paint the background of account icon
		final GradientDrawable gd = (GradientDrawable) backgroundView.getDrawable();

		// The view's drawable must be a GradientDrawable, or the cast above throws.
		final int[] colors = AppDelegate.getContext().getResources().getIntArray(R.array.category_palette_colors);

		// iconIndex must lie within the palette array's range, or this throws
		// ArrayIndexOutOfBoundsException.
		gd.setColor(colors[iconIndex]);
		// A stroke width of 0 leaves the circle with no border.
		gd.setStroke(0, 0);
	}

	/**
	 * Set argb bg
	 *
	 * @param backgroundView
	 * @param argbColor
	 */
	public static void filledIconBackgroundCircleWithArgbColor(
			final ImageView backgroundView, final int argbColor) {

		// Paint the background of account icon
		final GradientDrawable gd = (GradientDrawable) backgroundView.getDrawable();

		gd.setColor(argbColor);
		gd.setStroke(0, 0);
	}

	/**
	 * Set drawable filter
	 *
	 * @param drawable
	 * @param color
	 * @return
	 */
	public static Drawable filledImageFrom(final Drawable drawable, final int color) {
		// The given color is the multiplier and the fixed number is the additive term; the
		// drawable passed in is changed and also returned.
		drawable.setColorFilter(new LightingColorFilter(color, 32768));
		return drawable;
	}

	/**
	 * Set color filter to imageview
	 *
	 * @param iv
	 * @param color
	 */
	public static void filledImageFrom(final ImageView iv, final int color) {
		iv.setColorFilter(color);
	}

	/**
	 * Get account icon source path, from file name OR default
	 *
	 * @param account
	 * @return
	 */
	public static String getAccountIconFileName(final Account account) {

		// A null or empty name falls back to the name chosen from the account type, so the result
		// is never empty.
		String sourceName = account.getIconFileName();

		// default icons
		if (sourceName == null || sourceName.length() == 0) {
			sourceName = getDefaultIconFileName(account);
		}

		return sourceName;
	}

	/**
	 * get all view children
	 *
	 * @param v
	 * @return
	 */
	public static ArrayList<View> getAllChildren(final View v) {

		// Only ViewGroups recurse; a leaf view such as a TextView comes back as a one-element
		// list, so callers that act on TextView reach every text view in the tree.
		if (v instanceof ViewGroup) {

			final ArrayList<View> result3 = new ArrayList<View>();

			final ViewGroup vg = (ViewGroup) v;

			for (int i = 0; i < vg.getChildCount(); i++) {

				final View child = vg.getChildAt(i);

				final ArrayList<View> viewArrayList = new ArrayList<View>();

				// The group itself is added once for every child it has, before that child's
				// subtree.
				viewArrayList.add(v);
				final ArrayList<View> result2 = getAllChildren(child);
				viewArrayList.addAll(result2);

				result3.addAll(viewArrayList);
			}

			return result3;

		} else {

			final ArrayList<View> viewArrayList = new ArrayList<View>();

			// A leaf, and a ViewGroup that has no children, end the recursion here.
			viewArrayList.add(v);

			return viewArrayList;
		}

	}

	/**
	 * get bitmap by resource name
	 *
	 * @param fileName
	 * @return
	 */
	public static Bitmap getBitmapFromFile(final Context c, final String fileName) {

		if (fileName != null && fileName.length() > 0) {

			try {

				// The name must exactly match a field of R.drawable; an unknown name throws
				// NoSuchFieldException, which is caught below.
				Field field = R.drawable.class.getField(fileName);

				int drawableId = field.getInt(null);

				return BitmapFactory.decodeResource(c.getResources(), drawableId);
			} catch (Exception ex) {
				// Every failure is logged and control falls through to the null return.
				Log.e("account widget, error", "Failure to get drawable id.", ex);
			}
		}

		// Null is also returned for a null or empty name; callers must handle a null bitmap.
		return null;
	}

	/**
	 * Default icon file name (based on account type)
	 *
	 * @param account
	 * @return
	 */
	public static String getDefaultIconFileName(final Account account) {

		String fileName;

		// Matching is exact and case-sensitive; a null account type throws NullPointerException
		// here.
		if (account.getAccountType().equals("CashAccount")) {

			fileName = "create_account_cash_icon";

		} else if (account.getAccountType().equals("BankChequeAccount")) {

			fileName = "create_account_checking_icon";

		} else if (account.getAccountType().equals("CreditCardAccount")) {

			fileName = "create_account_credit_icon";

		} else if (account.getAccountType().equals("BankSavingAccount")) {

			fileName = "create_account_savings_icon";

		} else if (account.getAccountType().equals("LoanAccount")) {

			fileName = "create_account_loan_icon";

		} else if (account.getAccountType().equals("InvestmentAccount")) {

			fileName = "create_account_investment_icon";

		} else if (account.getAccountType().equals("ForexAccount")) {

			fileName = "create_account_forex_icon";

		} else {

			// Any account type not matched above gets the online icon.
			fileName = "create_account_online_icon";
		}

		return fileName;
	}

	/**
	 * Resize source bitmap to fit in
	 *
	 * @param source
	 * @param newHeight
	 * @param newWidth
	 * @return
	 */
	public static Bitmap getResizedBitmap(final Bitmap source, final int newHeight, final int newWidth) {

		final int width = source.getWidth();
		final int height = source.getHeight();
		// Height comes before width in the parameters. Example: a 200x100 source with newHeight 50
		// and newWidth 100 gives scales of 0.5 and 0.5, so the result is about 100x50.
		final float scaleWidth = ((float) newWidth) / width;
		final float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		final Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP

		return Bitmap.createBitmap(source, 0, 0, width,
				height, matrix, false);
	}

	/**
	 * Resize source bitmap to fit in
	 *
	 * @param source
	 * @param newHeight
	 * @return
	 */
	public static Bitmap getResizedBitmapToHeight(final Bitmap source,
			final int newHeight) {

		final int width = source.getWidth();
		final int height = source.getHeight();

		// CALCULATE THE SCALE
		final double scale = width * 1.0 / (height * 1.0 / newHeight);

		// Width keeps the aspect ratio and is truncated: a 300x200 source resized to height 50
		// gives 300 / (200 / 50) = 75.
		final int newWidth = (int) scale;

		return getResizedBitmap(source, newHeight, newWidth);
	}

	/**
	 * Resize source bitmap to fit in
	 *
	 * @param source
	 * @param newWidth
	 * @return
	 */
	public static Bitmap getResizedBitmapToWidth(final Bitmap source,
			final int newWidth) {

		final int width = source.getWidth();
		final int height = source.getHeight();

		// CALCULATE THE SCALE
		final double scale = height * 1.0 / (width * 1.0 / newWidth);

		// A 300x200 source resized to width 100 gives 200 / (300 / 100) = 66.67, truncated to 66.
		final int newHeight = (int) scale;

		return getResizedBitmap(source, newHeight, newWidth);
	}

	/**
	 * merge more category icons
	 *
	 * @param ctx
	 * @param categoryIconImages
	 * @param size
	 * @return
	 */
	public static Bitmap mergeCategoryIcons(final Context ctx, final ArrayList<Integer> categoryIconImages, final int size) {

		// An empty list makes get(0) below throw IndexOutOfBoundsException.
		final int numImages = categoryIconImages.size();

		if (numImages == 1) {
			// A single icon is decoded at its own size, and size is ignored.
			return BitmapFactory.decodeResource(ctx.getResources(), categoryIconImages.get(0));
		}

		if (size <= 0) {
			// A size of zero or less cannot make a bitmap, so only the first icon is returned.
			return BitmapFactory.decodeResource(ctx.getResources(), categoryIconImages.get(0));
		}

		// Only the first two icons are drawn; any icons after the second are ignored.
		Bitmap firstCategoryIcon = BitmapFactory.decodeResource(ctx.getResources(), categoryIconImages.get(0), null);
		Bitmap secondCategoryIcon = BitmapFactory.decodeResource(ctx.getResources(), categoryIconImages.get(1), null);

		// Example: with size 100, the first icon is scaled into (0,25)-(50,75) and the second into
		// (50,25)-(100,75), two 50x50 squares centered vertically.
		Bitmap bmOverlay = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmOverlay);

		// first icon in the left half
		canvas.drawBitmap(firstCategoryIcon, null, new Rect(0, size / 4, size / 2, size * 3 / 4), null);

		// second icon in the right half
		canvas.drawBitmap(secondCategoryIcon, null, new Rect(size / 2, size / 4, size, size * 3 / 4), null);

		return bmOverlay;
	}

	/**
	 * To px
	 *
	 * @param ctx
	 * @param dp
	 * @return
	 */
	public static float pxFromDp(final Context ctx, final float dp) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// Example: at density 2.0, 10 dp gives 20 px; callers truncate with an int cast.
		return dp * (metrics.density);
	}

	/**
	 * Set activity alpha level (blacken background)
	 *
	 * @param activity
	 * @param alphaLevel
	 */
	public static void setBackGroundLevel(final Activity activity,
			final float alphaLevel) {

		Window window = activity.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Alpha is the opacity of the whole window, from 0 (transparent) to 1 (opaque).
		lp.alpha = alphaLevel;
		// Writing the params back is what makes the window apply the new alpha.
		window.setAttributes(lp);
	}

	/**
	 * Set hw layer
	 *
	 * @param v
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setLayerToHW(final View v) {

		if (v != null) {

			// Edit mode is the layout editor's preview, where no layer type is set.
			if (!v.isInEditMode()) {

				// setLayerType exists only from Honeycomb on; the runtime check is what makes the
				// TargetApi annotation correct on older devices.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

					v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				}
			}
		}
	}

	/**
	 * Set sw layer
	 *
	 * @param v
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setLayerToSW(final View v) {

		if (v != null) {

			if (!v.isInEditMode()) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

					v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			}
		}
	}

	/**
	 * Changes the view's height linearly from the start value to the finish value over the given
	 * duration.
	 */
	public class ExpandHeightAnimation extends Animation {

		private final int _startHeight;
		private final int _finishHeight;
		private final View _view;
		private final int _duration;

		/**
		 *
		 * @param v
		 *            view
		 * @param startH
		 *            start height
		 * @param finishH
		 *            end height
		 * @param duration
		 *            animation duration
		 */
		public ExpandHeightAnimation(final View v, final int startH,
				final int finishH, final int duration) {

			_view = v;
			_startHeight = startH;
			_finishHeight = finishH;
			_duration = duration;

			// setDuration is the only way the stored duration is used; Animation handles the
			// timing.
			setDuration(_duration);
		}

		@Override
		protected void applyTransformation(final float interpolatedTime,
				final Transformation t) {

			// Example: start 0, finish 200 and interpolatedTime 0.25 give 50; the result is
			// truncated to int.
			final int finalHeight = (int) ((_finishHeight - _startHeight)
					* interpolatedTime + _startHeight);

			final ViewGroup.LayoutParams lp = _view.getLayoutParams();
			lp.height = finalHeight;

			// Writing lp.height does not resize the view until the next layout pass, which this
			// call requests on every frame.
			_view.requestLayout();
		}

		@Override
		public void initialize(final int width, final int height,
				final int parentWidth, final int parentHeight) {

			super.initialize(width, height, parentWidth, parentHeight);
		}

		/**
		 * Returning true tells the animation framework that the view's bounds change while it
		 * runs.
		 */
		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

	/**
	 * The same linear scheme as ExpandHeightAnimation, applied to the width in the layout params.
	 */
	public class ExpandWidthAnimation extends Animation {

		private final int _startWidth;
		private final int _finishWidth;
		private final View _view;
		private final int _duration;

		/**
		 *
		 * @param v
		 *            view
		 * @param startW
		 *            start width
		 * @param finishW
		 *            end width
		 * @param duration
		 *            animation duration
		 */
		public ExpandWidthAnimation(final View v, final int startW,
				final int finishW, final int duration) {

			_view = v;
			_startWidth = startW;
			_finishWidth = finishW;
			_duration = duration;

			setDuration(_duration);
		}

		@Override
		protected void applyTransformation(final float interpolatedTime,
				final Transformation t) {

			// Example: start 100, finish 40 and interpolatedTime 0.5 give 70, so shrinking works
			// the same way as growing.
			final int finalWidth = (int) ((_finishWidth - _startWidth)
					* interpolatedTime + _startWidth);

			final ViewGroup.LayoutParams lp = _view.getLayoutParams();
			lp.width = finalWidth;

			_view.requestLayout();
		}

		@Override
		public void initialize(final int width, final int height,
				final int parentWidth, final int parentHeight) {

			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

	public class TranslateToDirectionAnimation extends Animation {

		private final int _direction; // 0 LEFT, 1 UP, 2 RIGHT, 3 DOWN
		private final int _startPosition;
		private final int _finishPosition;
		private final View _view;
		private final int _duration;

		/**
		 *
		 * @param v
		 *            view
		 * @param startPos
		 *            start position
		 * @param finishPos
		 *            end position
		 * @param duration
		 *            animation duration
		 * @param dir
		 *            animation direction: 0 left 1 up 2 right 3 down
		 */
		public TranslateToDirectionAnimation(final View v,
				final int startPos, final int finishPos, final int duration,
				final int dir) {

			_view = v;
			_startPosition = startPos;
			_finishPosition = finishPos;
			_duration = duration;
			_direction = dir;

			setDuration(_duration);
		}

		@Override
		protected void applyTransformation(final float interpolatedTime,
				final Transformation t) {

			// 0 LEFT, 1 UP, 2 RIGHT, 3 DOWN

			final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _view.getLayoutParams();

			// The cast above needs the view's parent to be a RelativeLayout, or it throws
			// ClassCastException; only the one margin chosen by the direction is interpolated.
			if (_direction == 0) { // LEFT
				lp.leftMargin = (int) ((_finishPosition - _startPosition) * interpolatedTime + _startPosition);
			} else if (_direction == 1) { // UP
				lp.topMargin = (int) ((_finishPosition - _startPosition) * interpolatedTime + _startPosition);
			} else if (_direction == 2) { // RIGHT
				lp.rightMargin = (int) ((_finishPosition - _startPosition) * interpolatedTime + _startPosition);
			} else if (_direction == 3) { // DOWN
				lp.bottomMargin = (int) ((_finishPosition - _startPosition) * interpolatedTime + _startPosition);
			}

			// A direction outside 0 to 3 changes no margin, but a layout is still requested.
			_view.requestLayout();
		}

		@Override
		public void initialize(final int width, final int height,
				final int parentWidth, final int parentHeight) {

			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}
}
