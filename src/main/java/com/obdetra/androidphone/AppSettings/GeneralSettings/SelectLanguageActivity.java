/*
 * A modal list for choosing the app language. onCreate reads the current index from the
 * "selectedValue" extra, loads the parallel titles and values from LanguageSwitcherManager, and
 * shows the titles through InnerAdaper with a checkmark on that index. Tapping a row saves its
 * index in preferences, returns the code, title and index with RESULT_OK and closes; the back
 * button closes without setting a result.
 */
package com.obdetra.androidphone.AppSettings.GeneralSettings;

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
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class SelectLanguageActivity extends ModalActivity implements AdapterView.OnItemClickListener {

    /**
     * Parallel lists: row n shows titlesArray[n] and returns valuesArray[n] as its code.
     */
    private List<String> titlesArray = new ArrayList<>();
    private List<Integer> valuesArray = new ArrayList<>();

    private int selectedButtonIndex;
    private ListView tblData;
    private InnerAdaper adapter;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Has to run before the content view is set, which is why it precedes super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_select_language_modal);

        // Index of the current language; its row shows the checkmark.
        selectedButtonIndex = getIntent().getExtras().getInt("selectedValue");

        titlesArray = LanguageSwitcherManager.sharedManager().getCurrentLanguagesTitles();
        valuesArray = LanguageSwitcherManager.sharedManager().getCurrentLanguagesValues();

        tblData = (ListView)findViewById(R.id.tblData);
        tblData.setDivider(null);
        tblData.setCacheColorHint(getResources().getColor(R.color.color_tblCacheColorHint));
        tblData.setSelector(android.R.color.transparent);

        // The resource ids are 0 because getView inflates its own row layout.
        adapter = new InnerAdaper(this, 0, 0, titlesArray);
        tblData.setAdapter(adapter);
        tblData.setOnItemClickListener(this);

        Button btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The preference is saved here as well as by the caller when it handles the result.
        LanguageSwitcherManager.sharedManager().setLanguageInPreferences(position);

        Intent returnIntent = new Intent();

        returnIntent.putExtra("selectedLanguageCode", valuesArray.get(position));
        returnIntent.putExtra("selectedLanguageName", titlesArray.get(position));
        returnIntent.putExtra("selectedIndex", position);

        setResult(Activity.RESULT_OK, returnIntent);

        // Finishes through the back path after setResult, so the caller receives the result.
        super.onBackPressed();
    }

    /**
     * ArrayAdapter whose superclass gets no objects; row count and text come only from the items
     * list.
     */
    private class InnerAdaper extends ArrayAdapter<String> {

        private List<String> items;

        public InnerAdaper(Context context, int resource, int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId);

            items = objects;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when one is given, otherwise inflates a new one.
            if (convertView == null) {

                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.cell_selection, parent, false);
            }


            TextView txtName = (TextView)convertView.findViewById(R.id.txtName);
            txtName.setText(items.get(position));

            ImageView checkmarkImage = (ImageView)convertView.findViewById(R.id.checkmarkImage);

            // INVISIBLE keeps the checkmark's space, so row text lines up whether or not it is
            // shown.
            if (selectedButtonIndex == position)
                checkmarkImage.setVisibility(View.VISIBLE);
            else
                checkmarkImage.setVisibility(View.INVISIBLE);

            RelativeLayout parentView = (RelativeLayout)convertView.findViewById(R.id.parentView);

            // Alternating backgrounds: even rows such as 0 and 2 use the first drawable, odd rows
            // the second.
            if (position % 2 == 0) {
                parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
            } else {
                parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
            }

            GraphicsHelper.applyCustomFont(getContext(), convertView);

            return convertView;
        }
    }
}
