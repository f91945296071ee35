package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatButton;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;

/**
 * Button that resizes text to fit within the view bounds.<br/>
 * Will only resize the textSize
 */
public class ButtonWithPressedStateShadow extends AppCompatButton
{
    /**
     * Lower bound for auto-shrink, in the same units the resize loop compares against.
     */
    public static final float MIN_TEXT_SIZE = 20F;
    private static final String mEllipsis = "...";

    private int defaultShadowColor;
    private int pressedShadowColor;
    private int focusedShadowColor;

    private OnTextResizeListener mTextResizeListener;

    // TextView sizing
    private boolean mNeedsResize = false;
    private boolean textAutoshrinkEnabled=false;
    private float mMaxTextSize = 0;
    private float mMinTextSize = MIN_TEXT_SIZE;
    private float mSpacingMult = 1.0f;
    private float mSpacingAdd = 0.0f;
    private boolean mAddEllipsis = true;


    // Text size that is set from code. This acts as a starting point for resizing
    private float mTextSize;

    private boolean hasShadowColor =true;

    public ButtonWithPressedStateShadow(Context context)
    {
        super(context);
    }

    public ButtonWithPressedStateShadow(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mTextSize = getTextSize();

        // Attributes are read by index into the styleable array, so these numbers must follow the
        // attribute order declared in the styleable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonWithPressedStateShadow);

         defaultShadowColor = a.getColor(0,       context.getResources().getColor(R.color.black));
        pressedShadowColor = a.getColor(5,         context.getResources().getColor(R.color.black));
        focusedShadowColor = a.getColor(1,         context.getResources().getColor(R.color.black));
         hasShadowColor = a.getBoolean(2,       true); //shadow is enabled by default

        textAutoshrinkEnabled = a.getBoolean(6,       false);
        if (textAutoshrinkEnabled) {
            // The minimum is read in px, the same unit as the sizes compared in resizeText.
            mMinTextSize = a.getDimensionPixelSize(4, (int) mMinTextSize); // in px
            mMaxTextSize = getTextSize(); // in px
        }
        a.recycle();
    }

    public ButtonWithPressedStateShadow(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        mTextSize = getTextSize();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonWithPressedStateShadow);

        defaultShadowColor = a.getColor(0,       context.getResources().getColor(R.color.black));
        pressedShadowColor = a.getColor(5,         context.getResources().getColor(R.color.black));
        focusedShadowColor = a.getColor(1,         context.getResources().getColor(R.color.black));
        hasShadowColor = a.getBoolean(2,       true);
        textAutoshrinkEnabled = a.getBoolean(6,       false);


        if (textAutoshrinkEnabled) {
            mMinTextSize = a.getDimensionPixelSize(4, (int) mMinTextSize); // in px
            mMaxTextSize = getTextSize(); // in px
        }
        a.recycle();
    }

    private int getTextHeight(CharSequence source, TextPaint paint, int width, float textSize)
    {
        // Update the text paint object
        TextPaint paintCopy = new TextPaint(paint);
        paintCopy.setTextSize(textSize);
        StaticLayout staticLayout = new StaticLayout(source, paintCopy, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
        return staticLayout.getHeight();
    }

    @SuppressWarnings("unused")
    public boolean getAddEllipsis()
    {
        return mAddEllipsis;
    }

    @SuppressWarnings("unused")
    public float getMaxTextSize()
    {
        return mMaxTextSize;
    }

    @SuppressWarnings("unused")
    public float getMinTextSize()
    {
        return mMinTextSize;
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {

        // Shadow color follows the state: pressed takes priority over focused, then the default.
        // All use radius 1 and a 1px downward offset.
        if (hasShadowColor ){
        if (isPressed()) {
            setShadowLayer(1, 0, 1, pressedShadowColor);
        }else if (isFocused()) {
            setShadowLayer(1, 0, 1, focusedShadowColor);
        }else{
            setShadowLayer(1, 0, 1, defaultShadowColor);
        }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Resizes on a layout change or when a size or text change set the flag; the limits are
        // the view bounds minus compound padding.
        if (changed || mNeedsResize)
        {
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();

            resizeText(widthLimit, heightLimit);
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Shrink results are discarded on a real size change, so the next layout starts again from
        // the original size.
        if (w != oldw || h != oldh)
        {
            mNeedsResize = true;
            resetTextSize();
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after)
    {
        // Since this view, may change too, lets keep track
        mNeedsResize = true;
        if (textAutoshrinkEnabled ) {
            resizeText();
        }else {
            resetTextSize();
        }
    }

    /**
     * Resets the text size to the original size
     */
    @SuppressWarnings("unused")
    public void resetTextSize()
    {
        // A size of 0 means none was ever recorded, for example after the one-argument
        // constructor, so nothing is reset.
        if (mTextSize > 0)
        {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            mMaxTextSize = mTextSize;
        }
    }

    public void resizeText()
    {
        int heightLimit = getHeight() - getPaddingBottom() - getPaddingTop();
        int widthLimit = getWidth() - getPaddingLeft() - getPaddingRight();
        resizeText(widthLimit, heightLimit);
    }

    /**
     * Resize the text size with default width and height
     * @param width, the width of the text view
     * @param height, the height of the text view
     */
    public void resizeText(int width, int height)
    {
        CharSequence text = getText();
        // Do not resize if the view does not have dimensions or there is no text or no mTextSize has been set
        if (text == null || text.length() == 0 || height <= 0 || width <= 0 || mTextSize == 0)
        {
            return;
        }

        // Get the text view's paint object
        TextPaint textPaint = getPaint();

        // Store the current text size
        float oldTextSize = textPaint.getTextSize();

        // If there is a max text size set, use the lesser of that and the default text size
        float targetTextSize = mMaxTextSize > 0 ? Math.min(mTextSize, mMaxTextSize) : mTextSize;

        // Get the required text height
        int textHeight = getTextHeight(text, textPaint, width, targetTextSize);

        if (textAutoshrinkEnabled) {
            // Until we either fit within our text view or we had reached our min text size, incrementally try smaller sizes
            while (((textHeight > height) ) && targetTextSize > mMinTextSize)
            {
                // Steps down 2px at a time but clamps at the minimum. From 30 toward a minimum of
                // 25 it tries 28, 26, then 25.
                targetTextSize = Math.max(targetTextSize - 2, mMinTextSize);
                textHeight = getTextHeight(text, textPaint, width, targetTextSize);
            }
        }

        // If we had reached our minimum text size and still don't fit, append an ellipsis
        if (mAddEllipsis && targetTextSize == mMinTextSize && textHeight > height)
        {
            // Draw using a static layout
            StaticLayout staticLayout = new StaticLayout(text, new TextPaint(textPaint), width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, false);
            // Check that we have a least one line of rendered text
            if (staticLayout.getLineCount() > 0)
            {
                // Since the line at the specific vertical position would be cut off,
                // we must trim up to the previous line
                int lastLine = staticLayout.getLineForVertical(height) - 1;
                // If the text would not even fit on a single line, clear it
                if (lastLine < 0)
                {
                    setText("");
                }
                // Otherwise, trim to the previous line and add an ellipsis
                else
                {
                    int start = staticLayout.getLineStart(lastLine);
                    int end = staticLayout.getLineEnd(lastLine);
                    float lineWidth = staticLayout.getLineWidth(lastLine);
                    float ellipseWidth = textPaint.measureText(mEllipsis);

                    // Trim characters off until we have enough room to draw the ellipsis
                    while (width < lineWidth + ellipseWidth)
                    {
                        // Drops one character per pass from the line's end until the line plus
                        // "..." fits within the width.
                        lineWidth = textPaint.measureText(text.subSequence(start, --end + 1).toString());
                    }
                    // setText triggers onTextChanged, which calls resizeText again with the
                    // shortened text.
                    setText(text.subSequence(0, end) + mEllipsis);
                }
            }
        }

        // Some devices try to auto adjust line spacing, so force default line spacing
        // and invalidate the layout as a side effect
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        setLineSpacing(mSpacingAdd, mSpacingMult);

        // Notify the listener if registered
        if (mTextResizeListener != null)
        {
            mTextResizeListener.onTextResize(this, oldTextSize, targetTextSize);
        }

        // Reset force resize flag
        mNeedsResize = false;
    }

    /**
     * Set the ellipsize mode
     * @param addEllipsis, to add ellipsis or not
     */
    @SuppressWarnings("unused")
    public void setAddEllipsis(boolean addEllipsis)
    {
        mAddEllipsis = addEllipsis;
    }

    /**
     * Set line spacing properties, multiplier and additional<br/>
     * Default is multiplier = 1.0f and additional = 0.0f
     * @param add, the amount to add to each line spacing
     * @param mult, the multiplier for line spacing
     */
    @Override
    public void setLineSpacing(float add, float mult)
    {
        super.setLineSpacing(add, mult);

        // Do nothing if neither of the values have changed
        if (mSpacingMult == mult && mSpacingAdd == add)
        {
            return;
        }

        // Update the local properties
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    /**
     * Set the upper text size limit and invalidate the view
     * @param maxTextSize
     */
    @SuppressWarnings("unused")
    public void setMaxTextSize(float maxTextSize)
    {
        mMaxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * Set the lower text size limit and invalidate the view
     * @param minTextSize
     */
    @SuppressWarnings("unused")
    public void setMinTextSize(float minTextSize)
    {
        mMinTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * Register listener to receive resize notifications
     * @param onTextResizeListener
     */
    @SuppressWarnings("unused")
    public void setOnResizeListener(OnTextResizeListener onTextResizeListener)
    {
        mTextResizeListener = onTextResizeListener;
    }

    /**
     * Override the set text size to update our internal reference values
     */
    @Override
    public void setTextSize(float size)
    {
        super.setTextSize(size);
        mTextSize = getTextSize();
    }

    /**
     * Override the set text size to update our internal reference values
     */
    @Override
    public void setTextSize(int unit, float size)
    {
        super.setTextSize(unit, size);
        mTextSize = getTextSize();
    }


    /**
     * Callback interface for listeners wishing to know when text resize occurs
     */
    public interface OnTextResizeListener
    {
        void onTextResize(TextView textView, float oldSize, float newSize);
    }
}
