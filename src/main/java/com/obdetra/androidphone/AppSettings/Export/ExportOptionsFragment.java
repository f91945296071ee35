/*
 * Reuses the export form as an options picker. The account and period sections are hidden, and
 * Done returns the chosen format settings to the caller as a fragment result, then leaves the
 * screen, with no report built here.
 */
package com.obdetra.androidphone.AppSettings.Export;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.brivivik.androidphone_free.R;

import java.util.HashMap;

public class ExportOptionsFragment extends ExportAccountsFragment
{
    public static final int ACTIVITY_RESULT_EXPORT_OPTIONS = 670;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (screenName == null)
            screenName = "Export from report";

        // Account and period are not part of the returned options, so their rows and the custom
        // period frame are hidden.
        view.findViewById(R.id.viewAccount).setVisibility(View.GONE);
        view.findViewById(R.id.viewPeriod).setVisibility(View.GONE);
        customPeriodFrameView.setVisibility(View.GONE);
    }

    @Override
    protected void tapDone()
    {
        // Only the keys for the chosen type are added; for example, type 1 gives the format plus
        // date format, encoding and separator, and a type other than 0 or 1 gives just the format
        // key.
        HashMap<String, Object> info = new HashMap<>();
        info.put("reportExporterFormatKey", type);

        if (type == 1)
        {
            info.put("reportExporterCSVDateFormatterKey", dateFormat);
            info.put("reportExporterCSVEncodingKey", encoding);
            info.put("reportExporterCSVSeparatorKey", separator);
        }
        else if (type == 0)
        {
            info.put("reportExporterPDFQualityKey", quality);
            info.put("reportExporterPDFExportImagesKey",
                    chkExportImages.isChecked() ? 1 : 0);
        }

        Intent intent = new Intent();
        intent.putExtra("info", info);
        // The map travels under the "info" extra with RESULT_OK; the back press that follows
        // closes the screen.
        setFragmentResult(Activity.RESULT_OK, intent);
        getActivity().onBackPressed();
    }
}
