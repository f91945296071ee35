/*
 * Runs one set of scheduled bills through paying, skipping, editing and deleting from the
 * Scheduled tab, using the helpers of ScheduledJobsTest through its static import. Three
 * withdrawals are made on a 100.00 wallet through the manager: one three days overdue and two
 * still to come. Each action is then taken through a row's option sheet and checked against the
 * manager's handlers, the wallet balance and the tab's badge. The steps depend on each other: the
 * 80.00 balance left by paying is checked again after the skip, and the delete works on Gym after
 * its edit.
 */
package com.obdetra.androidphone.Scheduled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.BottomNavigationViewController;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.androidphone.ContentArea.Scheduled.Calendar.CalendarCellView;
import com.obdetra.androidphone.ContentArea.Scheduled.STScrollViewController.ScheduledTransactionsListViewController;
import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAccountField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAmountField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDateField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDescriptionField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionRepeatField;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import static com.obdetra.androidphone.Scheduled.ScheduledJobsTest.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Paying, skipping, editing and deleting a scheduled transaction from the Scheduled tab. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledBillsTest {

    @Test
    public void paysSkipsEditsAndDeletes() throws Exception {
        // start() lets the one-time delayed check finish before any data is made.
        ObdeTraActivity main = start();
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        Account wallet = manager.createCashAccountWithName("Wallet", null, 100.0, "USD", true, null, null, true);
        // Phone is the only schedule dated in the past, so it is the only one on the overdue list
        // and the only one counted by the badge.
        ScheduledTransactionHandler phone = schedule(wallet, "Phone", -20.0, noonInDays(-3));
        schedule(wallet, "Water", -10.0, noonInDays(2));
        schedule(wallet, "Gym", -15.0, noonInDays(4));
        // Background work gets real time first, then settle moves the looper clock so delayed
        // posts reach the UI.
        TestApp.idle(1500);
        settle(500);
        main.findViewById(R.id.btnScheduled).performClick();
        settle(500);
        assertEquals(1, scheduledBadge(main));

        // Pay the due one from the overdue page: it becomes a transaction and its next date moves on a month.
        View page = scheduledPage(main);
        ((TabLayout) page.findViewById(R.id.tabLayout)).getTabAt(0).select();
        settle(300);
        // The overdue list is told apart from the upcoming one by its showOverdue field, and
        // Execute opens the transaction editor for the schedule.
        rowOption(overdueList(page), "Phone", R.string.BTN_EXECUTE);
        TransactionVCActivity editor = TestApp.openNext(main);
        settle(1000);
        save(editor);
        TestApp.idle(1500);
        settle(500);
        // Paying the 20.00 withdrawal takes the wallet from 100.00 to 80.00.
        assertEquals(80.0, wallet.getBallance(), 0.001);
        assertEquals(1, handler("Phone").getExecutesCount().intValue());
        Calendar next = Calendar.getInstance();
        next.setTime(noonInDays(-3));
        next.add(Calendar.MONTH, 1);
        // Example: if Phone was due at noon three days ago, the next date is one calendar month
        // after that noon. The 999 ms delta allows for how precisely the date is stored.
        assertEquals(next.getTimeInMillis(), handler("Phone").firstWaitingExecuteDate().getTime(), 999);
        // With Phone paid, no schedule is overdue, so the badge must be hidden, which
        // scheduledBadge reports as 0.
        assertEquals(0, scheduledBadge(main));

        // Skip the next one: no transaction, its date moves on.
        ScheduledTransactionsListViewController list = upcomingList(page);
        // Skip moves Water's date on without making a transaction, which is why the balance below
        // is still 80.00.
        rowOption(list, "Water", R.string.BTN_SKIP_SCHEDULED_TRANSACTION);
        next.setTime(noonInDays(2));
        next.add(Calendar.MONTH, 1);
        assertEquals(next.getTimeInMillis(), handler("Water").firstWaitingExecuteDate().getTime(), 999);
        assertEquals(80.0, wallet.getBallance(), 0.001);

        // Edit one: the new amount is kept.
        rowOption(list, "Gym", R.string.BTN_EDIT);
        editor = TestApp.openNext(main);
        settle(1000);
        ((TransactionAmountField) box(editor, "amountBox")).getFromAmountField().setText("18");
        save(editor);
        assertEquals(-18.0, handler("Gym").getAmount(), 0.001);

        // Delete it after the confirmation.
        rowOption(list, "Gym", R.string.BTN_DELETE);
        // Delete first asks for confirmation. The dialog's message must be the delete alert before
        // its Delete button is pressed.
        assertEquals(main.getString(R.string.ALERT_DELETE_TRANSACTION), TestApp.latestDialogMessage());
        pressInDialog(main.getString(R.string.BTN_DELETE));
        // Three schedules minus the deleted Gym leaves two handlers in the manager.
        assertEquals(2, manager.scheduledTransactionsHandlersArray().size());
        TestApp.idle(500);
        settle(300);
        // The list is read only after idling, so the removed row is gone from the adapter. The
        // remaining rows stay in date order.
        assertEquals(Arrays.asList("Phone", "Water"), rows(list));
    }
}
