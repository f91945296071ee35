/*
 * Turns an MT940-style bank statement file into importer accounts and transactions.
 * loadFromSourceData runs startImport, which has Parser.parseTextFile group the file's lines per
 * account. convertAccount then builds one FDIAccount per account entry, and convertTransaction
 * decodes each :61: line and its :86: text into an FDITransaction. convertTransaction also records
 * each new payee in the shared payee map and list, which loadFromSourceData publishes together
 * with the accounts after a successful run. None of these collections is ever cleared, so
 * importing twice on one instance appends to the earlier results.
 */
package com.obdetra.libmoneywiz.Import.MTImporter;

import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSRange;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MTImporter extends FinanceDataImporter implements Serializable {

    private static final long serialVersionUID = 1857895973378245356L;
    private static final String TAG = "MTImporter";

    ArrayList<FDIAccount> parsedAccountsArray = new ArrayList<FDIAccount>();
    List<String> parsedPayeeArray = new ArrayList<String>();

    /**
     * Used only as a membership index for parsedPayeeArray, so each distinct payee name is listed
     * once, in first-seen order across all accounts.
     */
    Map<String, Object> parsedPayeeDictionary = new HashMap<String, Object>();

    public MTImporter(String source) {
        super(source);
    }

    /**
     * Builds one account from a parser entry. The name is the account key, a space and the
     * identification, so an empty identification leaves a trailing space ("ACC1 "). Transactions
     * from every sequence are appended in file order.
     */
    private FDIAccount convertAccount(Map<String, Object> accountData, String accountName) {

        FDIAccount account = new FDIAccount();
        List<FDITransaction> transactionsArray = new ArrayList<FDITransaction>();

        String accountIdent;

        if (accountData.containsKey(Parser.kAdditionalAccountIdentification)) {
            accountIdent = (String) accountData
                    .get(Parser.kAdditionalAccountIdentification);
        } else {
            accountIdent = "";
        }

        account.name = String.format("%s %s", accountName, accountIdent);
        account.ID = accountIdent;

        // parseTextFile always stores a list under this key, so a map it produced never yields
        // null here.
        List<Map<String, Object>> sections = (List<Map<String, Object>>) accountData
                .get(Parser.kMTTransactionsSeq);

        for (Map<String, Object> section : sections) {

            // A section whose transactions entry is missing or is not a list is skipped instead of
            // failing the whole account.
            if ((section.containsKey(Parser.kMTTransactions))
                    && (section.get(Parser.kMTTransactions) instanceof List<?>)) {

                List<Map<String, Object>> rawTransactionData = (List<Map<String, Object>>) section
                        .get(Parser.kMTTransactions);

                for (Map<String, Object> rawTransaction : rawTransactionData) {
                    transactionsArray.add(convertTransaction(rawTransaction));
                }
            }
        }

        account.transactionsArray = new ArrayList<FDITransaction>(
                transactionsArray);

        // The opening balance comes from the first sequence only; later sequences of the same
        // account do not affect it.
        if (sections.size() > 0) {
            Map<String, Object> accountInfo = sections.get(0);

            String balanceString = (String) accountInfo
                    .get(Parser.kStartBalanceBeginOfTransactionsSection);

            // Only the decimal separator is changed to a comma here; the grouping symbol stays the
            // default-locale one, unlike the amount parser in convertTransaction.
            DecimalFormat formatter = new DecimalFormat();
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setDecimalSeparator(',');
            formatter.setDecimalFormatSymbols(otherSymbols);

            // Any failure in this block, such as a null balance string or an unparsable number, is
            // swallowed and leaves the balance unassigned.
            try {
                // In the MT940 :60F: layout the first 10 characters are the D/C mark, a six-digit
                // date and a three-letter currency code. So "C" + date + "EUR1234,56" leaves
                // "1234,56" for the comma-decimal parse, and a string starting with D is negated.
                String beginningStringNumberWithoutTypeCodes = balanceString
                        .substring(10).trim();

                Number amnt = formatter
                        .parse(beginningStringNumberWithoutTypeCodes);

                account.balance = amnt.doubleValue();
                if (balanceString.startsWith("D")) {
                    account.balance = -account.balance;
                }

            } catch (Exception ex) {

            }
        }

        return account;
    }

    /**
     * Decodes one :61: line by scanning character classes in this order: value date, optional
     * entry date, D/C mark with optional funds code, amount, four-character type code, then the
     * text up to an optional // reference. Example: ten date digits followed by
     * "D12,50NTRFABC//XYZ" give Amount "12,50", TypeCode "NTRF", DebitCredit "D", Additional "ABC"
     * and Reference "//XYZ".
     */
    private FDITransaction convertTransaction(
            Map<String, Object> transactionRawData) {

        FDITransaction storableTransaction = new FDITransaction();

        String dataFromFirstLineOfTransaction = (String) transactionRawData
                .get(Parser.kFirstLineOfTransaction);
        String dataFromSecondLineOfTransaction;

        if (transactionRawData.containsKey(Parser.kSecondLineOfTransaction)) {
            dataFromSecondLineOfTransaction = (String) transactionRawData
                    .get(Parser.kSecondLineOfTransaction);
        } else {
            dataFromSecondLineOfTransaction = null;
        }

        String payeeName = null;
        String checkNumber = null;

        Map<String, String> valuesDictionary = new HashMap<String, String>();

        // The value date is the first six characters. substring receives the length as its end
        // index, which works only because the location is 0.
        NSRange lastWorkedRange = new NSRange(0, 6);
        String valueDate = dataFromFirstLineOfTransaction.substring(
                lastWorkedRange.location, lastWorkedRange.length);
        valuesDictionary.put("ValueDate", valueDate);

        // The search range covers only index 6. An entry date (four characters) is therefore taken
        // only when the character right after the value date is a digit, dot or comma.
        NSRange entryDateRange = StringsHelper.rangeOfCharacterFromSet(
                dataFromFirstLineOfTransaction, "0123456789.,",
                new NSRange(lastWorkedRange.length, 1));

        if (entryDateRange.location > -1) {
            entryDateRange.length = 4;

            String entryDate = dataFromFirstLineOfTransaction.substring(
                    entryDateRange.location, entryDateRange.location
                            + entryDateRange.length);

            valuesDictionary.put("EntryDate", entryDate);

        }

        // amount and type code are searched for after the value and entry dates
        int afterDatesLocation = lastWorkedRange.length + entryDateRange.length;
        // With an entry date, both searches below start at index 10; the window stops one
        // character short of the line end.
        int afterDatesLength = dataFromFirstLineOfTransaction.length()
                - afterDatesLocation - 1;

        // The amount starts at the first digit, dot or comma after the dates, and the type code at
        // the first N or F. The D/C mark sits before both of them.
        NSRange lastWorkedRangeFirst = StringsHelper.rangeOfCharacterFromSet(
                dataFromFirstLineOfTransaction, "0123456789.,",
                new NSRange(afterDatesLocation, afterDatesLength));

        NSRange lastWorkedRangeSecond = StringsHelper.rangeOfCharacterFromSet(
                dataFromFirstLineOfTransaction, "NF",
                new NSRange(afterDatesLocation, afterDatesLength));

        // The amount is everything from its first digit up to the type code, e.g. "12,50" in
        // "D12,50NTRF". The type code is always cut as four characters.
        lastWorkedRangeFirst.length = lastWorkedRangeSecond.location
                - lastWorkedRangeFirst.location;

        lastWorkedRangeSecond.length = 4;

        String amount = dataFromFirstLineOfTransaction.substring(
                lastWorkedRangeFirst.location, lastWorkedRangeFirst.location
                        + lastWorkedRangeFirst.length);
        valuesDictionary.put("Amount", amount);

        String typeCode = dataFromFirstLineOfTransaction.substring(
                lastWorkedRangeSecond.location, lastWorkedRangeSecond.location
                        + lastWorkedRangeSecond.length);
        valuesDictionary.put("TypeCode", typeCode);

        // debit or credit sign
        NSRange debitOrCreditSignRange = new NSRange(
                afterDatesLocation,
                lastWorkedRangeFirst.location - afterDatesLocation);

        // The D/C mark is searched only in the gap between the dates and the amount. An R starts a
        // two-letter reversal mark (RC or RD), so the length is widened to 2.
        NSRange debitOrCreditSignRangeSecond = StringsHelper.rangeOfCharacterFromSet(
                dataFromFirstLineOfTransaction, "CDR",
                debitOrCreditSignRange);
        if (dataFromFirstLineOfTransaction.charAt(debitOrCreditSignRangeSecond.location) == 'R') {
            debitOrCreditSignRangeSecond.length = 2;
        }

        String debitOrCreditSign = dataFromFirstLineOfTransaction.substring(
                debitOrCreditSignRangeSecond.location,
                debitOrCreditSignRangeSecond.location
                        + debitOrCreditSignRangeSecond.length);
        valuesDictionary.put("DebitCredit", debitOrCreditSign);

        // If the mark does not fill the whole gap, the character after it is the funds code. For
        // example, "RCX12,50" gives mark "RC" and funds "X".
        if (debitOrCreditSignRangeSecond.length != debitOrCreditSignRange.length) {
            NSRange fundsCodeRange = new NSRange(
                    debitOrCreditSignRangeSecond.location
                            + debitOrCreditSignRangeSecond.length, 1);

            String fundsCode = dataFromFirstLineOfTransaction.substring(
                    fundsCodeRange.location, fundsCodeRange.location
                            + fundsCodeRange.length);
            valuesDictionary.put("Funds", fundsCode);
        }

        // reference
        NSRange referenceRange = new NSRange(
                dataFromFirstLineOfTransaction.indexOf("//"), 2);

        // The stored reference keeps its leading "//" and runs to the end of the line.
        if (referenceRange.location != -1) {
            referenceRange.length = dataFromFirstLineOfTransaction.length()
                    - referenceRange.location;

            String reference = dataFromFirstLineOfTransaction.substring(
                    referenceRange.location, referenceRange.location
                            + referenceRange.length);
            valuesDictionary.put("Reference", reference);
        }

        // Text after the type code is used only when at least two characters follow it. It ends at
        // the // reference when there is one, e.g. "ABC" in "NTRFABC//XYZ".
        if (lastWorkedRangeSecond.location + lastWorkedRangeSecond.length < dataFromFirstLineOfTransaction
                .length() - 1) {
            NSRange additionalRange = new NSRange(lastWorkedRangeSecond.location
                    + lastWorkedRangeSecond.length,
                    dataFromFirstLineOfTransaction.length()
                            - (lastWorkedRangeSecond.location
                                    + lastWorkedRangeSecond.length - 1) - 1);

            if (referenceRange.location != -1) {
                additionalRange.length = referenceRange.location
                        - additionalRange.location;
            }

            if (additionalRange.length > 0) {
                String additional = dataFromFirstLineOfTransaction.substring(
                        additionalRange.location, additionalRange.location
                                + additionalRange.length);
                valuesDictionary.put("Additional", additional);

                // For an NCHK type code with at least six characters of additional text, those
                // first six characters become the check number.
                if ((valuesDictionary.containsKey("TypeCode"))
                        && (valuesDictionary.get("TypeCode").equals("NCHK"))
                        && (additionalRange.length >= 6)) {
                    NSRange checkNumberRange = new NSRange(
                            additionalRange.location, 6);

                    checkNumber = dataFromFirstLineOfTransaction.substring(
                            checkNumberRange.location, checkNumberRange.location
                                    + checkNumberRange.length);
                    valuesDictionary.put("CheckNumber", checkNumber);
                }

                // The payee is the rest of the additional text from its first space, newline or
                // carriage return onward, trimmed; for example "REF1 SHOP" gives payee "SHOP".
                NSRange newLineInAdditionalOfFirstLineOfTransactionRange = StringsHelper
                        .rangeOfCharacterFromSet(
                                dataFromFirstLineOfTransaction, "    \n\r",
                                additionalRange);

                if (newLineInAdditionalOfFirstLineOfTransactionRange.length > 0) {
                    NSRange payeeNameRange = new NSRange(
                            newLineInAdditionalOfFirstLineOfTransactionRange.location,
                            additionalRange.length
                                    - (newLineInAdditionalOfFirstLineOfTransactionRange.location - additionalRange.location));

                    if (payeeNameRange.length > 0) {
                        payeeName = dataFromFirstLineOfTransaction.substring(
                                payeeNameRange.location, payeeNameRange.location
                                        + payeeNameRange.length);
                        payeeName = payeeName.trim();
                        valuesDictionary.put("Payee", payeeName);
                    }
                }
            }
        }

        // When the :61: line yielded a payee, the :86: text becomes the description; otherwise the
        // :86: text is used as the payee. A missing :86: gives an empty string, so Payee is always
        // set.
        if (valuesDictionary.containsKey("Payee")) {
            valuesDictionary.put("Description",
                    (dataFromSecondLineOfTransaction == null ? "" : dataFromSecondLineOfTransaction));
        } else {
            valuesDictionary.put("Payee",
                    (dataFromSecondLineOfTransaction == null ? "" : dataFromSecondLineOfTransaction));
        }

        storableTransaction.checkbookNumber = valuesDictionary
                .containsKey("CheckNumber") ? valuesDictionary.get("CheckNumber")
                : null;

        storableTransaction.desc = valuesDictionary.containsKey("Description") ? valuesDictionary
                .get("Description") : null;

        storableTransaction.payeeName = valuesDictionary.containsKey("Payee") ? valuesDictionary
                .get("Payee") : null;

        storableTransaction.dateStr = valuesDictionary.get("ValueDate");
        storableTransaction.setDate(DateHelper.dateFromString(storableTransaction.dateStr, "yyMMdd"));

        try {
            // Amounts use ',' as the decimal and '.' as the grouping separator, so "12,50" parses
            // to 12.5. A failed parse is only logged: amountStr already holds the raw text, but
            // the numeric amount is left unset.
            DecimalFormat formatter = new DecimalFormat();
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setDecimalSeparator(',');
            otherSymbols.setGroupingSeparator('.');
            formatter.setDecimalFormatSymbols(otherSymbols);
            formatter.setMaximumFractionDigits(8);

            storableTransaction.amountStr = valuesDictionary.get("Amount");
            storableTransaction.setAmount(formatter.parse(
                    storableTransaction.amountStr).doubleValue());
        } catch (Exception ex) {
            Log.e(TAG, "Exception at fetching amount: " + ex.getMessage());
        }

        if (!parsedPayeeDictionary.containsKey(storableTransaction.payeeName)) {
            parsedPayeeDictionary.put(storableTransaction.payeeName,
                    storableTransaction.payeeName);
            parsedPayeeArray.add(storableTransaction.payeeName);
        }

        String debitCreditFlag = valuesDictionary.get("DebitCredit");

        // Under MT940, D (debit) and RC (reversal of credit) are outflows, so both the number and
        // its text get a minus sign. C and RD keep their sign.
        if (debitCreditFlag.equals("D") || debitCreditFlag.equals("RC")) {
            storableTransaction.setAmount(storableTransaction.getAmount() * -1);

            storableTransaction.amountStr = "-"
                    + storableTransaction.amountStr;
        } else {
            storableTransaction.setAmount(storableTransaction.getAmount());

        }

        // Add Transfer from account code.
        typeCode = valuesDictionary.get("TypeCode");

        if (typeCode.equals("TRA") || typeCode.equals("TRF")) {
            storableTransaction.transferAccountName = valuesDictionary
                    .get("Reference");
        }

        return storableTransaction;
    }

    /**
     * Returns false when parsing or any conversion throws. Accounts converted before the failure
     * stay in parsedAccountsArray, but loadFromSourceData then publishes null instead. Entries
     * whose value is not a map are skipped.
     */
    private boolean startImport() {

        try {
            Map<String, Object> accountsRawData = Parser
                    .parseTextFile(importSourceURL);

            for (String accountName : accountsRawData.keySet()) {
                if (accountsRawData.get(accountName) instanceof Map<?, ?>) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> rawAccountsData = (Map<String, Object>) accountsRawData
                            .get(accountName);
                    FDIAccount acc = convertAccount(rawAccountsData, accountName);
                    parsedAccountsArray.add(acc);
                }
            }

            return true;

        } catch (Exception e) {
            Log.e(TAG, "parseTextFile Exception : " + e.getMessage(), e);
        }

        return false;
    }

    /**
     * The success flag is cleared first and set to the result last, so it reads false during the
     * import and after a failure.
     */
    @Override
    public boolean loadFromSourceData() {

        isThreadDataLoadSuccessfull = false;
        boolean importRetVal = startImport();

        if (importRetVal) {
            // Amounts were parsed with a comma decimal separator, and that separator is reported
            // to the caller; no categories are built from this format.
            transactionsAmountDecimalSeparator = ",";
            setAccountsArray(parsedAccountsArray);
            categoriesArray = null;
            payeesArray = new ArrayList<String>(parsedPayeeArray);

        } else {
            setAccountsArray(null);
            payeesArray = null;
            categoriesArray = null;
        }

        isThreadDataLoadSuccessfull = importRetVal;
        return importRetVal;
    }

    public static List<String> allowedExtensions() {
        return Arrays.asList("txt", "swi");
    }
}
