/*
 * Custom checkbox made of a box view with a centred tick view whose background switches between
 * checked and unchecked drawables. A tap anywhere on the layout asks an optional attempt listener
 * whether to accept the proposed new state, then flips the state and notifies the change listener.
 * setChecked changes state and drawable silently, and triggerOnCheckedChanged can be called to
 * notify afterwards.
 */
package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivivik.androidphone_free.R;

public class CheckBoxButton extends RelativeLayout implements View.OnClickListener
{
    private View viewCheckboxTick;

    private boolean isChecked=false;

    private OnCheckedChangeListener mOnCheckedChangeListener;
    private OnChangeAttemptListener mOnCheckBoxButtonAtemptChangeListener;

    public CheckBoxButton(Context context)
    {
        super(context);
        commonInit();
    }

    public CheckBoxButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        commonInit();
    }

    public CheckBoxButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    private void commonInit()
    {
        int size ;
        // The box uses 32 and the tick 24, both passed through GraphicsHelper.pxFromDp; the tick
        // is centred in the layout, while the box has no placement rule and sits at the top left.
        size=(int)GraphicsHelper.pxFromDp(getContext(),32);
        LayoutParams layoutParamsCheckbox = new LayoutParams(size,size);
        View viewCheckbox = new View(getContext());
        viewCheckbox.setBackgroundResource(R.drawable.shape_basic_button);
        addView(viewCheckbox, layoutParamsCheckbox);

        size=(int)GraphicsHelper.pxFromDp(getContext(),24);
        LayoutParams layoutParamsCheckboxTick = new LayoutParams(size,size);
        layoutParamsCheckboxTick.addRule(CENTER_IN_PARENT);
        viewCheckboxTick = new View(getContext());
        viewCheckboxTick.setBackgroundResource(R.drawable.bgd_checkbox_unchecked);


        addView(viewCheckboxTick, layoutParamsCheckboxTick);


        // The layout itself is the click target, so a tap on the box or the tick toggles the
        // state.
        setOnClickListener(this);
    }

    public boolean isChecked()
    {
        return isChecked;
    }

    @Override
    public void onClick(View v)
    {
        // The attempt listener gets the value the box would change to and can veto by returning
        // false; the state then stays as it was and no change callback fires.
        if (mOnCheckBoxButtonAtemptChangeListener != null && !mOnCheckBoxButtonAtemptChangeListener.onCustomUiSwitchWillChangeToValue(this, !isChecked))
        {
            return;
        }

        setChecked(!isChecked);
        if (mOnCheckedChangeListener != null)
        {
            mOnCheckedChangeListener.onCheckedChanged(this, isChecked);
        }
    }

    /**
     * Updates the state and the tick drawable without calling either listener.
     */
    public void setChecked(boolean isChecked)
    {
        this.isChecked = isChecked;

        if (isChecked)
        {
            viewCheckboxTick.setBackgroundResource(R.drawable.bgd_checkbox_checked);
        } else
        {
            viewCheckboxTick.setBackgroundResource(R.drawable.bgd_checkbox_unchecked);
        }
    }

    public void setOnChangeAttemptListener(OnChangeAttemptListener onChangeAttemptListener)
    {
        this.mOnCheckBoxButtonAtemptChangeListener = onChangeAttemptListener;
    }


    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener)
    {
        this.mOnCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * Reports the current state to the change listener, e.g. after a silent setChecked.
     */
    public void triggerOnCheckedChanged()
    {
        if (mOnCheckedChangeListener != null)
        {
            mOnCheckedChangeListener.onCheckedChanged(this, isChecked());
        }
    }

    public interface OnChangeAttemptListener
    {
        boolean onCustomUiSwitchWillChangeToValue(CheckBoxButton checkboxButton, boolean isOn);
    }

    public interface OnCheckedChangeListener
    {
        void onCheckedChanged(CheckBoxButton checkboxButton, boolean isOn);
    }
}
