/*
 * Builds the map of values shown in an account's balance panel: the formatted balance text, the
 * numeric balance and a panel title. An online account whose opening balance is not yet valid gets
 * a placeholder instead. Otherwise the balance starts from the opening balance and adds cleared,
 * pending and scheduled amounts according to the bits of the account's display mode, and credit
 * cards in available-balance mode also add their credit limit.
 */
package com.obdetra.libmoneywiz.Core.Utils;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import java.util.HashMap;

public class MWAccountBallance {
    public static final String kBalanceKey = "Balance";
    public static final String kBalancePanelTitle = "BalancePanelTitle";

    public static final String kAvailableBalanceKey = "AvailableBalance";
    public static final String kBalanceNumberKey = "BalanceNumber";
    public static final String kBalanceColorKey = "BalanceColor";
    public static final String kAvailableBalanceColorKey = "AvailableBalanceColor";
    /**
     * These two are values stored under the color keys, not map keys themselves.
     */
    public static final String kGoodBalanceColor = "GoodBalanceColor";
    public static final String kBadBalanceColor = "BadBalanceColor";

    public static HashMap<String, Object> balanceDictionaryForAccount(Account account) {
        HashMap<String, Object> result = new HashMap<String, Object>();

        OnlineBankAccount onlineBankAccount = account != null ? account.getOnlineBankAccount() : null;

        // Placeholder path: both balance strings get the localized updating text, the number is
        // 0.0 and the color is good; no panel title is set here.
        if ((account != null && account.isOnlineAccount()) && onlineBankAccount != null && onlineBankAccount.getOpeningBalanceValid() == false) {
            final String updating = AppDelegate.getContext().getResources().getString(R.string.LBL_UPDATING_PROGRESS, "...");
            result.put(kBalanceKey, updating);
            result.put(kAvailableBalanceKey, updating);
            result.put(kBalanceNumberKey, 0.0);
            result.put(kBalanceColorKey, kGoodBalanceColor);
            return result;
        }

        double currentValue = 0.0;

        // A null account starts from 0.0.
        Double openingBalance = (account != null ? account.getOpeningBalance() : 0.0);

        currentValue = openingBalance;

        // The display mode is a bit set, so several parts can add up. Cleared adds getBallance
        // minus the opening balance: opening 100 and ballance 250 give 100 + 150 = 250.
        if (account != null && (account.getBalanceDisplayMode().intValue() & Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared) != 0) {
            currentValue += (account.getBallance() - account.getOpeningBalance());
        }

        // BalanceDisplayModePending
        if(account != null && (account.getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModePending ) !=0){
            double pendingAmount = account.transactionsRealAmountPending();
            currentValue += pendingAmount;
        }

        // Scheduled adds the sum of forecasted transaction amounts; forecasts of -40 and -60 on
        // top of the cleared example give 250 - 100 = 150.
        if (account != null && (account.getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModeScheduled) != 0) {

            double forecast = 0;
            for (TransactionDTO scheduledProxy : account.forecastedTransactionsDTO()) {
                forecast += scheduledProxy.getAmount();
            }

            currentValue += forecast;
        }

        // A credit card shown as available balance adds its credit limit and takes the Available
        // title: a balance of -300 with a limit of 1000 shows 700.
        if (account.getAccountType().equals("CreditCardAccount") && account.getInfoDisplayMode().intValue() == Account.CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeAvailableBalance) {
            currentValue += account.getCreditLimit();
            result.put(kBalancePanelTitle, AppDelegate.getContext().getResources().getString(R.string.LBL_AVAILABLE));
        }

        account.getAccountType().equals("LoanAccount");

        // The number is first shaped by formatBottomPanelBalance and then given its currency by
        // formatAmountWithCurrency.
        result.put(kBalanceKey, NumberFormatHelper.formatAmountWithCurrency(
                NumberFormatHelper.formatBottomPanelBalance(currentValue, account.getCurrencyName()),
                account.getCurrencyName()));

        result.put(kBalanceNumberKey, currentValue);

        // The default Balance title applies only when the credit-card branch has not already set
        // one.
        if (!result.containsKey(kBalancePanelTitle))
            result.put(kBalancePanelTitle, AppDelegate.getContext().getResources().getString(R.string.LBL_BALANCE));

        return result;
    }
}
