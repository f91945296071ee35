/*
 * Builds a scrollable vertical list of buttons that looks like an action sheet and reports taps to
 * one listener. Title buttons are tagged with their position and the cancel button with the string
 * "CANCEL", and onClick routes on that tag to the index or cancel callback. A separate list of
 * integer values, set by the caller, maps positions to values, so setSelectedValue finds a
 * position and setSelectedIndex marks the matching button with a right-hand drawable. Titles
 * should be set before the cancel button, because setSelectedIndex stops at the first button whose
 * tag is not an Integer.
 */
package com.obdetra.androidphone.CustomObjects;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

public class ActionSheetLikeViewButtons extends ScrollView implements View.OnClickListener
{

    private OnActionSheetListener mOnActionSheetListener;

    public interface OnActionSheetListener
    {
        void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheetLikeView, int buttonIndex);

        void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheetLikeView);
    }

    /**
     * Indexed the same way as the title buttons' tags; setButtonValues replaces the whole list,
     * and getButtonValue and setSelectedValue read it.
     */
    private ArrayList<Integer> values = new ArrayList<>();

    private LinearLayout layoutContent;

    private String[] buttonNames;

    /**
     * Background for every button; the constructor may swap it before any button can exist, so all
     * buttons share one drawable.
     */
    private int buttonBackgroundResourceId = R.drawable.bgd_dr_white_blue;

    public ActionSheetLikeViewButtons(Context context)
    {
        super(context);
        layoutContent = new LinearLayout(context);


        // Before Lollipop the list is white and buttons keep the white-blue drawable; from
        // Lollipop on the list is grey238 and buttons get the transparent-blue drawable.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            layoutContent.setBackgroundColor(getResources().getColor(R.color.white));
        }else {
            layoutContent.setBackgroundColor(getResources().getColor(R.color.grey238));
            buttonBackgroundResourceId=R.drawable.bgd_dr_transparent_blue;
        }

        layoutContent.setOrientation(LinearLayout.VERTICAL);
        this.addView(layoutContent);
    }

    public String[] getButtonNames()
    {
        return buttonNames;
    }

    public int getButtonValue(int buttonIndex)
    {
        // Out-of-range positions give -1, and so does every position when no values were set; e.g.
        // with values [10, 20], index 1 gives 20 and index 2 gives -1.
        if (buttonIndex >= 0 && buttonIndex < values.size())
        {
            return values.get(buttonIndex);
        } else
        {
            return -1;
        }
    }

    public ArrayList<Integer> getButtonValues()
    {
        return values;
    }


    @Override
    public void onClick(View v)
    {
        // Taps are dropped when no listener is set; an Integer tag is a title position, and a
        // String tag counts only if it is "CANCEL".
        if (v.getTag() != null && mOnActionSheetListener != null)
        {
            if (v.getTag() instanceof Integer)
            {
                mOnActionSheetListener.onActionSheetClickedButtonAtIndex(this, (Integer) v.getTag());
            } else if (v.getTag() instanceof String)
            {
                if (((String) v.getTag()).equals("CANCEL"))
                {
                    mOnActionSheetListener.onActionSheetClickedCancelButton(this);
                }
            }
        }
    }

    public void setButtonTitles(ArrayList<String> buttonTitles)
    {
        // Null input is ignored; otherwise the list is copied into an array and handed to the
        // varargs String overload.
        if (buttonTitles == null)
        {
            return;
        }

        String[] buttonTitlesArr = new String[buttonTitles.size()];
        for (int i = 0; i < buttonTitles.size(); i++)
        {
            buttonTitlesArr[i] = buttonTitles.get(i);
        }

        setButtonTitles(buttonTitlesArr);
    }

    public void setButtonTitles(int... buttonTitleResourceIds)
    {
        // Each resource id is resolved to its string in order, then the String overload builds the
        // buttons.
        String[] buttonTitleStrInsteadOfResourceIds = new String[buttonTitleResourceIds.length];
        for (int i = 0; i < buttonTitleResourceIds.length; i++)
        {
            buttonTitleStrInsteadOfResourceIds[i] = getContext().getResources().getString(buttonTitleResourceIds[i]);
        }

        setButtonTitles(buttonTitleStrInsteadOfResourceIds);
    }

    /**
     * Appends one button per title, tagged with its position from 0, each followed by a separator
     * view; a second call adds more buttons whose tags start at 0 again, while buttonNames holds
     * only the newest array.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    public void setButtonTitles(String... buttonTitles)
    {
        this.buttonNames = buttonTitles;
        for (int i = 0; i < buttonTitles.length; i++)
        {
            Button buttonItem = new Button(getContext());
            buttonItem.setText(buttonTitles[i]);
            buttonItem.setBackgroundResource(buttonBackgroundResourceId);
            buttonItem.setTag(i);
            buttonItem.setOnClickListener(this);
            buttonItem.setTextColor(getResources().getColor(R.color.grey85));

            LinearLayout.LayoutParams layoutParamsButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            layoutContent.addView(buttonItem, layoutParamsButton);

            View viewHorizontalSeparator = new View(getContext());
            LinearLayout.LayoutParams layoutParamsSeparator = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutContent.addView(viewHorizontalSeparator, layoutParamsSeparator);
            // Only before Lollipop does the separator get a line drawable; later it stays an empty
            // view with wrap_content height.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                viewHorizontalSeparator.setBackgroundResource(R.drawable.horizontal_line_dark);
            }


        }

        // The font is applied to the whole sheet, and this step is skipped in the layout editor
        // preview, where isInEditMode is true.
        if (!isInEditMode())
            GraphicsHelper.applyCustomFont(getContext(), this);


    }

    public void setButtonValues(ArrayList<Integer> values)
    {
        this.values = values;
    }

    public void setCancelButtonTitle(int buttonTitleResourceId)
    {
        setCancelButtonTitle(getContext().getResources().getString(buttonTitleResourceId));
    }

    /**
     * Adds the cancel button at the end without a separator, tagged "CANCEL" so onClick and
     * setSelectedIndex recognise it.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    public void setCancelButtonTitle(String buttonTitle)
    {
        Button buttonCancel = new Button(getContext());
        buttonCancel.setBackgroundResource(buttonBackgroundResourceId);
        buttonCancel.setText(buttonTitle);

        buttonCancel.setTag("CANCEL");
        buttonCancel.setOnClickListener(this);
        buttonCancel.setTextColor(getResources().getColor(R.color.APP_COLOR_MW3_LIGHT_BLUE));

        LinearLayout.LayoutParams layoutParamsButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutContent.addView(buttonCancel, layoutParamsButton);

        if (!isInEditMode())
            GraphicsHelper.applyCustomFont(getContext(), buttonCancel);
    }


    public void setOnActionSheetListener(OnActionSheetListener onActionSheetListener)
    {
        this.mOnActionSheetListener = onActionSheetListener;
    }

    public void setSelectedIndex(int index)
    {
        // Separator views are skipped because they are not Buttons; on every call each button's
        // gravity is set again, with cancel centred and titles left-aligned.
        for (int i = 0; i < layoutContent.getChildCount(); i++)
        {
            View view = layoutContent.getChildAt(i);
            if (view instanceof Button)
            {
                Button button = (Button) view;
                if (button.getTag() instanceof String && button.getTag().equals("CANCEL"))
                {
                    button.setGravity(Gravity.CENTER);
                } else
                {
                    button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }

                // The first non-Integer tag, normally the cancel button, ends the scan, so buttons
                // added after it are left unchanged.
                if (button.getTag() instanceof Integer)
                {
                    int buttonTag = (int) button.getTag();
                    // Only the matching button gets the right-hand drawable; an index of -1 or
                    // past the list marks none.
                    if (index == buttonTag)
                    {
                        button.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.bgd_navbar_done_button_dark), null);
                    }

                } else
                {
                    return;
                }
            }
        }
    }

    public void setSelectedValue(Integer value)
    {
        if (value == null)
        {
            return;
        }

        int targetIndex = -1;
        // There is no break, so the last matching position wins: values [5, 7, 5] with value 5
        // give index 2; no match passes -1, which still realigns the buttons but marks none.
        for (int i = 0; i < values.size(); i++)
        {
            if (values.get(i).intValue() == value.intValue())
            {
                targetIndex = i;
            }
        }

        setSelectedIndex(targetIndex);
    }
}
