/*
 * Prepares imports of finance data and picks the importer for them. An incoming file, given either
 * as an Android intent URI or as pasted text, is copied under FOLDER_APP_DATA plus importFiles/
 * with a name that does not clash with existing files. importerForURL then chooses a QIF, OFX, CSV
 * or MT importer from a path's extension, trying them in importerClassNames order. Pasted text
 * gets its extension by sniffing the content: fixed markers identify QIF, OFX and MT940, and CSV
 * is identified by a delimiter search over sample lines followed by a density check.
 */
package com.obdetra.libmoneywiz.Import;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Import.CSV.CSVImporter;
import com.obdetra.libmoneywiz.Import.MTImporter.MTImporter;
import com.obdetra.libmoneywiz.Import.OFX.OFXImporter;
import com.obdetra.libmoneywiz.Import.QIF.QIFImporter;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

public class FinanceDataImporterFactory {


    /**
     * Strategies for choosing a sample line in getValidCsvLine. findCsvDelimiterinText loops over
     * the integers 1 to 4, so LineMiddle, LineRandom, LineLast and LineFirst must stay consecutive
     * in that order. LineQuicken is used only for text that carries both the Filter Criteria: and
     * Net Total: markers.
     */
    private class CSVImporterLineTypeEnum {
        public static final int LineMiddle = 1, LineRandom = 2, LineLast = 3, LineFirst = 4, LineQuicken = 5;
    }

    /**
     * The minimum number of fields a sample line must split into before a candidate delimiter is
     * accepted.
     */
    private static final int CSV_MIN_OCCURENCES_FOUND = 3;

    /**
     * Must be set before either saveFileToApp is called. It must end with a path separator,
     * because paths are built by plain string concatenation with FOLDER_IMPORT_FILES.
     */
    public static String FOLDER_APP_DATA;

    public static final String FOLDER_IMPORT_FILES = "importFiles/";

    /**
     * The order sets priority: importerForURL returns the first importer that accepts an
     * extension, and the extension list follows the same order.
     */
    private static String[] importerClassNames = {"QIFImporter", "OFXImporter", "CSVImporter", "MTImporter"};

    /**
     * Returns the file extensions for which imports can be performed
     * @return a list containing the extensions of all importers
     **/
    public static ArrayList<String> allowedExtensionFromAllImporters() {
        // Concatenates each importer's allowedExtensions in importerClassNames order. Duplicates
        // are kept and a null list is skipped.
        ArrayList<String> outlist = new ArrayList<String>();

        for (int i = 0; i < importerClassNames.length; ++i) {
            String importer = importerClassNames[i];

            List<String> extensions = null;

            if (importer.equals("QIFImporter"))
            {
                extensions = QIFImporter.allowedExtensions();
            }
            else if (importer.equals("OFXImporter"))
            {
                extensions = OFXImporter.allowedExtensions();
            }
            else if (importer.equals("CSVImporter"))
            {
                extensions = CSVImporter.allowedExtensions();
            }
            else if (importer.equals("MTImporter"))
            {
                extensions = MTImporter.allowedExtensions();
            }

            if (extensions != null)
                outlist.addAll(extensions);
        }

        return outlist;
    }

    /**
     * Save the importing file to FOLDER_APP_DATA/importFiles
     * After this, this file could be added by {@link FinanceDataImporterFactory#importerForURL}.
     * @param intent intent with the URL of importing file
     * @param err receives the error message
     * @return		the path of saved file
     */
    public static String saveFileToApp(Intent intent, StringBuilder err) {
        // moving file to the importFiles path
        String importingFilePath = intent.getData().getPath();
        // The last URI segment is only a first guess at the name; the provider's display name may
        // replace it below.
        String fileName = intent.getData().getLastPathSegment();

        if (fileName == null)
            fileName = "untitled.qif";

        Context context = AppDelegate.getContext();

        boolean getFileNameFromAttachment = false;
        try {
            // Get the real file name from the content provider, e.g. for an email attachment
            Uri uri = intent.getData();
            ContentResolver cr = context.getContentResolver();
            // If the cursor is null or the query fails, an exception is thrown inside this try and
            // getFileNameFromAttachment stays false. The bytes are then read from the URI's raw
            // path instead of through the content resolver.
            Cursor c = cr.query(uri, null, null, null, null);
            c.moveToFirst();
            int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex == -1) {
                nameIndex = c.getColumnIndex("attachmentName");
            }
            if (nameIndex != -1) {
                fileName = c.getString(nameIndex);
            }
            // The flag is set once the query has run, even when neither name column exists, and
            // this routes the copy through ContentResolver.openInputStream.
            getFileNameFromAttachment = true;
        } catch (Exception e) {
            Log.e("FinanceDataImporterFactory", "could not get the file name from email attachment. Probably file was added from a file browser app.");
        }

        // keep only the last path component of the name so the file is stored inside the import folder
        if (fileName != null)
            fileName = new File(fileName).getName();

        boolean isAllowedExtension = false;

        ArrayList<String> allowedExtension = allowedExtensionFromAllImporters();

        for(String ext : allowedExtension) {
            // This is a substring match, not a suffix match: with qif allowed, both bank.qif and
            // bank.qif.txt pass. Passing also guarantees the name contains a dot, which the
            // renaming below relies on.
            if(fileName.toLowerCase(Locale.getDefault()).contains(String.format(".%s", ext.toLowerCase(Locale.getDefault())))) {
                isAllowedExtension = true;
                break;
            }
        }

        if(isAllowedExtension == false) {
            err.append(context.getResources().getString(R.string.MSG_UNSUPPORTED_IMPORT_FILE_FORMAT));
            return null;
        }

        // if exists appLibrary/importFiles/fileName
        String newPath = FOLDER_APP_DATA + FOLDER_IMPORT_FILES + fileName;

        File newFIle = new File(newPath);

        // Inserts -1, -2 and so on before the last extension until a free name is found. If
        // bank.qif and bank-1.qif both exist, the file is saved as bank-2.qif.
        if (newFIle.exists()) {
            int suffix = 1;

            do {
                String name = fileName.substring(0, fileName.lastIndexOf("."));
                String ext = fileName.substring(fileName.lastIndexOf(".") + 1);

                newPath = FOLDER_APP_DATA + FOLDER_IMPORT_FILES + String.format("%s-%d.%s", name, suffix, ext);

                newFIle = new File(newPath);

                suffix++;

            } while (newFIle.exists());
        }

        File importFolder = new File(FOLDER_APP_DATA + FOLDER_IMPORT_FILES);
        importFolder.mkdirs();

        // The source depends on how the name was found: a raw file path when the provider query
        // failed, and the content resolver stream otherwise.
        if (getFileNameFromAttachment == false) {
            try {
                File oldFile = new File(importingFilePath);
                File newFile = new File(newPath);
                InputStream in = new FileInputStream(oldFile);
                OutputStream out = new FileOutputStream(newFile);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                // Copies in 1024-byte chunks; read returns -1 at the end of the stream, which ends
                // the loop.
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            } catch (Exception e) {
                Log.e("FinanceDataImporterFactory", "error saving file: " + e.getMessage());
                err.append(context.getResources().getString(R.string.MSG_UNSUPPORTED_IMPORT_FILE_FORMAT));
                newPath = null;
            }
        } else {
            try {
                File newFile = new File(newPath);
                Uri uri = intent.getData();
                ContentResolver cr = context.getContentResolver();
                InputStream in = cr.openInputStream(uri);
                OutputStream out = new FileOutputStream(newFile);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                if (in != null) {
                    in.close();
                }
                out.close();
            } catch (Exception e) {
                Log.e("FinanceDataImporterFactory", "error saving file: " + e.getMessage());
                err.append(context.getResources().getString(R.string.MSG_FILE_COULD_NOT_BE_OPENED));
                newPath = null;
            }
        }

        return newPath;
    }

    /**
     * Save the importing string content to FOLDER_APP_DATA/importFiles
     * After this, this file could be added by {@link FinanceDataImporterFactory#importerForURL}.
     * @param content the content string of importing file
     * @param err receives the error message
     * @return		the path of saved file
     */
    public static String saveFileToApp(String content, StringBuilder err) {
        Context context = AppDelegate.getContext();

        // Returns null when no detector picks the text, and that case is reported as an
        // unsupported format.
        String fileExt = getFileExtensionsForTextSource(content);

        if (fileExt == null) {
            err.append(context.getResources().getString(R.string.MSG_UNSUPPORTED_IMPORT_FILE_FORMAT));
            return null;
        }

        // The name is the localized CLIPBOARD string plus the detected extension, lowercased. It
        // is then made unique in the same way as for intent files.
        String fileName = (AppDelegate.getContext().getResources().getString(R.string.CLIPBOARD) + fileExt).toLowerCase(Locale.getDefault());

        // if exists appLibrary/importFiles/fileName
        String newPath = FOLDER_APP_DATA + FOLDER_IMPORT_FILES + fileName;

        File newFIle = new File(newPath);

        if (newFIle.exists()) {
            int suffix = 1;

            do {
                String name = fileName.substring(0, fileName.lastIndexOf("."));
                String ext = fileName.substring(fileName.lastIndexOf(".") + 1);

                newPath = FOLDER_APP_DATA + FOLDER_IMPORT_FILES + String.format("%s-%d.%s", name, suffix, ext);

                newFIle = new File(newPath);

                suffix++;

            } while (newFIle.exists());
        }

        File importFolder = new File(FOLDER_APP_DATA + FOLDER_IMPORT_FILES);
        importFolder.mkdirs();

        try {
            File newFile = new File(newPath);
            newFile.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(newFile);

            // The writer encodes the content with the platform default charset.
            OutputStreamWriter streamWriter = new OutputStreamWriter(outputStream);
            streamWriter.append(content);
            streamWriter.close();
            outputStream.close();

        } catch (MalformedURLException e) {
            Log.e("FinanceDataImporterFactory", "MalformedURLException: " + e.getMessage(), e);
            err.append(context.getResources().getString(R.string.MSG_FILE_COULD_NOT_BE_OPENED));
            return null;
        } catch (IOException e) {
            Log.e("FinanceDataImporterFactory", "IOException: " + e.getMessage(), e);
            err.append(context.getResources().getString(R.string.MSG_FILE_COULD_NOT_BE_OPENED));
            return null;
        }

        return newPath;
    }

    private static String getFileExtensionsForTextSource(String text) {
        String outstring = null;

        // Each test wins unless all three other detectors also match, and the tests run in the
        // order QIF, OFX, CSV, MT940. Text with !Type: and no OFX header becomes .qif even if it
        // also contains :20:. Text that matches all four detectors passes none of the branches and
        // gives null.
        if (isQifText(text) && (!isOfxtext(text) || !isCsvtext(text) || !isMT940Text(text))) {
            outstring = ".qif";
        } else if (isOfxtext(text) && (!isQifText(text) || !isCsvtext(text) || !isMT940Text(text))) {
            outstring = ".ofx";
        } else if (isCsvtext(text) && (!isQifText(text) || !isOfxtext(text) || !isMT940Text(text))) {
            outstring = ".csv";
        } else if (isMT940Text(text) && (!isQifText(text) || !isOfxtext(text) || !isCsvtext(text))) {
            outstring = ".swi";
        }

        return outstring;
    }

    public static FinanceDataImporter importerForURL(String url) {
        FinanceDataImporter outImporter = null;

        // Takes the text after the last dot, lowercased, so /data/bank.QIF gives qif. With no dot,
        // lastIndexOf returns -1 and the whole string is used.
        String fileExt = url.substring(url.lastIndexOf('.') + 1, url.length()).toLowerCase();

        // The first importer whose doesAllowExtension accepts the extension is built on the same
        // path; the result is null when none accepts it.
        for (int i = 0; i < importerClassNames.length; ++i) {
            String importer = importerClassNames[i];

            if (importer.equals("QIFImporter")) {
                if (QIFImporter.doesAllowExtension(fileExt, importer)) {
                    outImporter = new QIFImporter(url);
                    break;
                }
            } else if (importer.equals("OFXImporter")) {
                if (OFXImporter.doesAllowExtension(fileExt, importer)) {
                    outImporter = new OFXImporter(url);
                    break;
                }
            } else if (importer.equals("CSVImporter")) {
                if (CSVImporter.doesAllowExtension(fileExt, importer)) {
                    outImporter = new CSVImporter(url);
                    break;
                }
            } else if (importer.equals("MTImporter")) {
                if (MTImporter.doesAllowExtension(fileExt, importer)) {
                    outImporter = new MTImporter(url);
                    break;
                }
            }
        }

        return outImporter;
    }

    private static boolean isQifText(String text) {
        return text.contains("!Type:");
    }

    private static boolean isOfxtext(String text) {
        // OFX headers are matched in both the colon and the equals spelling.
        return text.contains("OFXHEADER:") || text.contains("OFXHEADER=");
    }

    private static boolean isCsvtext(String text) {
        String delimiter = findCsvDelimiterinText(text);

        if (delimiter != null) {
            String[] lines = text.split("\n");
            int occurs = StringsHelper.countOccurencesOfString(text, delimiter);
            // The average number of delimiters per line, as a percentage, must reach 80. Nine
            // commas over 10 lines gives 90 and passes, while seven gives 70 and fails. The float
            // is truncated to int before the comparison.
            return (int) ((float) occurs / lines.length * 100.0f) >= 80;
        }

        return false;
    }

    private static boolean isMT940Text(String text) {
        return text.contains(":20:");
    }

    /**
     * Returns an index into lines: -1 for an empty array, otherwise the line chosen by method,
     * with 0 as the fallback.
     */
    private static int getValidCsvLine(int method, String[] lines) {
        if (lines.length <= 0)
            return -1;

        // lines not longer than this are skipped
        int emergencyMarger = 3;
        int eLine = 0;

        // With LineMiddle the index stays 0 for any length: (1 - 1) / 2 is 0 for a single line,
        // and other lengths leave eLine unchanged.
        if (method == CSVImporterLineTypeEnum.LineMiddle) {
            if (lines.length == 1)
                eLine = (lines.length - 1) / 2;
        } else if (method == CSVImporterLineTypeEnum.LineRandom) {
            Random rn = new Random();

            // nextInt(lines.length - 1) draws from 0 to length - 2, so the last line is never
            // picked. A single line keeps index 0, which avoids nextInt(0), a call that would
            // throw.
            if (lines.length != 1)
                eLine = rn.nextInt(lines.length - 1);
        } else if (method == CSVImporterLineTypeEnum.LineLast) {
            // LineLast and LineFirst return the nearest line, counting from the end or from the
            // start, that is longer than three characters. If every line is that short, the
            // fallback 0 is returned.
            for (int j = lines.length - 1; j >= 0; --j) {
                if (lines[j].length() > emergencyMarger)
                    return j;
            }
        } else if (method == CSVImporterLineTypeEnum.LineFirst) {
            for (int j = 0; j < lines.length; ++j) {
                if (lines[j].length() > emergencyMarger)
                    return j;
            }
        } else if (method == CSVImporterLineTypeEnum.LineQuicken) {
            // skip the header lines of the file
            for (int j = 6; j < lines.length; ++j) {
                // LineQuicken looks only from index 6 onward, skipping the first six lines. With
                // six or fewer lines, or no long line after them, it falls back to 0.
                if (lines[j].length() > emergencyMarger)
                    return j;
            }
        }

        return eLine;
    }

    private static String findCsvDelimiterinText(String text)
    {
        String[] lines = text.split("\n");
        String testLine = lines[getValidCsvLine(CSVImporterLineTypeEnum.LineMiddle, lines)];

        // Text carrying both markers takes its sample line from LineQuicken in every round instead
        // of from the rotating strategies.
        boolean isMintFile = text.contains("Filter Criteria:") && text.contains("Net Total:");
        String delimiter = null;

        // Candidates are tried in this order, and the first one that splits the sample line into
        // at least three fields wins. A line with three comma fields therefore resolves to the
        // comma even if it also holds semicolons.
        String[] delimiterCandidates = {",", "\t", "|", ";" };

        boolean bFound = false;

        // Each round picks a sample line with the next strategy, LineMiddle through LineFirst. If
        // no candidate reaches three fields on that line, the search moves on to the next round.
        for (int i = CSVImporterLineTypeEnum.LineMiddle; i <= CSVImporterLineTypeEnum.LineFirst; ++i)
        {
            testLine = !isMintFile ? lines[getValidCsvLine(i, lines)] : lines[getValidCsvLine(CSVImporterLineTypeEnum.LineQuicken, lines)];

            for (int j = 0; j < delimiterCandidates.length; ++j)
            {
                // compare the current delimiter in the other strings of the line (number of the fields generated
                int fieldsCount = testLine.split(Pattern.quote(delimiterCandidates[j])).length;

                // String.split drops trailing empty fields, so a,b,c gives 3 and passes, while
                // a,b,, gives 2 and does not.
                if (fieldsCount >= CSV_MIN_OCCURENCES_FOUND)
                {
                    // Find Lines with equal number of fields (fieldSeparations)
                    for (int k = 0; k < lines.length; ++k)
                    {
                        String line = lines[k];

                        int fieldsForLine = line.split(Pattern.quote(delimiterCandidates[j])).length;

                        if (fieldsForLine == fieldsCount)
                        {
                            if (isMintFile)
                            {
                                line.substring(1);
                            }

                            delimiter = delimiterCandidates[j];
                            bFound = true;
                            break;
                        }
                    }

                    break;
                }
            }

            if (bFound)
                break;
        }

        // Null when no strategy yields a sample line that splits into at least three fields for
        // any candidate; isCsvtext then reports false.
        return delimiter;
    }
}
