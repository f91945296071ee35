/*
 * Receives a PDF URI and an optional title through its starting intent, passes them to the system
 * PrintManager, and streams the file through a PrintDocumentAdapter whose callbacks the print
 * framework drives. onLayout reports a document of unknown length, onWrite copies the bytes into
 * the framework's descriptor, and onFinish closes the activity. The URI and job name are captured
 * as finals so the adapter can still read them after onCreate has returned.
 */
package com.obdetra.androidphone.AppSettings.Export;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.obdetra.libmoneywiz.Utils.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands the PDF given as the intent's data (title in the "title" extra) to Android's print
 * framework and closes once the print dialog is done with it.
 */
public class PrintDialogActivity extends Activity {

    private static final String TAG = "PrintDialogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Uri pdfUri = getIntent().getData();
        String title = getIntent().getStringExtra("title");
        // Without data there is nothing to print, so the activity ends before any print job is
        // started.
        if (pdfUri == null) {
            finish();
            return;
        }
        // Falls back to the URI's last path segment, so a URI ending in report.pdf names the job
        // report.pdf.
        final String jobName = title != null ? title : pdfUri.getLastPathSegment();

        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        printManager.print(jobName, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                // No page count is set, so the framework treats the count as unknown; the job name
                // doubles as the document name.
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build();
                // The true flag marks the layout as changed, so every layout pass is followed by a
                // fresh write.
                callback.onLayoutFinished(info, true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                try (InputStream in = getContentResolver().openInputStream(pdfUri);
                     OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        // Cancellation is checked once per 8 KB chunk; a cancelled write stops
                        // copying and reports only the cancellation.
                        if (cancellationSignal.isCanceled()) {
                            callback.onWriteCancelled();
                            return;
                        }
                        out.write(buffer, 0, read);
                    }
                    // The whole file is sent whatever page ranges were requested, and the
                    // framework is told that all pages were written.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "Cannot write the PDF to print: " + e, e);
                    callback.onWriteFailed(e.getMessage());
                }
            }

            @Override
            public void onFinish() {
                // Called when the print dialog is done with the document, so the activity closes
                // with it.
                PrintDialogActivity.this.finish();
            }
        }, null);
    }
}
