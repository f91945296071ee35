package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlanItem;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccounts;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterBySpreadSheetPeriod;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByTags;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.MWDefaultsStorage;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.NSString_MD5Addition;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ObdeTraManager implements NotificationObserver {

    public DataAccessor dataAccessor;

    public List<Transaction> createSplitedWithdrawTransactionForAccounts(List<Account> accounts,
            ScheduledTransactionHandler handler, List<Double> amounts, String description, String payeeName,
            String currencyName, Double exchangeRate, Double secondaryAmount, Double totalAmount,
            String transactionCurrency, Double extraAmount, Date date, List<Category> categories,
            List<Double> categoryAmounts, String checkbookNumber, List<Image> images, String memo,
            ArrayList<String> tags, String referenceText, String holdingSymbol, Double holdingAmount) {
        String symbolForTransaction = holdingSymbol;
        enableSyncCommandsTracking();
        CurrencyConverter.sharedCurrencyConverter();
        String trimmedCheckbookNumber = (checkbookNumber == null ? "" : checkbookNumber).trim();
        List<Budget> willUpdateBudgets = getWillUpdateBudgetsForCreateTransactionCredentials("WithdrawTransaction",
                null, null, date, categories, accounts, tags);
        // The snapshot of the affected accounts and budgets is taken before any transaction
        // exists; saving is suspended so all the split transactions are written in the single
        // saveData at the end.
        List<Object> snapshot = snapshotAllAccountsAndBudgets(accounts, willUpdateBudgets);
        disableDataSaving();

        // Share of the total amount that goes to each category
        ArrayList<Double> categoryRatios = new ArrayList<>();
        if (categoryAmounts != null) {
            for (int i = 0; i < categoryAmounts.size(); i++) {
                double categoryAmount = categoryAmounts.get(i).doubleValue();
                // Each ratio is a category's share of the total; for example 30 of a total of 120
                // gives 0.25, which is then applied to each account's converted amount. A zero
                // total yields 0 for every category.
                categoryRatios.add(Double.valueOf(totalAmount.doubleValue() != 0.0
                        ? categoryAmount / totalAmount.doubleValue() : 0.0));
            }
        }
        ArrayList<Double> accountCategoryAmounts = new ArrayList<>();
        ArrayList<Transaction> transactions = new ArrayList<>();
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                Double amount = NumberFormatHelper.roundDouble(amounts.get(i).doubleValue(), currencyName);
                Account account = accounts.get(i);
                Double convertedAmount;
                Double rate;
                // Without an explicit rate, the converter supplies both the converted amount and a
                // unit rate from the account currency; with one, amount × rate is used, e.g. 10 ×
                // 1.2 = 12.
                if (exchangeRate == null) {
                    convertedAmount = CurrencyConverter.convertCurrency(account.getCurrencyName(), currencyName,
                            amount.doubleValue());
                    rate = CurrencyConverter.convertCurrency(account.getCurrencyName(), currencyName, 1.0);
                } else {
                    convertedAmount = amount * exchangeRate;
                    rate = exchangeRate;
                }
                Double accountAmount = NumberFormatHelper.roundDouble(convertedAmount.doubleValue(),
                        account.getCurrencyName());
                // A null from rounding is treated as zero.
                if (accountAmount == null) {
                    accountAmount = 0.0;
                }
                accountCategoryAmounts.clear();
                if (categoryAmounts != null) {
                    for (int j = 0; j < categoryAmounts.size(); j++) {
                        accountCategoryAmounts.add(Double.valueOf(
                                categoryRatios.get(j).doubleValue() * accountAmount.doubleValue()));
                    }
                }
                Double symbolAmount;
                // A holding symbol is kept only for forex accounts. In every other case it is
                // cleared for this account, and it is restored from holdingSymbol further down so
                // the next account starts with the original value.
                if (account.isForexAccount() && holdingSymbol != null && holdingSymbol.length() > 0) {
                    symbolAmount = amount;
                } else {
                    symbolForTransaction = null;
                    symbolAmount = null;
                }
                disableNotifications();
                // The payee is always looked up on the first account's user, whichever account is
                // currently being processed.
                Payee existingPayee = getPayeeWithName(accounts.get(0).getUser(), payeeName);
                ArrayList<String> newTagNames = new ArrayList<>();
                // tags is iterated without a null check, so this method needs a non-null list,
                // unlike the transfer method.
                for (String tagName : tags) {
                    if (tagWithName(tagName) == null) {
                        newTagNames.add(tagName);
                    }
                }
                // Whether a holding already exists is recorded before creation, so the event
                // afterwards can tell a newly created holding from a changed one.
                int holdingCreated = account.investmentHoldingForSymbol(holdingSymbol) == null ? 1 : 0;
                Transaction transaction = createWithdrawTransactionForAccount(accounts.get(i), null,
                        description.trim(), payeeName, currencyName, amount, rate, accountAmount, extraAmount, date,
                        categories, accountCategoryAmounts, trimmedCheckbookNumber, images, memo, tags,
                        referenceText, symbolForTransaction, symbolAmount);
                CurrencyConverter.sharedCurrencyConverter();
                // The stored rate always converts one unit of transactionCurrency into USD,
                // whatever rate was used for the account amount.
                transaction.setCurrencyExchangeRate(CurrencyConverter.convertCurrency(transactionCurrency, "USD", 1.0));
                // A scheduled execution takes its GID from the handler and sets flag 1; the
                // handler is decreased once for each split transaction created.
                if (handler != null) {
                    transaction.setGID(handler.nextTransactionGID());
                    transaction.setFlags(1);
                }
                enableNotifications();
                for (String tagName : newTagNames) {
                    Tag tag = tagWithName(tagName);
                    if (tag != null) {
                        postNotificationName("MWM_EVENT_TAG_CREATED", tag);
                    }
                }
                if (existingPayee == null && transaction.getPayee() != null) {
                    postNotificationName("MWM_EVENT_PAYEE_CREATED", transaction.getPayee());
                    symbolForTransaction = holdingSymbol;
                } else {
                    symbolForTransaction = holdingSymbol;
                }
                if (holdingSymbol != null) {
                    InvestmentHolding holding = account.investmentHoldingForSymbol(holdingSymbol);
                    if (holding != null) {
                        postNotificationName(holdingCreated != 0 ? "MWM_EVENT_INVESTMENT_HOLDING_CREATED"
                                : "MWM_EVENT_INVESTMENT_HOLDING_CHANGED", holding);
                    }
                }
                postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transaction);
                if (handler != null) {
                    decreaseScheduledTransactionAfterExecuting(handler, transaction);
                }
                transactions.add(transaction);
            }
        }
        // Changed accounts and budgets are notified only when a snapshot was taken.
        if (snapshot != null) {
            notifyChangedAccountsAndBudgetsFromSnapshot(snapshot, accounts, willUpdateBudgets);
        }
        enableDataSaving();
        saveData();
        return transactions;
    }

    public CustomReport createStatisticsReportForUser(User user, List<Account> accounts, int period, Date startDate,
            Date endDate, boolean save) {
        List minMaxDates;
        Date toDate;
        Date fromDate;
        // Period 7 covers the whole range of the accounts' transactions
        if (period == 7 && (minMaxDates = sharedManager().getMinMaxDatesFromAccounts(accounts)) != null
                && minMaxDates.size() == 2) {
            fromDate = (Date) minMaxDates.get(0);
            toDate = (Date) minMaxDates.get(1);
        } else {
            fromDate = startDate;
            toDate = endDate;
        }
        TransactionsFilterByAccounts accountsFilter = TransactionsFilterByAccounts.transactionFilter();
        // This sorts the caller's list in place, so the filter holds the account GIDs in that
        // sorted order.
        Collections.sort(accounts, Account.comparatorHidden);
        List<Object> accountGids = new ArrayList<>();
        for (Account account : accounts) {
            accountGids.add(account.getGID());
        }
        accountsFilter.setFilterObjectsArray(accountGids);
        List<TransactionsFilter> filters = new ArrayList<>();
        filters.add(accountsFilter);
        return createReportForUser(user, 9, 0, filters, 0, 0, 0, period, fromDate, toDate, false, save);
    }

    public NSError createSyncAccountEmail(String login, String password, String s2, String s3, String s4,
            String s5) {
        // The login is lower-cased before it is matched against existing sync users and sent to
        // the service; any local user with the same login is backed up before the account is
        // created.
        String lowerCaseLogin = login.toLowerCase();
        for (User user : getSyncUsers()) {
            if (user.getSyncLogin().equals(lowerCaseLogin)) {
                backupUser(user);
            }
        }
        NSError error = SyncService.sharedSyncService().createAccountWithLogin(lowerCaseLogin, password, s2, s3, s4,
                s5);
        if (error == null) {
            postNotificationName("MWM_EVENT_SYNC_ACCOUNT_CREATED", null);
            // On success the stored flag is reset to false, so the locale will be sent to the sync
            // service again.
            MWDefaultsStorage.saveLocaleSendedToSyncService(AppDelegate.getContext(), false);
        }
        return error;
    }

    public Tag createTagForUser(User user, String name) {
        String trimmedName = (name == null ? "" : name).trim();
        Locale locale = Locale.US;
        String gid;
        String baseGid = gid = String.format(locale, "tag-%s",
                NSString_MD5Addition.stringFromMD5(trimmedName.toLowerCase()));
        // Append a counter until the GID is unique
        int suffix = 1;
        // The GID comes from an MD5 of the lower-cased trimmed name, so "Food" and " food "
        // collide; the loop then tries base-1, base-2 and so on until no stored sync object has
        // that GID.
        while (DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(gid) != null) {
            gid = String.format("%s-%d", baseGid, Integer.valueOf(suffix));
            suffix++;
        }
        Tag tag = dataAccessor.createTagWithName(trimmedName);
        tag.setGID(gid);
        tag.setUser(user);
        updateEntity(tag);
        postNotificationName("MWM_EVENT_TAG_CREATED", tag);
        // Returns null instead of the tag when saving fails, even though the tag has already been
        // created, assigned its GID and announced with MWM_EVENT_TAG_CREATED.
        return !saveData() ? null : tag;
    }

    public CustomReport createTagsOverTimeReportForUser(User user, boolean isExpense, List<Tag> tags,
            List<TransactionsFilter> filters, int period, int range, Date startDate, Date endDate, boolean save) {
        TransactionsFilterByTags tagsFilter = TransactionsFilterByTags.transactionFilter();
        // The tag GIDs are put into the filter in name order; the caller's filters are appended
        // after the tag filter.
        List<Tag> sortedTags = ArrayHelper.sortTagArray(tags, "name", true);
        List<Object> tagGids = new ArrayList<>();
        for (Tag tag : sortedTags) {
            tagGids.add(tag.getGID());
        }
        tagsFilter.setFilterObjectsArray(tagGids);
        ArrayList<TransactionsFilter> reportFilters = new ArrayList<>();
        reportFilters.add(tagsFilter);
        reportFilters.addAll(filters);
        return createReportForUser(user, 15, isExpense ? 64 : 128, reportFilters, 2, 0, period, range, startDate,
                endDate, false, save);
    }

    public CustomReport createTagsOverTimeSpreadsheetReportForUser(User user, boolean isExpense, List<Tag> tags,
            List<TransactionsFilter> filters, int period, int range, Date startDate, Date endDate, boolean save) {
        Map<Integer, Object> options = new HashMap<>();
        // Option key 2048 maps to the tag list; the tag filter is built from it, and a period
        // filter is added for the spreadsheet layout.
        options.put(2048, tags);
        TransactionsFilterByTags tagsFilter = (TransactionsFilterByTags) CustomReport.filterForReportVisibleOption(2048,
                options);
        TransactionsFilterBySpreadSheetPeriod periodFilter = TransactionsFilterBySpreadSheetPeriod.transactionFilter();
        periodFilter.setPeriod(period);
        List<TransactionsFilter> reportFilters = new ArrayList<>();
        reportFilters.add(tagsFilter);
        reportFilters.add(periodFilter);
        reportFilters.addAll(filters);
        return createReportForUser(user, 18, isExpense ? 256 : 512, reportFilters, 2, 0, period, range, startDate,
                endDate, false, save);
    }

    public Transaction createTransferTransactionFromAccount(Account fromAccount, Account toAccount,
            ScheduledTransactionHandler handler, String description, String memo, Double senderAmount,
            String senderCurrency, Double recipientAmount, Double exchangeRate, String recipientCurrency, Double fee,
            String feeCurrency, Date date, Date recipientDate, List<Category> categories,
            List<Double> categoryAmounts, String payeeName, List<Image> images, String checkbookNumber,
            ArrayList<String> tags) {
        // The snapshot is taken before any change so that
        // notifyChangedAccountsAndBudgetsFromSnapshot can compare balances afterwards; data saving
        // stays off until the end so everything is saved once.
        List<Object> snapshot = snapshotAllAccountsAndBudgets();
        String trimmedCheckbookNumber = (checkbookNumber == null ? "" : checkbookNumber).trim();
        disableDataSaving();
        disableNotifications();
        fromAccount.getBallance();
        // The payee is looked up before the transaction is created, so a null here together with a
        // payee on the result means this call created it and MWM_EVENT_PAYEE_CREATED is posted.
        Payee existingPayee = DatabaseLayer.getSharedLayer().getPayeeWithName(fromAccount.getUser(), payeeName);
        List<String> newTagNames = new ArrayList<>();
        // Tags that do not exist yet are noted before creation, so MWM_EVENT_TAG_CREATED is posted
        // only for tags this call creates.
        if (tags != null) {
            for (String tagName : tags) {
                if (tagWithName(tagName) == null) {
                    newTagNames.add(tagName);
                }
            }
        }
        Transaction transaction = createTransferTransactionFromAccount(fromAccount, toAccount, description, memo,
                senderAmount, senderCurrency, recipientAmount, exchangeRate, recipientCurrency, fee, feeCurrency, date,
                recipientDate, categories, categoryAmounts, payeeName, images, trimmedCheckbookNumber, tags);
        transaction.setCheckbookChartNumber(trimmedCheckbookNumber);
        updateEntity(transaction);
        if (handler != null) {
            transaction.setGID(handler.nextTransactionGID());
            transaction.setFlags(1);
            if (handler.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler")) {
                Account recipientAccount = handler.getRecipientAccount();
                // Scheduled loan payment: mark the next plan item as paid and move the schedule to the following one
                if (recipientAccount.getAccountType().equals("LoanAccount")
                        && recipientAccount.getScheduledTransferTransactionHandlerId() != null && handler.getId()
                        .longValue() == recipientAccount.getScheduledTransferTransactionHandlerId().longValue()) {
                    // Notifications are switched on only for the plan and schedule updates and
                    // switched off again afterwards, so the events for the transaction itself
                    // still wait until the block below.
                    enableNotifications();
                    PaymentPlan paymentPlan = recipientAccount.getPaymentPlan();
                    List paymentPlanItems = paymentPlan.getPaymentPlanItems();
                    // Sorting by date first makes "the first unpaid item" the earliest outstanding
                    // payment; the loop marks exactly one item as paid.
                    Collections.sort(paymentPlanItems, PaymentPlanItem.comparatorByDate);
                    int paidIndex = 0;
                    while (true) {
                        if (paidIndex >= paymentPlanItems.size()) {
                            paidIndex = -1;
                            break;
                        }
                        PaymentPlanItem item = (PaymentPlanItem) paymentPlanItems.get(paidIndex);
                        if (item.getPaid()) {
                            paidIndex++;
                            continue;
                        }
                        // The item's current state is saved as XML before it is marked paid, so
                        // the change is recorded against its previous values.
                        item.saveObjectDataXML();
                        item.setPaid(Boolean.valueOf(true));
                        updateEntity(item);
                        postNotificationName("MWM_EVENT_PAYMENTPLAN_CHANGED", paymentPlan);
                        break;
                    }
                    // The schedule is only advanced when a next item exists after the one just
                    // paid; paying the last item, or finding none unpaid (-1), leaves the
                    // handler's amount and category assignments unchanged.
                    if (paidIndex != -1 && paidIndex < paymentPlanItems.size() - 1) {
                        // The handler's state is saved as XML before its category assignments are
                        // replaced with the principal (index 0) and interest (index 1) amounts of
                        // the next plan item, and before its amount is set to that item's payment
                        // amount.
                        handler.saveObjectDataXML();
                        handler.removeCategoriesAssigments(handler.categoriesAssigments());
                        Category categoryPrincipal = paymentPlan.getCategoryPrincipal();
                        int nextIndex = paidIndex + 1;
                        dataAccessor.createCategoryAssigmentForCategory(categoryPrincipal,
                                ((PaymentPlanItem) paymentPlanItems.get(nextIndex)).getPrincipalAmount(),
                                Integer.valueOf(0), handler.getId());
                        Category categoryInterest = paymentPlan.getCategoryInterest();
                        dataAccessor.createCategoryAssigmentForCategory(categoryInterest,
                                ((PaymentPlanItem) paymentPlanItems.get(nextIndex)).getInterestAmount(),
                                Integer.valueOf(1), handler.getId());
                        handler.setAmount(((PaymentPlanItem) paymentPlanItems.get(nextIndex)).getPaymentAmount());
                        updateEntity(handler);
                        postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED", handler);
                    }
                    disableNotifications();
                }
            }
        }
        enableNotifications();
        for (String tagName : newTagNames) {
            Tag tag = tagWithName(tagName);
            if (tag != null) {
                postNotificationName("MWM_EVENT_TAG_CREATED", tag);
            }
        }
        Payee payee = transaction.getPayee();
        if (existingPayee == null && payee != null) {
            postNotificationName("MWM_EVENT_PAYEE_CREATED", payee);
        }
        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("MWM_EVENT_USER_INFO_SCHEDULED_TRANSACTION", handler);
        // The handler goes into userInfo even when it is null, so observers can tell scheduled and
        // manual creation apart; the recipient side of the transfer gets its own created event.
        postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transaction, userInfo);
        if (transaction.getRecipientTransaction() != null) {
            postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transaction.getRecipientTransaction(), userInfo);
        }
        if (handler != null) {
            decreaseScheduledTransactionAfterExecuting(handler, transaction);
        }
        notifyChangedAccountsAndBudgetsFromSnapshot(snapshot);
        enableDataSaving();
        saveData();
        return transaction;
    }
}
