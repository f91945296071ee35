/*
 * Builds a search bar for a transactions list from the cell_search layout, with a text field, a
 * cancel button, and sort and filter buttons, and reports what happens through
 * OnTransactionsSearchViewCellListener. Touching or clicking the field enters editing mode: cancel
 * fades in, filters fade out, sort collapses and the soft keyboard opens. Cancel or Back reverses
 * all of that in txtSearchCancelSearchAndCloseKeyboard. The shared flags keyboardIsVisible and
 * isAnimating decide which transition may run, and isAnimating is set and cleared only from
 * animation callbacks. Callers set the sort and filter flags before setupView, and must set the
 * listener before sort or filter can be clicked, because onClick calls it directly.
 */
package com.obdetra.androidphone.ObjectTables;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.brivivik.androidphone_free.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TransactionsSearchViewCell extends RelativeLayout implements TextWatcher, View.OnClickListener, View.OnTouchListener {

    private EditText txtSearch;
    private View imgBackgroundTxtSearch;
    private View btnSort;
    private View btnFilters;
    private Button btnCancel;

    private View searchHelpView;

    /**
     * Editing state as this class tracks it, not as read from the input method. It is set true
     * when editing starts and by the delayed runnable in startSoftKeyboard, and set false when the
     * keyboard closes or the cancel animation ends.
     */
    private boolean keyboardIsVisible = false;
    private GestureDetector gestureDetector;
    /**
     * True while the filters fade-out (starting an edit) or the sort width animation (cancelling)
     * is running. While it is true, txtSearchCloseKeyboard and a non-forced cancel do nothing.
     */
    private boolean isAnimating = false;
    /**
     * When false, closing the keyboard leaves the window's soft input mode unchanged.
     */
    private boolean mayChangeSoftInputModeFlags = true;
    private boolean searchHasFocus = false;
    private boolean sortShow = true;
    private boolean filterShow = true;
    /**
     * When false, it hides the help view after every other rule in setupViewForSearchMode has run.
     */
    private boolean showSearchHelpView = true;
    /**
     * Starts true, so the first afterTextChanged after construction notifies no one. Every call
     * sets it to false, even when no listener is set.
     */
    private boolean ignoreTextChanged = true;

    private OnTransactionsSearchViewCellListener mOnTransactionsSearchViewCellListener;

    /**
     * startSoftKeyboard schedules this on a background executor thread rather than the UI thread,
     * so code placed here must not touch views directly.
     */
    private Runnable adjustResizeKbr = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * Marks every double tap as handled.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
    }

    /**
     * txtSearch_TextChanged receives the trimmed text. onSearchStateChanged fires when editing
     * starts or is cancelled, before the animations finish.
     */
    public interface OnTransactionsSearchViewCellListener{
        void onSearchStateChanged(TransactionsSearchViewCell cell);
        void onTopBarSort(TransactionsSearchViewCell cell);
        void onTopBarFilter(TransactionsSearchViewCell cell);
        void txtSearch_TextChanged(TransactionsSearchViewCell cell, String searchString);
        void keyboardWillAppear(TransactionsSearchViewCell cell);
        void keyboardDidDisappear(TransactionsSearchViewCell cell);
    }

    /**
     * Both this constructor and the next only call super, so no child views are inflated and every
     * view field stays null. The other methods need the (Context, ViewGroup) constructor.
     */
    public TransactionsSearchViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TransactionsSearchViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private RelativeLayout parentView;

    /**
     * The context must be an Activity, because it is cast to reach the window. The layout is
     * inflated against parent for its layout params but not attached there; it is added to this
     * view instead.
     */
    public TransactionsSearchViewCell(Context context, ViewGroup parent) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.cell_search, parent, false);
        this.addView(rootView);

        btnCancel = (Button)rootView.findViewById(R.id.btnCancel);
        // Cancel stays hidden and unclickable until txtSearchStartedEditing reveals it.
        btnCancel.setVisibility(INVISIBLE);
        btnCancel.setOnClickListener(this);
        btnCancel.setClickable(false);

        parentView = (RelativeLayout)rootView.findViewById(R.id.parentView);

        imgBackgroundTxtSearch = this.findViewById(R.id.imgBackgroundTxtSearch);

        ((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        txtSearch = (EditText)rootView.findViewById(R.id.txtSearch);
        // Makes the keyboard's action key send DONE, which the editor action listener below turns
        // into a keyboard close.
        txtSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
        txtSearch.setFocusable(true);
        txtSearch.addTextChangedListener(this);
        txtSearch.setOnTouchListener(this);
        txtSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(keyboardIsVisible && event.getKeyCode() == KeyEvent.KEYCODE_ENTER )
                {
                    txtSearchCloseKeyboard();
                }

                // Returning false lets the key event still reach the EditText.
                return false;
            }
        });

        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    txtSearchCloseKeyboard();
                }
                return false;
            }

        });

        btnSort = rootView.findViewById(R.id.btnSort);
        btnSort.setOnClickListener(this);

        btnFilters = rootView.findViewById(R.id.btnFilters);
        btnFilters.setOnClickListener(this);

        gestureDetector = new GestureDetector(getContext(), new GestureListener());

        // Skips loading the custom font when the view is drawn in the layout editor.
        if (!this.isInEditMode())
        {
            GraphicsHelper.applyCustomFont(getContext(), this);
        }
    }

    /**
     * Call this after setSortShow and setFilterShow. It only hides buttons and never shows them
     * again. A 12 dp margin takes over the space each hidden button left. It ends by running
     * setupViewForSearchMode with ignoreSearchString false, which hides the help view.
     */
    public void setupView() {

        RelativeLayout.LayoutParams imgBackgroundTxtSearchParams = (RelativeLayout.LayoutParams) imgBackgroundTxtSearch.getLayoutParams();
        RelativeLayout.LayoutParams btnCancelParams = (RelativeLayout.LayoutParams) btnCancel.getLayoutParams();

        if(!sortShow){
            btnSort.setVisibility(GONE);
            imgBackgroundTxtSearchParams.leftMargin = (int)GraphicsHelper.pxFromDp(getContext(), 12);
        }

        if(!filterShow) {
            btnFilters.setVisibility(GONE);
            imgBackgroundTxtSearchParams.rightMargin = (int)GraphicsHelper.pxFromDp(getContext(), 12);
            btnCancelParams.rightMargin = (int)GraphicsHelper.pxFromDp(getContext(), 12);
            btnCancel.setVisibility(INVISIBLE);
        }

        imgBackgroundTxtSearch.setLayoutParams(imgBackgroundTxtSearchParams);
        btnCancel.setLayoutParams(btnCancelParams);

        setupViewForSearchMode("", false);
    }

    public void setMayChangeSoftInputModeFlags(
            boolean mayChangeSoftInputModeFlags) {
        this.mayChangeSoftInputModeFlags = mayChangeSoftInputModeFlags;
    }

    public void setSearchFocus() {
        txtSearch.requestFocus();
    }

    public boolean isKeyboardVisible() {
        return keyboardIsVisible;
    }

    // Shows the search help view only while searching with an empty query.
    private void setupViewForSearchMode(String newString,
                                        boolean ignoreSearchString) {
        if (searchHelpView == null)
            return;

        // With ignoreSearchString true, the text decides: "" shows the help view and "abc" hides
        // it. With false, the view is always hidden.
        if (ignoreSearchString)
            if (newString.length() == 0) {
                searchHelpView.setVisibility(View.VISIBLE);
            } else
                searchHelpView.setVisibility(View.INVISIBLE);
        else {
            searchHelpView.setVisibility(View.INVISIBLE);
        }

        if (!showSearchHelpView) {
            searchHelpView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The text is trimmed before it is used. For example, "  rent " is reported as "rent", and
     * text made only of spaces is reported as "", which shows the help view.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (mOnTransactionsSearchViewCellListener != null) {
            if (!ignoreTextChanged) {
                mOnTransactionsSearchViewCellListener.txtSearch_TextChanged(
                        this, s.toString().trim());
                setupViewForSearchMode(s.toString().trim(), true);
            }
        }
        ignoreTextChanged = false;
    }

    @Override
    public void onClick(View v) {
        // Clearing the text fires afterTextChanged with "", so the listener sees an empty search
        // before the forced cancel runs.
        if (v == btnCancel) {
            txtSearch.setText("");
            txtSearchCancelSearchAndCloseKeyboard(true);
        } else if (v == txtSearch) {
            if (!keyboardIsVisible) {
                txtSearchStartedEditing();
            } else {
                startSoftKeyboard();
            }
        } else if (v == btnSort) {
            mOnTransactionsSearchViewCellListener.onTopBarSort(this);
        } else if (v == btnFilters) {
            mOnTransactionsSearchViewCellListener.onTopBarFilter(this);
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (getContext() != null) {
            if (keyboardIsVisible && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            }

            if (keyboardIsVisible && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP) {
                // This call sets keyboardIsVisible false, so the Back checks below no longer match
                // for this event. The Enter key-up event itself is passed on to super.
                txtSearchCloseKeyboard();
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN && keyboardIsVisible) {
                return true;
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_UP && keyboardIsVisible) {
                txtSearchCancelSearchAndCloseKeyboard(true);
                return true;
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only on ACTION_UP and returns false so the EditText still handles the touch, for
        // example placing the cursor. A visible cancel button means editing mode is still on, so
        // in that case only the keyboard is reopened.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!keyboardIsVisible && btnCancel.getVisibility() != View.VISIBLE) {
                txtSearchStartedEditing();
            } else {
                startSoftKeyboard();
            }
        }
        return false;
    }

    private void txtSearchStartedEditing() {

        // The flags are set before the animations start, so a second touch during the animations
        // takes the startSoftKeyboard branch.
        searchHasFocus = true;
        keyboardIsVisible = true;
        txtSearch.setCursorVisible(keyboardIsVisible);

        Animation fadeIn = new AlphaAnimation(0, 1);
        // Cancel starts fading in 100 ms after filters start fading out.
        fadeIn.setStartOffset(100);
        fadeIn.setDuration(250);
        fadeIn.setFillAfter(true);
        btnCancel.startAnimation(fadeIn);

        GraphicsHelper el = new GraphicsHelper();
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(250);
        fadeOut.setFillAfter(true);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setClickable(true);
                // Blocks closing and non-forced cancelling until this 250 ms fade ends.
                isAnimating = true;

                if (mOnTransactionsSearchViewCellListener != null) {
                    mOnTransactionsSearchViewCellListener
                            .keyboardWillAppear(TransactionsSearchViewCell.this);
                    // The help view is refreshed only when a listener is set.
                    setupViewForSearchMode(getTxtSearch().getText().toString(), true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
                keyboardIsVisible = true;
            }
        });
        btnFilters.startAnimation(fadeOut);

        // Animates sort's width between 44 dp and 1 over 250 ms. The cancel path passes these two
        // sizes in the reverse order.
        GraphicsHelper.ExpandWidthAnimation widthAnimation = el.new ExpandWidthAnimation(
                btnSort, (int) GraphicsHelper.pxFromDp(getContext(), 44), 1, 250);
        btnSort.startAnimation(widthAnimation);

        startSoftKeyboard();

        if (mOnTransactionsSearchViewCellListener != null) {
            mOnTransactionsSearchViewCellListener
                    .onSearchStateChanged(TransactionsSearchViewCell.this);
        }
    }

    /**
     * Makes a new single-thread executor on each call. shutdown still lets the already scheduled
     * 15-second task run, because delayed tasks run after shutdown by default.
     */
    public void startSoftKeyboard() {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.schedule(adjustResizeKbr, 15, TimeUnit.SECONDS);
        executor.shutdown();

        InputMethodManager mgr = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(txtSearch, 0);

        // One second after the keyboard is requested, this sets keyboardIsVisible to true again
        // and takes focus back to the field.
        txtSearch.postDelayed(new Runnable() {

            @Override
            public void run() {
                keyboardIsVisible = true;
                txtSearch.requestFocus();
                txtSearch.requestFocusFromTouch();
            }
        }, 1000);
    }

    /**
     * Hides only the keyboard. Cancel stays visible and sort stays collapsed, so a later touch on
     * the field goes to startSoftKeyboard through onTouch.
     */
    public void txtSearchCloseKeyboard() {
        if (!isAnimating && keyboardIsVisible) {

            searchHasFocus = false;
            keyboardIsVisible = false;

            if (mayChangeSoftInputModeFlags) {
                ((Activity) getContext())
                        .getWindow()
                        .setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
            InputMethodManager mgr = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

            // Moves focus off the text field.
            btnCancel.requestFocusFromTouch();

        }
    }

    public void txtSearchCancelSearchAndCloseKeyboard(boolean force) {
        // Because && binds tighter than ||, force true skips both the isAnimating check and the
        // keyboardIsVisible check.
        if (!isAnimating && keyboardIsVisible || force) {

            searchHasFocus = false;

            if (!txtSearch.getText().toString().equals("")) {
                // Clearing the text fires afterTextChanged, which reports "" to the listener.
                txtSearch.setText("");
            }

            if (searchHelpView != null) {
                searchHelpView.setVisibility(View.INVISIBLE);
            }

            // Posted so the keyboard is hidden after the current event has been handled.
            txtSearch.post(new Runnable() {

                @Override
                public void run() {
                    if (mayChangeSoftInputModeFlags) {
                        ((Activity) getContext())
                                .getWindow()
                                .setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    }
                    InputMethodManager inputManager = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
                }
            });

            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(150);
            fadeOut.setFillAfter(true);
            btnCancel.startAnimation(fadeOut);

            GraphicsHelper el = new GraphicsHelper();

            Animation widthAnimation = el.new ExpandWidthAnimation(btnSort, 1,
                    (int) GraphicsHelper.pxFromDp(getContext(), 44), 250);
            // keyboardIsVisible becomes false only when this animation ends, so for 250 ms the
            // cell still counts as editing.
            widthAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    btnCancel.setVisibility(View.INVISIBLE);
                    btnCancel.setClickable(false);
                    btnCancel.requestFocusFromTouch();
                    isAnimating = false;
                    keyboardIsVisible = false;

                    txtSearch.setCursorVisible(keyboardIsVisible);
                    if (mOnTransactionsSearchViewCellListener != null) {
                        mOnTransactionsSearchViewCellListener
                                .keyboardDidDisappear(TransactionsSearchViewCell.this);
                        // Passing ignoreSearchString false here hides the help view, but only when
                        // a listener is set.
                        setupViewForSearchMode("", false);
                    }
                }
            });
            btnSort.startAnimation(widthAnimation);

            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(250);
            fadeIn.setFillAfter(true);
            btnFilters.startAnimation(fadeIn);

            if (mOnTransactionsSearchViewCellListener != null) {
                mOnTransactionsSearchViewCellListener
                        .onSearchStateChanged(TransactionsSearchViewCell.this);
            }
        }
    }

    /**
     * The bar is the measured width minus 24 dp; while editing it also loses 6 dp and the cancel
     * button's width. For example, at 1 px per dp with a 360 px width and a 60 px cancel: 360 - 24
     * = 336, then 336 - 6 - 60 = 270.
     */
    public void recomputeSearchCellSize() {
        int viewWidth = getMeasuredWidth() - (int) GraphicsHelper.pxFromDp(getContext(), 24);

        if (isKeyboardVisible()) {
            viewWidth = viewWidth - (int) GraphicsHelper.pxFromDp(getContext(), 6)
                    - btnCancel.getMeasuredWidth();
        }
        imgBackgroundTxtSearch.getLayoutParams().width = viewWidth;
        imgBackgroundTxtSearch.requestLayout();

        // Repeats the calculation 500 ms later with fresh measurements, because measured widths
        // may still be zero or out of date before layout.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                int viewWidth = getMeasuredWidth()
                        - (int) GraphicsHelper.pxFromDp(getContext(), 24);

                if (isKeyboardVisible()) {
                    viewWidth = viewWidth - (int) GraphicsHelper.pxFromDp(getContext(), 6)
                            - btnCancel.getMeasuredWidth();
                }
                imgBackgroundTxtSearch.getLayoutParams().width = viewWidth;
                imgBackgroundTxtSearch.requestLayout();
            }
        }, 500);
    }

    public void setOnTransactionsSearchViewCellListener(OnTransactionsSearchViewCellListener listener) {
        mOnTransactionsSearchViewCellListener = listener;
    }

    public View getBtnSort() {
        return btnSort;
    }

    public EditText getTxtSearch() {
        return txtSearch;
    }

    public View getBtnFilter() {
        return btnFilters;
    }

    public void setSearchHelpView(View searchHelpView) {
        this.searchHelpView = searchHelpView;
    }

    /**
     * Fires afterTextChanged, so the listener is told the new trimmed text unless this is the
     * first change. It does not enter editing mode.
     */
    public void setSearchString(String search) {
        txtSearch.setText(search);
    }

    public void setFilterShow(boolean filterShow) {
        this.filterShow = filterShow;
    }

    public void setSortShow(boolean sortShow) {
        this.sortShow = sortShow;
    }

    public void setShowSearchHelpView(boolean show) {
        this.showSearchHelpView = show;
    }

    /**
     * True from the moment editing starts until the keyboard closes or the search is cancelled.
     */
    public boolean searchHasFocus() {
        return searchHasFocus;
    }

    public void setFlatStyleBackground(int color) {
        parentView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.form_control_container_end));
    }

    public void setBackground(boolean isAll) {
    }
}
