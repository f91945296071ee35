/*
 * An EditText that tracks whether it has asked for the soft keyboard and passes back-key, touch
 * and focus events to one listener. isKeyboardVisible turns true when focus is gained or a touch
 * is released, and false when the back key is released before the input method sees it.
 * keyboardRequestToDisplay receives the value from before that update, so false means the keyboard
 * is about to be requested. The listener can consume back-key and touch events.
 */
package com.obdetra.androidphone.CustomObjects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

public class EditTextWithKbrdDismissTeller extends AppCompatEditText implements View.OnTouchListener, View.OnFocusChangeListener {

    public interface OnEditTextWithKbrdDismissTellerListener {

        boolean onBackPressedPreIme(EditTextWithKbrdDismissTeller myEditText);
        boolean onTouchIntercepted(View v, MotionEvent event);
        void keyboardRequestToDisplay(EditTextWithKbrdDismissTeller myEditText, boolean keyboardVisible);
    }

    private OnEditTextWithKbrdDismissTellerListener mOnEditTextWithKbrdDismissTellerListener;

    /**
     * Not read from the input method; it is inferred only from the focus, touch and back-key
     * events handled here.
     */
    private boolean isKeyboardVisible;

    public EditTextWithKbrdDismissTeller(Context context) {
        super(context);
        commonInit();
    }

    public EditTextWithKbrdDismissTeller(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public EditTextWithKbrdDismissTeller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void commonInit() {
        setOnTouchListener(this);
        setOnFocusChangeListener(this);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        // Only the release of the back key counts. Because this runs before the input method, it
        // is seen while the keyboard is open.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            isKeyboardVisible = false;

            if (mOnEditTextWithKbrdDismissTellerListener != null) {
                // The listener's return value replaces the default handling, so returning true
                // consumes the key.
                return mOnEditTextWithKbrdDismissTellerListener.onBackPressedPreIme(this);
            }
        }

        return super.dispatchKeyEventPreIme(event);
    }

    public boolean isKeyboardVisible() {

        return isKeyboardVisible;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        InputConnection conn = super.onCreateInputConnection(outAttrs);

        // When the base class offers no connection there is nothing to wrap, so null passes
        // through.
        if (conn == null) return null;

        return new ZanyInputConnection(conn, true);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if(hasFocus){

            if(mOnEditTextWithKbrdDismissTellerListener != null){
                mOnEditTextWithKbrdDismissTellerListener.keyboardRequestToDisplay(this, isKeyboardVisible);
            }

            isKeyboardVisible = true;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {

            if(mOnEditTextWithKbrdDismissTellerListener != null){
                mOnEditTextWithKbrdDismissTellerListener.keyboardRequestToDisplay(this, isKeyboardVisible);
            }

            isKeyboardVisible = true;
        }

        // Every touch event goes to the listener. Returning true consumes it, so the EditText's
        // own touch handling is skipped; with no listener this returns false.
        if(mOnEditTextWithKbrdDismissTellerListener != null){
            return mOnEditTextWithKbrdDismissTellerListener.onTouchIntercepted(v, event);
        }

        return false;
    }

    public void setOnEditTextWithKbrdDismissTellerListener(OnEditTextWithKbrdDismissTellerListener listener){

        this.mOnEditTextWithKbrdDismissTellerListener = listener;
    }

    private class ZanyInputConnection extends InputConnectionWrapper {

        public ZanyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {

            // The key code is read but not used, so every key event goes on unchanged.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                event.getKeyCode();
            }

            return super.sendKeyEvent(event);
        }
    }
}
