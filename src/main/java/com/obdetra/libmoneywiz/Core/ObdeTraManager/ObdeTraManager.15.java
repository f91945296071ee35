package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentPricingRecord;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankAccountInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.OnlineBankInvestmentHoldingInfo;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

public class ObdeTraManager implements NotificationObserver {
    public DataAccessor dataAccessor;
    private Handler handler;

    private void handleDuplicatePayeesOnce() {
    }

    /**
     * Resends every online bank account of signed-in users to sync, once. The done flag is set
     * even when the pass is skipped, and it is set without waiting for the save.
     */
    private void handleBadOnlineBankAccountsIdSyncOnce() {
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        boolean alreadyPerformed = prefs.getInt("RESYNCED_ONLINE_BANK_ACCOUNTS_HANDLED", 0) != 0;
        if (alreadyPerformed == false) {
            Set<User> allUsers = new HashSet<>();
            User localUser = this.getLocalUser();
            allUsers.add(localUser);
            ArrayList<User> syncUsers = this.getSyncUsers();
            allUsers.addAll(syncUsers);
            for (User user : allUsers) {
                // Users without a sync login have no server to resend to.
                if (user.getSyncLogin() == null || user.getSyncLogin().length() == 0) {
                    continue;
                }
                List<Account> accounts = user.getAccounts();
                for (Account account : accounts) {
                    OnlineBankAccount onlineBankAccount = account.getOnlineBankAccount();
                    if (onlineBankAccount != null) {
                        // The first argument, 1, is used for every record resent here. Order
                        // equals the user's current command count, so each new command is appended
                        // after the existing ones.
                        SyncCommand cmd = dataAccessor.createSyncCommand(1, onlineBankAccount.syncObjectType(), onlineBankAccount.getGID(), onlineBankAccount.objectDataXML());
                        cmd.setObjectXMLDataType(0);
                        cmd.setRevision(user.getSyncRevision());
                        cmd.setOrder(user.getSyncCommands().size());
                        cmd.setUserId(user.getId());
                        this.updateEntity(cmd);
                    }
                }
            }

            this.saveData();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("RESYNCED_ONLINE_BANK_ACCOUNTS_HANDLED", 1);
        editor.apply();
    }

    /**
     * Resets each scheduled handler's next run to its first execute date, once. The handlers then
     * recompute occurrences from the start.
     */
    private void handleBadScheduledTransactionsOnce() {
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        boolean alreadyPerformed = prefs.getInt("BAD_ST_HANDLED", 0) != 0;
        if (alreadyPerformed == false) {
            List<ScheduledTransactionHandler> handlers = DatabaseLayer.getSharedLayer().getScheduledTransactionHandlers();
            for (ScheduledTransactionHandler handler : handlers) {
                Date firstDate = handler.getFirstExecuteDate();
                handler.setExecuteDate(firstDate);
                this.updateEntity(handler);
            }

            this.saveData();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("BAD_ST_HANDLED", 1);
        editor.apply();

    }

    private void handleBadTransferWithdrawTransaction() {
        DatabaseLayer.getSharedLayer().handleBadTransferWithdrawTransaction();
    }

    private void handleBudgetsMigrationToV7() {
        for (Budget budget : this.getUser().getBudgets()) {
            budget.recalculatePastPeriodsClearedOnlyExpensesArray();
        }
    }

    /**
     * Runs in the background for the main user and every sync user. Errors are swallowed, and no
     * done flag exists, so this repeats on each call.
     */
    private void handleCategoriesDisplayOrderOnce() {
        AppDelegate.getInstance().addDisposable(
                sharedManagerObserver().
                        subscribeOn(Schedulers.io()).
                        subscribe(manager -> {
                                    CategoriesManager.reassignCategoriesDisplayOrdersForUser(manager.getUser());

                                    for (User user : manager.getSyncUsers()) {
                                        CategoriesManager.reassignCategoriesDisplayOrdersForUser(user);
                                    }
                                },
                                throwable -> {
                                })
        );
    }

    private void handleDataMigrationToV7() {
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        // The default of 9 means a missing key counts as already migrated. Only a stored value
        // below 9 triggers the work.
        int handledVersion = prefs.getInt("PREFS_MIGRATION_TO_V7_NEEDED", 9);
        if (handledVersion < 9) {
            this.handleUserCredentialsOnce();
            this.handleBudgetsMigrationToV7();
        }
    }

    /**
     * Converts predefined report type 10 into type 7 with chart type 2. This runs on every call
     * but is idempotent, because converted reports no longer match.
     */
    private void handleDrillDownReports() {
        Set<User> allUsers = new HashSet<>();
        User localUser = this.getLocalUser();
        if (localUser != null) {
            allUsers.add(localUser);
        }
        ArrayList<User> syncUsers = this.getSyncUsers();
        allUsers.addAll(syncUsers);
        for (User user : allUsers) {
            List<CustomReport> customReports = user.customReports();
            for (CustomReport report : customReports) {
                if (report.getPredefinedReportType() == 10) {
                    report.setPredefinedReportType(7);
                    report.setChartType(2);

                    this.updateEntity(report);
                    // A sync command is queued only for users with a sync login. Local-only users
                    // are just updated.
                    if (user.getSyncLogin() != null && user.getSyncLogin().length() > 0) {
                        SyncCommand cmd = dataAccessor.createSyncCommand(1, report.syncObjectType(), report.getGID(), report.objectDataXML());
                        cmd.setObjectXMLDataType(0);
                        cmd.setRevision(user.getSyncRevision());
                        cmd.setOrder(user.getSyncCommands().size());
                        cmd.setUserId(user.getId());

                        this.updateEntity(cmd);
                    }
                }
            }
        }
        this.saveData();
    }

    private void handleDuplicateTransactionBudgetLinks() {
        DatabaseLayer.getSharedLayer().handleDuplicateTransactionBudgetLinks();
    }

    private void handleEmptyAccountBudgetLinks() {
        DatabaseLayer.getSharedLayer().handleEmptyAccountBudgetLinks();
    }

    /**
     * Deletes images whose URL is null or blank, once. They are collected first so that deletion
     * does not disturb the iteration.
     */
    private void handleEmptyImagesOnce() {
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        boolean alreadyPerformed = prefs.getInt("EMPTY_IMAGES_HANDLED", 0) != 0;
        if (alreadyPerformed == false) {
            List<Image> allImages = DatabaseLayer.getSharedLayer().getAllImages();
            ArrayList<Image> deleteList = new ArrayList<>();
            for (Image image : allImages) {
                String urlStr = image.getImageUrlStr();
                if (urlStr == null || urlStr.trim().equals("")) {
                    deleteList.add(image);
                }
            }
            for (Image image : deleteList) {
                dataAccessor.deleteManagedObject(image);
            }
            this.saveData();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("EMPTY_IMAGES_HANDLED", 1);
        editor.apply();

    }

    private void handleEmptyPayees() {
        DatabaseLayer.getSharedLayer().handleEmptyPayees();
    }

    private void handleEmptyStringHistoryItems() {
        DatabaseLayer.getSharedLayer().handleEmptyStringHistoryItems();
    }

    private void handleEmptyTransactionBudgetLinks() {
        DatabaseLayer.getSharedLayer().handleEmptyTransactionBudgetLinks();
    }


    /**
     * The flag is set only when the Play Store callback runs, so a failed or thrown load retries
     * next time. force bypasses the flag.
     */
    private void handleInitialBillingInform(boolean force) {
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        String filter = "INITIAL_BILLING_INFORM_HANDLED_320";
        boolean alreadyRequested = prefs.getBoolean(filter, false);
        if (!alreadyRequested || force) {
            try {
                BillingManager.sharedInstance().loadSubscriptionsFromPlayStore((result, inv) -> {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(filter, true);
                    editor.apply();
                });
            }
            catch (Exception ex) {

            }
        }
    }

    /**
     * Shifts stored investment price dates by a time-zone offset, once per install. The work runs
     * on the io scheduler. The done flags are written only after a successful save, so a failure
     * retries next launch.
     */
    private void handleInvestmentBadUTSHistoricalDataAndManualPricesDatesOnce() {
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        boolean alreadyPerformed = prefs.getBoolean("INVESTMENT_BAD_UTC_HISTORICAL_DATES_HANDLED", false);
        if (alreadyPerformed) {
            return;
        }

        AppDelegate.getInstance().addDisposable(
                sharedManagerObserver().
                        subscribeOn(Schedulers.io()).
                        subscribe(manager -> {
                                    // On a repeated pass, a record changes only when its manual
                                    // flag matches whether it lies after 2000-01-01. Otherwise
                                    // every record is shifted.
                                    boolean alreadyPerformedRepeatCheck = prefs.getBoolean("REPEATED_INVESTMENT_BAD_UTC_HISTORICAL_DATES_HANDLED", false);
                                    ArrayList<Object> changedObjects = new ArrayList<>();

                                    List<Account> accounts = manager.getUser().allAccounts();
                                    for (Account account : accounts) {
                                        ArrayList<InvestmentPricingRecord> allRecordsToChange = new ArrayList<>();
                                        for (InvestmentHolding holding : account.investmentHoldings()) {
                                            ArrayList<InvestmentPricingRecord> recordsToChange = new ArrayList<>();
                                            for (InvestmentPricingRecord record : holding.historicalDataArray()) {
                                                Date date = record.getDate();
                                                boolean toChange = true;
                                                if (alreadyPerformedRepeatCheck) {
                                                    boolean lowerThanThreshold = (DateHelper.daysBetweenDates(DateHelper.dateWithYear(2000, 1, 1), date) > 0);
                                                    toChange = (lowerThanThreshold == record.getManual());
                                                }
                                                if (toChange) {
                                                    recordsToChange.add(record);
                                                    allRecordsToChange.add(record);
                                                }
                                            }
                                            if (recordsToChange.size() > 0) {
                                                // The prior state is snapshotted before any record
                                                // changes.
                                                holding.saveObjectDataXML();
                                                changedObjects.add(holding);
                                                for (InvestmentPricingRecord record : recordsToChange) {
                                                    double offset = 0.0;
                                                    if (record.getManual()) {
                                                        // Manual prices and investment funds shift by the
                                                        // device zone's offset at that instant. Everything
                                                        // else uses the fixed Etc/GMT-4 zone, which is UTC+4
                                                        // in that naming.
                                                        offset = TimeZone.getDefault().getOffset(record.getDate().getTime());
                                                    } else {
                                                        if (holding.getHoldingType().equals("Investment Fund")) {
                                                            offset = TimeZone.getDefault().getOffset(record.getDate().getTime());
                                                        } else {
                                                            offset = TimeZone.getTimeZone("Etc/GMT-4").getOffset(record.getDate().getTime());
                                                        }
                                                    }
                                                    Date newDate = new Date((long) (record.getDate().getTime() + offset));
                                                    if (!record.getDate().equals(newDate)) {
                                                        record.setDate(newDate);
                                                        changedObjects.add(record);
                                                    }
                                                }

                                                // The serialized historical data is rebuilt from the
                                                // now-shifted records, so the string and the array
                                                // stay consistent.
                                                holding.setHistoricalData(holding.makeHistoricalDataArrayFromPricingRecords(new ArrayList<>(holding.historicalDataArray())));

                                                holding.assignHistoricalDataToHistoricalDataStr();
                                                changedObjects.add(holding);
                                            }
                                        }

                                        // The rebalance start is moved to the first changed
                                        // record's date plus the local offset. This date may
                                        // already have been shifted above.
                                        if (allRecordsToChange.size() > 0) {
                                            double offset = TimeZone.getDefault().getOffset(allRecordsToChange.get(0).getDate().getTime());
                                            long newStartMs = (long) (allRecordsToChange.get(0).getDate().getTime() + offset);
                                            Date newStartDate = new Date(newStartMs);
                                            if (!account.getRebalanceStartDate().equals(newStartDate)) {
                                                account.saveObjectDataXML();
                                                account.setRebalanceStartDate(newStartDate);
                                                changedObjects.add(account);
                                            }
                                        }
                                    }

                                    for (Object object : changedObjects) {
                                        manager.updateEntity(object);
                                    }
                                    manager.saveData();

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("INVESTMENT_BAD_UTC_HISTORICAL_DATES_HANDLED", true);
                                    editor.putBoolean("REPEATED_INVESTMENT_BAD_UTC_HISTORICAL_DATES_HANDLED", true);
                                    editor.apply();


                                },
                                throwable -> {
                                })
        );
    }

    private void handleMW1DeletedCategoriesOnce() {
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        boolean alreadyPerformed = prefs.getInt("MW1_DELETED_CATEGORIES_HANDLED", 0) != 0;
        if (alreadyPerformed == false) {
            this.locateAndDeleteMW1DeletedCategories();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("MW1_DELETED_CATEGORIES_HANDLED", 1);
        editor.apply();
    }

    /**
     * Pushes nonzero bank-reported prices into matching holdings that have no online price source
     * of their own. Holdings priced online are left to that source.
     */
    private void handleOnlineBankAccountHoldings(OnlineBankAccountInfo info, Account account) {
        if (account != null && info != null && info.getInvestmentHoldingsArray() != null) {
            for (OnlineBankInvestmentHoldingInfo holdingInfo : info.getInvestmentHoldingsArray()) {
                // Prices within 1e-10 of zero are treated as missing, so they never overwrite a
                // real price.
                if (Math.abs(holdingInfo.getPricePerShare().doubleValue()) <= .0000000001) {
                    continue;
                }
                InvestmentHolding holding = account.investmentHoldingForSymbol(holdingInfo.getSymbol());
                if (holding != null && holding.isPricePerShareAvailableOnline() == false) {
                    this.updateInvestmentHolding(holding, holdingInfo.getPricePerShare(), new Date());
                }
            }
        }
    }

    /**
     * Brings the account's holdings in line with a bank snapshot. Local holdings absent from the
     * snapshot are added with zero shares, so they get zeroed out rather than left stale. Unknown
     * symbols get new holdings. Existing holdings take the bank's share count and descriptive
     * fields.
     */
    private void handleOnlineBankAccountHoldingsAfterInitialSync(OnlineBankAccountInfo info, Account account) {
        if (info.getInvestmentHoldingsArray() != null) {
            Locale locale = Locale.getDefault();
            List<String> obSymbols = new ArrayList<>();
            for (OnlineBankInvestmentHoldingInfo holdingInfo : info.getInvestmentHoldingsArray()) {
                if (holdingInfo == null || holdingInfo.getSymbol() == null || holdingInfo.getSymbol().isEmpty()) {
                    continue;
                }
                // Upper-cased with the default locale so the membership test below is
                // case-insensitive. Entries with null or empty symbols are ignored here and in the
                // main loop.
                obSymbols.add(holdingInfo.getSymbol().toUpperCase(locale));
            }

            List<OnlineBankInvestmentHoldingInfo> additionalHoldings = new ArrayList<>();
            for (InvestmentHolding holding : account.investmentHoldings()) {
                if (!obSymbols.contains(holding.getSymbol().toUpperCase(locale))) {
                    OnlineBankInvestmentHoldingInfo holdingInfo = new OnlineBankInvestmentHoldingInfo();
                    holdingInfo.setNumberOfShares(0.0);
                    holdingInfo.setSymbol(holding.getSymbol());
                    holdingInfo.setCusip(holding.getCusip());
                    holdingInfo.setAssetClass(holding.getAssetClass());
                    holdingInfo.setHoldingType(holding.getHoldingType());
                    holdingInfo.setDesc(holding.getDesc());
                    holdingInfo.setPricePerShare(holding.getPricePerShare());
                    holdingInfo.setPricePerShareCurrency(account.getCurrencyName());
                    additionalHoldings.add(holdingInfo);
                }
            }
            List<OnlineBankInvestmentHoldingInfo> holdings = new ArrayList<>(info.getInvestmentHoldingsArray());
            holdings.addAll(additionalHoldings);

            for (OnlineBankInvestmentHoldingInfo holdingInfo : holdings) {
                if (holdingInfo == null || holdingInfo.getSymbol() == null || holdingInfo.getSymbol().isEmpty()) {
                    continue;
                }
                InvestmentHolding holding = account.investmentHoldingForSymbol(holdingInfo.getSymbol());
                if (holding == null) {
                    // create corresponding holding
                    createInvestHoldingForAccount(account, holdingInfo);
                } else {
                    double totalSharesBought = 0.0;
                    double totalPricesCount = 0.0;
                    double totalShares = 0.0;
                    double totalPricesSum = 0.0;
                    // This starts earlier than any real transaction, so the first nonzero-priced
                    // transaction always replaces it. Later ones replace it only when dated the
                    // same or after.
                    Date latestTransactionPriceDate = DateHelper.dateWithYear(1970, 0, 0);
                    Double latestTransactionPricePerShare = null;
                    for (Transaction transaction : account.transactionsHistory()) {
                        // The symbol was already checked non-null before this loop, so this never
                        // skips.
                        if (holdingInfo.getSymbol() == null) {
                            continue;
                        }
                        double amount = 0.0;
                        double shares = 0.0;
                        if (transaction.getTransactionType().equals("InvestmentExchangeTransaction")) {
                            if (transaction.getFromSymbol() != null && transaction.getFromSymbol().toUpperCase().equals(holdingInfo.getSymbol().toUpperCase())) {
                                amount = transaction.getFromAmount();
                                shares = transaction.getFromNumberOfShares();
                            } else if (transaction.getToSymbol() != null && transaction.getToSymbol().toUpperCase().equals(holdingInfo.getSymbol().toUpperCase())) {
                                amount = transaction.getToAmount();
                                shares = transaction.getToNumberOfShares();
                            }
                        } else {
                            if (transaction.getSymbol() != null && holdingInfo.getSymbol() != null && transaction.getSymbol().toUpperCase().equals(holdingInfo.getSymbol().toUpperCase())) {
                                if (transaction.getTransactionType().equals("InvestmentSellTransaction")) {
                                    amount = transaction.getAmount();
                                    shares = -transaction.getNumberOfShares();
                                } else if (transaction.getTransactionType().equals("InvestmentBuyTransaction")) {
                                    amount = transaction.getAmount();
                                    shares = transaction.getNumberOfShares();
                                } else if (transaction.getSymbol() != null && transaction.getSymbol().toUpperCase().equals(holdingInfo.getSymbol().toUpperCase())) {
                                    amount = transaction.getAmount();
                                    shares = transaction.getNumberOfShares();
                                }
                            }
                        }

                        totalSharesBought += shares;
                        totalPricesCount += Math.abs(amount);

                        // This accumulates the running balance, not this transaction's shares; see
                        // the fallback average below.
                        totalShares += Math.abs(totalSharesBought);
                        totalPricesSum += amount;

                        if (transaction.getPricePerShare() != null && transaction.getPricePerShare() != 0) {
                            if (DateHelper.isDateLaterOrSameAsDate(transaction.getDate(), latestTransactionPriceDate)) {
                                latestTransactionPriceDate = transaction.getDate();
                                latestTransactionPricePerShare = transaction.getPricePerShare();
                            }
                        }
                    }

                    // The newest transaction price wins over the bank's quote. The bank's quote is
                    // used only when no transaction carries a nonzero price.
                    Double pricePerShare = latestTransactionPricePerShare;
                    if (pricePerShare == null || pricePerShare == 0) {
                        pricePerShare = holdingInfo.getPricePerShare();
                    }

                    holding.saveObjectDataXML();
                    holding.setNumberOfShares(holdingInfo.getNumberOfShares());

                    // The holding now carries the bank-reported share count, so a nonzero
                    // difference means this account's transaction history disagrees with the bank.
                    // Example: 10 shares bought locally and 7 reported gives 3, so the missing
                    // cost basis is -3 * price.
                    double sharesSubtraction = totalSharesBought - holding.getNumberOfShares();
                    if (Math.abs(sharesSubtraction) > 1E-11) {
                        Double totalPrice = 0.0;

                        // totalShares sums the running absolute balance after each transaction,
                        // not the shares of each one. Buys of 2 then 3 give 2 + 5 = 7, so this
                        // ratio is only a fallback for the one below.
                        if (totalShares != 0.0) {
                            totalPrice = Math.abs(totalPricesCount / totalShares);
                        }

                        // When the net share count is nonzero, the signed average (net amount /
                        // net shares) replaces the fallback above. Example: amounts 100 and 150
                        // over 2 + 3 shares give 50.
                        if (totalSharesBought != 0.0) {
                            totalPrice = Math.abs(totalPricesSum / totalSharesBought);
                        }

                        if (totalPrice == null || totalPrice == 0) {
                            totalPrice = holding.getPricePerShare();
                        }

                        if (totalPrice == null || totalPrice == 0) {
                            totalPrice = CurrencyConverter.convertCurrency(holding.getInvestmentAccount().getCurrencyName(), holding.getSymbol(), 1.0);
                        }

                        // Last resort. It blocks the current thread until the callback releases
                        // the semaphore, so it must never be reached on the main thread. If the
                        // callback never fires, the thread waits forever.
                        if (totalPrice == null || totalPrice == 0.0) {
                            // wait for the asynchronous rate lookup to finish
                            Semaphore sem = new Semaphore(0);
                            Double[] finalRate = {0.0};
                            CurrencyConverter.convertCurrency(holding.getInvestmentAccount().getCurrencyName(), holding.getSymbol(), 1.0, new CompleteBlock<Double>() {
                                @Override
                                public void complete(Double result) {
                                    finalRate[0] = result;
                                    sem.release();
                                }
                            });
                            try {
                                sem.acquire();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // If the wait was interrupted, this is still 0.0 and the price is left
                            // unchanged below.
                            totalPrice = finalRate[0];
                        }

                        if (totalPrice != null && totalPrice != .0) {
                            holding.setPricePerShare(totalPrice);
                        }

                        // Negative when the bank reports more shares than the history explains. It
                        // is written even when totalPrice stayed 0, giving a zero cost basis.
                        holding.setCostBasisOfMissingOBShares(-sharesSubtraction * totalPrice);
                    }

                    holding.setDesc(holdingInfo.getDesc());
                    holding.setHoldingType(holdingInfo.getHoldingType());
                    holding.setAssetClass(holdingInfo.getAssetClass());
                    holding.setCusip(holdingInfo.getCusip());
                    this.updateEntity(holding);

                    this.postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", holding);
                    this.postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", holding.getAccount());
                }
            }
        }
    }

    /**
     * Recomputes each transfer's rate as |deposit / withdrawal| and syncs both sides when they
     * differ. A zero withdrawal amount yields infinity or NaN.
     */
    private void handleTransfersExchangeRatesForAllUsers() {
        Set<User> allUsers = new HashSet<>();
        User localUser = this.getLocalUser();
        allUsers.add(localUser);
        ArrayList<User> syncUsers = this.getSyncUsers();
        allUsers.addAll(syncUsers);
        for (User user : allUsers) {
            List<Account> accounts = user.getAccounts();
            for (Account account : accounts) {
                List<Transaction> history = account.transactionsHistory();
                for (Transaction transaction : history) {
                    if (transaction.getTransactionType().equals("TransferWithdrawTransaction")) {
                        Transaction recipientTransaction = transaction.getRecipientTransaction();
                        if (recipientTransaction == null) {
                            continue;
                        }
                        double exchangeRate = Math.abs(recipientTransaction.getAmount().doubleValue() / transaction.getAmount().doubleValue());
                        // The withdrawal's rate is rewritten only when it is already set. The
                        // recipient side is always compared.
                        if (transaction.getCurrencyExchangeRate() != null && transaction.getCurrencyExchangeRate() != exchangeRate) {
                            transaction.setCurrencyExchangeRate(exchangeRate);
                            this.updateEntity(transaction);
                            SyncCommand cmd = dataAccessor.createSyncCommand(1, transaction.syncObjectType(), transaction.getGID(), transaction.objectDataXML());
                            cmd.setObjectXMLDataType(0);
                            cmd.setRevision(user.getSyncRevision());
                            cmd.setOrder(user.getSyncCommands().size());
                            cmd.setUserId(user.getId());
                            this.updateEntity(cmd);
                        }

                        if (recipientTransaction.getCurrencyExchangeRate() != exchangeRate) {
                            recipientTransaction.setCurrencyExchangeRate(exchangeRate);
                            this.updateEntity(recipientTransaction);
                            SyncCommand cmd = dataAccessor.createSyncCommand(1, recipientTransaction.syncObjectType(), recipientTransaction.getGID(), recipientTransaction.objectDataXML());
                            cmd.setObjectXMLDataType(0);
                            cmd.setRevision(user.getSyncRevision());
                            cmd.setOrder(user.getSyncCommands().size());
                            cmd.setUserId(user.getId());
                            this.updateEntity(cmd);
                        }
                    }
                }
            }
        }

        this.saveData();
    }

    private void handleTransfersExchangeRatesForUser(User user) {
        List<Transaction> transferTransaction = new ArrayList<>();
        List<Account> accounts = user.getAccounts();
        for (Account account : accounts) {
            List<Transaction> history = account.transactionsHistory();
            for (Transaction transaction : history) {
                if (transaction.getTransactionType().equals("TransferWithdrawTransaction")) {
                    transferTransaction.add(transaction);
                }
            }
        }
        // Transfers are gathered first, then updated, so the history is not mutated while it is
        // being iterated. Unlike the all-users pass, this queues no sync commands and snapshots
        // prior state before each change.
        for (Transaction transaction : transferTransaction) {
            Transaction recipientTransaction = transaction.getRecipientTransaction();
            if (recipientTransaction == null) {
                continue;
            }
            double exchangeRate = Math.abs(recipientTransaction.getAmount().doubleValue() / transaction.getAmount().doubleValue());
            // Unboxing a null stored rate throws here.
            if (transaction.getCurrencyExchangeRate() != exchangeRate) {
                transaction.saveObjectDataXML();
                transaction.setCurrencyExchangeRate(exchangeRate);
                this.updateEntity(transaction);
                this.postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction);
            }

            if (recipientTransaction.getCurrencyExchangeRate() != exchangeRate) {
                recipientTransaction.saveObjectDataXML();
                recipientTransaction.setCurrencyExchangeRate(exchangeRate);
                this.updateEntity(recipientTransaction);
                this.postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", recipientTransaction);
            }
        }

        this.saveData();
    }

    /**
     * Runs the all-users pass once per install.
     */
    private void handleTransfersExchangeRatesOnce() {
        final String handlerKey = "TRANSFERS_EXCHANGE_RATES_HANDLED";
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        boolean handled = prefs.getInt(handlerKey, 0) != 0;
        if (handled) {
            return;
        }
        this.handleTransfersExchangeRatesForAllUsers();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(handlerKey, 1);
        editor.apply();
    }

    /**
     * Queues every transfer deposit for resend, only for a signed-in user whose sync migration
     * state is 1. The done flag is still set for all other users, so they are never revisited.
     */
    private void handleUnsyncedTransferDepositsOnce() {
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        boolean alreadyPerformed = prefs.getInt("UNSYNCED_TRANSFER_DEPOSITS_HANDLED", 0) == 1;
        if (alreadyPerformed) {
            return;
        }

        User user = this.getUser();
        if (user.getSyncLogin() != null && user.getSyncLogin().length() > 0) {
            if (user.getSyncMigrationState() != null && user.getSyncMigrationState() == 1) {
                List<Account> accounts = user.getAccounts();
                for (Account account : accounts) {
                    List<Transaction> history = account.transactionsHistory();
                    for (Transaction transaction : history) {
                        if (transaction.getTransactionType().equals("TransferDepositTransaction")) {
                            SyncCommand cmd = dataAccessor.createSyncCommand(1, transaction.syncObjectType(), transaction.getGID(), transaction.objectDataXML());
                            cmd.setObjectXMLDataType(0);
                            cmd.setRevision(user.getSyncRevision());
                            cmd.setOrder(user.getSyncCommands().size());
                            cmd.setUserId(user.getId());
                            this.updateEntity(cmd);
                        }
                    }
                }
            }
        }
        this.saveData();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("UNSYNCED_TRANSFER_DEPOSITS_HANDLED", 1);
        editor.apply();
    }
}
