/*
 * Picks a shared name for a payee by comparing it with names from a file and with a set of known
 * names. nilOrCommonPartOfPayeeName first returns the longest set entry found in the payee name.
 * Failing that, it looks for leading words the payee shares with another name when both continue
 * with a number token, such as "SHOP" in "SHOP 12" and "SHOP 34". A part that more than half of
 * the other file names start with is rejected. The list methods apply this per name in input
 * order, giving null, or the name itself, where nothing is found.
 */
package com.obdetra.libmoneywiz.Import;

import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SimilarPayeesDetector {

    /**
     * isDigitString tests whether every character of a token is in this text and at least one is a
     * digit: "0123", "10" and "#12" count as digits, "#" and the empty string do not.
     */
    private static final String decimalDigitCharacterSet = "#0123456789";

    /**
     * Returns a new list (empty for null input) without the first occurrence of payeeName, so a
     * name is never compared with itself.
     */
    private List<String> arrayOfPayeeNamesAmongArray(List<String> array1, String payeeName) {

        List<String> array = new ArrayList<String>();

        if (array1 != null) {
            array.addAll(array1);
        }

        array.remove(payeeName);

        return array;
    }

    /**
     * Set names are tried first, and a later match replaces the current one when it contains it,
     * so "SHOP" then "SHOP MAIN" ends at "SHOP MAIN". File names are tried only when no set name
     * matched, and there a match replaces the current one when it is contained in it, so the same
     * pair ends at "SHOP". The lock is the detector itself, so calls through the shared instance
     * run one at a time.
     */
    private String commonPartAmongPayeeNamesFromFile(List<String> array1, List<String> array2, String payeeName) {

        synchronized (this) {

            if (((array2 != null) || (array1 != null))
                    && (array2.size() != 0 || array1.size() != 0) && (payeeName != null)) {

                String commonPartWithGreatestLength = "";

                for (String payeeName2 : array2) {

                    String commonPartAmongPayeeNames = commonPartOfPayeeNameAmongFirstPayeeName(payeeName, payeeName2);

                    if ((commonPartAmongPayeeNames != null)
                            && (commonPartWithGreatestLength.equals("") || commonPartAmongPayeeNames
                                    .contains(commonPartWithGreatestLength))) {
                        commonPartWithGreatestLength = commonPartAmongPayeeNames;
                    }
                }

                if (commonPartWithGreatestLength.equals("")) {
                    for (String payeeName1 : array1) {

                        String commonPartAmongPayeeNames = commonPartOfPayeeNameAmongFirstPayeeName(payeeName,
                                payeeName1);

                        if ((commonPartAmongPayeeNames != null)
                                && (commonPartWithGreatestLength.equals("") || commonPartWithGreatestLength
                                        .contains(commonPartAmongPayeeNames))) {
                            commonPartWithGreatestLength = commonPartAmongPayeeNames;
                        }
                    }
                }

                return commonPartWithGreatestLength.equals("") ? null : commonPartWithGreatestLength;
            } else {
                return null;
            }
        }
    }

    /**
     * If name 1 contains the other name whole, that name is returned. Otherwise both need matching
     * words followed by number tokens, and the common leading words are kept only when a number
     * token follows them in both names. "SHOP 12 X" and "SHOP 34" give "SHOP", while "SHOP X" and
     * "SHOP Y" give null.
     */
    private String commonPartOfPayeeNameAmongFirstPayeeName(String payeeName1, String payeeName2) {

        if (payeeName1.contains(payeeName2)) {
            return payeeName2;
        }

        if (!thereIsDigitSubstringAfterNonDigitSubstringInFirstPayeeName(payeeName1, payeeName2)) {
            return null;
        }

        String commonPart = commonPartOfPayeeNameInFirstPayeeName(payeeName1, payeeName2, true);
        boolean thereIsDigitSubstringAfterLastNonDigitSubstring = thereIsDigitSubstringAfterLastNondigitSubstringInCommonPartOfPayeeName(
                commonPart, payeeName1, payeeName2);

        if (!thereIsDigitSubstringAfterLastNonDigitSubstring) {
            // When no number follows, the common part is cut to the words before its last
            // word-to-number boundary and then checked again.
            int indexOfFirstDigitSubstringAfterLastNonDigitSubstringInString = indexOfFirstDigitSubstringAfterLastNonDigitSubstringInString(commonPart);
            if (indexOfFirstDigitSubstringAfterLastNonDigitSubstringInString != 0
                    || indexOfFirstDigitSubstringAfterLastNonDigitSubstringInString != -1) {
                commonPart = stringFormedFromFirstSeparatedBySpaceSubstringsCount(
                        indexOfFirstDigitSubstringAfterLastNonDigitSubstringInString, commonPart);
                thereIsDigitSubstringAfterLastNonDigitSubstring = thereIsDigitSubstringAfterLastNondigitSubstringInCommonPartOfPayeeName(
                        commonPart, payeeName1, payeeName2);
            }
        }

        return (!commonPart.equals("") && thereIsDigitSubstringAfterLastNonDigitSubstring) ? commonPart : null;
    }

    /**
     * Walks both names word by word while the word of name 1 contains the word of name 2. The
     * first word is taken from name 2 and later words from name 1; with the flag set, the walk
     * stops at a number token of name 1. "SHOPPING MALL 7" and "SHOP MALL 8" give "SHOP MALL".
     */
    private String commonPartOfPayeeNameInFirstPayeeName(String payeeName1, String payeeName2,
            boolean allDigitsAfterNonDigitPartCheckRequired) {

        List<String> arrayOfNamesSeparatedBySpaceFromPayeeName1 = componentsOfString(payeeName1, " ");
        List<String> arrayOfNamesSeparatedBySpaceFromPayeeName2 = componentsOfString(payeeName2, " ");

        int greaterCount = minCountOfSubstringsSeparatedBySpaceAmongFirstPayeeName(payeeName1, payeeName2);

        String commonPartOfPayeeName = "";

        for (int i = 0; (i < greaterCount && arrayOfNamesSeparatedBySpaceFromPayeeName1.get(i).contains(
                arrayOfNamesSeparatedBySpaceFromPayeeName2.get(i))); i++) {
            if (commonPartOfPayeeName.equals("")) {
                commonPartOfPayeeName = arrayOfNamesSeparatedBySpaceFromPayeeName2.get(i);
            } else {
                if (allDigitsAfterNonDigitPartCheckRequired
                        && isDigitString(arrayOfNamesSeparatedBySpaceFromPayeeName1.get(i))) {
                    break;
                }
                commonPartOfPayeeName = String
                        .format("%s %s", commonPartOfPayeeName, arrayOfNamesSeparatedBySpaceFromPayeeName1.get(i));
            }
        }

        return commonPartOfPayeeName;
    }

    private String commonPartOfPayeeNameWithoutAllDigitSubstringsFromLastNonDigitSubstring(String payeeName) {

        List<String> arrayOfNamesSeparatedBySpaceFromPayeeName = componentsOfString(payeeName, " ");

        if (arrayOfNamesSeparatedBySpaceFromPayeeName.size() <= 0) {
            return "";
        } else {

            List<String> tempArrayOfNamesSeparatedBySpaceFromPayeeName = componentsOfString(payeeName, " ");

            for (int i = arrayOfNamesSeparatedBySpaceFromPayeeName.size() - 1; (i >= 0); i--) {
                if (isDigitString(arrayOfNamesSeparatedBySpaceFromPayeeName.get(i))) {
                    tempArrayOfNamesSeparatedBySpaceFromPayeeName.remove(i);
                } else {
                    break;
                }
            }

            return StringsHelper.implode(tempArrayOfNamesSeparatedBySpaceFromPayeeName, " ");
        }
    }

    /**
     * String.split treats the separator as a regular expression. For a single space, the empty
     * tokens from repeated spaces are dropped, so "A  B" gives [A, B]; a null input gives null.
     */
    private List<String> componentsOfString(String componentsResource, String separator) {

        List<String> componentsResourceArray;

        if (!(componentsResource == null) && !(separator == null)) {

            componentsResourceArray = Arrays.asList(componentsResource.split(separator));

            if (separator.equals(" ")) {
                componentsResourceArray = stringsExcludingSpaces(componentsResourceArray);
            }
        } else {
            componentsResourceArray = null;
        }

        return componentsResourceArray;
    }

    /**
     * Scans from the last word back to index 1 and returns the index of the last number token that
     * directly follows a non-number word, e.g. 2 for "SHOP MAIN 12". Returns -1 if there is none
     * or the input is null.
     */
    private int indexOfFirstDigitSubstringAfterLastNonDigitSubstringInString(String commonPartOfPayeeName) {

        if (commonPartOfPayeeName != null) {
            List<String> arrayOfNamesSeparatedBySpaceFromCommonPartOfPayeeName = componentsOfString(
                    commonPartOfPayeeName, " ");

            for (int i = arrayOfNamesSeparatedBySpaceFromCommonPartOfPayeeName.size() - 1; (i > 0); i--) {
                if (isDigitString(arrayOfNamesSeparatedBySpaceFromCommonPartOfPayeeName.get(i)) && i > 0
                        && !isDigitString(arrayOfNamesSeparatedBySpaceFromCommonPartOfPayeeName.get(i - 1))) {
                    return i;
                }
            }
        }
        return -1;
    }

    private boolean isDigitString(String string) {

        boolean hasDigit = false;
        for (char c : string.toCharArray()) {
            if (decimalDigitCharacterSet.indexOf(c) < 0) {
                return false;
            }
            if (c != '#') {
                hasDigit = true;
            }
        }
        return hasDigit;
    }

    /**
     * The smaller word count bounds every pairwise walk over the two names, so get(i) never runs
     * past either list.
     */
    private int minCountOfSubstringsSeparatedBySpaceAmongFirstPayeeName(String payeeName1, String payeeName2) {

        List<String> arrayOfNamesSeparatedBySpaceFromPayeeName1 = componentsOfString(payeeName1, " ");
        List<String> arrayOfNamesSeparatedBySpaceFromPayeeName2 = componentsOfString(payeeName2, " ");

        return (arrayOfNamesSeparatedBySpaceFromPayeeName1.size() < arrayOfNamesSeparatedBySpaceFromPayeeName2.size()) ? arrayOfNamesSeparatedBySpaceFromPayeeName1.size()
                : arrayOfNamesSeparatedBySpaceFromPayeeName2.size();
    }

    private static SimilarPayeesDetector instance;

    /**
     * Created on the first call and reused afterwards; the detector has no instance fields.
     */
    public static SimilarPayeesDetector sharedInstance() {
        if (instance == null) {
            instance = new SimilarPayeesDetector();
        }
        return instance;
    }

    /**
     * Joins the first substringsCount words with single spaces, so 2 on "SHOP MAIN 12" gives "SHOP
     * MAIN". Returns null when more words are asked for than exist.
     */
    private String stringFormedFromFirstSeparatedBySpaceSubstringsCount(int substringsCount,
            String commonPartOfPayeeName) {

        List<String> arrayOfNamesSeparatedBySpaceFromCommonPartOfPayeeName = componentsOfString(commonPartOfPayeeName,
                " ");
        List<String> newArrayOfSubstrings = new ArrayList<String>();

        String commonPartString;

        int arrayResourceCount = arrayOfNamesSeparatedBySpaceFromCommonPartOfPayeeName.size();

        if (substringsCount <= arrayResourceCount) {

            for (int i = 0; i < substringsCount; i++) {
                newArrayOfSubstrings.add(arrayOfNamesSeparatedBySpaceFromCommonPartOfPayeeName.get(i));
            }

            commonPartString = StringsHelper.implode(newArrayOfSubstrings, " ");
        } else {
            commonPartString = null;
        }

        return commonPartString;
    }

    private List<String> stringsExcludingSpaces(List<String> array) {

        List<String> arrayOfPayeeNames = new ArrayList<String>();

        for (String arrayComponentString : array) {
            if (!arrayComponentString.equals("")) {
                arrayOfPayeeNames.add(arrayComponentString);
            }
        }

        return arrayOfPayeeNames;
    }

    /**
     * True when the common part has n > 0 words, both names have more than n words, and word n of
     * each name is a number token. Common part "SHOP" with "SHOP 12" and "SHOP 34" is true; with
     * "SHOP" as one name it is false.
     */
    private boolean thereIsDigitSubstringAfterLastNondigitSubstringInCommonPartOfPayeeName(String commonPartOfPayeeName,
            String payeeName1, String payeeName2) {

        List<String> arrayOfNamesSeparatedBySpaceFromPayeeName1 = componentsOfString(payeeName1, " ");
        List<String> arrayOfNamesSeparatedBySpaceFromPayeeName2 = componentsOfString(payeeName2, " ");

        int greaterCount = minCountOfSubstringsSeparatedBySpaceAmongFirstPayeeName(payeeName1, payeeName2);
        int commonPartLength = componentsOfString(commonPartOfPayeeName, " ").size();

        return (((commonPartLength > 0)) && ((greaterCount > commonPartLength)) && (isDigitString(arrayOfNamesSeparatedBySpaceFromPayeeName1
                .get(commonPartLength))) && (isDigitString(arrayOfNamesSeparatedBySpaceFromPayeeName2
                        .get(commonPartLength))));
    }

    /**
     * Walks word pairs up to the shorter name. A pair of words sets the flag, a pair of number
     * tokens returns true once the flag is set, and a mixed pair returns false at once. "SHOP 12"
     * vs "SHOP 34" is true; "SHOP 12" vs "SHOP X" is false.
     */
    private boolean thereIsDigitSubstringAfterNonDigitSubstringInFirstPayeeName(String payeeName1, String payeeName2) {

        List<String> arrayOfNamesSeparatedBySpaceFromPayeeName1 = componentsOfString(payeeName1, " ");
        List<String> arrayOfNamesSeparatedBySpaceFromPayeeName2 = componentsOfString(payeeName2, " ");

        int greaterCount = minCountOfSubstringsSeparatedBySpaceAmongFirstPayeeName(payeeName1, payeeName2);

        boolean thereWasNonDigitSubstringBefore = false;

        for (int i = 0; i < greaterCount; i++) {

            if ((!isDigitString(arrayOfNamesSeparatedBySpaceFromPayeeName1.get(i)))
                    && (!isDigitString(arrayOfNamesSeparatedBySpaceFromPayeeName2.get(i)))) {

                thereWasNonDigitSubstringBefore = true;

            } else if ((isDigitString(arrayOfNamesSeparatedBySpaceFromPayeeName1.get(i)))
                    && (isDigitString(arrayOfNamesSeparatedBySpaceFromPayeeName2.get(i)))) {

                if ((thereWasNonDigitSubstringBefore == true)) {
                    return true;
                }

            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Gives one entry per input name, in input order, holding its common part or null. Each call
     * normalizes and sorts the set again.
     */
    public List<String> arrayWithNilsOrCommonPayeeNamePartsSelectedInTheSameOrderFromPayeeNamesFromFile(
            List<String> arrayOfPayeeNames, List<String> arrayOfPayeeNamesInSet) {

        List<String> arrayOfNilsOrCommonPayeeNameParts = new ArrayList<String>();

        for (String payeeName : arrayOfPayeeNames) {
            arrayOfNilsOrCommonPayeeNameParts.add(nilOrCommonPartOfPayeeName(payeeName, arrayOfPayeeNames,
                    arrayOfPayeeNamesInSet));
        }

        return arrayOfNilsOrCommonPayeeNameParts;
    }

    /**
     * The set is sorted in place by descending length and its non-breaking spaces are replaced, so
     * callers see it changed; the names are sorted on a copy, so their order stays the caller's.
     */
    public String nilOrCommonPartOfPayeeName(String payeeName, List<String> arrayPayeeNames,
            List<String> arrayPayeeNamesInSet) {

        if (arrayPayeeNamesInSet != null) {
            for (int i = 0; i < arrayPayeeNamesInSet.size(); i++) {
                arrayPayeeNamesInSet.set(i, arrayPayeeNamesInSet.get(i).replace("\u00a0", " "));
            }
        } else {
            arrayPayeeNamesInSet = new ArrayList<String>();
        }

        Comparator<String> objectArrayComparatorForLength = new Comparator<String>() {
            public int compare(String firstString, String secondString) {
                Integer firstInt = Integer.valueOf(secondString.length());
                Integer secondInt = Integer.valueOf(firstString.length());
                return firstInt.compareTo(secondInt);
            }
        };

        // Longest names come first so the longest matching set entry wins. A null
        // arrayPayeeNamesInSet is treated as empty.
        arrayPayeeNames = new ArrayList<String>(arrayPayeeNames);
        Collections.sort(arrayPayeeNames, objectArrayComparatorForLength);
        Collections.sort(arrayPayeeNamesInSet, objectArrayComparatorForLength);

        for (String payeePartFromSet : arrayPayeeNamesInSet) {

            // Entries of three characters or fewer must equal a whole space-separated word of the
            // payee, ignoring case, so "AB" matches "Cafe AB" but not "ABBEY". Longer entries may
            // match anywhere in the name. Either way, the entry is returned as spelled in the set.
            if (payeePartFromSet.length() <= 3) {
                String payeePartFromSetInLowerCase = payeePartFromSet.toLowerCase(Locale.getDefault());

                String payeePartFromSetInPayeeName = null;
                String[] components = payeeName.split(" ");
                for (int i = 0; i < components.length; i++) {
                    if (components[i].trim().toLowerCase(Locale.getDefault()).equals(payeePartFromSetInLowerCase)) {
                        payeePartFromSetInPayeeName = payeePartFromSet;
                        break;
                    }
                }

                if (payeePartFromSetInPayeeName != null) {
                    return payeePartFromSetInPayeeName;
                }
            } else if (payeeName.toLowerCase(Locale.getDefault()).contains(payeePartFromSet.toLowerCase(Locale
                    .getDefault()))) {
                return payeePartFromSet;
            }
        }

        // No set entry occurs in the name at this point, so the other names, minus the payee
        // itself, are searched for a shared part.
        List<String> arrayOfPayeeNames = arrayOfPayeeNamesAmongArray(arrayPayeeNames, payeeName);
        List<String> arrayOfPayeeNamesFromSet = arrayOfPayeeNamesAmongArray(arrayPayeeNamesInSet, payeeName);

        String commonPart = commonPartAmongPayeeNamesFromFile(arrayOfPayeeNames, arrayOfPayeeNamesFromSet, payeeName);

        // A part that begins more than half of the other file names is rejected, using integer
        // division. With 5 other names, 3 matches exceed 2 and give null, while 2 matches keep the
        // part.
        if (commonPart != null && commonPart.length() > 0) {
            int counter = 0;
            for (String arrayPayeeName : arrayOfPayeeNames) {
                if (arrayPayeeName.startsWith(commonPart)) {
                    counter++;
                }
            }

            if (counter > arrayOfPayeeNames.size() / 2) {
                commonPart = null;
            }
        }

        return commonPart;
    }

    /**
     * Falls back to the payee name itself, so for a non-null name the result is never null.
     */
    public String theSamePayeeNameOrCommonPartOfPayeeName(String payeeName, List<String> arrayPayeeNames,
            List<String> arrayPayeeNamesInSet) {

        String nilOrCommonPart = nilOrCommonPartOfPayeeName(payeeName, arrayPayeeNames, arrayPayeeNamesInSet);

        if (nilOrCommonPart != null) {
            return nilOrCommonPart;
        } else {
            return payeeName;
        }
    }

    /**
     * Same per-name mapping as the variant above, except each entry is the common part or the
     * original name, never null for non-null names.
     */
    public List<String> theSamePayeeNamesOrCommonPartsOfPayeeNameSelectedInTheSameOrderFromPayeeNamesFromFile(
            List<String> arrayOfPayeeNames, List<String> arrayOfPayeeNamesInSet) {

        List<String> arrayOfNilsOrCommonPayeeNameParts = new ArrayList<String>();

        for (String payeeName : arrayOfPayeeNames) {

            arrayOfNilsOrCommonPayeeNameParts.add(theSamePayeeNameOrCommonPartOfPayeeName(payeeName,
                    arrayOfPayeeNames, arrayOfPayeeNamesInSet));
        }

        return arrayOfNilsOrCommonPayeeNameParts;
    }
}
