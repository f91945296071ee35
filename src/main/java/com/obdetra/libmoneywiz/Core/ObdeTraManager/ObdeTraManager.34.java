package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.os.Handler;
import android.os.Looper;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ObdeTraManager implements NotificationObserver {

    public DataAccessor dataAccessor;

    public CustomReport createReportForUser(User user, int predefinedReportType,
                                            int mainDataType,
                                            List<TransactionsFilter> transactionsFiltersArrayUnsaved,
                                            int chartType,
                                            int chartOption,
                                            int breakdownPeriod,
                                            int predefinedRangePeriod,
                                            Date fromDate, Date toDate,
                                            boolean calculateData) {
        return this.createReportForUser(user, predefinedReportType, mainDataType, transactionsFiltersArrayUnsaved, chartType, chartOption, breakdownPeriod, predefinedRangePeriod, fromDate, toDate, calculateData, false);
    }

    public CustomReport createReportForUser(User user, int predefinedReportType,
                                            int mainDataType,
                                            List<TransactionsFilter> transactionsFiltersArrayUnsaved,
                                            int chartType,
                                            int chartOption,
                                            int breakdownPeriod,
                                            int predefinedRangePeriod,
                                            Date fromDate, Date toDate,
                                            boolean calculateData,
                                            boolean includeScheduledTransactions) {
        return this.createReportForUser(user, predefinedReportType, mainDataType,
                new ArrayList<TransactionsFilter>(transactionsFiltersArrayUnsaved), chartType, chartOption, breakdownPeriod,
                predefinedRangePeriod, fromDate, toDate, calculateData, includeScheduledTransactions, null);
    }

    public CustomReport createReportForUser(User user, int predefinedReportType,
                                            int mainDataType,
                                            ArrayList<TransactionsFilter> transactionsFiltersArrayUnsaved,
                                            int chartType,
                                            int chartOption,
                                            int breakdownPeriod,
                                            int predefinedRangePeriod,
                                            Date fromDate, Date toDate,
                                            boolean calculateData,
                                            boolean includeScheduledTransactions,
                                            final CustomReport.MWReportStateDelegate delegate) {
        // Periods 6 and 7 keep the given dates, every other period derives its own range
        if(predefinedRangePeriod != 7 &&
                predefinedRangePeriod != 6) {
            fromDate = DateHelper.startDateForPeriod(predefinedRangePeriod);
            toDate = DateHelper.endDateForPeriod(predefinedRangePeriod);
        }
        final CustomReport r = dataAccessor.createCustomReport();
        r.setOnMWReportStateDelegate(delegate);
        r.setUser(user);
        r.setPredefinedReportType(NumberHelper.intNumber(predefinedReportType));
        r.setMainDataType(NumberHelper.intNumber(mainDataType));
        // Filters are stored serialized to bytes, so the list passed in is not kept live by the
        // report.
        r.setFiltersArray(r.convertArrayListToByteArray(transactionsFiltersArrayUnsaved));
        r.setChartType(NumberHelper.intNumber(chartType));
        r.setChartOptions(NumberHelper.intNumber(chartOption));
        r.setPredefinedDatesPeriod(NumberHelper.intNumber(predefinedRangePeriod));
        r.setBreakdownPeriod(NumberHelper.intNumber(breakdownPeriod));
        r.setFromDate(fromDate);
        r.setToDate(toDate);
        r.setIncludeSheduledTransactions(includeScheduledTransactions);

        // Report type 2 always includes scheduled transactions, overriding the
        // includeScheduledTransactions argument set just above.
        if(predefinedReportType == 2) {
            r.setIncludeSheduledTransactions(true);
        }


        if(calculateData) {
            // State 2 is set before the calculation runs, so the report already carries it while
            // its data is computed.
            r.setState(2);

            r.calculateReportData();


            TransactionsGroup rootGroup = r.transactionsRootGroup;



            // The root group or its subgroup list can be null, for example when the calculation
            // produced no groups, so both are checked before walking them.
            if(rootGroup != null && rootGroup.getSubGroupesArray() != null) {
                for (TransactionsGroup group : rootGroup.getSubGroupesArray()) {
                    if(group.getTransactionsArray() != null)
                        for (Object t : group.getTransactionsArray()) {
                            // Transfer deposits and withdrawals are skipped: their amounts are
                            // left in the account currency while every other transaction is
                            // converted below.
                            if (t instanceof TransactionDTO && !((TransactionDTO) t).getType().equals("TransferDepositTransaction") &&
                                    !((TransactionDTO) t).getType().equals("TransferWithdrawTransaction")) {
                                TransactionDTO transaction = (TransactionDTO) t;
                                // The group's own currency wins; the report currency is the
                                // fallback when the group has none.
                                String curName = group.getGroupCurrencyName();
                                if(curName == null) {
                                    curName = r.currencyName;
                                }
                                // Rewrites the DTO amount in place, from the account currency into
                                // the group or report currency. Running this a second time on the
                                // same DTOs would convert twice.
                                transaction.setAmount(CurrencyConverter.convertCurrency(curName, transaction.getAccountCurrencyName(), transaction.getAmount().doubleValue()));
                                // Budget transfers have their report-currency amount negated, so a
                                // value of 50 becomes -50; a null amount is left as it is.
                                if(transaction.getType().equals("TransferBudgetTransaction") && transaction.getReportCurrencyAmount() != null) {
                                    transaction.setReportCurrencyAmount(-transaction.getReportCurrencyAmount());
                                }
                            }
                        }
                }
            }
        }

        // The report is persisted before the notification, so observers receive a report that is
        // already saved.
        updateEntity(r);
        saveData();

        // The created event is posted on the main looper, so observers run on the UI thread even
        // when this method is called from a background thread. The event arrives after this method
        // has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                postNotificationName("MWM_EVENT_REPORT_CREATED", r);
            }
        });

        return r;
    }

    /**
     * Creates a repeatable scheduled credit transaction on the account, with zero amount and fee,
     * due on the given payment day. Returns null if saving fails, but the created event has
     * already been posted by then.
     */
    public ScheduledTransactionHandler createScheduledCreditTransactionFor(Account account,
                                                                          int paymentDayNumber,
                                                                          String description,
                                                                          String note,
                                                                          List<Category> categories) {
        // The seconds are stripped so the scheduled time is stored at minute precision.
        Date date = dateForPaymentDayNum(paymentDayNumber);
        date = DateHelper.dateRemoveSeconds(date);

        ScheduledTransactionHandler newScheduledTransactionHandler =
                dataAccessor.createScheduledCreditTransactionHandlerIsRepeatable(true, date,
                        1, 2, description,
                        note, categories,null,
                        0.0, 0.0, account.getCurrencyName());
        // The account link is set by id after creation, not passed to the factory call.
        newScheduledTransactionHandler.setAccountId(account.getId());
        updateEntity(newScheduledTransactionHandler);
        // The notification goes out before saveData. Observers may therefore see a handler whose
        // save later fails, in which case the method returns null.
        postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CREATED", newScheduledTransactionHandler);


        if(!saveData()) {
            return null;
        }

        return newScheduledTransactionHandler;
    }

    /**
     * Creates a scheduled deposit. The account may be null: then no payee is attached and the
     * account id is null. payeeName must not be null, because its length is read before the
     * account check.
     */
    public ScheduledTransactionHandler createScheduledDepositTransactionFor(Account account, boolean repeat,
                                                                            Date startDate, int repeatTimes,
                                                                            int repeatType, int installments,
                                                                            String transactionDescription,
                                                                            String payeeName,
                                                                            List<Category> categories,
                                                                            List<Double> categoriesAmounts,
                                                                            double amount,
                                                                            double fee,
                                                                            String originCurrencyName, boolean autoCommit,
                                                                            String memo, ArrayList<String> tags) {
        // Weekly repeats are stored as a number of days
        if(repeatType == 3) {
            repeatTimes *= 7;
            repeatType = 5;
        }

        startDate = DateHelper.dateRemoveSeconds(startDate);


        ScheduledTransactionHandler newScheduledTransactionHandler = dataAccessor.createScheduledDepositTransactionHandlerIsRepeatable(repeat, startDate, repeatTimes, repeatType,
                transactionDescription, memo, categories, categoriesAmounts, amount,
                fee, autoCommit);

        newScheduledTransactionHandler.setInstallments(installments);

        // The origin currency is set after creation because the factory call for deposits takes no
        // currency argument.
        newScheduledTransactionHandler.setCurrencyName(originCurrencyName);

        // An existing payee with this name is reused; otherwise one is created for the account's
        // user. An empty name leaves the handler without a payee.
        if(payeeName.length() > 0 && account != null) {
            Payee payee = account.getUser().findPayeeWithName(payeeName);
            if(payee == null) {
                payee = createPayeeForUser(account.getUser(), payeeName);
            }
            newScheduledTransactionHandler.setPayeeId(payee.getId());
        }

        addTagsNames(tags, newScheduledTransactionHandler, true);

        newScheduledTransactionHandler.setAccountId(account!=null?account.getId(): null);

        updateEntity(newScheduledTransactionHandler);
        // The created event is posted before the save; on save failure the method returns null
        // after observers were already notified.
        postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CREATED", newScheduledTransactionHandler);

        if(!saveData()) {
            return null;
        }

        return newScheduledTransactionHandler;
    }

    /**
     * Creates a scheduled transfer into destinationAccount. Unlike deposit and withdraw, a null
     * payeeName is accepted. The payee lookup dereferences account, so account must be non-null
     * whenever a payee name is given.
     */
    public ScheduledTransactionHandler createScheduledTransferTransactionForAccount(Account account,
                                                                                   Account destinationAccount,
                                                                                   boolean repeat,
                                                                                   Date startDate,
                                                                                   int repeatTimes,
                                                                                   int repeatType,
                                                                                   int installments,
                                                                                   String transactionDescription,
                                                                                   String payeeName,
                                                                                   List<Category> categories,
                                                                                   List<Double> categoriesAmounts,
                                                                                   double transferAmount,
                                                                                   String originCurrencyName,
                                                                                   double fee,
                                                                                   boolean autoCommit, String memo,
                                                                                   ArrayList<String> tags) {
        // Weekly repeats are stored as a number of days
        if(repeatType == 3) {
            repeatTimes *= 7;
            repeatType = 5;
        }

        startDate = DateHelper.dateRemoveSeconds(startDate);

        ScheduledTransactionHandler newScheduledTransactionHandler = dataAccessor.createScheduledTransferTransactionHandlerIsRepeatable(repeat,
                startDate, destinationAccount, repeatTimes, repeatType,
                transactionDescription == null ? null : transactionDescription.trim(), memo, categories, categoriesAmounts, transferAmount,
                originCurrencyName, fee, autoCommit);
        newScheduledTransactionHandler.setInstallments(installments);

        // A null or empty payee name explicitly clears the payee id.
        if(payeeName != null && payeeName.length() > 0) {
            Payee payee = account.getUser().findPayeeWithName(payeeName);
            if(payee == null) {
                payee = createPayeeForUser(account.getUser(), payeeName);
            }
            newScheduledTransactionHandler.setPayeeId(payee.getId());
        } else {
            newScheduledTransactionHandler.setPayeeId(null);
        }

        addTagsNames(tags, newScheduledTransactionHandler, true);

        newScheduledTransactionHandler.setCurrencyName(originCurrencyName);

        newScheduledTransactionHandler.setAccountId(account!=null?account.getId(): null);
        updateEntity(newScheduledTransactionHandler);
        // Same ordering as the other scheduled creators: notify first, then save, and return null
        // if saving fails.
        postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CREATED", newScheduledTransactionHandler);

        if(!saveData()) {
            return null;
        }

        return newScheduledTransactionHandler;
    }

    /**
     * Creates a scheduled withdrawal. The rules match the deposit version: payeeName must not be
     * null, and a null account skips the payee and stores a null account id.
     */
    public ScheduledTransactionHandler createScheduledWithdrawTransactionFor(Account account, boolean repeat,
                                                                             Date startDate, int repeatTimes,
                                                                             int repeatType,
                                                                             int installments,
                                                                             String transactionDescription,
                                                                             String payeeName,
                                                                             List<Category> categories,
                                                                             List<Double> categoriesAmounts,
                                                                             double transferAmount,
                                                                             double fee,
                                                                             String originCurrencyName,
                                                                             boolean autoCommit,
                                                                             String memo, ArrayList<String> tags) {
        // Weekly repeats are stored as a number of days
        if(repeatType == 3) {
            repeatTimes *= 7;
            repeatType = 5;
        }

        startDate = DateHelper.dateRemoveSeconds(startDate);

        ScheduledTransactionHandler newScheduledTransactionHandler = dataAccessor.createScheduledWithdrawTransactionHandlerIsRepeatable(repeat,
                startDate, repeatTimes, repeatType, transactionDescription, memo,
                categories, categoriesAmounts, transferAmount, fee,
                originCurrencyName, autoCommit);

        newScheduledTransactionHandler.setInstallments(installments);

        if(payeeName.length() > 0 && account != null) {
            Payee payee = account.getUser().findPayeeWithName(payeeName);
            if(payee == null) {
                payee = createPayeeForUser(account.getUser(), payeeName);
            }
            newScheduledTransactionHandler.setPayeeId(payee.getId());
        }

        addTagsNames(tags, newScheduledTransactionHandler, true);

        newScheduledTransactionHandler.setAccountId(account!=null?account.getId(): null);

        updateEntity(newScheduledTransactionHandler);
        postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CREATED", newScheduledTransactionHandler);

        if(!saveData()) {
            return null;
        }

        return newScheduledTransactionHandler;
    }

    /**
     * Creates one deposit per account, with amountsInOriginCurrency.get(i) belonging to
     * accounts.get(i). Saving is held off until all of them exist, then done once. tags must not
     * be null, and neither may transactionDescription when accounts are given.
     */
    public List<Transaction> createSplitedDepositTransactionForAccounts(List<Account> accounts,
                                                                        ScheduledTransactionHandler sth,
                                                                        List<Double> amountsInOriginCurrency,
                                                                        String transactionDescription,
                                                                        String payeeName,
                                                                        String originCurrencyName,
                                                                        Double exchangeRate,
                                                                        Double originCurrencyAmount,
                                                                        Double totalAmount,
                                                                        String rateCurrencyName,
                                                                        Double feeAmount,
                                                                        Date date,
                                                                        List<Category> categories,
                                                                        List<Double> categoriesAmounts,
                                                                        String chequeNumber, List<Image> images,
                                                                        String memo, ArrayList<String> tags,
                                                                        String chartNumber, String investmentSymbol, Double forexAmount) {
        String symbol = investmentSymbol;
        chequeNumber = chequeNumber == null ? "" : chequeNumber;
        chequeNumber = chequeNumber.trim();

        // Account and budget state is captured before any change, so change notifications can be
        // worked out once at the end from the difference.
        List<Object> changedAccounts = snapshotAllAccountsAndBudgets();

        // Saving stays off through the loop so every split lands in a single save; it is turned
        // back on before the final saveData.
        disableDataSaving();

        // Share of the total that each category amount represents
        ArrayList<Double> categoryRatios = new ArrayList<Double>();
        if (categoriesAmounts != null) {
            for (int k = 0; k < categoriesAmounts.size(); k++) {
                // Each category gets a ratio of totalAmount; a zero totalAmount gives infinite or
                // NaN ratios. For example, categories 30 and 70 of a total 100 give 0.3 and 0.7.
                categoryRatios.add(categoriesAmounts.get(k) / totalAmount);
            }
        }

        ArrayList<Double> amounts = new ArrayList<Double>();
        ArrayList<Transaction> result = new ArrayList<Transaction>();

        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                // amountsInOriginCurrency must hold at least as many entries as accounts has.
                Double currentOriginalAmount = NumberFormatHelper.roundDouble(amountsInOriginCurrency.get(i).doubleValue(), originCurrencyName);
                Account account = accounts.get(i);
                Double convertedAmount;
                // When no exchange rate is given, the converter supplies the rate to the account
                // currency. A given rate is applied directly to the rounded origin amount.
                if (exchangeRate == null) {
                    convertedAmount = CurrencyConverter.convertCurrency(account.getCurrencyName(), originCurrencyName, currentOriginalAmount.doubleValue());
                } else {
                    convertedAmount = currentOriginalAmount * exchangeRate;
                }
                Double originAmount = NumberFormatHelper.roundDouble(convertedAmount.doubleValue(), account.getCurrencyName());
                if (originAmount == null) {
                    originAmount = 0.0;
                }

                amounts.clear();
                if (categoriesAmounts != null) {
                    for (int k = 0; k < categoriesAmounts.size(); k++) {
                        // Category amounts are rescaled to this account's converted amount. With
                        // ratios 0.3 and 0.7 and 200 converted, they become 60 and 140.
                        amounts.add(categoryRatios.get(k) * originAmount);
                    }
                }

                Double forexValue;
                // Only forex accounts with a non-empty symbol keep the symbol and forex value. For
                // the others, symbol is nulled just for this one call and restored after it.
                if (account.isForexAccount() && investmentSymbol != null && investmentSymbol.length() > 0) {
                    forexValue = currentOriginalAmount;
                } else {
                    symbol = null;
                    forexValue = null;
                }

                disableNotifications();
                // The payee is always looked up on the first account's user. This tells whether
                // the deposit call below created a new payee.
                Payee existingPayee = getPayeeWithName(accounts.get(0).getUser(), payeeName);

                ArrayList<String> newTags = new ArrayList<String>();
                // Tags that don't exist yet are recorded now, so a created event can be posted for
                // each one after creation.
                for (String tag : tags) {
                    Tag t = tagWithName(tag);
                    if (t == null) {
                        newTags.add(tag);
                    }
                }

                // The flag records whether the holding existed before, to choose between the
                // created and changed events.
                boolean holdingFlag = false;
                if (account.investmentHoldingForSymbol(investmentSymbol) == null) {
                    holdingFlag = true;
                }

                Transaction transaction =
                        this.createDepositTransactionForAccount(accounts.get(i), null, transactionDescription.trim(),
                                payeeName, originCurrencyName, exchangeRate, currentOriginalAmount,
                                originAmount, feeAmount, date, categories, amounts,
                                chequeNumber, images, memo, tags, chartNumber, symbol, forexValue);

                // The stored rate is the USD value of one unit of rateCurrencyName.
                transaction.setCurrencyExchangeRate(CurrencyConverter.convertCurrency(rateCurrencyName, "USD", 1.0));
                // Transactions made from a schedule take the schedule's next GID and flag 1.
                if (sth != null) {
                    transaction.setGID(sth.nextTransactionGID());
                    transaction.setFlags(1);
                }

                // Notifications were off during creation; the specific events are posted by hand
                // below instead.
                enableNotifications();

                for (String tag : newTags) {
                    Tag myTag = tagWithName(tag);
                    if (myTag != null) {
                        postNotificationName("MWM_EVENT_TAG_CREATED", myTag);
                    }
                }

                if (existingPayee == null && transaction.getPayee() != null) {
                    postNotificationName("MWM_EVENT_PAYEE_CREATED", transaction.getPayee());
                }
                // Restores the symbol that may have been nulled for a non-forex account, so the
                // next account starts from the original value.
                symbol = investmentSymbol;

                if (investmentSymbol != null) {
                    InvestmentHolding holding = account.investmentHoldingForSymbol(investmentSymbol);
                    if (holding != null) {
                        postNotificationName(holdingFlag ? "MWM_EVENT_INVESTMENT_HOLDING_CREATED" : "MWM_EVENT_INVESTMENT_HOLDING_CHANGED", holding);
                    }
                }

                postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transaction);

                if (sth != null) {
                    // The schedule is advanced once for each split transaction created from it.
                    decreaseScheduledTransactionAfterExecuting(sth, transaction);
                }
                this.updateEntity(transaction);
                result.add(transaction);
            }
        }

        // Changes are notified from the snapshot before saving is re-enabled and the data saved.
        if(changedAccounts != null)
            notifyChangedAccountsAndBudgetsFromSnapshot(changedAccounts);
        enableDataSaving();
        saveData();
        return result;
    }

    /**
     * Creates one refund per account, linked to refundTransaction, with a single save at the end.
     * Returns null if that save fails. categoriesAmounts, accounts, transactionDescription and
     * amountsInOriginCurrency must not be null; tags may be.
     */
    public List<Transaction> createSplitedRefundTransactionForAccounts(List<Account> accounts, List<Double> amountsInOriginCurrency, Transaction refundTransaction, String transactionDescription,
                                                                       String payeeName, String originCurrencyName, Double exchangeRate, Double originCurrencyAmount, Double totalAmount,
                                                                       String rateCurrencyName, double feeAmount, Date date, List<Category> categories, List<Double> categoriesAmounts,
                                                                       String chequeNumber, List<Image> images, String memo, ArrayList<String> tags, String chartNumber, String investmentSymbol, Double forexAmount) {

        String symbol = investmentSymbol;
        chequeNumber = chequeNumber == null ? "" : chequeNumber;
        chequeNumber = chequeNumber.trim();

        List<Object> changedAccounts = snapshotAllAccountsAndBudgets();

        disableDataSaving();
        // Share of the total that each category amount represents
        ArrayList<Double> categoryRatios = new ArrayList<Double>();
        // Same ratio split as for deposits, e.g. 30 and 70 of 100 give 0.3 and 0.7; a zero
        // totalAmount gives infinite or NaN ratios.
        for (int i = 0; i < categoriesAmounts.size(); i++){
            categoryRatios.add(categoriesAmounts.get(i) / totalAmount);
        }

        List<Double> amounts = new ArrayList<Double>();
        ArrayList<Transaction> transactions = new ArrayList<Transaction>();

        for (int i = 0; i < accounts.size(); i++){
            Double currentOriginalAmount = NumberFormatHelper.roundDouble(amountsInOriginCurrency.get(i).doubleValue(), originCurrencyName);
            Account account = accounts.get(i);
            Double convertedAmount;
            if (exchangeRate == null) {
                convertedAmount = CurrencyConverter.convertCurrency(account.getCurrencyName(), originCurrencyName, currentOriginalAmount.doubleValue());
            } else {
                convertedAmount = currentOriginalAmount * exchangeRate;
            }
            Double originAmount = NumberFormatHelper.roundDouble(convertedAmount.doubleValue(), account.getCurrencyName());

            amounts.clear();
            for (int k = 0; k < categoriesAmounts.size(); k++){
                double a = categoryRatios.get(k) * originAmount;
                // Category amounts are rounded to the account currency only when a rate currency
                // is given.
                if (rateCurrencyName != null){
                    a = NumberFormatHelper.roundDouble(a, account.getCurrencyName());
                }
                amounts.add(a);
            }

            Double forexValue;
            if (account.isForexAccount() && investmentSymbol != null && investmentSymbol.length() > 0){
                forexValue = currentOriginalAmount;
            } else  {
                forexValue = null;
                symbol = null;
            }

            disableNotifications();

            Payee existingPayee = DatabaseLayer.getSharedLayer().getPayeeWithName(account.getUser(), payeeName);
            List<String> newTags = new ArrayList<String>();
            if (tags != null)
                for (String tag : tags) {
                    Tag t = tagWithName(tag);
                    if (t == null) {
                        newTags.add(tag);
                    }
                }

            boolean holdingFlag = false;
            if (account.investmentHoldingForSymbol(investmentSymbol) == null) {
                holdingFlag = true;
            }

            Transaction transaction =
                    createRefundTransactionForAccount(account, refundTransaction, transactionDescription.trim(), payeeName, originCurrencyName, exchangeRate,
                            currentOriginalAmount, originAmount, Double.valueOf(feeAmount), date, categories,
                            amounts, chequeNumber, images, tags, chartNumber, symbol, forexValue);


            // This rate is overwritten below by the rate for the account currency, so the account
            // currency's rate is the one that remains.
            transaction.setCurrencyExchangeRate(CurrencyConverter.convertCurrency(rateCurrencyName, "USD", 1.0));

            addTagsNames(tags, transaction, true);

            transaction.setCheckbookChartNumber(chequeNumber);

            transaction.setCurrencyExchangeRate(CurrencyConverter.convertCurrency(account.getCurrencyName(), "USD", 1.0));

            // The fee is remembered as the account's last used deposit fee, even though this is a
            // refund.
            account.setLastUsedDepositFee(feeAmount);

            // The payee is set again here, creating it if it is missing, so a given name always
            // ends up on the transaction.
            if (payeeName != null && payeeName.length() > 0) {
                Payee payee = account.getUser().findPayeeWithName(payeeName);
                if (payee == null) {
                    payee = createPayeeForUser(account.getUser(), payeeName);
                }

                transaction.setPayee(payee);
            }

            enableNotifications();

            for (String s : newTags) {
                Tag tag = tagWithName(s);
                if (tag != null) {
                    postNotificationName("MWM_EVENT_TAG_CREATED", tag);
                }
            }

            {
                Payee payee = transaction.getPayee();
                if(existingPayee == null && payee != null) {
                    postNotificationName("MWM_EVENT_PAYEE_CREATED", payee);
                }
            }

            postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transaction);
            symbol = investmentSymbol;

            if (investmentSymbol != null && investmentSymbol.length() > 0) {
                InvestmentHolding holding = account.investmentHoldingForSymbol(investmentSymbol);
                if (holding != null) {
                    postNotificationName(holdingFlag ? "MWM_EVENT_INVESTMENT_HOLDING_CREATED" : "MWM_EVENT_INVESTMENT_HOLDING_CHANGED", holding);
                }
            }


            // Auto-clearing applies to transactions dated today or earlier. The explicit same-day
            // check covers a time later today, which would otherwise count as a future date.
            if(account.getClearTransactionOnCreation()) {
                Date currentDate = new Date();
                Calendar c1 = Calendar.getInstance();
                c1.setTime(currentDate);
                Calendar c2 = Calendar.getInstance();
                c2.setTime(date);

                if((c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) ||
                        (DateHelper.isDateLaterThanDate(date, currentDate) == false)) {
                    clearTransaction(transaction);
                }
            }

            // The refund description is added to the withdraw description history.
            addWithdrawTransactionDescToHistory(transactionDescription, account, date, categories, transaction.getPayee());
            transactions.add(transaction);
        }
        if(changedAccounts != null)
            notifyChangedAccountsAndBudgetsFromSnapshot(changedAccounts);
        enableDataSaving();

        if(!saveData())
            return null;

        return transactions;
    }

}
