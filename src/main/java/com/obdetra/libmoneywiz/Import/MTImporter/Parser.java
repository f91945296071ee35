/*
 * Groups the lines of an MT940-style statement file by account. The text is split on each :25:
 * tag, and the rest of that tag's line becomes the account key. Every chunk holding at least one
 * :61: line adds one sequence map (sequence number, balances and transactions) to that account's
 * "Sequences" list. Each transaction pairs a :61: line with the :86: line and the untagged lines
 * that follow it. The returned map, from account key to account map, is what
 * MTImporter.convertAccount reads.
 */
package com.obdetra.libmoneywiz.Import.MTImporter;

import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Parser {
    private static final String TAG = "MTIParser";
    /**
     * kMTTransactions keys a sequence's transaction list and kMTTransactionsSeq the account's list
     * of sequences. The :61: and :86: tag constants double as the keys of each transaction map.
     */
    public static final String kMTTransactions = ":Transactions:";
    public static final String kMTTransactionsSeq = "Sequences";

    public static final String kSequenceNumber = ":28:";
    public static final String kAdditionalAccountIdentification = ":20:";
    public static final String kStartBalanceBeginOfTransactionsSection = ":60F:";
    public static final String kEndBalanceEndOfTransactionsSection = ":62F:";
    public static final String kFirstLineOfTransaction = ":61:";
    public static final String kSecondLineOfTransaction = ":86:";
    public static final String kShortAccountName = ":25:";

    public static Map<String, Object> parseTextFile(String filePath) {

        Map<String, Object> rawImportedData = new HashMap<String, Object>();

        Map<String, Object> tmpHashMap = null;
        List<Map<String, Object>> MTTransactionsSequenceArray = null;

        // Names are tried in order and the first supported one wins. Every Java platform supports
        // UTF-8, so the first attempt normally succeeds, and malformed bytes are replaced rather
        // than rejected.
        String[] encodings = { "UTF8", "ASCII" };

        try {
            byte[] data = StringsHelper.readFileAsByte(filePath);
            String fileContent = null;

            for (int i = 0; i < encodings.length; i++) {

                try {

                    fileContent = new String(data, encodings[i]);
                    break;

                } catch (UnsupportedEncodingException uee) {
                    Log.e(TAG, "unsupported encoding at index: " + i);
                    continue;
                }
            }

            if (fileContent != null) {

                List<String> accountsData = new ArrayList<String>(Arrays
                        .asList(StringsHelper.customSplitFromString(
                                fileContent, kShortAccountName)));

                // When the file does not open with :25:, the first chunk is the text before that
                // tag, and it is dropped.
                if (!fileContent.startsWith(kShortAccountName)) {
                    accountsData.remove(0);
                }

                for (String accountData : accountsData) {

                    // A chunk without any :61: line adds nothing, not even its balances.
                    if (accountData.indexOf(kFirstLineOfTransaction) == -1) {
                        continue;
                    }

                    String accountNumber;
                    List<String> sections = new ArrayList<String>(Arrays
                            .asList(StringsHelper.customSplitFromString(
                                    accountData, "\n")));

                    // The first line of the chunk, which follows the :25: tag, is trimmed to form
                    // the account key.
                    accountNumber = sections.get(0).trim();
                    sections.remove(0);

                    // A repeated account key reuses the earlier map. Its chunk is appended as
                    // another sequence and its :20: line is not read again; for example, two
                    // chunks for "ACC1" give one entry with two sequences.
                    boolean accountWasAddedBeforeToArray = rawImportedData.containsKey(accountNumber);

                    if (!accountWasAddedBeforeToArray) {
                        tmpHashMap = new HashMap<String, Object>();
                        MTTransactionsSequenceArray = new ArrayList<Map<String, Object>>();
                        tmpHashMap.put(kMTTransactionsSeq, MTTransactionsSequenceArray);

                    } else {
                        tmpHashMap = (Map<String, Object>) rawImportedData.get(accountNumber);
                    }

                    Map<String, Object> transactionsDictionary = new HashMap<String, Object>();
                    List<Map<String, Object>> transactionsArray = new ArrayList<Map<String, Object>>();
                    // TransactionDictionary is the :61: entry still waiting for its :86: line.
                    // lastDescribedTransaction is the entry an untagged line may extend; it is
                    // reset on every line, so only an unbroken run of untagged lines continues a
                    // description.
                    Map<String, Object> TransactionDictionary = null;
                    Map<String, Object> lastDescribedTransaction = null;

                    for (String line : sections) {

                        Map<String, Object> describedTransaction = lastDescribedTransaction;
                        lastDescribedTransaction = null;

                        if (line.startsWith(kAdditionalAccountIdentification)
                                && !accountWasAddedBeforeToArray) {

                            tmpHashMap.put(
                                    "AdditionalAccountIdentification",
                                    removeNewlineAndMT94xKey(line,
                                            kAdditionalAccountIdentification));

                        } else if (line.startsWith(kSequenceNumber)) {

                            transactionsDictionary.put(
                                    "SequenceNumber",
                                    removeNewlineAndMT94xKey(line,
                                            kSequenceNumber));

                        } else if (line.startsWith(kStartBalanceBeginOfTransactionsSection)) {

                            transactionsDictionary
                                    .put("StartBalanceBeginOfTransactionsSection",
                                            removeNewlineAndMT94xKey(
                                                    line,
                                                    kStartBalanceBeginOfTransactionsSection));

                        } else if (line.startsWith(kEndBalanceEndOfTransactionsSection)) {

                            transactionsDictionary
                                    .put("EndBalanceEndOfTransactionsSection",
                                            removeNewlineAndMT94xKey(
                                                    line,
                                                    kEndBalanceEndOfTransactionsSection));

                        } else if (line.startsWith(kSecondLineOfTransaction)) {

                            // A :86: line without a pending :61: is dropped. Otherwise it
                            // completes the pending transaction, which is stored here and is no
                            // longer pending.
                            if (TransactionDictionary != null) {

                                TransactionDictionary.put(kSecondLineOfTransaction,
                                        removeNewlineAndMT94xKey(line, kSecondLineOfTransaction));

                                transactionsArray.add(TransactionDictionary);
                                lastDescribedTransaction = TransactionDictionary;
                                TransactionDictionary = null;
                            }

                        } else if (line.startsWith(kFirstLineOfTransaction)) {

                            // A new :61: while one is still pending means the earlier one had no
                            // :86:, so it is stored without a description.
                            if (TransactionDictionary != null) {
                                transactionsArray.add(TransactionDictionary);
                            }

                            TransactionDictionary = new HashMap<String, Object>();

                            (TransactionDictionary).put(kFirstLineOfTransaction,
                                    removeNewlineAndMT94xKey(line, kFirstLineOfTransaction));
                        } else if (describedTransaction != null && !line.startsWith(":")) {

                            // Lines without a tag continue the preceding ":86:" description.
                            describedTransaction.put(kSecondLineOfTransaction,
                                    describedTransaction.get(kSecondLineOfTransaction)
                                            + line.replace("\r", ""));
                            // The entry is already in transactionsArray, so its map is changed in
                            // place. Parts are joined with no separator: "ABC" followed by "DEF"
                            // gives "ABCDEF".
                            lastDescribedTransaction = describedTransaction;
                        }
                    }

                    // A final :61: that has no :86: is still kept.
                    if (TransactionDictionary != null) {
                        transactionsArray.add(TransactionDictionary);
                    }

                    transactionsDictionary.put(kMTTransactions, transactionsArray);

                    if (tmpHashMap.containsKey(kMTTransactionsSeq)
                            && (tmpHashMap.get(kMTTransactionsSeq) instanceof List<?>)) {
                        @SuppressWarnings("unchecked")
                        List<Map<String, Object>> arr = (List<Map<String, Object>>) tmpHashMap.get(kMTTransactionsSeq);
                        arr.add(transactionsDictionary);
                    }

                    // Later chunks for the same key changed the stored map in place, so it is
                    // added only once.
                    if (!accountWasAddedBeforeToArray)
                        rawImportedData.put(accountNumber, tmpHashMap);
                }

            }
        } catch (IOException e) {
            // Only a read failure is caught here, and it returns an empty map; other exceptions
            // reach the caller.
            Log.e(TAG, "readFileAsByte error: " + e.getMessage());
        }

        return rawImportedData;
    }

    /**
     * Strips the tag prefix and trims, which also removes the trailing \r of CRLF lines.
     */
    private static String removeNewlineAndMT94xKey(String s, String key) {
        return s.substring(key.length()).trim();
    }
}
