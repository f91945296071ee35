package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Observes notifications and applies incoming sync commands to the local data store through the
 * shared database layer and the data accessor.
 */
public class ObdeTraManager implements NotificationObserver
{
    public DataAccessor dataAccessor;

    /**
     * Creates a transaction from a sync command
     *
     * @param syncCommand the sync command that describes the transaction creation
     * @return true on success
     */
    private boolean createSyncTransactionWithSyncCommand(SyncCommandDTO syncCommand)
    {
        // Negative balance alerts stay off while the synced transaction is built. Every return
        // path below turns them back on, so any new early return must also call
        // enableSyncAccountNegativeBalanceNotification.
        disableSyncAccountNegativeBalanceNotification();
        Date transactionDate;

        // The object data dictionary is parsed lazily, at most once per command. Everything read
        // below depends on it being filled.
        if (!syncCommand.objectDataDictValid)
            syncCommand.parseObjectDataXML();

        String transactionType = (String)syncCommand.objectDataDict.get("type");
        String gid = (String)syncCommand.objectDataDict.get("objectGID");

        String desc = (String)syncCommand.objectDataDict.get("desc");
        String notes = (String)syncCommand.objectDataDict.get("notes");
        // When a command carries no "amount", the "original_amount" value is used instead.
        Double amount = parseSyncDouble(syncCommand.objectDataDict.get("amount"));
        if(amount == null)
            amount = parseSyncDouble(syncCommand.objectDataDict.get("original_amount"));
        Double currencyExchangeRate = parseSyncDouble(syncCommand.objectDataDict.get("currencyExchangeRate"));

        String payeeName = (String)syncCommand.objectDataDict.get("payeeName");
        if(payeeName != null && payeeName.length() > 0)
            payeeName = payeeName.trim();

        String dateStr = (String)syncCommand.objectDataDict.get("date");

        // Dates arrive as text with a numeric zone offset. Text that cannot be parsed gives null,
        // which is replaced by the current time further down.
        transactionDate = DateHelper.dateFromString(dateStr, "yyyy-MM-dd HH:mm:ss Z");
        Long creationDate = null;

        if(syncCommand.objectDataDict.containsKey("objectCreationDate1970"))
        {
            Double creationDateDouble1970 = parseSyncDouble(syncCommand.objectDataDict.get("objectCreationDate1970"));
            // The sync value is in seconds since 1970 and the stored creation date is in
            // milliseconds. For example, 1500000000.25 becomes 1500000000250. The fraction below a
            // millisecond is truncated.
            creationDate = (Long)(long)(creationDateDouble1970 * 1000);
        }

        if (transactionDate == null)
            transactionDate = new Date();
        Integer status = parseSyncInteger(syncCommand.objectDataDict.get("status"));
        Integer flags = parseSyncInteger(syncCommand.objectDataDict.get("flags"));

        String original_currency = (String)syncCommand.objectDataDict.get("original_currency");
        Double original_exchange_rate = parseSyncDouble(syncCommand.objectDataDict.get("original_exchange_rate"));
        // An absent original exchange rate becomes 0 here. The no-currency branch below overrides
        // it with 1.
        if(original_exchange_rate == null)
            original_exchange_rate = 0.;
        Double original_amount = parseSyncDouble(syncCommand.objectDataDict.get("original_amount"));
        double originalAmount = (original_amount != null ? original_amount : 0.0);
        Double originalFee = parseSyncDouble(syncCommand.objectDataDict.get("fee"));
        Double originalFeeSync = parseSyncDouble(syncCommand.objectDataDict.get("originalFee"));

        String originalFeeCurrency = (String)syncCommand.objectDataDict.get("originalFeeCurrency");
        String symbol = (String)syncCommand.objectDataDict.get("symbol");

        // An empty symbol is treated the same as no symbol, so later checks only need to test for
        // null.
        if(symbol != null && symbol.length() <= 0)
            symbol = null;

        Double numberOfShares = parseSyncDouble(syncCommand.objectDataDict.get("numberOfShares"));
        Double pricePerShare = parseSyncDouble(syncCommand.objectDataDict.get("pricePerShare"));
        String checkbookNumber = (String)syncCommand.objectDataDict.get("checkbookNumber");
        String checkbookNumberOrDefault = (String)syncCommand.objectDataDict.get("checkbookNumber");

        if(checkbookNumberOrDefault != null && checkbookNumberOrDefault.length() > 0)
            checkbookNumberOrDefault = checkbookNumber;


        Integer isVoidChequeInt = parseSyncInteger(syncCommand.objectDataDict.get("isVoidCheque"));
        Boolean isVoidCheque = false;
        // Only the integer 1 marks a void cheque. Any other value, or no value, leaves it false.
        if(isVoidChequeInt != null && isVoidChequeInt == 1)
            isVoidCheque = true;

        String investmentSymbol = null;
        if(syncCommand.objectDataDict.containsKey("investmentSymbol"))
            investmentSymbol = (String)syncCommand.objectDataDict.get("investmentSymbol");

        Date markedAsNewSinceDate = null;
        if(syncCommand.objectDataDict.containsKey("markedAsNewSinceDate"))
        {
            String markedAsNewSinceDateStr = (String)syncCommand.objectDataDict.get("markedAsNewSinceDate");
            markedAsNewSinceDate = DateHelper.dateFromString(markedAsNewSinceDateStr, "yyyy-MM-dd HH:mm:ss Z");
        }
        String autoSkipLinkedScheduledTransactionGID = null;
        if(syncCommand.objectDataDict.containsKey("autoSkipLinkedScheduledTransactionGID"))
            autoSkipLinkedScheduledTransactionGID = (String)syncCommand.objectDataDict.get("autoSkipLinkedScheduledTransactionGID");

        /* if status is not mentioned, leave the transaction status unchanged */
        if (status == null)
            status = -1;

        /* Load and assign Categories from the sync dictionary */
        ArrayList<Category> categoriesArray = new ArrayList<Category>();

        ArrayList<Double> amountsArray = new ArrayList<Double>();

        String categoryObjectGID;
        String amountStr;

        double cAmount;
        // Category GIDs and amounts are collected into two parallel lists. An amount is added even
        // when its category cannot be fetched, so the two lists can differ in length.
        ArrayList<Object> categoriesPropertiesFromSync = syncCommand.propertiesDictsArrayForPath("categories.category");

        for (HashMap categoryObject : (ArrayList<HashMap>)(ArrayList)categoriesPropertiesFromSync)
        {
            categoryObjectGID = (String)categoryObject.get("objectGID");
            //re-fetch data
            Category category = (Category) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(categoryObjectGID);
            if (category != null)
                categoriesArray.add(category);
            amountStr = (String)categoryObject.get("amount");
            cAmount = parseSyncDouble(amountStr);

            // a single category without an amount takes the whole transaction amount
            if(Math.abs(cAmount) < 0.00001 && categoriesPropertiesFromSync.size() == 1)
            {
                cAmount = amount;
            }
            amountsArray.add(cAmount);
        }

        // autolink receipt to transaction
        List<String> imagesNameArray = new ArrayList<String>();

        // Only the relative image names are collected here. They are checked against the images
        // directory before any image record is created.
        ArrayList<Object> propertiesDicts = syncCommand.propertiesDictsArrayForPath("images.image");
        for (Object imageObject : propertiesDicts)
        {
            String imageUrl = (String)((HashMap)imageObject).get("url");
            imagesNameArray.add(imageUrl);
        }

        Transaction transaction = null;

        String account_to_gid = (String)syncCommand.objectDataDict.get("account_gid");
        //get Account obj
        Account mainAccount = (Account) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(account_to_gid);

        // An existing transaction with the same GID means the command has already been applied, so
        // nothing is created. A budget transfer is the exception: it does not depend on the
        // transaction lookup or on the main account.
        transaction = (Transaction)getTransactionWithGID(gid);

        if ((transaction == null && mainAccount != null) || transactionType.equals("Transfer budget transaction"))
        {
            ArrayList<String> tags = new ArrayList<String>();
            ArrayList<Object> tagsPropertiesFromSync = syncCommand.propertiesDictsArrayForPath("tags_list.tag");
            if(tagsPropertiesFromSync != null)
            {
                for ( HashMap tagObject: (ArrayList<HashMap>)(ArrayList)tagsPropertiesFromSync )
                {
                    String tagObjectGID = (String)tagObject.get("objectGID");
                    Tag t = (Tag)getObjectWithGID(tagObjectGID);
                    if(t != null)
                    {
                        tags.add(t.getName());
                    }
                }
            }

            // A missing or empty original currency means the transaction is in the account's own
            // currency. The rate is therefore 1 and the original amount equals the amount.
            if(original_currency == null || (original_currency != null && original_currency.length() <= 0) )
            {
                original_exchange_rate = 1.;
                originalAmount = amount;

                if (mainAccount != null)
                {
                    original_currency = mainAccount.getCurrencyName();
                }
            }

            /* recipient account of a transfer, whose balances are restored after the transfer is created */
            Account account_to = null;
            // The recipient's current and opening balances are captured before the transfer is
            // created. They are written back after creation so that the synced transfer does not
            // change the recipient's stored balances a second time.
            double amountToAdd = 0;
            double openingBalance = 0;

            if (transactionType.equals("Income transaction"))
            {
                transaction = (Transaction)createDepositTransactionForAccount(mainAccount, null, desc, payeeName, original_currency, original_exchange_rate, originalAmount, amount, originalFee, transactionDate, categoriesArray, amountsArray, checkbookNumberOrDefault, null, notes, tags, investmentSymbol);

            } else if (transactionType.equals("Refund transaction"))
            {
                ArrayList<Object> propertiesForObject = syncCommand.propertiesDictsArrayForPath("withdrawTransactionsLinks.withdrawTransaction");

                // A refund is created only when it links to a single withdrawal. If the linked
                // withdrawal is not found locally, no refund is created and the method returns
                // false.
                if (propertiesForObject.size() <= 1)
                {
                    String appendedWithdrawTransactionGID = (String)(((HashMap)propertiesForObject.get(0)).get("objectGID"));
                    Transaction withdrawTransaction = (Transaction)getTransactionWithGID(appendedWithdrawTransactionGID);
                    if (withdrawTransaction != null)
                        transaction = createRefundTransactionForAccount(mainAccount, withdrawTransaction, desc, payeeName, original_currency, original_exchange_rate, originalAmount, amount, originalFee, transactionDate, categoriesArray, amountsArray, checkbookNumber, null, tags, investmentSymbol);
                }
            } else if (transactionType.equals("Expense transaction"))
            {
                // Sync sends expense amounts as positive numbers, while withdrawals are stored as
                // negative ones. The totals and each category share are negated. For example, 40
                // split 30/10 becomes -40 split -30/-10.
                List<Double> invertedAmountsArray = new ArrayList<Double>(amountsArray);

                for(int i=0; i<invertedAmountsArray.size(); i++)
                    invertedAmountsArray.set(i, -invertedAmountsArray.get(i));

                transaction = (Transaction)createWithdrawTransactionForAccount(mainAccount, null, desc, payeeName, original_currency, -originalAmount, original_exchange_rate, -amount, originalFee, transactionDate, categoriesArray, invertedAmountsArray, checkbookNumber, null, notes, tags, investmentSymbol);
                transaction.setIsVoidCheque(isVoidCheque);

            } else if (transactionType.equals("Reconcile transaction"))
            {
                //Check and get reconcile amount
                double reconcileAmount = 0.0;
                double reconcileShares = 0.0;

                // A reconcile target that is missing or unparsable stays at 0.0 rather than null.
                if(syncCommand.objectDataDict.containsKey("reconcileAmount") && parseSyncDouble(syncCommand.objectDataDict.get("reconcileAmount")) != null)
                    reconcileAmount = parseSyncDouble(syncCommand.objectDataDict.get("reconcileAmount"));

                if(syncCommand.objectDataDict.containsKey("reconcileNumberOfShares") && parseSyncDouble(syncCommand.objectDataDict.get("reconcileNumberOfShares")) != null)
                    reconcileShares = parseSyncDouble(syncCommand.objectDataDict.get("reconcileNumberOfShares"));

                transaction = (Transaction)createReconcileTransactionForAccount(mainAccount, desc, notes, transactionDate, amount, reconcileAmount, reconcileShares, originalAmount, original_currency, symbol, numberOfShares);

            } else if (transactionType.equals("Transfer withdaw transaction"))
            {
                Double currencyExchangeRateTr = null;
                // Older commands may carry the transfer rate under "exchange_rate" instead of
                // "currencyExchangeRate".
                if(syncCommand.objectDataDict.containsKey("currencyExchangeRate"))
                    currencyExchangeRateTr = parseSyncDouble(syncCommand.objectDataDict.get("currencyExchangeRate"));
                else
                    currencyExchangeRateTr = parseSyncDouble(syncCommand.objectDataDict.get("exchange_rate"));

                String from_account_gid = (String)syncCommand.objectDataDict.get("account_gid");
                String to_account_gid = (String)syncCommand.objectDataDict.get("to_account_gid");

                Account account = (Account)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(from_account_gid);
                account_to = (Account)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(to_account_gid);

                if(account_to != null)
                {
                    amountToAdd = account_to.getBallance();
                    openingBalance = account_to.getOpeningBalance();
                }
                else
                {
                    Log.e("Skipping transfer wrong sync", "from " + from_account_gid + " to " + to_account_gid + " and transaction GID: " + gid);
                }

                Boolean default_desc = false;
                Integer default_descTemp = parseSyncInteger(syncCommand.objectDataDict.get("default_desc"));

                default_desc = (default_descTemp != null && default_descTemp == 1 ? true : false);

                if (default_desc && account != null && account_to != null)
                    desc = String.format(AppDelegate.getContext().getResources().getString(R.string.TRANSFER_BETWEEN_A_B), account.getName(), account_to.getName());

                // The transfer is created from a positive amount. The original amount is
                // preferred, and the converted amount is used only when the original is 0.
                Double amountFixed = Math.abs(originalAmount == 0.0 ? amount: originalAmount);

                if(original_currency == null)
                {
                    original_currency = mainAccount.getCurrencyName();
                }

                Double originalAmountRecipient = parseSyncDouble(syncCommand.objectDataDict.get("originalRecipientAmount"));
                String originalCurrencyRecipient = (String)syncCommand.objectDataDict.get("originalRecipientCurrency");

                Double originalExchangeRate = original_exchange_rate;

                if(original_exchange_rate == null)
                    originalExchangeRate = currencyExchangeRateTr;

                if (account != null && account_to != null)
                {
                    transaction = (Transaction)createTransferTransactionFromAccount(account, account_to, desc, notes, amountFixed, original_currency, originalExchangeRate, originalAmountRecipient, originalCurrencyRecipient, originalFeeSync, originalFeeCurrency, transactionDate, transactionDate, categoriesArray, amountsArray, payeeName, null, checkbookNumberOrDefault, tags);
                }

                // The withdrawal side of a transfer always stores a negative amount, whatever sign
                // the sync data uses. For example, 50 or -50 becomes -50.
                Double absAmount = -(Math.abs(parseSyncDouble(syncCommand.objectDataDict.get("amount"))));
                transaction.setAmount(absAmount);

                // Rates and fee are re-applied from the raw sync data only when those keys are
                // present. This replaces whatever values the transfer creation computed.
                if(syncCommand.objectDataDict.containsKey("original_exchange_rate"))
                {
                    transaction.setOriginalExchangeRate(parseSyncDouble(syncCommand.objectDataDict.get("original_exchange_rate")));
                }

                if(syncCommand.objectDataDict.containsKey("currencyExchangeRate"))
                {
                    transaction.setCurrencyExchangeRate(parseSyncDouble(syncCommand.objectDataDict.get("currencyExchangeRate")));
                }

                if(syncCommand.objectDataDict.containsKey("fee"))
                {
                    transaction.setFee(parseSyncDouble(syncCommand.objectDataDict.get("fee")));
                }

                Transaction t2 = transaction.getRecipientTransaction();

                if (t2 != null)
                {
                    String to_transaction_gid = (String)syncCommand.objectDataDict.get("to_transaction_gid");
                    // The text "(null)" is treated as a missing recipient GID, not as a real
                    // identifier.
                    if(to_transaction_gid != null && !to_transaction_gid.equals("(null)"))
                        t2.setGID(to_transaction_gid);

                    // The recipient receives what leaves the sender after the sender's fee,
                    // converted by the rate, minus the recipient's own fee. For example, an amount
                    // of -100, a fee of 2, a rate of 0.9 and a recipient fee of 1 give (100 - 2) *
                    // 0.9 - 1 = 87.2.
                    if(transaction.getAmount() != null && transaction.getCurrencyExchangeRate() != null)
                        t2.setAmount((-transaction.getAmount() - transaction.getFee()) * transaction.getCurrencyExchangeRate() - t2.getFee());

                    t2.setOriginalExchangeRate(transaction.getOriginalExchangeRate());
                    t2.setCurrencyExchangeRate(transaction.getCurrencyExchangeRate());

                    // A recipient that carries a symbol must point to a holding in its own
                    // account. The holding is created if it is missing.
                    if(t2.getSymbol() != null && t2.getSymbol().length() > 0)
                    {
                        InvestmentHolding ih = t2.getAccount().investmentHoldingForSymbol(t2.getSymbol());

                        if(ih == null)
                            ih = createInvestmentHoldingForAccount(t2.getAccount(),t2.getSymbol());

                        t2.setInvestmentHolding(ih);
                    }

                    updateEntity(t2);
                }

            } else if (transactionType.equals("Transfer budget transaction"))
            {
                String fromBudget = (String)syncCommand.objectDataDict.get("budgetFrom_gid");
                String toBudget = (String)syncCommand.objectDataDict.get("budgetTo_gid");
                Budget b1 = (Budget)getObjectWithGID(fromBudget);
                Budget b2 = (Budget)getObjectWithGID(toBudget);
                if (b1 != null && b2 != null)
                {
                    transaction = (Transaction)createTransferTransactionFromBudget(b1, b2, desc, notes, amount, currencyExchangeRate, null, transactionDate, null);
                }

            }
            else if(transactionType.equals("Investment buy transaction"))
            {
                double fee = parseSyncDouble(syncCommand.objectDataDict.get("fee"));

                InvestmentHolding ih = mainAccount.investmentHoldingForSymbol(symbol);

                if(ih == null)
                {
                    int invType = mainAccount.getInvestmentObjectType();

                    ih = createInvestmentHoldingForAccount(mainAccount, invType, null, null, null, null, symbol, 0., 0.);

                    // A new holding with no online price gets the synced price per share, keyed to
                    // the transaction's day start in UTC. This lets the holding be valued without
                    // a quote.
                    if(!ih.isPricePerShareAvailableOnline())
                    {
                        Date dayStart = DateHelper.timelessDateFromDate(transactionDate);
                        dayStart = DateHelper.convertDateToUTC(dayStart);
                        HashMap<Date, Double> prices = new HashMap<Date, Double>();
                        prices.put(dayStart, pricePerShare);
                        ih.setManualHistoricalPricesPerShare(prices);

                    }
                }

                transaction = dataAccessor.createInvestmentBuyTransactionForInvestmentWithGID(gid, mainAccount, ih, symbol, desc, transactionDate, numberOfShares, pricePerShare, fee);
            }
            else if(transactionType.equals("Investment sell transaction"))
            {
                double fee = parseSyncDouble(syncCommand.objectDataDict.get("fee"));

                InvestmentHolding ih = mainAccount.investmentHoldingForSymbol(symbol);

                if(ih == null)
                {
                    int invType = mainAccount.getInvestmentObjectType();

                    ih = createInvestmentHoldingForAccount(mainAccount, invType, null, null, null, null, symbol, 0., 0.);

                    if(!ih.isPricePerShareAvailableOnline())
                    {
                        Date dayStart = DateHelper.timelessDateFromDate(transactionDate);
                        dayStart = DateHelper.convertDateToUTC(dayStart);
                        HashMap<Date, Double> prices = new HashMap<Date, Double>();
                        prices.put(dayStart, pricePerShare);
                        ih.setManualHistoricalPricesPerShare(prices);
                    }
                }

                transaction = dataAccessor.createInvestmentSellTransactionForInvestmentWithGID(gid, mainAccount, ih, symbol, desc, transactionDate, numberOfShares, pricePerShare, fee);
            }
            else if(transactionType.equals("Investment exchange transaction"))
            {
                String fromSymbol = (String)syncCommand.objectDataDict.get("fromSymbol");
                double fromNumberOfShares = parseSyncDouble(syncCommand.objectDataDict.get("fromNumberOfShares"));

                String toSymbol = (String)syncCommand.objectDataDict.get("toSymbol");
                double toNumberOfShares = parseSyncDouble(syncCommand.objectDataDict.get("toNumberOfShares"));

                InvestmentHolding fromHolding = mainAccount.investmentHoldingForSymbol(fromSymbol);

                if(fromHolding == null)
                {
                    int invType = mainAccount.getInvestmentObjectType();

                    // Exchange holdings that do not exist yet are created with zero shares and
                    // price. The exchange transaction then moves the shares between them.
                    fromHolding = createInvestmentHoldingForAccount(mainAccount, invType, null, null, fromSymbol, null, fromSymbol, 0., 0.);
                }

                InvestmentHolding toHolding = mainAccount.investmentHoldingForSymbol(toSymbol);

                if(toHolding == null)
                {
                    int invType = mainAccount.getInvestmentObjectType();

                    toHolding = createInvestmentHoldingForAccount(mainAccount, invType, null, null, toSymbol, null, toSymbol, 0., 0.);
                }

                transaction = dataAccessor.createInvestmentExchangeTransactionWithGID(gid, mainAccount, amount, originalFee, originalFeeSync, originalFeeCurrency, transactionDate, desc, fromSymbol, fromNumberOfShares, fromHolding, toSymbol, toNumberOfShares, toHolding);
            }

            // The GID is set from the sync data after creation, so the local copy keeps the same
            // identity as the sending device.
            if (transaction != null)
            {
                /* set the GID */
                transaction.setGID(gid);

                /* set the creation date if it is valid */
                if(creationDate != null)
                {
                    transaction.setObjectCreationDate(creationDate);
                }

                /* set the notes */
                transaction.setNotes(notes);
                transaction.setFlags(flags);

                transaction.setIsVoidCheque(isVoidCheque);
                transaction.setInvestmentSymbol(investmentSymbol);
                transaction.setMarkedAsNewSinceDate(markedAsNewSinceDate);
                transaction.setAutoSkipLinkedScheduledTransactionGID(autoSkipLinkedScheduledTransactionGID);

                transaction.setSymbol(symbol);
                transaction.setNumberOfShares(numberOfShares);
                transaction.setPricePerShare(pricePerShare);

                if(symbol != null && symbol.length() > 0)
                {
                    InvestmentHolding ih = mainAccount.investmentHoldingForSymbol(symbol);

                    if(ih == null)
                    {
                        // holding type depends on whether the account is an investment account
                        int invType = !mainAccount.isInvestmentAccount() ? 1 : 0;

                        ih = createInvestmentHoldingForAccount(mainAccount, invType, null, null, null, null, symbol, numberOfShares, pricePerShare);
                    }

                    transaction.setInvestmentHolding(ih);
                }
                else
                {
                    transaction.setInvestmentHolding(null);
                }

                // transfer withdraw transactions keep the exchange rate set from the sync data above
                if(!(transactionType.equals("Transfer withdaw transaction")))
                    transaction.setCurrencyExchangeRate(currencyExchangeRate);

                Image image = null;
                // Each image name is resolved against the images directory. Names that resolve
                // outside it are skipped, so synced data cannot attach files from other locations.
                for (String imageUrl :imagesNameArray)
                {
                    if (imageUrl != null && !isPathInsideDirectory(String.valueOf(FSHelper.applicationImagesDirectory()), imageUrl))
                    {
                        Log.e("mwm", "Skipping image outside the images directory from sync: " + imageUrl);
                        continue;
                    }
                    image = new Image();
                    try {
                        image.setImageUrlStr(FSHelper.applicationImagesDirectory() + "/" + imageUrl);
                    } catch (Exception ex) {
                        Log.e("mwm", "Exception adding image to transaction from sync (editSyncTransactionWithSyncCommand): " + ex);
                    }
                    image.setTransaction(transaction);

                    Image insertedImage = DatabaseLayer.getSharedLayer().insertImage(image);
                    sharedManager().postNotificationName("MWM_EVENT_IMAGE_CREATED", image);
                    syncReceiptsImageCreated(insertedImage);
                }
                // The transaction is saved before the status is changed. The clear and unclear
                // calls then act on the stored record.
                updateEntity(transaction);

                int transactionStatus = transaction.getStatus();
                // A status of -1 means the sync data did not mention a status. Because -1 never
                // matches 1 or 2, the current status is left alone. A status of 1 unclears only
                // where the account supports unclearing, and 2 clears.
                if (status != transactionStatus)
                {
                    if (status == 1)
                    {
                        if (transaction.getAccount().supportTransactionUnClearing())
                        {
                            unclearTransaction(transaction);
                        }
                    }
                    else if (status == 2)
                    {
                        clearTransaction(transaction);
                    }
                }

                Integer reconciledFlag = parseSyncInteger(syncCommand.objectDataDict.get("reconciled"));
                // Only the integer 1 marks the transaction as reconciled. Any other value, or a
                // missing value, sets it as not reconciled.
                boolean isR = reconciledFlag != null && reconciledFlag == 1 ? true : false;
                setTransactionReconciled(transaction, isR);

                // This restores the recipient balances captured before the transfer was created,
                // and notifies observers of the balance change.
                if(account_to != null)
                {
                    account_to.setBallance(amountToAdd);
                    account_to.setOpeningBalance(openingBalance);
                    updateEntity(account_to);
                    postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", account_to);
                }

                saveData();
            }

            enableSyncAccountNegativeBalanceNotification();

            return (transaction != null);
        }

        enableSyncAccountNegativeBalanceNotification();

        return false;
    }

    private Transaction createWithdrawTransactionForAccount(Account account, String transactionGID, String description, String payeeName, String originalCurrency,
            Double originalAmount, Double originalExchangeRate, Double amount, Double fee, Date date, List<Category> categories, List<Double> categoryAmounts, String checkbookNumber,
            List<Image> images, String notes, ArrayList<String> tags, String investmentSymbol, String symbol, Double numberOfShares)
    {
        // Creates the withdrawal, then stores the share count negated, because a withdrawal
        // removes shares. For example, 10 shares are stored as -10. A null share count stays null.
        Transaction transaction = createWithdrawTransactionForAccount(account, transactionGID, description, payeeName, originalCurrency, originalAmount, originalExchangeRate, amount, fee, date, categories,
                categoryAmounts, checkbookNumber, images, notes, tags, investmentSymbol);
        // a withdrawal removes shares, so their number is stored negated
        _updateTransactionSymbol(transaction, symbol, numberOfShares != null ? Double.valueOf(-numberOfShares.doubleValue()) : numberOfShares);
        return transaction;
    }

    /**
     * Returns true only when the relative path, once resolved, lies strictly inside the base
     * directory. Any I/O error during resolution counts as outside.
     */
    private static boolean isPathInsideDirectory(String baseDir, String relativePath)
    {
        try
        {
            File base = new File(baseDir).getCanonicalFile();
            // Canonical paths collapse ".." and symbolic links, so a name such as "../x" resolves
            // to its real location before the comparison.
            File target = new File(base, relativePath).getCanonicalFile();
            String basePath = base.getPath();
            // The trailing separator stops a sibling directory whose name starts with the base
            // name, such as "images2" next to "images", from passing the prefix check. It also
            // means the base directory itself does not count as inside.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return target.getPath().startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
