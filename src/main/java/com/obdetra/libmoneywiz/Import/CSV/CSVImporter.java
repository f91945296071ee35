/*
 * Imports a delimited text export into the importer's accounts, transactions, payees and
 * categories. loadFromSourceData runs first: it picks a text encoding, checks for Quicken report
 * markers, detects the delimiter from sample lines, parses every row with CSVReader into
 * allLinedStrings, then picks a header row and links its cells to field codes by matching
 * localized column titles. convertFieldsIntoImportClasses must run afterwards, because it reads
 * each row through linkedCSVArray to build accounts, transactions, payees and a sorted category
 * tree before calling the inherited date and amount post-processing. Column-to-field choices can
 * be saved to and restored from shared preferences as JSON.
 */
package com.obdetra.libmoneywiz.Import.CSV;

import android.content.Context;
import android.content.SharedPreferences;

import au.com.bytecode.opencsv.CSVReader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.obdetra.libmoneywiz.Import.FDICategory;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds parse state across calls, so an instance is used for one file: allLinedStrings,
 * csvLineArray and linkedCSVArray are filled by loadFromSourceData and then read by
 * convertFieldsIntoImportClasses.
 */
public class CSVImporter extends FinanceDataImporter implements Serializable {

    private static final long serialVersionUID = 1612442522750515829L;

    /**
     * When true, row 0 is skipped while collecting account and transfer names; the main
     * transaction loop does not read this flag.
     */
    public boolean firstLineContainsNames = false;

    /**
     * Sentinel for "no column linked"; it equals the -1 that List.indexOf returns for a missing
     * element.
     */
    private static final int NSNotFound = -1;
    /**
     * A line must split into at least this many cells to count as a delimited data row; rows with
     * fewer cells are also ignored during conversion.
     */
    private static final int CSV_MIN_OCCURENCES_FOUND = 3;

    private static final String CSV_MINUS = "-";


    /**
     * Selects which sample line getValidLine returns; findHeaderLineNum and detectDelimiter try 1
     * to 4 in order, and 5 is used only for Quicken reports.
     */
    public class CSVImporterLineTypeEnum {
        public final static int LineMiddle = 1;
        public final static int LineRandom = 2;
        public final static int LineLast = 3;
        public final static int LineFirst = 4;
        public final static int LineQuicken = 5;

    }
    /**
     * Set by detectDelimiter; only its first character is handed to CSVReader. Null or empty means
     * detection failed.
     */
    String delimiterCharacter;

    /**
     * Cells of the chosen header row, in column order; linkedCSVArray holds one field code per
     * entry at the same positions.
     */
    public java.util.ArrayList<String> csvLineArray;

    /**
     * Set from isQuickenFileFormat before delimiter detection, which reads it to decide which
     * sample line to use.
     */
    boolean quickenEssentialsFileType = false;

    /**
     * Zero means no date format pattern has been adopted yet;
     * checkCurrentDateFormatPatternWithPattern adopts the first one it receives.
     */
    int currentDateFormatPattern = 0;



    /**
     * Field code per header column, parallel to csvLineArray, with 0 for an unlinked column. For
     * example [1, 0, 2] means column 0 holds the date and column 2 the amount, so indexOfField(2)
     * returns 2.
     */
    public java.util.ArrayList<Integer> linkedCSVArray;

    /**
     * Becomes true once at least one row yields a transaction that is kept;
     * convertFieldsIntoImportClasses returns it.
     */
    boolean somethingWasGoodInsideTheFile = false;


    /**
     * Location and length of a one-character slice; splitStringByCharacter only ever uses length
     * 1.
     */
    private class NSRange {
    	public int location = -1;
    	public int length = 0;
    }


    /**
     * One remembered pairing of a header title with a field code, stored in shared preferences as
     * part of a JSON array.
     */
    public class CSVImporterMatchupObject implements Serializable {
        private static final long serialVersionUID = -6999085451977535942L;

        public int optionIndex;
        public String matchTitle;

        /**
         * Joins title and code with "***", so a "Date" column linked to code 1 prints as
         * "Date***1".
         */
        public String toString() {
            StringBuilder string = new StringBuilder();
            string.append(matchTitle);
            string.append("***");
            string.append(optionIndex);
            return string.toString();
        }
    }

    /**
     * Holds raw String lines while detectDelimiter runs and List rows of cells after CSVReader
     * parsing; getValidLine handles both element kinds for that reason.
     */
    ArrayList<Object> allLinedStrings = new ArrayList<Object>();

    /**
     * Localized string key to field code; codes 3 and 4 (debit and credit) have no entry, so
     * autoLinkFields never assigns them.
     */
    HashMap<String, Integer> optionLstrMap = new HashMap<String, Integer>();

    /**
     * Language codes tried when matching header cells against localized field titles.
     */
    ArrayList<String> supportedLanguages;

    /**
     * Registers the localized title keys for each auto-detectable field and builds the language
     * list used by autoLinkFields.
     */
    public CSVImporter(String sourceURL) {
        super(sourceURL);
        optionLstrMap.put("BTN_DATE", 1);
        optionLstrMap.put("LBL_SORT_TYPE4", 2);
        optionLstrMap.put("BTN_DESCRIPTION", 5);
        optionLstrMap.put("BTN_PAYEE", 6);
        optionLstrMap.put("LBL_INCOME_LBL5", 7);
        optionLstrMap.put("LBL_RECONCILE_LBL1", 8);
        optionLstrMap.put("LBL_CHECKBOOK_NUMBER", 10);
        optionLstrMap.put("LBL_FILTER_TYPE3", 9);
        optionLstrMap.put("LBL_MEMO", 11);
        optionLstrMap.put("LBL_TAGS", 12);

        // The language list is the manager's current codes with nulls dropped, followed by the
        // English and Spanish dialect lists.
        LanguageSwitcherManager langManager = LanguageSwitcherManager.sharedManager();

        List<String> resultAllCodes = langManager.getCurrentCodesTitles();
        ArrayList<String> currentCodesTitles = new ArrayList<String>();
        for (String string: resultAllCodes) {
            if (string != null) {
                currentCodesTitles.add(string);
            }
        }

        currentCodesTitles.addAll(langManager.supportedEnglishDialects);
        currentCodesTitles.addAll(langManager.supportedSpanishDialects);

        supportedLanguages = currentCodesTitles;
    }



    /**
     * Only the "csv" extension is accepted, as a fixed one-element list.
     */
    public static List<String> allowedExtensions() {
        return Arrays.asList("csv");
    }

    /**
     * Splits one line on a single-character delimiter while ignoring delimiters inside double
     * quotes. Each piece is trimmed and has its quotes removed. Example with ',': the line
     * a,"b,c",d yields [a, b,c, d]; the line a,b, yields [a, b, ""] because a trailing delimiter
     * adds an empty cell. An empty line yields an empty list.
     */
    public java.util.ArrayList<String> splitStringByCharacter(String character, String stringForSplit) {
        java.util.ArrayList<String> array = new ArrayList<String>();

        boolean shouldSplit = false;
        boolean dontAddBecauseOfOpenedQuote = false;

        // The loop consumes tempString piece by piece: each found delimiter cuts off the text
        // before it and restarts the scan on the rest.
        String tempString = stringForSplit;

        // dontAddBecauseOfOpenedQuote is declared outside this loop, so a quote opened in one
        // piece stays open when scanning resumes on the remainder.
        while (tempString.length() > 0) {
            shouldSplit = false;
            for (int i = 0; i < tempString.length(); i++) {

                NSRange range = new NSRange();
                range.location = i;
                range.length = 1;

                String subString = tempString.substring(range.location, range.location + range.length);
                // Each quote toggles the in-quote state, so a doubled quote inside a quoted cell
                // toggles twice and leaves the state unchanged.
                if (subString.equals("\"")) {
                    dontAddBecauseOfOpenedQuote =  !dontAddBecauseOfOpenedQuote;
                    continue;
                }
                if (subString.equals(character)) {

                    if (dontAddBecauseOfOpenedQuote) {
                        continue;
                    }
                    else {
                        // The cut piece excludes the delimiter; the remainder starts after it and
                        // is trimmed so leading spaces do not become part of the next cell.
                        String stringForAdd = tempString.substring(0, i);
                        stringForAdd = stringForAdd.trim();
                        stringForAdd = stringForAdd.replace("\"", "");
                        array.add(stringForAdd);
                        shouldSplit = true;

                        tempString = tempString.substring(i + 1);
                        tempString = tempString.trim();
                        break;
                    }
                }
            }
            // No unquoted delimiter was left, so the whole remainder becomes the last cell and the
            // loop ends.
            if (!shouldSplit) {
                tempString = tempString.trim();
                tempString = tempString.replace("\"", "");
                array.add(tempString);

                tempString = "";
                break;

            }
        }

        // The trimming above drops any trailing empty field, so one is added back when the
        // original line ends with the delimiter.
        if ((stringForSplit.length() > 0) && (stringForSplit.substring(stringForSplit.length() - 1).equals(character))) {
            array.add("");
        }

        return array;
    }

    /**
     * Returns the row index used as the header. It takes each sample line in turn (middle, random,
     * last, first) and, when that line has at least three cells, returns the first row with the
     * same cell count. Because the sample row itself is among the rows scanned, a qualifying
     * sample always yields a result. Requires allLinedStrings to hold List rows.
     */
    public int findHeaderLineNum() {
        for (int i = CSVImporterLineTypeEnum.LineMiddle; i <= CSVImporterLineTypeEnum.LineFirst; i++) {
            List line = null;
            // For Quicken reports every pass uses the Quicken sample line, skipping the report
            // preamble.
            if (!quickenEssentialsFileType) {
                line = (List) allLinedStrings.get(getValidLine(i));
            } else {
                line = (List) allLinedStrings.get(getValidLine(CSVImporterLineTypeEnum.LineQuicken));
            }
            int countOccur = line.size();

            if (countOccur < CSV_MIN_OCCURENCES_FOUND) {
                continue;
            }
            for (int j = 0;j < allLinedStrings.size();j++) {

                List val = (List) allLinedStrings.get(j);

                if (val.size() != countOccur) {
                    continue;
                }

                return j;
            }
        }

        // No sample line had three or more cells, so the first non-trivial line is used instead.
        if (!quickenEssentialsFileType) {
            return getValidLine(CSVImporterLineTypeEnum.LineFirst);
        }
        return getValidLine(CSVImporterLineTypeEnum.LineQuicken);
    }

    /**
     * Builds linkedCSVArray by matching each header cell, case-insensitively, against every field
     * title in every supported language. A field code already taken by an earlier column is not
     * reused, so a second "Date" column stays at 0. Matching stops at the first language with a
     * hit.
     */
    public void autoLinkFields() {
        java.util.ArrayList<Integer> array = new ArrayList<Integer>();

        for (String indexStr : csvLineArray) {


            boolean found = false;
            for (String lang : supportedLanguages) {
                boolean skip = false;
                for (String lstr : optionLstrMap.keySet()) {
                    String lstrNeeded = LanguageSwitcherManager.LSTRLANG(lstr, lang);

                    Integer val = optionLstrMap.get(lstr);

                    // Both sides are lowercased with the default locale before comparing, so
                    // "DATE" and "Date" match the same title.
                    if (indexStr.toLowerCase(Locale.getDefault()).equals(lstrNeeded.toLowerCase(Locale.getDefault())) && !array.contains(val)) {
                        array.add(val);
                        found = true;
                        skip = true;
                        break;
                    }
                }
                if (skip)
                    break;

            }
            // Unmatched columns get 0, keeping linkedCSVArray the same length as csvLineArray.
            if (!found) {
                array.add(NumberHelper.intNumber(0));
            }
        }
        linkedCSVArray = array;
    }

    /**
     * Reads the saved title-to-field pairings from the JSON array stored under the preferences
     * key; with nothing stored the list is empty.
     */
    public ArrayList<CSVImporterMatchupObject> loadCurrentMatchupFields() {

        SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        final String IMPORT_CSV_MATCHUP_FIELDS_TITLES = "IMPORT_CSV_MATCHUP_FIELDS_TITLES";
        String stackIMPORT_CSV_MATCHUP_FIELDS_TITLES = preferences.getString(IMPORT_CSV_MATCHUP_FIELDS_TITLES, null);

        ArrayList<CSVImporterMatchupObject> newMatches = new ArrayList<CSVImporterMatchupObject>();

        final Gson gson = new GsonBuilder().create();
        if (stackIMPORT_CSV_MATCHUP_FIELDS_TITLES != null) {
            newMatches.addAll(Arrays.asList(gson.fromJson(stackIMPORT_CSV_MATCHUP_FIELDS_TITLES, CSVImporterMatchupObject[].class)));
        }

        return newMatches;
    }

    /**
     * Merges the current column links into the saved pairings and writes them back. For each field
     * code 1 to 12 that has a linked column, the header title of that column either updates an
     * existing pairing with the same title or is appended as a new one. Pairings for titles not in
     * this file are kept.
     */
    public void saveCurrentMatchupFields() {
    	SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
    	final String IMPORT_CSV_MATCHUP_FIELDS_TITLES = "IMPORT_CSV_MATCHUP_FIELDS_TITLES";
    	String stackIMPORT_CSV_MATCHUP_FIELDS_TITLES = preferences.getString(IMPORT_CSV_MATCHUP_FIELDS_TITLES, null);

    	final Gson gson = new GsonBuilder().create();

        ArrayList<CSVImporterMatchupObject> currentMatchupFields = new ArrayList<CSVImporterMatchupObject>();

        if (stackIMPORT_CSV_MATCHUP_FIELDS_TITLES != null) {
        	currentMatchupFields.addAll(Arrays.asList(gson.fromJson(stackIMPORT_CSV_MATCHUP_FIELDS_TITLES, CSVImporterMatchupObject[].class)));
        }

        // Codes 1 to 12 match the field types listed above convertFieldsIntoImportClasses.
        for (int i = 1; i < 13; i++) {
        	if (isValueFoundOk(indexOfField(i))) {
        		int index = indexOfField(i);
                String matchField = csvLineArray.get(index);

                boolean altered = false;
                for (CSVImporterMatchupObject mo : currentMatchupFields) {
                	if (mo.matchTitle.equals(matchField)) {
                		mo.optionIndex = i;
                		altered = true;
                		break;
                    }

                }

                if (!altered) {
                	CSVImporterMatchupObject newOption = new CSVImporterMatchupObject();
                	newOption.matchTitle = matchField;
                	newOption.optionIndex = i;
                	currentMatchupFields.add(newOption);
                }
        	}
        }

        // apply() writes the preferences asynchronously; the in-memory value is updated at once.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(IMPORT_CSV_MATCHUP_FIELDS_TITLES, gson.toJson(currentMatchupFields));
        editor.apply();
    }

    /**
     * True when a column index from indexOfField refers to a linked column, that is, it is not -1.
     */
    public boolean isValueFoundOk(int value) {
        return (value != NSNotFound) && (value != -1);
    }

    /**
     * Returns the cell of a row for a field code, or "" when the row is shorter than the linked
     * column index. The field must be linked: with index -1 the get call fails, so callers check
     * isValueFoundOk first.
     */
    public String cellAtField(int fieldNum, List<String> matchLine) {
        int index = indexOfField(fieldNum);
        String tempString = "";
        if (index < matchLine.size()) {
            tempString = matchLine.get(index);
        } else {
            tempString = "";
        }
        return tempString;
    }

    /**
     * Maps a field code to its column by searching linkedCSVArray; -1 means the field is not
     * linked. The value is boxed so List.indexOf can compare it with equals.
     */
    public int indexOfField(int intVal) {
        return linkedCSVArray.indexOf(NumberHelper.intNumber(intVal));
    }

    public int indexOfField(Integer intVal) {
        return linkedCSVArray.indexOf(intVal);
    }

    /**
     * Detects a Quicken report by decoding the whole file and requiring both the "Filter
     * Criteria:" and "Net Total:" markers. Read or decode failures return false.
     */
    public boolean isQuickenFileFormat(String filePath, String encodingString) {
        boolean quicken = false;

        byte[] textByteArray = null;
        try {
            textByteArray = StringsHelper.readFileAsByte(filePath);
        }
        catch(Exception e) {
            Log.e("CSVImporter", "cannot get byte array from file... everything will crash");
            return false;
        }

        String stringForSearch = "";
        try {
            stringForSearch = new String(textByteArray, encodingString);
        }
        catch(UnsupportedEncodingException e) {
            Log.e("CSVImporter", "unsupported encoding at index: ");
            return false;
        }

        // Both markers must be present; either one alone leaves the result false.
        if (stringForSearch.indexOf("Filter Criteria:") != -1) {
            if (stringForSearch.indexOf("Net Total:") != -1) {
                return true;
            }
        }

        return quicken;
    }

    /**
     * Chooses the delimiter from comma, tab, pipe and semicolon. It loads the decoded file as raw
     * lines into allLinedStrings so getValidLine can choose sample lines, then for each sample
     * takes the first candidate that splits the sample into at least three cells and also splits
     * some line into the same count. Returns "" on read or decode errors, null when nothing
     * qualifies or any step throws.
     */
    public String detectDelimiter(String filePath, String encodingString) {
        byte[] textByteArray = null;


        try {
            textByteArray = StringsHelper.readFileAsByte(filePath);
        }
        catch(Exception e) {
            Log.e("CSVImporter", "cannot get byte array from file... everything will crash");
            return "";
        }

        String stringForSearch = "";
        try {
            stringForSearch = new String(textByteArray, encodingString);
        }
        catch(UnsupportedEncodingException e) {
            Log.e("CSVImporter", "unsupported encoding at index: ");
            return "";
        }




        try {
            // All line-break variants, including the listed control characters, become "\n" so the
            // split below sees one separator.
            stringForSearch = stringForSearch.replace("\r\n", "\n");
            stringForSearch = stringForSearch.replace("\n\r", "\n");
            stringForSearch = stringForSearch.replace(Character.toString((char) 11), "\n");
            stringForSearch = stringForSearch.replace(Character.toString((char) 12), "\n");
            stringForSearch = stringForSearch.replace(Character.toString((char) 13), "\n");
            stringForSearch = stringForSearch.replace(Character.toString((char) 133), "\n");

            String[] arrayLines = StringsHelper.FASTcustomSplitFromString(stringForSearch, "\n", Pattern.compile("\n"));
            // allLinedStrings temporarily holds String lines; it is cleared again once detection
            // ends, before CSVReader refills it.
            allLinedStrings.clear();

            allLinedStrings.addAll(Arrays.asList(arrayLines));

            Log.e("CSVImporter", "number of lines " + allLinedStrings.size());

            // Candidates are tried in this order, so when several qualify on the same sample the
            // earlier one wins.
            String[] arrayOfDelimietersVariants = new String[]{",", "\t", "|",";"};

            int indexBestDelimiter = -1;
            boolean foundDenominator = false;

            // Sample lines are tried as middle, random, last, first; the first sample that yields
            // a delimiter ends the search.
            for (int d = CSVImporterLineTypeEnum.LineMiddle; d <= CSVImporterLineTypeEnum.LineFirst; d++) {

                String line = null;
                if (!quickenEssentialsFileType) {
                    // With no lines getValidLine returns -1, the array access throws, and the
                    // catch below makes the method return null.
                    line = arrayLines[getValidLine(d)];
                }
                else {
                    line = arrayLines[getValidLine(CSVImporterLineTypeEnum.LineQuicken)];
                }

                for (int i = 0; i < arrayOfDelimietersVariants.length; i++) {
                    ArrayList<String> currentArrayForCheck = splitStringByCharacter(arrayOfDelimietersVariants[i], line);
                    if (currentArrayForCheck.size() >= CSV_MIN_OCCURENCES_FOUND) {

                        // This scan includes the sample line itself, so any candidate that gives
                        // the sample three or more cells is accepted here.
                        for (int j = 0; j < arrayLines.length; j++) {
                            String currentLine = arrayLines[j];
                            int countOccur = splitStringByCharacter(arrayOfDelimietersVariants[i], currentLine).size();

                            if (countOccur == currentArrayForCheck.size()) {
                                indexBestDelimiter = i;
                                foundDenominator = true;
                                break;
                            }
                        }
                    }
                    if (foundDenominator) {
                        break;
                    }
                    else {
                        indexBestDelimiter = -1;
                    }
                }

                if (!foundDenominator) {
                    continue;
                }
                else {
                    break;
                }
            }

            // Cleared so the later CSVReader pass starts with an empty list.
            allLinedStrings.clear();


            if (indexBestDelimiter != -1) {
                return arrayOfDelimietersVariants[indexBestDelimiter];
            }



        } catch (Exception ee) {
        }


        return null;
    }

    /**
     * Tries candidate charsets in order and returns the first whose decoding re-encodes to exactly
     * the file's byte count without producing a U+FFFD replacement character. A charset that keeps
     * the byte count but yields replacement characters is remembered and returned when no
     * candidate passes both tests.
     */
    public String detectEncoding(String filePath, int encodingNum) {
        // The order matters: the first charset that passes both checks wins, so ASCII is preferred
        // for plain files before UTF8 is tried.
        String[] encString = new String[]{"ASCII","UTF8","SJIS","UTF-16","Cp1252","EUC_JP","ISO2022JP","MacRoman","ISO8859_1","UnicodeLittleUnmarked", ""};

        boolean skippingClause = true;
        byte[] textByteArray = null;

        String stringForSearch = null;

        try {
            textByteArray = StringsHelper.readFileAsByte(filePath);
        }
        catch(Exception e) {
            Log.e("CSVImporter", "cannot get byte array from file... everything will crash");
        }

        // skip encodings up to and including the given start index
        skippingClause = (encodingNum != 0);

        String encodingString2 = "";

        int index = 0;
        // With encodingNum 2, indices 0, 1 and 2 are skipped and decoding starts at index 3; with
        // 0, nothing is skipped.
        while (index < encString.length) {
            if (skippingClause) {
                skippingClause = encodingNum != index;
                index++;
                continue;
            }


            try {
                stringForSearch = new String(textByteArray, encString[index]);
            }
            catch(UnsupportedEncodingException e) {
                Log.e("CSVImporter", "unsupported encoding at index: " + index);
            }

            // Re-encoding the decoded text and comparing byte counts checks that the decoding lost
            // or added no bytes.
            if (stringForSearch != null) {
                int maxSizeOfByteArray = -1;
                try {
                    maxSizeOfByteArray = stringForSearch.getBytes(encString[index]).length;
                }
                catch(UnsupportedEncodingException e) {
                    Log.e("CSVImporter", "unsupported encoding at index: " + index);
                }

                boolean goodTest1 = (stringForSearch.contains("\uFFFD"));
                boolean goodTest = (maxSizeOfByteArray == textByteArray.length) && !goodTest1;
                if (goodTest) {
                    return encString[index];
                }
                else {
                    // Same byte count but replacement characters appeared: kept as a fallback,
                    // overwritten by any later charset with the same result.
                    if (maxSizeOfByteArray == textByteArray.length) {
                        encodingString2 = encString[index];
                    }
                    else {
                        //bom
                        goodTest = (textByteArray.length - maxSizeOfByteArray) == 3 && (textByteArray.length > 3) && (textByteArray[0] == 0xEF) && (textByteArray[1] == 0xBB) && (textByteArray[2] == 0xBF);

                        if (goodTest) {
                            return encodingString2;
                        }
                    }
                }
            }

            index++;
        }

        return encodingString2;
    }



    /**
     * Returns the index of a sample line of the requested kind, or -1 when allLinedStrings is
     * empty. Lines count as non-trivial when they have more than three characters, measured as the
     * string length for raw lines and the sum of cell lengths for parsed rows. When no line
     * qualifies, the result stays 0.
     */
    public int getValidLine(int lineType) {
        if (allLinedStrings.size() <= 0) {
            return -1;
        }

        int returnValue = 0;

        // For the middle kind the result is 0 both for a single line and for longer files, since
        // only the single-line case is assigned.
        if (lineType == CSVImporterLineTypeEnum.LineMiddle) {
            if (allLinedStrings.size() == 1) {
                returnValue = (allLinedStrings.size() - 1) / 2;
            }
        }
        else {
            // The random index is taken modulo size minus one, so with 10 lines it falls in 0 to 8
            // and the last line is never chosen.
            if (lineType == CSVImporterLineTypeEnum.LineRandom) {

                Random randomGenerator = new Random();
                int randomIndex = 0;
                int MAX = Integer.MAX_VALUE;

                if (allLinedStrings.size() != 1) {
                    randomIndex = randomGenerator.nextInt(MAX);
                    randomIndex = randomIndex % (allLinedStrings.size() - 1);

                    returnValue = randomIndex;
                }
            } else {
                // Scans backwards so trailing blank or near-empty lines are passed over.
                if (lineType == CSVImporterLineTypeEnum.LineLast) {
                    for (int i = allLinedStrings.size() - 1;i >= 0;i--) {
                        int totalLetters = 0;
                        Object object = allLinedStrings.get(i);

                        if (object instanceof String) {
                            String line = (String) object;
                            totalLetters = line.length();
                        }

                        if (object instanceof List) {
                            List line = (List) object;
                            for (String column : (List<String>)line) {
                                totalLetters += column.length();
                            }
                        }

                        // The threshold is more than three characters; a row of two empty cells
                        // and "ab" totals 2 and is skipped.
                        if (totalLetters > 3) {
                            returnValue = i;
                            break;
                        }
                    }
                }
                else {

                    if (lineType == CSVImporterLineTypeEnum.LineFirst) {
                        for (int i = 0;i < allLinedStrings.size();i++) {
                            int totalLetters = 0;
                            Object object = allLinedStrings.get(i);

                            if (object instanceof String) {
                                String line = (String) object;
                                totalLetters = line.length();
                            }

                            if (object instanceof List) {
                                List line = (List) object;
                                for (String column : (List<String>)line) {
                                    totalLetters += column.length();
                                }
                            }

                            if (totalLetters > 3) {
                                returnValue = i;
                                break;
                            }
                        }
                    }
                    else {
                        // Starts at index 6 so the report preamble lines of a Quicken report are
                        // never chosen.
                        if (lineType == CSVImporterLineTypeEnum.LineQuicken) {
                            for (int i = 6;i < allLinedStrings.size();i++) {
                                int totalLetters = 0;
                                Object object = allLinedStrings.get(i);

                                if (object instanceof String) {
                                    String line = (String) object;
                                    totalLetters = line.length();
                                }

                                if (object instanceof List) {
                                    List line = (List) object;
                                    for (String column : (List<String>)line) {
                                        totalLetters += column.length();
                                    }
                                }

                                if (totalLetters > 3) {
                                    returnValue = i;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return returnValue;
    }



    /**
     * Appends a category and then its children depth-first, children sorted by name, so Food with
     * children Restaurants and Groceries yields Food, Groceries, Restaurants. The sort reorders
     * each childCategories list in place.
     */
    public ArrayList<FDICategory> expandCategory(FDICategory category, ArrayList<FDICategory> expandedArray) {
        expandedArray.add(category);

        List<FDICategory> subcat = category.childCategories;

        Collections.sort(subcat, FDICategory.comparatorByName);

        for (FDICategory c : subcat) {
            expandedArray = expandCategory(c, expandedArray);
        }

        return expandedArray;
    }

    /**
     * Normalizes an amount cell to a string of digits, ',', '.' and '-'. Every listed minus-like
     * character becomes '-', then everything else is dropped. Example: "(1,234.50 USD)" becomes
     * "-1,234.50 USD" and then "-1,234.50". Null or empty input returns "0".
     */
    @Override
    public String getAmountFromString(String amountStringToConvert) {
        if ((amountStringToConvert == null) || (amountStringToConvert.length() == 0)) {
            return "0";
        }

        // Variants of hyphen, dash and minus from Unicode are all mapped to the plain '-' before
        // filtering, so the sign survives the digit filter.
        String[] signsForMinus = new String[] {"\u2043","\u2212","\u207B","\u208B","\u002D","\u058A","\u05BE","\u2010","\u2011","\u2012","\u2013","\u2014","\u2015","\u2014","\uFE63","\uFF0D"};

        String stringToReturn = amountStringToConvert;

        for (String singMinusString : signsForMinus) {
            stringToReturn = stringToReturn.replace(singMinusString, CSV_MINUS);
        }

        // Outer parentheses are replaced by a leading minus, so "(12.50)" comes back as "-12.50".
        if (stringToReturn.startsWith("(") && stringToReturn.endsWith(")")) {
            stringToReturn = stringToReturn.replace("(", "");
            stringToReturn = stringToReturn.replace(")", "");
            stringToReturn = CSV_MINUS + stringToReturn;
        }

        // Currency symbols, letters and spaces are removed here, so "$12" becomes "12".
        StringBuilder outputString = new StringBuilder();
        for (int i = 0; i < stringToReturn.length(); i++) {
            Character ch = stringToReturn.charAt(i);
            if (",.-0123456789".contains(Character.toString(ch))) {
                outputString.append(ch);
            }
        }

        return outputString.toString();
    }

	/**
	 * Loads the file into allLinedStrings, picks the header row and links its columns. Each
	 * attempt detects the encoding, the Quicken markers and the delimiter, then parses with
	 * CSVReader. An empty encoding result returns false at once. Returns
	 * isThreadDataLoadSuccessfull, which is false on any exception.
	 */
	@Override
	public boolean loadFromSourceData() {
		try {
            // Reset first so a missing delimiter keeps the loop condition true and the attempt is
            // retried.
            isThreadDataLoadSuccessfull = false;

            String encodingString = "";

            int decodingAttempts = 0;
            do {
                encodingString = detectEncoding(importSourceURL, 0);
                decodingAttempts++;
                // The Quicken check must come before delimiter detection because detectDelimiter
                // chooses its sample line from this flag.
                quickenEssentialsFileType = isQuickenFileFormat(importSourceURL, encodingString);
                delimiterCharacter = detectDelimiter(importSourceURL, encodingString);

                if (encodingString.equals("")) {
                    return false;
                }

                // continue jumps to the loop condition; with the flag still false, another attempt
                // runs, up to 50 attempts in all.
                if ((delimiterCharacter == null) || (delimiterCharacter.length() <= 0)) {
                    continue;
                }

                // Only the first character of the detected delimiter is used by CSVReader.
                CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(importSourceURL), encodingString), delimiterCharacter.charAt(0));
                List<String[]> liness = reader.readAll();

                // Clears rows from any earlier attempt before adding the newly parsed ones.
                allLinedStrings.removeAll(allLinedStrings);

                // Cells whose trimmed text ends with a quote are shortened; a cell that is a lone
                // quote becomes empty.
                for (String[] line : liness) {
                    for (int i = 0; i < line.length; i++) {
                        if (line[i].trim().endsWith("\"")) {
                            if (line[i].trim().length() > 1) {
                                line[i] = line[i].trim().substring(0, line[i].length() - 2);
                            }
                            else {
                                line[i] = "";
                            }
                        }
                    }

                    // Each row is stored as a fixed-size List view of the parsed array, which
                    // findHeaderLineNum and the conversion code cast back to List.
                    allLinedStrings.add(Arrays.asList(line));
                }

                reader.close();

                isThreadDataLoadSuccessfull = true;

            } while (!encodingString.equals("") && ((allLinedStrings.size() < 1) || !isThreadDataLoadSuccessfull) && decodingAttempts < 50);

            // Any of these conditions means no usable rows were read, so nothing is linked.
            if (encodingString.equals("") || (allLinedStrings.size() < 1) || !isThreadDataLoadSuccessfull || (decodingAttempts == 50)) {
                return false;
            }

            // The header row must be chosen from parsed rows, so this runs only after
            // allLinedStrings holds Lists.
            int indexHeaderLineNum = findHeaderLineNum();

            csvLineArray = new ArrayList<String>();
            csvLineArray.addAll((List) allLinedStrings.get(indexHeaderLineNum));

            // autoLinkFields reads csvLineArray, so the header cells must be copied in first.
            autoLinkFields();

            isThreadDataLoadSuccessfull = true;

        } catch (Exception e) {
            Log.e("CSVImporter", "Error: " + e.getMessage(), e);
            isThreadDataLoadSuccessfull = false;
        }

		return isThreadDataLoadSuccessfull;
	}

	/**
	 * Returns the amount text unchanged; every amount path in the conversion goes through it.
	 */
	protected String convertAmountTextToCurrentLocal(String amountString) {
		return amountString;
	}

    /**
     * Decides whether a newly detected date pattern may replace the current one. Returns false
     * when no date was detected. The first pattern seen is adopted, and the same pattern again
     * returns true. A different pattern is accepted only if the given format string parses every
     * transaction date in both the loose list and all accounts; then every date is re-parsed with
     * it and the pattern is adopted.
     */
    public boolean checkCurrentDateFormatPatternWithPattern(int newDateFormatPattern, java.util.Date detectedDateFormat, String dateFormatStringForCheck, ArrayList<FDITransaction> accountTransArray, ArrayList<FDIAccount> accountsArray) {
        if (detectedDateFormat == null) {
            return false;
        }

        if (currentDateFormatPattern == 0) {
            currentDateFormatPattern = newDateFormatPattern;
        }
        else {
            if (currentDateFormatPattern != newDateFormatPattern) {

                boolean formatsAreEqual = false;

                // An empty format string cannot be checked, so a changed pattern is refused.
                if (!dateFormatStringForCheck.equals("")) {
                    formatsAreEqual = true;

                    // One date that fails to parse rejects the new format for the whole import.
                    for (FDITransaction tr : accountTransArray) {
                        Date dateForCheck = DateHelper.dateFromString(tr.dateStr, dateFormatStringForCheck);

                        if (dateForCheck == null) {
                            formatsAreEqual = false;
                            break;
                        }
                    }

                    if (formatsAreEqual) {
                        for (FDIAccount acc : accountsArray) {
                            for (FDITransaction tr : acc.transactionsArray) {
                                Date dateForCheck = DateHelper.dateFromString(tr.dateStr, dateFormatStringForCheck);

                                if (dateForCheck == null) {
                                    formatsAreEqual = false;
                                    break;
                                }

                            }

                            if (!formatsAreEqual) {
                                break;
                            }

                        }
                    }

                    // Dates are reassigned only after the full check passes, so a rejected format
                    // leaves all dates untouched.
                    if (formatsAreEqual) {
                        for (FDITransaction tr : accountTransArray) {
                            Date dateForCheck = DateHelper.dateFromString(tr.dateStr, dateFormatStringForCheck);
                            tr.setDate(dateForCheck);
                        }
                        for (FDIAccount acc : accountsArray) {
                            for (FDITransaction tr : acc.transactionsArray) {
                                Date dateForCheck = DateHelper.dateFromString(tr.dateStr, dateFormatStringForCheck);
                                tr.setDate(dateForCheck);
                            }
                        }
                    }
                }

                if (formatsAreEqual) {
                    currentDateFormatPattern = newDateFormatPattern;
                }

                return formatsAreEqual;

            } else {
                return true;
            }
        }

        return true;
    }

    // Field types: 1 date, 2 amount, 3 debit, 4 credit, 5 description, 6 payee,
    // 7 category, 8 account, 9 transfer, 10 check number, 11 memo, 12 tags
    public boolean convertFieldsIntoImportClasses() {
        // Turns the parsed rows into accounts, transactions, payees and categories using the links
        // in linkedCSVArray; loadFromSourceData must have run first. Accounts come from the
        // account and transfer columns, or a single account named after the file. Each row with
        // enough cells, not entirely blank, with a matching account, a non-zero amount and a date
        // becomes a transaction. Returns whether any transaction was kept, or false on an
        // exception.
        try {

            // Holds the file name when there is no account column; rows are then matched to that
            // single account by this name.
            String accountNameXLS = "";

            ArrayList<FDIAccount> accounts = new ArrayList<FDIAccount>();

            int indexOfIndexPayee = indexOfField(6);
            int indexOfIndexCategory = indexOfField(7);

            ArrayList<FDICategory> expenseCategories = new ArrayList<FDICategory>();
            HashMap<String, FDICategory> expenseCategoriesMap = new HashMap<String, FDICategory>();
            HashMap<String, FDICategory> incomeCategoriesMap = new HashMap<String, FDICategory>();
            ArrayList<String> payeesArray = new ArrayList<String>();

            // One account per distinct non-empty account cell, each typed CASH with a zero
            // balance.
            if (isValueFoundOk(indexOfField(8))) {
                for (int currIndex = 0; currIndex < allLinedStrings.size(); currIndex++) {
                    if ((firstLineContainsNames) && (currIndex == 0)) {
                        continue;
                    }
                    java.util.List currentLine = (List) allLinedStrings.get(currIndex);
                    // Rows with fewer than three cells are not data rows and are skipped here and
                    // in the main loop.
                    if (currentLine.size() < 3) {
                        continue;
                    }

                    if (!cellAtField(8, currentLine).trim().equals("")) {
                        String accountName = cellAtField(8, currentLine).trim();

                        FDIAccount newAccount = new FDIAccount();
                        newAccount.setName(accountName);
                        newAccount.setBalance(0.0);
                        newAccount.setType("CASH");
                        newAccount.transactionsArray = new ArrayList<FDITransaction>();

                        boolean shouldAddAccount = true;

                        for (int i = 0; i < accounts.size(); i++) {
                            FDIAccount acc = accounts.get(i);
                            if (acc.name.equals(accountName)) {
                                shouldAddAccount = false;

                                break;
                            }

                        }

                        // Header-like names, in English or the localized account and none labels,
                        // are not turned into accounts, which also keeps the header row out.
                        if (accountName.equals("Account") || accountName.equals("Accounts") || (accountName.equals(AppDelegate.getContext().getResources().getString(R.string.LBL_RECONCILE_LBL1))) || (accountName.equals(AppDelegate.getContext().getResources().getString(R.string.BTN_NONE)))) {
                            shouldAddAccount = false;
                        }

                        if (shouldAddAccount) {
                            accounts.add(newAccount);
                        }
                    }
                }

                java.util.Collections.sort(accounts, FDIAccount.comparatorByName);
                accountNameXLS = "";
            }
            else {
                // Without an account column, every transaction goes to one account named after the
                // source file, for example "bank.csv".
                String inputStringName = (new File(importSourceURL)).getName();

                accountNameXLS = inputStringName;
                FDIAccount newAccount = new FDIAccount();
                newAccount.setName(inputStringName);
                newAccount.setBalance(0.0);
                newAccount.setType("CASH");
                newAccount.transactionsArray = new ArrayList<FDITransaction>();

                accounts.add(newAccount);
            }


            // Transfer targets also become accounts so transfers have both ends; names matching an
            // existing account are not added twice.
            if (isValueFoundOk(indexOfField(9))) {
                for (int currIndex = 0; currIndex < allLinedStrings.size(); currIndex++) {
                    if (firstLineContainsNames && (currIndex == 0)) {
                        continue;
                    }

                    List currentLine = (List) allLinedStrings.get(currIndex);
                    if (currentLine.size() < 3) {
                        continue;
                    }

                    if (!cellAtField(9, currentLine).trim().equals("")) {
                        String accountName = cellAtField(9, currentLine).trim();

                        FDIAccount newAccount = new FDIAccount();
                        newAccount.setName(accountName);
                        newAccount.setBalance(0.0);
                        newAccount.setType("CASH");
                        newAccount.transactionsArray = new ArrayList<FDITransaction>();

                        boolean shouldAddAccount = true;

                        for (int i = 0; i < accounts.size(); i++) {
                            FDIAccount acc = accounts.get(i);
                            if (acc.name.equals(accountName)) {
                                shouldAddAccount = false;

                                break;
                            }

                        }

                        // Header-like transfer names, in English or the localized labels, are
                        // excluded the same way as account names.
                        if (accountName.equals("Transfer") || accountName.equals("Transfers") || (accountName.equals(AppDelegate.getContext().getResources().getString(R.string.LBL_FILTER_TYPE3))) || (accountName.equals(AppDelegate.getContext().getResources().getString(R.string.BTN_NONE)))) {
                            shouldAddAccount = false;
                        }

                        if (shouldAddAccount) {
                            accounts.add(newAccount);
                        }
                    }
                }

                java.util.Collections.sort(accounts, FDIAccount.comparatorByName);
            }

            // Main pass: each row is copied so the padding below does not change the stored row.
            for (int currIndex = 0; currIndex < allLinedStrings.size(); currIndex++) {
                    List currentLine = null;
                    currentLine = new ArrayList();
                    currentLine.addAll((List) allLinedStrings.get(currIndex));

                    if (currentLine.size() < 3) {
                        continue;
                    }


                // Short rows are padded with empty cells up to the number of header columns, so
                // every linked column index is in range.
                if (currentLine.size() < linkedCSVArray.size()) {
                    int missingCells = linkedCSVArray.size() - currentLine.size();
                    for (int i = 0; i < missingCells; i++) {
                        currentLine.add("");
                    }
                }

                int emptyValues = 0;
                for (int i = 0; i < currentLine.size(); i++) {
                    if (((String) currentLine.get(i)).trim().equals("")) {
                        emptyValues++;
                    }
                }

                // Rows where every cell is blank after trimming produce nothing.
                if (emptyValues == currentLine.size()) {
                    //This line is totally empty...
                    continue;
                }

                FDIAccount currentAccount = null;
                ArrayList<FDITransaction> currentAccountTransactions = null;
                String currentAccountStringName = "";

                // The row's account cell picks the account; a name not in the list, such as the
                // header's own "Account" title, leaves currentAccount null and the row is dropped.
                if (isValueFoundOk(indexOfField(8))) {
                    currentAccountStringName = cellAtField(8, currentLine).trim();

                    for (int i = 0; i < accounts.size(); i++) {
                        FDIAccount acc = accounts.get(i);

                        if (acc.name.equals(currentAccountStringName)) {
                            currentAccount = acc;
                            // Works on a copy of the account's list and writes it back at the end
                            // of the row.
                            currentAccountTransactions = new ArrayList<FDITransaction>();
                            if (acc.transactionsArray != null) {
                                currentAccountTransactions.addAll(acc.transactionsArray);
                            }

                            break;
                        }
                    }
                }
                else {
                    for (int i = 0; i < accounts.size(); i++) {
                        FDIAccount acc = accounts.get(i);
                        if (acc.name.equals(accountNameXLS)) {
                            currentAccount = acc;
                            if (currentAccount.transactionsArray == null) {
                                currentAccountTransactions = new ArrayList<FDITransaction>();
                            }
                            else {
                                currentAccountTransactions = new ArrayList<FDITransaction>();
                                currentAccountTransactions.addAll(currentAccount.transactionsArray);
                            }

                            break;
                        }
                    }
                }

                if (currentAccount != null) {

                    FDITransaction transaction = new FDITransaction();

                    String nameNSS = "";
                    if (isValueFoundOk(indexOfField(5))) {
                        nameNSS = cellAtField(5, currentLine).trim();
                    }

                    String memoNSS = "";
                    if (isValueFoundOk(indexOfField(11))) {
                        memoNSS = cellAtField(11, currentLine).trim();
                    }

                    String tagsNSS = "";
                    if (isValueFoundOk(indexOfField(12))) {
                        tagsNSS = cellAtField(12, currentLine).trim();
                    }

                    String tansfeAccountTemp = "";

                    boolean transferAlreadySelected = false;
                    // A transfer comes from the transfer column when linked; otherwise a payee
                    // written as "<Savings>" marks a transfer to "Savings".
                    if (isValueFoundOk(indexOfField(9))) {
                        String tempstring = cellAtField(9, currentLine).trim();
                        tansfeAccountTemp = tempstring;
                    }
                    else {
                        if (isValueFoundOk(indexOfField(6))) {
                            String payeeStringTemp = cellAtField(6, currentLine);
                            if (payeeStringTemp != null) {
                                payeeStringTemp = payeeStringTemp.trim();
                                // Needs more than two characters, so "<>" is treated as an
                                // ordinary payee.
                                if ((payeeStringTemp.length() > 2) && (payeeStringTemp.charAt(0) == '<') && (payeeStringTemp.charAt(payeeStringTemp.length() - 1) == '>')) {
                                    transferAlreadySelected = true;
                                    String tempstring = payeeStringTemp.substring(1, payeeStringTemp.length() - 1);

                                    tansfeAccountTemp = tempstring;
                                }
                            }
                        }
                    }

                    if (isValueFoundOk(indexOfField(10))) {
                        String tempstring = cellAtField(10, currentLine).trim();
                        if (tempstring.length() > 0) {
                            transaction.checkbookNumber = tempstring;
                        }
                    }

                    String categoryStringForTreatment = "";
                    // A category is kept only when the row is not a transfer.
                    if (isValueFoundOk(indexOfField(7)) && tansfeAccountTemp.equals("")) {
                        categoryStringForTreatment = cellAtField(7, currentLine).trim();

                        // Path parts split on ':' or, when that gives at most one part, on '>',
                        // are trimmed and rejoined with ':', so "Food > Groceries" becomes
                        // "Food:Groceries".
                        String[] separatedArray = StringsHelper.customSplitFromString(categoryStringForTreatment, ":");

                        if (separatedArray.length <= 1) {
                            separatedArray = StringsHelper.customSplitFromString(categoryStringForTreatment, ">");
                        }

                        categoryStringForTreatment = null;
                        for (String subCat : separatedArray) {
                            if (categoryStringForTreatment == null)
                                categoryStringForTreatment = subCat.trim();
                            else
                                categoryStringForTreatment = categoryStringForTreatment + ":" + subCat.trim();

                        }

                    } else {
                        categoryStringForTreatment = "";
                    }

                    String payeeStringForTreatment = "";
                    // Payee is dropped for transfers, including those found through the
                    // angle-bracket payee form.
                    if (isValueFoundOk(indexOfField(6)) && tansfeAccountTemp.equals("") && !transferAlreadySelected) {
                        payeeStringForTreatment = cellAtField(6, currentLine).trim();
                    } else {
                        payeeStringForTreatment = "";
                    }

                    String dateStringNSS = "";
                    if (isValueFoundOk(indexOfField(1))) {

                        String dateFromCSV = cellAtField(1, currentLine).trim();

                        dateStringNSS = dateFromCSV;
                    }

                    String valueStringNSS = "";
                    // With an amount column, the normalized text is used; if normalization leaves
                    // nothing, the cell is reused with ',' and '.' removed.
                    if (isValueFoundOk(indexOfField(2))) {

                        String tempstring = getAmountFromString(cellAtField(2, currentLine).trim());
                        valueStringNSS = convertAmountTextToCurrentLocal(tempstring);

                        if (!(valueStringNSS.length() > 0)) {
                            String text = cellAtField(2, currentLine).trim();
                            String currentTextForDecimalString = text.replace(",", "");
                            currentTextForDecimalString = currentTextForDecimalString.replace(".", "");
                            valueStringNSS = convertAmountTextToCurrentLocal(currentTextForDecimalString);
                        }

                        // A value still wrapped in parentheses is turned into a negative one.
                        if ((valueStringNSS != null) && valueStringNSS.startsWith("(") && valueStringNSS.endsWith(")")) {
                            valueStringNSS = valueStringNSS.replace("(", "");
                            valueStringNSS = valueStringNSS.replace(")", "");
                            valueStringNSS = "-" + valueStringNSS;
                        }
                    } else {
                        // With no single amount column, debit and credit are combined. A non-zero
                        // debit is forced negative, and a credit has its '-' and '(' removed first.
                        if (isValueFoundOk(indexOfField(4)) || isValueFoundOk(indexOfField(3))) {

                            String originalValueStringNSS = "";

                            String valueDebitStringNSS = "";
                            // Debit text is normalized; any non-zero debit gets a leading '-', so
                            // "12.50" becomes "-12.50" and an empty debit stays "0".
                            if (isValueFoundOk(indexOfField(3))) {
                                String strForCurrentStringValue = cellAtField(3, currentLine);
                                strForCurrentStringValue = getAmountFromString(cellAtField(3, currentLine));
                                String tempstring = strForCurrentStringValue;

                                valueDebitStringNSS = convertAmountTextToCurrentLocal(tempstring);

                                if (valueDebitStringNSS == null || !(valueDebitStringNSS.length() > 0)) {
                                    String text = cellAtField(3, currentLine);
                                    String currentTextForDecimalString = text.replace(",", "");
                                    currentTextForDecimalString = currentTextForDecimalString.replace(".", "");
                                    valueDebitStringNSS = convertAmountTextToCurrentLocal(getAmountFromString(currentTextForDecimalString));
                                }

                                if (valueDebitStringNSS != null) {
                                    // Only these literal spellings of zero are left unsigned;
                                    // other zero forms such as "0,00" get a '-'.
                                    boolean valueDebitStringNSSEqualsToZero = (valueDebitStringNSS.equals("0.0") || valueDebitStringNSS.equals("0") || valueDebitStringNSS.equals("0.00"));

                                    if ((valueDebitStringNSS.length() > 0) && !valueDebitStringNSSEqualsToZero) {
                                        if (!valueDebitStringNSS.substring(0, 1).equals(CSV_MINUS)) {
                                            valueDebitStringNSS = CSV_MINUS + valueDebitStringNSS;
                                        }
                                    }
                                }

                            }

                            String valueCreditStringNSS = "";
                            if (isValueFoundOk(indexOfField(4))) {


                                // Credit has '-' and '(' removed before normalization, so credit
                                // amounts are never negative.
                                String strForCurrentStringValue = getAmountFromString(cellAtField(4, currentLine).replace("-", "").replace("(", ""));
                                String tempstring = strForCurrentStringValue;

                                valueCreditStringNSS = convertAmountTextToCurrentLocal(tempstring);

                                if (valueCreditStringNSS == null || !(valueCreditStringNSS.length() > 0)) {
                                    String text = cellAtField(4, currentLine);
                                    String currentTextForDecimalString = text.replace(",", "");
                                    currentTextForDecimalString = currentTextForDecimalString.replace(".", "");
                                    valueCreditStringNSS = convertAmountTextToCurrentLocal(getAmountFromString(currentTextForDecimalString));
                                }



                                Double valueDebitStringNum = NumberHelper.parseDouble(valueDebitStringNSS);
                                if (valueDebitStringNum == null) { valueDebitStringNum = 0.0; }
                                Double valueCreditStringNum = NumberHelper.parseDouble(valueCreditStringNSS);
                                if (valueCreditStringNum == null) { valueCreditStringNum = 0.0; }
                                // Credit wins when the debit is null, or when the debit is zero
                                // and the credit non-zero (threshold 0.0001). With debit "" and
                                // credit "40.00", the debit becomes "0", the credit is non-zero,
                                // and the result is "40.00"; otherwise the debit is kept.
                                if ((valueDebitStringNSS == null) || (valueCreditStringNSS != null) && (Math.abs(valueDebitStringNum) < 0.0001) && (Math.abs(valueCreditStringNum) >= 0.0001)) {
                                    originalValueStringNSS = valueCreditStringNSS;
                                } else {
                                    originalValueStringNSS = valueDebitStringNSS;
                                }
                            } else {
                                originalValueStringNSS = valueDebitStringNSS;
                            }

                            if (originalValueStringNSS != null) {
                                originalValueStringNSS = originalValueStringNSS.trim();
                            } else {
                                originalValueStringNSS = "";
                            }


                            valueStringNSS = originalValueStringNSS;
                        }
                    }

                    // Description falls back to the category, then the payee, then the localized
                    // unnamed-transaction text.
                    if (nameNSS.length() > 0) {
                        transaction.desc = nameNSS;
                    } else {
                        if (categoryStringForTreatment.length() > 0) {
                            transaction.desc = categoryStringForTreatment;
                        } else {
                            if (payeeStringForTreatment.length() > 0) {
                                transaction.desc = payeeStringForTreatment;
                            } else {
                                transaction.desc = AppDelegate.getContext().getResources().getString(R.string.UNNAMED_TRANSACTION);
                            }
                        }
                    }

                    transaction.memo = memoNSS;

                    transaction.tagNames =  tagsNSS;

                    // Payee is set only when non-empty and is cleared again when the row is a
                    // transfer.
                    transaction.payeeName = null;
                    if (payeeStringForTreatment.length() > 0) {
                        transaction.payeeName = payeeStringForTreatment;
                    }

                    // A transfer back to the row's own account is ignored, leaving the transaction
                    // as an ordinary one.
                    if (tansfeAccountTemp.equals("") || tansfeAccountTemp.equals(currentAccount.name)) {

                    } else {
                        transaction.transferAccountName = tansfeAccountTemp;
                        transaction.payeeName = null;
                    }


                    // amountStr keeps the text with separators, while the parsed amount below uses
                    // it with ',' and '.' removed, so "-1,234.50" parses as -123450.
                    transaction.amountStr = valueStringNSS;

                    if ((valueStringNSS != null) && (valueStringNSS.length() > 0)) {
                        valueStringNSS = valueStringNSS.replace(",", "");
                        valueStringNSS = valueStringNSS.replace(".", "");
                        try {
                            transaction.setAmount(NumberHelper.parseDouble(valueStringNSS));
                        } catch (Exception e) {
                            transaction.setAmount(0.0);
                            valueStringNSS = null;
                        }

                    }

                    boolean shouldSkipTransaction = false;

                    // Rows with a missing, unparsable or zero amount are skipped.
                    if ((valueStringNSS == null) || !(transaction.amountStr.length() > 0) || (transaction.getAmount() == 0) || transaction.amountStr.equals("0") || valueStringNSS.equals("")) {
                        shouldSkipTransaction = true;

                    }
                	// The category gets the whole transaction amount as a single split.
                	if ((categoryStringForTreatment != null) && (categoryStringForTreatment.length() > 0) && !shouldSkipTransaction) {
                        transaction.categoriesNames = new ArrayList<String>();
                        transaction.categoriesNames.add(categoryStringForTreatment);


                        transaction.categoriesMoney = new ArrayList<Object>();
                        transaction.categoriesMoney.add(transaction.amountStr);
                    }

                    boolean dateStringInPlainWords = false;

                    // A date cell equal to a header cell that is only letters optionally followed
                    // by digits, such as "Date", marks the header row and is skipped.
                    if (csvLineArray.contains(dateStringNSS)) {
                        Pattern pattern = Pattern.compile("[a-zA-Z]+[0-9]*");
                        Matcher matcher = pattern.matcher(dateStringNSS);
                        dateStringInPlainWords = matcher.matches();
                    }

                    if ((dateStringNSS != null) && (dateStringNSS.length() > 0) && !dateStringInPlainWords) {

                        transaction.dateStr = dateStringNSS;

                    } else {
                        shouldSkipTransaction = true;
                    }


                    // Only kept transactions add payees and categories.
                    if (!shouldSkipTransaction) {
                        somethingWasGoodInsideTheFile = true;

                        currentAccountTransactions.add(transaction);

                        // Payees are collected once each, compared by exact text.
                        if (isValueFoundOk(indexOfIndexPayee)) {
                            if ((payeeStringForTreatment != null) && !payeeStringForTreatment.trim().equals("")) {

                                if (payeeStringForTreatment.length() > 0) {

                                    boolean foundPayee = false;
                                    for (int i = 0; i < payeesArray.size(); i++) {
                                        String container = payeesArray.get(i);
                                        if (container.equals(payeeStringForTreatment)) {
                                            foundPayee = true;
                                            break;
                                        }
                                    }

                                    if (!foundPayee) {
                                        payeesArray.add(payeeStringForTreatment);
                                    }
                                }
                            }
                        }


                        // The category is read straight from the row, so transfer rows with a
                        // category cell also create categories.
                        if (isValueFoundOk(indexOfIndexCategory)) {

                            String categoryAll = ((String) currentLine.get(indexOfIndexCategory)).trim();

                            String[] separatedArray = StringsHelper.customSplitFromString(categoryAll, ":");

                            if (separatedArray.length <= 1) {
                                separatedArray = StringsHelper.customSplitFromString(categoryAll, ">");
                            }


                            // The sign of the amount decides whether the category path is built in
                            // the expense or the income tree, so the same name can exist in both.
                            double valueStringNum = NumberHelper.parseDouble(valueStringNSS);
                            boolean transactionIsExpence = (valueStringNum < 0.0);

                            // Each level is looked up by its full path, for example "Food" and
                            // then "Food:Groceries", so shared parents are reused.
                            if ((separatedArray.length >= 1) && !(separatedArray[0].trim().equals((""))))  {
                                FDICategory parentCategory = null;

                                String currentCategoryFuulName = null;

                                for (String subCat : separatedArray) {

                                    if (currentCategoryFuulName == null) {
                                        currentCategoryFuulName = subCat.trim();
                                    }
                                    else {
                                        currentCategoryFuulName = currentCategoryFuulName + ":" + subCat.trim();
                                    }
                                    FDICategory category = null;
                                    if (transactionIsExpence) {
                                        if (expenseCategoriesMap.containsKey(currentCategoryFuulName)) {
                                            category = expenseCategoriesMap.get(currentCategoryFuulName);
                                        }
                                    }
                                    else {
                                        if (incomeCategoriesMap.containsKey(currentCategoryFuulName)) {
                                            category = incomeCategoriesMap.get(currentCategoryFuulName);
                                        }
                                    }

                                    // A new category is linked under the previous level and
                                    // registered in the map for its type.
                                    if (category == null) {
                                        category = new FDICategory();
                                        category.name = subCat;
                                        category.fullName = currentCategoryFuulName;
                                        category.parentCategory = parentCategory;
                                        category.isExpense = transactionIsExpence;
                                        if (parentCategory != null) {
                                            parentCategory.childCategories.add(category);
                                        }

                                        if (transactionIsExpence) {
                                            expenseCategoriesMap.put(currentCategoryFuulName, category);
                                        }
                                        else {
                                            incomeCategoriesMap.put(currentCategoryFuulName, category);
                                        }

                                        // Every new category, expense or income, goes into this
                                        // list, which later becomes the full category list.
                                        expenseCategories.add(category);
                                    }

                                    parentCategory = category;

                                }
                            }
                        }

                    }

                    // An account whose list stays empty gets null rather than an empty list.
                    if (currentAccountTransactions.size() > 0) {
                        currentAccount.transactionsArray = currentAccountTransactions;
                    }
                    else {
                        currentAccount.transactionsArray = null;
                    }
                }

            }

            setAccountsArray(accounts);

            // Payees are sorted and published only when a payee column is linked; otherwise the
            // payee list is null.
            if (isValueFoundOk(indexOfIndexPayee)) {
                Collections.sort(payeesArray, StringsHelper.comparator);
                this.payeesArray = payeesArray;
            }
            else {
                this.payeesArray = null;
            }


            // Without a category column, categories and their types are left null.
            if (!isValueFoundOk(indexOfIndexCategory)) {
                categoriesArray = null;
                categoriesTypesArray = null;
            }
            else {
                // Top-level categories are sorted by name and expanded depth-first, so each parent
                // directly precedes its sorted children.
                ArrayList<FDICategory> topLevelCategories = new ArrayList<FDICategory>();
                for (FDICategory cat : expenseCategories) {
                    if (cat.getParentCategory() == null) {
                        topLevelCategories.add(cat);
                    }
                }

                expenseCategories.clear();

                java.util.Collections.sort(topLevelCategories, FDICategory.comparatorByName);

                for (FDICategory topLevelCat : topLevelCategories) {
                    expenseCategories = expandCategory(topLevelCat, expenseCategories);
                }

                categoriesArray = expenseCategories;


                // Type flags parallel categoriesArray: 1 for expense, 0 for income.
                ArrayList<Integer> categoryBoolTypesArray = new ArrayList<Integer>(categoriesArray.size());
                for (FDICategory cat : categoriesArray) {
                    categoryBoolTypesArray.add(cat.isExpense ? 1 : 0);
                }

                categoriesTypesArray = categoryBoolTypesArray;
            }

            // The inherited post-processing runs in this order: payee filtering, date format
            // detection, acceptable date formats, then amount format handling.
            removeIgnoredPayeesNames();

            findoutDateFormatAndRecalculateTransactionsDates();

            findoutAcceptableDateFormats();

            findOutAmountFormatAndRecalculateTransactionsAmount();

        } catch (Exception e) {
            Log.e("CSVImporter", "error parsing the csv file" ,e);
            return false;
        }

        // True only if some row produced a kept transaction, even when parsing otherwise
        // succeeded.
        return somethingWasGoodInsideTheFile;
    }
}
