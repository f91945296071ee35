/*
 * Shows an editable, drag-sortable list of transaction form options split into a basic and an
 * extended section, both read from the user's AppSettings. InnerAdapter flattens the two lists
 * into one row sequence with a header before each section. drop maps a flat drag result back onto
 * a list and index, moves the option, and saves both orders. Per-row edits come back through the
 * cell listener: shouldChangeValue asks AppSettings to validate, and optionChanged saves and
 * refreshes. Both option lists are filled in onViewCreated, so the adapter and drop rely on that
 * having run first.
 */
package com.obdetra.androidphone.AppSettings.TransactionLayout;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppSettings.TransactionLayout.Cells.CustomFormsTableViewCell;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomObjects.DragableSortListView.DragSortListView;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;

import java.util.ArrayList;

public class CustomFormsSettingsFragment extends MainScreenFragment implements CustomFormsTableViewCell.OnCustomFormSettingsTableViewCellListener, DragSortListView.DropListener, View.OnClickListener
{
    /**
     * Settings of the current user; it supplies both option lists and validates and stores moves
     * and edits.
     */
    private AppSettings appSettings;

    private DragSortListView tblData;
    private InnerAdapter adapter;
    private View btnHelp;

    /**
     * Options of the basic section in display order; rows 1 to its size show them.
     */
    private ArrayList<CustomFormsOption> basicValuesArray;
    /**
     * Options of the extended section in display order; their rows start after the second header,
     * at basic size plus 2.
     */
    private ArrayList<CustomFormsOption> extendedValuesArray;

    /**
     * Builds rows from the two option lists rather than from ArrayAdapter's own items, which stay
     * empty, so getCount and getView carry the whole layout.
     */
    private class InnerAdapter extends ArrayAdapter<String>
    {
        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_CUSTUM_FORM = 1;

        public InnerAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount()
        {
            // One row per option plus one header per section; for example 3 basic and 4 extended
            // options give 9 rows, with headers at 0 and 4.
            return basicValuesArray.size() + extendedValuesArray.size() + 2;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Header rows sit at position 0 and just after the last basic option; with 3 basic
            // options the second header is at 4.
            if (position == 0 || position == (basicValuesArray.size() + 1))
            {
                return VIEW_TYPE_HEADER;
            }
            else
            {
                return VIEW_TYPE_CUSTUM_FORM;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = null;


            // get the associated LayoutInflator
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (getItemViewType(position) == VIEW_TYPE_HEADER)
            {
                // Only header rows reuse convertView; declaring two view types keeps Android from
                // passing an option cell here.
                cell = convertView;
                if (cell == null)
                {
                    // Inflate the header layout
                    cell = inflater.inflate(com.brivivik.androidphone_free.R.layout.header_grouped_listview, parent, false);
                }

                TextView lblHeader = (TextView) cell.findViewById(com.brivivik.androidphone_free.R.id.txtHeader);
                // Adds 12dp above and below the header text, converted to pixels for the screen
                // density, e.g. 24px at a density of 2.
                lblHeader.setPadding(
                        0,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()),
                        0,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics())
                );

                if (position == 0)
                {
                    lblHeader.setText(R.string.SETTINGS_BASIC_FORMS_TITLE);
                }
                else
                {
                    lblHeader.setText(R.string.SETTINGS_EXTENDED_FORMS_TITLE);
                }

                cell = lblHeader;
            }
            else
            {
                CustomFormsOption option = null;

                // Positions before the second header map to basic index position - 1, while later
                // ones skip both headers, so with 3 basic options position 5 is extended index 0.
                if (position < basicValuesArray.size() + 1)
                {
                    option = basicValuesArray.get(position - 1);
                }
                else
                {
                    option = extendedValuesArray.get(position - basicValuesArray.size() - 2);
                }

                // convertView is not reused for option rows: each call gets a cell from
                // cellWithOption, then gives it the option and this fragment as its listener.
                CustomFormsTableViewCell cCell = CustomFormsTableViewCell.cellWithOption(getContext(), parent, option);
                cCell.setOption(option);
                cCell.setOnCustomFormSettingsTableViewCellListener(CustomFormsSettingsFragment.this);

                cell = cCell;
            }

            return cell;
        }
    }

    /**
     * Shows the custom forms description in a dialog with only an OK button; called from the help
     * button and once on the first visit.
     */
    private void tapHelp()
    {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.SETTINGS_DESCRIPTION_CUSTOM_FORMS)
                .setNegativeButton(R.string.BTN_OK, null)
                .show();
    }

    /**
     * Receives the drag result as flat row positions, where to is the position the row ends up at:
     * header 0, basic rows 1 to B, header B+1, extended rows after it.
     */
    @Override
    public void drop(int from, int to)
    {
        // Position 0 is the basic header, so a drop there is ignored and nothing changes.
        if (to == 0)
        {
            return;
        }

        // Removes the first header from both positions so basic options match their list index.
        from = from - 1;
        to = to - 1;
        /**
         * Define the section of the position for both items, 0 for basic, 1 for extended
         */
        int fromSection = 0;
        int toSection = 0;

        if (from < basicValuesArray.size())
        {
            fromSection = 0;
        }
        else
        {
            // Extended rows also skip the second header; with B = 3 and an original from of 5,
            // from becomes 4 and then index 0.
            from = from - basicValuesArray.size() - 1;
            fromSection = 1;
        }

        if (to < basicValuesArray.size())
        {
            toSection = 0;
        }
        else if (to > basicValuesArray.size())
        {
            // The extended index is measured after the source row is gone. With B = 3, a basic
            // option dropped at original position 6 leaves to at 5, then 2: two basic rows, the
            // header at 3 and extended rows from 4 put row 6 at index 2. From extended, basic
            // keeps 3 rows, so one more is taken off, giving index 1.
            to = to - basicValuesArray.size();
            toSection = 1;

            if (fromSection == 1)
            {
                to--;
            }
        }
        else
        {
            // A drop onto the second header's row moves the option across the border: a basic
            // option becomes the first extended one (index 0), and an extended option is appended
            // to the end of basic (index B).
            toSection = Math.abs(1 - fromSection);

            if (toSection == 1)
            {
                to = to - basicValuesArray.size();
            }
        }

        // Only moves from basic to extended are checked; AppSettings may refuse and fill sb with
        // the reason, which is shown while both lists stay unchanged.
        if (fromSection == 0 && toSection == 1)
        {
            CustomFormsOption opt = basicValuesArray.get(from);

            StringBuilder sb = new StringBuilder();
            if (!appSettings.validateOptionMoving(opt, toSection, sb))
            {
                new AlertDialog.Builder(getContext())
                        .setMessage(sb.toString())
                        .setNegativeButton(R.string.BTN_DISMISS, null)
                        .show();

                return;
            }
        }

        ArrayList<CustomFormsOption> fromValuesArray = fromSection == 0 ? basicValuesArray : extendedValuesArray;
        ArrayList<CustomFormsOption> toValuesArray = toSection == 0 ? basicValuesArray : extendedValuesArray;

        // Removal comes before insertion, which matches the shifted indices computed above, so a
        // move within one section lands at the intended index.
        CustomFormsOption opt = fromValuesArray.get(from);
        fromValuesArray.remove(from);

        toValuesArray.add(to, opt);

        /**
         * Update the orders
         */
        appSettings.saveFieldsOrderFromArray(basicValuesArray, 0);
        // Both sections are saved on every drop, basic as 0 and extended as 1, because a move
        // across sections changes both orders.
        appSettings.saveFieldsOrderFromArray(extendedValuesArray, 1);

        // Redraws the rows from the updated lists before other listeners are told that the
        // settings changed.
        adapter.notifyDataSetChanged();
        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", appSettings);
    }

    @Override
    public void onClick(View v)
    {
        // Only the help button is registered with this listener; the back button has its own.
        if (v == btnHelp)
        {
            tapHelp();
        }
    }

    // region - Fragment lifecycle

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_custom_forms_settings_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        this.screenName = "Settings / Custom Forms";

        view.findViewById(com.brivivik.androidphone_free.R.id.btnBack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });
        btnHelp = view.findViewById(com.brivivik.androidphone_free.R.id.btnHelp);
        btnHelp.setOnClickListener(this);

        // Must run before the adapter is set, since getCount and getView read both option lists.
        appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();

        // The adapter and drop work directly on these lists, and drop writes their order back
        // through AppSettings.
        basicValuesArray = appSettings.basicFieldsOptionsArray();
        extendedValuesArray = appSettings.extendedFieldsOptions();

        // The drag-sort list is built in code and added to viewContent, filling it below the
        // description label.
        tblData = new DragSortListView(getContext());
        tblData.setDivider(getResources().getDrawable(com.brivivik.androidphone_free.R.drawable.horizontal_line_dark));

        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        containerParams.addRule(RelativeLayout.BELOW, com.brivivik.androidphone_free.R.id.lblDescription);

        RelativeLayout viewContent = (RelativeLayout) view.findViewById(com.brivivik.androidphone_free.R.id.viewContent);
        viewContent.addView(tblData, containerParams);

        tblData.setAdapter(adapter = new InnerAdapter(getContext(), 0));
        tblData.setDropListener(this);

        final SharedPreferences prefs = getActivity().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        // First-visit help: the dialog opens 500 ms after posting, and the flag is stored at once
        // so later visits skip it.
        if (prefs.getBoolean("HAS_SHOWN_TRANSACTION_LAYOUT_HELP_ALERT", false) == false)
        {
            tblData.postDelayed(new Runnable()
            {
                public void run()
                {
                    tapHelp();
                }
            }, 500);

            ObdeTraManager.sharedManager().postNotificationName("MWM_HAS_SHOWN_TRANSACTION_LAYOUT_HELP_ALERT", "NotificationType.MWM_HAS_SHOWN_TRANSACTION_LAYOUT_HELP_ALERT");

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("HAS_SHOWN_TRANSACTION_LAYOUT_HELP_ALERT", true);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }

    // endregion

    // region - CustomFormsTableViewCellListener method

    @Override
    public void optionChanged(CustomFormsTableViewCell cell, CustomFormsOption option)
    {
        // Called by a cell after an option value changed; it refreshes the rows, stores the data
        // through the manager and announces the settings change.
        adapter.notifyDataSetChanged();

        ObdeTraManager.sharedManager().saveData();
        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", appSettings);
    }

    @Override
    public boolean shouldChangeValue(CustomFormsTableViewCell cell, String newValue)
    {
        StringBuilder message = new StringBuilder();
        // Asks AppSettings whether the cell's option may take newValue; on refusal AppSettings
        // fills message, which is shown as a dismissable alert.
        boolean result = appSettings.validateChangesForOption(cell.getOption(), newValue, message);

        if (!result)
        {
            new AlertDialog.Builder(getContext())
                    .setMessage(message.toString())
                    .setNegativeButton(R.string.BTN_DISMISS, null)
                    .show();
        }

        // The validation result goes back to the calling cell.
        return result;
    }

    // endregion

}
