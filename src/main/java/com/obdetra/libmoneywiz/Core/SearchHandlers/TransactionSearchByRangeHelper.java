/*
 * Filters scheduled transactions or transactions by amount, matching each one's absolute amount in
 * whole cents against a range around a number read from a search string. Both methods trim the
 * string, drop its first character, strip number formatting and parse the rest. The scheduled
 * version also handles an empty amount and the localized LBL_NA label. Results keep the input
 * order.
 */
package com.obdetra.libmoneywiz.Core.SearchHandlers;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

import java.util.ArrayList;
import java.util.List;

public class TransactionSearchByRangeHelper {

    /**
     * The trimmed search string must have at least one character, since substring(1) throws on an
     * empty string.
     */
    public static List<ScheduledTransactionHandler> searchScheduledTransactions(List<ScheduledTransactionHandler> allObjects, String searchString) {
        List<ScheduledTransactionHandler> results = new ArrayList<>();
        searchString = searchString.trim();
        // The first character is skipped, so the number is read only from the text after it.
        String amountString = NumberFormatHelper.stripNumberFormatFromString(searchString.substring(1));

        double searchNumber = 0;
        boolean isInvalidNumber = false;
        try {
            searchNumber = NumberHelper.parseDouble(amountString);
        } catch (Exception e) {
            Log.e("TransactionSearchHelper", "ParseException: " + e.getMessage());
            // An empty amount or the LBL_NA label is not treated as invalid; any other text that
            // fails to parse blocks every range match below.
            if(!amountString.equals("") && !amountString.equalsIgnoreCase(AppDelegate.getContext().getResources().getString(R.string.LBL_NA)))
                isInvalidNumber = true;
        }
        // Match amounts (in cents) within 5% of the searched value
        searchNumber = searchNumber * 100;
        double percent = (searchNumber / 100) * 5;

        // Example: if the text parses to 10, searchNumber becomes 1000 and percent 50, giving min
        // 950 and max 1050, so -9.80 (980 cents) matches and 10.60 (1060) does not.
        int min = (int)(searchNumber-percent);
        int max = (int)(searchNumber+percent);
        for (int i = 0; i < allObjects.size(); i++) {
            ScheduledTransactionHandler object = allObjects.get(i);

            // With no amount typed, zero-amount entries are skipped, though other entries still
            // reach the range check.
            if(Math.abs(object.getAmount()) <= 0.00001 && amountString.equals(""))
                continue;

            // Typing the LBL_NA label adds every zero-amount entry at once, without the range
            // check.
            if (amountString.equalsIgnoreCase(AppDelegate.getContext().getResources().getString(R.string.LBL_NA)) && Math.abs(object.getAmount()) <= 0.00001 ){
                results.add(object);
                continue;
            }

            // The cast truncates toward zero, so 9.999 becomes 999 cents before the absolute value
            // is compared.
            int integerAmount = (int)(object.getAmount() * 100);
            if (Math.abs(integerAmount) >= min && Math.abs(integerAmount) <= max && !isInvalidNumber) {
                    results.add(object);
            }
        }

        return results;
    }

    /**
     * Same range matching without the empty-amount and LBL_NA handling, so a failed parse leaves
     * searchNumber at 0 and the range at 0..0.
     */
    public static List<Transaction> searchTransactions(List<Transaction> allObjects, String searchString) {
        List<Transaction> results = new ArrayList<Transaction>();
        searchString = searchString.trim();
        String amountString = NumberFormatHelper.stripNumberFormatFromString(searchString.substring(1));

        double searchNumber = 0;
        try {
            searchNumber = NumberHelper.parseDouble(amountString);
        } catch (Exception e) {
            Log.e("TransactionSearchHelper", "ParseException: " + e.getMessage());
        }
        // Match amounts (in cents) within 5% of the searched value
        searchNumber = searchNumber * 100;
        double percent = (searchNumber / 100) * 5;

        int min = (int)(searchNumber-percent);
        int max = (int)(searchNumber+percent);

        for (int i = 0; i < allObjects.size(); i++) {
            Transaction object = allObjects.get(i);
            int integerAmount = (int)(object.getAmount() * 100);
            if (Math.abs(integerAmount) >= min && Math.abs(integerAmount) <= max) {
                    results.add(object);
            }
        }

        return results;
    }
}
