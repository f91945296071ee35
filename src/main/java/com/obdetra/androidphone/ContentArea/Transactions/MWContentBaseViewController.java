/*
 * Builds a transaction list screen as a RelativeLayout: a list at the back, a vertical header
 * container on top that slides out of view as the list scrolls down and back as it scrolls up, a
 * bottom bar, a floating action button and a search help view. Callers configure it through the
 * chainable setters and then call setupView, which needs listHeaderViews and tblTransactions set.
 * Search cells among the headers report keyboard, text, filter and sort events here. Filter and
 * sort choices made in a PopupWindow are passed to the OnMWContentBaseViewListener through its
 * onActivityResult, together with keyboard, search and button events.
 */
package com.obdetra.androidphone.ContentArea.Transactions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.ContentArea.Accounts.Filters.TransactionsSortSelectorViewActivity;
import com.obdetra.androidphone.ContentArea.Accounts.Filters.TransactionsSortSelectorViewController;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.ObjectTables.TransactionFilterPopup.TransactionsFilterSelectView;
import com.obdetra.androidphone.ObjectTables.TransactionFilterPopup.TransactionsFilterSelectViewActivity;
import com.obdetra.androidphone.ObjectTables.TransactionsSearchViewCell;
import com.obdetra.androidphone.services.MWRatingsReminderVC;
import com.brivivik.androidphone_free.R;

import java.util.List;

public class MWContentBaseViewController extends RelativeLayout implements View.OnClickListener, MWBottomBarView.OnMWBottomBarViewListener,
        TransactionsSearchViewCell.OnTransactionsSearchViewCellListener,
        TransactionsFilterSelectView.OnTransactionsFilterSelectViewListener,
        TransactionsSortSelectorViewController.OnTransactionsSortSelectorViewControllerListener {
    /**
     * Adapter whose callbacks do nothing or return null, except onActivityResult, which subclasses
     * must implement. A subclass whose screen lets the filter or sort popup open must override the
     * matching bundle getter, because showFilterPopup and showSortPopup call getExtras on the
     * returned intent.
     */
    public static abstract class AbstractContentBaseViewListener implements OnMWContentBaseViewListener {
        @Override
        public Intent getTopBarFilterBundle(MWContentBaseViewController ctrl) {
            return null;
        }

        @Override
        public Intent getTopBarSortBundle(MWContentBaseViewController ctrl) {
            return null;
        }

        @Override
        public void onKeyboardWillAppear(MWContentBaseViewController viewController) {

        }

        @Override
        public void onKeyboardDidDisappear(MWContentBaseViewController viewController) {

        }

        @Override
        @Deprecated
        public ViewGroup getViewParent(MWContentBaseViewController viewController) {
            return null;
        }

        @Override
        public abstract void onActivityResult(MWContentBaseViewController viewController, int requestCode, int resultCode, Intent data);

        @Override
        @Deprecated
        public void onMWBottomBarButtonClicked(MWContentBaseViewController viewController, MWBottomBarView.MWBottomBarView_Action action) {

        }

        @Override
        public void onSearchStateChanged(MWContentBaseViewController viewController) {

        }
    }

    public static interface OnMWContentBaseViewListener {
        /**
         * returns an intent whose extras configure the filter popup
         */
        public Intent getTopBarFilterBundle(MWContentBaseViewController viewController);

        /**
         * returns an intent whose extras configure the sort popup
         */
        public Intent getTopBarSortBundle(MWContentBaseViewController viewController);

        /**
         * called when the search field's keyboard is about to appear
         */
        public void onKeyboardWillAppear(MWContentBaseViewController viewController);

        /**
         * called after the search field's keyboard has disappeared
         */
        public void onKeyboardDidDisappear(MWContentBaseViewController viewController);

        /**
         * This class does not call getViewParent.
         */
        @Deprecated
        public ViewGroup getViewParent(MWContentBaseViewController viewController);

        /**
         * delivers the results of the filter and sort popups, analog to Activity.onActivityResult
         */
        public void onActivityResult(MWContentBaseViewController viewController, int requestCode, int resultCode, Intent data);

        /**
         * you will receive this event when the user taps on the "+" button or on the info panel
         */
        @Deprecated
        public void onMWBottomBarButtonClicked(MWContentBaseViewController viewController, MWBottomBarView.MWBottomBarView_Action action);

        /**
         * called when the search cell reports a change of its search state
         */
        public void onSearchStateChanged(MWContentBaseViewController viewController);

    }

    /**
     * setupView inserts it at child index 0, so it is drawn beneath the headers, bottom bar and
     * button. The scroll listener, setupView and txtSearch_TextChanged use it without a null
     * check.
     */
    private TransactionsListViewController tblTransactions;
    /**
     * Added to containerHeaders in list order by setupView; must be set before setupView runs.
     */
    private List<View> listHeaderViews;
    private OnMWContentBaseViewListener mOnMWContentBaseViewListener;
    /**
     * Created and hidden in setupView, and hidden again in keyboardWillAppear; this class itself
     * never makes it visible.
     */
    private FloatingActionButton btnShowTransactionOptions;
    private LinearLayout containerHeaders;
    /**
     * Handed to bottomBar.setViewInfoPanel only inside setupView, so setting it afterwards does
     * not reach the bar.
     */
    private View viewInfoPanel;
    private MWBottomBarView bottomBar;
    /**
     * Header height in pixels, derived from dp in setupView or updateHeadersHeightDp. It bounds
     * how far the headers slide and sets the list placeholder's height.
     */
    private int containerHeadersMaxHeight;
    protected MWRatingsReminderVC ratingsReminder;
    /**
     * Its height is kept equal to containerHeadersMaxHeight, so the first real rows start below
     * the floating headers instead of under them.
     */
    private View headerHolder;
    private View helpInlineView;
    private View searchHelpView;
    /**
     * Holds the filter or sort popup shown most recently; each showPopup call replaces the
     * reference.
     */
    private PopupWindow pwCopyPasteFunctionality;


    public MWContentBaseViewController(Context context) {
        super(context);

        commonInit();
    }

    public MWContentBaseViewController(Context context, AttributeSet attrs) {
        super(context, attrs);

        commonInit();
    }

    public MWContentBaseViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        commonInit();
    }

    /**
     * Default header height in dp; setListHeaders overrides it before setupView converts it to
     * pixels.
     */
    private int dpHeightForHeaders = 88;
    /**
     * When false, setupViewForSearchMode ends with the search help hidden, whatever the search
     * text.
     */
    private boolean showSearchHelpView = true;
    /**
     * True between keyboardWillAppear and keyboardDidDisappear; while it is true, the scroll
     * listener leaves the headers where they are.
     */
    private boolean isKeyboardVisible = false;

    private void commonInit() {
        // The container starts invisible. The scroll listener shows it whenever delta is not
        // positive and the list is not judged to be scrolling down, which already holds on its
        // first callback.
        containerHeaders = new LinearLayout(getContext());
        containerHeaders.setOrientation(LinearLayout.VERTICAL);
        containerHeaders.setVisibility(View.INVISIBLE);

        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot false takes layout params from this parent without adding the views.
        // setupView adds only searchHelpView; helpInlineView is exposed through its getter.
        helpInlineView = mInflater.inflate(R.layout.component_help_inline, this, false);
        searchHelpView = mInflater.inflate(R.layout.component_help_search, this, false);
    }

    /**
     * When false, setupView and keyboardDidDisappear leave the bottom bar hidden.
     */
    private boolean showBottomBar = true;
    private AbsListView.OnScrollListener tblScrollListener = new AbsListView.OnScrollListener() {
        // Top of the list's first child at the previous callback; delta below is previousY minus
        // the current top.
        private int previousY = 0;
        // Vertical offset of the header container in pixels, held between
        // -containerHeadersMaxHeight (fully hidden) and 0 (fully shown).
        private int marginTop = 0;

        // A move of 1px or less between callbacks does not change the direction flag.
        private static final int MAX_SCROLL_DIFF = 1;

        boolean isScrollingDown = false;
        private int oldFirstVisibleItem = -1;
        private int oldTop = -1;
        private boolean previousIsScrollingDown = false;
        // Pixels scrolled while the direction flag has not flipped; it resets to 0 on a flip.
        private int continousDirectionScrollHeight = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Skips while the keyboard is up, and when the adapter holds only header rows, so the
            // headers stay put during search and over an empty list.
            if (isKeyboardVisible == true || (tblTransactions.getAdapter().getCount() - tblTransactions.getHeaderViewsCount()) == 0) {
                return;
            }

            // Direction is judged only while the same item stays first, by comparing child 0's top
            // between calls. For example, oldTop -10 and top -25 differ by 15 > 1, so content
            // moved up and isScrollingDown becomes true.
            if (firstVisibleItem == oldFirstVisibleItem) {
                previousIsScrollingDown = isScrollingDown;

                int top = view.getChildAt(0).getTop();

                if (top > oldTop && Math.abs(top - oldTop) > MAX_SCROLL_DIFF) {
                    isScrollingDown = false;
                } else if (top < oldTop && Math.abs(top - oldTop) > MAX_SCROLL_DIFF) {
                    isScrollingDown = true;
                }

                oldTop = top;
            } else {
                // firstVisibleItem changed
                View v = view.getChildAt(0);
                // When the first visible item changes, only a new baseline is recorded; both
                // direction flags keep their previous values.
                if (v != null) {
                    this.oldFirstVisibleItem = firstVisibleItem;
                    this.oldTop = v.getTop();
                }
            }

            View firstChild = tblTransactions.getChildAt(0);
            if (firstChild == null) {
                return;
            }

            int top = firstChild.getTop();

            // For example, previousY 0 and top -30 give delta 30: content moved up by 30px.
            int delta = previousY - top;

            // While the flags agree, the run keeps growing by |delta|; a change of direction
            // starts it again from 0.
            if (previousIsScrollingDown == isScrollingDown) {
                continousDirectionScrollHeight += Math.abs(delta);
            } else {
                continousDirectionScrollHeight = 0;
            }

            // Positive delta while scrolling down pulls the headers up. With a 264px max,
            // marginTop -250 and delta 30 give -280, which exceeds the max, so the headers are
            // hidden and marginTop is clamped to -264.
            if (delta > 0) {
                if (isScrollingDown) {
                    marginTop -= delta;
                    if (Math.abs(marginTop) > containerHeadersMaxHeight) {
                        containerHeaders.setVisibility(INVISIBLE);

                        marginTop = -containerHeadersMaxHeight;
                    }
                }
            } else {
                // Zero or negative delta while not scrolling down shows the headers and slides
                // them back. For example, marginTop -100 and delta -40 give -60; the result is
                // capped at 0.
                if (!isScrollingDown) {
                    containerHeaders.setVisibility(VISIBLE);
                    marginTop += Math.abs(delta);
                    if (marginTop > 0) {
                        marginTop = 0;
                    }
                }
            }

            // getDimension returns pixels. Once a run in one direction passes that height, the
            // ratings reminder is hidden.
            if (ratingsReminder != null && continousDirectionScrollHeight > MWContentBaseViewController.this.getResources().getDimension(R.dimen.heightComponentForm)) {
                ratingsReminder.hide();
            }

            // Positions the container directly rather than through layout params, with its top
            // edge at marginTop.
            containerHeaders.layout(0, marginTop, containerHeaders.getMeasuredWidth(), containerHeaders.getMeasuredHeight());
            previousY = top;
        }
    };

    private void showFilterPopup(TransactionsSearchViewCell cell) {
        // Opens only when a listener is set. The listener's filter intent supplies the extras that
        // configure the view, and the 264dp popup drops down from the cell's filter button.
        if (mOnMWContentBaseViewListener != null) {
            TransactionsFilterSelectView tv = new TransactionsFilterSelectView(getContext());
            tv.setOnTransactionsFilterSelectViewListener(this);
            tv.setBundle(mOnMWContentBaseViewListener.getTopBarFilterBundle(this).getExtras());

            showPopup(cell, tv, cell.getBtnFilter(), R.style.PopupWindowAnimationRight, 264);
        }
    }

    private void showSortPopup(TransactionsSearchViewCell cell) {
        // Like showFilterPopup, but uses the listener's sort intent and a 235dp popup anchored to
        // the cell's sort button.
        if (mOnMWContentBaseViewListener != null) {
            TransactionsSortSelectorViewController tv = new TransactionsSortSelectorViewController(getContext());
            tv.setOnTransactionsSortSelectorViewControllerListener(this);
            tv.setBundle(mOnMWContentBaseViewListener.getTopBarSortBundle(this).getExtras());

            showPopup(cell, tv, cell.getBtnSort(), R.style.PopupWindowAnimationLeft, 235);
        }
    }

    /* GETTERS. SETTERS */
    public MWBottomBarView getBottomBar() {
        return bottomBar;
    }

    public View getBtnShowTransactionOptions() {
        return btnShowTransactionOptions;
    }

    public LinearLayout getContainerHeaders() {
        return containerHeaders;
    }

    public View getHelpInlineView() {
        return helpInlineView;
    }

    public MWRatingsReminderVC getRatingsReminder() {
        return ratingsReminder;
    }

    public TransactionsListViewController getTable() {
        return tblTransactions;
    }

    @Override
    public void keyboardDidDisappear(TransactionsSearchViewCell cell) {
        // Restores only the bottom bar, and only if showBottomBar allows it; the button hidden in
        // keyboardWillAppear stays hidden.
        isKeyboardVisible = false;
        if (showBottomBar) {
            bottomBar.setVisibility(View.VISIBLE);
        }
        if (mOnMWContentBaseViewListener != null) {
            mOnMWContentBaseViewListener.onKeyboardDidDisappear(this);
        }

        // An empty string with false leaves the search help hidden and the list visible.
        setupViewForSearchMode("", false);
    }

    @Override
    public void keyboardWillAppear(TransactionsSearchViewCell cell) {
        isKeyboardVisible = true;

        // The bar and button are hidden while the keyboard is up.
        bottomBar.setVisibility(View.GONE);
        btnShowTransactionOptions.setVisibility(View.GONE);

        if (mOnMWContentBaseViewListener != null) {
            mOnMWContentBaseViewListener.onKeyboardWillAppear(this);
        }

        // Passes the field's current text, so an empty field shows the help and hides the list.
        setupViewForSearchMode(cell.getTxtSearch().getText().toString(), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards to the table only; popup results go to the listener's own onActivityResult
        // instead.
        tblTransactions.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Only the floating button is handled here; its tap reaches the listener as AddNewEntity
        // through the deprecated bar callback.
        if (v == btnShowTransactionOptions) {
            if (mOnMWContentBaseViewListener != null) {
                mOnMWContentBaseViewListener.onMWBottomBarButtonClicked(this, MWBottomBarView.MWBottomBarView_Action.AddNewEntity);
            }
        }
    }

    @Override
    public void onFilterActionIntercepted(TransactionsFilterSelectView view, Bundle bundle) {
        // Closes the popup before reporting. The listener is used without a null check; a filter
        // popup opens only while a listener is set.
        if (pwCopyPasteFunctionality != null)
            pwCopyPasteFunctionality.dismiss();

        Intent i = new Intent();
        i.putExtras(bundle);

        // Delivers the chosen filter extras as a successful result under the filter request code.
        mOnMWContentBaseViewListener.onActivityResult(this, TransactionsFilterSelectViewActivity.ACTIVITY_RESULT_OBJECT_TABLES_FILTERS, Activity.RESULT_OK, i);
    }

    @Override
    public void onMWBottomBarButtonClicked(MWBottomBarView.MWBottomBarView_Action action) {
        if (mOnMWContentBaseViewListener != null) {
            // Relays bar events such as InfoPanelClick, adding this controller as the source.
            mOnMWContentBaseViewListener.onMWBottomBarButtonClicked(this, action);
        }
    }

    @Override
    public void onSearchStateChanged(TransactionsSearchViewCell cell) {
        if (mOnMWContentBaseViewListener != null) {
            mOnMWContentBaseViewListener.onSearchStateChanged(this);
        }
    }

    @Override
    public void onTopBarFilter(TransactionsSearchViewCell cell) {
        showFilterPopup(cell);
    }

    @Override
    public void onTopBarSort(TransactionsSearchViewCell cell) {
        showSortPopup(cell);
    }

    public MWContentBaseViewController setHelpInlineViewString(String text) {
        // The label lives inside helpInlineView; the method returns this so calls can be chained.
        TextView lbl = (TextView) helpInlineView.findViewById(R.id.lblHelpInlineText);
        lbl.setText(text);

        return this;
    }

    public MWContentBaseViewController setListHeaders(List<View> list, int dp) {
        // Only a reference is kept; the views and dp height take effect when setupView runs.
        listHeaderViews = list;

        this.dpHeightForHeaders = dp;
        return this;
    }

    public void setOnMWContentBaseViewListener(OnMWContentBaseViewListener mOnMWContentBaseViewListener) {
        this.mOnMWContentBaseViewListener = mOnMWContentBaseViewListener;
    }

    public MWContentBaseViewController setRatingsReminder(MWRatingsReminderVC rr) {
        ratingsReminder = rr;

        return this;
    }

    public MWContentBaseViewController setShowBottomBar(boolean input) {
        this.showBottomBar = input;
        return this;
    }

    public MWContentBaseViewController setTable(TransactionsListViewController table, View holder) {
        this.tblTransactions = table;
        // The holder receives AbsListView.LayoutParams in setupView and updateHeadersHeightDp, so
        // it must sit inside the list, for example as a header row.
        this.headerHolder = holder;

        return this;
    }

    public MWContentBaseViewController setViewInfoPanel(View v) {
        viewInfoPanel = v;
        return this;
    }

    /**
     * Builds the child views from the configured fields and returns this; call it after the
     * setters.
     */
    public MWContentBaseViewController setupView() {
        containerHeaders.removeAllViews();

        for (View view : listHeaderViews) {
            containerHeaders.addView(view);

            // Search cells among the headers report keyboard, text, filter and sort events to this
            // controller.
            if (view instanceof TransactionsSearchViewCell) {
                ((TransactionsSearchViewCell) view).setOnTransactionsSearchViewCellListener(this);
            }
        }

        if (tblTransactions != null) {
            // The pixel height both limits header sliding and sizes the list placeholder.
            containerHeadersMaxHeight = (int) GraphicsHelper.pxFromDp(getContext(), dpHeightForHeaders);

            // the list's header placeholder reserves the space covered by the floating headers
            headerHolder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, containerHeadersMaxHeight));
        }

        // The id lets the search help view be placed BELOW the headers.
        containerHeaders.setId(R.id.containerHeaders);
        addView(containerHeaders, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        btnShowTransactionOptions = new FloatingActionButton(getContext());
        // This id is the anchor for the search help ABOVE rule and for the bottom bar panel's
        // LEFT_OF rule.
        btnShowTransactionOptions.setId(R.id.btnShowTransactionOptions);

        btnShowTransactionOptions.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.APP_COLOR_MW3_LIGHT_BLUE)));
        btnShowTransactionOptions.setRippleColor(getResources().getColor(R.color.fab_endColor));
        btnShowTransactionOptions.setClickable(true);
        btnShowTransactionOptions.setImageResource(R.drawable.ic_add_white);
        btnShowTransactionOptions.setOnClickListener(this);

        LayoutParams lpShowTrOptions = new LayoutParams((int) getResources().getDimension(R.dimen.fabTransactions_size),
                (int) getResources().getDimension(R.dimen.fabTransactions_size));
        lpShowTrOptions.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpShowTrOptions.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpShowTrOptions.bottomMargin = (int) getResources().getDimension(R.dimen.fabTransactions_marginBottom);
        lpShowTrOptions.rightMargin = (int) getResources().getDimension(R.dimen.fabTransactions_marginRight);

        addView(btnShowTransactionOptions, lpShowTrOptions);
        // The button is added to the tree but starts hidden.
        btnShowTransactionOptions.setVisibility(View.GONE);

        bottomBar = new MWBottomBarView(getContext());
        bottomBar.setId(R.id.viewBottom);
        bottomBar.setOnMWBottomBarViewListener(this);

        // If viewInfoPanel is null, the bar keeps its inflated panel and logs an error.
        bottomBar.setViewInfoPanel(viewInfoPanel);

        LayoutParams lpBottom = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(bottomBar, lpBottom);

        if (!showBottomBar) {
            bottomBar.setVisibility(View.GONE);
        }

        // Fills the space between the header container and the floating button;
        // setupViewForSearchMode controls when it shows.
        LayoutParams lpSearchHelp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lpSearchHelp.addRule(RelativeLayout.BELOW, R.id.containerHeaders);
        lpSearchHelp.addRule(RelativeLayout.ABOVE, R.id.btnShowTransactionOptions);

        addView(searchHelpView, lpSearchHelp);
        searchHelpView.setVisibility(View.INVISIBLE);

        // Header sliding is driven by this listener from here on.
        tblTransactions.setOnScrollListener(tblScrollListener);

        LayoutParams lpList = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Index 0 puts the list first in drawing order, so every overlay added before it is drawn
        // on top.
        addView(tblTransactions, 0, lpList);

        return this;
    }

    /**
     * With isVisible true and empty text, the help shows and the list hides; with text, the list
     * shows and the help hides. With isVisible false, the list shows and the help hides. When
     * showSearchHelpView is false and the text is empty, the list stays hidden with no help
     * visible.
     */
    public void setupViewForSearchMode(String searchStr, boolean isVisible) {
        if (isVisible == true) {
            if (searchStr.length() == 0) {
                searchHelpView.setVisibility(View.VISIBLE);

                if (tblTransactions != null) {
                    tblTransactions.setVisibility(View.INVISIBLE);
                }
            } else {
                searchHelpView.setVisibility(View.INVISIBLE);

                if (tblTransactions != null) {
                    tblTransactions.setVisibility(View.VISIBLE);
                }
            }
        } else {
            searchHelpView.setVisibility(View.INVISIBLE);

            if (tblTransactions != null) {
                tblTransactions.setVisibility(View.VISIBLE);
            }
        }

        if (showSearchHelpView == false) {
            searchHelpView.setVisibility(View.INVISIBLE);
        }
    }

    public PopupWindow showPopup(TransactionsSearchViewCell parentCell, View v, final View btnPopup, int animationStyle, int heightDp) {
        Context context = getContext();

        // Returns null without a context. The cast below requires the context to be an Activity,
        // whose background level is dimmed to .75 while the popup is open.
        if (context == null) {
            return null;
        }

        GraphicsHelper.setBackGroundLevel((Activity) getContext(), .75f);
        pwCopyPasteFunctionality = new PopupWindow(context);

        pwCopyPasteFunctionality.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent_background));

        pwCopyPasteFunctionality.setTouchable(true);
        pwCopyPasteFunctionality.setFocusable(true);
        pwCopyPasteFunctionality.setOutsideTouchable(true);
        // On dismiss, the background level is restored to 1.0.
        pwCopyPasteFunctionality.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                pwCopyPasteFunctionality.dismiss();

                GraphicsHelper.setBackGroundLevel((Activity) getContext(), 1.0f);
            }
        });

        pwCopyPasteFunctionality.setWidth((int) GraphicsHelper.pxFromDp(getContext(), 270));
        pwCopyPasteFunctionality.setHeight((int) GraphicsHelper.pxFromDp(getContext(), heightDp));
        // This later call overrides the earlier setOutsideTouchable(true).
        pwCopyPasteFunctionality.setOutsideTouchable(false);

        pwCopyPasteFunctionality.setContentView(v);

        pwCopyPasteFunctionality.setAnimationStyle(animationStyle);

        // Drops down below btnPopup with no offset, 270dp wide and heightDp tall.
        pwCopyPasteFunctionality.showAsDropDown(btnPopup, 0, 0);
        return pwCopyPasteFunctionality;
    }

    public void showRatingsReminderIfNecessary() {
        if (ratingsReminder != null) {
            ratingsReminder.showIfNecessary();
        }
    }

    public void showSearchHelpView(boolean showSearchHelpView) {
        this.showSearchHelpView = showSearchHelpView;
    }

    @Override
    public void sortFieldNameDidSelected(TransactionsSortSelectorViewController transactionsSortSelectorViewController, String sortFieldName) {
        // Selecting a field closes the popup, while sortOrderDidSelected leaves it open. Both read
        // sortAsc and sortField from the controller rather than from the parameters.
        if (pwCopyPasteFunctionality != null)
            pwCopyPasteFunctionality.dismiss();

        Intent i = new Intent();
        i.putExtra("sortAsc", transactionsSortSelectorViewController.getSortAsc());
        i.putExtra("sortField", transactionsSortSelectorViewController.getSortFieldName());

        // Sent under the sort request code, so the listener can tell it apart from filter results.
        mOnMWContentBaseViewListener.onActivityResult(this, TransactionsSortSelectorViewActivity.ACTIVITY_RESULT_OBJECT_TABLES_SORT, Activity.RESULT_OK, i);
    }

    @Override
    public void sortOrderDidSelected(TransactionsSortSelectorViewController transactionsSortSelectorViewController, boolean sortAsc) {
        Intent i = new Intent();
        i.putExtra("sortAsc", transactionsSortSelectorViewController.getSortAsc());
        i.putExtra("sortField", transactionsSortSelectorViewController.getSortFieldName());

        mOnMWContentBaseViewListener.onActivityResult(this, TransactionsSortSelectorViewActivity.ACTIVITY_RESULT_OBJECT_TABLES_SORT, Activity.RESULT_OK, i);
    }

    @Override
    public void txtSearch_TextChanged(TransactionsSearchViewCell cell, String searchStr) {
        // Sets the help and list visibility from the field's text, then hands the search string to
        // the table and rebuilds its rows.
        setupViewForSearchMode(cell.getTxtSearch().getText().toString(), true);

        tblTransactions.setSearchString(searchStr);
        tblTransactions.updateTransactionsArray();
    }

    public void updateCreateButtonForOnlineAccount() {
        // Only the button icon changes; the tap still reaches the listener as AddNewEntity.
        btnShowTransactionOptions.setImageResource(R.drawable.btn_refresh);
    }

    public void updateCreateButtonForRegularAccount() {
        btnShowTransactionOptions.setImageResource(R.drawable.autocomplete_on_01_pressed);
    }

    public void updateHeadersHeightDp(int dp) {
        // Same conversion as setupView, for changing the header height later; headerHolder must
        // already be set.
        containerHeadersMaxHeight = (int) GraphicsHelper.pxFromDp(getContext(), dp);

        // the list's header placeholder reserves the space covered by the floating headers
        headerHolder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, containerHeadersMaxHeight));
    }
}
