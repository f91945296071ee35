/*
 * Boxing helpers plus parsing of number text, either in the device's separator style or in the
 * fixed '.' form used for sync. `parseDouble` borrows the cached separators from
 * `NumberFormatHelper`, and `doubleNumber(String)` first strips grouping with that class's
 * `stripNumberFormatFromString`. Null or empty input gives null, and text that cannot be parsed
 * gives 0.
 */
package com.obdetra.libmoneywiz.Utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

public class NumberHelper {
    public NumberHelper() {
    }

    /**
     * A null or 0 value gives false; any other integer gives true.
     */
    public static Boolean boolNumber(Integer number) {
        boolean result = false;
        if (number != null && number != 0) {
            result = true;
        }
        return result;
    }

    public static Boolean boolNumber(boolean bln) {
        return bln;
    }

    public static Double doubleNumber(double dbl) {
        return dbl;
    }

    /**
     * Returns 0.0 when the stripped text fails `DataValidatorHelper.isNumber`.
     */
    public static Double doubleNumber(String string) {
        string = NumberFormatHelper.stripNumberFormatFromString(string);
        Double result = 0.0;
        if (DataValidatorHelper.isNumber(string)){
            result = parseDouble(string);
        }
        return result;
    }

    public static Float floatNumber(float flt) {
        return flt;
    }

    public static String formatDoubleForSync(Double number) {

        if (number == null)
            return "";

        String res = "";
        try {
            // `toPlainString` avoids exponent notation, so 1.5E7 becomes "15000000". NaN or
            // infinity make `BigDecimal` throw, which leaves "".
            res = BigDecimal.valueOf(number).toPlainString().replace(" ", "").replace(",", ".");
        }
        catch ( Exception e) {

        }

        return res;
    }

    public static Integer intNumber(int Int32) {
        return Int32;
    }

    public static boolean isZeroNumber(Double number) {
        // Anything with an absolute value below 1e-11 counts as zero. A null argument throws on
        // unboxing.
        return Math.abs(number) < 0.00000000001;
    }

    /**
     * Removes signs, spaces, commas and dots, then returns true only if what is left is non-empty
     * and made entirely of '0'. For example "-0,00" leaves "000" and gives true, while "" or "-"
     * gives false.
     */
    public static boolean isZeroNumberForUniversalLocale(String string) {

        if (string == null)
            return false;

        string = string.trim();
        string = string.replace("+","");
        string = string.replace("-","");
        string = string.replace(" ","");
        string = string.replace(",","");
        string = string.replace(".","");

        if (string.contains("0")) {

            for (int i=0; i < string.length(); i++) {

                if (string.charAt(i) != '0') {
                    return false;
                }
            }

            return true;
        }
        else
            return false;
    }

    public static Double parseDouble(String str) 	{
        if ( str == null || str.equals( "" ) )
            return null;

        Double retNr = (double) 0;

        str = str.replace(" ", "");


        DecimalFormat df = new DecimalFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Uses the cached display separators; every other symbol comes from the default locale.
        symbols.setDecimalSeparator(NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR().charAt(0));
        symbols.setGroupingSeparator(NumberFormatHelper.NUMBER_FORMATER_GROUPING_SEPARATOR().charAt(0));
        df.setDecimalFormatSymbols( symbols );

        try {
            retNr = df.parse(str).doubleValue();
        } catch (ParseException e) {

            retNr = (double) 0;
        }


        return retNr;
    }

    public static Double parseSyncDouble(String str) 	{
        if ( str == null || str.equals( "" ) )
            return null;

        Double retNr = (double) 0;

        str = str.replace(" ", "");


        // Uses '.' as the decimal point with grouping off, so parsing "1,234" stops at the comma
        // and returns 1.
        DecimalFormat df = new DecimalFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        df.setGroupingUsed(false);
        df.setDecimalFormatSymbols( symbols );

        try {
            retNr = df.parse(str).doubleValue();
        } catch (ParseException e) {

            retNr = (double) 0;
        }


        return retNr;
    }

    /**
     * Rounds half up to 2 decimal places: 3.14159 gives 314.159, which rounds to 314, then divides
     * back to 3.14.
     */
    public static Double roundedNSNumberFromDouble(double dbl) {
        return (double) Math.round(dbl * 100) / 100;
    }
}
