/*
 * Maps a format constant to a new exporter: ReportExportFormatCSV gives a ReportExporterCSV and
 * ReportExportFormatPDF gives a ReportExporterPDF. Any other int gives null, so callers must check
 * the result.
 */
package com.obdetra.libmoneywiz.Export;

import java.util.Map;

public class ReportExporterFactory {
    public static ReportExporter reportExporterForFormat(int reportExportFormat) {
        switch (reportExportFormat) {
            case ReportExporter.ReportExportFormatsEnum.ReportExportFormatCSV:
                return new ReportExporterCSV();
            case ReportExporter.ReportExportFormatsEnum.ReportExportFormatPDF:
                return new ReportExporterPDF();
        }

        return null;
    }

    /**
     * Only the PDF exporter receives the options map; the CSV exporter is built the same way as in
     * the one-argument form.
     */
    public static ReportExporter reportExporterForFormat(int reportExportFormat, Map<String, Integer> options) {
        switch (reportExportFormat) {
            case ReportExporter.ReportExportFormatsEnum.ReportExportFormatCSV:
                return new ReportExporterCSV();
            case ReportExporter.ReportExportFormatsEnum.ReportExportFormatPDF:
                return new ReportExporterPDF(options);
        }

        return null;
    }
}
