/*
 * Extends the form field with a text box and a strip of tappable suggestions that narrows as the
 * user types. A subclass builds the layout and textField in setupTextField; the constructor runs
 * that before commonInit registers this object as the text watcher and as the keyboard-dismiss
 * listener. setSuggestions stores the full list and draws it into the strip supplied by
 * setScrollviewHistorySuggestions. Each keystroke notifies the field listener and redraws the
 * strip from a filtered copy, and tapping an entry hands its text to didPickItemAtIndex. The strip
 * can instead hold a single Next button that moves focus along the field chain.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.EditTextWithKbrdDismissTeller;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class DialogTextWithSuggestionsFieldView extends DialogFieldView implements View.OnClickListener, TextWatcher, EditTextWithKbrdDismissTeller.OnEditTextWithKbrdDismissTellerListener, TextView.OnEditorActionListener
{
    /**
     * Holds the full list from the last setSuggestions. Filtering never overwrites it, so deleting
     * characters brings hidden entries back.
     */
    protected ArrayList<String> listSuggestions;
    protected EditTextWithKbrdDismissTeller textField;

    protected View scrollviewHistorySuggestions;
    protected LinearLayout viewHistorySuggestions;

    /**
     * When false, setSuggestions hides the strip instead of drawing it.
     */
    protected boolean showSuggestions = true;

    /**
     * When false, onTextChanged still notifies the listener but leaves the strip as it is.
     */
    protected boolean isUpdateNeededToSuggestionsList = true;

    /**
     * setupTextField runs before commonInit, so it must create textField and the view containing
     * R.id.titleLabel; if textField is null, the listeners are not registered.
     */
    public DialogTextWithSuggestionsFieldView(Context context)
    {
        super(context);
        setupTextField();
        commonInit();
    }

    protected abstract void setupTextField();

    protected void commonInit()
    {
        titleLabel = (TextView) findViewById(R.id.titleLabel);

        if(textField != null)
        {
            textField.addTextChangedListener(this);
            textField.setOnEditTextWithKbrdDismissTellerListener(this);
        }
    }

    @Override
    public boolean isAllowedToBeFirstResponder()
    {
        return true;
    }

    @Override
    public boolean isFirstResponderAKeyboard()
    {
        return true;
    }

    /**
     * Unlike the base, this ignores the custom keyboard: it focuses textField, forces the system
     * soft keyboard and always returns true.
     */
    @Override
    public boolean becomeFirstResponder()
    {
        textField.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(textField, InputMethodManager.SHOW_FORCED);
        return true;
    }

    /**
     * The strip starts hidden, and the inner LinearLayout is looked up by id, so the view passed
     * in must contain viewHistorySuggestions.
     */
    public void setScrollviewHistorySuggestions(View scrollviewHistorySuggestions)
    {
        this.scrollviewHistorySuggestions = scrollviewHistorySuggestions;
        this.scrollviewHistorySuggestions.setVisibility(GONE);
        viewHistorySuggestions = (LinearLayout) this.scrollviewHistorySuggestions.findViewById(R.id.viewHistorySuggestions);
    }

    public void setShowSuggestions(boolean showSuggestions)
    {
        this.showSuggestions = showSuggestions;
    }

    /**
     * The hiding branch uses the strip directly, so setScrollviewHistorySuggestions must have been
     * called before suggestions are turned off.
     */
    protected void setSuggestions(ArrayList<String> listSuggestions)
    {
        if(showSuggestions)
        {
            if(scrollviewHistorySuggestions != null && scrollviewHistorySuggestions.getVisibility() != VISIBLE)
                scrollviewHistorySuggestions.setVisibility(VISIBLE);

            this.listSuggestions = listSuggestions;
            drawSuggestions(listSuggestions);
        }
        else
            scrollviewHistorySuggestions.setVisibility(GONE);
    }

    /**
     * Rebuilds the strip from scratch, and a null list leaves it empty. The inner layout's params
     * are cast to FrameLayout.LayoutParams, so its parent must be a FrameLayout. Each entry is
     * tagged with its own text so that onClick can recover it.
     */
    private void drawSuggestions(List<String> suggestions)
    {
        final Context context = getContext();
        if(viewHistorySuggestions == null)
            return;

        viewHistorySuggestions.removeAllViews();

        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) viewHistorySuggestions.getLayoutParams();
        frameLayoutParams.gravity = getHistoryGravity();
        viewHistorySuggestions.setLayoutParams(frameLayoutParams);

        if(suggestions != null)
        {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

            // Show at most 50 suggestions
            int count = suggestions.size();
            // For example, a list of 120 entries draws only the first 50.
            if(count > 50)
                count = 50;
            for(int i = 0; i < count; i++)
            {
                String title = suggestions.get(i);
                TextView text = new TextView(context);
                text.setText(title);
                text.setGravity(Gravity.CENTER);
                text.setTextColor(getResources().getColor(R.color.color_txtMainColor));
                text.setPadding((int) GraphicsHelper.pxFromDp(context, 8.f), 0, (int) GraphicsHelper.pxFromDp(context, 8.f), 0);
                viewHistorySuggestions.addView(text, params);
                text.setTag(title);
                text.setOnClickListener(this);
            }
        }
    }

    /**
     * Subclasses can override this to change where the strip's items line up.
     */
    protected int getHistoryGravity()
    {
        return Gravity.LEFT;
    }

    /**
     * Only String tags are dispatched; the Next button has no tag and uses its own listener.
     */
    @Override
    public void onClick(View view)
    {
        if(view.getTag() != null)
        {
            if(view.getTag() instanceof String)
            {
                didPickItemAtIndex((String) view.getTag());
            }
        }
    }

    /**
     * Receives the tapped entry's text, not its position.
     */
    protected abstract void didPickItemAtIndex(String value);

    public EditTextWithKbrdDismissTeller getTextField()
    {
        return textField;
    }

    public void setTitleLabelPlaceholder(String placeholder)
    {
        textField.setHint(placeholder);
    }

    /**
     * Replaces any suggestions with one Next button, tinted with the main text colour. Tapping it
     * runs fieldDidPressNext, which focuses the next empty eligible field after 100 ms. Requires
     * the strip to be set first.
     */
    protected void showNextField()
    {
        viewHistorySuggestions.removeAllViews();

        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) viewHistorySuggestions.getLayoutParams();
        frameLayoutParams.gravity = getHistoryGravity();
        viewHistorySuggestions.setLayoutParams(frameLayoutParams);

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        String title = getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_NEXT);
        Button buttonNext = new Button(getContext());
        buttonNext.setText(title);
        buttonNext.setGravity(Gravity.CENTER);
        buttonNext.setTextColor(getResources().getColor(R.color.color_txtMainColor));
        buttonNext.setBackground(null);
        Drawable nextButtonImage = getResources().getDrawable(R.drawable.navbar_next_button);
        DrawableCompat.setTint(nextButtonImage, getResources().getColor(R.color.color_txtMainColor));
        DrawableCompat.setTintMode(nextButtonImage, PorterDuff.Mode.SRC_IN);
        buttonNext.setCompoundDrawablesWithIntrinsicBounds(null, null, nextButtonImage, null);
        buttonNext.setCompoundDrawablePadding((int) GraphicsHelper.pxFromDp(getContext(), 4.f));
        buttonNext.setPadding((int) GraphicsHelper.pxFromDp(getContext(), 8.f), 0, (int) GraphicsHelper.pxFromDp(getContext(), 8.f), 0);
        viewHistorySuggestions.addView(buttonNext, params);
        buttonNext.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DialogTextWithSuggestionsFieldView.this.fieldDidPressNext();
            }
        });

        if(scrollviewHistorySuggestions != null && scrollviewHistorySuggestions.getVisibility() != VISIBLE)
            scrollviewHistorySuggestions.setVisibility(VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // The listener is notified before the early return, so it fires even when filtering is
        // off.
        delegateNotifyFieldDidChanged();
        if(!isUpdateNeededToSuggestionsList)
            return;

        // Case-insensitive filter of the suggestions by the current text
        ArrayList<String> filteredList = new ArrayList<>();
        String content = textField.getText().toString();
        content = content.toUpperCase(Locale.getDefault());
        if(listSuggestions != null)
        {
            for(String item : listSuggestions)
            {
                String upperCaseItem = item.toUpperCase(Locale.getDefault());
                // Example: the text "ca" becomes "CA", so from Cash, Card and Bank the strip keeps
                // Cash and Card. Empty text matches every entry, because contains("") is true.
                if(upperCaseItem.contains(content))
                    filteredList.add(item);
            }
        }
        drawSuggestions(filteredList);
    }

    @Override
    public void afterTextChanged(Editable s) {}

    /**
     * Hides the strip when the back key dismisses the keyboard.
     */
    @Override
    public boolean onBackPressedPreIme(EditTextWithKbrdDismissTeller editTextWithKbrdDismissTeller)
    {
        if(scrollviewHistorySuggestions != null)
            scrollviewHistorySuggestions.setVisibility(GONE);

        return false;
    }

    @Override
    public View getViewForDataValidator()
    {
        // Validation feedback targets the text box rather than the whole row.
        return textField;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
    {
        // Keeps only the low 8 bits, where EditorInfo action codes live, so Next is matched even
        // when flag bits are set above them. Returning true consumes the Next action.
        int lastByte = i & 0xff;
        if(lastByte == EditorInfo.IME_ACTION_NEXT)
        {
            fieldDidPressNext();
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouchIntercepted(View view, MotionEvent motionEvent)
    {
        // Acts only when the context is a ProtectedActivity. The custom keyboard is always hidden
        // first. The system keyboard is then shown if the touched view already has focus or the
        // activity says focus came from the default keyboard, and that flag is recorded as true;
        // otherwise the system keyboard is hidden.
        if (getContext() instanceof ProtectedActivity)
        {
            ProtectedActivity activity = (ProtectedActivity) getContext();

            /** Hide the custom keyboard always */
            if (activity != null && mCustomKeyboard != null)
            {
                mCustomKeyboard.hideCustomKeyboard();
            }

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // check if the focus came from the default keyboard (first responder) or from other field
            if(view.hasFocus() || activity.getFocusCameFromDefaultKeyboard())
            {
                imm.showSoftInput(textField, 0);

                activity.setFocusCameFromDefaultKeyboard(true);
            }
            else
            {
                imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
            }
        }

        return false;
    }
}
