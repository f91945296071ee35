/*
 * Drives the scheduled-transactions screen: a three-page pager (the overdue list or an empty-state
 * tick view, a searchable list of all scheduled transactions, and a calendar) kept in step with a
 * tab bar, plus a header label that totals upcoming expenses for a chosen time period. Two list
 * controllers report back through two instances of one listener class. That class stores the
 * tapped item in selectedTransaction and routes execute, skip, edit, delete and duplicate to an
 * actions helper or to the transaction editor activity. The inherited isPerformingTask flag blocks
 * repeated taps while a dialog or activity is opening. initView must build every page view before
 * the pager adapter is set, and change notifications are observed only between onViewCreated and
 * onDestroyView.
 */
package com.obdetra.androidphone.ContentArea.Scheduled;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.AppSettingsCategoriesFragment;
import com.obdetra.androidphone.ContentArea.Scheduled.Calendar.CalendarContainerView;
import com.obdetra.androidphone.ContentArea.Scheduled.STScrollViewController.ScheduledTransactionsListViewController;
import com.obdetra.androidphone.ContentArea.Scheduled.STScrollViewController.ScheduledTransactionsListViewController.OnScheduledTransactionsListViewControllerListener;
import com.obdetra.androidphone.ContentArea.Transactions.MWBottomBarView;
import com.obdetra.androidphone.ContentArea.Transactions.MWContentBaseViewController;
import com.obdetra.androidphone.CreateEdit.Transactions.General.ScheduledTransactions.ScheduledTransactionsBaseVC;
import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.CircularImageView;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.TextViewAutoShrinkable;
import com.obdetra.androidphone.CustomUi.CustomViewPager;
import com.obdetra.androidphone.CustomUi.Helpers.ComponentHelper;
import com.obdetra.androidphone.CustomUi.TabLayoutUtils;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.ObjectTables.TransactionsSearchViewCell;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.UserGravatar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One instance receives action-sheet button callbacks, view clicks, tab changes and manager
 * notifications, so each callback tells its sources apart by comparing identities against the
 * stored fields.
 */
public class ScheduledTransactionsFragment extends MainScreenFragment implements ActionSheetLikeViewButtons.OnActionSheetListener,
        DialogInterface.OnClickListener, View.OnClickListener, TabLayout.OnTabSelectedListener, NotificationObserver
{
    /**
     * Answers the content container's requests for filter and sort setup and for its parent view,
     * and passes on its keyboard, bottom-bar and activity-result events.
     */
    private class MWContentBaseViewListener implements MWContentBaseViewController.OnMWContentBaseViewListener
    {
        @Override
        public Intent getTopBarFilterBundle(MWContentBaseViewController controller)
        {
            // The filter screen is told to hide its period and status filters and show the refunds
            // toggle. The main list's current type mask is passed so the screen opens with the
            // filter already in force.
            Intent data = new Intent();
            data.putExtra("lblTitle", getContext().getResources().getString(R.string.LBL_FILTERS));
            data.putExtra("toggleRefundsButtonVisibility", "true");
            data.putExtra("hideSegmentedBarButtons", true);
            data.putExtra("hidePeriodFilter", true);
            data.putExtra("hideStatusFilter", true);

            data.putExtra("transactionType", listScheduledTransactions.getTransactionFilterTypeMask());

            return data;
        }

        @Override
        public Intent getTopBarSortBundle(MWContentBaseViewController controller)
        {
            Intent data = new Intent();

            AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();

            // A stored sort attribute of "executeDate" is handed to the sort screen under the
            // field name "firstWaitingExecuteDate". Any other stored attribute is passed through
            // unchanged, and the sort direction comes from the main list.
            if (appSettings.getScheduledTransactionsHistorySortAttr().equals("executeDate"))
                data.putExtra("sortField", "firstWaitingExecuteDate");
            else
                data.putExtra("sortField", appSettings.getScheduledTransactionsHistorySortAttr());

            data.putExtra("sortAsc", listScheduledTransactions.isAscending());
            data.putExtra("lblTitle", getContext().getResources().getString(R.string.LBL_SORT));

            return data;
        }

        @Override
        public ViewGroup getViewParent(MWContentBaseViewController controller)
        {
            // Dereferences getView(), so this only works while the fragment's view exists.
            return (ViewGroup) ScheduledTransactionsFragment.this.getView().findViewById(com.brivivik.androidphone_free.R.id.viewParent);
        }

        @Override
        public void onActivityResult(MWContentBaseViewController controller, int requestCode, int resultCode, Intent data)
        {
            // Results come back through the fragment, whose onActivityResult hands them on to
            // containerTransactions.
            ScheduledTransactionsFragment.this.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onKeyboardDidDisappear(MWContentBaseViewController controller)
        {
            // Hiding the keyboard takes the main list out of search mode; onKeyboardWillAppear
            // puts it back in.
            listScheduledTransactions.setIsSearchMode(false);
        }

        @Override
        public void onKeyboardWillAppear(MWContentBaseViewController controller)
        {
            listScheduledTransactions.setIsSearchMode(true);
        }

        @Override
        public void onMWBottomBarButtonClicked(MWContentBaseViewController controller, MWBottomBarView.MWBottomBarView_Action action)
        {
            // Only the add-entity action is handled here; every other bottom-bar action is
            // ignored.
            if (action == MWBottomBarView.MWBottomBarView_Action.AddNewEntity)
            {
                tapNewTransaction();
            }
        }

        @Override
        public void onSearchStateChanged(MWContentBaseViewController controller)
        {

        }
    }

    /**
     * One class serves both the main list and the overdue list. Most handlers ignore the
     * controller argument, but searchResultChanged uses it to decide how the pager reacts.
     */
    private class ScheduledTransactionsListViewControllerListener implements OnScheduledTransactionsListViewControllerListener
    {

        public void didSelectTransaction(ScheduledTransactionsListViewController controller, ScheduledTransactionHandler transaction)
        {
            selectedTransaction = transaction;
        }

        @Override
        public Date getCalendarViewControllerDateToShow()
        {
            // The calendar date is today with its time part stripped, the same anchor both lists
            // receive when they are built.
            return DateHelper.timelessDateFromDate(new Date());
        }

        @Override
        public void scheduledScrollViewControllerDidStartSearch(ScheduledTransactionsListViewController controller)
        {
            // The spinner shown when a search starts is hidden again in searchResultChanged.
            transactionSearchActivityIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public void searchResultChanged(ScheduledTransactionsListViewController controller, List<ScheduledTransactionHandler> transactions, boolean searchStatusChanged, boolean ended)
        {
            transactionSearchActivityIndicator.setVisibility(View.INVISIBLE);
            // Overdue results rebuild the pager. Because getItemPosition returns POSITION_NONE,
            // notifyDataSetChanged recreates page 0 and it picks the tick view or the overdue list
            // from isEmpty. Main-list results pass their count to updateTabs, which locks the
            // pager on page 1 when the count is 0.
            if (controller == listScheduledTransactionsOverdue)
                viewPager.getAdapter().notifyDataSetChanged();
            else
                updateTabs(transactions.size());
        }

        @Override
        public void wantDeleteTransaction(ScheduledTransactionsListViewController controller, ScheduledTransactionHandler transaction)
        {
            selectedTransaction = transaction;
            tapDeleteTransaction();
        }

        @Override
        public void wantDuplicateTransaction(ScheduledTransactionsListViewController controller, ScheduledTransactionHandler transaction)
        {
            selectedTransaction = transaction;
            doDuplicateTransaction();
        }

        @Override
        public void wantEditTransaction(ScheduledTransactionsListViewController controller, ScheduledTransactionHandler transaction)
        {
            selectedTransaction = transaction;

            tapEditTransaction();
        }

        @Override
        public void wantExecuteTransaction(ScheduledTransactionsListViewController controller, ScheduledTransactionHandler transaction)
        {
            // Unlike the other actions, execute does not update selectedTransaction; the
            // transaction goes straight to the actions helper.
            new MWBillsViewControllerActions(getContext(), transaction).doExecuteScheduledTransaction();
        }

        @Override
        public void wantSkipTransaction(ScheduledTransactionsListViewController controller, ScheduledTransactionHandler transaction)
        {
            selectedTransaction = transaction;
            tapSkipTransaction();
        }

        public void wantViewOptions(ScheduledTransactionsListViewController controller, ScheduledTransactionHandler transaction, int option)
        {
            // The sheet's button order must match the index checks in
            // onActionSheetClickedButtonAtIndex: 0 execute, 1 skip, 2 edit, 3 delete, 4 duplicate.
            // selectedTransaction is set first so those callbacks act on this item.
            isCellOptionsDialogDisplayed = true;
            selectedTransaction = transaction;
            actionSheetCellOptions = new ActionSheetLikeViewButtons(getContext());

            actionSheetCellOptions.setButtonTitles(new int[]{R.string.BTN_EXECUTE, R.string.BTN_SKIP_SCHEDULED_TRANSACTION, R.string.BTN_EDIT, R.string.BTN_DELETE, R.string.BTN_DUPLICATE});
            actionSheetCellOptions.setCancelButtonTitle(R.string.BTN_CANCEL);
            actionSheetCellOptions.setOnActionSheetListener(ScheduledTransactionsFragment.this);
            actionSheetCellOptions.setTag("CUSTOM");

            String amount;
            // An amount within 0.00001 of zero shows the not-available label. Any other amount is
            // formatted for its transaction type and followed by the currency sign looked up from
            // the currency code.
            if (Math.abs(transaction.getAmount().doubleValue()) > 0.00001)
            {
                amount = String.format("%s %s", NumberFormatHelper.formatScheduledTransactionCellAmount(transaction.getAmount(), transaction.getCurrencyName(), transaction.transactionType()),
                        ObdeTraManager.sharedManager().getSignFromCurrencyCode(transaction.getCurrencyName()));
            }
            else
            {
                amount = getResources().getString(com.brivivik.androidphone_free.R.string.LBL_NA);
            }

            // The title joins description and amount text as "description (amount)", with the
            // action sheet as the dialog's body.
            final Dialog dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setTitle(String.format("%s (%s)", transaction.getDesc(), amount))
                    .setView(actionSheetCellOptions)
                    .show();

            // The dialog can close by a button, by cancel or by back. Any of these clears the
            // options flag and releases the isPerformingTask guard, so the screen never stays
            // blocked.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    isCellOptionsDialogDisplayed = false;
                    isPerformingTask = false;
                    dialog.dismiss();
                }
            });
        }
    }

    private ImageView avatarBorder;
    private CircularImageView btnSettings;
    private RelativeLayout containerTitle;
    private FloatingActionButton btnAdd;
    private RelativeLayout containerSearch;
    private TextViewAutoShrinkable lblTitle;
    private TextViewAutoShrinkable lblThisMonth;
    private CustomViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Content container for page 1, holding the search header, the main list and the inline help
     * view.
     */
    private MWContentBaseViewController containerTransactions;
    private ProgressBar transactionSearchActivityIndicator;

    private CalendarContainerView calendarContainerView;

    /**
     * Main list of scheduled transactions, anchored to today; its search results decide whether
     * the tabs are enabled.
     */
    private ScheduledTransactionsListViewController listScheduledTransactions;
    /**
     * Overdue list built with showOverdue set; when it is empty, page 0 shows a tick-mark view
     * instead.
     */
    private ScheduledTransactionsListViewController listScheduledTransactionsOverdue;

    private TransactionsSearchViewCell searchCell;

    private LinearLayout topSheet;
    private View searchHelpView;

    /**
     * Dialog opened by tapPeriodLabel. It is also the dialog dismissed in both action-sheet
     * callbacks.
     */
    private AlertDialog dialog;
    private ActionSheetLikeViewButtons actionSheetTimePeriod;
    private ActionSheetLikeViewButtons actionSheetCellOptions;
    private AlertDialog scheduledWaitToExecuteAlertView;

    private AlertDialog skipLastTransactionAlertView;
    private AlertDialog skipTransactionAlertView;
    private AlertDialog featureTransactionExecuteAlertView;
    private AlertDialog deleteTransactionAlertView;

    private boolean isNewTransactionDialogDisplayed = false;
    private boolean isDeleteTransactionDialogDisplayed = false;
    private boolean isSkipLastTransactionDialogDisplayed = false;
    private boolean isSkipTransactionDialogDisplayed = false;
    private boolean isExecuteFeatureStDialogDisplayed = false;
    private boolean isCellOptionsDialogDisplayed = false;

    /**
     * Selected period: 0 to 7 from the period sheet, persisted in app settings by setTimePeriod.
     * The value 9 makes updateBalanceLabel return a prompt text instead of a total.
     */
    private int timePeriod;

    private ScheduledTransactionHandler featureTransactionToExecute;

    /**
     * Transaction most recently tapped or chosen. The edit, skip, delete and duplicate paths and
     * the option-sheet callbacks all read it.
     */
    private ScheduledTransactionHandler selectedTransaction;

    private MWContentBaseViewListener mMWContentBaseViewListener = new MWContentBaseViewListener();
    /**
     * Listener for the main list. onActionSheetClickedButtonAtIndex also calls it directly to run
     * the chosen option.
     */
    private ScheduledTransactionsListViewControllerListener transactionsTableViewController = new ScheduledTransactionsListViewControllerListener();
    private ScheduledTransactionsListViewControllerListener transactionsTableViewControllerListenerOverdue = new ScheduledTransactionsListViewControllerListener();

    /**
     * True after the main list reported upcoming items; updateTabs copies it into the pager's
     * swipeable state.
     */
    private boolean enableOverduePage = false;

    /**
     * Opens the editor in scheduled mode, prefilled from an existing transaction. It first runs
     * the same free-version and 999-item checks as a new scheduled transaction.
     */
    private void convertTransactionToScheduled(Transaction transaction)
    {
        // If the activity supports free-version limits and the alert is shown (true is returned),
        // nothing is opened.
        if (getActivity() instanceof ProtectedActivity)
        {
            if (((ProtectedActivity) getActivity()).showFreeVersionLimitsAlertIfNeededForAccounts(false, false, true))
                return;
        }

        // At 999 or more scheduled handlers, a limit alert replaces the editor.
        if (ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray().size() >= 999)
        {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getActivity()).setMessage(R.string.ALERT_ST_LIMIT).setNegativeButton(R.string.BTN_OK, null).show();
            return;
        }

        Intent intent = new Intent(getActivity(), TransactionVCActivity.class);
        intent.putExtra("EXTRA_IS_SCHEDULED", true);

        intent.putExtra(ScheduledTransactionsBaseVC.EXTRA_TRANSACTION_TO_CONVERT, transaction);

        // Maps the transaction type string to an editor mode: withdraw to expense, deposit to
        // income, either side of a transfer to transfer. Any other type adds no type extra at all.
        if (transaction.getTransactionType().equals("WithdrawTransaction"))
        {
            intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);
        }
        else if (transaction.getTransactionType().equals("DepositTransaction"))
        {
            intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerIncome);
        }
        else if (transaction.getTransactionType().equals("TransferWithdrawTransaction") || transaction.getTransactionType().equals("TransferDepositTransaction"))
        {
            intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerTransfer);
        }
        startActivity(intent);
    }

    /**
     * Builds page 1: a search header above the main list inside a content container. The filter
     * button is shown and the sort button hidden, and container requests go to
     * mMWContentBaseViewListener.
     */
    private void createAllTransactionsView(Context context, View view, ViewGroup root)
    {
        containerTransactions = new MWContentBaseViewController(context);
        containerTransactions.setOnMWContentBaseViewListener(mMWContentBaseViewListener);
        containerTransactions.setHelpInlineViewString(getResources().getString(R.string.LBL_INLINE_HELP_SCHEDULED_MOBILE));

        List<View> listHeaders = new ArrayList<>();

        searchCell = new TransactionsSearchViewCell(context, containerTransactions.getContainerHeaders());
        // Search-cell events are delivered to the container rather than to this fragment.
        searchCell.setOnTransactionsSearchViewCellListener(containerTransactions);
        searchCell.setFilterShow(true);
        searchCell.setSortShow(false);
        searchCell.setupView();
        listHeaders.add(searchCell);

        View listView = new View(context);
        listScheduledTransactions = new ScheduledTransactionsListViewController(context, listView);
        listScheduledTransactions.setOnScheduledTransactionsListViewControllerListener(transactionsTableViewController);
        listScheduledTransactions.setTransactionsDateToShow(DateHelper.timelessDateFromDate(new Date()));

        // The table and header list are attached before setupView is called on the container.
        containerTransactions.setTable(listScheduledTransactions, listView);
        containerTransactions.setListHeaders(listHeaders, 66);
        containerTransactions.setupView();

        // With no scheduled handlers at all, the inline help replaces the table. The headers stay
        // visible in both cases.
        if (ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray().size() <= 0)
            showHelpView();
        else
            hideHelpView();
    }

    /**
     * Uses the same guard and 3000 ms hold as tapEditTransaction, so a duplicate, edit or option
     * tap within three seconds is dropped.
     */
    private void doDuplicateTransaction()
    {
        if (isPerformingTask)
            return;

        isPerformingTask = true;

        new MWBillsViewControllerActions(getContext(), selectedTransaction).doDuplicateTransaction();

        // The guard is cleared by a delayed runnable on the current thread's Handler rather than
        // right away.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                isPerformingTask = false;
            }
        }, 3000);
    }

    private int getTimePeriod()
    {
        return timePeriod;
    }

    /**
     * Reverse of showHelpView: table and headers shown, help hidden but still laid out (INVISIBLE,
     * not GONE).
     */
    private void hideHelpView()
    {
        containerTransactions.getHelpInlineView().setVisibility(View.INVISIBLE);
        containerTransactions.getContainerHeaders().setVisibility(View.VISIBLE);
        containerTransactions.getTable().setVisibility(View.VISIBLE);
    }

    /**
     * Binds views and builds all three pages before attaching the pager adapter, whose
     * instantiateItem reads the overdue list, containerTransactions and calendarContainerView.
     */
    private void initView(View view)
    {
        avatarBorder = (ImageView) view.findViewById(com.brivivik.androidphone_free.R.id.avatarBorder);
        btnSettings = (CircularImageView) view.findViewById(com.brivivik.androidphone_free.R.id.btnSettings);
        containerTitle = (RelativeLayout) view.findViewById(com.brivivik.androidphone_free.R.id.containerTitle);
        lblTitle = (TextViewAutoShrinkable) view.findViewById(com.brivivik.androidphone_free.R.id.lblTitle);
        lblThisMonth = (TextViewAutoShrinkable) view.findViewById(com.brivivik.androidphone_free.R.id.lblThisMonth);

        viewPager = (CustomViewPager) view.findViewById(com.brivivik.androidphone_free.R.id.viewPager);
        transactionSearchActivityIndicator = (ProgressBar) view.findViewById(com.brivivik.androidphone_free.R.id.transactionSearchActivityIndicator);

        btnAdd = (FloatingActionButton) view.findViewById(com.brivivik.androidphone_free.R.id.btnAdd);

        containerSearch = (RelativeLayout) view.findViewById(com.brivivik.androidphone_free.R.id.containerSearch);

        tabLayout = (TabLayout) view.findViewById(com.brivivik.androidphone_free.R.id.tabLayout);
        // Tab selection drives the pager through onTabSelected; the reverse link is added after
        // the adapter is set.
        tabLayout.addOnTabSelectedListener(this);

        lblThisMonth.setOnClickListener(this);
        btnAdd.setOnClickListener(this);

        setupGravatar();

        // Restores the saved period. setTimePeriod writes it back and starts the balance label
        // computation, which needs lblThisMonth bound above.
        setTimePeriod(ObdeTraManager.sharedManager().getUser().getAppSettings().getScheduledTransactionsPanel1TimePeriod());

        // The overdue list is built on a placeholder view, flagged to show overdue items and
        // anchored to today. Its results go to the overdue listener instance.
        View listViewOverdue = new View(getContext());
        listScheduledTransactionsOverdue = new ScheduledTransactionsListViewController(getContext(), listViewOverdue);
        listScheduledTransactionsOverdue.setOnScheduledTransactionsListViewControllerListener(transactionsTableViewControllerListenerOverdue);
        listScheduledTransactionsOverdue.setShowOverdue(true);
        listScheduledTransactionsOverdue.setTransactionsDateToShow(DateHelper.timelessDateFromDate(new Date()));

        calendarContainerView = new CalendarContainerView(getContext());

        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The date navigator is inflated against the calendar container without attaching it, then
        // added through addDateSelectionView.
        calendarContainerView.addDateSelectionView(vi.inflate(com.brivivik.androidphone_free.R.layout.component_calendar_date_navigator, calendarContainerView, false));

        createAllTransactionsView(getContext(), null, null);

        viewPager.setAdapter(new PagerAdapter()
        {
            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position)
            {
                // Page 0 is the overdue list or a tick-mark view when it has nothing, page 1 is
                // all transactions, and page 2 is the calendar.
                View view = null;

                switch (position)
                {
                    case 0:
                        if (listScheduledTransactionsOverdue.isEmpty())
                        {
                            view = ComponentHelper.createTickMarkView(getContext());
                        }
                        else
                        {
                            view = listScheduledTransactionsOverdue;
                        }
                        break;
                    case 1:
                        view = containerTransactions;
                        break;
                    case 2:
                        view = calendarContainerView;
                        break;
                }

                // The page view itself is added and returned as the page key, which is why
                // isViewFromObject just compares identity.
                container.addView(view, 0);

                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object)
            {
                // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages,
                // so page 0 re-checks whether the overdue list is empty.
                return POSITION_NONE;
            }

            @Override
            public int getCount()
            {
                return 3;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
            {
                return view == object;
            }
        });

        // Swipes move the tab indicator; taps on tabs move the pager in onTabSelected.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        containerTransactions.setupViewForSearchMode("", false);

        // Starts as if there were zero upcoming items: tab 1 is selected and tabs and swiping are
        // disabled. This holds until the main list reports a count through searchResultChanged.
        updateTabs(0);
    }

    /**
     * Keeps the field and the stored app setting equal, then recomputes the header label for the
     * new period.
     */
    private void setTimePeriod(int timePeriod)
    {
        this.timePeriod = timePeriod;

        ObdeTraManager.sharedManager().getUser().getAppSettings().setScheduledTransactionsPanel1TimePeriod(timePeriod);

        updateBalanceLabel();
    }

    /**
     * Shows the stored avatar, or the default drawables, straight away. If the stored image is
     * outdated, a new one is fetched and swapped in only when it is not null.
     */
    private void setupGravatar()
    {
        com.obdetra.libmoneywiz.Utils.UserGravatar gravatar = new UserGravatar();

        Bitmap icon = gravatar.avatarImage(getContext(), com.brivivik.androidphone_free.R.drawable.icon_large_transparent, com.brivivik.androidphone_free.R.drawable.avatar_anonymous);
        btnSettings.setImageBitmap(icon);

        btnSettings.setBackgroundResource(com.brivivik.androidphone_free.R.drawable.avatar_round_outline);

        if (gravatar.isAvatarImageOutdated())
        {
            gravatar.loadGravatarIcon(image -> {
                if (image != null)
                {
                    btnSettings.setImageBitmap(image);
                }
            });
        }

        // Tapping the avatar calls showSyncbitsSettings; this listener replaces any click handling
        // through onClick for this button.
        btnSettings.setOnClickListener(v -> {
            showSyncbitsSettings();
        });
    }

    /**
     * Used when no scheduled handlers exist: help shown, table hidden, headers kept.
     */
    private void showHelpView()
    {
        containerTransactions.getHelpInlineView().setVisibility(View.VISIBLE);
        containerTransactions.getContainerHeaders().setVisibility(View.VISIBLE);
        containerTransactions.getTable().setVisibility(View.INVISIBLE);
    }

    /**
     * No guard here; deleting is left entirely to the actions helper with the current
     * selectedTransaction.
     */
    private void tapDeleteTransaction()
    {
        new MWBillsViewControllerActions(getContext(), selectedTransaction).doDeleteTransaction();
    }

    /**
     * Opens the editor for selectedTransaction in scheduled mode. The mode follows the handler
     * type: deposit to income, withdraw or credit to expense, transfer to transfer. Any other type
     * adds no type extra.
     */
    private void tapEditTransaction()
    {
        if (isPerformingTask)
            return;
        else
            isPerformingTask = true;

        Intent intent = new Intent(getActivity(), TransactionVCActivity.class);
        intent.putExtra("EXTRA_IS_SCHEDULED", true);
        intent.putExtra("EXTRA_TRANSACTION_TO_EDIT", selectedTransaction);

        if (selectedTransaction.getTransactionHandlerType().equals("ScheduledDepositTransactionHandler"))
        {
            intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerIncome);
        }
        else if (selectedTransaction.getTransactionHandlerType().equals("ScheduledWithdrawTransactionHandler") || selectedTransaction.getTransactionHandlerType().equals("ScheduledCreditTransactionHandler"))
        {
            intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);
        }
        else if (selectedTransaction.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler"))
        {
            intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerTransfer);
        }

        getActivity().startActivity(intent);

        // The guard is held for 3000 ms after the activity is started, so repeated taps while the
        // editor is opening are ignored.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                isPerformingTask = false;
            }
        }, 3000);
    }

    private void tapNewTransaction()
    {
        // The free-version check returns before the guard is set, so an alert here leaves the
        // guard clear.
        if (isPerformingTask)
            return;
        else
        {
            if (getActivity() instanceof ProtectedActivity)
            {
                if (((ProtectedActivity) getActivity()).showFreeVersionLimitsAlertIfNeededForAccounts(false, false, true))
                    return;
            }

            isPerformingTask = true;
        }

        isNewTransactionDialogDisplayed = true;

        // The 999-handler limit matches convertTransactionToScheduled; at the limit only an alert
        // is shown.
        if (ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray().size() >= 999)
        {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getActivity()).setMessage(R.string.ALERT_ST_LIMIT).setNegativeButton(R.string.BTN_OK, null).show();
        }
        else
        {
            Date date = DateHelper.timelessDateFromDate(new Date());

            // midday of today
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // 43200 seconds is 12 hours, so today at 00:00 becomes today at 12:00. It is passed as
            // epoch milliseconds in EXTRA_TRANSACTION_TO_EXECUTE_DATE.
            calendar.add(Calendar.SECOND, 43200);

            Intent intent = new Intent(getActivity(), TransactionVCActivity.class);
            intent.putExtra("EXTRA_IS_SCHEDULED", true);
            intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);
            intent.putExtra("EXTRA_TRANSACTION_TO_EXECUTE_DATE", calendar.getTimeInMillis());
            getActivity().startActivity(intent);
        }

        // The guard is cleared as soon as the alert or the activity start has been issued, unlike
        // edit and duplicate, which hold it for three seconds.
        isPerformingTask = false;
    }

    /**
     * Opens a sheet of eight periods with the current one preselected. The choice comes back
     * through onActionSheetClickedButtonAtIndex, and the guard is released there or on dismissal.
     */
    private void tapPeriodLabel()
    {
        if (isPerformingTask)
            return;
        else
            isPerformingTask = true;

        actionSheetTimePeriod = new ActionSheetLikeViewButtons(getContext());

        // thisPeriod starts at 0, so a stored period outside 0 to 7, such as 9, preselects the
        // first row.
        int thisPeriod = 0;
        int[] titles = {com.brivivik.androidphone_free.R.string.THIS_WEEK, com.brivivik.androidphone_free.R.string.THIS_MONTH, com.brivivik.androidphone_free.R.string.THIS_YEAR,
                com.brivivik.androidphone_free.R.string.NEXT_WEEK, com.brivivik.androidphone_free.R.string.NEXT_MONTH, com.brivivik.androidphone_free.R.string.NEXT_3_MONTHS,
                com.brivivik.androidphone_free.R.string.NEXT_YEAR, com.brivivik.androidphone_free.R.string.LBL_OVERDUE};
        // The table maps button index to period value one-to-one;
        // onActionSheetClickedButtonAtIndex uses the same table, so title order and period numbers
        // must stay aligned.
        int[] periods = {0, 1, 2, 3, 4, 5, 6, 7};

        for (int i = 0; i < periods.length; ++i)
            if (periods[i] == getTimePeriod())
                thisPeriod = i;

        actionSheetTimePeriod.setButtonTitles(titles);
        actionSheetTimePeriod.setCancelButtonTitle(R.string.BTN_CANCEL);
        actionSheetTimePeriod.setSelectedIndex(thisPeriod);
        actionSheetTimePeriod.setOnActionSheetListener(this);
        actionSheetTimePeriod.setTag("CUSTOM");

        dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                .setTitle(R.string.LBL_FILTER_SCHEDULED_TITLE)
                .setView(actionSheetTimePeriod)
                .show();

        // Closing the sheet by any route releases the guard.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });
    }

    /**
     * Skipping is delegated to the actions helper with the current selectedTransaction, without a
     * guard.
     */
    private void tapSkipTransaction()
    {
        new MWBillsViewControllerActions(getContext(), selectedTransaction).doSkipScheduledTransaction();
    }

    /**
     * Totals the remaining withdraw occurrences in the selected period off the main thread, then
     * writes the text into lblThisMonth.
     */
    private void updateBalanceLabel()
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                AppDelegate context = AppDelegate.getContext();

                // Period 9 yields a fixed prompt instead of a total.
                if (timePeriod == 9)
                {
                    return context.getResources().getString(R.string.LBL_TAP_TO_SET_BUDGET_PANEL_MODE);
                }
                else
                {
                    Date dateFrom = DateHelper.timePeriodStartDate(timePeriod);
                    Date dateTo = DateHelper.timePeriodEndDate(timePeriod);

                    List<ScheduledTransactionHandler> handlers = ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray();

                    String currencyName = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();

                    // Converting 1 USD into the default currency is a probe: a null result means
                    // no rates are available, and the label shows the no-rate message.
                    boolean noRates = CurrencyConverter.convertCurrency("USD", currencyName, 1.0) == null;

                    Double summ = 0.0;

                    for (ScheduledTransactionHandler handler : handlers)
                    {
                        // Only withdraw handlers count; deposit, transfer and credit handlers add
                        // nothing.
                        if (handler.getTransactionHandlerType().equals("ScheduledWithdrawTransactionHandler"))
                        {
                            // These are the numbers of the first and last occurrences falling
                            // between dateFrom and dateTo, with -1 meaning none.
                            int firstObjectNum = handler.firstExecuteDateNumFromDate(dateFrom, dateTo);
                            int lastObjectNum = handler.lastExecuteDateNumFromDate(dateFrom, dateTo);
                            // paid is the number of the last executed occurrence, so earlier ones
                            // are skipped. For example, first 2, last 5 and 4 executions give paid
                            // 3, which is at least 2, so first becomes 4 and (5 − 4 + 1) = 2
                            // occurrences are added.
                            int paid = handler.getExecutesCount().intValue() - 1;

                            if (paid >= 0 && paid >= firstObjectNum)
                                firstObjectNum = paid + 1;

                            // Handlers with no occurrence left in the period are skipped.
                            if (firstObjectNum == -1 || lastObjectNum == -1 || firstObjectNum > lastObjectNum)
                                continue;

                            // This is one occurrence's amount converted into the default currency.
                            // A null result stops the loop and switches the label to the no-rate
                            // message.
                            Double rate = CurrencyConverter.convertCurrency(currencyName, handler.getCurrencyName(), handler.getAmount().doubleValue());

                            if (rate == null)
                            {
                                noRates = true;
                                break;
                            }

                            // With 0 executions, first 2 and last 5, paid is -1, nothing is
                            // adjusted and the else branch adds (5 − 2 + 1) = 4 times the
                            // converted amount.
                            if (firstObjectNum < handler.getExecutesCount().intValue())
                                summ += ((lastObjectNum - firstObjectNum + 1) - handler.getExecutesCount().intValue()) * rate;
                            else
                                summ += (lastObjectNum - firstObjectNum + 1) * rate;
                        }
                    }

                    String amountString;

                    if (noRates)
                    {
                        amountString = String.format(context.getResources().getString(R.string.LBL_NO_RATE_FOR_A), currencyName);
                    }
                    else
                    {
                        // The absolute value is formatted so withdrawal signs do not show, then
                        // prefixed with the period's name.
                        amountString = NumberFormatHelper.formatBottomPanelBalance(Math.abs(summ), currencyName);
                        amountString = String.format("%s: %s", DateHelper.timePeriodString(context, timePeriod),
                                NumberFormatHelper.formatAmountWithCurrencyFixForAED(amountString, currencyName));
                    }

                    return amountString;
                }
            }

            @Override
            protected void onPostExecute(String s)
            {
                super.onPostExecute(s);

                // If the fragment is no longer visible when the background work ends, the text is
                // dropped.
                if (!isVisible())
                    return;

                lblThisMonth.setText(s);
            }
        }.execute();
    }

    /**
     * With no upcoming items, tab 1 is forced and the tabs and swiping are disabled, keeping the
     * user on the all-transactions page. Any other count enables both.
     */
    private void updateTabs(int transactionsInUpcoming)
    {
        if (transactionsInUpcoming == 0)
        {
            tabLayout.getTabAt(1).select();

            TabLayoutUtils.enableTabs(tabLayout, false);
            enableOverduePage = false;
        }
        else
        {
            TabLayoutUtils.enableTabs(tabLayout, true);
            enableOverduePage = true;
        }

        viewPager.setSwipeable(enableOverduePage);
    }

    /**
     * Ignored while the fragment is hidden or detached. Otherwise the work hops to the UI thread,
     * because updateBalanceLabel starts an AsyncTask and that must be started there.
     */
    @Override
    public void notifDetected(String notificationName, Object sender, Object data)
    {
        if (!isVisible() || getActivity() == null)
            return;

        getActivity().runOnUiThread(() -> {
            switch (notificationName)
            {
                case "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED":
                case "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED":
                case "MWM_EVENT_SCHEDULED_TRANSACTION_DELETED":
                {
                    updateBalanceLabel();
                    break;
                }
            }
        });
    }

    /**
     * Option-sheet choices run through the main-list listener, passing listScheduledTransactions
     * even when the sheet came from the overdue list; those handlers do not read the controller.
     */
    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex)
    {
        if (actionSheet == actionSheetCellOptions)
        {
            if (transactionsTableViewController != null)
            {
                if (buttonIndex == 0)
                {
                    transactionsTableViewController.wantExecuteTransaction(listScheduledTransactions, selectedTransaction);
                }
                else if (buttonIndex == 1)
                {
                    transactionsTableViewController.wantSkipTransaction(listScheduledTransactions, selectedTransaction);
                }
                else if (buttonIndex == 2)
                {
                    transactionsTableViewController.wantEditTransaction(listScheduledTransactions, selectedTransaction);
                }
                else if (buttonIndex == 3)
                {
                    transactionsTableViewController.wantDeleteTransaction(listScheduledTransactions, selectedTransaction);
                }
                else if (buttonIndex == 4)
                {
                    transactionsTableViewController.wantDuplicateTransaction(listScheduledTransactions, selectedTransaction);
                }

                isCellOptionsDialogDisplayed = false;
            }
        }
        else if (actionSheet == actionSheetTimePeriod)
        {
            // The button index is also the period value, using the same table as tapPeriodLabel.
            int periods[] = {0, 1, 2, 3, 4, 5, 6, 7};
            setTimePeriod(periods[buttonIndex]);
        }

        // Both sheets release the guard here, after the chosen action has started.
        isPerformingTask = false;
        dialog.dismiss();
    }

    /**
     * Cancelling either sheet clears the display flags and the guard and dismisses the dialog
     * field.
     */
    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet)
    {
        isNewTransactionDialogDisplayed = false;

        isCellOptionsDialogDisplayed = false;
        isPerformingTask = false;
        dialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Activity results all go to containerTransactions, including those passed on by
        // MWContentBaseViewListener.
        containerTransactions.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {

    }

    @Override
    public void onClick(View v)
    {
        // The period label opens the period sheet and the add button starts a new scheduled
        // transaction.
        if (v == lblThisMonth)
        {
            tapPeriodLabel();
        }
        else if (v == btnSettings)
        {
            if (getActivity() instanceof ObdeTraActivity)
            {
                ((ObdeTraActivity) getActivity()).pushFragment(new AppSettingsCategoriesFragment(), true);
            }
        }
        else if (v == btnAdd)
        {
            tapNewTransaction();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        AppDelegate.getAnalyticsTracker().setScreenName("Scheduled Section");
        // The layout is inflated without attaching; initView then binds it and builds the pages.
        View view = inflater.inflate(com.brivivik.androidphone_free.R.layout.fragment_scheduled_transactions, container, false);

        initView(view);

        Bundle args = getArguments();

        // When the arguments carry a transaction to convert, the scheduled editor opens right
        // after the view is built.
        if (args != null && args.containsKey("EXTRA_TRANSACTION_TO_CONVERT"))
        {
            convertTransactionToScheduled((Transaction) args.getSerializable("EXTRA_TRANSACTION_TO_CONVERT"));
        }

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Removes the observers added in onViewCreated, so no notification arrives for a destroyed
        // view.
        ObdeTraManager.removeObserver(this);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab)
    {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab)
    {
        // A tab tap moves the pager with animation to the tab's position.
        viewPager.setCurrentItem(tabLayout.getSelectedTabPosition(), true);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab)
    {
        // When the selected position reads 1 here, the search on the all-transactions page is
        // cancelled and the keyboard closed.
        if (tabLayout.getSelectedTabPosition() == 1)
        {
            searchCell.txtSearchCancelSearchAndCloseKeyboard(true);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // These are the three events that can change the scheduled expense total; each one
        // triggers updateBalanceLabel.
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED");
    }

    // Bodies of this class's lambdas, as called by its ScheduledTransactionsFragment* helper classes.

    static void onGravatarLoaded(ScheduledTransactionsFragment fragment, Object image)
    {
        // Same as the avatar-loaded callback: a null image keeps the current bitmap.
        if (image != null)
        {
            fragment.btnSettings.setImageBitmap((Bitmap) image);
        }
    }

    /**
     * Same as the avatar click listener: opens the settings screen.
     */
    static void onGravatarClicked(ScheduledTransactionsFragment fragment, View v)
    {
        fragment.showSyncbitsSettings();
    }

    /**
     * Same switch as notifDetected but without the visibility check or the UI-thread hop, so
     * callers must already be on the UI thread.
     */
    static void updateBalanceOnNotification(ScheduledTransactionsFragment fragment, String notificationName)
    {
        switch (notificationName)
        {
            case "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED":
            case "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED":
            case "MWM_EVENT_SCHEDULED_TRANSACTION_DELETED":
            {
                fragment.updateBalanceLabel();
                break;
            }
        }
    }

    /**
     * Same as the delayed runnable in tapEditTransaction: releases the guard.
     */
    static void finishEditTransactionTask(ScheduledTransactionsFragment fragment)
    {
        fragment.isPerformingTask = false;
    }

    /**
     * Same as the delayed runnable in doDuplicateTransaction: releases the guard.
     */
    static void finishDuplicateTransactionTask(ScheduledTransactionsFragment fragment)
    {
        fragment.isPerformingTask = false;
    }
}
