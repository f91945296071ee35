/*
 * Declares the common surface of report exporters. It holds groups of int constants for the export
 * format and for the PDF and CSV options, string names of option keys, and a sort attribute with
 * its direction stored per instance. ReportExporterFactory returns ReportExporterCSV and
 * ReportExporterPDF instances typed as this class, so callers work through these method
 * signatures.
 */
package com.obdetra.libmoneywiz.Export;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;

import java.util.List;
import java.util.Map;

public class ReportExporter {

    /**
     * Format values are 0 for PDF and 1 for CSV, and ReportExportFormatsCount is 2, so valid
     * formats run from 0 to ReportExportFormatsCount - 1. They are compile-time constants, which
     * is why the factory can use them as switch labels.
     */
    public class ReportExportFormatsEnum {
        public static final int ReportExportFormatPDF = 0, ReportExportFormatCSV = 1, ReportExportFormatsCount = 2;
    };

    /**
     * In this group and the three below, value 0 is the None entry and the real choices start at
     * 1.
     */
    public class ReportPDFQualityEnum  {
        public static final int ReportPDFQualityNone = 0, ReportPDFQualityGood = 1, ReportPDFQualityBetter = 2, ReportPDFQualityBest = 3;
    };

    public class ReportCSVEncodingEnum {
        public static final int ReportCSVEncodingNone = 0, ReportCSVEncodingUTF8 = 1, ReportCSVEncodingUTF16 = 2, ReportCSVEncodingASCII = 3;
    };

    public class ReportCSVSeparatorEnum {
        public static final int ReportCSVSeparatorNone = 0, ReportCSVSeparatorComma = 1, ReportCSVSeparatorSemicolon = 2, ReportCSVSeparatorPipe = 3;
    };

    public class ReportCSVDateFormatterEnum {
        public static final int ReportCSVDateFormatterNone = 0, ReportCSVDateFormatter1 = 1, ReportCSVDateFormatter2 = 2, ReportCSVDateFormatter3 = 3, ReportCSVDateFormatter4 = 4;
    };

    /***
     * Attributes for sorting data. User can specify attribute and sort order.
     * Descanding by default.
     */
    private String sortAttr;
    /**
     * False by default, which matches the descending default noted above; sortAttr stays null
     * until setSortAttr is called.
     */
    private boolean sortIsAsc;

    public byte[] exportCustomReport(CustomReport customReport, Object context, List<Object> dataSource, Map<String, Integer> options) {
        return null;
    }

    public String exportMimeType() {
        return null;
    }

    public String exportFileExt() {
        return null;
    }

    public String getSortAttr() {
        return sortAttr;
    }

    public boolean isSortIsAsc() {
        return sortIsAsc;
    }

    public void setSortAttr(String sortAttr) {
        this.sortAttr = sortAttr;
    }

    public void setSortIsAsc(boolean sortIsAsc) {
        this.sortIsAsc = sortIsAsc;
    }

    /**
     * String names for option entries: one for the format and the rest for the CSV and PDF
     * settings.
     */
    public static final String kReportExporterFormatKey = "reportExporterFormatKey";

    public static final String kReportExporterCSVSeparatorKey = "reportExporterCSVSeparatorKey";
    public static final String kReportExporterCSVEncodingKey = "reportExporterCSVEncodingKey";
    public static final String kReportExporterCSVDateFormatterKey = "reportExporterCSVDateFormatterKey";

    public static final String kReportExporterPDFQualityKey = "reportExporterPDFQualityKey";
    public static final String kReportExporterPDFExportImagesKey = "reportExporterPDFExportImagesKey";
}
