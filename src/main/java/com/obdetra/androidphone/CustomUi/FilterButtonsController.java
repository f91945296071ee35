/*
 * Drives three status buttons as a cumulative filter: Cleared alone, Cleared plus Pending, or all
 * three, with the tapped button setting the level. A press updates the selection in
 * applyFilterLogic and restyles the segments. The selection is then turned into a status bitmask,
 * saved in the MW_PREFFS shared preferences and handed to the listener. initialize restores the
 * buttons from a saved mask without saving it or notifying anyone. The buttons are passed in
 * through the constructor and are not added as children of this layout.
 */
package com.obdetra.androidphone.CustomUi;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

public final class FilterButtonsController extends RelativeLayout {

    /**
     * Preference key under which onCheckedChanged saves the mask.
     */
    public static final String TR_TBL_FILTER_STATUS = "tr_tbl_filter_status";


    private TextView btnCleared;

    private TextView btnPending;

    private TextView btnScheduled;

    private TransactionFilterStatusListener transactionFilterStatusListener;

    public interface TransactionFilterStatusListener {
        void onFilterStatusChanged(final int transactionFilterFlag);
    }


    /**
     * allViews must hold the Cleared, Pending and Scheduled views at indices 0, 1 and 2. A shorter
     * array throws ArrayIndexOutOfBoundsException, and a view that is not a TextView throws
     * ClassCastException.
     */
    public FilterButtonsController(Context context, View[] allViews) {
        super(context);

        this.btnCleared = (TextView) allViews[0];
        this.btnPending = (TextView) allViews[1];
        this.btnScheduled = (TextView) allViews[2];

        btnCleared.setOnClickListener(view -> onCheckedChanged(view, view.isSelected()));
        btnPending.setOnClickListener(view -> onCheckedChanged(view, view.isSelected()));
        btnScheduled.setOnClickListener(view -> onCheckedChanged(view, view.isSelected()));
    }


    /**
     * Selection is cumulative by position: tapping Pending leaves Cleared and Pending on and
     * Scheduled off even if Pending was already on, and no tap can deselect every button.
     */
    private void applyFilterLogic(View buttonView, boolean isChecked) {
        if (buttonView == btnCleared) {
            btnCleared.setSelected(true);
            btnPending.setSelected(false);
            btnScheduled.setSelected(false);
        } else if (buttonView == btnPending) {
            btnCleared.setSelected(true);
            btnPending.setSelected(true);
            btnScheduled.setSelected(false);
        } else if (buttonView == btnScheduled) {
            btnCleared.setSelected(true);
            btnPending.setSelected(true);
            btnScheduled.setSelected(true);
        }
    }

    void onCheckedChanged(View buttonView, boolean isChecked) {
        // Acts only when the view reports itself pressed, so calls made without a real touch are
        // ignored.
        if (!buttonView.isPressed()) {
            return;
        }

        applyFilterLogic(buttonView, isChecked);

        // Styling must follow the selection change, because each segment's shape depends on its
        // neighbours' states.
        setupRegularAccountOptionsFont();

        final int transactionFilterStatusMask = getTransactionFilterStatusMask();
        // apply() writes in the background; the listener receives the mask without waiting for the
        // write to finish.
        getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).edit()
                .putInt(TR_TBL_FILTER_STATUS, transactionFilterStatusMask).apply();

        if (transactionFilterStatusListener != null) {
            transactionFilterStatusListener.onFilterStatusChanged(transactionFilterStatusMask);
        }
    }

    /* Mask bits: 2 = cleared, 1 = pending, 4 = scheduled */
    private void setDisplayMode(int setFilterType) {
        // Each button follows its own bit, so unlike taps this can show any combination, including
        // none.
        if ((setFilterType & Transaction.TransactionStatusEnum.TransactionStatusCleared) != 0) {
            btnCleared.setSelected(true);
        } else {
            btnCleared.setSelected(false);
        }

        if ((setFilterType & Transaction.TransactionStatusEnum.TransactionStatusPending) != 0) {
            btnPending.setSelected(true);
        } else {
            btnPending.setSelected(false);
        }

        if ((setFilterType & Transaction.TransactionStatusEnum.TransactionStatusForecasted) != 0) {
            btnScheduled.setSelected(true);
        } else {
            btnScheduled.setSelected(false);
        }

        setupRegularAccountOptionsFont();
    }

    /**
     * Picks each selected button's background from which neighbours are also selected, so adjacent
     * selections join into one segmented shape. For example, with Cleared and Pending on, Cleared
     * gets the left piece, Pending the right piece, and Scheduled stays transparent.
     */
    private void setupRegularAccountOptionsFont() {
        if (btnCleared.isSelected()) {
            btnCleared.setTextColor(getResources().getColor(R.color.white));
            if (btnPending.isSelected()) {
                btnCleared.setBackgroundResource(R.drawable.bgd_segmented_left_selected);
            } else {
                btnCleared.setBackgroundResource(R.drawable.bgd_segmented_single_selected);
            }
        } else {
            btnCleared.setTextColor(getResources().getColor(R.color.white_opac_50));
            btnCleared.setBackgroundColor(Color.TRANSPARENT);
        }

        if (btnPending.isSelected()) {
            btnPending.setTextColor(getResources().getColor(R.color.white));

            if (btnCleared.isSelected() && btnScheduled.isSelected()) {
                btnPending.setBackgroundResource(R.drawable.bgd_segmented_center_selected);
            } else if (btnCleared.isSelected()) {
                btnPending.setBackgroundResource(R.drawable.bgd_segmented_right_selected);
            } else if (btnScheduled.isSelected()) {
                btnPending.setBackgroundResource(R.drawable.bgd_segmented_left_selected);
            } else {
                btnPending.setBackgroundResource(R.drawable.bgd_segmented_single_selected);
            }
        } else {
            btnPending.setTextColor(getResources().getColor(R.color.white_opac_50));
            btnPending.setBackgroundColor(Color.TRANSPARENT);
        }

        if (btnScheduled.isSelected()) {
            btnScheduled.setTextColor(getResources().getColor(R.color.white));
            if (btnPending.isSelected()) {
                btnScheduled.setBackgroundResource(R.drawable.bgd_segmented_right_selected);
            } else {
                btnScheduled.setBackgroundResource(R.drawable.bgd_segmented_single_selected);
            }
        } else {
            btnScheduled.setTextColor(getResources().getColor(R.color.white_opac_50));
            btnScheduled.setBackgroundColor(Color.TRANSPARENT);
        }
    }


    /**
     * ORs together one status bit per selected button; with nothing selected the result is 0.
     */
    public int getTransactionFilterStatusMask() {
        int filterType = 0;

        if (btnCleared.isSelected()) {
            filterType = filterType | Transaction.TransactionStatusEnum.TransactionStatusCleared;
        }
        if (btnPending.isSelected()) {
            filterType = filterType | Transaction.TransactionStatusEnum.TransactionStatusPending;
        }
        if (btnScheduled.isSelected()) {
            filterType = filterType | Transaction.TransactionStatusEnum.TransactionStatusForecasted;
        }
        return filterType;
    }

    public void initialize(int transactionFilterStatus) {
        /* scheduled implies pending and cleared, pending implies cleared */
        if ((transactionFilterStatus & Transaction.TransactionStatusEnum.TransactionStatusForecasted) != 0) {
            // The Forecasted bit takes priority over Pending, and a mask with Pending but not
            // Forecasted becomes TransactionStatusAll. A Cleared-only or zero mask passes through
            // unchanged.
            transactionFilterStatus = 7;
        } else if ((transactionFilterStatus & Transaction.TransactionStatusEnum.TransactionStatusPending) != 0) {
            transactionFilterStatus = Transaction.TransactionStatusEnum.TransactionStatusAll;
        }

        setDisplayMode(transactionFilterStatus);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        btnCleared.setEnabled(enabled);
        btnPending.setEnabled(enabled);
        btnScheduled.setEnabled(enabled);

        // Disabled buttons are dimmed to 75% opacity and stop taking clicks.
        btnCleared.setAlpha((float) (enabled ? 1.0 : 0.75));
        btnPending.setAlpha((float) (enabled ? 1.0 : 0.75));
        btnScheduled.setAlpha((float) (!enabled ? 0.75 : 1.0));
    }


    /**
     * Only one listener is kept: a new one replaces the old, and null stops notifications.
     */
    public void setTransactionFilterStatusListener(TransactionFilterStatusListener transactionFilterStatusListener) {
        this.transactionFilterStatusListener = transactionFilterStatusListener;
    }
}
