package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.graphics.Bitmap;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentsRatesHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// Methods that edit existing credit cards, accounts, deposit and investment transactions.
// Members of this class used here and declared elsewhere in it:
//   private void _updateTransactionSymbol(Transaction transaction, String s, Double d)
//   private void postNotificationName(String s, Object o, Map<String, Object> map)
//   private void setBudgets(List<Budget> list, Account account)
//   public void addDepositeTransactionDescToHistory(String s, Account account, Date date, List<Category> list, Payee payee)
//   public Transaction buyInvestmentsShares(Account account, String s, String s1, String s2, String s3, String s4, Date date, String s5, Double d, double d1, Double d2)
//   public Payee createPayeeForUser(User user, String s)
//   public void deleteTransactionWithBalanceRecalculation(Transaction transaction)
//   public Transaction exchangeInvestmentsShares(Account account, String s, String s1, String s2, String s3, String s4, Date date, String s5, String s6, Double d, Double d1, Double d2, String s7)
//   public Category getCategoryWithMaxAmount(List<Category> list, List<Double> list1)
//   public ArrayList<String> getOnlineLinksFromCategories(List<Category> list, List<Double> list1, boolean z)
//   public void postNotificationName(String s, Object o)
//   public boolean saveData()
//   public Transaction sellInvestmentsShares(Account account, String s, String s1, String s2, String s3, String s4, Date date, String s5, Double d, Double d1, Double d2)
//   public void updateEntity(Object o)
//   editAccount and setTagsNames
public class ObdeTraManager implements NotificationObserver {

    public DataAccessor dataAccessor;

    /**
     * Snapshot the card before changing it, so the earlier state is kept alongside the edit.
     */
    public CreditCard editCreditCard(CreditCard creditCard, int type, Account forAccount, String number, String holderName, Date expiryDate, String ccv, Bitmap cardBitmap) {
        creditCard.saveObjectDataXML();

        // A new image file is written only when a bitmap is given. Otherwise the image URL is set
        // to null, which drops any earlier image reference.
        String cardImage = null;
        if (cardBitmap != null) {
            cardImage = Image.generateUniqueImageFileName();
            Image.saveImage(cardBitmap, cardImage);
        }

        creditCard.setType(type);
        creditCard.setNumber(number);
        creditCard.setHolderName(holderName);
        creditCard.setExpireDate(expiryDate);
        creditCard.setCcvCode(ccv);
        creditCard.setImageURL(cardImage);
        // With no account given, the card keeps its current account and display order. When an
        // account is given, the card goes to the end of that account's card list.
        if (forAccount != null) {
            creditCard.setAccountId(forAccount.getId());
            creditCard.setDisplayOrder(forAccount.creditCardsArray().size());
        }

        updateEntity(creditCard);

        postNotificationName("MWM_EVENT_CREDIT_CARD_CHANGED", creditCard, null);
        saveData();
        return creditCard;
    }

    public Account editCreditCardAccount(Account credCardAccount, String name, String info, Double creditLimit, String currencyName,
                                         int balanceDisplayMode, Double openingBalance, int cardType, String cardNumber, String cardPin,
                                         String cardCcv, String cardOwner, Date expDate,
                                         boolean clearedByDefault, boolean sendHistoryToCheckbook,
                                         List<Budget> budgetsList, boolean inNetWorth) {
        credCardAccount.saveObjectDataXML();
        credCardAccount.setName(name);
        credCardAccount.setInfo(info);
        // Editable opening balance: the balance is reset outright. If no opening balance is given
        // but a limit is, the balance starts at the full credit limit.
        if (credCardAccount.canOpeningBalanceBeEdited()) {
            if (openingBalance == null && creditLimit != null) {
                credCardAccount.setBallance(creditLimit);
            } else {
                credCardAccount.setBallance(openingBalance);
            }
            credCardAccount.setOpeningBalance(openingBalance);
        } else {
            credCardAccount.setBallance(credCardAccount.getBallance() - credCardAccount.getCreditLimit() + creditLimit);
            credCardAccount.setOpeningBalance(credCardAccount.getOpeningBalance() - credCardAccount.getCreditLimit() + creditLimit);
        }
        credCardAccount.setCreditLimit(creditLimit);
        credCardAccount.setInfoDisplayMode(balanceDisplayMode);
        credCardAccount.setCurrencyName(currencyName);
        credCardAccount.setClearTransactionOnCreation(clearedByDefault);
        credCardAccount.setEnableCheckbookRegister(sendHistoryToCheckbook);
        credCardAccount.setCardNumber(cardNumber);
        credCardAccount.setCardType(cardType);
        credCardAccount.setCardCCV(cardCcv);
        credCardAccount.setCardPIN(cardPin);
        credCardAccount.setCardOwnerName(cardOwner);
        credCardAccount.setCardExpirationDate(expDate);
        credCardAccount.setIncludeInNetworth(inNetWorth);
        updateEntity(credCardAccount);

        // Budgets are linked only after the account entity is updated.
        setBudgets(budgetsList, credCardAccount);

        postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", credCardAccount);
        saveData();
        return credCardAccount;
    }

    public Transaction editDepositTransaction(Transaction transaction, Account forAccount, String desc,
                                              String payeeName, String originalCurrency, Double originalExchangeRate, Double originalAmount,
                                              Double amount, Double fee, Date date,
                                              List<Category> categories, List<Double> categoriesAmount,
                                              String checkNumber, List<Image> imageAttachments,
                                              String notes, ArrayList<String> tagsNames, String symbolName) {
        transaction.saveObjectDataXML();

        transaction.setTransactionType("DepositTransaction");
        // A balance counts as negative only below -0.001, so rounding noise around zero does not
        // trigger it. Both flags are taken before any balance moves.
        boolean fromNegativeBallance = transaction.getAccount().getBallance() < -0.001f;
        boolean toNegativeBallance = forAccount.getBallance() < -0.001f;
        if (checkNumber == null) checkNumber = "";
        checkNumber = checkNumber.trim();
        boolean transWasClear = transaction.getStatus() == 1;

        Account prevAccount = transaction.getAccount();
        // Moving to another account relinks the history on both sides before the other fields are
        // edited.
        if (transaction.getAccount().getId().longValue() != forAccount.getId().longValue()) {
            transaction.getAccount().removeTransactionsHistoryObject(transaction);
            forAccount.addTransactionsHistoryObject(transaction);
            transaction.setAccount(forAccount);
            updateEntity(transaction);
        }

        // Compares the previous account's balance now with the flag read before the move.
        boolean prevBecameNegative = !fromNegativeBallance && prevAccount.getBallance() < -0.001f;

        transaction.setDesc(desc);
        transaction.setNotes(notes);

        setTagsNames(tagsNames, transaction, true);

        // An empty or null payee name clears the payee. Otherwise an existing payee with that name
        // is reused before a new one is created.
        if (payeeName != null && payeeName.length() > 0) {
            Payee existingPayee = transaction.getAccount().getUser().findPayeeWithName(payeeName);
            transaction.setPayee(existingPayee == null ? createPayeeForUser(transaction.getAccount().getUser(), payeeName) : existingPayee);
        } else {
            transaction.setPayee(null);
        }
        transaction.setAmount(amount);
        transaction.setFee(fee == null ? 0.d : fee);

        transaction.setOriginalCurrency(originalCurrency);
        transaction.setOriginalExchangeRate(originalExchangeRate);
        transaction.setOriginalAmount(originalAmount);

        transaction.setDate(date);
        transaction.setCheckbookChartNumber(checkNumber);
        transaction.setInvestmentSymbol(symbolName);
        transaction.setMarkedAsNewSinceDate(null);

        updateEntity(transaction);

        // Adds this transaction's amount to the target account's balance, rounded through
        // NumberHelper. A null amount fails here on unboxing.
        forAccount.setBallance(NumberHelper.doubleNumber( forAccount.getBallance() + amount ));

        boolean toBecameNegative = !toNegativeBallance && forAccount.getBallance() < -0.001f;

        updateEntity(forAccount);

        ArrayList<String> onlineLinksIDs = null;

        boolean isMintTransaction = transaction.isOnlineTransaction();
        // Online links are only collected for online transactions with flag bit 4 set that already
        // have categories. They must be read before the categories are removed below, or they
        // would be lost.
        if (isMintTransaction && ((transaction.getFlags()&4) > 0) && transaction.categoriesAssigments().size() > 0) {

            onlineLinksIDs = getOnlineLinksFromCategories(transaction.categoriesArray(), transaction.categoriesMoneyArray(), true);

        }

        dataAccessor.removeAllCategoriesFromTransaction(transaction);

        // Unboxes every category amount, so a null entry throws before any category is attached.
        for (int i = 0; i < categoriesAmount.size(); i++) {
            categoriesAmount.get(i).doubleValue();
        }

        dataAccessor.addCategories(categories, categoriesAmount, transaction);

        if (isMintTransaction) {
            OnlineBankAccount oba = forAccount.getOnlineBankAccount();
            if (oba != null) {
                OnlineBankUser obu = oba.getOnlineUser();
                OnlineBankService service = OnlineBankServicesFactory.serviceByBankUser(forAccount.getUser(), obu);

                // Links are attached only to the category with the largest amount, and only when a
                // bank service exists and at least one category is given.
                if (service != null && categories.size() > 0) {
                    Category catMax = getCategoryWithMaxAmount(categories, categoriesAmount);

                    Category cat = catMax;
                    cat.addOnlineLinkIDsFromArray(onlineLinksIDs, service);
                    updateEntity(cat);
                }
            }
        }

        dataAccessor.setImagesObjects(imageAttachments, transaction);

        updateEntity(transaction);

        // The first save happens before the notifications, so listeners see stored data.
        boolean saved = saveData();

        postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction);

        // For an uncleared transaction, balance events go to both accounts after a move, or to the
        // one account otherwise. For a cleared one, only the new account is notified, and only
        // after a move. A "became negative" event fires only when the balance crossed below -0.001
        // during this edit.
        if (!transWasClear) {
            if (prevAccount.getId().longValue() != forAccount.getId().longValue()) {
                postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", forAccount);
                if (toBecameNegative) {
                    postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", forAccount);
                }
                postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", prevAccount);
                if (prevBecameNegative && !fromNegativeBallance) {
                    postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", prevAccount);
                }
            } else {
                postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", forAccount);
                if (toBecameNegative && !toNegativeBallance) {
                    postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", forAccount);
                }
            }
        } else {
            if (prevAccount.getId().longValue() != forAccount.getId().longValue()) {
                postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", forAccount);
                if (toBecameNegative && !toNegativeBallance) {
                    postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", forAccount);
                }
            }
        }

        // The history entry is stamped with the current time, not the transaction date.
        addDepositeTransactionDescToHistory(desc, forAccount, new Date(), categories, transaction.getPayee());

        // Returns null when either save fails. The second save only runs if the first succeeded.
        return !saved || !saveData() ? null : transaction;
    }

    public Transaction editDepositTransaction(Transaction transaction, Account forAccount, String desc,
                                              String payeeName, String originalCurrency, Double originalExchangeRate, Double originalAmount,
                                              Double amount, Double fee, Date date,
                                              List<Category> categories, List<Double> categoriesAmount,
                                              String checkNumber, List<Image> imageAttachments,
                                              String notes, ArrayList<String> tagsNames,
                                              String symbolName, String transactionSymbol, Double shares) {
        // Runs the symbol update on the result even when it is null because a save failed.
        Transaction res = editDepositTransaction(transaction, forAccount, desc, payeeName, originalCurrency, originalExchangeRate, originalAmount, amount, fee, date, categories, categoriesAmount, checkNumber, imageAttachments, notes, tagsNames, symbolName);
        _updateTransactionSymbol(res, transactionSymbol, shares);
        return res;
    }

    public Account editForexAccount(Account account, String name, String info, String currencyName, Long linkedToAccount, boolean hasCheckbook, boolean includedInNetworth, boolean inDashboard, String accountNumberOnline, boolean cardAccountStatusBool, boolean cardAccountFullStatusBool) {
        account.saveObjectDataXML();

        // The target currency falls back to the current one when the names match.
        String newCurrencyName = !account.getCurrencyName().equals(currencyName) ? currencyName : account.getCurrencyName();
        double conversion = 1;
        boolean currencySwitched = !account.getCurrencyName().equals(currencyName);
        if (currencySwitched) {
            // Factor for one unit between the two currencies. Every amount in the account is
            // multiplied by it. For example, a factor of 0.9 turns an amount of 100 into 90.
            conversion = CurrencyConverter.convertCurrency(currencyName, account.getCurrencyName(), 1.0);
            if (conversion == 0) {
                // No rate available: keep the old currency and leave amounts unchanged
                conversion = 1;
                // The loops below still run, but with factor 1 amounts stay the same and only the
                // transfer rates are recomputed.
                currencySwitched = true;
                newCurrencyName = account.getCurrencyName();
            }
        }

        editAccount(account, name, info, account.getOpeningBalance(), account.getCreditLimit(), 0d, account.getBalanceDisplayMode(), 0, newCurrencyName, hasCheckbook, includedInNetworth, account.budgetsArray(), inDashboard, linkedToAccount, accountNumberOnline, account.creditCardsArray(), account.getAlertBalanceFallUnderAmount(), account.getAlertCreditCardsExpire(), cardAccountStatusBool, cardAccountFullStatusBool);

        if (currencySwitched) {
            double convertedAmount;

            // The cost basis of shares missing from the opening balance is scaled the same way as
            // the amounts. Caches are dropped so later reads use the new figure.
            for (InvestmentHolding holding : account.investmentHoldings()) {
                holding.savedObjectDataXML();
                convertedAmount = holding.getCostBasisOfMissingOBShares() * conversion;
                holding.setCostBasisOfMissingOBShares(convertedAmount);
                DatabaseLayer.getSharedLayer().updateEntity(holding);
                postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", holding);
                holding.invalidateCaches();
            }

            for (Transaction t : account.transactionsHistory()) {
                t.savedObjectDataXML();
                if (t.getAmount() != null) t.setAmount(t.getAmount() * conversion);
                if (t.getFee() != null) t.setFee(t.getFee() * conversion);

                // Withdrawal side: the rate is the recipient amount over this side's amount,
                // already converted. For example, recipient 90 over -100 gives 0.9 after abs. The
                // same rate is copied to the paired transaction. A zero amount here gives an
                // infinite rate, because no guard is applied.
                if (t.getTransactionType().equals("Transfer withdaw transaction")) {
                    double rate = t.getRecipientTransaction().getAmount() / t.getAmount();
                    t.setCurrencyExchangeRate(Math.abs(rate));

                    t.saveObjectDataXML();
                    t.getRecipientTransaction().setCurrencyExchangeRate(t.getCurrencyExchangeRate());

                    postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", t.getRecipientTransaction());
                } else if (t.getTransactionType().equals("Transfer deposit transaction")) {

                    // Deposit side: the rate is recomputed only when the sender amount is
                    // non-zero, to avoid dividing by zero.
                    if (t.getSenderTransaction().getAmount() != null && t.getSenderTransaction().getAmount() != 0) {
                        double rate = t.getAmount() / t.getSenderTransaction().getAmount();
                        t.setCurrencyExchangeRate(Math.abs(rate));

                        t.getSenderTransaction().saveObjectDataXML();
                        t.getSenderTransaction().setCurrencyExchangeRate(t.getCurrencyExchangeRate());

                        postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", t.getSenderTransaction());

                    }

                } else {
                    // For other transactions the stored rate is divided by the factor. A null or
                    // zero rate is left as it is.
                    if (t.getCurrencyExchangeRate() != null && t.getCurrencyExchangeRate() != 0) {
                        double rate = t.getCurrencyExchangeRate() / conversion;
                        t.setCurrencyExchangeRate(rate);
                    }
                }

                DatabaseLayer.getSharedLayer().updateEntity(t);
                postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", t);
            }

            // Prices are refreshed only when the currency path was taken.
            account.refreshHoldingsSharesPricesComplete(null);
        }

        postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", account);
        saveData();
        return account;
    }

    public Account editInvestmentAccount(Account account, String name, String info, Double cashBalance, Date cashAsOfDate, String currencyName, Long linkedToAccount, boolean hasCheckbook, boolean includedInNetworth, boolean inDashboard, String accountNumberOnline, boolean cardAccountStatusBool, boolean cardAccountFullStatusBool) {
        account.saveObjectDataXML();
        // The cash balance is passed as both the opening balance and the balance, with the credit
        // limit set to 0.
        editAccount(account, name, info, cashBalance, 0d, cashBalance, account.getBalanceDisplayMode(), 0, currencyName, hasCheckbook, includedInNetworth, account.budgetsArray(), inDashboard, linkedToAccount, accountNumberOnline, account.creditCardsArray(), account.getAlertBalanceFallUnderAmount(), account.getAlertCreditCardsExpire(), cardAccountStatusBool, cardAccountFullStatusBool);
        account.setCashAsOfDate(cashAsOfDate);
        // The cash date is set after editAccount, so it needs its own update.
        DatabaseLayer.getSharedLayer().updateEntity(account);

        postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", account);
        account.refreshHoldingsSharesPricesComplete(null);

        saveData();
        return account;
    }

    public Transaction editInvestmentsBuyTransaction(Transaction transaction, Account selectedAccount, String desc, String assetClass, String holdingType, String cusip, Date date, String symbol, Double numberOfShares, Double pricePerShare, Double fee) {
        if (fee == null) fee = 0.d;
        Account prevAccount = transaction.getAccount();
        // Changing the type, the symbol (ignoring case) or the account cannot be patched in place.
        // The old transaction is deleted with its balance effect and a new buy is recorded.
        boolean prevTypeIsSell = transaction.getTransactionType().equals("InvestmentSellTransaction");
        boolean newSymbol = !symbol.equalsIgnoreCase(transaction.getSymbol());
        boolean newAccount = !selectedAccount.equals(prevAccount);

        if (prevTypeIsSell || newSymbol || newAccount) {
            deleteTransactionWithBalanceRecalculation(transaction);
            transaction = buyInvestmentsShares(selectedAccount, null, desc, assetClass, holdingType, cusip, date, symbol, numberOfShares, pricePerShare, fee);
        } else {
            InvestmentHolding holding = transaction.getInvestmentHolding();
            if (holding == null) {
                // Falls back to the account's holding for the old symbol when no holding is
                // linked.
                holding = prevAccount.investmentHoldingForSymbol(transaction.getSymbol());
            }

            if (holding != null) {
                holding.saveObjectDataXML();
                holding.setCusip(cusip);
                holding.setHoldingType(holdingType);
                holding.setAssetClass(assetClass);
                // Only the difference in shares is applied. For example, a holding of 50 with the
                // old buy at 10 and the new buy at 15 gives 55.
                holding.setNumberOfShares(holding.getNumberOfShares() + (numberOfShares - transaction.getNumberOfShares()));

                // The entered price is stored only when no cached quote exists for the symbol in
                // this currency. A cached quote wins.
                if (InvestmentsRatesHelper.getDefaultHelper().getStockInfoFromCache(symbol, holding.getInvestmentObjectType(), selectedAccount.getCurrencyName()) == null) {
                    holding.setPricePerShare(pricePerShare);
                }
                updateEntity(holding);
            }
            transaction.saveObjectDataXML();
            transaction.setNumberOfShares(numberOfShares);
            transaction.setPricePerShare(pricePerShare);
            transaction.setFee(fee);
            // A buy is an outflow. For example, 15 shares at 20 with a fee of 5 gives -305. The
            // original amount mirrors it.
            transaction.setAmount(-numberOfShares * pricePerShare - fee);
            transaction.setOriginalAmount(transaction.getAmount());
            transaction.setDate(date);
            updateEntity(transaction);
            // The balance is derived from transactions, so the cache is dropped rather than
            // adjusted.
            prevAccount.invalidateBalanceCache();
            updateEntity(prevAccount);

            postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction);
            if (holding != null) {
                postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", holding);
                postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", holding.getAccount());
            }
            saveData();
        }

        return transaction;
    }

    public Transaction editInvestmentsSellTransaction(Transaction transaction, Account selectedAccount, String desc, String assetClass, String holdingType, String cusip, Date date, String symbol, Double numberOfShares, Double pricePerShare, Double fee) {
        if (fee == null) fee = 0.d;
        Account prevAccount = transaction.getAccount();
        boolean prevTypeIsBuy = transaction.getTransactionType().equals("InvestmentBuyTransaction");
        boolean newSymbol = !symbol.equalsIgnoreCase(transaction.getSymbol());
        boolean newAccount = !selectedAccount.equals(prevAccount);

        // As with buys, a type, symbol or account change becomes a delete plus a fresh sell.
        if (prevTypeIsBuy || newSymbol || newAccount) {
            deleteTransactionWithBalanceRecalculation(transaction);
            transaction = sellInvestmentsShares(selectedAccount, null, desc, assetClass, holdingType, cusip, date, symbol, numberOfShares, pricePerShare, fee);
        } else {
            InvestmentHolding holding = transaction.getInvestmentHolding();
            if (holding == null) {
                holding = prevAccount.investmentHoldingForSymbol(transaction.getSymbol());
            }

            if (holding != null) {
                holding.saveObjectDataXML();
                // A sell reduces the holding by the difference. For example, 50 with the old sell
                // at 10 and the new sell at 15 gives 45.
                holding.setNumberOfShares(holding.getNumberOfShares() - (numberOfShares - transaction.getNumberOfShares()));
                holding.setCusip(cusip);
                holding.setHoldingType(holdingType);
                holding.setAssetClass(assetClass);
                if (InvestmentsRatesHelper.getDefaultHelper().getStockInfoFromCache(symbol, holding.getInvestmentObjectType(), selectedAccount.getCurrencyName()) == null) {
                    holding.setPricePerShare(pricePerShare);
                }
                updateEntity(holding);
            }

            transaction.saveObjectDataXML();
            transaction.setDesc(desc);
            transaction.setDate(date);
            transaction.setNumberOfShares(numberOfShares);
            transaction.setPricePerShare(pricePerShare);
            transaction.setFee(fee);
            // A sell is an inflow less the fee. For example, 15 shares at 20 with a fee of 5 gives
            // 295.
            transaction.setAmount(numberOfShares * pricePerShare - fee);
            transaction.setOriginalAmount(transaction.getAmount());
            updateEntity(transaction);
            prevAccount.invalidateBalanceCache();
            updateEntity(prevAccount);
            postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction);
            if (holding != null) {
                postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", holding);
                postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", holding.getAccount());
            }
            saveData();
        }

        return transaction;
    }

    public Transaction editInvestmentsExchangeTransaction(Transaction transaction, Account selectedAccount, String desc, String assetClass, String holdingType, String cusip, Date date, String symbol, String newSymbol, Double numberOfShares, Double numberOfNewShares, Double fee, String feeCurrency) {
        // Accounts are compared by id, and symbols case-insensitively through upper-casing.
        boolean newAccount = selectedAccount.getId().longValue() != transaction.getAccount().getId().longValue();
        boolean newSymbolFrom = !symbol.toUpperCase().equals(transaction.getFromSymbol().toUpperCase());
        boolean newSymbolTo = !newSymbol.toUpperCase().equals(transaction.getToSymbol().toUpperCase());

        if (newSymbolFrom || newSymbolTo || newAccount) {
            deleteTransactionWithBalanceRecalculation(transaction);
            transaction = exchangeInvestmentsShares(selectedAccount, null, desc, assetClass, holdingType, cusip, date, symbol, newSymbol, numberOfShares, numberOfNewShares, fee, feeCurrency);
        } else {
            InvestmentHolding fromHolding = transaction.getFromInvestmentHolding();
            InvestmentHolding toHolding = transaction.getToInvestmentHolding();

            if (fromHolding == null) {
                fromHolding = transaction.getAccount().investmentHoldingForSymbol(transaction.getFromSymbol());
            }

            if (toHolding == null) {
                toHolding = transaction.getAccount().investmentHoldingForSymbol(transaction.getToSymbol());
            }

            // The shares given up are stored as a negative count.
            double fromNumberOfExchangedShares = -numberOfShares;
            double toNumberOfExchangedShares = numberOfNewShares;

            // The fee is taken from whichever side is in the fee currency
            if (feeCurrency.equals(symbol)) {
                // The fee comes out of the side whose symbol equals the fee currency, compared
                // case-sensitively. For example, giving 10 with a fee of 1 in that symbol gives
                // -11. When the fee currency matches neither side, the share counts are left as
                // they are.
                fromNumberOfExchangedShares = fromNumberOfExchangedShares - fee;
            } else if (feeCurrency.equals(newSymbol)) {
                toNumberOfExchangedShares = toNumberOfExchangedShares - fee;
            }

            // The amount is the given-up side converted into the account currency. The fee is
            // converted separately, and the raw fee is kept as the original fee.
            Double resultAmout = CurrencyConverter.convertCurrency(selectedAccount.getCurrencyName(), symbol, fromNumberOfExchangedShares);
            Double resultFee = CurrencyConverter.convertCurrency(selectedAccount.getCurrencyName(), feeCurrency, fee.doubleValue());

            // Both holdings are dereferenced without a null check, so each must be linked or found
            // by symbol.
            fromHolding.saveObjectDataXML();
            toHolding.saveObjectDataXML();

            // For uncleared transactions, the old share counts are backed out of the holdings
            // before the new ones are stored.
            if (transaction.getStatus() != 1) {
                fromHolding.setNumberOfShares(fromHolding.getNumberOfShares() - transaction.getFromNumberOfShares());
                toHolding.setNumberOfShares(toHolding.getNumberOfShares() - transaction.getToNumberOfShares());
            }

            transaction.saveObjectDataXML();

            transaction.setDesc(desc);
            transaction.setDate(date);
            transaction.setFromSymbol(symbol);
            transaction.setToSymbol(newSymbol);
            transaction.setFromNumberOfShares(fromNumberOfExchangedShares);
            transaction.setToNumberOfShares(toNumberOfExchangedShares);
            transaction.setFee(resultFee);
            transaction.setOriginalFee(fee);
            transaction.setOriginalFeeCurrency(feeCurrency);
            transaction.setAmount(resultAmout);

            // The new counts are then applied, so the net change is new minus old. For example,
            // from -8 to -11 lowers the holding by 3.
            if (transaction.getStatus() != 1) {
                fromHolding.setNumberOfShares(fromHolding.getNumberOfShares() + fromNumberOfExchangedShares);
                toHolding.setNumberOfShares(toHolding.getNumberOfShares() + toNumberOfExchangedShares);
            }

            transaction.getAccount().invalidateBalanceCache();

            if (fromHolding != null) updateEntity(fromHolding);
            if (toHolding != null) updateEntity(toHolding);
            updateEntity(transaction);

            postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction);
            postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", toHolding);
            postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", fromHolding);
            postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", fromHolding.getInvestmentAccount());
            saveData();
        }

        return transaction;
    }


}
