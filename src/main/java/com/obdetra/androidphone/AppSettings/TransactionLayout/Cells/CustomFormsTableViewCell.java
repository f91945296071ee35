/*
 * Builds the row views of a settings list of custom form options, one row per CustomFormsOption,
 * using a subclass chosen by the option's cell type. cellWithOption builds child rows for an
 * option's suboptions only while that option's boolean value is true. It recurses down the
 * suboption tree, links each child to its parent through supercell and nests it in the parent's
 * suboption container. A listener set on a row is passed down to every nested row, so changes
 * anywhere in the tree report to one object. setOption finds the title by reflection on the string
 * resources and restyles nested rows.
 */
package com.obdetra.androidphone.AppSettings.TransactionLayout.Cells;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Utils.Log;
import com.brivivik.androidphone_free.R;

import java.lang.reflect.Field;

public class CustomFormsTableViewCell extends RelativeLayout {

    protected TextView txtName;
    protected RelativeLayout viewLeftContent;
    protected RelativeLayout viewRightContent;
    private LinearLayout viewSuboptions;
    /**
     * Parent row when this cell is nested as a suboption, null for top-level rows; setOption reads
     * it, so it must be assigned before setOption runs.
     */
    private CustomFormsTableViewCell supercell;

    /**
     * Null until setOption runs; subclasses read it in their value actions.
     */
    protected CustomFormsOption option;
    /**
     * shouldChangeValue lets the owner veto a new value before it is saved; the check and picker
     * rows call optionChanged whether or not the value was accepted.
     */
    public interface OnCustomFormSettingsTableViewCellListener {
        boolean shouldChangeValue(CustomFormsTableViewCell cell, String newValue);
        void optionChanged(CustomFormsTableViewCell cell, CustomFormsOption option);
    }
    protected OnCustomFormSettingsTableViewCellListener mOnCustomFormSettingsTableViewCellListener;

    public CustomFormsTableViewCell(Context context, ViewGroup parent) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and then added as this layout's single child; parent
        // only supplies layout params.
        View view = inflater.inflate(R.layout.cell_custom_form, parent, false);
        addView(view);

        // Subclass constructors add their controls to viewRightContent after this returns, so
        // these lookups must be done here.
        txtName = (TextView) view.findViewById(R.id.txtName);
        viewLeftContent = (RelativeLayout) view.findViewById(R.id.viewLeftContent);
        viewRightContent = (RelativeLayout) view.findViewById(R.id.viewRightContent);
        viewSuboptions = (LinearLayout) view.findViewById(R.id.viewSuboptions);
    }

    /**
     * Only nested cells get setOption here; the returned root has no option yet, so the caller
     * must bind it. If the option's boolean value is false, the row gets no nested children.
     */
    public static CustomFormsTableViewCell cellWithOption(Context context, ViewGroup parent, CustomFormsOption option) {
        CustomFormsTableViewCell cell = cellWithType(context, parent, option.getCellType());
        if (option.getBooleanValue()) {
            for(CustomFormsOption suboption: option.suboptions()) {
                CustomFormsTableViewCell scell = cellWithOption(context, cell.getViewSuboptions(), suboption);
                // Assigned before setOption so that the nested-row styling branch runs for this
                // child.
                scell.supercell = cell;
                scell.setOption(suboption);
                cell.getViewSuboptions().addView(scell);
            }
        }
        return cell;
    }

    // cell types: 1 = check, 3 = picker, 2 = help, anything else = plain cell
    public static CustomFormsTableViewCell cellWithType(Context context, ViewGroup parent, int type) {
        if (type == 1) {
            return new _CustomFormsTableViewCellCheck(context, parent);
        } else if (type == 3) {
            return new _CustomFormsTableViewCellPicker(context, parent);
        } else if (type == 2) {
            return new _CustomFormsTableViewCellHelp(context, parent);
        }
        else {
            return new CustomFormsTableViewCell(context, parent);
        }
    }

    /**
     * Only notifies; subclasses override this to validate and save first, then call it.
     */
    public void changeValueAction(View sender) {
        if (mOnCustomFormSettingsTableViewCellListener != null) {
            mOnCustomFormSettingsTableViewCellListener.optionChanged(this, option);
        }
    }

    public LinearLayout getViewSuboptions() {
        return viewSuboptions;
    }
    public CustomFormsOption getOption() {
        return option;
    }

    /**
     * Each row child of the suboption container receives the listener and recurses into its own
     * children. Rows added later are missed, so set it once the tree is built.
     */
    public void setOnCustomFormSettingsTableViewCellListener(OnCustomFormSettingsTableViewCellListener mOnCustomFormSettingsTableViewCellListener) {
        this.mOnCustomFormSettingsTableViewCellListener = mOnCustomFormSettingsTableViewCellListener;
        LinearLayout viewSuboptions = getViewSuboptions();
        for (int index = 0; index < viewSuboptions.getChildCount(); index++) {
            if (viewSuboptions.getChildAt(index) instanceof CustomFormsTableViewCell) {
                ((CustomFormsTableViewCell)viewSuboptions.getChildAt(index)).setOnCustomFormSettingsTableViewCellListener(mOnCustomFormSettingsTableViewCellListener);
            }
        }
    }

    public void setOption(CustomFormsOption option) {
        this.option = option;
        try {
            // The localized title is used as a field name in R.string, and getInt(null) reads that
            // field's static resource id; if no such field exists the exception is logged and the
            // inflated text stays.
            Field locStringField = R.string.class.getField(option.getLocalizedTitle());
            txtName.setText(locStringField.getInt(null));
        } catch (Exception e) {
            Log.e("error", "Failure to get drawable id.", e);
        }

        // Nested rows hide drag handle and separator, pin the right content to the right edge and
        // indent the title 20dp, e.g. 40px at density 2.0.
        if (supercell != null) {
            findViewById(R.id.drag_handle).setVisibility(View.GONE);
            findViewById(R.id.separator).setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewRightContent.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            viewRightContent.setLayoutParams(params);
            RelativeLayout.LayoutParams txtParams = (RelativeLayout.LayoutParams)txtName.getLayoutParams();
            txtParams.leftMargin = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    20,
                    AppDelegate.getContext().getResources().getDisplayMetrics()
            );
            txtName.setLayoutParams(txtParams);
        }
    }
}
