/*
 * Fetches online bank accounts asynchronously, shows them as checkable rows and, on the create
 * button, creates or connects app accounts from the checked rows. onCreate reads the extras and
 * starts fetchAccounts, which runs fetchAccountsFrom either for each bank user already connected
 * or for the single passed service. Each fetch reads the bank user, then the accounts, appends
 * rows on the UI thread and then runs a done callback. finishFetch runs once all fetches end: it
 * closes the progress dialog and marks rows whose id is already linked. Row taps reach toggleItem
 * through InnerAdapter's listeners, and tapCreate turns the checked rows into accounts and
 * finishes with the result.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankAccountInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankConnectionInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankUserInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaBankConnectionInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaBankService;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lists the accounts an online bank connection offers and creates an app account for each one
 * the user checks, or, when an account to connect was passed in, connects that account to the one
 * online account the user picks. The created or connected account is returned under
 * EXTRA_ACCOUNT_TO_CONNECT.
 *
 * Extras: EXTRA_ONLINE_BANK_SERVICE (the service), EXTRA_CONNECTION_INFO (the connection to fetch
 * from), EXTRA_ACCOUNT_TO_CONNECT (optional account), EXTRA_CHECK_ALREADY_CONNECTED_BANK_USERS
 * (true: the accounts are fetched through the bank users already connected to the bank of the
 * connection info, and accounts already linked to an app account are shown as not selectable).
 */
public class SelectOnlineAccountToCreateVCActivity extends ProtectedActivity
{
    /**
     * One fetched online account with the connection it came through.
     */
    private static class OnlineAccountItem
    {
        /**
         * The account as the bank reported it; its getId is what finishFetch compares with the
         * linked ids.
         */
        OnlineBankAccountInfo accountInfo;
        /**
         * The connection this account was fetched through; in the bank-users path it differs per
         * user, and tapCreate uses it rather than the activity's connectionInfo.
         */
        OnlineBankConnectionInfo connectionInfo;
        /**
         * Set only by finishFetch; such rows cannot be toggled and are drawn disabled.
         */
        boolean alreadyConnected;
        /**
         * Flipped by toggleItem; tapCreate acts only on rows where this is true.
         */
        boolean checked;
    }

    /**
     * Row model read by the adapter by position; rows are appended only inside runOnUiThread in
     * fetchAccountsOnly, so their order follows the order in which fetches complete.
     */
    private final ArrayList<OnlineAccountItem> items = new ArrayList<>();

    /**
     * The service from the intent, used for the single-connection fetch and to decide whether
     * tapCreate runs the GalleTia login cleanup.
     */
    private OnlineBankService onlineBankService;
    private OnlineBankConnectionInfo connectionInfo;
    /**
     * Null means create mode, where many rows may be checked; non-null means connect mode, where
     * at most one row is checked.
     */
    private Account accountToConnect;
    private boolean checkAlreadyConnectedBankUsers;

    private ListView tableView;
    private View btnCreate;
    private InnerAdapter adapter;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        screenName = "New Account / Online Banking / Select Accounts";

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_select_online_account_to_create_activity);

        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());

        btnCreate = findViewById(R.id.btnCreate);
        btnCreate.setOnClickListener(new SelectOnlineAccountToCreateVCActivityClickListener(this));

        // Each extra is read only if present, so missing extras leave the fields null or false,
        // and fetchAccounts may then fetch nothing.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            checkAlreadyConnectedBankUsers = extras.getBoolean("EXTRA_CHECK_ALREADY_CONNECTED_BANK_USERS", false);
            if (extras.containsKey("EXTRA_ONLINE_BANK_SERVICE"))
            {
                onlineBankService = (OnlineBankService) extras.getSerializable("EXTRA_ONLINE_BANK_SERVICE");
            }
            if (extras.containsKey("EXTRA_CONNECTION_INFO"))
            {
                connectionInfo = (OnlineBankConnectionInfo) extras.getSerializable("EXTRA_CONNECTION_INFO");
            }
            if (extras.containsKey("EXTRA_ACCOUNT_TO_CONNECT"))
            {
                accountToConnect = (Account) extras.getSerializable("EXTRA_ACCOUNT_TO_CONNECT");
            }
        }

        tableView = (ListView) findViewById(R.id.tableView);
        // The adapter exists before fetchAccounts, so rows appended by the fetch callbacks always
        // have an adapter to notify.
        adapter = new InnerAdapter(this);
        tableView.setAdapter(adapter);

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot close it; only finishFetch dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(String.format("%s...", getResources().getString(R.string.LBL_LOADING_TEXT)));

        // Called last, after the adapter and the progress dialog exist, because the fetch shows
        // the dialog and updates the adapter.
        fetchAccounts();
    }

    private void fetchAccounts()
    {
        User user = ObdeTraManager.sharedManager().getUser();

        // Bank-users path: it needs the flag, a connection and its bank info; otherwise, or when
        // the bank is unknown or has no users, control falls through to the single-service fetch
        // below.
        if (checkAlreadyConnectedBankUsers && connectionInfo != null && connectionInfo.getBankInfo() != null)
        {
            OnlineBank bank = ObdeTraManager.sharedManager().onlineBankForOnlineBankingServiceId(
                    connectionInfo.getBankInfo().getServiceId(), connectionInfo.getBankInfo().getCode());
            if (bank != null && bank.getOnlineUsers().size() > 0)
            {
                // Online ids of accounts already linked to an app account; each user's ids are
                // added before that user's count goes down, so the set is complete by the time the
                // count reaches zero.
                final Set<String> connectedIds = new HashSet<>();
                // Counts the users still outstanding; each user decrements it once, on success, on
                // error or for a missing service, and only the decrement that reaches zero calls
                // finishFetch. Example: with 3 users, one without a service, the count goes from 3
                // to 2 at once, the two fetches bring it to 1 and then 0, and finishFetch runs
                // once.
                final AtomicInteger usersLeft = new AtomicInteger(bank.getOnlineUsers().size());
                progressDialog.show();

                for (OnlineBankUser bankUser : bank.getOnlineUsers())
                {
                    for (OnlineBankAccount onlineAccount : bankUser.getOnlineAccounts())
                    {
                        if (onlineAccount.getAccount() != null)
                        {
                            connectedIds.add(onlineAccount.getAccountId_onlineBank());
                        }
                    }

                    // A user without a service still counts down; otherwise the count would never
                    // reach zero and the dialog would stay up.
                    OnlineBankService service = OnlineBankServicesFactory.serviceByBankUser(user, bankUser);
                    if (service == null)
                    {
                        if (usersLeft.decrementAndGet() <= 0)
                        {
                            finishFetch(connectedIds);
                        }
                        continue;
                    }
                    // Each user gets its own connection info, and the service is pointed at it
                    // before fetching.
                    OnlineBankConnectionInfo userConnectionInfo = service.connectionInfoFromBankUser(bankUser);
                    service.setConnectionInfo(userConnectionInfo);
                    fetchAccountsFrom(service, userConnectionInfo, () -> {
                        if (usersLeft.decrementAndGet() <= 0)
                        {
                            finishFetch(connectedIds);
                        }
                    });
                }
                // Returning here skips the single-service fetch, so the two paths never both run.
                return;
            }
        }

        // Single-service path: no linked ids are known, so finishFetch gets an empty set and every
        // row stays selectable; with a null service nothing is fetched and the dialog is never
        // shown.
        if (onlineBankService != null)
        {
            if (connectionInfo != null)
            {
                // The passed connection replaces the service's own; without one, the service's
                // existing connection info is read back and used.
                onlineBankService.setConnectionInfo(connectionInfo);
            }
            progressDialog.show();
            fetchAccountsFrom(onlineBankService, onlineBankService.getConnectionInfo(), () -> finishFetch(new HashSet<String>()));
        }
    }

    /**
     * Reads the bank user of the connection first (the created accounts' online user is made from
     * it), then the connection's accounts.
     */
    private void fetchAccountsFrom(final OnlineBankService service, final OnlineBankConnectionInfo info, final Runnable done)
    {
        // The bank user info is stored on the connection info before the accounts are fetched; an
        // error here skips the accounts fetch and only runs done.
        service.fetchBankUserComplete(-1, new OnlineBankService.OnlineBankServiceDelegate()
        {
            @Override
            public boolean completeBlock(int error, Object userInfo)
            {
                // A result of another type is ignored, but the accounts are still fetched.
                if (userInfo instanceof OnlineBankUserInfo)
                {
                    info.setBankUserInfo((OnlineBankUserInfo) userInfo);
                }
                fetchAccountsOnly(service, info, done);
                return false;
            }

            @Override
            public void completeBlockError(int error, NSError nsError)
            {
                runOnUiThread(done);
            }
        });
    }

    private void fetchAccountsOnly(OnlineBankService service, final OnlineBankConnectionInfo info, final Runnable done)
    {
        service.fetchBankAccountsComplete(new OnlineBankService.OnlineBankServiceDelegate()
        {
            @Override
            public boolean completeBlock(int error, Object objectsInfo)
            {
                // Rows are built in a local list and added to items only inside runOnUiThread, so
                // the adapter's data changes only on the UI thread; a result that is not a
                // Collection gives no rows, but done still runs.
                final ArrayList<OnlineAccountItem> found = new ArrayList<>();
                if (objectsInfo instanceof Collection)
                {
                    synchronized (items)
                    {
                        for (Object object : (Collection) objectsInfo)
                        {
                            // Elements of other types are dropped without notice.
                            if (object instanceof OnlineBankAccountInfo)
                            {
                                OnlineAccountItem item = new OnlineAccountItem();
                                item.accountInfo = (OnlineBankAccountInfo) object;
                                item.connectionInfo = info;
                                found.add(item);
                            }
                        }
                    }
                }
                // Rows are added before done runs, so a finishFetch called from done also marks
                // these new rows.
                runOnUiThread(() -> {
                    items.addAll(found);
                    adapter.notifyDataSetChanged();
                    done.run();
                });
                return false;
            }

            @Override
            public void completeBlockError(int error, NSError nsError)
            {
                // On an accounts fetch error no rows are added, but done still runs, so the count
                // and the dialog still move on.
                runOnUiThread(done);
            }
        });
    }

    private void finishFetch(Set<String> connectedIds)
    {
        progressDialog.dismiss();

        // The flag is recomputed for every row, so only rows whose id is in this set end up
        // disabled.
        for (OnlineAccountItem item : items)
        {
            item.alreadyConnected = connectedIds.contains(item.accountInfo.getId());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Checks or unchecks a row; only one row can be checked when an account is to be connected.
     */
    private void toggleItem(int position)
    {
        // position comes from the view tag set in getView.
        OnlineAccountItem item = items.get(position);
        // Already linked rows never change state, even if a listener fires on them.
        if (item.alreadyConnected)
        {
            return;
        }

        boolean newState = !item.checked;
        // Example in connect mode: with row A checked, tapping B clears every row and then sets B,
        // so only B is checked; tapping B again just unchecks it.
        if (accountToConnect != null && newState)
        {
            for (OnlineAccountItem other : items)
            {
                other.checked = false;
            }
        }
        item.checked = newState;
        adapter.notifyDataSetChanged();
    }

    /**
     * Creates (or connects) the accounts of the checked rows and returns the last one.
     */
    public static void onCreateButtonClick(SelectOnlineAccountToCreateVCActivity activity, View view)
    {
        activity.tapCreate();
    }

    private void tapCreate()
    {
        // Stops a second tap from creating accounts again; the flag is set below and not reset
        // here, since the activity finishes.
        if (isPerformingTask)
        {
            return;
        }

        ArrayList<OnlineAccountItem> checkedItems = new ArrayList<>();
        for (OnlineAccountItem item : items)
        {
            if (item.checked)
            {
                checkedItems.add(item);
            }
        }

        // With nothing checked the list is highlighted as invalid and no account is created.
        if (checkedItems.isEmpty())
        {
            ArrayList<View> invalidViews = new ArrayList<>();
            invalidViews.add(tableView);
            DataValidatorHelper.highlightInvalidDataViewArray(invalidViews);
            return;
        }
        isPerformingTask = true;

        ObdeTraManager manager = ObdeTraManager.sharedManager();
        Account resultAccount = null;
        // Each checked row creates an account, or in connect mode the single checked row connects
        // accountToConnect; resultAccount keeps only the last one. Example: three rows checked in
        // create mode create three accounts and return the third.
        for (OnlineAccountItem item : checkedItems)
        {
            if (accountToConnect != null)
            {
                resultAccount = manager.connectAccount(accountToConnect, item.accountInfo, item.connectionInfo);
            }
            else
            {
                resultAccount = manager.createOnlineBankAccountForUser(manager.getUser(), item.connectionInfo, item.accountInfo, null);
            }
            // The login now has accounts: it leaves the list of abandoned logins that the connect
            // screen deletes at the bank.
            if (onlineBankService instanceof GalleTiaBankService && item.connectionInfo instanceof GalleTiaBankConnectionInfo)
            {
                GalleTiaBankConnectionInfo login = (GalleTiaBankConnectionInfo) item.connectionInfo;
                ((GalleTiaBankService) onlineBankService).removeLoginSecretFromUnusedList(login.getLoginSecret(), login.getLoginId(), manager.getUser().getSyncLogin());
            }
        }

        // RESULT_OK is set even when no account came back; the extra is then absent.
        Intent intent = new Intent();
        if (resultAccount != null)
        {
            intent.putExtra("EXTRA_ACCOUNT_TO_CONNECT", resultAccount);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * An inner class, so getActivity can return the enclosing activity to the static click
     * handlers.
     */
    class InnerAdapter extends ArrayAdapter<Object>
    {
        InnerAdapter(Context context)
        {
            // Resource id 0 and no backing list: getCount and getView are overridden to read items
            // directly, so the ArrayAdapter's own storage stays empty.
            super(context, 0);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View cell = convertView;
            // Recycled cells are reused, and every field below is set again so nothing carries
            // over from a previous row.
            if (cell == null)
            {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.layout_select_online_account_to_create_cell, parent, false);
            }

            OnlineAccountItem item = items.get(position);
            OnlineBankAccountInfo info = item.accountInfo;

            TextView nameLabel = (TextView) cell.findViewById(R.id.nameLabel);
            nameLabel.setText(info.getName());

            TextView balanceLabel = (TextView) cell.findViewById(R.id.balanceLabel);
            // Falls back to the available balance when the balance is null; if both are null the
            // label is left blank.
            Double balance = info.getBalance() != null ? info.getBalance() : info.getAvailableBalance();
            balanceLabel.setText(balance != null
                    ? NumberFormatHelper.formatAmountWithCurrency(NumberFormatHelper.formatNumber(balance, 2), info.getCurrencyName())
                    : "");

            View checkButton = cell.findViewById(R.id.checkButton);
            checkButton.setSelected(item.checked);
            // Disabling stops clicks on linked rows at the view level; toggleItem checks the flag
            // as well.
            checkButton.setEnabled(!item.alreadyConnected);
            // Position tags on both the button and the cell let the static handlers find the row;
            // they are rewritten on every bind because recycled cells change position.
            checkButton.setTag(position);
            // A new listener is made on every bind; the button and row listeners both end in
            // toggleItem.
            checkButton.setOnClickListener(new SelectOnlineAccountToCreateInnerAdapterCheckButtonClickListener(this));

            cell.setEnabled(!item.alreadyConnected);
            cell.setTag(position);
            cell.setOnClickListener(new SelectOnlineAccountToCreateInnerAdapterRowClickListener(this));

            return cell;
        }

        /**
         * Row tap.
         */
        static void onGetViewClick(InnerAdapter adapter, View view)
        {
            // The tag must be the Integer that getView set; both handlers toggle the same row.
            adapter.getActivity().toggleItem((Integer) view.getTag());
        }

        /**
         * Tap on the row's check button.
         */
        static void onGetViewSecondaryClick(InnerAdapter adapter, View view)
        {
            adapter.getActivity().toggleItem((Integer) view.getTag());
        }

        private SelectOnlineAccountToCreateVCActivity getActivity()
        {
            // Returns the enclosing activity, the only way the static handlers reach toggleItem.
            return SelectOnlineAccountToCreateVCActivity.this;
        }
    }
}
