/*
 * Help row: puts a transparent "?" button, 36dp square and vertically centred, in the right
 * content area. A tap opens a dialog whose message is the R.string resource named by the option's
 * value, not its title, found by reflection at tap time.
 */
package com.obdetra.androidphone.AppSettings.TransactionLayout.Cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.brivivik.androidphone_free.R;

import java.lang.reflect.Field;

public class _CustomFormsTableViewCellHelp extends CustomFormsTableViewCell {
    private Button helpBtn;
    public _CustomFormsTableViewCellHelp(Context context, ViewGroup parent) {
        super(context, parent);
        helpBtn = new Button(context);
        helpBtn.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        helpBtn.setText("?");
        helpBtn.setTextColor(getResources().getColorStateList(R.color.bgd_color_grey85_blue));
        // Only the bottom edge gets padding, 2dp converted to pixels.
        helpBtn.setPadding(0, 0, 0, (int)GraphicsHelper.pxFromDp(getContext(), 2));
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The option is read at click time, so the help shown follows the latest
                    // setOption; a missing field is logged and no dialog appears.
                    Field field = R.string.class.getField(option.getValue());
                    com.obdetra.androidphone.CustomObjects.AlertDialog.Builder dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext());
                    dialog.setTitle(com.obdetra.libmoneywiz.R.string.LBL_HELP);

                    dialog.setMessage(getResources().getString(field.getInt(null)));
                    dialog.setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null);
                    dialog.show();
                } catch (Exception e) {
                    Log.e("error", "Failure to get drawable id.", e);
                }
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)GraphicsHelper.pxFromDp(getContext(), 36), (int)GraphicsHelper.pxFromDp(getContext(), 36));
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        viewRightContent.addView(helpBtn, params);
    }
}
