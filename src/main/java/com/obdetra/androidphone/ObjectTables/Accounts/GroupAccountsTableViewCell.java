/*
 * Draws one account-group row in the accounts list. The constructor inflates cell_group_account,
 * keeps references to its child views, hides the edit controls and routes their clicks to onClick.
 * setGroup binds a group, setting its name, a coloured balance built by getBalanceString, the
 * transactions button's visibility, and the card margins, which depend on whether the group is
 * empty or collapsed. Call setIndexPath and setOnEditActionListener before the user can click. A
 * delete reports the stored index, and clicks are dropped while no listener is set. setIsEditState
 * shows or hides the drag handle and the delete control.
 */
package com.obdetra.androidphone.ObjectTables.Accounts;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnEditActionListener;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

public class GroupAccountsTableViewCell extends RelativeLayout implements View.OnClickListener {
    /**
     * Adds a callback for opening a group's transactions to the edit-action callbacks.
     */
    public interface GroupAccountTableViewCellListener extends OnEditActionListener {
        void showAccountGroupTransactions(AccountGroup ag);
    }

    private CardView contentCard;
    private View parentView;

    private ImageView btnViewTransactions;

    private TextView txtGroupName;
    private TextView txtGroupBalance;

    private View drag_handle;
    private View click_remove;

    /**
     * Tracks what the edit controls currently show, so setIsEditState can skip work when nothing
     * changes.
     */
    private boolean isEditState = false;
    private GroupAccountTableViewCellListener mOnEditActionListener;

    private AccountGroup group;
    /**
     * The row position sent back with a delete; it stays 0 until setIndexPath is called.
     */
    private int indexPath;

    public GroupAccountsTableViewCell(Context context, ViewGroup container) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without attaching so it gets the container's layout params, then
        // added as a child of this cell instead of the container.
        View view = inflater.inflate(R.layout.cell_group_account, container, false);

        addView(view);

        parentView = view.findViewById(R.id.parentView);
        contentCard = (CardView) view.findViewById(R.id.contentCard);

        click_remove = view.findViewById(R.id.click_remove);
        // The edit controls start hidden to match isEditState = false. Otherwise
        // setIsEditState(false) would return early and leave them showing.
        click_remove.setVisibility(View.GONE);
        click_remove.setOnClickListener(this);

        drag_handle = view.findViewById(R.id.drag_handle);
        drag_handle.setVisibility(View.GONE);

        btnViewTransactions = (ImageView) view.findViewById(R.id.btnViewTransactions);
        // Tints the transactions icon grey.
        GraphicsHelper.filledImageFrom(btnViewTransactions, getResources().getColor(R.color.grey85) );
        btnViewTransactions.setOnClickListener(this);

        txtGroupName = (TextView) view.findViewById(R.id.txtGroupName);
        txtGroupBalance = (TextView) view.findViewById(R.id.txtGroupBalance);
    }

    public void presentMinifiedUI() {
    }

    public AccountGroup getAccountGroup() {
        return group;
    }

    public SpannableString getBalanceString(AccountGroup ag) {
        // The balance is the net worth of the group's accounts in the group's currency, formatted
        // for the sidebar with the AED adjustment applied.
        Double totalBalance = ObdeTraManager.sharedManager().calculateNetWorthWithAccounts(ag.getAccounts(), ag.getGroupCurrency());
        SpannableString txtSummaryString = NumberFormatHelper.formatAmountWithCurrencyFixForAED(NumberFormatHelper.formatSideBarBalance(totalBalance, ag.getGroupCurrency()), ag.getGroupCurrency());

        // The colour span covers the whole string: red when the helper reports a negative amount,
        // green for every other amount.
        if (NumberFormatHelper.isCurrencyNumberNegative(totalBalance, ag.getGroupCurrency()))
            txtSummaryString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.red_negative_value)), 0,
                    txtSummaryString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        else
            txtSummaryString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.green_positive_value)), 0,
                    txtSummaryString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return txtSummaryString;
    }

    @Override
    public void onClick(View v) {
        if (v == click_remove) {
            if (mOnEditActionListener != null) {
                // A delete sends the stored index and not the group, so the index must match the
                // row's current position.
                mOnEditActionListener.commitEdit(OnEditActionListener.TableViewCellEditStyle.TableViewCellEditingStyleDelete, indexPath);
            }
        } else if (v == btnViewTransactions) {
            if (mOnEditActionListener != null) {
                // Passes the group last given to setGroup; it is null if the button is clicked
                // before setGroup runs.
                mOnEditActionListener.showAccountGroupTransactions(group);
            }
        }
    }

    public void setGroup(AccountGroup ag, boolean presentMinifiedUI) {
        group = ag;

        txtGroupName.setText(ag.getName());
        txtGroupBalance.setText(getBalanceString(ag));

        // Minified rows hide the transactions button.
        if (presentMinifiedUI) {
            this.setIsShowAccounts(true);
            btnViewTransactions.setVisibility(GONE);
        } else {
            this.setIsShowAccounts(!ag.getIsCollapsed());
            btnViewTransactions.setVisibility(VISIBLE);
        }

        // Empty or collapsed groups get 5/3/5/5 dp margins (left, top, right, bottom); expanded
        // groups get a bottom of -8 dp. At density 2.0 that is -16 px, pulling the following rows
        // up under the card. The int cast truncates, so 5 dp at density 1.5 gives 7.5, which
        // becomes 7 px.
        if (ag.getAccounts().size() == 0 || ag.getIsCollapsed()) {
            // The existing layout params are changed in place, so nothing is re-applied until
            // requestLayout runs.
            ViewGroup.MarginLayoutParams margin = ((ViewGroup.MarginLayoutParams) contentCard.getLayoutParams());
            margin.setMargins(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
            contentCard.requestLayout();
        } else {
            ViewGroup.MarginLayoutParams margin = ((ViewGroup.MarginLayoutParams) contentCard.getLayoutParams());
            margin.setMargins(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -8, getResources().getDisplayMetrics()));
            contentCard.requestLayout();
        }
    }


    public void setIndexPath(int ip) {
        indexPath = ip;
    }

    public void setIsEditState(boolean isEdit) {
        // Returns early when the state is unchanged, which avoids resetting visibility on every
        // bind.
        if (isEditState == isEdit)
            return;
        isEditState = isEdit;
        if (isEdit) {
            drag_handle.setVisibility(VISIBLE);
            click_remove.setVisibility(VISIBLE);
        } else {
            drag_handle.setVisibility(GONE);
            click_remove.setVisibility(GONE);
        }
    }

    public void setIsShowAccounts(boolean isShow) {
    }

    public void setOnEditActionListener(GroupAccountTableViewCellListener oeal) {
        mOnEditActionListener = oeal;
    }
}
