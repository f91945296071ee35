/*
 * Shows a modal list of PIN re-request timeouts and returns the chosen one to the caller. onCreate
 * reads the stored timeout in seconds, and setTimeout maps it to the row index that the adapter
 * marks with a checkmark. Tapping a row converts that row's minute count into seconds. It returns
 * the result in the "selectedTimeoutValue" extra with RESULT_OK and closes the screen. The static
 * timeoutToString turns the same second values into labels, so callers can use it without opening
 * this screen.
 */
package com.obdetra.androidphone.AppSettings.GeneralSettings.PINProtection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;

import java.util.ArrayList;
import java.util.List;

public class ProtectionTimeoutSelectActivity extends ModalActivity implements ListView.OnItemClickListener {

    private ListView tblData;
    private InnerAdaper adapter;

    private List<String> selectionTitles = new ArrayList<>();

    /**
     * Minutes per row, in the same order as selectionTitles; position 3 picks 10, which becomes
     * 600 seconds in onItemClick.
     */
    private int[] selectionValues = {0, 1, 5, 10, 15, 30, 60};
    /**
     * selectedButtonIndex starts at 1, so a stored value that setTimeout does not recognise leaves
     * the 1-minute row checked.
     */
    private int timeout, selectedButtonIndex = 1;

    /**
     * Takes seconds, not minutes. 300 sets index 2, the "5 min" row. A value outside the seven
     * cases leaves the previous index unchanged.
     */
    private void setTimeout(int timeout) {

        this.timeout = timeout;
        switch (this.timeout) {
            case 0:
                selectedButtonIndex  = 0;
                break;
            case 60:
                selectedButtonIndex  = 1;
                break;
            case 300:
                selectedButtonIndex  = 2;
                break;
            case 600:
                selectedButtonIndex  = 3;
                break;
            case 900:
                selectedButtonIndex  = 4;
                break;
            case 1800:
                selectedButtonIndex  = 5;
                break;
            case 3600:
                selectedButtonIndex  = 6;
                break;
        }
    }

    /**
     * Uses the application context from AppDelegate rather than an activity. Any value other than
     * the seven listed seconds falls back to the "immediately" label.
     */
    public static String timeoutToString(int timeout) {
        Context context = AppDelegate.getContext();
        String text;

        switch (timeout) {
            case 0:
                text = (context.getResources().getString(R.string.LBL_IMMEDIATELY));
                break;
            case 60:
                text = (context.getResources().getString(R.string.LBL_1_MIN));
                break;
            case 300:
                text = (context.getResources().getString(R.string.LBL_5_MIN));
                break;
            case 600:
                text = (context.getResources().getString(R.string.LBL_10_MIN));
                break;
            case 900:
                text = (context.getResources().getString(R.string.LBL_15_MIN));
                break;
            case 1800:
                text = (context.getResources().getString(R.string.LBL_30_MIN));
                break;
            case 3600:
                text = (context.getResources().getString(R.string.LBL_60_MIN));
                break;
            default: text = (context.getResources().getString(R.string.LBL_IMMEDIATELY));
        }
        return text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Android requires window features to be requested before content is set, so this precedes
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(com.brivivik.androidphone_free.R.layout.layout_select_language_modal);

        ((TextView)findViewById(com.brivivik.androidphone_free.R.id.lblTitle)).setText(R.string.LBL_REQUEST_PIN_PASSWORD_AFTER);

        // Preselect the stored timeout
        this.setTimeout(ObdeTraManager.sharedManager().protectionTimeout());

        // The order here must match selectionValues and the indices in setTimeout, since all three
        // are matched by position.
        selectionTitles.add(getResources().getString(R.string.LBL_IMMEDIATELY));
        selectionTitles.add(getResources().getString(R.string.LBL_1_MIN));
        selectionTitles.add(getResources().getString(R.string.LBL_5_MIN));
        selectionTitles.add(getResources().getString(R.string.LBL_10_MIN));
        selectionTitles.add(getResources().getString(R.string.LBL_15_MIN));
        selectionTitles.add(getResources().getString(R.string.LBL_30_MIN));
        selectionTitles.add(getResources().getString(R.string.LBL_60_MIN));

        tblData = (ListView)findViewById(com.brivivik.androidphone_free.R.id.tblData);
        // Dividers and the selector are cleared because each row paints its own alternating
        // background in getView.
        tblData.setDivider(null);
        tblData.setCacheColorHint(ProtectionTimeoutSelectActivity.this.getResources().getColor(com.brivivik.androidphone_free.R.color.color_tblCacheColorHint));
        tblData.setSelector(android.R.color.transparent);
        adapter = new InnerAdaper(this,0, 0, selectionTitles);
        tblData.setAdapter(adapter);
        tblData.setOnItemClickListener(this);

        ((Button)findViewById(com.brivivik.androidphone_free.R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling setResult, unlike a row tap.
                ProtectionTimeoutSelectActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent result = new Intent();
        // Converts minutes to seconds to match what setTimeout and timeoutToString expect.
        result.putExtra("selectedTimeoutValue", selectionValues[position] * 60);
        // The result is set before the screen finishes so the caller receives it.
        setResult(Activity.RESULT_OK, result);

        super.onBackPressed();
    }

    /**
     * Passes no objects to the base adapter and keeps its own list, so the row count and text come
     * from items.
     */
    private class InnerAdaper extends ArrayAdapter<String> {

        private List<String> items;

        public InnerAdaper(Context context, int resource, int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId);

            this.items = objects;
        }

        @Override
        public int getCount() {

            return this.items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(com.brivivik.androidphone_free.R.layout.cell_selection, parent, false);
            }

            TextView txtName = (TextView) convertView.findViewById(com.brivivik.androidphone_free.R.id.txtName);
            txtName.setText(items.get(position));

            ImageView checkmarkImage = (ImageView) convertView.findViewById(com.brivivik.androidphone_free.R.id.checkmarkImage);
            // Both visibility states are set because a recycled convertView keeps whatever the
            // previous row left.
            if (selectedButtonIndex == position) {
                checkmarkImage.setVisibility(View.VISIBLE);
            }
            else {
                checkmarkImage.setVisibility(View.INVISIBLE);
            }

            RelativeLayout parentView = (RelativeLayout) convertView.findViewById(com.brivivik.androidphone_free.R.id.parentView);
            // Even positions use the first background and odd positions the second, giving striped
            // rows.
            if (position % 2 == 0) {
                parentView.setBackgroundResource(com.brivivik.androidphone_free.R.drawable.bgd_cell_alternative1);
            } else {
                parentView.setBackgroundResource(com.brivivik.androidphone_free.R.drawable.bgd_cell_alternative2);
            }

            return (convertView);
        }
    }
}
