/*
 * A modal screen for picking several items from a list. The caller passes titles (as resource ids
 * or as strings), optional int values and an optional initial checked state as intent extras. Each
 * row toggles its checkmark on tap, and Done returns the boolean flags as the result. The arrays
 * are index-aligned, so list position i maps to titles[i], values[i] and checkedValues[i].
 */
package com.obdetra.androidphone.ObjectTables;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.brivivik.androidphone_free.R;

public class MultipleChoiceSelectorActivity extends ModalActivity  implements View.OnClickListener,AdapterView.OnItemClickListener {
    /**
     * Request code exposed for callers that start this screen for a result.
     */
    public static final int ACTIVITY_RESULT_PICK_ACCOUNTS = 667;

    public static final String EXTRA_TITLES_STRINGS = "EXTRA_TITLES_STRINGS";
    public static final String EXTRA_TITLES_RES = "EXTRA_TITLES_RES";
    /**
     * The key string reads EXTRA_VALUES_RES even though the constant is named for ints, so senders
     * must use the constant rather than retyping the literal.
     */
    public static final String EXTRA_VALUES_INT = "EXTRA_VALUES_RES";
    public static final String EXTRA_CHECKED_VALUES = "EXTRA_CHECKED_VALUES";
    public static final String EXTRA_LBL_TITLE = "EXTRA_LBL_TITLE";

    private String[] titles;
    private View btnDone;
    private int[] values;
    /**
     * One flag per title. Taps toggle these in place, and Done returns them in the same order.
     */
    private boolean[] checkedValues;
    private InnerAdapter adapter;

    @Override
    public void onClick(View v) {
        // Only the Done view is handled here.
        if (v == btnDone) {
            Intent resultIntent = new Intent();
            // The result carries only the flags; callers match them to their own titles or values
            // by index.
            resultIntent.putExtra(EXTRA_CHECKED_VALUES, checkedValues);
            setResult(RESULT_OK, resultIntent);
            // Leaves through the normal back path after RESULT_OK has been set.
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.layout_modal_template);

        // ---- instantiate views
        Bundle extras = this.getIntent().getExtras();
        TextView lblTitle = (TextView)this.findViewById(R.id.lblTitle);

        if (extras != null) {
            if (extras.containsKey(EXTRA_LBL_TITLE)) {
                lblTitle.setText(extras.getString(EXTRA_LBL_TITLE));
            }

            // Resource ids take precedence over plain strings when both extras are present.
            // Example: two string ids produce a two-element titles array in the same order.
            if (extras.containsKey(EXTRA_TITLES_RES)) {
                int[] titlesRes = extras.getIntArray(EXTRA_TITLES_RES);
                titles = new String[titlesRes.length];
                for (int i =0; i < titlesRes.length; i++) {
                    titles[i] = getResources().getString(titlesRes[i]);
                }
            } else if (extras.containsKey(EXTRA_TITLES_STRINGS)) {
                titles = extras.getStringArray(EXTRA_TITLES_STRINGS);
            }

            // Defaults are all zeros and all unchecked when the extras are absent. A passed array
            // replaces the default and should match titles in length, because getView and
            // onItemClick index it by list position.
            values = new int[titles.length];
            if (extras.containsKey(EXTRA_VALUES_INT)) {
               values = extras.getIntArray(EXTRA_VALUES_INT);
            }

            checkedValues = new boolean[titles.length];
            if (extras.containsKey(EXTRA_CHECKED_VALUES)) {
                checkedValues = extras.getBooleanArray(EXTRA_CHECKED_VALUES);
            }
        }

        btnDone = this.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);

        // The list is built in code and added to the template's content area at full size.
        ListView listView = new ListView(this);
        listView.setOnItemClickListener(this);
        listView.setDivider(null);
        listView.setSelector(new ColorDrawable(getResources().getColor(R.color.red)));
        // Resource 0 is never inflated because getView is overridden. getCount reads titles
        // directly instead of the adapter's own item list, which stays empty.
        listView.setAdapter(adapter = new InnerAdapter(this, 0));

        RelativeLayout viewContent = (RelativeLayout)findViewById(R.id.viewContent);
        viewContent.addView(listView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Toggles the flag, then redraws so the checkmark visibility follows the array.
        checkedValues[position] = !checkedValues[position];
        adapter.notifyDataSetChanged();
    }

    private class InnerAdapter extends ArrayAdapter<String> {
        public InnerAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Recycled rows keep their inflated layout; only the text and the checkmark are
            // rebound.
            if (convertView ==  null) {
                LayoutInflater layoutInflater = (LayoutInflater) MultipleChoiceSelectorActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.cell_selection, viewGroup, false);
            }

            TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
            txtName.setText(titles[ position ]);

            View checkmarkImage = convertView.findViewById(R.id.checkmarkImage);
            if (checkedValues[position]) {
                checkmarkImage.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the checkmark's space, so titles stay aligned across rows.
                checkmarkImage.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }
}
