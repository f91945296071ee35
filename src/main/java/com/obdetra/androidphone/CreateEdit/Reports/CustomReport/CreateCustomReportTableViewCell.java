/*
 * Builds a RelativeLayout row that first shows only a delete icon, 31 by 44 dp with 5 dp left and
 * 2 dp right padding. setOptionView swaps the row's whole content for a supplied view, and
 * setIsFilterCell only writes a log entry.
 */
package com.obdetra.androidphone.CreateEdit.Reports.CustomReport;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.brivivik.androidphone_free.R;

public class CreateCustomReportTableViewCell extends RelativeLayout {

    private ImageView click_remove;

    public CreateCustomReportTableViewCell(Context context, final ViewGroup parent) {
        super(context);

        click_remove = new ImageView(getContext());
        click_remove.setImageResource(R.drawable.delete_round_icon);
        click_remove.setPadding((int) GraphicsHelper.pxFromDp(getContext(), 5), 0, (int) GraphicsHelper.pxFromDp(getContext(), 2), 0);

        // Sizes go through pxFromDp so the icon keeps the same physical size on screens of
        // different density.
        RelativeLayout.LayoutParams lp = new LayoutParams((int)GraphicsHelper.pxFromDp(getContext(), 31), (int)GraphicsHelper.pxFromDp(getContext(), 44));
        click_remove.setLayoutParams(lp);

        addView(click_remove);
    }

    public void setIsFilterCell(boolean isFilterCell)
    {
        Log.e("cell", "setIsFilterCell: "+isFilterCell);
    }

    public void setOptionView(View view)
    {
        if (view != null)
        {
            // Clearing removes the delete icon as well, so afterwards the row holds only the given
            // view. A null view leaves the current content as it is.
            this.removeAllViews();

            addView(view);
        }
    }
}
