package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankAccountInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.OnlineBankInvestmentHoldingInfo;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Import.SimilarPayeesDetector;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentsRatesHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class ObdeTraManager implements NotificationObserver {

    public DataAccessor dataAccessor;

    /**
     * Returns null if the data directory cannot be resolved.
     */
    private String commitQueueCommandsDumpFilePathForUser(String nickname) {

        try
        {
            return FSHelper.applicationDataDirectory() + "/" + nickname + ".commitData";
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * Meaning 0 treats the names as category names looked up by type. Any other value treats them
     * as online category IDs. A null result is still added to the list, so callers can detect a
     * category that was not resolved.
     */
    private List<Category> createCategoriesWithNames(ArrayList<String> categoriesNames, int categoriesNamesMeaning, int searchType, boolean shouldCreateCategoryIfNotFound, OnlineBankService service) {

        List<Category> retVal = new ArrayList<Category>();
        User user = getUser();

        for (String catName : categoriesNames)
        {
            Category cat = null;
            if (categoriesNamesMeaning == 0)
            {
                //online banking category names as strings
                cat = getCategoryWithType(searchType, catName);
                if (cat == null && shouldCreateCategoryIfNotFound)
                {
                    cat = createCategoryForUser(user, catName, "mw2_category_icon_179", null,searchType);
                }
            }
            else
            {
                //online banking category IDs
                cat = findCategoryToBeUsedForOnlineCategory(user, catName, searchType, shouldCreateCategoryIfNotFound, service);
            }

            // Each category found is linked to its online name or ID once, so the next import
            // resolves it directly.
            if (cat != null && !cat.isLinkedWithOnlineCategory(catName, service))
            {
                cat.addOnlineLinkID(catName, service);
            }

            retVal.add(cat);
        }

        return retVal;
    }


    /**
     * Returns null without creating a holding when the account or info is missing, or when the
     * symbol is empty.
     */
    private InvestmentHolding createInvestHoldingForAccount(Account account, OnlineBankInvestmentHoldingInfo obInfo) {

        if (account == null || obInfo == null)
        {
            return null;
        }

        if (obInfo.getSymbol() == null || obInfo.getSymbol().isEmpty())
        {
            return null;
        }

        InvestmentHolding holding = new InvestmentHolding();

        holding.setFromOnlineBanking(true);

        holding.setInvestmentObjectType(account.getInvestmentObjectType());

        holding.setSymbol(obInfo.getSymbol());

        holding.setNumberOfShares(obInfo.getNumberOfShares());

        holding.setPricePerShare(obInfo.getPricePerShare());

        holding.setAssetClass(obInfo.getAssetClass());

        holding.setHoldingType(obInfo.getHoldingType());

        holding.setCusip(obInfo.getCusip());

        holding.setDesc(obInfo.getDesc());

        holding.setInvestmentAccount(account);

        holding = DatabaseLayer.getSharedLayer().insertInvestmentHolding(holding);

        holding.recheckPricePerShareAvailableOnline();

        postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CREATED", holding);

        postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", account);

        return holding;
    }


    private InvestmentHolding createInvestmentHoldingForAccount(Account account, int investmentObjectType, String assetClass, String holdingType, String desc, String cusip, String symbol, Double numberOfShares, Double pricePerShare) {

        InvestmentHolding holding = null;

        if (account != null)
        {
            holding = account.investmentHoldingForSymbol(symbol);
        }

        boolean isNewHolding = false;

        if (holding == null)
        {
            // A new holding stores the symbol, and the description if present, in upper case. An
            // existing holding gets the values exactly as passed.
            holding = dataAccessor.createInvestmentHolding(account, investmentObjectType, assetClass, holdingType, desc != null ? desc.toUpperCase(Locale.getDefault()): desc, cusip, symbol.toUpperCase(Locale.getDefault()), numberOfShares, pricePerShare);
            isNewHolding = true;
        }
        else
        {
            holding.setAssetClass(assetClass);
            holding.setHoldingType(holdingType);
            holding.setDesc(desc);
            holding.setCusip(cusip);
            holding.setSymbol(symbol);
            holding.setNumberOfShares(numberOfShares);
            holding.setPricePerShare(pricePerShare);
        }


        // Online price availability is checked from the cache only. When no online price exists,
        // today's UTC date without time is stored as the only manual price.
        if (!holding.isPricePerShareAvailableOnline() && account != null)
        {

            holding.setIsPricePerShareAvailableOnline(InvestmentsRatesHelper.getDefaultHelper().getStockInfoFromCache(symbol, holding.getInvestmentObjectType(), account.getCurrencyName()) != null);
        }

        //add a manual historical price dated today
        if (!holding.isPricePerShareAvailableOnline())
        {
            Date timelessDate = DateHelper.timelessDateFromDate(new Date());
            timelessDate = DateHelper.convertDateToUTC(timelessDate);
            HashMap<Date, Double> newManualHPPS = new HashMap<Date, Double>();
            newManualHPPS.put(timelessDate, pricePerShare);
            holding.setManualHistoricalPricesPerShare(newManualHPPS);
        }

        if (isNewHolding)
        {
            holding = DatabaseLayer.getSharedLayer().insertInvestmentHolding(holding);
        }
        else
        {
            updateEntity(holding);
        }

        holding.recheckPricePerShareAvailableOnline();


        postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CREATED", holding);

        if (holding.getInvestmentAccount() != null)
        {
            final InvestmentHolding updatedHolding = holding;

            // Prices are fetched asynchronously. The update notification is posted only on success
            // and may arrive after this method returns.
            InvestmentsRatesHelper.getDefaultHelper().getStockInfoWithSymbol(holding.getSymbol(), holding.getInvestmentObjectType(), holding.getInvestmentAccount().getCurrencyName(), new InvestmentsRatesHelper.InvestmentSymbolQueryDelegate() {
                @Override
                public void priceRatesDownloadedForSymbol(HashMap obj, Exception error) {

                    if (error != null) {
                        return;
                    }

                    postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_PRICE_PER_SHARE_UPDATED", updatedHolding);
                }
            });
        }

        return holding;
    }

    private OnlineBankAccount createOnlineBankAccountForBankUser(OnlineBankUser bankUser) {

        OnlineBankAccount retVal = dataAccessor.createOnlineBankAccount(bankUser, null, null, false);

        if (bankUser != null)
        {
            bankUser.addOnlineAccountsObject(retVal);
        }

        postNotificationName("MWM_EVENT_ONLINE_BANK_ACCOUNT_CREATED", retVal);

        saveData();

        return retVal;
    }


    private boolean createOnlineBankFetchedTransactions(ArrayList<FDITransaction> onlineTrans, OnlineBankAccountInfo obAccountInfo, Account onlineBankAccount, boolean shouldRecheckDuplicates, List<FDITransaction> duplicateTrans, OnlineBankService serviceType) {

        Locale enGBLocale = Locale.getDefault();

        User user = getUser();

        // External notifications and data saving are switched off for the whole batch and restored
        // at the end. An exception inside the loop leaves them switched off.
        boolean disabledExternalNotif = disableExternalNotifications();

        disableDataSaving();

        String bankServiceTypeGIDPrefix = serviceType.serviceGIDPrefix();

        // Balance recalculation is paused while many transactions are inserted and resumed once
        // after the loop.
        onlineBankAccount.disableBalanceRecalculate();

        HashSet<String> userPayeesNamesSet = new HashSet<String>();
        for (Payee payee : onlineBankAccount.getUser().payeesSortedArray())
        {
            userPayeesNamesSet.add(payee.getName());
        }
        List<String> userPayeesNames = new ArrayList<String>(userPayeesNamesSet);

        List<String> downloadedTransactionsPayeeNames = new ArrayList<String>();

        for (FDITransaction fdiTrans : onlineTrans)
        {
            if (fdiTrans != null && fdiTrans.payeeName != null && fdiTrans.payeeName.trim().length() > 0)
            {
                downloadedTransactionsPayeeNames.add(fdiTrans.payeeName.trim());
            }
            else if (fdiTrans != null && fdiTrans.desc != null)
            {
                downloadedTransactionsPayeeNames.add(StringsHelper.capitalize(fdiTrans.desc.toLowerCase(enGBLocale)));
            }
        }

        HashSet<String> downloadPayeesNamesLower = new HashSet<String>();
        for (String noPayeePrevName : downloadedTransactionsPayeeNames)
        {
            downloadPayeesNamesLower.add(noPayeePrevName.toLowerCase(enGBLocale));
        }

        // Duplicates against the account history are removed first, then duplicates within the
        // batch itself. The union is reported once through duplicateTrans.
        if (shouldRecheckDuplicates)
        {
            List<FDITransaction> duplicatesWithExisting = findTransactionsDuplicatesInTransactions(onlineBankAccount.transactionsHistory(), onlineTrans, true, serviceType);

            onlineTrans.removeAll(duplicatesWithExisting);

            List<FDITransaction> duplicatesInOnlineTrans = findTransactionsDuplicatesInOnlineTransactions(onlineTrans, serviceType);

            onlineTrans.removeAll(duplicatesInOnlineTrans);

            HashSet<FDITransaction> joinedDuplicates = new HashSet<FDITransaction>(duplicatesWithExisting.size() + duplicatesInOnlineTrans.size());
            joinedDuplicates.addAll(duplicatesWithExisting);
            joinedDuplicates.addAll(duplicatesInOnlineTrans);

            if (duplicateTrans != null)
            {
                duplicateTrans.addAll(joinedDuplicates);
            }
        }

        // Earlier new markers are cleared only when at least one transaction remains to be
        // imported.
        if (onlineTrans != null && onlineTrans.size() > 0)
        {
            unmarkAllNewOutdatedTransctionsInAccount(onlineBankAccount);
        }

        for (int i = 0; i < onlineTrans.size(); i++) {
            FDITransaction fdiTrans = onlineTrans.get(i);

            String effectivePayeeName = null;
            // The payee falls back to the capitalised description when the payee name is blank.
            // Here the description is not lower-cased first, unlike when the name list was built
            // above.
            if (fdiTrans.getPayeeName() == null || fdiTrans.getPayeeName().trim().length() == 0)
            {
                if (fdiTrans.getDesc() != null)
                {
                    effectivePayeeName = StringsHelper.capitalize(fdiTrans.getDesc());
                }
                else
                {
                    effectivePayeeName = fdiTrans.getDesc();
                }
            }
            else
            {
                effectivePayeeName = fdiTrans.getPayeeName().trim();
            }

            // A shorter common payee name is picked by comparing this name with all downloaded
            // names and the user's known payees. It replaces the effective name only when it is
            // non-blank.
            String nbPayeeName = SimilarPayeesDetector.sharedInstance().nilOrCommonPartOfPayeeName(effectivePayeeName, downloadedTransactionsPayeeNames, userPayeesNames);
            if (nbPayeeName != null && nbPayeeName.trim().length() > 0)
            {
                effectivePayeeName = nbPayeeName.trim();
            }

            //if desc == payee - something like CHEQUE DEPOSIT - then we will not use it
            if (fdiTrans.desc != null
                    && StringsHelper.capitalize(fdiTrans.desc.toLowerCase(enGBLocale)).equals(effectivePayeeName)
                    && effectivePayeeName != null && effectivePayeeName.length() >25
                    && !downloadPayeesNamesLower.contains(nbPayeeName != null ? nbPayeeName.toLowerCase(enGBLocale) : null))
            {
                effectivePayeeName = null;
            }

            //if it in ignore list - we will not use it
            if (isPayeeNameInIgnoreList(effectivePayeeName))
            {
                effectivePayeeName = null;
            }

            // Accepted payee names are added to the working list, so later transactions in the
            // same batch can be matched against them.
            if (effectivePayeeName != null && effectivePayeeName.length() > 0)
            {
                if (!userPayeesNames.contains(effectivePayeeName))
                {
                    userPayeesNames.add(effectivePayeeName);
                }
            }

            if (effectivePayeeName != null)
            {
                fdiTrans.payeeName = effectivePayeeName.trim();
            }

            // The list of existing online IDs is rebuilt from the account history on every pass of
            // the loop, so transactions created in earlier passes are also checked. Each pass
            // therefore costs time proportional to the history size.
            List<String> existingOnlineTransactionIDs = new ArrayList<String>();
            for (Transaction transaction : onlineBankAccount.transactionsHistory())
            {
                existingOnlineTransactionIDs.add(transaction.onlineTransactionID());
            }

            // A transaction whose online ID already exists in the account is skipped. Because of
            // the continue, no GID is generated and no notification is posted for it.
            if (existingOnlineTransactionIDs.contains(fdiTrans.getID()))
            {
                Log.e("mwm", "Online Banking: try to create MW transaction with existing OB transaction ID '" + fdiTrans.getID() + "'. Skip transaction creation.");

                continue;
            }

            String transKey = generateGIDForFDITransaction(fdiTrans, onlineBankAccount, bankServiceTypeGIDPrefix, true);

            Transaction tran = null;

            List<Category> categories = new ArrayList<Category>();
            List<Double> allocationActionValues = new ArrayList<Double>();

            // Categories are assigned only when the account allows auto-categorisation. The first
            // source is the payee's last withdraw or deposit history entry, found across all
            // accounts.
            if (onlineBankAccount.getAutoCategorizeOBTransactions())
            {
                if (effectivePayeeName != null && effectivePayeeName.trim().length() > 0)
                {
                    boolean isWithdrawal = (fdiTrans.getAmount() < 0);

                    Payee payee = dataAccessor.getPayeeWithName(user, effectivePayeeName.trim());

                    if (payee != null)
                    {
                        StringHistoryItem insertItem = null;

                        if (isWithdrawal)
                        {
                            insertItem = onlineBankAccount.lastUsedWithdrawHistoryStringForPayeeFromAllAccounts(payee);
                        }
                        else
                        {
                            insertItem = onlineBankAccount.lastUsedDepositHistoryStringForPayeeFromAllAccounts(payee);
                        }

                        if (insertItem != null)
                        {
                            List<Category> itemCats = insertItem.categoriesArray();

                            if (itemCats != null && !itemCats.isEmpty())
                            {
                                categories.add(itemCats.get(0));
                            }

                            // The full absolute amount is allocated even when the history item has
                            // no categories. In that case allocation values and categories can
                            // differ in length.
                            allocationActionValues.add(Math.abs(fdiTrans.getAmount()));
                        }
                        else if (insertItem == null)
                        {
                            //category type mask: 1 for withdrawals, 2 for deposits
                            int categoryTypeForPayee = isWithdrawal ? 1 : 2;

                            List<Category> allUserCategories = user.categoriesFlatArray();

                            for (Category category : allUserCategories)
                            {
                                int catType = category.getType();

                                if (((categoryTypeForPayee & catType) > 0) && payee.isLinkedWithCategory(category))
                                {
                                    categories.add(category);

                                    allocationActionValues.add(Math.abs(fdiTrans.getAmount()));

                                    break;
                                }
                            }
                        }
                    }
                }

                // Bank-supplied categories are used only when the payee gave none. Each money
                // entry may be a Double or a numeric String; any other entry, or an unparsable
                // one, counts as 0.
                if (categories.isEmpty() && fdiTrans.categoriesNames != null && fdiTrans.categoriesNames.size() > 0)
                {
                    boolean isWithdrawal = (fdiTrans.getAmount() < 0);

                    ArrayList<String> catNames = fdiTrans.categoriesNames;
                    int categoriesTypeNameMeaning = fdiTrans.categoriesNamesMeaning;

                    int categoryTypeForPayee = isWithdrawal ? 1 : 2;

                    categories = createCategoriesWithNames(catNames, categoriesTypeNameMeaning, categoryTypeForPayee, onlineBankAccount.getAutoCreateNewOBCategories(), serviceType);

                    for (Object moneyObj : fdiTrans.categoriesMoney)
                    {
                        double valueForCategory = 0.0;
                        if (moneyObj instanceof Double)
                        {
                            valueForCategory = (Double)moneyObj;
                        }
                        else if (moneyObj instanceof String)
                        {
                            try {
                                valueForCategory = Double.valueOf(moneyObj.toString());
                            }
                            catch (Exception ex)
                            {
                                valueForCategory = 0.0d;
                            }
                        }

                        allocationActionValues.add(Math.abs(valueForCategory));
                    }

                    // If any bank category could not be found or created, all categories and
                    // amounts are dropped. This avoids a split that is only partly allocated.
                    boolean containsNull = categories.contains(null);

                    if (containsNull)
                    {
                        categories.clear();
                        allocationActionValues.clear();
                    }
                }
            }

            // The exchange rate is amount divided by original amount. For example, -50.0 / -40.0
            // gives 1.25. If the original amount is 0, the result is infinity or NaN.
            Double exchangeRate = fdiTrans.getAmount() / fdiTrans.getOriginalAmount();

            double trnsAmountForAll = Math.abs(fdiTrans.getAmount());

            // Sell and buy are matched in any letter case here, but the branches below compare
            // exactly "buy" and "sell". A type such as "Buy" therefore leaves tran null.
            if (onlineBankAccount.isInvestmentAccount() && fdiTrans.investmentTransactionType != null
                    && ((fdiTrans.investmentTransactionType.toLowerCase(Locale.getDefault()).equals("sell") || (fdiTrans.investmentTransactionType.toLowerCase(Locale.getDefault()).equals("buy")))))
            {

                //first try to find investment holding to possibly put investment holding relations in transactions, let's get symbol
                String investTransSymbol = fdiTrans.investmentTransactionSymbol;

                //try to match investment holding from desc
                if (investTransSymbol == null || investTransSymbol.isEmpty())
                {
                    List<String> symbolList = onlineBankAccount.investmentHoldingsSymbols();

                    List<String> successGroupOfSymbols = new ArrayList<String>();

                    if (obAccountInfo != null && obAccountInfo.getInvestmentHoldingsArray() != null)
                    {
                        for (OnlineBankInvestmentHoldingInfo info : obAccountInfo.getInvestmentHoldingsArray())
                        {
                            successGroupOfSymbols.add(info.getSymbol());
                        }
                    }

                    List<String> allSymbols = new ArrayList<String>();

                    // Holding symbols already on the account come before the bank's symbols when
                    // the account has any. The sort below decides the final order anyway.
                    if (!symbolList.isEmpty())
                    {
                        allSymbols.addAll(symbolList);
                        allSymbols.addAll(successGroupOfSymbols);
                    }
                    else
                    {
                        allSymbols.addAll(successGroupOfSymbols);
                        allSymbols.addAll(symbolList);
                    }

                    List<String> combinedSymbolsSortedArray = new ArrayList<String>(allSymbols);

                    combinedSymbolsSortedArray.removeAll(Collections.singleton(null));

                    // Symbols are sorted longest first, then alphabetically, so a longer symbol is
                    // found in the description before a shorter one it contains. For example,
                    // "ABCD" is tried before "ABC".
                    Collections.sort(combinedSymbolsSortedArray, new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {

                            if (lhs.length() < rhs.length())
                            {
                                return 1;
                            }
                            else if (lhs.length() > rhs.length())
                            {
                                return -1;
                            }

                            return (lhs.compareTo(rhs));
                        }
                    });

                    for (String symbol : combinedSymbolsSortedArray)
                    {
                        if (symbol == null)
                        {
                            continue;
                        }

                        if (fdiTrans.desc != null && fdiTrans.desc.toLowerCase(enGBLocale).contains(symbol.toLowerCase(enGBLocale)) || (fdiTrans.payeeName != null && fdiTrans.payeeName.toLowerCase(enGBLocale).contains(symbol.toLowerCase(enGBLocale))))
                        {
                            investTransSymbol = symbol.toUpperCase(enGBLocale);
                            break;
                        }
                    }
                }

                InvestmentHolding holding = onlineBankAccount.investmentHoldingForSymbol(investTransSymbol);

                String cusip = null;
                String assetClass = null;
                String holdingType = null;

                if (holding != null)
                {
                    cusip = holding.getCusip();
                    assetClass = holding.getAssetClass();
                    holdingType = holding.getHoldingType();
                }

                // Missing cusip, asset class or holding type are filled from the bank's holding
                // info for the same symbol, compared in upper case. Values already set on the
                // local holding are kept.
                if ((holding == null || cusip == null || assetClass == null || holdingType == null)
                        && obAccountInfo != null
                        && obAccountInfo.getInvestmentHoldingsArray() != null && investTransSymbol != null)
                {
                    for (OnlineBankInvestmentHoldingInfo info : obAccountInfo.getInvestmentHoldingsArray())
                    {
                        if (info.getSymbol() != null && info.getSymbol().toUpperCase(enGBLocale).equals(investTransSymbol.toUpperCase(enGBLocale)))
                        {
                            if (cusip == null)
                            {
                                cusip = info.getCusip();
                            }
                            if (assetClass == null)
                            {
                                assetClass = info.getAssetClass();
                            }
                            if (holdingType == null)
                            {
                                holdingType = info.getHoldingType();
                            }
                        }
                    }
                }

                if (fdiTrans.investmentTransactionType.equals("buy"))
                {
                    tran = buyInvestmentsShares(onlineBankAccount, transKey, fdiTrans.desc, assetClass, holdingType, cusip, fdiTrans.getDate(), investTransSymbol, fdiTrans.investmentNumberOfShares, fdiTrans.investmentPricePerShare, fdiTrans.investmentCommission);
                }
                else if (fdiTrans.investmentTransactionType.equals("sell"))
                {
                    tran = sellInvestmentsShares(onlineBankAccount, transKey, fdiTrans.desc, assetClass, holdingType, cusip, fdiTrans.getDate(), investTransSymbol, fdiTrans.investmentNumberOfShares, fdiTrans.investmentPricePerShare, fdiTrans.investmentCommission);
                }
            }
            else
            {
                String fdiForexSymbol = null;
                String fdiForexCurrencyName = fdiTrans.getOriginalCurrency();
                Double fdiOriginalAmount = Math.abs(fdiTrans.getOriginalAmount());
                Double fdiForexNumberOfShares = null;
                Double fdiForexPricePerShare = null;

                if (onlineBankAccount.isForexAccount())
                {
                    fdiForexSymbol = fdiTrans.investmentTransactionSymbol;
                    fdiForexNumberOfShares = Math.abs(fdiTrans.investmentNumberOfShares);
                    fdiForexPricePerShare = fdiTrans.investmentPricePerShare;

                    // For forex accounts with a symbol and a non-zero share count, the symbol
                    // becomes the currency and the share count becomes the original amount.
                    if (fdiForexSymbol != null && fdiForexSymbol.length() >0 && fdiForexNumberOfShares != null && fdiForexNumberOfShares != 0)
                    {
                        fdiForexCurrencyName = fdiForexSymbol;
                        fdiOriginalAmount = Math.abs(fdiForexNumberOfShares);
                    }
                }



                if (onlineBankAccount.isForexAccount() && fdiTrans.investmentTransactionType != null && fdiTrans.investmentTransactionType.equals("exchange"))
                {
                    // The share count is negated on the source side of the exchange.
                    tran = exchangeInvestmentsShares(onlineBankAccount, transKey, fdiTrans.desc, null, null, null, fdiTrans.getDate(), fdiTrans.investmentTransactionSymbol, fdiTrans.investmentExchangeTransactionToSymbol, -fdiTrans.investmentNumberOfShares, fdiTrans.investmentExchangeToNumberOfShares, fdiTrans.investmentCommission, fdiTrans.investmentCommissionCurrency);

                    tran.saveObjectDataXML();

                    // Amount and fee are taken from the download only when the exchange left them
                    // null and the downloaded value is non-zero.
                    if (tran.getAmount() == null && fdiTrans.getAmount() != 0)
                    {
                        tran.setAmount(fdiTrans.getAmount());

                    }

                    if (tran.getFee() == null && fdiTrans.investmentCommissionAmount != 0)
                    {
                        tran.setFee(fdiTrans.investmentCommissionAmount);
                    }

                    postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", tran);
                }
                else if (fdiTrans.getAmount() < 0)
                {
                    tran = createWithdrawTransactionForAccount(onlineBankAccount, transKey, fdiTrans.getDesc(), effectivePayeeName, fdiForexCurrencyName, fdiOriginalAmount, exchangeRate, trnsAmountForAll, 0.0d, fdiTrans.getDate(), categories, allocationActionValues, fdiTrans.getCheckbookNumber(), null, fdiTrans.getMemo(), null, fdiTrans.investmentTransactionSymbol, fdiForexSymbol, fdiForexNumberOfShares);
                }
                else
                {
                    tran = createDepositTransactionForAccount(onlineBankAccount, transKey, fdiTrans.getDesc(), effectivePayeeName, fdiForexCurrencyName, exchangeRate, fdiOriginalAmount, trnsAmountForAll, 0.0d, fdiTrans.getDate(), categories, allocationActionValues, fdiTrans.getCheckbookNumber(), null, fdiTrans.getMemo(), null, fdiTrans.investmentTransactionSymbol, fdiForexSymbol, fdiForexNumberOfShares);
                }
            }

            //flag 2 of the downloaded transaction marks it as not cleared (pending)
            if ((fdiTrans.flags & 2) != 0)
            {
                // A downloaded pending transaction is uncleared only if it currently has status 2;
                // any other status is left unchanged.
                if (tran.getStatus() == 2)
                {
                    unclearTransaction(tran);
                }
            }
            else
            {
                if (tran.getStatus() == 1)
                {
                    clearTransaction(tran);
                }
            }

            // The object data is saved after the status change above, so the stored XML reflects
            // the cleared or uncleared state.
            tran.saveObjectDataXML();

            // Flag 4 is set on every transaction created by this import, in addition to whatever
            // flags the creation call already set.
            tran.setFlags(tran.getFlags() | 4);

            // The pending bit 2 of the downloaded transaction is copied onto the new transaction,
            // so it stays marked as pending after clearing status has been adjusted.
            if ((fdiTrans.flags & 2) > 0)
            {
                tran.setFlags(tran.getFlags() | 2);
            }


            tran.setMarkedAsNewSinceDate(new Date());

            updateEntity(tran);

            postNotificationName("MWM_EVENT_TRANSACTION_CREATED", tran);
        }

        if (onlineTrans != null && !onlineTrans.isEmpty())
        {
            updateAccountsLastViewedByUserDate(Account.getContentViewVisibleAccounts(),new Date());
        }


        onlineBankAccount.enableBalanceRecalculate();



        enableDataSaving();

        saveData();

        if (disabledExternalNotif)
        {
            enableExternalNotifications();
        }

        if (onlineTrans.size() > 0)
        {
            postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", onlineBankAccount);
        }

        return true;
    }


}
