/*
 * Edits a list of tags as chips that flow ahead of a text field, which stays the last child. Tags
 * arrive through addTag, addTags or setTags and are held both as child views and in listTagViews,
 * whose order matches the child order; getTagsNames reads them back. Tapping a chip selects it
 * alone, and backspace in an empty text field first selects the last chip and then removes the
 * selected one.
 */
package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.FlowLayout.FlowLayout;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

public class TagTokenField extends FlowLayout implements View.OnClickListener, View.OnKeyListener
{

    private EditTextWithKbrdDismissTeller textField;
    /**
     * Mirrors the tag children in insertion order; setTags depends on these being exactly the
     * first children.
     */
    private ArrayList<TextView> listTagViews = new ArrayList<TextView>();
    private static final String TAG = "TagTokenField";

    public TagTokenField(Context context) {
        super(context);
        commonInit();
    }

    public TagTokenField(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public TagTokenField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    public void addTag(String tagString)
    {
        // Blank or whitespace-only input adds nothing; for example, "  food " becomes the chip
        // "food". Duplicates are not filtered.
        final String newTagString = tagString.trim();
        if(newTagString.length() == 0)
            return;

        TextView newTag =  new TextView(getContext());
        newTag.setText(newTagString);
        newTag.setTextColor(getResources().getColorStateList(R.color.bgd_color_black_white));
        newTag.setBackgroundResource(R.drawable.bgd_tag);
        newTag.setGravity(Gravity.CENTER);
        newTag.setOnClickListener(tagsClickListener);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Margins of 8 dp above, 4 dp right and 4 dp below space the chips apart in the flow.
        lp.setMargins(0, (int) GraphicsHelper.pxFromDp(getContext(), 8.0f), (int) GraphicsHelper.pxFromDp(getContext(), 4.0f),
                (int) GraphicsHelper.pxFromDp(getContext(), 4.0f));
        newTag.setLayoutParams(lp);
        listTagViews.add(newTag);

        // insert before the text field, which is always the last child
        addView(newTag, getChildCount() - 1);
    }

    /**
     * A null list is ignored and leaves the current tags untouched.
     */
    public void addTags(ArrayList<String> tagsStringList)
    {
        if(tagsStringList != null) {
            for (String tag : tagsStringList) {
                addTag(tag);
            }

            adjustTextFieldSize();
        }
    }

    /**
     * Called from every constructor, and it must run before any addTag, because addTag inserts at
     * getChildCount() - 1 and relies on the text field already being a child.
     */
    protected void commonInit() {
        setId(R.id.tagsField);

        textField = new EditTextWithKbrdDismissTeller(getContext());
        textField.setId(R.id.textField);
        textField.setBackgroundColor(getResources().getColor(R.color.transparent));
        textField.setOnKeyListener(this);
        textField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        float textSize = getResources().getDimension(R.dimen.formControl_textSize);
        // getDimension returns pixels but setTextSize expects scaled units, so the value is
        // converted back before use.
        textField.setTextSize((int) GraphicsHelper.dpFromPx(getContext(), textSize));
        textField.setTextColor(getResources().getColorStateList(R.color.bgd_color_grey85_blue));
        textField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.heightComponentForm));
        lp.setMargins(0, (int) GraphicsHelper.pxFromDp(getContext(), 1.0f), 0, 0);
        textField.setMinimumWidth((int) getResources().getDimension(R.dimen.heightComponentForm));
        textField.setPadding(0, 0, (int) GraphicsHelper.pxFromDp(getContext(), 4.0f), 0);
        textField.setLayoutParams(lp);

        addView(textField);

        // Taps on the field outside the chips raise the soft keyboard for the text field.
        setOnClickListener(this);
    }

    public ArrayList<String> getTagsNames()
    {
        ArrayList<String> resultList = new ArrayList<String>();
        for (TextView tag : listTagViews)
        {
            resultList.add(tag.getText().toString());
        }

        return resultList;
    }

    public EditText getTextField()
    {
        return textField;
    }

    @Override
    public void onClick(View v)
    {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(textField, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Acts only on the key-down of backspace while the text field is empty, so normal deletion
        // of typed characters is untouched.
        if((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN) &&
                (textField.getText().length() == 0))
        {
            for (TextView tag : listTagViews)
            {
                if(tag.isSelected())
                {
                    removeTag(tag);
                    return true;
                }
            }
            // No chip was selected, so the last one is selected and the next backspace removes it;
            // returning true consumes the key.
            if(listTagViews.isEmpty() == false) {
                listTagViews.get(listTagViews.size() - 1).setSelected(true);
                return true;
            }
        }

        // Any other key is left to the text field's default handling.
        return false;
    }

    public void removeTag(TextView tagToRemove)
    {
        // Removes both the child and the list entry so the two stay aligned.
        removeView(tagToRemove);
        listTagViews.remove(tagToRemove);
    }

    public void setTags(ArrayList<String> tagsList)
    {
        // Children are collected before any removal, because removing by index would shift the
        // later children down.
        ArrayList<View> childViewList = new ArrayList<View>();

        // tag views occupy the first child positions, before the text field
        for (int i = 0; i < listTagViews.size(); i++)
        {
            childViewList.add(getChildAt(i));
        }

        for ( int i = 0; i < childViewList.size(); i++)
        {
            removeView(childViewList.get(i));
        }

        listTagViews.clear();

        addTags(tagsList);
    }

    private void adjustTextFieldSize()
    {
    }

    //------------------------------------------------- listeners -------------------------------------------------
    private OnClickListener tagsClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            for (TextView tag : listTagViews)
            {
                tag.setSelected(false);
            }

            v.setSelected(true);
        }
    };
}
