package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.SharedPreferences;
import android.os.Handler;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.NSThread;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentObjectInfo;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentsRatesHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ObdeTraManager implements NotificationObserver {
    private Handler handler;
    private NSThread syncThread = null;
    public DataAccessor dataAccessor;

    public void updateInvestmentHolding(InvestmentHolding holding, Double price, Date date) {
        // A null or zero price or a missing date leaves the holding untouched. Zero is refused so
        // it is never stored as a manual price.
        if (price == null || price == 0 || date == null) return;
        // Prices are keyed by the UTC start of the day, so a second edit on the same day replaces
        // the first entry instead of adding another.
        date = DateHelper.timelessDateFromDate(date);
        date = DateHelper.convertDateToUTC(date);
        HashMap<Date, Double> historicalPricesPerShare = holding.getManualHistoricalPricesPerShare();
        if (historicalPricesPerShare == null) {
            historicalPricesPerShare = new HashMap<>();
        }
        historicalPricesPerShare.put(date, price);
        holding.setManualHistoricalPricesPerShare(historicalPricesPerShare);

        InvestmentObjectInfo investmentObjectInfo = InvestmentsRatesHelper.getDefaultHelper().getStockInfoFromCache(holding.getSymbol(), holding.getInvestmentObjectType(), holding.getCurrencyName());
        Date lastDate = new Date();
        // Choose between the closest manual price and the cached quote by which date lies nearer
        // to now. With no manual date, a cached quote is used only when its price is positive.
        // With no cached date, the manual price is used.
        Date nearestHoldingDate = holding.manualHistoricalPastDateClosestToDate(lastDate);
        if (nearestHoldingDate == null && investmentObjectInfo != null && investmentObjectInfo.getDate() != null) {
            if (investmentObjectInfo.pricePerShare() > 0) {
                holding.setPricePerShare(investmentObjectInfo.pricePerShare());
            }
        } else if (nearestHoldingDate != null && (investmentObjectInfo == null || investmentObjectInfo.getDate() == null)) {
            holding.setPricePerShare(holding.getManualHistoricalPricesPerShare().get(nearestHoldingDate));
        } else if (nearestHoldingDate != null && investmentObjectInfo.getDate() != null) {
            date = DateHelper.timelessDateFromDate(investmentObjectInfo.getDate());
            date = DateHelper.convertDateToUTC(date);
            long holdingInterval = DateHelper.timeIntervalSinceDate(nearestHoldingDate, lastDate);
            long additionalHInterval = DateHelper.timeIntervalSinceDate(date, lastDate);
            if (Math.abs(holdingInterval) <= Math.abs(additionalHInterval)) {
                holding.setPricePerShare(holding.getManualHistoricalPricesPerShare().get(nearestHoldingDate));
            } else {
                holding.setPricePerShare(investmentObjectInfo.pricePerShare());
            }
        }

        // The save comes after the notification, so observers see the changed holding before it is
        // persisted.
        updateEntity(holding);
        postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", holding);
        saveData();
    }

    public Payee updatePayee(Payee payee, String name) {
        // Snapshots are taken before any field changes, so each record keeps its prior state for
        // the change log.
        payee.saveObjectDataXML();
        List<Transaction> transactions = payee.transactions();
        List<ScheduledTransactionHandler> scheduledHandlerList = payee.scheduledTransactions();
        for (Transaction transaction : transactions) {
            transaction.saveObjectDataXML();
            updateEntity(transaction);
        }
        for (ScheduledTransactionHandler scheduledTransactionHandler : scheduledHandlerList) {
            scheduledTransactionHandler.saveObjectDataXML();
            updateEntity(scheduledTransactionHandler);
        }
        // The name is trimmed before saving, so names that differ only by surrounding spaces end
        // up the same. A null name throws here, after the snapshots are already taken.
        payee.setName(name.trim());
        updateEntity(payee);
        postNotificationName("MWM_EVENT_PAYEE_CHANGED", payee);
        // Each linked transaction and schedule gets its own change notice, because they show the
        // payee's name.
        for (Transaction transaction : transactions) {
            postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction);
        }
        for (ScheduledTransactionHandler scheduledTransactionHandler : scheduledHandlerList) {
            postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED", scheduledTransactionHandler);
        }
        // Returns null when the save fails, even though the in-memory entities are already
        // changed.
        if (!saveData()) return null;
        return payee;
    }

    public Budget updateRepeatableBudget(Budget budget, String budgetName, String subtitleText, String note,
                                         double balance, double originalBalance, int budgetRepeatType,
                                         String periodColorHex, List<Account> accountsMonitoringList,
                                         List<Category> categorysToMonitorList, String tagsPredicateToMonitor,
                                         Date startDate, int duration, int ycleUnits, boolean doMonthlyTransfer,
                                         boolean isNewBalanceSet, String userInfo) {
        budget.saveObjectDataXML();
        Date currentDate = new Date();
        boolean tagsPredicateChanged = false;
        // True when the new predicate differs from the stored one in value or in nullness. Both
        // null counts as unchanged.
        if ((tagsPredicateToMonitor != null && !tagsPredicateToMonitor.equals(budget.getTagsPredicateToMonitor())) || (tagsPredicateToMonitor == null && budget.getTagsPredicateToMonitor() != null)) {
            tagsPredicateChanged = true;
        }

        boolean isPeriodMoneyTransferEnabled = budget.getIsPeriodMoneyTransferEnabled();

        // Period numbers and old duration fields are read before the data accessor rewrites the
        // budget. Reading them afterwards would always compare equal and skip the rebuild.
        int newBudgetTimePeriod = DateHelper.numberOfPeriodsFromStartDate(startDate, currentDate, ycleUnits, duration);
        int oldBudgetTimePeriod = budget.currentPeriodNumber();
        int oldDurationUnits = budget.getDurationUnits();
        int oldDuration = budget.getDuration();

        // A null result skips every balance and notification step, but saveData still runs and its
        // result decides between null and the null edit.
        Budget editBudget = dataAccessor.updateRepeatableBudget(budget, budgetName, subtitleText, note, balance,
                originalBalance, budgetRepeatType, periodColorHex, accountsMonitoringList, categorysToMonitorList,
                startDate, duration, ycleUnits, budget.getDisplayOrder(), userInfo);

        if (editBudget != null) {
            if (tagsPredicateChanged) {
                assignTransactionsTagsNamesBasedPredicate(tagsPredicateToMonitor, editBudget);
            }

            if (doMonthlyTransfer && isNewBalanceSet) {
                if ((newBudgetTimePeriod != oldBudgetTimePeriod
                        || duration != oldDuration
                        || ycleUnits != oldDurationUnits
                        || tagsPredicateChanged == true)
                        && (isPeriodMoneyTransferEnabled)) {

                    // Rebuild the balance from transactions between the stored start date and the
                    // active period start. This runs only when period transfer was already enabled
                    // and the period, duration, units or tag predicate changed.
                    Date periodStartDate = budget.getStartDate();
                    Date periodEndDate = budget.activeStartDate();
                    List<Category> budgetCategories = budget.categoriesToMonitor();
                    double calculatedBalance = 0.0;

                    for (Account account : getUser().getAccounts()) {
                        // Each account's transactions are loaded separately; an account whose
                        // transactions fail any of the budget's account, tag or category tests
                        // adds nothing.
                        List<Transaction> transactions = DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount(account, periodStartDate, periodEndDate, 2);
                        for (Transaction transaction : transactions) {
                            boolean tagsTest = false;
                            if (budget.isTransactionAcceptedByTags(transaction) && budget.isTransactionAcceptedByCategories(transaction)) {
                                tagsTest = true;
                            }
                            if (!budget.isTransactionAcceptedByAccount(transaction) || !tagsTest) continue;

                            // Only assignments whose category the budget monitors are summed, so a
                            // split transaction adds just its matching parts.
                            for (CategoryAssigment assigment : transaction.categoriesAssigments()) {
                                if (budgetCategories.contains(assigment.getCategory())) {
                                    calculatedBalance += assigment.getAmount();
                                }
                            }
                        }
                    }
                    // Convert the summed category amounts into the new balance: x - (-y) is x + y.
                    // Example: old period 2, opening 100, summed amounts -30, carried 10 gives
                    // 2*100 + (-30) + 100 + 10 = 280.
                    calculatedBalance = oldBudgetTimePeriod * budget.getOpeningBalance() - (-calculatedBalance);
                    calculatedBalance += budget.getOpeningBalance();
                    calculatedBalance += budget.getCarriedBalance();

                    budget.setBalance(calculatedBalance);
                    updateEntity(budget);
                } else {
                    budget.setBalance(balance);
                    updateEntity(budget);
                }
            } else {
                budget.setBalance(balance);
                updateEntity(budget);
            }

            // The check date and the transfer flag are written after the balance step, because
            // that step reads the old flag through isPeriodMoneyTransferEnabled.
            budget.setLastPeriodCheckDate(currentDate);
            budget.setIsPeriodMoneyTransferEnabled(doMonthlyTransfer);

            updateEntity(budget);
            updateChangedBudgetTransactions(budget);
            postNotificationName("MWM_EVENT_BUDGET_CHANGED", budget);
            checkLowAndExceededBudget(budget);
            notifyExceededBudgets();
        }

        if (!saveData()) return null;
        return editBudget;
    }

    public ScheduledTransactionHandler updateScheduledDepositTransaction(ScheduledTransactionHandler handler, Account account,
                                                                         boolean canRepeated, Date executeDate,
                                                                         int repeatPeriod, int repeatPeriodUnit, int installments, String name,
                                                                         final String payeeName, List<Category> categoryList,
                                                                         List<Double> amountList, double baseCurrencyAmount,
                                                                         double accountCurrencyAmount,
                                                                         String note, boolean autoPay,
                                                                         final String checkNo, ArrayList<String> tags) {
        boolean fistDateChanged = false;
        boolean autoPayChanged = false;
        boolean installmentsChanged = false;

        // A weekly period is stored as a period in days
        if (repeatPeriodUnit == 3) {
            repeatPeriod *= 7;
            repeatPeriodUnit = 5;
        }

        // A handler of another kind is deleted and a new deposit handler is created in its place,
        // so the returned object is not the one passed in.
        if (!handler.getTransactionHandlerType().equals("ScheduledDepositTransactionHandler")) {
            deleteScheduledTransactionHandler(handler);
            return createScheduledDepositTransactionFor(account, canRepeated,
                    executeDate, repeatPeriod, repeatPeriodUnit, installments, name, payeeName, categoryList,
                    amountList, baseCurrencyAmount, accountCurrencyAmount, note, autoPay, checkNo, tags);
        } else {
            handler.saveObjectDataXML();
            // Seconds are dropped before the first-date comparison. Otherwise an unchanged minute
            // would still count as a changed schedule.
            executeDate = DateHelper.dateRemoveSeconds(executeDate);

            if (handler.installments() != installments) {
                installmentsChanged = true;
            }

            if (handler.getFirstExecuteDate().getTime() - executeDate.getTime() != 0) {
                fistDateChanged = true;
            }

            // Only switching auto-pay on counts as a change. Switching it off keeps the pending
            // schedule as it is.
            if (!handler.getAutoPay() && autoPay == true) {
                autoPayChanged = true;
            }

            boolean isRepeatable = handler.getIsRepeatable();
            boolean isRepearableChanged = (handler.getIsRepeatable().booleanValue() != canRepeated);

            // A change to the period, units, installments, first date, switching auto-pay on, or
            // repeatability restarts the schedule from executeDate. Otherwise a repeatable handler
            // keeps its current next and first execute dates.
            boolean updateScheduledTransactions = false;
            if ((repeatPeriod != handler.getDuration().intValue())
                    || (repeatPeriodUnit != handler.getDurationUnits().intValue())
                    || installmentsChanged
                    || fistDateChanged
                    || autoPayChanged
                    || isRepearableChanged) {
                updateScheduledTransactions = true;
            }

            // The execute and first dates are chosen from the values read before this call,
            // because it overwrites the handler.
            handler = dataAccessor.updateScheduledDepositTransactionHandler(handler, account, canRepeated,
                    !updateScheduledTransactions && isRepeatable ? handler.getExecuteDate() : executeDate,
                    !updateScheduledTransactions && isRepeatable ? handler.getFirstExecuteDate() : executeDate,
                    repeatPeriod, repeatPeriodUnit, name, checkNo,
                    categoryList, amountList, baseCurrencyAmount, accountCurrencyAmount, note, autoPay);
            handler.setInstallments(installments);
            handler.setCurrencyName(account.getCurrencyName());

            // A blank name clears the payee. A name not found for the account's user creates a new
            // payee. A null name throws here, unlike the transfer version.
            if (payeeName.length() > 0) {
                Payee payee = account.getUser().findPayeeWithName(payeeName);
                if (payee == null) {
                    payee = createPayeeForUser(account.getUser(), payeeName);
                }
                handler.setPayeeId(payee.getId());
            } else {
                handler.setPayeeId(null);
            }

            addTagsNames(tags, handler, true);

            handler.setIsAPNNeedUpdate(true);

            // A restarted schedule drops its pending executions and is enabled again. The
            // total-count notice below is sent only in that case.
            if (updateScheduledTransactions) {
                handler.setWaitingExecutesCount(0);
            }

            if (updateScheduledTransactions) {
                handler.setDisableExecution(false);
            }

            // Increment update counter
            handler.setUpdatesCount(handler.getUpdatesCount() + 1);
            updateEntity(handler);
            postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED", handler);
            if (updateScheduledTransactions) {
                postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED", scheduledTransactionsWaitingToExecuteTotalCount());
            }

            if (!saveData()) return null;
            return handler;
        }
    }

    public ScheduledTransactionHandler updateScheduledTransferTransaction(ScheduledTransactionHandler handler, Account accountFrom,
                                                                          Account accountTo, boolean canRepeated, Date executeDate,
                                                                          int repeatPeriod, int repeatPeriodUnit, int installments, String name,
                                                                          final String payeeName, String note, List<Category> categoryList, List<Double> amountList,
                                                                          double rate, String checkNo, double accountCurrencyAmount, boolean autoPay, ArrayList<String> tags) {
        boolean fistDateChanged = false;
        boolean autoPayChanged = false;
        boolean installmentsChanged = false;

        // A weekly period is stored as a period in days
        if (repeatPeriodUnit == 3) {
            repeatPeriod *= 7;
            repeatPeriodUnit = 5;
        }

        // A handler of another kind is replaced by a newly created transfer handler.
        if (!handler.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler")) {
            deleteScheduledTransactionHandler(handler);
            return createScheduledTransferTransactionForAccount(accountFrom, accountTo, canRepeated,
                    executeDate, repeatPeriod, repeatPeriodUnit, installments, name, payeeName, categoryList, amountList,
                    rate, checkNo, accountCurrencyAmount, autoPay, note, tags);
        } else {
            handler.saveObjectDataXML();
            executeDate = DateHelper.dateRemoveSeconds(executeDate);

            if (handler.installments() != installments) {
                installmentsChanged = true;
            }

            if (handler.getFirstExecuteDate().getTime() - executeDate.getTime() != 0) {
                fistDateChanged = true;
            }

            if (!handler.getAutoPay() && autoPay == true) {
                autoPayChanged = true;
            }

            // Same restart rule as the deposit update. The currency comes from the source account.
            boolean isRepeatable = handler.getIsRepeatable();
            boolean isRepearableChanged = (handler.getIsRepeatable().booleanValue() != canRepeated);

            boolean updateScheduledTransactions = false;
            if ((repeatPeriod != handler.getDuration().intValue())
                    || (repeatPeriodUnit != handler.getDurationUnits().intValue())
                    || installmentsChanged
                    || fistDateChanged
                    || autoPayChanged
                    || isRepearableChanged) {
                updateScheduledTransactions = true;
            }

            handler = dataAccessor.updateScheduledTransferTransactionHandler(handler, accountFrom, accountTo, canRepeated,
                    !updateScheduledTransactions && isRepeatable ? handler.getExecuteDate() : executeDate,
                    !updateScheduledTransactions && isRepeatable ? handler.getFirstExecuteDate() : executeDate,
                    repeatPeriod, repeatPeriodUnit, name, note,
                    categoryList, amountList, rate, checkNo,
                    accountCurrencyAmount, autoPay);
            handler.setInstallments(installments);
            handler.setCurrencyName(accountFrom.getCurrencyName());

            // Unlike the deposit and withdraw versions, a null payee name is allowed here and
            // clears the payee.
            if (payeeName != null && payeeName.length() > 0) {
                Payee payee = accountFrom.getUser().findPayeeWithName(payeeName);
                if (payee == null) {
                    payee = createPayeeForUser(accountFrom.getUser(), payeeName);
                }
                handler.setPayeeId(payee.getId());
            } else {
                handler.setPayeeId(null);
            }

            addTagsNames(tags, handler, true);

            handler.setIsAPNNeedUpdate(true);

            if (updateScheduledTransactions) {
                handler.setWaitingExecutesCount(0);
            }

            if (updateScheduledTransactions) {
                handler.setDisableExecution(false);
            }

            // Increment update counter
            handler.setUpdatesCount(handler.getUpdatesCount() + 1);
            updateEntity(handler);
            postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED", handler);
            if (updateScheduledTransactions) {
                postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED", scheduledTransactionsWaitingToExecuteTotalCount());
            }

            if (!saveData()) return null;
            return handler;
        }
    }

    public ScheduledTransactionHandler updateScheduledWithdrawTransaction(ScheduledTransactionHandler handler, Account account,
                                                                          boolean canRepeated, Date executeDate,
                                                                          int repeatPeriod, int repeatPeriodUnit, int installments, String name,
                                                                          final String payeeName, List<Category> categoryList,
                                                                          List<Double> amountList, double baseCurrencyAmount,
                                                                          double accountCurrencyAmount,
                                                                          String note, boolean autoPay,
                                                                          final String checkNo, ArrayList<String> tags) {
        boolean fistDateChanged = false;
        boolean autoPayChanged = false;
        boolean installmentsChanged = false;

        // A weekly period is stored as a period in days
        if (repeatPeriodUnit == 3) {
            repeatPeriod *= 7;
            repeatPeriodUnit = 5;
        }

        // A handler of another kind is replaced by a newly created withdraw handler.
        if (!handler.getTransactionHandlerType().equals("ScheduledWithdrawTransactionHandler")) {
            deleteScheduledTransactionHandler(handler);
            return createScheduledWithdrawTransactionFor(account,
                    canRepeated, executeDate,
                    repeatPeriod, repeatPeriodUnit,
                    installments, name, payeeName,
                    categoryList, amountList,
                    baseCurrencyAmount,
                    accountCurrencyAmount,
                    note, autoPay, checkNo, tags);
        } else {
            handler.saveObjectDataXML();
            executeDate = DateHelper.dateRemoveSeconds(executeDate);

            if (handler.installments() != installments) {
                installmentsChanged = true;
            }

            if (handler.getFirstExecuteDate().getTime() - executeDate.getTime() != 0) {
                fistDateChanged = true;
            }

            if (!handler.getAutoPay() && autoPay) {
                autoPayChanged = true;
            }

            boolean isRepeatable = handler.getIsRepeatable();
            boolean isRepearableChanged = (handler.getIsRepeatable().booleanValue() != canRepeated);

            boolean updateScheduledTransactions = false;
            if ((repeatPeriod != handler.getDuration().intValue())
                    || (repeatPeriodUnit != handler.getDurationUnits().intValue())
                    || installmentsChanged
                    || fistDateChanged
                    || autoPayChanged
                    || isRepearableChanged) {
                updateScheduledTransactions = true;
            }

            handler = dataAccessor.updateScheduledWithdrawTransactionHandler(handler, account, canRepeated,
                    !updateScheduledTransactions && isRepeatable ? handler.getExecuteDate() : executeDate,
                    !updateScheduledTransactions && isRepeatable ? handler.getFirstExecuteDate() : executeDate,
                    repeatPeriod, repeatPeriodUnit, name, checkNo,
                    categoryList, amountList, baseCurrencyAmount, accountCurrencyAmount, note, autoPay);

            // The currency name is not reset here. The tags go through setTagsNames, not the
            // addTagsNames used by the deposit and transfer versions.
            handler.setInstallments(installments);
            if (payeeName.length() > 0) {
                Payee payee = account.getUser().findPayeeWithName(payeeName);
                if (payee == null) {
                    payee = createPayeeForUser(account.getUser(), payeeName);
                }
                handler.setPayeeId(payee.getId());
            } else {
                handler.setPayeeId(null);
            }

            setTagsNames(tags, handler, true);

            handler.setIsAPNNeedUpdate(true);

            if (updateScheduledTransactions) {
                handler.setWaitingExecutesCount(0);
            }

            if (updateScheduledTransactions) {
                handler.setDisableExecution(false);
            }

            // Increment update counter
            handler.setUpdatesCount(handler.getUpdatesCount() + 1);
            updateEntity(handler);
            postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED", handler);
            if (updateScheduledTransactions) {
                postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED", scheduledTransactionsWaitingToExecuteTotalCount());
            }

            if (!saveData()) return null;
            return handler;
        }
    }

    public boolean updateSyncSettingsWithSyncCommand(SyncCommandDTO syncCommand) {
        // Only the protection password is applied, and only when the migration state is neither 0
        // nor 2. Every other case still returns true, so the command counts as handled.
        if (getUser().getSyncMigrationState().intValue() != 0 && getUser().getSyncMigrationState().intValue() != 2) {
            if (!syncCommand.objectDataDictValid) {
                syncCommand.parseObjectDataXML();
            }

            // A command without a "key" entry throws here.
            String key = (String) syncCommand.objectDataDict.get("key");
            String val = (String) syncCommand.objectDataDict.get("value");
            if (key.equals("protectionPassword")) {
                setUserProtectionPassword(val, true);
            }
        }
        return true;
    }

    public Tag updateTag(Tag tag, String tagName) {
        String oldName = tag.getName();
        // The trimmed name is stored, and budget predicates are rewritten from the old name to the
        // stored one.
        tagName = tagName.trim();
        tag.saveObjectDataXML();
        tag.setName(tagName);
        updateEntity(tag);

        // Update budget tag predicates that refer to the old tag name
        updateBudgetsTagsPredicatesForChangedTagName(oldName, tag.getName());

        // Send change notification
        postNotificationName("MWM_EVENT_TAG_CHANGED", tag);

        if (!saveData()) return null;
        return tag;
    }

    public void updateVoidChequeStatus(Transaction transaction) {
        // The update runs on an IO thread once the shared manager is available. Errors are
        // swallowed, so the caller gets no result.
        AppDelegate.getInstance().addDisposable(
                sharedManagerObserver()
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                manager -> {
                                    transaction.setVoidChequeSynced(false);
                                    manager.updateEntity(transaction);
                                    manager.postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction);
                                    manager.saveData();
                                }, throwable -> {
                                }
                        )
        );
    }

    /**
     * Does nothing if the sync thread was never started or sync is disabled. Otherwise it wakes a
     * sync thread waiting on its own monitor. The notify must happen while holding that monitor.
     */
    public void wakeUpSync() {
        if (syncThread != null) {
            if (!isSyncEnabled()) {
                return;
            }
            try {
                synchronized (syncThread) {
                    syncThread.notify();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * 10 is returned until a count has been stored in the library preferences.
     */
    public int wrongPasswordAttemptCountLeft() {
        SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", 0);
        return preferences.getInt("PASSWORD_PROTECTION_ATTEMPTS_COUNT", 10);
    }

    public interface ProcessTaskListener {
        void onProcessTaskFinish(int status, NSError error);
    }

    public static class AmountTextFieldInputStyleEnum {
        public static final int AmountTextFieldInputStyleNormal = 0;
        public static final int AmountTextFieldInputStylePOS = 1;
    }
}
