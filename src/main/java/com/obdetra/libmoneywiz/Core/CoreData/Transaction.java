/*
 * Models one money movement of any kind (expense, income, transfer leg, refund, budget transfer,
 * reconcile, or investment buy, sell or exchange) in a single class, telling the kinds apart by
 * the transactionType string, which also serves as the sync entity name. Related rows (accounts,
 * payee, holdings, budgets, counterpart transaction) are kept as Long ids, and each getter looks
 * them up again through DatabaseLayer's shared layer, so a getter returns whatever the database
 * holds at that moment. objectDataXML builds the sync XML from a shared attribute map, then
 * changes it per type and appends refund links, categories, images and tags. Static helpers choose
 * the two display lines for list cells from a Transaction, a TransactionDTO or a
 * ScheduledTransactionHandler. Comparators order transactions by date, by id or by creation time.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagTransactionLink;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Related objects are held only as ids, so serializing an instance carries those ids and none of
 * the related objects; the getters query the database again after deserialization.
 */
public class Transaction extends SyncObject implements Serializable {

    private static final long serialVersionUID = 6511739962084315360L;

    public boolean objectWasUpdated = false;

    /**
     * Entity names are the values stored in transactionType and returned by entityName; every type
     * branch in this class compares against these strings.
     */
    public static final String TRANSACTION_ENTITY_NAME_INCOME = "DepositTransaction";
    public static final String TRANSACTION_ENTITY_NAME_REFUND = "RefundTransaction";
    public static final String TRANSACTION_ENTITY_NAME_WITHDRAW = "WithdrawTransaction";

    public static final String TRANSACTION_ENTITY_NAME_INCOME_TRANSFER = "TransferDepositTransaction";
    public static final String TRANSACTION_ENTITY_NAME_WITHDRAW_TRANSFER = "TransferWithdrawTransaction";
    public static final String TRANSACTION_ENTITY_NAME_BUDGET_TRANSFER = "TransferBudgetTransaction";

    public static final String TRANSACTION_ENTITY_NAME_RECONCILE = "ReconcileTransaction";

    public static final String TRANSACTION_ENTITY_NAME_INVESTMENT_BUY = "InvestmentBuyTransaction";
    public static final String TRANSACTION_ENTITY_NAME_INVESTMENT_SELL = "InvestmentSellTransaction";
    public static final String TRANSACTION_ENTITY_NAME_INVESTMENT_EXCHANGE = "InvestmentExchangeTransaction";

    /**
     * Human-readable type names that objectDataXML writes into the "type" attribute, one for each
     * entity name it handles.
     */
    public static final String TRANSACTION_TYPE_EXPENSE_NAME = "Expense transaction";
    public static final String TRANSACTION_TYPE_INCOME_NAME = "Income transaction";
    public static final String TRANSACTION_TYPE_TRANSFER_DEPOSIT_NAME = "Transfer deposit transaction";
    public static final String TRANSACTION_TYPE_TRANSFER_WITHDRAW_NAME = "Transfer withdaw transaction";
    public static final String TRANSACTION_TYPE_REFUND_NAME = "Refund transaction";

    /**
     * Holds the same text as TRANSACTION_ENTITY_NAME_BUDGET_TRANSFER; objectDataXML writes
     * TRANSACTION_TYPE_TRANSFER_BUDGET as the type of a budget transfer instead.
     */
    public static final String TRANSACTION_TYPE_BUDGET_TRANSFER_NAME = "TransferBudgetTransaction";
    public static final String TRANSACTION_TYPE_TRANSFER_BUDGET = "Transfer budget transaction";

    public static final String TRANSACTION_TYPE_RECONCILE_NAME = "Reconcile transaction";

    public static final String TRANSACTION_TYPE_INVESTMENT_BUY = "Investment buy transaction";
    public static final String TRANSACTION_TYPE_INVESTMENT_SELL = "Investment sell transaction";
    public static final String TRANSACTION_TYPE_INVESTMENT_EXCHANGE = "Investment exchange transaction";

    /**
     * Database id of the owning account; getAccount resolves it on each call, and setAccount(null)
     * clears it.
     */
    protected Long accountId;

    /**
     * Sender and recipient account ids for transfer legs; tableViewCellNotesString and
     * objectDataXML read them to find the other side of a transfer.
     */
    protected Long senderAccountId;
    protected Long recipientAccountId;

    /**
     * Ids of the matching transaction on the other side of a transfer; the deposit leg uses the
     * sender id and the withdraw leg the recipient id when writing to_transaction_gid.
     */
    protected Long senderTransactionId;
    protected Long recipientTransactionId;

    /**
     * Source and target budget ids of a budget transfer, resolved by getBudgetFrom and
     * getBudgetTo.
     */
    protected Long senderBudgetId;
    protected Long recipientBudgetId;

    /**
     * Holding ids: investmentHoldingId serves buy and sell, the from/to pair serves an exchange.
     */
    protected Long investmentHoldingId;
    protected Long fromInvestmentHoldingId;
    protected Long toInvestmentHoldingId;

    protected Long payeeId;
    protected Long idScheduledTransaction;

    /**
     * May be null; sortTransactionsByDate places transactions with a null date after all dated
     * ones.
     */
    protected Date date;
    /**
     * Set to the construction time unless setDateGID replaces it.
     */
    protected Date dateGID = new Date();
    protected Double amount = 0.0;
    protected String checkbookChartNumber = "";
    protected Double currencyExchangeRate = 0.0;
    protected String desc = "";
    protected Boolean isVoidCheque = false;
    protected Double fee = 0.0;
    /**
     * Bitmask built from TransactionFlags values; isOnlineTransaction tests the online bit.
     */
    protected Integer flags = 0;
    protected String notes = "";
    protected Boolean reconciled = false;
    /**
     * Bitmask of TransactionStatusEnum values tested by isCleared, isPending and isForecasted; the
     * default 1 is the pending bit alone.
     */
    protected Integer status = 1;
    protected Double reconcileAmount = 0.0;
    protected Double reconcileNumberOfShares = 0.0;
    /**
     * Empty until set; with an empty type, transactionType() returns TransactionTypeAll and
     * objectDataXML logs the unknown entity.
     */
    protected String transactionType = "";
    protected String investmentSymbol;
    protected String symbol;
    protected Double numberOfShares;
    protected Double pricePerShare;
    protected String fromSymbol;
    protected String toSymbol;
    protected Double fromNumberOfShares;
    protected Double toNumberOfShares;
    /**
     * Written to sync XML on every export through generalAttributesXMLDict, even when null.
     */
    protected String autoSkipLinkedScheduledTransactionGID = null;

    /**
     * Amount and currency as first recorded; getOriginalAmount returns the stored magnitude with
     * the sign of amount.
     */
    protected Double originalAmount;
    protected String originalCurrency;
    protected Double originalExchangeRate;
    protected Double originalSenderAmount;
    protected String originalSenderCurrency;
    protected Double originalRecipientAmount;
    protected String originalRecipientCurrency;

    /**
     * Fee in its original currency; getFromFee, getToFee and the two original-fee getters give it
     * to whichever exchange side has a symbol equal to originalFeeCurrency.
     */
    protected Double originalFee;
    protected String originalFeeCurrency;

    protected Date markedAsNewSinceDate;

    /**
     * Local database id; equals and hashCode rely only on it, and the category, image and budget
     * lookups query by it.
     */
    protected Long id;

    // # TransactionFlags - represents bit flag for transaction
    public static final class TransactionFlags {
        // No flags set
        public static final int TransactionFlagNone = 0;
        /**
         * Each flag is one bit OR-ed into the flags field, e.g. 6 is online pending (2) plus
         * online transaction (4).
         */
        public static final int TransactionFlagScheduledExecuted = 1;
        public static final int TransactionFlagOnlinePending = 2;
        // Imported from online services
        public static final int TransactionFlagOnlineTransaction = 4;

    };


    /**
     * Each type is a distinct bit so types can be combined into a mask; TransactionTypeAll (0xFF)
     * has all eight bits set and is also what transactionType() returns for an unrecognised type
     * string.
     */
    public static final class TransactionTypeEnum {
        public static final int TransactionTypeAll = 0xFF;
        public static final int TransactionTypeIncome = 0x01;
        public static final int TransactionTypeExpense = 0x02;
        public static final int TransactionTypeTransfer = 0x04;
        public static final int TransactionTypeRefund = 0x08;
        public static final int TransactionTypeTransferBudget = 0x10;
        public static final int TransactionTypeInvestmentBuy = 0x20;
        public static final int TransactionTypeInvestmentSell = 0x40;
        public static final int TransactionTypeInvestmentExchange = 0x80;
    }

    // # TransactionStatusEnum - status of transaction
    public static final class TransactionStatusEnum {
        /**
         * Equals Pending | Cleared (1 | 2), so a filter with this mask leaves out the forecasted
         * bit 4.
         */
        public static final int TransactionStatusAll = 3;
        public static final int TransactionStatusPending = 1;
        public static final int TransactionStatusCleared = 2;
        public static final int TransactionStatusForecasted = 4;
    }

    // # TransactionPeriodEnum - period of time for transaction
    public static final class TransactionPeriodEnum {

        /**
         * Period indices read by fromDateForPeriod; TransactionPeriodsCount is the number of
         * periods above, not a period itself.
         */
        public static final int TransactionPeriodLast7Days = 0;
        public static final int TransactionPeriodLast30Days = 1;
        public static final int TransactionPeriodLast90Days = 2;
        public static final int TransactionPeriodAll = 3;
        public static final int TransactionPeriodsCount = 4;
    }
    

    /**
     * Returns the start of the period counted back from today with its time part removed by
     * DateHelper; e.g. Last30Days on day D gives day D minus 30 with the same stripped time. A
     * period value outside the enum leaves today's date unchanged.
     */
    public static Date fromDateForPeriod(int period) {
        Date currDate = DateHelper.timelessDateFromDate(new Date());

        Calendar cal = Calendar.getInstance();
        cal.setTime(currDate);
        
        switch (period) {
        case TransactionPeriodEnum.TransactionPeriodLast7Days:
            cal.add(Calendar.DATE, -7);
            break;

        case TransactionPeriodEnum.TransactionPeriodLast30Days:
            cal.add(Calendar.DATE, -30);
            break;

        case TransactionPeriodEnum.TransactionPeriodLast90Days:
            cal.add(Calendar.DATE, -90);
            break;

        case TransactionPeriodEnum.TransactionPeriodAll:
            // Sets year 0, January, day 0 and midnight; a lenient Calendar rolls day 0 back into
            // the previous month, which gives a date far in the past so that the All period has no
            // practical lower limit.
            cal.set(0, 0, 0, 0, 0);
            break;
        }

        return cal.getTime();

    }


    public Transaction(){}

    /**
     * Only the id is set; every other field keeps its declared default.
     */
    public Transaction(Long id){
        this.id = id;
    }
    
    /**
     * Builds the attribute map that most transaction types share; objectDataXML starts from it and
     * either adds type-specific keys or, for reconcile and budget transfer, clears it and writes
     * its own set.
     */
    private HashMap<String, String> generalAttributesXMLDict() {
        HashMap<String, String> attributesDict = new HashMap<String, String>();

        attributesDict.put("objectGID", xmlValue(this.GID));
        // Divides the creation time by 1000 as a double so the fraction is kept, e.g. 1234567
        // becomes 1234.567.
        attributesDict.put("objectCreationDate1970", xmlValue((double) this.getObjectCreationDate() / 1000));

        // A transaction with no resolvable account is written with an empty account_gid instead of
        // failing.
        attributesDict.put("account_gid", xmlValue(this.getAccount() != null ? this.getAccount().getGID() : ""));

        attributesDict.put("date", xmlValue(this.date));
        attributesDict.put("amount", xmlValue(this.amount));
        attributesDict.put("currencyExchangeRate", xmlValue(this.currencyExchangeRate));
        attributesDict.put("notes", xmlValue(this.notes));
        attributesDict.put("desc", xmlValue(this.desc));

        Payee payee = this.getPayee();
        // The payee name is trimmed so leading or trailing spaces do not travel in the sync data;
        // with no payee an empty name is written.
        attributesDict.put("payeeName", xmlValue(payee == null ? "" : payee.getName().trim()));

        attributesDict.put("status", xmlValue(this.status));
        // Booleans go out as 1 or 0, not true or false.
        attributesDict.put("reconciled", xmlValue(this.reconciled ? 1 : 0));
        attributesDict.put("checkbookNumber", xmlValue(this.checkbookChartNumber));
        attributesDict.put("isVoidCheque", xmlValue(this.isVoidCheque ? 1 : 0));
        attributesDict.put("flags", xmlValue(this.flags));

        attributesDict.put("original_amount", xmlValue(this.originalAmount));
        attributesDict.put("original_currency", xmlValue(this.originalCurrency));
        attributesDict.put("original_exchange_rate", xmlValue(this.originalExchangeRate));
        attributesDict.put("markedAsNewSinceDate", xmlValue(this.markedAsNewSinceDate));

        attributesDict.put("autoSkipLinkedScheduledTransactionGID", xmlValue(autoSkipLinkedScheduledTransactionGID));

        // The keys below are added only when their field is set, so an unset field leaves the
        // attribute out altogether instead of writing an empty value.
        if (this.fee != null) {
            attributesDict.put("fee", xmlValue(this.fee));
        }

        if (this.originalFee != null) {
            attributesDict.put("originalFee", xmlValue(this.originalFee));
        }

        if (this.originalFeeCurrency != null) {
            attributesDict.put("originalFeeCurrency", xmlValue(this.originalFeeCurrency));
        }

        if (this.investmentSymbol != null) {
            attributesDict.put("investmentSymbol", xmlValue(this.investmentSymbol));
        }

        // An empty symbol is treated like a missing one and left out.
        if (symbol != null && symbol.length() > 0) {
            attributesDict.put("symbol", xmlValue(this.symbol));
        }

        if (numberOfShares != null) {
            attributesDict.put("numberOfShares", xmlValue(this.numberOfShares));
        }

        if (pricePerShare != null) {
            attributesDict.put("pricePerShare", xmlValue(this.pricePerShare));
        }

        return attributesDict;
    }

    /**
     * Adds the type attribute by entity name on top of the shared map, then writes the child
     * elements in a fixed order: withdraw links (refunds only), categories, images, tags, and
     * finally the closing tag.
     */
    @Override
    public String objectDataXML() {

        boolean exportWithdrawTransactionsLinks = false;

        HashMap<String, String> attributesDict = generalAttributesXMLDict();

        if (this.entityName().equals(Transaction.TRANSACTION_ENTITY_NAME_WITHDRAW)) {

            attributesDict.put("type", Transaction.TRANSACTION_TYPE_EXPENSE_NAME);

        } else if (this.entityName().equals(Transaction.TRANSACTION_ENTITY_NAME_INCOME)) {

            attributesDict.put("type", Transaction.TRANSACTION_TYPE_INCOME_NAME);

        } else if (this.entityName().equals(Transaction.TRANSACTION_ENTITY_NAME_RECONCILE)) {

            // Reconcile rows drop the shared map and write a reduced set that adds reconcileAmount
            // and reconcileNumberOfShares and omits payee, status, void flag, fee and price data.
            attributesDict.clear();

            attributesDict.put("objectGID", this.xmlValue(this.GID));
            attributesDict.put("objectCreationDate1970", this.xmlValue((double) this.getObjectCreationDate() / 1000));
            attributesDict.put("type", this.xmlValue(Transaction.TRANSACTION_TYPE_RECONCILE_NAME));

            attributesDict.put("account_gid", this.xmlValue(this.getAccount() != null ? this.getAccount().getGID() : ""));

            attributesDict.put("date", xmlValue(this.date));
            attributesDict.put("amount", xmlValue(this.amount));

            attributesDict.put("reconcileAmount", xmlValue(this.reconcileAmount));
            attributesDict.put("reconcileNumberOfShares", xmlValue(this.reconcileNumberOfShares));

            attributesDict.put("currencyExchangeRate", xmlValue(this.currencyExchangeRate));
            attributesDict.put("notes",  xmlValue(this.notes));
            attributesDict.put("desc",  xmlValue(this.desc));
            attributesDict.put("reconciled", xmlValue(this.reconciled ? 1 : 0));
            attributesDict.put("checkbookNumber", xmlValue(this.checkbookChartNumber));
            attributesDict.put("flags", xmlValue(this.flags));

            attributesDict.put("original_amount", xmlValue(this.originalAmount));
            attributesDict.put("original_currency", xmlValue(this.originalCurrency));

            attributesDict.put("markedAsNewSinceDate", xmlValue(this.markedAsNewSinceDate));

            if (symbol != null && symbol.length() > 0) {
                attributesDict.put("symbol", xmlValue(this.symbol));
            }

            if (numberOfShares != null) {
                attributesDict.put("numberOfShares", xmlValue(this.numberOfShares));
            }

        } else if (this.entityName().equals(Transaction.TRANSACTION_ENTITY_NAME_INCOME_TRANSFER)) {


            // Rebuilds the description the app would generate for this deposit leg from the
            // localized format and the sender account name, using "(null)" when that account is
            // gone, so default_desc can flag whether the user kept it.
            String transactionDesc = String.format(Locale.US, AppDelegate.getContext().getResources().getString(R.string.TRANSFER_FROM_A), (this.getSenderAccount() != null) ? this.getSenderAccount().getName() : "(null)");

            attributesDict.put("type", xmlValue(Transaction.TRANSACTION_TYPE_TRANSFER_DEPOSIT_NAME));
            // The deposit leg writes its sender account and transaction under the to_* keys; both
            // transfer legs use the same key names for their counterpart.
            attributesDict.put("to_account_gid", xmlValue((this.getSenderAccount() != null) ? this.getSenderAccount().getGID() : ""));
            attributesDict.put("to_transaction_gid", xmlValue((this.getSenderTransaction() != null) ? this.getSenderTransaction().getGID() : ""));

            // desc is read through getDesc, which returns "" when it was set to null through setDesc.
            attributesDict.put("default_desc", xmlValue(getDesc().equals(transactionDesc) ? 1 : 0));

            // Only the sender-side original amount and currency are written for the deposit leg.
            attributesDict.put("originalSenderAmount", xmlValue(this.originalSenderAmount));
            attributesDict.put("originalSenderCurrency", xmlValue(this.originalSenderCurrency));

        } else if (this.entityName().equals(Transaction.TRANSACTION_ENTITY_NAME_WITHDRAW_TRANSFER)) {

            Account recipientAccount = this.getRecipientAccount();
            Transaction recipientTransaction = this.getRecipientTransaction();

            // Same default-description check as the deposit branch, built from the TRANSFER_TO_A
            // format and the recipient account name.
            String transactionDesc = String.format(Locale.US, AppDelegate.getContext().getResources().getString(R.string.TRANSFER_TO_A), recipientAccount != null ? recipientAccount.getName() : "(null)");

            attributesDict.put("type", xmlValue(Transaction.TRANSACTION_TYPE_TRANSFER_WITHDRAW_NAME));
            attributesDict.put("to_account_gid", xmlValue((recipientAccount != null) ? recipientAccount.getGID() : ""));
            attributesDict.put("to_transaction_gid", xmlValue((recipientTransaction != null) ? recipientTransaction.getGID() : ""));

            // Writes 1 only on an exact match, e.g. a description the user edited by a single
            // character gives 0.
            attributesDict.put("default_desc", xmlValue(getDesc().equals(transactionDesc) ? 1 : 0));

            attributesDict.put("originalRecipientAmount", xmlValue(this.originalRecipientAmount));

            attributesDict.put("originalRecipientCurrency", xmlValue(this.originalRecipientCurrency));

        } else if (this.entityName().equals(TRANSACTION_ENTITY_NAME_REFUND)) {

            attributesDict.put("type", Transaction.TRANSACTION_TYPE_REFUND_NAME);

            // Refunds are the only type that writes the withdrawTransactionsLinks element below.
            exportWithdrawTransactionsLinks = true;

        } else if (this.entityName().equals(TRANSACTION_ENTITY_NAME_BUDGET_TRANSFER)) {

            // Budget transfers clear the shared map and write budget GIDs instead of an account,
            // plus an empty tags attribute alongside the tags_list element added later.
            attributesDict.clear();

            attributesDict.put("objectGID", this.xmlValue(this.GID));
            attributesDict.put("objectCreationDate1970", this.xmlValue(this.xmlValue((double) this.getObjectCreationDate() / 1000)));
            attributesDict.put("type", xmlValue(TRANSACTION_TYPE_TRANSFER_BUDGET));

            // Both budgets are resolved from senderBudgetId and recipientBudgetId at export time.
            attributesDict.put("budgetFrom_gid", xmlValue(this.getBudgetFrom().getGID()));
            attributesDict.put("budgetTo_gid", xmlValue(this.getBudgetTo().getGID()));

            attributesDict.put("date", xmlValue(this.date));
            attributesDict.put("amount", xmlValue(this.amount));
            attributesDict.put("currencyExchangeRate", xmlValue(this.currencyExchangeRate));
            attributesDict.put("desc", xmlValue(this.desc));
            attributesDict.put("notes", xmlValue(this.notes));
            attributesDict.put("status", xmlValue(this.status));
            attributesDict.put("reconciled", xmlValue(this.reconciled ? 1 : 0));
            attributesDict.put("flags", xmlValue(this.flags));
            attributesDict.put("tags", xmlValue(""));
            attributesDict.put("markedAsNewSinceDate", xmlValue(this.markedAsNewSinceDate));

        } else if (entityName().equals(Transaction.TRANSACTION_ENTITY_NAME_INVESTMENT_BUY)){

            // Buy and sell rows add only the type; symbol, shares and price come from the shared
            // map, and only when set.
            attributesDict.put("type", TRANSACTION_TYPE_INVESTMENT_BUY);
        } else if (entityName().equals(Transaction.TRANSACTION_ENTITY_NAME_INVESTMENT_SELL)){

            attributesDict.put("type", TRANSACTION_TYPE_INVESTMENT_SELL);
        } else if (entityName().equals(Transaction.TRANSACTION_ENTITY_NAME_INVESTMENT_EXCHANGE)){

            attributesDict.put("type", TRANSACTION_TYPE_INVESTMENT_EXCHANGE);
            // Exchange rows write both sides' symbols and share counts straight from the fields,
            // which may be null.
            attributesDict.put("fromSymbol", xmlValue(fromSymbol));
            attributesDict.put("fromNumberOfShares", xmlValue(fromNumberOfShares));
            attributesDict.put("toSymbol", xmlValue(toSymbol));
            attributesDict.put("toNumberOfShares", xmlValue(toNumberOfShares));

        } else {
            // An unknown type is logged with a new Exception for its stack trace; the XML is still
            // produced from the shared map, with no type attribute.
            Log.e("Transaction", "object data XML: " + this.entityName(), new Exception());
        }

        // The map is turned into the attribute text of the opening objectData tag by the inherited
        // helper.
        String generalAttributes = this.xmlStringWithAttributesDict(attributesDict);

        StringBuilder mutObjectInnerXML = new StringBuilder("<objectData " + generalAttributes + ">");

        // withdrawTransactionsLinks
        if (exportWithdrawTransactionsLinks) {

            mutObjectInnerXML.append("<withdrawTransactionsLinks>");
            List<WithdrawRefundTransactionLink> links = this.withdrawTransactionsLinks();
            for (WithdrawRefundTransactionLink withdrawRefundTransactionLink : links) {
                // Each link writes the GID of the withdraw transaction it points to, XML-escaped.
                mutObjectInnerXML.append(String.format(Locale.US, "<withdrawTransaction objectGID='%s'></withdrawTransaction>", URLHelper.addXMLSpecialChars(withdrawRefundTransactionLink.withdrawTransaction().getGID())));
            }

            mutObjectInnerXML.append("</withdrawTransactionsLinks>");
        }

        // categories
        mutObjectInnerXML.append("<categories>");
        List<CategoryAssigment> assigments = categoriesAssigments();

        for (CategoryAssigment categoryAssigment : assigments) {
            Category cat = categoryAssigment.getCategory();
            // A category that no longer resolves is written with an empty GID and name but keeps
            // its amount, which goes through NumberHelper.formatDoubleForSync.
            mutObjectInnerXML.append(String.format(Locale.US, "<category objectGID='%s' name='%s' amount='%s'></category>", (cat != null ? URLHelper.addXMLSpecialChars(cat.getGID()) : ""),
                    cat != null ? URLHelper.addXMLSpecialChars(cat.getName()) : "", NumberHelper.formatDoubleForSync(categoryAssigment.getAmount())));
        }
        mutObjectInnerXML.append("</categories>");

        // images
        StringBuilder imagesXML = new StringBuilder();
        imagesXML.append("<images>");
    
        List<Image> images = images();
        if (images != null) {
            for (Image image : images) {
                // Only the part after the last "/" is sent, e.g. "dir/sub/pic.jpg" becomes
                // "pic.jpg"; a path without "/" is sent whole because lastIndexOf gives -1 and the
                // substring starts at 0.
                imagesXML.append(String.format(Locale.getDefault(), "<image url='%s'></image>", image.getImageUrlStr().substring(image.getImageUrlStr().lastIndexOf("/") + 1)));
            }
        }
        imagesXML.append("</images>");
        
        mutObjectInnerXML.append(imagesXML.toString());

        // tags_list
        mutObjectInnerXML.append("<tags_list>");
        ArrayList<Tag> tags = getTags();
        for (Tag tag : tags) {
            // Tags are referenced by GID only.
            mutObjectInnerXML.append(String.format(Locale.US, "<tag objectGID='%s'></tag>", URLHelper.addXMLSpecialChars(tag.getGID())));
        }
        mutObjectInnerXML.append("</tags_list>");

        // close element
        mutObjectInnerXML.append("</objectData>");

        return mutObjectInnerXML.toString();
    }

    @Override
    public String entityName() {
        // The sync entity name and the stored type are the same string.
        return this.getTransactionType();
    }

    @Override
    public int syncObjectType() {
        return 1;
    }

    /**
     * Returns a map with keys supportPayeeDescSwap, desc, payee and notes. Swapping is supported
     * only for expense, income and refund types; for a Transaction both branches read the same
     * three strings, and the flag is the only difference. A missing payee or payee name becomes
     * "". For any other object type the flag stays false and all three strings stay null.
     */
    public static HashMap<String, Object> supportDescPayeeSwap(Object obj) {

        String descStr = null, payeeStr = null, notesStr = null;

        boolean supportDescPayeeSwap = false;

        if (obj instanceof Transaction) {

            Transaction transaction = (Transaction) obj;
            Payee payee = transaction.getPayee();

            if (transaction.getTransactionType().equals(TRANSACTION_ENTITY_NAME_WITHDRAW) || transaction.getTransactionType().equals(TRANSACTION_ENTITY_NAME_INCOME) || transaction.getTransactionType().equals(TRANSACTION_ENTITY_NAME_REFUND)) {

                supportDescPayeeSwap = true;
                descStr = transaction.getDesc();
                payeeStr = payee != null ? payee.getName() : "";
                notesStr = transaction.getNotes();
            } else {

                descStr = transaction.getDesc();
                payeeStr = payee != null ? payee.getName() : "";
                notesStr = transaction.getNotes();
            }
        }

        if (obj instanceof TransactionDTO) {

            TransactionDTO dto = (TransactionDTO) obj;

            // The DTO path reads desc and notes as the DTO returns them, without the empty-string
            // substitution the Transaction getters apply.
            supportDescPayeeSwap = (dto.getType().equals(TRANSACTION_ENTITY_NAME_WITHDRAW) || dto.getType().equals(TRANSACTION_ENTITY_NAME_INCOME) ||
                    dto.getType().equals(TRANSACTION_ENTITY_NAME_REFUND));

            descStr = dto.getDesc();
            notesStr = dto.getNotes();
            payeeStr = dto.getPayeeName() != null ? dto.getPayeeName() : "";
        }

        HashMap<String, Object> resultMap = new HashMap<String, Object>();

        // These key names are what the two settings-aware cell methods read back; the flag key is
        // spelled supportPayeeDescSwap.
        resultMap.put("supportPayeeDescSwap", supportDescPayeeSwap);
        resultMap.put("desc", descStr);
        resultMap.put("payee", payeeStr);
        resultMap.put("notes", notesStr);

        return resultMap;
    }

    /**
     * Picks the first line of a list cell. In description mode it shows the description, then the
     * payee, then a localized "Description: None"; in the other mode it shows the payee, then the
     * description, then "None". E.g. description mode with desc "" and payee "Shop" gives "Shop".
     * Types without swap support return the description as is.
     */
    public static String tableViewCellDescriptionString(AppSettings appSettings, Object object) {

        HashMap<String, Object> _dict = supportDescPayeeSwap(object);

        // Safe to unbox because supportDescPayeeSwap puts this key into every map it returns.
        boolean supportDescPayeeSwap = (Boolean) _dict.get("supportPayeeDescSwap");
        String descStr = (String) _dict.get("desc");
        String payeeStr = (String) _dict.get("payee");

        if (supportDescPayeeSwap) {

            // display mode 0: description first, then payee
            if (appSettings.getTransactionDescriptionDisplayMode().intValue() == AppSettings.TransactionDescriptionDisplayModeEnum.TransactionDescriptionDisplayModeDescription) {
                if (descStr.length() > 0){
                    return descStr;
                }
                else if (payeeStr.length() > 0){
                    return payeeStr;
                }
                else {
                    return AppDelegate.getContext().getResources().getString(R.string.BTN_DESCRIPTION) + ": " + AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
                }
            }
            else {
                if (payeeStr.length() > 0){
                    return payeeStr;
                }
                else if (descStr.length() > 0){
                    return descStr;
                }
                else {
                    return AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
                }
            }
        } else {
            return descStr;
        }
    }


    /**
     * Settings-free variant: returns a non-empty description from any of the three supported
     * object kinds, otherwise the localized "Description: None" text.
     */
    public static String tableViewCellDescriptionString(Object obj) {

        if (obj instanceof TransactionDTO) {

            TransactionDTO tr = (TransactionDTO) obj;

            if (tr.getDesc() != null && tr.getDesc().length() > 0) {
                return tr.getDesc();
            }

        }
        else if (obj instanceof Transaction){

            Transaction tr = (Transaction) obj;

            if (tr.getDesc() != null && tr.getDesc().length() > 0) {
                return tr.getDesc();
            }
        }
        else if (obj instanceof ScheduledTransactionHandler){

            ScheduledTransactionHandler str = (ScheduledTransactionHandler) obj;

            if (str.getDesc() != null && str.getDesc().length() > 0) {
                return str.getDesc();
            }
        }

        Resources resources = AppDelegate.getContext().getResources();
        return String.format("%s: %s", resources.getString(R.string.BTN_DESCRIPTION), resources.getString(R.string.BTN_NONE));
    }

    /**
     * Picks the second cell line so it complements tableViewCellDescriptionString: whichever of
     * payee or description that method showed, this one shows the other or labels it missing. E.g.
     * payee mode with payee "Shop" and desc "Lunch" gives "Lunch"; with only "Shop" it gives
     * "Description: None". Types without swap support show the notes, or the not-entered label.
     */
    public static String tableViewCellNotesString(AppSettings appSettings, Object obj) {

        HashMap<String, Object> _dict = supportDescPayeeSwap(obj);

        boolean supportDescPayeeSwap = (Boolean) _dict.get("supportPayeeDescSwap");

        String descStr = (String) _dict.get("desc");
        String payeeStr = (String) _dict.get("payee");
        String notesStr = (String) _dict.get("notes");

        if (supportDescPayeeSwap) {
            // display mode 0: description first, then payee
            if (appSettings.getTransactionDescriptionDisplayMode().intValue() == AppSettings.TransactionDescriptionDisplayModeEnum.TransactionDescriptionDisplayModeDescription) {
                // Description mode with both texts present: the first line already shows the
                // description, so the payee goes here.
                if (descStr.length() > 0 && payeeStr.length() > 0) {
                    return payeeStr;
                }
                else if (descStr.length() > 0){
                    // Only a description: the first line shows it, so this line reports the
                    // missing payee.
                    return AppDelegate.getContext().getResources().getString(R.string.BTN_PAYEE) + ": " + AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
                }
                else{
                    // Neither text, or only a payee: in both cases the first line shows the payee
                    // or "Description: None", and this line reports the description as missing.
                    return AppDelegate.getContext().getResources().getString(R.string.BTN_DESCRIPTION) + ": " + AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
                }
            }
            else {
                if (payeeStr.length() > 0 && descStr.length() > 0){
                    return descStr;
                }
                else if (payeeStr.length() > 0){
                    return AppDelegate.getContext().getResources().getString(R.string.BTN_DESCRIPTION) + ": " + AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
                }
                else{
                    return AppDelegate.getContext().getResources().getString(R.string.BTN_PAYEE) + ": " + AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
                }
            }
        }
        else {
            if (notesStr.length() > 0) {
                return notesStr;
            }
            else {
                return AppDelegate.getContext().getResources().getString(R.string.LBL_NOTES_NOT_ENTERED);
            }
        }
    }
    

    /**
     * Settings-free variant that shows the payee name. For transfers without a payee it falls back
     * to the payee of a loan account's payment plan; a DTO is first resolved to its stored
     * Transaction by GID for that lookup. Anything else, or no name found, gives the not-entered
     * label.
     */
    public static String tableViewCellNotesString(Object obj) {

        if (obj instanceof TransactionDTO) {
            TransactionDTO tr = (TransactionDTO) obj;

            if (tr.getPayeeName() != null && tr.getPayeeName().length() > 0) {
                return tr.getPayeeName();
            }
            else {

                DatabaseLayer databaseLayer = DatabaseLayer.getSharedLayer();
                // The object found by GID is cast to Transaction; a null result skips the loan
                // fallback.
                Transaction transaction = (Transaction) databaseLayer.fetchSyncObjectWithGID(tr.getGID());

                if (transaction != null && (transaction.getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_WITHDRAW_TRANSFER) ||
                        transaction.getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_INCOME_TRANSFER))) {

                    Account accountRecipient, accountSender, loanAccount = null;

                    accountRecipient = transaction.getRecipientAccount();
                    // When both sides are loan accounts the sender wins, because its check runs
                    // second and overwrites loanAccount.
                    if (accountRecipient != null && accountRecipient.getAccountType().equals("LoanAccount")) {
                        loanAccount = accountRecipient;
                    }

                    accountSender = transaction.getSenderAccount();
                    if (accountSender != null && accountSender.getAccountType().equals("LoanAccount")){
                        loanAccount = accountSender;
                    }

                    // the transaction's own account wins if it is a loan account
                    Account account = transaction.getAccount();
                    if (account == null || !account.getAccountType().equals("LoanAccount")) {
                        account = loanAccount;
                    }
                    // Only a non-empty payee name from the payment plan is returned; otherwise the
                    // method falls through to the label at the end.
                    if (account != null && account.getPaymentPlan() != null) {

                        Payee payee = account.getPaymentPlan().getPayee();
                        String payeeName = payee != null ? payee.getName() : null;
                        if (payeeName != null && payeeName.length() > 0) {
                            return payeeName;
                        }
                    }
                }
            }
        }
        else if (obj instanceof Transaction){

            Transaction tr = (Transaction) obj;

            Payee payee = tr.getPayee();
            if (payee != null && payee.getName() != null && payee.getName().length() > 0) {
                return payee.getName();
            }
            else {

                if (tr.getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_WITHDRAW_TRANSFER) ||
                        tr.getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_INCOME_TRANSFER)) {

                    Account accountRecipient, accountSender, loanAccount = null;

                    accountRecipient = tr.getRecipientAccount();
                    // Same loan-account choice as the DTO branch: recipient, then sender
                    // overriding it, then the transaction's own account if that is a loan account.
                    if (accountRecipient != null && accountRecipient.getAccountType().equals("LoanAccount")) {
                        loanAccount = accountRecipient;
                    }

                    accountSender = tr.getSenderAccount();
                    if (accountSender != null && accountSender.getAccountType().equals("LoanAccount")) {
                        loanAccount = accountSender;
                    }

                    // the transaction's own account wins if it is a loan account
                    Account account = tr.getAccount();
                    if (account == null || !account.getAccountType().equals("LoanAccount")) {
                        account = loanAccount;
                    }
                    if (account != null) {
                        PaymentPlan paymentPlan = account.getPaymentPlan();
                        if (paymentPlan != null) {
                            payee = paymentPlan.getPayee();
                            String payeeName = payee != null ? payee.getName() : null;
                            if (payeeName != null && payeeName.length() > 0) {
                                return payeeName;
                            }
                        }
                    }
                }
            }
        }
        else if (obj instanceof ScheduledTransactionHandler){

            ScheduledTransactionHandler str = (ScheduledTransactionHandler) obj;

            // Scheduled transactions have no loan fallback; only their own payee is checked.
            Payee payee = str.getPayee();

            if (payee != null && payee.getName() != null && payee.getName().length() > 0) {
                return payee.getName();
            }
        }

        // Shared fallback for every path that found no usable payee name.
        return AppDelegate.getContext().getResources().getString(R.string.LBL_NOTES_NOT_ENTERED);
    }

    @Override
    public String getGID() {
        return this.GID;
    }

    @Override
    public void setGID(String GID) {
        this.GID = GID;
    }

    /**
     * Returns null unless isOnlineTransaction holds. Otherwise takes the last "-"-separated piece
     * of the GID; if it has "_", the text before the first "_" is returned only when it parses to
     * a positive int. E.g. "p-q-123_4" gives "123", "p-q-abc" gives "abc", "p-q-0_1" gives null,
     * and "p-q-abc_1" fails to parse and gives null.
     */
    public String onlineTransactionID() {

        if (!isOnlineTransaction()) {
            return null;
        }

        // Any exception here, such as a failed integer parse or a null GID, leads to the null at
        // the end.
        try {
            String[] parts =this.GID.split("-");
            String _snd = parts[parts.length - 1];
            if(_snd.contains("_")) {
                _snd = _snd.split("_")[0];
                if(Integer.parseInt(_snd) > 0) {
                    return _snd;
                }
            }
            else {
                return _snd;
            }
        } catch (Exception exception) {

        }

        return null;

    }

    /**
     * Requires the online-transaction bit (4) in flags and a GID containing one of the prefixes
     * from OnlineBankServicesFactory. E.g. flags 6 passes the bit test and flags 2 returns false
     * at once; null flags skip the bit test and rely on the prefix alone.
     */
    public boolean isOnlineTransaction() {
        if (this.flags != null && (this.flags & TransactionFlags.TransactionFlagOnlineTransaction) == 0) {
            return false;
        }

        List<String> prefixes = OnlineBankServicesFactory.availableServicesGidPrefixes();

        for (String prefix : prefixes) {
            if (this.GID.contains(prefix)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Status is a bitmask, so a status of 3 counts as both cleared and pending.
     */
    public boolean isCleared() {
        return (this.getStatus() & Transaction.TransactionStatusEnum.TransactionStatusCleared) != 0;
    }
    public boolean isPending() {
        return (this.getStatus() & Transaction.TransactionStatusEnum.TransactionStatusPending) != 0;
    }
    public boolean isForecasted() {
        return (this.getStatus() & Transaction.TransactionStatusEnum.TransactionStatusForecasted) != 0;
    }

    public String getAutoSkipLinkedScheduledTransactionGID() {
        return autoSkipLinkedScheduledTransactionGID;
    }

    public void setAutoSkipLinkedScheduledTransactionGID(String autoSkipLinkedScheduledTransactionGID) {
        this.autoSkipLinkedScheduledTransactionGID = autoSkipLinkedScheduledTransactionGID;
    }

    public boolean isDeposit() {
        return this.getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_INCOME);
    }

    public boolean isWithdraw() {
        return this.getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_WITHDRAW);
    }

    /**
     * True for either leg of an account transfer; budget transfers are not included.
     */
    public boolean isTransfer() {
        return this.getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_WITHDRAW_TRANSFER) ||
                this.getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_INCOME_TRANSFER);
    }

    /**
     * Buy and sell only; exchanges have their own check. Both methods return false for a null type
     * instead of throwing.
     */
    public boolean isInvestmentTransaction() {
        return transactionType != null && (transactionType.equals(TRANSACTION_ENTITY_NAME_INVESTMENT_BUY) || transactionType.equals(TRANSACTION_ENTITY_NAME_INVESTMENT_SELL));
    }

    public boolean isInvestmentExchangeTransaction() {
        return transactionType != null && transactionType.equals(TRANSACTION_ENTITY_NAME_INVESTMENT_EXCHANGE);
    }

    /**
     * Both category methods query the database by this transaction's id on every call, so results
     * follow the current stored assignments.
     */
    public int categoriesCount() {
        return DatabaseLayer.getSharedLayer().getCategoryAssigmentCountForTransaction(this.getId());
    }

    public List<CategoryAssigment> categoriesAssigments() {
        return DatabaseLayer.getSharedLayer().getCategoryAssigmentForTransaction(this.getId());
    }

    /**
     * Attaches each assignment by pointing it at this transaction and persisting it; existing
     * assignments are not removed.
     */
    public void addCategoriesAssigments(List<CategoryAssigment> toAdd) {
        for (CategoryAssigment categoryAssigment : toAdd) {
            categoryAssigment.setTransaction(this);
            DatabaseLayer.getSharedLayer().updateEntity(categoryAssigment);
        }
    }

    public void addCategoriesAssigmentsObject(CategoryAssigment toAdd) {
        toAdd.setTransaction(this);
        DatabaseLayer.getSharedLayer().updateEntity(toAdd);
    }
    
    /**
     * Detaches the assignments by clearing their transaction reference and persisting; the
     * assignment rows themselves remain.
     */
    public void removeCategoriesAssigments(List<CategoryAssigment> toRemove) {
        for (CategoryAssigment categoryAssigment : toRemove) {
            categoryAssigment.setTransaction(null);
            DatabaseLayer.getSharedLayer().updateEntity(categoryAssigment);
        }
    }

    /**
     * Marks this transaction as the withdraw side of each refund link; a null list does nothing.
     */
    public void addRefundTransactionsLinks(List<WithdrawRefundTransactionLink> toAdd) {
        if (toAdd != null) {
            for (WithdrawRefundTransactionLink link : toAdd) {
                link.setWithdrawTransactionId(getId());
                DatabaseLayer.getSharedLayer().updateEntity(link);
            }
        }
    }

    /**
     * Linear scan over this transaction's budget links that returns the first one whose budget id
     * equals the given budget's id, or null when none matches or budget is null.
     */
    public TransactionBudgetLink budgetLinkForBudget(Budget budget) {

        if (budget == null) {
            return null;
        }

        List<TransactionBudgetLink> transactionBudgetLinkList = budgetsLinks();
        for (TransactionBudgetLink transactionBudgetLink : transactionBudgetLinkList) {
            if (transactionBudgetLink.getBudgetId().longValue() == budget.getId().longValue()) {
                return transactionBudgetLink;
            }
        }

        return null;
    }

    public List<TransactionBudgetLink> budgetsLinks() {

        return DatabaseLayer.getSharedLayer().getTransactionBudgetLinkByTransaction(this);
    }

    /**
     * Collects the current budget of every link first, then the past-period budgets in a second
     * pass, skipping nulls in both, so current budgets always come before past ones.
     */
    public List<Budget> getBudgets() {
        List<Budget> budgets = new ArrayList<Budget>();
        List<TransactionBudgetLink> links = budgetsLinks();

        for (TransactionBudgetLink link : links) {
            Budget budget = link.getBudget();
            if (budget != null) {
                budgets.add(budget);
            }
        }

        for (TransactionBudgetLink link : links) {
            Budget pastPeriodsBudget = link.getPastPeriodsBudget();
            if (pastPeriodsBudget != null) {
                budgets.add(pastPeriodsBudget);
            }
        }

        return budgets;
    }

    public List<Image> images() {
        return DatabaseLayer.getSharedLayer().getImagesForTransaction(this);
    }

    /**
     * Returns each image's stored path string in database order.
     */
    public List<String> imageURLsArray() {
        List<Image> images = images();
        List<String> imageURLs = new ArrayList<String>();

        for (Image image : images) {
            imageURLs.add(image.getImageUrlStr());
        }

        return imageURLs;
    }

    /**
     * Checks the file system once per image via imagesURLsStoredOnDevice, so the count can be
     * below getTotalNumberOfImages when files are missing.
     */
    public int getNumberOfImagesStoredOnDevice() {
        return imagesURLsStoredOnDevice().size();
    }

    public int getTotalNumberOfImages() {
        return DatabaseLayer.getSharedLayer().getNumberOfImagesForTransaction(this);
    }

    public List<Bitmap> imagesArray() {
        List<Image> images = images();
        List<Bitmap> imageDatas = new ArrayList<Bitmap>();

        for (Image image : images) {
            imageDatas.add(image.imageData());
        }

        return imageDatas;
    }

    /**
     * The stored image path is read as a local file path; this method and
     * imagesURLsMissingFromDevice split imageURLsArray into paths whose file exists and paths
     * whose file does not.
     */
    public List<String> imagesURLsStoredOnDevice() {
        List<String> result = new ArrayList<String>();
    
        for (String imageURL : imageURLsArray()) {
            final File file = new File(imageURL);
            if(file.exists()) {
                result.add(imageURL);
            }
        }
        
        return result;
    }

    public List<String> imagesURLsMissingFromDevice() {
        List<String> result = new ArrayList<String>();
    
        for (String imageURL : imageURLsArray()) {
            final File file = new File(imageURL);
            if(!file.exists()) {
                result.add(imageURL);
            }
        }
        
        return result;
    }

    public void addImagesObject(Image image) {
        image.setTransaction(this);
        DatabaseLayer.getSharedLayer().updateEntity(image);
     }

     /**
      * Detaches the image in the database, then deletes its file; the boolean from File.delete is
      * ignored, so a missing file does not stop the call.
      */
     public void removeImagesObject(Image image) {
         image.setTransaction(null);
         DatabaseLayer.getSharedLayer().updateEntity(image);
         final File imageFile = new File(image.getImageUrlStr());
         imageFile.delete();
      }

     /**
      * Marks this transaction as the refund side of the link, the opposite role from
      * addRefundTransactionsLinks.
      */
     public void addWithdrawTransactionsLinksObject(WithdrawRefundTransactionLink link) {
         link.setRefundTransactionId(getId());
         DatabaseLayer.getSharedLayer().updateEntity(link);
      }

    public ArrayList<Tag> getTags() {
        return DatabaseLayer.getSharedLayer().getTags(this);
    }

    /**
     * Sorted by String's natural order, which is case-sensitive, so "Zoo" sorts before "apple".
     */
    public ArrayList<String> tagsNames() {
        ArrayList<Tag> tags = getTags();
        ArrayList<String> arrays = new ArrayList<String>();

        for (Tag tag : tags) {
            arrays.add(tag.getName());
        }

        Collections.sort(arrays);

        return arrays;
    }

    /**
     * Tag links are created through the shared manager's data accessor rather than through
     * DatabaseLayer directly.
     */
    public void addTagsObject(Tag tag) {
        ObdeTraManager.sharedManager().dataAccessor.createTagTransactionLink(tag, this);
    }

    public ArrayList<TagTransactionLink> getTagTransactionLinks() {
        return DatabaseLayer.getSharedLayer().getTagTransactionLinks(this);
    }

    public boolean categoriesArrayContainsCategory(Category category) {
        return DatabaseLayer.getSharedLayer().transactionCategoriesArrayContainsCategory(getId(), category);
    }

    /**
     * Sums the amounts of assignments whose category is in the list, matched with List.contains
     * and so with Category.equals. E.g. assignments A 10, B 5, C 2 with list [A, C] give 12; a
     * null or empty list gives 0.
     */
    public Double amountOnCategories(List<Category> categories) {

        if (categories == null || categories.isEmpty()) {
            return 0.0;
        }

        double dAmount = 0;
        for (CategoryAssigment categoryAssigment : categoriesAssigments()) {

            if (categories.contains(categoryAssigment.getCategory())) {
                dAmount += categoryAssigment.getAmount();
            }
        }

        return dAmount;
    }

    /**
    *   Category method, which allows to find out associated amount with spending category
    */
    public Double amountOnCategory(Category category) {
        
        if (category == null) {
            return 0.0;
        }

        // The assignments are fetched fresh from the database for this check.
        List<CategoryAssigment> categoryAssigmentSet = categoriesAssigments();

        if (categoryAssigmentSet.size() == 0) {
            return 0.0;
        }

        for (CategoryAssigment object : categoryAssigmentSet) {

            // Matching is by category id; assignments with no category id and any CategoryFake
            // argument never match. Only the first matching assignment's amount is returned, not a
            // sum.
            if (object.getCategoryId() != null && !(category instanceof CategoryFake)) {
                if (object.getCategoryId().longValue() == category.getId().longValue()) {
                    return object.getAmount();
                }
            }
        }

        return 0.0;
    }
    
    /**
    * ### categoriesArrayUnsorted
    * Category method, which allows to get all categories associated with a transaction
    */
    public List<Category> categoriesArrayUnsorted() {

        // May contain nulls for assignments whose category no longer resolves.
        ArrayList<Category> result = new ArrayList<Category>();

        List<CategoryAssigment> allCategoryAssigments = this.categoriesAssigments();

        for (CategoryAssigment object : allCategoryAssigments) {
            result.add(object.getCategory());
        }

        return result;
    }

    /**
    * ### categoriesArray
    * Category method, which allows to get all categories associated with a transaction
    */
    public List<Category> categoriesArray() {

        // Keeps the order that categoriesAssigments returns.
        List<CategoryAssigment> allCategoryAssigments = this.categoriesAssigments();
        ArrayList<Category> categories = new ArrayList<Category>();
        for (CategoryAssigment object : allCategoryAssigments) {
            categories.add(object.getCategory());
        }

        return categories;
    }

    /**
     * Amounts in the same order as categoriesArray, so index i of both lists refers to the same
     * assignment.
     */
    public List<Double> categoriesMoneyArray() {
        ArrayList<Double> values = new ArrayList<Double>();
        for (CategoryAssigment object : this.categoriesAssigments()) {
            values.add(object.getAmount());
        }
        return values;
    }

    public List<Double> negativeCategoriesMoneyArray() {
        List<CategoryAssigment> assigments = this.categoriesAssigments();
        // Ordered by assigmentNumber through ArrayHelper before the signs are flipped.
        assigments = ArrayHelper.sortCategoryAssigmentArray(assigments, "assigmentNumber", true);
        List<Double> values = new ArrayList<Double>();
        
        for (CategoryAssigment object : assigments) {
            if (object.getAmount() == null) {
                // A null amount is set to 0.0 on the assignment object itself, so the change is
                // visible to other holders of that object; nothing is persisted here.
                object.setAmount(0.0);
            }
            // Each amount is negated, e.g. 10 and -3 become -10 and 3.
            values.add(-object.getAmount());
        }
        
        return values;
    }

    /**
    * ### mainCategory
    * Category method, which returns the category of the assignment with the lowest assignment number.
    */
    public Category mainCategory() {
        List<CategoryAssigment> categoryAssigmentList = categoriesAssigments();
        if (categoryAssigmentList == null || categoryAssigmentList.size() <= 0) {
            return null;
        }
        
        // Sorts the fetched list in place by ascending assigmentNumber so index 0 holds the main
        // assignment.
        Collections.sort(categoryAssigmentList, (lhs, rhs) -> lhs.getAssigmentNumber().compareTo(rhs.getAssigmentNumber()));
        
        return categoryAssigmentList.get(0).getCategory();

    }

    /**
     * Only expense, refund and income types get a colour, and reconcile rows count as one of these
     * because transactionType() maps them by sign. The main category's colour is used when there
     * is one; otherwise a non-negative amount gives 3 and a negative amount gives 0. Every other
     * type returns 0.
     */
    public int categoryColor() {

        int transactionType = transactionType();

        if ((transactionType == TransactionTypeEnum.TransactionTypeExpense) || (transactionType == TransactionTypeEnum.TransactionTypeRefund)
                || (transactionType == TransactionTypeEnum.TransactionTypeIncome)) {

            Category mainCategory = this.mainCategory();
            boolean isAmountNegative = (amount < 0);

            int color = 0;

            if (mainCategory != null) {
                color = mainCategory.getColor();
            } else if (!isAmountNegative) {
                color = 3;
            }

            return color;
        }

        return 0;
    }

    public String getTransactionType() {
        return this.transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public Double getAmount() {
        return this.amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Date getDate() {

        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Account getAccount() {
        // Resolved from accountId on every call; a deleted account shows up here as whatever the
        // database layer returns for a missing id.
        return DatabaseLayer.getSharedLayer().getAccountById(accountId);
    }

    public void setAccount(Account account) {

        // Clearing first means a null account removes the link instead of keeping the old id.
        this.accountId = null;

        if (account != null) {
            this.accountId = account.getId();
        }
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getCheckbookChartNumber() {
        // Null is reported as "", the same as getDesc and getNotes, so callers can call length()
        // without a null check.
        if (checkbookChartNumber == null) {
            return "";
        } else {
            return this.checkbookChartNumber;
        }
    }

    public void setCheckbookChartNumber(String checkbookChartNumber) {
        this.checkbookChartNumber = checkbookChartNumber;
    }

    public Double getCurrencyExchangeRate() {
        return this.currencyExchangeRate;
    }

    public void setCurrencyExchangeRate(Double currencyExchangeRate) {
        this.currencyExchangeRate = currencyExchangeRate;
    }

    public String getDesc() {
        if (this.desc == null) {
            return "";
        } else {
            return desc;
        }
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Always 0 for a plain transaction.
     */
    public Long getExecutesCount() {
        return 0L;
    }

    public Double getFee() {
        // A null fee is reported as 0.0; getFromFee and getToFee return the raw field instead.
        if (this.fee == null) {
            return 0.0;
        } else {
            return this.fee;
        }
    }

    public void setFee(Double fee) {
        this.fee = fee;
    }

    public Integer getFlags() {
        return this.flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public InvestmentHolding getInvestmentHolding() {
        return DatabaseLayer.getSharedLayer().investmentHoldingById(investmentHoldingId);
    }

    public void setInvestmentHolding(InvestmentHolding holding) {
        // Like the other object setters, it stores only the id and clears it for null; the holding
        // itself is not saved here.
        this.investmentHoldingId = null;

        if (holding != null) {
            this.investmentHoldingId = holding.getId();
        }
    }

    public InvestmentHolding getFromInvestmentHolding() {
        return DatabaseLayer.getSharedLayer().investmentHoldingById(fromInvestmentHoldingId);
    }

    public void setFromInvestmentHolding(InvestmentHolding fromInvestmentHolding) {
        this.fromInvestmentHoldingId = null;

        if (fromInvestmentHolding != null) {
            this.fromInvestmentHoldingId = fromInvestmentHolding.getId();
        }
    }

    public InvestmentHolding getToInvestmentHolding() {
        return DatabaseLayer.getSharedLayer().investmentHoldingById(toInvestmentHoldingId);
    }

    public void setToInvestmentHolding(InvestmentHolding holding) {
        toInvestmentHoldingId = null;

        if (holding != null) {
            toInvestmentHoldingId = holding.getId();
        }
    }

    public Long getInvestmentHoldingId() {
        return investmentHoldingId;
    }

    public void setInvestmentHoldingId(Long investmentHoldingId) {
        this.investmentHoldingId = investmentHoldingId;
    }

    public Long getFromInvestmentHoldingId() {
        return fromInvestmentHoldingId;
    }

    public void setFromInvestmentHoldingId(Long fromInvestmentHoldingId) {
        this.fromInvestmentHoldingId = fromInvestmentHoldingId;
    }

    public Long getToInvestmentHoldingId() {
        return toInvestmentHoldingId;
    }

    public void setToInvestmentHoldingId(Long toInvestmentHoldingId) {
        this.toInvestmentHoldingId = toInvestmentHoldingId;
    }

    public String getNotes() {
        if (this.notes == null) {
            return "";
        } else {
            return this.notes;
        }
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Boolean getReconciled() {
        return this.reconciled;
    }

    public void setReconciled(Boolean reconciled) {
        this.reconciled = reconciled;
    }

    public Integer getStatus() {
        return this.status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Double getReconcileAmount() {
        return this.reconcileAmount;
    }

    public void setReconcileAmount(Double reconcileAmount) {
        this.reconcileAmount = reconcileAmount;
    }

    public Double getReconcileNumberOfShares() {
        return this.reconcileNumberOfShares;
    }

    public void setReconcileNumberOfShares(Double reconcileNumberOfShares) {
        this.reconcileNumberOfShares = reconcileNumberOfShares;
    }

    public Transaction getRecipientTransaction() {
        return DatabaseLayer.getSharedLayer().getTransactionById(recipientTransactionId);
    }

    public void setRecipientTransaction(Transaction recipientTransaction) {
        this.recipientTransactionId = null;

        if (recipientTransaction != null) {
            this.recipientTransactionId = recipientTransaction.getId();
        }
    }

    public Long getRecipientTransactionId() {
        return recipientTransactionId;
    }

    public void setRecipientTransactionId(Long recipientTransactionId) {
        this.recipientTransactionId = recipientTransactionId;
    }

    public Transaction getSenderTransaction() {
        return DatabaseLayer.getSharedLayer().getTransactionById(senderTransactionId);
    }

    public void setSenderTransaction(Transaction senderTransaction) {

        this.senderTransactionId = null;

        if (senderTransaction != null) {
            this.senderTransactionId = senderTransaction.getId();
        }
    }

    public Long getSenderTransactionId() {
        return senderTransactionId;
    }

    public void setSenderTransactionId(Long senderTransactionId) {
        this.senderTransactionId = senderTransactionId;
    }

    public Payee getPayee() {
        return DatabaseLayer.getSharedLayer().getPayeeById(payeeId);
    }

    public void setPayee(Payee payee) {

        this.payeeId = null;

        if (payee != null) {
            this.payeeId = payee.getId();
        }
    }

    public Long getPayeeId() {
        return payeeId;
    }

    public void setPayeeId(Long payeeId) {
        this.payeeId = payeeId;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getIdScheduledTransaction() {
        return idScheduledTransaction;
    }

    public void setIdScheduledTransaction(Long idScheduledTransaction) {
        this.idScheduledTransaction = idScheduledTransaction;
    }

    // SENDER RECIPIENT
    public Account getSenderAccount() {
        return DatabaseLayer.getSharedLayer().getAccountById(senderAccountId);
    }

    public void setSenderAccount(Account account) {

        this.senderAccountId = null;

        if (account != null) {
            this.senderAccountId = account.getId();
        }
    }

    public Long getSenderAccountId() {
        return senderAccountId;
    }

    public void setSenderAccountId(Long senderAccountId) {
        this.senderAccountId = senderAccountId;
    }

    public Account getRecipientAccount() {
        return DatabaseLayer.getSharedLayer().getAccountById(recipientAccountId);
    }

    public void setRecipientAccount(Account account) {

        this.recipientAccountId = null;

        if (account != null) {
            this.recipientAccountId = account.getId();
        }
    }

    public Long getRecipientAccountId() {
        return recipientAccountId;
    }

    public void setRecipientAccountId(Long recipientAccountId) {
        this.recipientAccountId = recipientAccountId;
    }

    // # Transfer budget transactions
    public Budget getBudgetFrom() {
        return DatabaseLayer.getSharedLayer().getBudgetById(senderBudgetId);
    }

    public Budget getBudgetTo() {
        return DatabaseLayer.getSharedLayer().getBudgetById(recipientBudgetId);
    }

    public Long getSenderBudgetId() {
        return senderBudgetId;
    }

    public void setSenderBudgetId(Long senderBudgetId) {
        this.senderBudgetId = senderBudgetId;
    }

    public Long getRecipientBudgetId() {
        return recipientBudgetId;
    }

    public void setRecipientBudgetId(Long recipientBudgetId) {
        this.recipientBudgetId = recipientBudgetId;
    }

    public Date getDateGID() {
        return this.dateGID;
    }

    public void setDateGID(Date dateGID) {

        this.dateGID = dateGID;
    }

    public String getInvestmentSymbol() {
        return this.investmentSymbol;
    }

    public void setInvestmentSymbol(String investmentSymbol) {
        this.investmentSymbol = investmentSymbol;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /**
     * The share and price getters report null as 0.0, while generalAttributesXMLDict checks the
     * raw fields to decide whether to write them.
     */
    public Double getNumberOfShares() {
        if (numberOfShares == null) {
            return 0.0;
        } else {
            return this.numberOfShares;
        }
    }

    public void setNumberOfShares(Double numberOfShares) {
        this.numberOfShares = numberOfShares;
    }

    public Double getPricePerShare() {
        if (pricePerShare == null) {
            return 0.0;
        } else {
            return this.pricePerShare;
        }
    }

    public void setPricePerShare(Double pricePerShare) {
        this.pricePerShare = pricePerShare;
    }

    public String getFromSymbol() {
        return this.fromSymbol;
    }

    public void setFromSymbol(String fromSymbol) {
        this.fromSymbol = fromSymbol;
    }

    public String getToSymbol() {
        return this.toSymbol;
    }

    public void setToSymbol(String toSymbol) {
        this.toSymbol = toSymbol;
    }

    public Double getFromNumberOfShares() {
        if (fromNumberOfShares == null) {
            return 0.0;
        } else {
            return this.fromNumberOfShares;
        }
    }

    public void setFromNumberOfShares(Double fromNumberOfShares) {
        this.fromNumberOfShares = fromNumberOfShares;
    }

    public Double getToNumberOfShares() {
        if (toNumberOfShares == null) {
            return 0.0;
        } else {
            return this.toNumberOfShares;
        }
    }

    public void setToNumberOfShares(Double toNumberOfShares) {
        this.toNumberOfShares = toNumberOfShares;
    }

    public Double getOriginalAmount() {
        // The stored magnitude takes the sign of amount. E.g. amount -20 with stored 25 gives -25;
        // amount 20 with stored -25 gives 25; a null stored value gives 0.
        double originalAmount = this.originalAmount != null ? this.originalAmount : 0.0;

        return getAmount() < 0.0 ? -Math.abs(originalAmount) : Math.abs(originalAmount);
    }

    public void setOriginalAmount(Double originalAmount) {
        this.originalAmount = originalAmount;
    }

    public String getOriginalCurrency() {
        return this.originalCurrency;
    }

    public void setOriginalCurrency(String originalCurrency) {
        this.originalCurrency = originalCurrency;
    }

    public Double getOriginalExchangeRate() {
        return this.originalExchangeRate;
    }

    public void setOriginalExchangeRate(Double originalExchangeRate) {
        this.originalExchangeRate = originalExchangeRate;
    }

    public Double getOriginalSenderAmount() {
        return this.originalSenderAmount;
    }

    public void setOriginalSenderAmount(Double originalSenderAmount) {
        this.originalSenderAmount = originalSenderAmount;
    }

    public String getOriginalSenderCurrency() {
        return this.originalSenderCurrency;
    }

    public void setOriginalSenderCurrency(String originalSenderCurrency) {
        this.originalSenderCurrency = originalSenderCurrency;
    }

    public Double getOriginalRecipientAmount() {
        return this.originalRecipientAmount;
    }

    public void setOriginalRecipientAmount(Double originalRecipientAmount) {
        this.originalRecipientAmount = originalRecipientAmount;
    }

    public String getOriginalRecipientCurrency() {
        return this.originalRecipientCurrency;
    }

    public void setOriginalRecipientCurrency(String originalRecipientCurrency) {
        this.originalRecipientCurrency = originalRecipientCurrency;
    }

    public Double getFromFee() {
        // The fee belongs to the from side only when originalFeeCurrency matches fromSymbol
        // through safeEquals; otherwise this side's fee is 0.0.
        if (ObdeTraManager.safeEquals(this.getOriginalFeeCurrency(), getFromSymbol())) {
            return this.fee;
        }
        return 0.0;
    }

    public Double getToFee() {
        // Mirror of getFromFee for the to side; when neither symbol matches, both sides report
        // 0.0.
        if (ObdeTraManager.safeEquals(this.getOriginalFeeCurrency(), this.getToSymbol())) {
            return this.fee;
        }
        return 0.0;
    }

    public Double getFromOriginalFee() {
        if (ObdeTraManager.safeEquals(this.getOriginalFeeCurrency(), this.getFromSymbol())) {
            return this.getOriginalFee();
        }
        return 0.0;
    }

    public Double getToOriginalFee() {
        if (ObdeTraManager.safeEquals(this.getOriginalFeeCurrency(), this.getToSymbol())) {
            return this.getOriginalFee();
        }
        return 0.0;
    }

    public Double getOriginalFee() {
        return originalFee;
    }

    public void setOriginalFee(Double originalFee) {
        this.originalFee = originalFee;
    }

    public String getOriginalFeeCurrency() {
        return originalFeeCurrency;
    }

    public void setOriginalFeeCurrency(String originalFeeCurrency) {
        this.originalFeeCurrency = originalFeeCurrency;
    }

    public Date getMarkedAsNewSinceDate() {
        return this.markedAsNewSinceDate;
    }

    public void setMarkedAsNewSinceDate(Date markedAsNewSinceDate) {

        this.markedAsNewSinceDate = markedAsNewSinceDate;
    }

    /**
     * Maps the type string to its TransactionTypeEnum bit. Reconcile rows map by sign: amount 0 or
     * more gives Income, less than 0 gives Expense. Both transfer legs map to Transfer, and any
     * other string gives TransactionTypeAll.
     */
    public int transactionType() {
        if (getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_WITHDRAW)) {
            return TransactionTypeEnum.TransactionTypeExpense;
        }
        else if (getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_INCOME)) {
            return TransactionTypeEnum.TransactionTypeIncome;
        }
        else if (getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_RECONCILE)) {
            return (getAmount() >= 0.0) ? TransactionTypeEnum.TransactionTypeIncome : TransactionTypeEnum.TransactionTypeExpense;
        }
        else if (getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_INCOME_TRANSFER)) {
            return TransactionTypeEnum.TransactionTypeTransfer;
        }
        else if (getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_WITHDRAW_TRANSFER)) {
            return TransactionTypeEnum.TransactionTypeTransfer;
        }
        else if (getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_REFUND)) {
            return TransactionTypeEnum.TransactionTypeRefund;
        }
        else if (getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_BUDGET_TRANSFER)) {
            return TransactionTypeEnum.TransactionTypeTransferBudget;
        }
        else if (getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_INVESTMENT_BUY)) {
            return TransactionTypeEnum.TransactionTypeInvestmentBuy;
        }
        else if (getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_INVESTMENT_SELL)) {
            return TransactionTypeEnum.TransactionTypeInvestmentSell;
        } else if (getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_INVESTMENT_EXCHANGE)) {
            return TransactionTypeEnum.TransactionTypeInvestmentExchange;
        }
        else {
            return TransactionTypeEnum.TransactionTypeAll;
        }
    }

    public boolean isCanVoidTransaction() {
        // Expense rows, reconcile rows with a negative amount (which transactionType() maps to
        // Expense), and both transfer legs can be voided.
        return ((transactionType() == TransactionTypeEnum.TransactionTypeExpense) || (transactionType() == TransactionTypeEnum.TransactionTypeTransfer));
    }

    public Boolean isVoidCheque() {
        return this.isVoidCheque;
    }

    public void setIsVoidCheque(Boolean isVoidCheque) {
        this.isVoidCheque = isVoidCheque;
    }

    /**
     * A void cheque counts as 0. A deposit transfer into a loan account with a payment plan counts
     * as the absolute amount assigned to the plan's principal category; e.g. amount 500 with -400
     * on principal gives 400. Every other case returns amount unchanged.
     */
    public Double realAmount() {
        if (this.isVoidCheque) {
            return 0.0;
        } else {
            Account account = this.getAccount();
            if ((account != null) && (account.getAccountType().equals("LoanAccount")) && (transactionType.equals(Transaction.TRANSACTION_ENTITY_NAME_INCOME_TRANSFER)) && (account.getPaymentPlan() != null)) {
                Double paymentPlanLoanCategoryAmount = amountOnCategory(account.getPaymentPlan().getCategoryPrincipal());

                return Math.abs(paymentPlanLoanCategoryAmount);
            } else {
                return this.amount;
            }
        }
    }

    /**
     * Uses the main category's image file name, otherwise a fixed name by type; the names returned
     * here include the ".png" extension.
     */
    public String categoryImageName() {
        Category category = mainCategory();
        if (category != null) {
            return category.getImageFileName();
        } else {
            if (getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_INCOME_TRANSFER) || getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_WITHDRAW_TRANSFER) || getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_BUDGET_TRANSFER)) {
                return "mw2_category_icon_280.png";
            } else if (getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_RECONCILE)) {
                return "mw2_category_icon_267.png";
            } else if (getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_REFUND)) {
                return "mw2_category_icon_267.png";
            } else {
                return "mw2_category_icon_179.png";

            }
        }
    }

    /**
     * One category gives its image name; several give the image names of all resolvable categories
     * ordered by CategoryAssigment.comparatorByAmount; none gives a name by type. A single
     * category without an image skips the type checks and ends with the last default name.
     */
    public ArrayList<String> categoriesImageNames() {

        ArrayList<String> categoriesImageNames = new ArrayList<String>();

        if (categoriesCount() == 1) {
            Category cat = this.mainCategory();
            if (cat == null || cat.getImageFileName() == null) {
                // fallthrough
            } else {
                categoriesImageNames.add(cat.getImageFileName());
                return categoriesImageNames;
            }

        } else if (categoriesCount() > 1) {
            List<CategoryAssigment> assigments = this.categoriesAssigments();
            // Sorting happens before null amounts are set to 0.0 in the loop below, so the
            // comparator still receives assignments whose amount is null.
            Collections.sort(assigments, CategoryAssigment.comparatorByAmount);

            for (CategoryAssigment object : assigments) {
                if (object.getAmount() == null) {
                    object.setAmount(0.0);
                }

                Category category = object.getCategory();
                if (category != null) {
                    categoriesImageNames.add(category.getImageFileName());
                }
            }
            return categoriesImageNames;
        } else if (getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_INCOME_TRANSFER) || getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_WITHDRAW_TRANSFER) || getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_BUDGET_TRANSFER)) {
            categoriesImageNames.add("mw2_category_icon_280");
            return categoriesImageNames;
        } else if (getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_RECONCILE)) {
            categoriesImageNames.add("mw2_category_icon_267");
            return categoriesImageNames;
        } else if (getTransactionType().equals(Transaction.TRANSACTION_ENTITY_NAME_REFUND)) {
            categoriesImageNames.add("mw2_category_icon_183");
            return categoriesImageNames;
        }

        categoriesImageNames.add("mw2_category_icon_179");
        return categoriesImageNames;
    }

    /**
     * Returns the description, or else the payee name, or else the first category's name, or else
     * "".
     */
    public String descriptionOnPayeeCategory() {
        String description = "";

        Payee payee = getPayee();

        if (this.desc != null && this.desc.length() > 0) {
            description = this.desc;
        } else if (payee != null && payee.getName() != null && payee.getName().length() > 0) {
            description = payee.getName();
        } else if (categoriesCount() > 0) {
            description = categoriesArray().get(0).getName();
        }

        return description;
    }

    /**
     * Links in which this transaction is the refund; refundTransactionsLinks returns those in
     * which it is the withdraw.
     */
    public List<WithdrawRefundTransactionLink> withdrawTransactionsLinks() {
        return DatabaseLayer.getSharedLayer().getWithdrawRefundTransactionLinkByTransactionRefund(this);
    }

    public List<WithdrawRefundTransactionLink> refundTransactionsLinks() {
        return DatabaseLayer.getSharedLayer().getWithdrawRefundTransactionLinkByTransactionWithdraw(this);
    }

    // Comparator that sorts transactions by date; refunds go first on equal dates, then GID decides
    public static final Comparator<Transaction> sortTransactionsByDate = new Comparator<Transaction>() {
        // Null dates sort last; two null dates are handled like equal dates. E.g. a refund and an
        // expense with the same date put the refund first; two expenses on one date are ordered by
        // GID text.
        public int compare(Transaction lhs, Transaction rhs) {
            Date lhv = lhs.date;
            Date rhv = rhs.date;
            // both dates missing - execute fallback
            if (lhv == null && rhv == null) {
                if (lhs.transactionType() == TransactionTypeEnum.TransactionTypeRefund && rhs.transactionType() != TransactionTypeEnum.TransactionTypeRefund) {
                    return -1;
                }

                if (lhs.transactionType() != TransactionTypeEnum.TransactionTypeRefund && rhs.transactionType() == TransactionTypeEnum.TransactionTypeRefund) {
                    return 1;
                }

                return lhs.GID.compareTo(rhs.GID);

            } else if (lhv == null) {
                return 1;

            } else if (rhv == null) {
                return -1;
            } else {
                int dateCompare = lhv.compareTo(rhv);

                if (dateCompare == 0) {
                    if (lhs.transactionType() == TransactionTypeEnum.TransactionTypeRefund && rhs.transactionType() != TransactionTypeEnum.TransactionTypeRefund) {
                        return -1;
                    }

                    if (lhs.transactionType() != TransactionTypeEnum.TransactionTypeRefund && rhs.transactionType() == TransactionTypeEnum.TransactionTypeRefund) {
                        return 1;
                    }

                    return lhs.GID.compareTo(rhs.GID);
                }

                return dateCompare;
            }
        }
    };


    public static final Comparator<Transaction> comparator = new Comparator<Transaction>() {
        public int compare(Transaction lhs, Transaction rhs) {
            // Ascending local database id.
            return lhs.getId().compareTo(rhs.getId());
        }

    };

    public static final Comparator<Transaction> comparatorByObjectCreationDateDesc = new Comparator<Transaction>() {

        public int compare(Transaction lhs, Transaction rhs) {
            // Arguments are swapped in the comparison so the newest creation time comes first.
            return Long.valueOf(rhs.getObjectCreationDate()).compareTo(Long.valueOf(lhs.getObjectCreationDate()));
        }
    };

    @Override
    public String toString() {

        // Uses the raw desc field, so a description set to null prints as "null".
        return "id: " + this.id + "; desc: " + this.desc + "; amount: " + this.getAmount() + "; date: " + this.date;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Transaction)) {
            return false;
        }

        Transaction rhs = (Transaction) obj;

        // Identity is the database id alone; two objects with the same id are equal even if their
        // other fields differ.
        return rhs.getId().longValue() == this.getId().longValue();
    }

    @Override
    public int hashCode() {

        // Built from the id alone, so it agrees with equals; a null id gives 89.
        int hash = 89;
        hash = hash + ((this.id == null) ? 0 : this.id.hashCode());

        return hash;
    }

    public Double getFromAmount() {
        return this.amount;
    }

    public Double getToAmount() {
        if (ObdeTraManager.safeEquals(getOriginalFeeCurrency(), getToSymbol())) {
            // The received amount is the negated sent amount, reduced by the fee when the fee is
            // in the receiving symbol. E.g. amount -100 with fee 2 in toSymbol gives 98; a fee in
            // another currency gives 100.
            return -amount - getFee();
        } else {
            return -amount;
        }
    }

}
