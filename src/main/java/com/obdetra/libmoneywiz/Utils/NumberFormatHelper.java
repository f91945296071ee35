/*
 * Converts between amounts and the text shown for them, using the device's default locale for
 * display and input and a fixed US-style form for sync. Most display methods go through
 * `stringFromCurrencyNumber`, which asks `CurrenciesHelper` how many fraction digits a currency
 * code uses and formats to exactly that many. Every formatter factory returns a new
 * `DecimalFormat`, so a caller can change one without affecting any other. The decimal and
 * grouping separators are cached in two static fields on first use and keep their values until
 * `invalidateLocaleFormatters` clears them.
 */
package com.obdetra.libmoneywiz.Utils;

import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.widget.EditText;

import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class NumberFormatHelper {
    public NumberFormatHelper() {
    }

    /**
     * Parses the field's current text and rewrites it with two fraction digits. Input style 1 uses
     * `formatNumber` with at least 2 and at most 4 digits; any other style uses exactly 2. An
     * empty field makes `parseDouble` return null, formatting null then throws, and the catch
     * leaves the field unchanged.
     */
    public static void applyFormattingForExistingAmount(EditText textView) {
        try {
            Double amount = NumberHelper.parseDouble(stripNumberFormatFromString(textView.getText().toString()));
            String amountFormated = "";
            if (ObdeTraManager.sharedManager().amountTextFieldInputStyle() == 1) {
                amountFormated = formatNumber(amount, 2, false);
            } else {
                amountFormated = stringFromCurrencyNumber(amount, 2);
            }
            // Writing only when the text differs avoids a `setText` call when the value is already
            // formatted.
            if (!textView.getText().toString().equals(amountFormated)) {
                textView.setText(amountFormated);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Default-locale number formatter with up to 4 fraction digits and no separator for whole
     * values. A new instance is built on each call.
     */
    public static DecimalFormat currencyNumberFormatter() {
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        df.setMaximumFractionDigits(4);
        df.setDecimalSeparatorAlwaysShown(false);
        return df;
    }

    /**
     * Configured the same as `currencyNumberFormatter`. The currency-digit methods below change
     * its minimum and maximum digits on their own instance.
     */
    public static DecimalFormat currencyNumberFormatter2() {
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        df.setMaximumFractionDigits(4);
        df.setDecimalSeparatorAlwaysShown(false);
        return df;
    }

    /**
     * Configured the same as `currencyNumberFormatter`.
     */
    public static DecimalFormat currencyNumberFormatterAbs() {
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        df.setMaximumFractionDigits(4);
        df.setDecimalSeparatorAlwaysShown(false);
        return df;
    }

    /**
     * Returns null when nothing can be parsed. `DecimalFormat.parse` reads a leading number and
     * ignores any trailing text, so "12abc" gives 12.
     */
    public static Number currencyNumberFromString(String string) {

        DecimalFormat formatter = currencyNumberFormatter();
        string = stripNumberFormatFromString(string);
        Number number = null;
        try {

            number = formatter.parse(string);
        } catch (Exception e) {

        }

        // Fallback for a leading "-" the formatter would not accept: the rest is parsed and then
        // negated, so "-5" becomes -5.0.
        if (number == null && string.length() >= 2 && string.substring(0, 1).equals("-")) {
            try {
                number = formatter.parse(string.substring(1));
            } catch (Exception e) {

            }
            if (number != null) {
                number = number.doubleValue() * -1;
            }
        }

        return number;
    }

    /**
     * Builds a locale currency formatter, fixes its fraction digits to the currency's count, and
     * replaces its symbol with the sign looked up for the code.
     */
    public static String formatAmountTest(Double amount, String currency) {
        String symbol = ObdeTraManager.sharedManager().getSignFromCurrencyCode(currency);
        int currencyNumberOfDigits = CurrenciesHelper.fractionDigitsCountForCurrencyCode(currency);

        NumberFormat currencyFormater = NumberFormat.getCurrencyInstance(java.util.Locale.getDefault());
        currencyFormater.setMinimumFractionDigits(currencyNumberOfDigits);
        currencyFormater.setMaximumFractionDigits(currencyNumberOfDigits);

        DecimalFormat fmt = (DecimalFormat)currencyFormater;
        DecimalFormatSymbols fmts = fmt.getDecimalFormatSymbols();
        fmts.setCurrencySymbol(symbol);
        fmt.setDecimalFormatSymbols(fmts);

        return currencyFormater.format(amount);
    }

    /**
     * Returns "" for a null amount.
     */
    public static String formatAmountWithCurrency(String amount, String currency) {
        if (amount == null)
            return "";

        String sign = ObdeTraManager.sharedManager().getSignFromCurrencyCode(currency);
        // Signs longer than this are placed after the amount, separated by a space
        int withSpace = 1;
        String result;

        // A sign of at most one character goes in front of the digits, after any "-" or "+". For
        // example "-12.50" with "$" becomes "-$12.50". `String.replace` replaces every occurrence
        // of the sign character, not just the first.
        if( null == sign || sign.length() <= withSpace )
        {

            if( amount.contains( "-" ) )
            {
                result = amount.replace( "-",  String.format(java.util.Locale.getDefault(), "-%s", sign) );
            }
            else if( amount.contains( "+" ) )
            {
                result = amount.replace( "+",  String.format(java.util.Locale.getDefault(),"+%s", sign) );
            }
            else
            {

                result = String.format(java.util.Locale.getDefault(), "%s%s", sign, amount);
            }
        }
        else
        {
            // A longer sign, for example "abc", gives "12.50 abc".
            result = String.format(java.util.Locale.getDefault(), "%s %s", amount, sign);
        }

        return result;
    }

    /**
     * For currency code "AED", an extra first character is prepended and squeezed by `ScaleXSpan`
     * to 0.001 of its width, so it takes up almost no space. Other codes get the plain result
     * wrapped in a `SpannableString`.
     */
    public static SpannableString formatAmountWithCurrencyFixForAED(String amount, String currency) {
        String amountWithCurrency = formatAmountWithCurrency(amount, currency);
        amountWithCurrency = currency.equals("AED") ? String.format("I%s", amountWithCurrency) : amountWithCurrency;
        SpannableString ss = new SpannableString(amountWithCurrency);

        if (currency.equals("AED")) {
            ScaleXSpan span = new ScaleXSpan(0.001f);
            ss.setSpan(span, 0, 1, 0);
        }
        return ss;
    }

    /**
     * Amounts that `isCurrencyNumberZero` counts as zero are printed as 0 with the currency's
     * digits. A null amount throws inside that check.
     */
    public static String formatBottomPanelBalance(Number amount, String currencyCode) {

        return stringFromCurrencyNumber( isCurrencyNumberZero(amount, currencyCode) ? 0 : amount, currencyCode);
    }

    public static String formatDoubleNumber(double number, int numberOfDigits) {
        Double numberNumber = number;
        return formatNumber(numberNumber, numberOfDigits);
    }

    public static String formatForecastBalance(Number amount, String currencyCode) {

        return stringFromCurrencyNumber( isCurrencyNumberZero(amount, currencyCode) ?
                NumberHelper.intNumber(0) : amount, currencyCode);
    }

    /**
     * Formats with at most `numberOfDigits` fraction digits, using `DecimalFormat`'s default
     * half-even rounding. For example 3.14159 with 2 gives "3.14". Restoring the old maximum only
     * touches this call's own instance.
     */
    public static String formatNumber(Number number, int numberOfDigits) {
        if (number == null)
            return "";
        DecimalFormat df = NumberFormatHelper.currencyNumberFormatter();
        int minFractionalDigitsBefore = df.getMaximumFractionDigits();
        df.setMaximumFractionDigits(numberOfDigits);
        String outputStr = df.format(number);
        df.setMaximumFractionDigits(minFractionalDigitsBefore);
        return outputStr;
    }

    /**
     * Unlike the two-argument version, `numberOfDigits` sets the minimum here. The maximum stays
     * at 4 unless the minimum is larger, in which case `DecimalFormat` raises it to match.
     */
    public static String formatNumber(Number number, int numberOfDigits, boolean trimZeros) {
        DecimalFormat df = NumberFormatHelper.sharedNumberFormater();
        df.setMinimumFractionDigits(numberOfDigits);
        String result = df.format(number);
        // Trims an all-zero fraction only when the character just before the last `numberOfDigits`
        // characters is a literal '.'. For example "12.00" with 2 gives `periodIndex` 3, the
        // character at index 2 is '.', the fraction is "00", and the result is "12".
        if (trimZeros && result.length() > numberOfDigits) {
            int periodIndex = result.length() - numberOfDigits;

            if (result.charAt(periodIndex-1) == '.') {

                String stripValue = result.substring(result.length()- numberOfDigits );

                boolean allZeros = true;
                for (int i=0; i< stripValue.length(); i++) {
                    if (stripValue.charAt(i) != '0') {
                        allZeros = false;
                        break;
                    }
                }
                if (allZeros)
                    result = result.substring(0,result.length()-numberOfDigits-1);
            }
        }
        return result;
    }

    /**
     * Values of 1000 and above are divided and tagged: 2500 gives 2.5 plus "k", and 3,000,000
     * gives 3 plus "m". Anything below 1000, including every negative value, is formatted
     * unchanged with the currency's digits, so a two-digit currency shows 2500 as "2.50k".
     */
    public static String formatNumberUsingAcronyms(Number number, String currency) {
        double value = 0;
        String acronym = "";
        if ( number.doubleValue() < 1000 ) {
            value = number.doubleValue();
        } else if ( number.doubleValue() >= 1000 && number.doubleValue() < 1000000 ) {
            value = number.doubleValue() / 1000;
            acronym = "k";
        } else if (number.doubleValue() >= 1000000) {
            value = number.doubleValue() / 1000000;
            acronym = "m";
        }

        Double doubleNumber = NumberHelper.doubleNumber(value);
        String amount = formatTextFieldNumber(doubleNumber, currency);

        if (!acronym.equals("")) {
            return amount + acronym;
        }
        return amount;
    }

    /**
     * With `keepMinLength` false the minimum is raised to the maximum, so 1.5 with 3 gives
     * "1.500". With true it keeps the formatter's own minimum and gives "1.5".
     */
    public static String formatNumberWithMaxFractionsLength(Number number, int maximumDigits, boolean keepMinLength) {
        DecimalFormat df = NumberFormatHelper.sharedNumberFormater();

        int maximumFractionDigits = df.getMaximumFractionDigits();
        int minimumFractionDigits = df.getMinimumFractionDigits();

        df.setMaximumFractionDigits(maximumDigits);

        if (!keepMinLength) {
            df.setMinimumFractionDigits(maximumDigits);
        }

        String outputStr = df.format(number);

        df.setMaximumFractionDigits(maximumFractionDigits);
        df.setMinimumFractionDigits(minimumFractionDigits);
        return outputStr;
    }

    public static String formatReportChartAxisNumber(Number amount, String currencyCode) {

        return stringFromCurrencyNumber( isCurrencyNumberZero(amount, currencyCode) ?
                NumberHelper.intNumber(0) : amount, currencyCode);
    }

    /**
     * Formats the absolute value, so -40 and 40 give the same text.
     */
    public static String formatReportChartNumber(Number number, String currencyCode) {
        return stringFromCurrencyNumber(NumberHelper.doubleNumber(Math.abs(number.doubleValue())), currencyCode );
    }

    /**
     * Display style 1 turns on the plus sign only, style 2 turns on the minus sign only, and any
     * other style shows neither sign.
     */
    public static String formatScheduledTransactionCellAmount(Number amount, String currencyCode, int displayStyle) {

        return stringFromCurrencyNumber(amount, currencyCode, displayStyle == 1, displayStyle == 2);
    }

    public static String formatSideBarBalance(Number amount, String currencyCode) {

        return stringFromCurrencyNumber(amount, currencyCode);
    }

    public static String formatStringNumber(String valueString, int numberOfFractionalDigitis) {
        return formatStringNumber(valueString, numberOfFractionalDigitis, true);
    }

    /**
     * Trims the fraction to `numberOfFractionalDigitis` characters without rounding. If the split
     * yields "12" and "345" with 2 digits, the result is "12" + separator + "34". A trailing
     * separator with no fraction is kept only when `isEditing` is false.
     */
    public static String formatStringNumber(String valueString, int numberOfFractionalDigitis, boolean isEditing) {

        if (valueString == null)
            return "";

        boolean shouldAppendFractionsSeparator = valueString.length() > 0 && valueString.substring(valueString.length() - 1).equals(NUMBER_FORMATER_DECIMAL_SEPARATOR());
        String[] valuePartsStrings = StringsHelper.customSplitFromString(valueString, NUMBER_FORMATER_DECIMAL_SEPARATOR());
        // Only the first two pieces from `customSplitFromString` are used; any further pieces are
        // dropped.
        String integerPartString = valuePartsStrings.length > 0 ? valuePartsStrings[0] : valueString;
        String fractionalPartString = valuePartsStrings.length > 1 ? valuePartsStrings[1] : "";

        if (fractionalPartString.length() > 0 && fractionalPartString.length() > numberOfFractionalDigitis) {
            try {
                fractionalPartString = fractionalPartString.substring(0, numberOfFractionalDigitis);
            }
            catch (Exception ex) {

            }
        }

        String result = integerPartString;

        if (fractionalPartString.length() > 0) {
            result += (NUMBER_FORMATER_DECIMAL_SEPARATOR() + fractionalPartString);
        } else if (fractionalPartString.length() <= 0 && shouldAppendFractionsSeparator && !isEditing) {
            result += NUMBER_FORMATER_DECIMAL_SEPARATOR();
        }

        return result;
    }

    public static String formatTextFieldNumber(Number amount, String currencyCode) {

        return stringFromCurrencyNumber(amount, currencyCode);
    }

    /**
     * The same setting controls both flags, so when it is on, positive amounts also get a "+"
     * prefix.
     */
    public static String formatTransactionCellAmount(AppSettings settings, Number amount, String currencyCode) {

        return stringFromCurrencyNumber(amount, currencyCode, settings.getShowMinusSignForNegative(), settings.getShowMinusSignForNegative() );
    }

    public static String formatTransactionCellAmount(Number amount, String currencyCode) {

        AppSettings currentAppSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
        return formatTransactionCellAmount(currentAppSettings, amount, currencyCode);
    }

    /**
     * When `used` is set, the currency's code is appended after the amount. An unknown code is
     * formatted with the fraction digits of "BTC" and followed by the code as given.
     */
    public static String formatTransactionCellAmount(Number amount, String currencyCode, boolean used) {

        if (used && currencyCode != null && currencyCode.length() > 0) {
            Currency currency = CurrenciesHelper.sharedCurrenciesHelper().getCurrencyForCurrencyCode(currencyCode);

            if (currency != null) {
                String displayCode = (currency.code != null && currency.code.length() > 0) ? currency.code : currencyCode;
                return String.format("%s %s", (formatTransactionCellAmount(amount, currencyCode)), displayCode);
            }
            else {
                return String.format("%s %s", (formatTransactionCellAmount(amount, "BTC")), currencyCode);
            }
        } else {
            return formatTransactionCellAmount(amount, currencyCode);
        }

    }

    /**
     * The minus sign is always shown; a "+" on positive values follows the user's setting.
     */
    public static String formatTransactionRuningBalance(Number amount, String currencyCode) {

        AppSettings currentAppSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
        return stringFromCurrencyNumber(amount, currencyCode, currentAppSettings.getShowMinusSignForNegative(), true);
    }

    /**
     * Groups the integer digits with the cached grouping separator. The minus sign is stripped
     * first and added back with `minusSign()` at the end, so it never takes part in the grouping.
     */
    public static String insertThousendsToNumberStr(String numberString, boolean removeLeadingZeros) {

        if (numberString == null)
            return "";

        String strValueToParse = numberString;
        String decimalSeparator = NUMBER_FORMATER_DECIMAL_SEPARATOR();
        String[] valuePartsStrings = StringsHelper.customSplitFromString(strValueToParse, decimalSeparator);
        String integerPartString = valuePartsStrings.length > 0 ? valuePartsStrings[0] : strValueToParse;
        String fractionalPartString = "";
        String res = "";

        boolean isNegaiveValue = false;
        if (integerPartString.length() > 0 && integerPartString.charAt(0) == '-') {
            integerPartString = integerPartString.substring(1);
            isNegaiveValue = true;
        }

        int position = 1;

        for (int i = integerPartString.length()-1; i>=0; i--) {

            // `position` counts digits from the right. After every third digit a separator is
            // inserted, except before the leftmost digit. For "1234567" with ',' the separators go
            // before the '5' at position 3 and the '2' at position 6, giving "1,234,567".
            if ((position % 3) == 0 && i>=1) {
                res = NUMBER_FORMATER_GROUPING_SEPARATOR() + integerPartString.charAt(i) + res;
            } else {
                res = integerPartString.charAt(i) + res;
            }
            position++;
        }

        if (valuePartsStrings.length > 1) {
            // The fractional text here still starts with the decimal separator, so index 0 holds
            // that character.
            fractionalPartString = decimalSeparator + valuePartsStrings[1];

            if (removeLeadingZeros) {
                boolean allTrailingZerosRemoved = false;
                try {
                    while (!allTrailingZerosRemoved) {
                        if (fractionalPartString.charAt(0) == '0') {
                            fractionalPartString = fractionalPartString.substring(1);
                        } else {
                            allTrailingZerosRemoved = true;
                            break;
                        }
                    }

                    allTrailingZerosRemoved = false;
                    // Drops trailing zeros, so ".500" becomes ".5". Any index error from an empty
                    // string is swallowed by the catch below.
                    while (!allTrailingZerosRemoved) {
                        if (fractionalPartString.charAt(fractionalPartString.length() - 1) == '0') {
                            fractionalPartString = fractionalPartString.substring(0, fractionalPartString.length() - 1);
                        } else {
                            allTrailingZerosRemoved = true;
                            break;
                        }
                    }
                }
                catch (Exception ex) {

                }
            }
            res += fractionalPartString;

        }

        if (isNegaiveValue) {
            res = minusSign() + res;
        }

        return res;
    }

    /**
     * Clears both cached separators, so the next call to `NUMBER_FORMATER_*` reads them again from
     * the current default locale.
     */
    public static void invalidateLocaleFormatters() {
        NumberFormatHelper._decimalSeparator = null;
        NumberFormatHelper._groupingSeparator = null;
    }

    public static boolean isCurrencyNumber(String string ) {
        if(currencyNumberFromString(string) == null)
            return false;

        return true;
    }

    /**
     * Values below -1 count as negative and values above 0 do not. Between them, the value must be
     * below half a unit of the last currency digit. With 2 digits the threshold is -0.005, so
     * -0.004 is not negative but -0.006 is.
     */
    public static boolean isCurrencyNumberNegative(Number amount, String currencyCode) {

        if (amount == null)
            return false;

        if (amount.doubleValue() < -1.0) {
            return true;
        } else if (amount.doubleValue() > 0) {
            return false;
        } else {
            int currencyDigitsCount = CurrenciesHelper.fractionDigitsCountForCurrencyCode(currencyCode);
            return (amount.doubleValue() < (-0.5 / Math.pow(10, currencyDigitsCount)));
        }
    }

    /**
     * Within [-1, 1], zero means an absolute value below 0.1 / 10^digits. With 2 digits that is
     * 0.001, so 0.0005 counts as zero and 0.004 does not. A null amount throws a
     * `NullPointerException`.
     */
    public static boolean isCurrencyNumberZero(Number amount, String currencyCode) {
        if (amount.doubleValue() < -1.0) {
            return false;
        } else if (amount.doubleValue() > 1) {
            return false;
        } else {
            int currencyDigitsCount = CurrenciesHelper.fractionDigitsCountForCurrencyCode(currencyCode);
            return (Math.abs(amount.doubleValue()) < (0.1 / Math.pow(10, currencyDigitsCount)));
        }
    }

    public static String minusSign() {
        return "-";
    }

    /**
     * Rounds half away from zero by adding ±0.5 and then truncating with the cast to long. For
     * example 1.25 with 1 digit gives 12.5 + 0.5 = 13, which is 1.3, and -1.25 gives -1.3.
     */
    public static double roundDouble(double number, int numberOfDigits) {
        double powerOf = Math.pow(10,numberOfDigits);

        return ((long) (number * powerOf + (number >=0?0.5:-0.5))) / powerOf;
    }

    /**
     * Same rounding as above, but the digit count comes from
     * `CurrenciesHelper.numberOfDigitsForCurrencyCode`.
     */
    public static double roundDouble(double number, String currencyCode) {
        int numberOfDigits = CurrenciesHelper.numberOfDigitsForCurrencyCode(currencyCode);
        double powerOf = Math.pow(10,numberOfDigits);
        return ((long) (number * powerOf + (number>=0?0.5:-0.5))) / powerOf;
    }

    public static DecimalFormat sharedNumberFormater() {
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        df.setMaximumFractionDigits(4);
        df.setDecimalSeparatorAlwaysShown(false);

        return df;
    }

    public static String stringFromCurrencyNumber (Number number) {
        return currencyNumberFormatter().format(number);
    }

    /**
     * Fixes both the minimum and maximum to `numberOfFractionalDigitis`, so 2 turns 5 into "5.00".
     */
    public static String stringFromCurrencyNumber(Number number, int numberOfFractionalDigitis) {
        DecimalFormat fmt =  currencyNumberFormatter2();
        fmt.setMinimumFractionDigits(numberOfFractionalDigitis);
        fmt.setMaximumFractionDigits(numberOfFractionalDigitis);

        return fmt.format(number );
    }

    public static String stringFromCurrencyNumber(Number number, String currencyCode) {
        if (number == null) {
            return "";
        }

        int currencyNumberOfDigits = CurrenciesHelper.fractionDigitsCountForCurrencyCode(currencyCode);
        DecimalFormat fmt =  currencyNumberFormatter2();
        fmt.setMinimumFractionDigits(currencyNumberOfDigits);
        fmt.setMaximumFractionDigits(currencyNumberOfDigits);

        // Values smaller than half a unit of the last currency digit are replaced by 0 before
        // formatting. With 2 digits, -0.004 prints as "0.00".
        if (Math.abs(number.doubleValue()) < (0.5/ Math.pow(10, currencyNumberOfDigits))) {
            number = 0;
        }

        return fmt.format(number );

    }

    /**
     * With `skipFractionalPart` the minimum digit count is 0, so 12 prints as "12" while 12.5
     * keeps its fraction, up to the currency's digits.
     */
    public static String stringFromCurrencyNumber(Number number, String currencyCode,  boolean skipFractionalPart) {
        if (number == null) return "";

        int currencyNumberOfDigits = CurrenciesHelper.fractionDigitsCountForCurrencyCode(currencyCode);
        number = Math.abs(number.doubleValue()) < (0.5 / Math.pow(10, currencyNumberOfDigits))
                    ? NumberHelper.intNumber(0) : number;

        DecimalFormat fmt =  currencyNumberFormatter2();
        int fractionDegitsPrevValue = fmt.getMinimumFractionDigits();
        fmt.setMinimumFractionDigits(skipFractionalPart ? 0 : currencyNumberOfDigits);
        fmt.setMaximumFractionDigits(currencyNumberOfDigits);
        String result = fmt.format(number);
        fmt.setMinimumFractionDigits(fractionDegitsPrevValue);

        return result;
    }

    public static String stringFromCurrencyNumber(Number number, String currencyCode, boolean showPositiveSign, boolean showNegativeSign) {

        if (number == null)
            return "";

        int currencyNumberOfDigits = CurrenciesHelper.fractionDigitsCountForCurrencyCode(currencyCode);

        DecimalFormat fmt =  currencyNumberFormatter2();
        fmt.setMinimumFractionDigits(currencyNumberOfDigits);
        fmt.setMaximumFractionDigits(currencyNumberOfDigits);

        String result;
        // Negative values are formatted from their absolute value, and a minus sign is added only
        // when `showNegativeSign` is set. For example -3.5 with 2 digits and the flag set gives
        // "-3.50". Zero and positive values without `showPositiveSign` fall to the last branch.
        // Unlike the other overloads, tiny values are not snapped to zero here.
        if (number.doubleValue() < 0 && !showNegativeSign)
            result = fmt.format( NumberHelper.doubleNumber(Math.abs(number.doubleValue()) ) );
        else if (number.doubleValue() < 0 && showNegativeSign)
            result = minusSign() + fmt.format( NumberHelper.doubleNumber(Math.abs(number.doubleValue()) ) );
        else if (number.doubleValue() > 0 && showPositiveSign)
            result = "+" + fmt.format(number);
        else
            result = fmt.format(Math.abs(number.doubleValue()));

        return result;
    }

    /**
     * Formats the absolute value to the currency's digits, snapping values below half a unit of
     * the last digit to 0.
     */
    public static String stringFromCurrencyNumberAbs(Number number, String currencyCode) {
        if (number == null) return "";

        Number res = NumberHelper.doubleNumber(Math.abs(number.doubleValue()));
        int currencyNumberOfDigits = CurrenciesHelper.fractionDigitsCountForCurrencyCode(currencyCode);

        DecimalFormat fmt =  currencyNumberFormatter2();
        fmt.setMinimumFractionDigits(currencyNumberOfDigits);
        fmt.setMaximumFractionDigits(currencyNumberOfDigits);

        return fmt.format(Math.abs( res.doubleValue()) < (0.5/ Math.pow(10, currencyNumberOfDigits))
                ? NumberHelper.intNumber(0) : res);
    }

    /**
     * Removes only the locale's grouping separator; the decimal separator and signs are left as
     * they are.
     */
    public static String stripNumberFormatFromString(String formattedString) {
        DecimalFormat df = currencyNumberFormatter();

        String groupingSeparator = "" + df.getDecimalFormatSymbols().getGroupingSeparator();
        String strippedString = formattedString.replace(groupingSeparator, "");

        // With a non-breaking space separator, plain spaces are treated as grouping too
        if (groupingSeparator.equals("\u00a0")) {
            strippedString = strippedString.replace(" ", "");
        }

        return strippedString;
    }

    /**
     * Fixed US symbols with grouping turned off, so sync text always uses '.' as the decimal point
     * whatever the device locale is.
     */
    public static DecimalFormat syncNumberFormatter() {
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(java.util.Locale.US);
        df.setMaximumFractionDigits(4);
        df.setDecimalSeparatorAlwaysShown(false);
        df.setGroupingUsed(false);
        return  df;
    }

    /**
     * Returns null when the text cannot be parsed.
     */
    public static Number syncNumberFromString(String string) {
        DecimalFormat syncFormatter = syncNumberFormatter();
        Number resNumber = null;
        try {
            resNumber = syncFormatter.parse( string );
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return resNumber;
    }

    public static String syncNumberToString(Number number) {
        DecimalFormat syncFormatter = syncNumberFormatter();
        return syncFormatter.format(number);
    }

    private static String _decimalSeparator;
    /**
     * Cached after the first call; it keeps that value even if the locale changes, until
     * `invalidateLocaleFormatters` resets it.
     */
    public static String NUMBER_FORMATER_DECIMAL_SEPARATOR() {
        if (_decimalSeparator == null) {
            _decimalSeparator = "" + currencyNumberFormatter().getDecimalFormatSymbols().getDecimalSeparator();
        }

        return _decimalSeparator;
    }

    private static String _groupingSeparator;
    public static String NUMBER_FORMATER_GROUPING_SEPARATOR() {
        if ( _groupingSeparator == null) {
            _groupingSeparator = "" + currencyNumberFormatter().getDecimalFormatSymbols().getGroupingSeparator();
        }

        return _groupingSeparator;
    }
}
