package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.Context;
import android.content.SharedPreferences;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ObdeTraManager implements NotificationObserver {

    public DataAccessor dataAccessor;
    private boolean isSyncAccountNegativeBalanceNotificationEnabled;
    private boolean externalNotificationsDisabled = false;
    private int notificationsEnablesCount;

    public Transaction editWithdrawTransaction(Transaction t, Account account, String description, String payeeName, String originalCurrency, Double originalExchangeRate, Double originalSum,
                                               Double sum, String categoryDropRoundMode, Double fee, Date date, List<Category> categories, List<Double> categ_sums, String checkNumber,
                                               List<Image> images, String notes, ArrayList<String> tags, String symbol) {
        // Called before any setter so the state before this edit is recorded on the transaction.
        t.saveObjectDataXML();
        t.setTransactionType("WithdrawTransaction");

        checkNumber = checkNumber == null ? "" : checkNumber;
        // Negative status is read before the edit; -0.001 is a tolerance so rounding leftovers
        // near zero do not count as negative.
        boolean accountBefore = t.getAccount().getBallance() < -0.001f;
        boolean accountAfter = account.getBallance() < -0.001f;
        checkNumber = checkNumber.trim();
        // A status of 1 means pending; pending edits skip most balance notifications below.
        boolean statusIsPending = t.getStatus() != null && t.getStatus() == 1;

        // Budget links are cleared before the amount, date or account change, so no budget keeps
        // counting the old values.
        List<TransactionBudgetLink> linkedBudgets = t.budgetsLinks();
        for (TransactionBudgetLink link : linkedBudgets) {
            Budget b = link.getBudget();
            Budget pb = link.getPastPeriodsBudget();
            if (b != null) {
                removeTransaction(t, b);
            } else if (pb != null) {
                removeTransaction(t, link.getPastPeriodsBudget());
            }
        }
        for (TransactionBudgetLink link : linkedBudgets) {
            Budget b = link.getBudget();
            if (b != null) {
                removeTransaction(t, b);
            }
        }

        Account oldAccount = t.getAccount();
        // Moving to another account transfers the history entry and the owner before any other
        // field changes.
        if (t.getAccount().getId().longValue() != account.getId().longValue()) {
            t.getAccount().removeTransactionsHistoryObject(t);
            account.addTransactionsHistoryObject(t);
            t.setAccount(account);
            updateEntity(t);
        }

        boolean becomeNegativeOldAcc = false;
        // Compares the old account's balance before this edit with its balance now, to find
        // whether it has just gone negative.
        if (!accountBefore && oldAccount.getBallance() < -0.001f) {
            becomeNegativeOldAcc = true;
        }

        t.setDesc(description);

        t.setNotes(notes);

        setTagsNames(tags, t, true);

        // Withdrawals are stored as negative amounts; a sum of 25.0 is saved as -25.0, and the
        // original amount gets the same sign.
        Double sum_neg = -sum;
        t.setAmount(sum_neg);
        t.setFee(fee);
        t.setOriginalCurrency(originalCurrency);
        t.setOriginalExchangeRate(originalExchangeRate);
        t.setOriginalAmount(-originalSum);
        t.setDate(date);

        t.setCheckbookChartNumber(checkNumber);
        t.setInvestmentSymbol(symbol);

        updateEntity(t);

        boolean onlineTransaction = t.isOnlineTransaction();
        ArrayList<String> onlineLinks = null;
        if (onlineTransaction) {
            // Online links are read from the current categories here, because line 116 removes
            // those categories.
            if ((t.getFlags() & 4) > 0 && t.categoriesAssigments().size()>0) {
                List<Category> cats = t.categoriesArray();
                List<Double> catsm = t.categoriesMoneyArray();
                onlineLinks = getOnlineLinksFromCategories(cats, catsm, true);
            }
        }

        // The new account's balance is moved by the new amount; a balance of 100.0 with a sum of
        // 30.0 becomes 70.0.
        account.setBallance(NumberHelper.doubleNumber(account.getBallance() + sum_neg));
        // Counts only a change from non-negative to negative, not an account that was already
        // negative.
        boolean becomeNegativeNewAcc = !accountAfter && account.getBallance() < -0.001f;
        updateEntity(account);

        // Every category assignment is dropped and rebuilt from the arguments, so the arguments
        // replace the old split completely.
        dataAccessor.removeAllCategoriesFromTransaction(t);
        ArrayList<Double> category_sums = new ArrayList<Double>();
        // With no sums given, every category gets 0.0; if categories is also null, both lists end
        // up empty.
        if (categ_sums == null){
        	categ_sums = new ArrayList<Double>();
        	if (categories == null) {
        		categories = new ArrayList<Category>();
        	}
        	for (int i = 0; i < categories.size(); i++) {
        		categ_sums.add(0.d);
        	}
        }
        for (int i=0;i<categ_sums.size();i++) {
            double value = categ_sums.get(i);
            // With a rounding mode, each share is rounded before storing; without one, the value
            // is stored as given.
            if (categoryDropRoundMode != null) {
                value = NumberFormatHelper.roundDouble(value, categoryDropRoundMode);
            }
            // Category shares are negated to match the negative amount, so 10.0 is stored as
            // -10.0.
            category_sums.add(-value);
        }
        dataAccessor.addCategories(categories, category_sums, t);

        if (onlineTransaction) {
            OnlineBankAccount onlineBankAccount = account.getOnlineBankAccount();
            if (onlineBankAccount != null) {
                OnlineBankUser onlineBankUser = onlineBankAccount.getOnlineUser();
                OnlineBankService onlineBankService = OnlineBankServicesFactory.serviceByBankUser(account.getUser(), onlineBankUser);
                if (onlineBankService != null) {

                    // The saved online links go to one category only: the one with the largest
                    // share.
                    if (categories.size() > 0) {
                        Category c = getCategoryWithMaxAmount(categories, categ_sums);
                        c.addOnlineLinkIDsFromArray(onlineLinks, onlineBankService);
                        updateEntity(c);
                    }

                }
            }
        }

        dataAccessor.setImagesObjects(images, t);

        Payee payee = null;
        // An empty or null payee name clears the payee. Otherwise an existing payee for the user
        // is reused, or a new one is created.
        if (payeeName != null && payeeName.length() > 0) {
            payee = t.getAccount().getUser().findPayeeWithName(payeeName);
            if (payee == null) {
                payee = createPayeeForUser(t.getAccount().getUser(), payeeName);
            }
            t.setPayee(payee);
        } else {
            t.setPayee(null);
        }

        // Clears the "new" marker, because an edited transaction is no longer treated as new.
        t.setMarkedAsNewSinceDate(null);
        updateEntity(t);

        postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", t);
        // A pending transaction does not affect balances, so only the old account is notified, and
        // only when it changed.
        if(!statusIsPending) {
            if (oldAccount.getId().longValue() != account.getId().longValue()) {
                postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", account);
                // The negative-balance event fires only for an account that was non-negative
                // before the edit.
                if(becomeNegativeNewAcc && !accountAfter) {
                    postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", account);
                }
                postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", oldAccount);
                if(becomeNegativeOldAcc && !accountBefore) {
                    postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", oldAccount);
                }
            } else {
                postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", t.getAccount());
                if(becomeNegativeNewAcc && !accountAfter) {
                    postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", account);
                }
            }
        } else {
            if (oldAccount.getId().longValue() != account.getId().longValue()) {
                postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", oldAccount);
            }
        }


        // Records the description with the current time for later suggestions, separate from the
        // transaction date.
        addWithdrawTransactionDescToHistory(description, account, new Date(), categories, t.getPayee());

        // If saving fails the caller gets null, but the objects above have already been changed in
        // memory.
        if (!saveData()) {
            return null;
        }

        return t;
    }

    public Transaction editWithdrawTransaction(Transaction t, Account account, String description, String payeeName, String originalCurrency, Double originalExchangeRate, Double originalSum,
                                               Double sum, String categoryDropRoundMode, Double fee, Date date, List<Category> categories, List<Double> categ_sums, String checkNumber,
                                               List<Image> images, String notes, ArrayList<String> tags, String investmentSymbol, String symbol, Double numberOfShares) {
        // The first symbol argument is passed on as the investment symbol; the second is applied
        // by the symbol update below.
        Transaction t2 = editWithdrawTransaction(t, account, description, payeeName, originalCurrency, originalExchangeRate, originalSum, sum, categoryDropRoundMode, fee, date,
                categories, categ_sums, checkNumber, images, notes, tags, investmentSymbol);

        // Shares are negated like the amount; 5.0 shares is stored as -5.0. A null count stays
        // null.
        Double shares = null;
        if (numberOfShares != null) {
            shares = -numberOfShares;
        }

        _updateTransactionSymbol(t2, symbol, shares);

        return t2;
    }

    public void enableShowCurrencySymbol(boolean enable){
        AppSettings settings = getUser().getAppSettings();
        // Nothing is saved or posted when the value is unchanged.
        if (enable != settings.getShowCurrencySymbol()) {
            // The state is recorded before the setter, as in the other settings methods.
            settings.saveObjectDataXML();
            settings.setShowCurrencySymbol(enable);
            updateEntity(settings);
            saveData();
            postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", settings);
            // Both currency display settings post the same symbol event, so listeners redraw
            // amounts either way.
            postNotificationName("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED",settings);
        }
    }

    public void enableShowMinusSignForNegative(boolean show){
        AppSettings settings = getUser().getAppSettings();
        // Nothing is saved or posted when the value is unchanged.
        if (show != settings.getShowMinusSignForNegative()) {
            settings.saveObjectDataXML();
            settings.setShowMinusSignForNegative(show);
            updateEntity(settings);
            saveData();
            postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", settings);
            postNotificationName("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED",settings);
        }
    }

    public void enableShowAccountBalanceRunning(boolean enable) {
        AppSettings settings = getUser().getAppSettings();
        // Nothing is saved or posted when the value is unchanged.
        if (enable != settings.getShowRunningBalance()) {
            settings.saveObjectDataXML();
            settings.setShowRunningBalance(enable);
            updateEntity(settings);
            saveData();
            postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", settings);
        }
    }

    public void enableBackgroundSync(boolean enable){
        Context ctx = AppDelegate.getContext();
        // Stored in app preferences, not the database, so the value stays outside user data and
        // sync.
        SharedPreferences sp = ctx.getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("BACKGROUND_SYNC_ENABLED", enable);
        // commit writes synchronously, so the value is on disk when this returns.
        ed.commit();
    }

    public void enableExternalNotifications() {
        externalNotificationsDisabled = false;
    }

    public void enableNotifications() {
        // Notifications are controlled by a counter, so each disable call needs its own matching
        // enable call.
        notificationsEnablesCount--;
    }

    public void enableSyncAccountNegativeBalanceNotification() {
        isSyncAccountNegativeBalanceNotificationEnabled = true;
    }

    public List<Budget> exceededBudgets() {
        return exceededBudgets(null);
    }

    public Transaction exchangeInvestmentsShares(Account account, String gid, String desc, String name, String publicName, String isin, Date date, String fromSymbol, String toSymbol, Double numberOfShares, Double sum, Double fee, String feeCurrencySymbol) {

        // The source side loses the given count; 10.0 shares becomes -10.0 for the source holding.
        Double numberOfSharesNeg = -numberOfShares;

        // A holding is created with zero shares for any symbol the account does not hold yet.
        InvestmentHolding holdingSource = account.investmentHoldingForSymbol(fromSymbol);
        // A symbol that resolves to a currency code is treated as cash; any other symbol is
        // treated as a share.
        Currency fromCurrency = CurrenciesHelper.sharedCurrenciesHelper().getCurrencyForCurrencyCode(fromSymbol, true);
        Currency toCurrency = CurrenciesHelper.sharedCurrenciesHelper().getCurrencyForCurrencyCode(toSymbol, true);

        if (holdingSource == null) {
            Double avgExchangePrice = 1.0;
            if (fromCurrency != null) { // exchange currency -> share
                avgExchangePrice = CurrencyConverter.sharedCurrencyConverter().convertCurrency(account.getCurrencyName(), fromSymbol, 1.0);
            } else if (fromCurrency != null) { // exchange share -> currency
                avgExchangePrice = CurrencyConverter.sharedCurrencyConverter().convertCurrency(account.getCurrencyName(), toSymbol, 1.0);
                avgExchangePrice /= (sum / -numberOfSharesNeg); //real avg exchange price
            }

            holdingSource = createInvestmentHoldingForAccount(account, account.getInvestmentObjectType(), name, publicName, desc, isin, fromSymbol, 0.0, avgExchangePrice);

            // Only share holdings get a price entry on creation.
            if (fromCurrency == null) {
                updateInvestmentHolding(holdingSource, avgExchangePrice, date);
            }
        }

        InvestmentHolding holdingDest = account.investmentHoldingForSymbol(toSymbol);

        if (holdingDest == null) {
            Double avgExchangePrice = 1.0;
            if (toCurrency != null) { // exchange share -> currency
                avgExchangePrice = CurrencyConverter.sharedCurrencyConverter().convertCurrency(account.getCurrencyName(), toSymbol, 1.0);
            } else if (fromCurrency != null) {// exchange currency -> share
                avgExchangePrice = CurrencyConverter.sharedCurrencyConverter().convertCurrency(account.getCurrencyName(), fromSymbol, 1.0);
                avgExchangePrice /= (sum / -numberOfSharesNeg); //real avg exchange price
            }

            holdingDest = createInvestmentHoldingForAccount(account, account.getInvestmentObjectType(), name, publicName, desc, isin, toSymbol, 0.0, avgExchangePrice);

            if (toCurrency == null) {
                updateInvestmentHolding(holdingDest, avgExchangePrice, date);
            }
        }

        // The account amount uses whichever side is already in the account currency; otherwise the
        // outgoing amount is converted from the source symbol.
        Double accountCurrencySum;
        if (toSymbol.equals(account.getCurrencyName())) { // exchange share -> currency
            accountCurrencySum = -sum;
        } else if (fromSymbol.equals(account.getCurrencyName())) { // exchange currency -> share
            accountCurrencySum = numberOfSharesNeg;
        } else {
            accountCurrencySum = CurrencyConverter.sharedCurrencyConverter().convertCurrency(account.getCurrencyName(), fromSymbol, numberOfSharesNeg);
        }

        if (fee == null) {
            fee = 0.0;
        }

        if (feeCurrencySymbol == null) {
            feeCurrencySymbol = fromCurrency.code;
        }

        // The fee is converted only when it is in a currency other than the account's.
        Double feeInDefaultCurrency = fee;
        if (!feeCurrencySymbol.equals(account.getCurrencyName())) {
            feeInDefaultCurrency = CurrencyConverter.sharedCurrencyConverter().convertCurrency(account.getCurrencyName(), feeCurrencySymbol, fee);
        }

        // The fee is taken from the side in its currency. Selling 10 units with a fee of 1 in the
        // source symbol removes 11 units; a fee in the target symbol lowers the units received
        // instead.
        Double sourceSymbolNumberOfSharsToAdd = numberOfSharesNeg;
        Double destSymbolNumberOfSharsToAdd = sum;
        if (feeCurrencySymbol.equals(fromSymbol)) {
            // Only a fee in the source symbol is taken from the account amount; it is taken in the
            // account currency.
            accountCurrencySum -= feeInDefaultCurrency;
            sourceSymbolNumberOfSharsToAdd -= fee;
        } else if (feeCurrencySymbol.equals(toSymbol)) {
            destSymbolNumberOfSharsToAdd -= fee;
        }

        Transaction t = dataAccessor.createInvestmentExchangeTransactionWithGID(gid, account, accountCurrencySum, feeInDefaultCurrency, fee, feeCurrencySymbol, date, desc, fromSymbol, sourceSymbolNumberOfSharsToAdd, holdingSource, toSymbol, destSymbolNumberOfSharsToAdd, holdingDest);
        // The state of both holdings is recorded before their share counts change.
        holdingSource.saveObjectDataXML();
        holdingDest.saveObjectDataXML();
        holdingSource.setNumberOfShares(holdingSource.getNumberOfShares() + sourceSymbolNumberOfSharsToAdd);
        holdingDest.setNumberOfShares(holdingDest.getNumberOfShares() + destSymbolNumberOfSharsToAdd);

        // The cached balance is cleared because holdings changed without a direct balance write.
        account.invalidateBalanceCache();

        if (holdingSource != null) {
            updateEntity(holdingSource);
        }
        if (holdingDest != null) {
            updateEntity(holdingDest);
        }

        postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", holdingSource);
        postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", holdingDest);
        postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", account);

        saveData();
        return t;
    }

    public Transaction executeScheduledTransaction(ScheduledTransactionHandler sth, boolean allowReexecution) {

        // The first waiting date becomes the date of the new transaction, not the current time.
        Date dateNow = sth.firstWaitingExecuteDate();

        Transaction historyTransaction = null;

        // On re-execution, a transaction already stored under the next GID is returned as is, so
        // nothing is created twice.
        if (allowReexecution) {
            historyTransaction = (Transaction) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(sth.nextTransactionGID());
        }
        if (historyTransaction != null) {
            return historyTransaction;
        } else {
            try {
                if (sth.getTransactionHandlerType().equals("ScheduledWithdrawTransactionHandler")) {
                    Account account = sth.getAccount();
                    // The handler keeps withdrawals negative, so the amount is negated before
                    // conversion into the account currency.
                    Double rateSum = CurrencyConverter.convertCurrency(account.getCurrencyName(), sth.getCurrencyName(), -sth.getAmount());
                    // The rate for one unit scales each category share; for a rate of 0.9, a share
                    // of -20.0 becomes 18.0.
                    Double rateFinal = CurrencyConverter.convertCurrency(account.getCurrencyName(), sth.getCurrencyName(), 1.0);
                    List<Double> categoryAmount = sth.categoriesMoneyArray();
                    List<Double> r2 = new ArrayList<Double>(categoryAmount.size());
                    for(Double d:categoryAmount){
                        r2.add(-d*rateFinal);
                    }
                    Payee payee = sth.getPayee();
                    Transaction t = createWithdrawTransactionForAccount(account, sth, sth.getDesc(), payee != null ? payee.getName() : "", rateSum, sth.getOriginalCurrency(), rateFinal, -sth.getOriginalAmount(),
                            sth.getFee(), dateNow, sth.categoriesArray(), r2, null, null,sth.getNotes(),sth.tagsNames(),null);
                    return t;
                } else if (sth.getTransactionHandlerType().equals("ScheduledDepositTransactionHandler")) {
                    Account account = sth.getAccount();
                    Double rateSum = CurrencyConverter.convertCurrency(account.getCurrencyName(), sth.getCurrencyName(), sth.getAmount());
                    Double rateFinal = CurrencyConverter.convertCurrency(account.getCurrencyName(), sth.getCurrencyName(), 1.0);
                    List<Double> categoryAmount = sth.categoriesMoneyArray();
                    List<Double> r2 = new ArrayList<Double>(categoryAmount.size());
                    for(Double d:categoryAmount){
                        r2.add(d*rateFinal);
                    }
                    Payee payee = sth.getPayee();
                    Transaction t = createDepositTransactionForAccount(account, sth, sth.getDesc(), payee != null ? payee.getName() : "", rateSum, sth.getOriginalCurrency(), rateFinal, sth.getOriginalAmount(),
                            sth.getFee(), dateNow, sth.categoriesArray(), r2, null, null,  sth.getNotes(), sth.tagsNames(),null, null, null);
                    return t;
                } else if (sth.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler")) {
                    // For transfers, the rate converts from the sender's currency into the
                    // recipient's currency.
                    Double rateSum = CurrencyConverter.convertCurrency(sth.getRecipientAccount().getCurrencyName(), sth.getAccount().getCurrencyName(), 1.0);
                    List<Double> categoryAmount = sth.categoriesMoneyArray();
                    List<Double> r2 = new ArrayList<Double>(categoryAmount.size());
                    for(Double d:categoryAmount){
                        r2.add(d*rateSum);
                    }

                    // remove saved transaction (we want to override it with this one)
                    Account account = sth.getAccount();
                    Account recipientAccount = sth.getRecipientAccount();
                    // When either side is an online account, an already imported online
                    // transaction may stand for this transfer and is replaced.
                    if (account != null && account.isOnlineAccount() || (recipientAccount != null && recipientAccount.isOnlineAccount())) {
                        // The sender's amount is used as is when the sender is online; otherwise
                        // it is negated and converted for the recipient.
                        double foundAmountAbs = account != null && account.isOnlineAccount() ? sth.getAmount() : -sth.getAmount() * rateSum;
                        if (account == null || !account.isOnlineAccount()) {
                            account = recipientAccount;
                        }
                        // use sensible delta for floating point comparison
                        double delta = 1 / (2 * Math.pow(10, CurrenciesHelper.numberOfDigitsForCurrencyCode(account.getCurrencyName())));

                        Transaction foundTransaction = null;
                        for (Transaction t : account.transactionsHistory()) {
                            // Transactions already linked to a skipped scheduled transaction are
                            // never matched.
                            if (t.getAutoSkipLinkedScheduledTransactionGID() != null) {
                                continue;
                            }
                            // Once a match exists, only candidates at least as close in date to
                            // the schedule are checked further.
                            if (foundTransaction != null && Math.abs(foundTransaction.getDate().getTime() - sth.getDate().getTime()) > Math.abs(t.getDate().getTime() - sth.getDate().getTime())) {
                                continue;
                            }
                            if (Math.abs(t.getAmount() - foundAmountAbs) <= delta) {
                                // A match must be within three days: 60 * 60 * 24 * 3 * 1000 =
                                // 259,200,000 ms.
                                if (Math.abs(t.getDate().getTime() - sth.getDate().getTime()) <= 60 * 60 * 24 * 3 * 1000) {
                                    if (t.isOnlineTransaction()) {
                                        foundTransaction = t;
                                    }
                                }
                            }
                        }
                        if (foundTransaction != null) {
                            // External notifications are switched on just for this deletion, then
                            // restored to their earlier state.
                            boolean disableNoitifications = externalNotificationsDisabled;
                            if (disableNoitifications) {
                                enableExternalNotifications();
                            }
                            deleteTransaction(foundTransaction);
                            if (disableNoitifications) {
                                disableExternalNotifications();
                            }
                        }
                    }

                    Payee p = sth.getPayee();
                    // The transfer uses the absolute amount; direction comes from the sender and
                    // recipient order.
                    Transaction t = createTransferTransactionFromAccount(sth.getAccount(), sth.getRecipientAccount(), sth, sth.getDesc(),  sth.getNotes(),
                            Math.abs(sth.getAmount()), null, rateSum, null,
                            null, sth.getFee(),
                            null, dateNow, dateNow, sth.categoriesArray(),
                            r2, p != null ? p.getName() : null, null, null, sth.tagsNames());
                    return t;
                }
                // An unknown handler type returns null without logging.
                return historyTransaction;
            } catch (Exception e) {
                // failures are logged below
            }
        }

        // Only reached after an exception, which is swallowed; the caller gets null and the
        // handler is logged.
        Log.e("mwm", "executeScheduledTransaction: " + sth);
        return historyTransaction;
    }
}
