/*
 * Shrinks the text size step by step until the text fits the view, never going below a minimum
 * size. resizeText lays the text out with StaticLayout at falling sizes, one pixel at a time, and
 * applies the first size that fits. It runs from onLayout when the bounds change or a resize is
 * pending, and from onTextChanged once the view has a width. mTextSize keeps the size that was
 * asked for, and the setTextSize overrides keep it current.
 */
package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

/**
 * TextView that makes its text smaller, down to a minimum size, until it fits within the view
 * bounds. The size set from code or the layout is the starting (largest) size.
 */
public class TextViewAutoShrinkable extends AppCompatTextView
{
    /**
     * Default lower bound for auto-shrink, in sp.
     */
    private static final float DEFAULT_MIN_TEXT_SIZE_SP = 8f;

    private boolean textAutoshrinkEnabled = true;
    /**
     * Set by anything that changes what fits, so the next onLayout resizes even when the bounds
     * stay the same. It is cleared after each resize.
     */
    private boolean mNeedsResize = false;
    /**
     * True while resizeText applies its size. This keeps that size from being taken as the new
     * starting size and keeps onTextChanged from starting another resize.
     */
    private boolean mResizing = false;
    private float mMinTextSize;

    // Text size that is set from code or the layout. This acts as a starting point for resizing
    private float mTextSize;

    public TextViewAutoShrinkable(Context context)
    {
        this(context, null);
    }

    public TextViewAutoShrinkable(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextViewAutoShrinkable(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mTextSize = getTextSize();
        // Stored in pixels. Example: at density 2.0 the default 8 sp lower bound is 16 pixels.
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
    }

    public void setTextAutoshrinkEnabled(boolean textAutoshrinkEnabled)
    {
        this.textAutoshrinkEnabled = textAutoshrinkEnabled;
        mNeedsResize = true;
        requestLayout();
    }

    /**
     * Sets the lower bound for auto-shrink, in sp.
     */
    public void setMinAutoshrinkSize(float minTextSizeSp)
    {
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minTextSizeSp, getResources().getDisplayMetrics());
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (changed || mNeedsResize)
        {
            // The room for text leaves out the compound padding, which includes any compound
            // drawables.
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after)
    {
        super.onTextChanged(text, start, before, after);
        mNeedsResize = true;
        // Before the first layout the width is 0. onLayout does the resize then, because
        // mNeedsResize is set.
        if (!mResizing && getWidth() > 0)
        {
            resizeText();
        }
    }

    public void resizeText()
    {
        int heightLimit = getHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
        int widthLimit = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        resizeText(widthLimit, heightLimit);
    }

    private void resizeText(int width, int height)
    {
        CharSequence text = getText();
        // There is nothing to fit or no room yet, so the current size is kept.
        if (text == null || text.length() == 0 || width <= 0 || mTextSize == 0)
        {
            return;
        }

        if (getLayoutParams() != null && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
        {
            height = 0; // the view grows with its text: its current height is no limit
        }

        float targetTextSize = mTextSize;
        if (textAutoshrinkEnabled)
        {
            // Without a fixed height the text must fit the number of lines the view allows.
            int maxLines = getMaxLines() > 0 && getMaxLines() < Integer.MAX_VALUE ? getMaxLines() : (height > 0 ? Integer.MAX_VALUE : 1);
            while (!fits(text, width, height, maxLines, targetTextSize) && targetTextSize > mMinTextSize)
            {
                // Example: starting at 48 pixels with a 16-pixel minimum, a text that first fits
                // at 40 stops after eight steps. If nothing fits, the loop ends at 16.
                targetTextSize = Math.max(targetTextSize - 1, mMinTextSize);
            }
        }

        // With shrinking off, this still applies mTextSize, which restores the starting size.
        mResizing = true;
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        mResizing = false;
        mNeedsResize = false;
    }

    private boolean fits(CharSequence text, int width, int height, int maxLines, float textSize)
    {
        // A copy is used, so trying sizes never changes the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        if (layout.getLineCount() > maxLines)
        {
            return false;
        }
        for (int i = 0; i < layout.getLineCount(); i++)
        {
            if (layout.getLineWidth(i) > width)
            {
                return false;
            }
        }
        // A single line passes the height test even when it is taller than the height limit.
        return height <= 0 || layout.getHeight() <= height || layout.getLineCount() == 1;
    }

    @Override
    public void setTextSize(float size)
    {
        super.setTextSize(size);
        mTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size)
    {
        super.setTextSize(unit, size);
        // Calls from outside resizeText set a new starting size.
        if (!mResizing)
        {
            mTextSize = getTextSize();
        }
    }
}
