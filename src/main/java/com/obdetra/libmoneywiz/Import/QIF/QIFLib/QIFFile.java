/*
 * Turns a QIF file on disk into in-memory accounts, transactions, categories and payees held in
 * public fields. initWithURL drives the whole run: decodeQIFAtURL picks a text encoding, and for
 * ".qif" paths the line breaks become the ":&&:" separator. extractAccountsFromQIF then fills
 * accounts, and extractCategories reads the "!Type:Cat" section and appends bracketed account
 * names, so accounts must already be set. After that, extractTransactionsCategoriesAndPayees
 * builds the sorted category, type and payee lists. Last, extractTransferAccounts adds placeholder
 * accounts for transfer targets and removes the mirrored copy of each transfer pair.
 */
package com.obdetra.libmoneywiz.Import.QIF.QIFLib;

import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Results are written into this instance's fields, and initWithURL returns the same instance, or
 * null when parsing is abandoned.
 */
public class QIFFile {

    /**
     * Path given to initWithURL; it is read as a file and its last four characters decide whether
     * the QIF text is normalized and split into accounts.
     */
    public String url;

    /**
     * Filled by extractAccountsFromQIF, then replaced in extractTransferAccounts by a new list
     * with placeholder accounts first.
     */
    public ArrayList<QIFAccount> accounts;
    public ArrayList<String> categories;
    /**
     * Sorted, with one entry per occurrence rather than per distinct name, so a name used by three
     * transactions appears three times.
     */
    public ArrayList<String> transactionsCategories;
    /**
     * Trimmed, distinct and sorted payee names.
     */
    public ArrayList<String> transactionsPayees;
    /**
     * Parallel to transactionsCategories: index i holds 2 for income or 1 for expense for the name
     * at index i.
     */
    public ArrayList<Integer> transactionsCategoriesTypes;

    /**
     * Stands in for a line break once .qif text is normalized; headers and records are split on
     * it.
     */
    private static final String kSeparator = ":&&:";


    /**
     * Matches what String.indexOf returns when there is no match.
     */
    private static final int NSNotFound = -1;


    /**
     * Tries each encoding in order and returns the first decoding that has no U+FFFD replacement
     * character and whose re-encoding has the same byte count as the file. Otherwise it returns
     * the last same-length decoding that does contain replacement characters. Failing both, it
     * returns the first decoding that contains a common QIF keyword, or null.
     */
    public String decodeQIFAtURL(String url) {
        // Order decides priority: when several encodings decode cleanly, the earliest in this
        // array wins.
        String[] encodings = new String[]{"UTF8", "ASCII", "UTF-16", "Cp1252", "UTF16"};
        String readFile = null;

        byte[] bytesCheck = null;
        try {
            bytesCheck = StringsHelper.readFileAsByte(url);
        } catch (Exception e) {
            Log.e("decodeQIFAtURL", "cannot get byte array from file... everything will crash");
        }
        String tempFile = null;
        for(int i = 0; i < encodings.length; i++)
        {
            try {
                tempFile = new String(bytesCheck,encodings[i]);

            } catch (UnsupportedEncodingException e) {
                Log.e("decodeQIFAtURL", "unsupported encoding at index: " + i);
            }
            if(tempFile != null)
            {

                Boolean decodingNotValid = false;
                // Starts at -1 so a failed re-encode can never equal the file's byte count.
                int readFileLength = -1;

                for(int g = 0; g < tempFile.length(); g++)
                {
                    // 65533 is U+FFFD, which the decoder inserts for byte sequences that are
                    // invalid in the charset.
                    if(tempFile.charAt(g) == 65533 || (""+tempFile.charAt(g)).equals("\ufffd"))
                    {
                        // the decoding produced a replacement character
                        decodingNotValid = true;
                        break;
                    }
                }
                try {
                    // Round-trip test: a lossless decode of a 120-byte file re-encodes to 120
                    // bytes, while a lossy one usually changes the count.
                    readFileLength = tempFile.getBytes(encodings[i]).length;
                } catch (UnsupportedEncodingException e) {
                    Log.e("decodeQIFAtURL", "unsupported encoding at index: " + i);
                }
                if(readFileLength == bytesCheck.length && decodingNotValid == false )
                {
                    return tempFile;
                }
                else
                {
                    // Later encodings overwrite readFile, so among same-length decodings with
                    // replacement characters the last one tried is kept.
                    if(readFileLength == bytesCheck.length)
                    {
                        // same byte count but with replacement characters: keep as a fallback
                        readFile = tempFile;
                    }
                    else
                    {
                        tempFile = null;
                    }
                }
            }
        }

        if(readFile != null)
        {
            return readFile;
        }

        if(tempFile == null)
        {
            // last resort: accept the first decoding that contains a common QIF keyword
            String[] components = new String[]{"Account", "Type", "Bank", "Cash", "Invoice", "Tipo", "Banco"};
            for(int i = 0; i < encodings.length; i++)
            {
                try {
                    tempFile = new String(bytesCheck,encodings[i]);
                } catch (UnsupportedEncodingException e) {
                    Log.e("decodeQIFAtURL", "unsupported encoding at index: " + i);
                }
                if(tempFile != null)
                {
                    for(String component : components)
                    {
                        // Both sides are lowercased, so "!type:Bank" matches "Type" as well as
                        // "Bank".
                        int loc_NSTemp = tempFile.toLowerCase().indexOf(component.toLowerCase());
                        if(loc_NSTemp != NSNotFound)
                        {
                            return tempFile;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Expects text whose line breaks are already ":&&:". It cuts out the AutoSwitch block, splits
     * the rest into account chunks and divides each chunk at its first "!Type" into a header (N
     * name, T type, B balance) and the transaction records that follow.
     */
    public ArrayList<QIFAccount> extractAccountsFromQIF(String qifFile, String fileName) {
        String uncoverString = qifFile;

        // The span from one AutoSwitch marker to the other is cut from the copy that gets split,
        // so it is not read as an account.
        int location0 = qifFile.indexOf("!Option:AutoSwitch");
        int location1 = qifFile.indexOf("!Clear:AutoSwitch");

        String autoSwitchOption = "";
        if(location0 != NSNotFound && location1 != NSNotFound && location0 < location1)
        {
            autoSwitchOption = qifFile.substring(location0, location0 + (location1 - location0 + 1));
            if(autoSwitchOption != null)
            {
                uncoverString = qifFile.replace(autoSwitchOption, "");
            }
        }
        // Covers files where "!Clear:AutoSwitch" comes before "!Option:AutoSwitch"; this branch
        // has no ordering check.
        if(autoSwitchOption.length() == 0)
        {
            int loc_0_extract = qifFile.indexOf("!Clear:AutoSwitch");
            int loc_1_extract = qifFile.indexOf("!Option:AutoSwitch");

            if(loc_0_extract != NSNotFound && loc_1_extract != NSNotFound)
            {
                autoSwitchOption = qifFile.substring(loc_0_extract, loc_0_extract + (loc_1_extract - loc_0_extract + 1));
                if(autoSwitchOption != null)
                {
                    uncoverString = qifFile.replace(autoSwitchOption, "");
                }
            }
        }

        ArrayList<QIFAccount> obdeTraAccounts = new ArrayList<QIFAccount>(20);

        // Declared outside the loop, so an account header that lacks an N, T or B field keeps the
        // previous account's value.
        String accountName = "";
        String accountType = "";
        String accountBalance = "";
        String[] accounts = StringsHelper.customSplitFromString(uncoverString, "!Account");
        // When the split yields one piece, that piece is parsed; otherwise the first piece, which
        // precedes the first marker, is skipped.
        int fromIndex = accounts.length == 1 ? 0 : 1;
        for (int i = fromIndex; i < accounts.length; i++) {
            String account = accounts[i];

            int typeLocation = account.indexOf("!Type");
            // A chunk with no "!Type" gets a synthetic credit-card header named after the file
            // plus its own "!Type:CCard" line, so the whole chunk is then read as CCard
            // transactions.
            if (typeLocation == NSNotFound) {
                // no type section: prepend a default credit card header named after the file
                account = kSeparator + "N" + fileName + kSeparator + "D" + kSeparator + "X" + kSeparator + "TCCard" + kSeparator + "^" + kSeparator + "!Type:CCard" + kSeparator + account;
                typeLocation = account.indexOf("!Type");
            } else if (typeLocation == 0) {
                // A chunk that starts with "!Type" has no header of its own, so the synthetic
                // header is placed in front of it and the existing type line is kept.
                account = kSeparator + "N" + fileName + kSeparator + "D" + kSeparator + "X" + kSeparator + "TCCard" + kSeparator + "^" + kSeparator + account;
                typeLocation = account.indexOf("!Type");
            }
            // The transaction part starts at "!Type", so the type line sits inside the first
            // record piece passed to extractTransactions.
            String accountHeader = account.substring(0, typeLocation);
            String accountTransactions = account.substring(typeLocation);

            String[] options = StringsHelper.customSplitFromString(accountHeader, kSeparator);
            // Starts at 1 because piece 0 is the text before the first separator, which is empty
            // for the synthetic header.
            for (int j = 1; j < options.length; j++) {
                String value = options[j];
                if (!value.equals("")) {
                    String tag = value.substring(0, 1);
                    if (tag.equals("N")) {
                        accountName = value.substring(1);
                    } else if (tag.equals("T")) {
                        accountType = value.substring(1);
                    } else if (tag.equals("B")) {
                        // CCard balances are negated by turning every "B" into "-", so "B125.00"
                        // becomes "-125.00"; this relies on T appearing before B in the header.
                        // The regex then keeps only digits, ",", ".", "+" and "-", so "-1,250.00
                        // USD" becomes "-1,250.00".
                        accountBalance = accountType.equals("CCard") ? value.replace("B", "-") : value.substring(1);
                        accountBalance = accountBalance.replaceAll("[^\\d,.+-]", "");
                    }
                }
            }

            QIFAccount obdeTraAccount = new QIFAccount(accountName, accountType, accountBalance);
            // The account name is passed so that transfers naming this same account can be
            // dropped.
            obdeTraAccount.transactions = extractTransactions(accountTransactions, accountType, obdeTraAccount.acctName);
            obdeTraAccounts.add(obdeTraAccount);
        }

        return obdeTraAccounts;
    }

    /**
     * Takes one name per "^"-terminated record from its N field; a record without N repeats the
     * previous name, starting from " ". When extractAccounts is 1, each name in the accounts field
     * is appended as "[name]", for example "[Checking]".
     */
    public ArrayList<String> extractCategories(String categoriesString, int extractAccounts) {
        ArrayList<String> categories = new ArrayList<String>(20);

        String[] categoryArray = StringsHelper.customSplitFromString(categoriesString, "\\^");
        String category = " ";
        // Stops before the last piece, the text after the final "^".
        for (int i = 0; i < categoryArray.length - 1; i++) {
            String[] options = StringsHelper.customSplitFromString(categoryArray[i], kSeparator);
            // Skips the first piece, which in the first record is the "!Type:Cat" line, and also
            // the last piece.
            for (int j = 1; j < options.length - 1; j++) {
                String value = options[j];
                if (value.length() != 0 && value.substring(0, 1).equals("N")) {
                    category = value.substring(1);
                }
            }
            categories.add(category);
        }

        if (extractAccounts == 1) {
            for (int i = 0; i < accounts.size(); i++) {
                categories.add("[" + accounts.get(i).acctName + "]");
            }
        }
        return categories;
    }

    /**
     * Each "^"-terminated piece becomes a QIFTransaction. A piece whose parse throws is logged and
     * replaced by a no-argument instance, which is kept only if it is not blank. Transfers to the
     * owning account itself are dropped.
     */
    public ArrayList<QIFTransaction> extractTransactions(String transactionsString, String cardType, String accountName) {
        String[] transactions = StringsHelper.customSplitFromString(transactionsString, "\\^");
        ArrayList<QIFTransaction> obdeTraTransactions = new ArrayList<QIFTransaction>(10);
        QIFTransaction qifTransaction = null;
        for (int i = 0; i < transactions.length - 1; i++) {
            try {
                qifTransaction = new QIFTransaction(transactions[i], cardType, accountName);
            } catch (Exception e) {
                Log.e("QIFFile", "error extracting transaction #" + i + "; e: " + e.getMessage(), e);
                qifTransaction = new QIFTransaction();
            }

            if (qifTransaction.isBlankTransaction() == false) {
                if (qifTransaction.transferAccountName == null ||
                        qifTransaction.transferAccountName.equals(accountName) == false) {
                    obdeTraTransactions.add(qifTransaction);
                }
            }
        }

        return obdeTraTransactions;
    }

    /**
     * Requires accounts to be set. The type map is keyed by name, so the last classification seen
     * for a name applies to every occurrence of it in the sorted list.
     */
    public void extractTransactionsCategoriesAndPayees() {

        HashMap<String, QIFTransaction> dict = new HashMap<String, QIFTransaction>();
        HashMap<String, Integer> transactionCategories = new HashMap<String, Integer>();
        ArrayList<String> categoryNames = new ArrayList<String>();
        ArrayList<String> payees = new ArrayList<String>();


        for (QIFAccount acct : accounts) {
            for (QIFTransaction transac : acct.transactions) {
                if (transac.category != null && transac.category.trim().length() > 0)
                {
                    categoryNames.add(transac.category);
                    dict.put(transac.category, transac);

                    // Expense when the raw total starts with "-", so "-0.00" is typed 1 even
                    // though it parses to zero.
                    Boolean isExpense = transac.total.length() > 0 ? transac.total.substring(0, 1).equals("-") : false;

                    String totalFormatHelper = NumberFormatHelper.stripNumberFormatFromString(transac.total.trim());
                    // A trailing separator is dropped before parsing: "12." becomes "12".
                    if(totalFormatHelper.endsWith(".") || totalFormatHelper.endsWith(",")) {
                        totalFormatHelper = totalFormatHelper.substring(0,totalFormatHelper.length() - 1);
                    }
                    Double amount = 0.0;
                    try {
                        amount = NumberHelper.parseDouble(totalFormatHelper);
                        // A null parse result and a thrown error both leave the amount at 0.0,
                        // which is typed as income unless the total starts with "-".
                        if (amount == null)
                        {
                            amount = 0.0;
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("QIFFile","extractTransactionsCategoriesAndPayees; number format error: " + e.getMessage(),e);
                    }

                    // 2: income, 1: expense
                    transactionCategories.put(transac.category, (!isExpense &&  amount.doubleValue() >= 0.0) ? 2 : 1);
                }

                if (transac.splits != null) {
                    for (QIFTransactionSplit splittr : transac.splits) {
                        if (splittr != null && splittr.category != null) {
                            //making sure that we're not adding the transferAccounts as categories
                            String splitCategory = splittr.category.trim();
                            // Bracketed names such as "[Savings]" are transfer targets and are
                            // skipped; anything of two characters or fewer, even "[]", is kept.
                            if (splitCategory.length() > 0 && (splitCategory.length() <= 2 || !( splitCategory.substring(0,1).equals("[") && splitCategory.substring(splitCategory.length() - 1).equals("]")))) {
                                categoryNames.add(splittr.category);
                                dict.put(splittr.category,transac);
                                // This writes "0" into the split object itself, not just into a
                                // local copy.
                                if(splittr.amount == null) {
                                    splittr.amount = "0";   //to prevent a null pointer exception
                                }
                                String split_tr_amount = NumberFormatHelper.stripNumberFormatFromString(splittr.amount.trim());
                                if(split_tr_amount.endsWith(".") || split_tr_amount.endsWith(",")) {
                                    split_tr_amount = split_tr_amount.substring(0, split_tr_amount.length() - 1);
                                }

                                double number;
                                try {
                                    number = NumberHelper.parseDouble(split_tr_amount);
                                }
                                catch (Exception e)
                                {
                                    Log.e("QIFFile","extractTransactionsCategoriesAndPayees; number format error: " + e.getMessage(),e);
                                    number = 0.0;
                                }

                                // A split's type depends only on the sign of its own amount: 0 or
                                // more gives 2, below 0 gives 1.
                                transactionCategories.put(splittr.category , number >= 0.0 ? 2 : 1);
                            }
                        }
                    }
                }

                if (transac.payee != null && transac.payee.trim().length() > 0) {
                    // Values are trimmed before the duplicate check, so "Shop " and "Shop" count
                    // as one payee.
                    if (payees.contains(transac.payee.trim()) == false) {
                        payees.add(transac.payee.trim());
                    }
                }
            }
        }

        this.transactionsCategories = categoryNames;
        Collections.sort(this.transactionsCategories, StringsHelper.comparator);

        // Built after sorting, so types.get(i) describes transactionsCategories.get(i); every
        // sorted name was put into the map, so each lookup finds a value.
        ArrayList<Integer> types = new ArrayList<Integer>(categoryNames.size());
        for(int i = 0; i < this.transactionsCategories.size(); i++)
        {
            types.add(transactionCategories.get(this.transactionsCategories.get(i)));
        }

        this.transactionsCategoriesTypes = types;

        this.transactionsPayees = payees;
        Collections.sort(this.transactionsPayees, StringsHelper.comparator);
    }

    /**
     * Gathers transfer targets that name no existing account, from transferAccountName and from
     * bracketed split categories, and prepends a placeholder account for each. It then removes one
     * side of each mirrored transfer pair.
     */
    public void extractTransferAccounts()
    {
        ArrayList<String> accountsToAdd = new ArrayList<String>();
        // Holds only the names present before placeholders are added, so a target is added at most
        // once and never duplicates a parsed account.
        ArrayList<String> accountsAvailable = new ArrayList<String>(accounts.size());
        for (QIFAccount account : accounts)
        {
            accountsAvailable.add(account.acctName);
        }

        for (QIFAccount account : accounts)
        {
            for (QIFTransaction transaction : account.transactions)
            {
                if(transaction.transferAccountName != null &&
                        accountsToAdd.contains(transaction.transferAccountName) == false &&
                        accountsAvailable.contains(transaction.transferAccountName) == false)
                {
                    accountsToAdd.add(transaction.transferAccountName);
                }

                if (transaction.splits != null)
                {
                    for (QIFTransactionSplit transactionSplit : transaction.splits)
                    {
                        if(transactionSplit != null && transactionSplit.category != null)
                        {
                            String splitCategory = transactionSplit.category.trim();
                            if(splitCategory.length() > 2 &&
                                    splitCategory.substring(0,1).equals("[") &&
                                    splitCategory.substring(splitCategory.length() -1).equals("]"))
                            {
                                // Strips the brackets: "[Savings]" gives "Savings".
                                String transferAccountName = splitCategory.substring(1, splitCategory.length() - 1);
                                if(transferAccountName != null && accountsToAdd.contains(transferAccountName) == false &&
                                        accountsAvailable.contains(transferAccountName) == false)
                                {
                                    accountsToAdd.add(transferAccountName);
                                }
                            }
                        }
                    }
                }
            }
        }

        ArrayList<QIFAccount> qifAccounts = new ArrayList<QIFAccount>();
        for(String accountName : accountsToAdd) {
            // Placeholders carry a name only, with null type and balance.
            qifAccounts.add(new QIFAccount(accountName,null, null ));
        }
        // Placeholders come first, followed by the parsed accounts in their original order.
        qifAccounts.addAll(this.accounts);

        this.accounts = qifAccounts;

        HashMap<String,QIFAccount> accountDictionary = new HashMap<String, QIFAccount>(this.accounts.size());
        for (QIFAccount account : this.accounts)
        {
            accountDictionary.put(account.acctName, account);
        }

        // Parallel lists: index k holds a transfer and the account that owns it; removing j from
        // both keeps them aligned.
        ArrayList<QIFTransaction> transactions = new ArrayList<QIFTransaction>(100);
        ArrayList<QIFAccount> mappingForAccounts = new ArrayList<QIFAccount>(100);
        for(QIFAccount qifAccount : this.accounts)
        {
            for(QIFTransaction transaction : qifAccount.transactions)
            {
                if(transaction.transferAccountName != null && transaction.transferAccountName.length() > 0)
                {
                    transactions.add(transaction);
                    mappingForAccounts.add(qifAccount);
                }
            }
        }

        // drop the mirrored half of transfers recorded in both accounts
        for(int i = 0; i < transactions.size(); i++) {
            QIFTransaction transaction = transactions.get(i);

            for (int  j = i + 1; j < transactions.size(); j++) {
                QIFTransaction t = transactions.get(j);
                // A pair is treated as mirrored when the dates match, each side names the other's
                // account, and the totals sum to within 0.000001 of 0. For example, 50.00 and -50.00 sum to
                // 0.
                if (transaction.date.equals(t.date)) {
                    QIFAccount accA = mappingForAccounts.get(i);
                    QIFAccount accB = mappingForAccounts.get(j);

                    if (transaction.transferAccountName.equals(accB.acctName) &&
                            t.transferAccountName.equals(accA.acctName)) {
                        // A total that parses to null on either side leaves the pair in place.
                        Double transactionTotal = NumberHelper.parseDouble(transaction.total);
                        Double tTotal = NumberHelper.parseDouble(t.total);

                        if (transactionTotal != null && tTotal != null) {
                            double totalSum = transactionTotal + tTotal;
                            if (Math.abs(totalSum) < 0.000001) {
                                // The second occurrence is removed from its account and from the
                                // local lists, and matching for entry i stops at the first hit.
                                accB.transactions.remove(t);
                                transactions.remove(j);
                                mappingForAccounts.remove(j);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the path, decodes the file and, for ".qif" paths, normalizes and splits it into
     * accounts, using the file name without its last four characters as the default account name
     * ("Visa.qif" gives "Visa"). It then extracts categories, payees and transfer accounts, and
     * returns this, or null when decoding or parsing gives up.
     */
    public QIFFile initWithURL(String url, Integer simulateiOSBugs) {
        this.url = url;

        File file = new File(url);
        String fileName = file.getName();

        String readFile = decodeQIFAtURL(url);


        // The extension test lowercases the last four characters, so ".QIF" also matches.
        if(url.substring(url.length() - 4).toLowerCase(Locale.getDefault()).equals(".qif"))
        {
            // Every "\n" first becomes "\r", then "\r\r" collapses to one, so "A\r\nB" becomes
            // "A\r\rB" and then "A\rB".
            String qifFileString = readFile.replace("\n","\r").replace("\r\r","\r");
            String[] qifLines = StringsHelper.customSplitFromString(qifFileString, "\r");

            ArrayList<String> linesToKeep = new ArrayList<String>();
            for(int i = 0; i < qifLines.length; i++)
            {
                String line = qifLines[i];

                line = line.trim();
                if(line.length() < 1 || line.substring(0,1).equals("\\^") == false)
                {
                    continue;
                }

                if(line.length() == 4)
                {
                    linesToKeep.add(line);
                }
                else if(line.length() != 1)
                {
                    linesToKeep.removeAll(linesToKeep);
                    return null;
                }
            }

            for(String lineToKeep : linesToKeep)
            {
                qifFileString = qifFileString.replace(lineToKeep, "\\^");
            }

            linesToKeep.removeAll(linesToKeep);

            // Every remaining line break becomes the separator that extractAccountsFromQIF and
            // extractCategories split on.
            readFile = qifFileString.replace("\r",":&&:");
            this.accounts = extractAccountsFromQIF(readFile, fileName.substring(0,fileName.length() - 4));
            if(this.accounts.size() == 1 && this.accounts.get(0) == null)
            {
                return null;
            }

        }

        // The category section runs from "!Type:Cat" to the next "!Account" after it, or to the
        // end of the text. With location 100 and the next "!Account" at 400, the expression below
        // reduces to substring(100, 400).
        int location = readFile.indexOf("!Type:Cat");
        if (location != NSNotFound) {
            String substring;
            int accountOffset = readFile.indexOf("!Account", location);
            if (accountOffset > location + (readFile.length() - location)) {
                accountOffset = NSNotFound;
            }

            if (accountOffset != NSNotFound) {
                substring = readFile.substring(location, accountOffset - location + (location));
            } else {
                substring = readFile.substring(location,location + (readFile.length() - location));
            }

            // Passing 1 appends each parsed account as "[name]", so this must run after accounts
            // is filled.
            categories = extractCategories(substring, 1);

        } else {
            categories = new ArrayList<String>(1);
            Log.e("QIFFile", "qif_test: No categories!");
        }

        // Each later step is guarded on its own: when one throws it is logged, the fields it
        // assigns at its end keep their earlier values, and the next step still runs.
        try {
            extractTransactionsCategoriesAndPayees();
        } catch (Exception e) {
            Log.e("QIFFile", "an error occured while trying to extract the categories and payees: " + e.getMessage(), e);
        }
        try {
            extractTransferAccounts();
        } catch (Exception e) {
            Log.e("QIFFile", "an error occured while trying to extract the accounts: " + e.getMessage(), e);
        }

        return this;
    }
}
