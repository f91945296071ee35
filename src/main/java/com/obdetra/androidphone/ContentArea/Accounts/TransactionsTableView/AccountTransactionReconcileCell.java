/*
 * Shows a reconcile bar inside a transaction list that can grow to full height or collapse to a
 * one-pixel hidden strip. commonInit inflates the layout once and picks the starting size from the
 * application's reconcile mode. toggleCellSize chooses maximizeCell or minimizeCell from
 * isMaximized, and each of those runs a height animation whose listener keeps isAnimating and
 * isMaximized in step with what is on screen. Taps on the options icon are passed to a listener,
 * if one is set.
 */
package com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.brivivik.androidphone_free.R;

public class AccountTransactionReconcileCell extends RelativeLayout {
    /**
     * Expanded height in dp; maximizeCell and minimizeCell convert it to pixels with
     * GraphicsHelper.pxFromDp before animating.
     */
    private static final int MAX_HEIGHT = 60;
    /**
     * Set by an animation's start callback and cleared by its end callback; toggleCellSize ignores
     * calls while it is true, so a second toggle during an animation has no effect.
     */
    private boolean isAnimating = false;
    /**
     * Changes only when an animation ends or through setIsMaximized, so while an animation runs it
     * still holds the state from before the animation.
     */
    private boolean isMaximized = false;
    private OnReconcileCelOptionsListener mOnReconcileCelOptionsListener;
    private RelativeLayout parentView;

    public interface OnReconcileCelOptionsListener {
        void tapShowReconcileOptions();
    }

    public AccountTransactionReconcileCell(Context context) {
        super(context);
        commonInit();
    }

    public AccountTransactionReconcileCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public AccountTransactionReconcileCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    private void commonInit() {
        // The bar is inflated with attachToRoot false and then added explicitly, so its root
        // becomes a child of this layout; the string is the value of
        // Context.LAYOUT_INFLATER_SERVICE.
        View transactionCellV2 = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.cell_reconcile_bar, this, false);
        setClickable(true);

        addView(transactionCellV2);
        transactionCellV2.setClickable(true);

        // Looked up only after addView, so the id must exist in cell_reconcile_bar; the collapse
        // step below and both animations depend on this view.
        parentView = (RelativeLayout) findViewById(R.id.parentView);
        ((ImageView) transactionCellV2.findViewById(R.id.showOptions)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; a tap with none set does nothing.
                if (AccountTransactionReconcileCell.this.mOnReconcileCelOptionsListener != null) {
                    AccountTransactionReconcileCell.this.mOnReconcileCelOptionsListener.tapShowReconcileOptions();
                }
            }
        });
        // The starting state follows the app-wide reconcile mode: expanded when it is on,
        // otherwise collapsed to height 1 and hidden, the same end state that minimizeCell leaves.
        if (((AppDelegate) getContext().getApplicationContext()).isInReconcileMode()) {
            this.isMaximized = true;
        } else {
            ViewGroup.LayoutParams params = this.parentView.getLayoutParams();
            params.height = 1;
            this.parentView.requestLayout();
            this.parentView.setVisibility(View.INVISIBLE);
            this.isMaximized = false;
        }
        // Skipped in the layout editor preview, where isInEditMode returns true.
        if (!isInEditMode()) {
            GraphicsHelper.applyCustomFont(getContext(), this);
        }
    }

    private void maximizeCell() {
        GraphicsHelper graphicsHelper = new GraphicsHelper();

        // Grows parentView from 0 to MAX_HEIGHT in pixels; the listener makes the bar visible as
        // soon as the animation starts.
        Animation expandHeightAnimation = graphicsHelper.new ExpandHeightAnimation(this.parentView, 0, (int) GraphicsHelper.pxFromDp(getContext(), (float) MAX_HEIGHT), 250);
        expandHeightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                AccountTransactionReconcileCell.this.parentView.setVisibility(View.VISIBLE);
                AccountTransactionReconcileCell.this.isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AccountTransactionReconcileCell.this.isAnimating = false;
                AccountTransactionReconcileCell accountTransactionReconcileCell = AccountTransactionReconcileCell.this;
                // isMaximized becomes true only here, after the full height has been reached.
                accountTransactionReconcileCell.isMaximized = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.parentView.startAnimation(expandHeightAnimation);
    }

    private void minimizeCell() {
        GraphicsHelper graphicsHelper = new GraphicsHelper();

        // Shrinks from MAX_HEIGHT in pixels down to 1, the collapsed height set in commonInit; the
        // bar stays visible while it shrinks and is hidden when the animation ends.
        Animation shrinkHeightAnimation = graphicsHelper.new ExpandHeightAnimation(this.parentView, (int) GraphicsHelper.pxFromDp(getContext(), (float) MAX_HEIGHT), 1, 250);
        shrinkHeightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                AccountTransactionReconcileCell.this.parentView.setVisibility(View.VISIBLE);
                AccountTransactionReconcileCell.this.isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AccountTransactionReconcileCell.this.isAnimating = false;
                AccountTransactionReconcileCell.this.isMaximized = false;
                AccountTransactionReconcileCell.this.parentView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.parentView.startAnimation(shrinkHeightAnimation);
    }

    public boolean isMaximized() {
        return this.isMaximized;
    }

    /**
     * Changes only the flag, not the bar's height or visibility; the next toggleCellSize uses it
     * to pick the direction.
     */
    public void setIsMaximized(boolean isMaximized) {
        this.isMaximized = isMaximized;
    }

    public void setOnReconcileCelOptionsListener(OnReconcileCelOptionsListener onReconcileCelOptionsListener) {
        this.mOnReconcileCelOptionsListener = onReconcileCelOptionsListener;
    }

    /**
     * Collapses the bar when it is expanded and expands it when collapsed; calls made while
     * isAnimating is true are dropped, not queued.
     */
    public void toggleCellSize() {
        if (!this.isAnimating) {
            if (isMaximized()) {
                minimizeCell();
            } else {
                maximizeCell();
            }
        }
    }
}
