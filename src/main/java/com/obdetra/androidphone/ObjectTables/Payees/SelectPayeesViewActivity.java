/*
 * Shows a searchable, alphabetically indexed list of payees in a modal screen and returns the
 * user's pick to the caller through the activity result. onCreate reads intent extras to build the
 * list, either by decoding JSON, by fetching the current user's sorted payees, or by merging in
 * extra plain names, and then configures the table controller and the side index. Typing in the
 * search field flows through afterTextChanged into setFilterString, which filters the table and
 * rebuilds the side index. Each way out sets a result intent, hides the keyboard where needed and
 * leaves through the superclass back handling.
 */
package com.obdetra.androidphone.ObjectTables.Payees;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.obdetra.androidphone.CustomObjects.ListViewSideIndex;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.brivivik.androidphone_free.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SelectPayeesViewActivity extends ModalActivity implements View.OnClickListener,
        TextWatcher,
        PayeesSelectTableViewController.OnPayeesSelectTableViewListener
{
    /**
     * Its value is used as the initial search text; the related keys below are all read from the
     * intent extras in onCreate.
     */
    public static final String EXTRA_FILTER_STRING = "EXTRA_FILTER_STRING";
    public static final String EXTRA_PAYEE_ITEMS = "EXTRA_PAYEE_ITEMS";
    /**
     * Only whether this key is present matters in the merged branch of onCreate; EXTRA_PAYEE_ITEMS
     * wins when both keys are present.
     */
    public static final String EXTRA_AUTO_FETCH_SORTED_ARRAY = "EXTRA_AUTO_FETCH_SORTED_ARRAY";

    public static final String EXTRA_OPTIONAL_VALUES = "EXTRA_OPTIONAL_VALUES";
    public static final String EXTRA_OPTIONAL_LABELS = "EXTRA_OPTIONAL_LABELS";

    public static final String EXTRA_SHOW_SELECT_ALL_BUTTON = "EXTRA_SHOW_SELECT_ALL_BUTTON";
    /**
     * Forwarded to the controller only when the key is present, so an absent key keeps the
     * controller's own default.
     */
    public static final String EXTRA_TYPE_IN_PAYEE_TYPE_FEATURE = "EXTRA_TYPE_IN_PAYEE_TYPE_FEATURE";

    public static final String EXTRA_MULTISELECT = "EXTRA_MULTISELECT";
    /**
     * Used both ways: onCreate decodes it as a JSON payee list to pre-check rows, and tapDone
     * writes the checked payees back under the same key.
     */
    public static final String EXTRA_CHECK_PAYEES = "EXTRA_CHECK_PAYEES";

    public static final String EXTRA_ADDITIONAL_PAYEES_NAMES = "EXTRA_ADDITIONAL_PAYEES_NAMES";
    /**
     * Search is hidden only when this key is present and false; an absent key leaves the search
     * bar visible.
     */
    public static final String EXTRA_IS_SEARCH_VISIBLE = "EXTRA_IS_SEARCH_VISIBLE";
    public static final int ACTIVITY_RESULT_PICK_PAYEE = 543;

    private PayeesSelectTableViewController payeesTableViewController;
    private ListViewSideIndex viewSideIndex;

    private String filterString = "";

    private Button btnBack;
    private ImageButton btnDone;

    private View btnDelete;
    private EditText txtSearch;

    /**
     * Holds a copy of the last list handed to setPayees.
     */
    private List<Object> payeesArray = new ArrayList<>();

    /**
     * Lets Payee objects and plain String names sort together by comparing the payee's name or the
     * string itself, ignoring case, so "apple" sorts before "Bank".
     */
    public static Comparator<Object> payeeNamesComparator = new Comparator<Object>() {
        @Override
        public int compare(Object lhs, Object rhs) {

            String lhhStr = null;
            String rhhStr = null;

            if(lhs instanceof Payee) {
                lhhStr = ((Payee)lhs).getName();
            }
            else if(lhs instanceof String){
                lhhStr = (String)lhs;
            }
            if(rhs instanceof Payee) {
                rhhStr = ((Payee)rhs).getName();
            }
            else if(rhs instanceof String){
                rhhStr = (String)rhs;
            }

            return lhhStr.compareToIgnoreCase(rhhStr);
        }
    };

    private void setFilterString(String filterString) {
        this.filterString = filterString;
        // A null or empty filter hides the clear button; any other text shows it.
        if (this.filterString != null && this.filterString.length() > 0) {
            btnDelete.setVisibility(View.VISIBLE);
        }
        else {
            btnDelete.setVisibility(View.INVISIBLE);
        }

        payeesTableViewController.setSearchString(this.filterString);

        // The side index is rebuilt from the filtered names, so its letters follow the current
        // search.
        setupTableIndexes();
    }

    private void setPayees(List<Object> payees) {
        this.payeesArray.clear();
        this.payeesArray.addAll(payees);
        payeesTableViewController.setPayees(payees);
    }

    private void setupTableIndexes() {

        // isPerformingTask is true for most of onCreate, so repeated calls during setup do nothing
        // until the final call after the flag is cleared.
        if(isPerformingTask)
            return;

        List<String> payeesNames = payeesTableViewController.getPayeesNamesArray();
        viewSideIndex.setListWords(payeesNames);
    }

    private void tapDone() {
        Intent intent;

        // Multi-select returns the checked payees as JSON; single-select returns the trimmed
        // search text as a new payee name under "newValue".
        if (getIntent().getBooleanExtra(EXTRA_MULTISELECT, false)) {
            intent = new Intent();
            intent.putExtra(EXTRA_CHECK_PAYEES, new Gson().toJson(payeesTableViewController.getCheckedPayeesArray(), java.util.ArrayList.class));
            // The result is set first, then the screen is left through the superclass back
            // handling.
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        }
        else {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

            intent = new Intent();
            String newValue = txtSearch.getText().toString().trim();
            intent.putExtra("newValue", newValue);
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        }
    }

    /*
             -------------------------------------------- OVERRIDE --------------------------------------------
             */

    @Override
    public void onClick(View v) {
        if(v == btnBack) {
            super.onBackPressed();
        }
        else if(v == btnDone) {
            tapDone();
        }
        else if(v == btnDelete) {
            // setText("") below also fires afterTextChanged, which runs setFilterString("") and
            // resets the table filter and the side index.
            btnDelete.setVisibility(View.INVISIBLE);
            txtSearch.setText("");
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_select_modal_with_search);

        btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnBack.setVisibility(View.INVISIBLE);

        btnDone = (ImageButton)findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);

        txtSearch = (EditText)findViewById(R.id.txtSearchTxt);
        txtSearch.addTextChangedListener(this);
        // For a default locale whose string starts with "ru", such as "ru_RU", the search field
        // capitalises the first letter of sentences.
        if (Locale.getDefault().toString().toLowerCase(Locale.getDefault()).startsWith("ru")) {
            txtSearch.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }

        btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        btnDelete.setVisibility(View.INVISIBLE);

        Bundle extras = getIntent().getExtras();

        TextView lblTitle = (TextView)findViewById(R.id.lblTitle);
        // The title is read from the plain "lblTitle" extra, not from one of the EXTRA_ constants.
        lblTitle.setText(extras.getString("lblTitle"));

        isPerformingTask = true; //< suppresses side index updates while setting up

        RelativeLayout contentView = (RelativeLayout)findViewById(R.id.viewContent);

        // ---------------  Creating separate view for payees ------------ //
        payeesTableViewController = new PayeesSelectTableViewController(this);
        payeesTableViewController.setOnPayeesSelectTableViewListener(this);

        // Search editText setup
        if(extras.containsKey(EXTRA_IS_SEARCH_VISIBLE) && !extras.getBoolean(EXTRA_IS_SEARCH_VISIBLE)) {
            findViewById(R.id.viewSearch).setVisibility(View.GONE);
        }
        else {
            // The keyboard is requested after a 1000 ms delay, once the search field is on screen.
            txtSearch.postDelayed(new Runnable() {

                @Override
                public void run() {

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(txtSearch, 0);
                }
            }, 1000);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // The table fills the content area below the search bar, whether that bar is visible or
        // gone.
        lp.addRule(RelativeLayout.BELOW, R.id.viewSearch);
        contentView.addView(payeesTableViewController, lp);

        // ------------ Setting up and Adding IndexView controller ------------- //
        viewSideIndex = new ListViewSideIndex(this);

        // The side index has a fixed width from resources and is pinned to the right edge over the
        // table, centred vertically.
        RelativeLayout.LayoutParams layoutParamsSI = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.widthSectionIndexTitles), RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsSI.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParamsSI.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        contentView.addView(viewSideIndex, layoutParamsSI);

        viewSideIndex.setOnListViewSideIndexListener(new ListViewSideIndex.OnListViewSideIndexListener() {

            @Override
            public void onSideIndexTouched(ListViewSideIndex listViewSideIndex, int touchedViewPosition, int touchedItemPosition) {

                // The touched letter is mapped by the index view to an item position, which the
                // controller then selects.
                payeesTableViewController.selectItemAtIndex(touchedItemPosition);
            }
        });

        if (extras.containsKey(EXTRA_TYPE_IN_PAYEE_TYPE_FEATURE)) {
            payeesTableViewController.setTypeInPayeeTypeFeature(extras.getBoolean(EXTRA_TYPE_IN_PAYEE_TYPE_FEATURE, false));
        }

        ArrayList<String> mAdditionalPayees = new ArrayList<>();
        if (extras.containsKey(EXTRA_ADDITIONAL_PAYEES_NAMES)) {
            mAdditionalPayees = extras.getStringArrayList(EXTRA_ADDITIONAL_PAYEES_NAMES);
        }

        // Payees come from JSON when EXTRA_PAYEE_ITEMS is present, otherwise from the current
        // user's sorted payees.
        if (extras.containsKey(EXTRA_PAYEE_ITEMS) || extras.containsKey(EXTRA_AUTO_FETCH_SORTED_ARRAY)) {

            ArrayList<Payee> payeeItems = new ArrayList<>();
            ArrayList<Object> outItems = new ArrayList<>();

            if (extras.containsKey(EXTRA_PAYEE_ITEMS)) {
                Type payeeListType = new TypeToken<List<Payee>>(){}.getType();
                // A TypeToken is needed because Gson cannot read the element type of a generic
                // List at runtime.
                payeeItems = new Gson().fromJson(extras.getString(EXTRA_PAYEE_ITEMS), payeeListType);

            }
            else if (extras.containsKey(EXTRA_AUTO_FETCH_SORTED_ARRAY)) {
                payeeItems = new ArrayList<>(ObdeTraManager.sharedManager().getUser().payeesSortedArray());
            }

            outItems.addAll(payeeItems);

            List<String> existingPayeesNames = new ArrayList<>();
            // now drop from additionalPayees all names that exists in payeeItems
            for (Payee payee : payeeItems) {
                existingPayeesNames.add(payee.getName());
            }
            // removeAll uses exact, case-sensitive equals, so with payees [Bank, Shop] and extra
            // names [Shop, Rent] only Rent is kept and the sorted result is [Bank, Rent, Shop]; a
            // name differing only in case would be kept.
            mAdditionalPayees.removeAll(existingPayeesNames);

            // and now add additionalPayees to general outPayee array
            outItems.addAll(mAdditionalPayees);
            // and finally sort them all according to their name
            Collections.sort(outItems, payeeNamesComparator);
            // finally put to tableview
            setPayees(outItems);
        }
        // Only reached when the merged branch above did not run, so the merged list with the
        // additional names is kept.
        else if (extras.getBoolean(EXTRA_AUTO_FETCH_SORTED_ARRAY, false)) {

            User currentUser = ObdeTraManager.sharedManager().getUser();
            setPayees(new ArrayList<>(currentUser.payeesSortedArray()));
        }

        if(extras.containsKey(EXTRA_FILTER_STRING)) {

            // isPerformingTask is still true here, so setFilterString filters the table without
            // building the index yet.
            setFilterString(extras.getString(EXTRA_FILTER_STRING));

            String filterStr = extras.getString(EXTRA_FILTER_STRING);
            // setText fires afterTextChanged, which calls setFilterString again with the same
            // value; setSelection then puts the cursor after the last character.
            txtSearch.setText(filterStr);
            txtSearch.setSelection(filterStr.length());
        }

        if (extras.containsKey(EXTRA_OPTIONAL_VALUES) && extras.containsKey(EXTRA_OPTIONAL_LABELS)) {
            boolean hasStringCase = extras.containsKey(EXTRA_OPTIONAL_VALUES);
            boolean hasIntCase = extras.containsKey(EXTRA_OPTIONAL_LABELS);
            if (hasStringCase && hasIntCase) {
                // The values list is passed as integers and the labels list as a raw list; a
                // picked option comes back through didSelectOptionValue.
                payeesTableViewController.setOptionalValues(
                        (ArrayList<Integer>)extras.getSerializable(EXTRA_OPTIONAL_VALUES),
                        (ArrayList)extras.getSerializable(EXTRA_OPTIONAL_LABELS)
                );
            }
        }

        // Both settings default to false when their keys are absent.
        payeesTableViewController.showSelectAllButton(extras.getBoolean(EXTRA_SHOW_SELECT_ALL_BUTTON, false));
        payeesTableViewController.setMultiSelect(extras.getBoolean(EXTRA_MULTISELECT, false));
        if (extras.containsKey(EXTRA_CHECK_PAYEES)) {
            Type payeeListType = new TypeToken<List<Payee>>(){}.getType();
            ArrayList<Payee> payeeItems = new Gson().fromJson(extras.getString(EXTRA_CHECK_PAYEES), payeeListType);
            // Pre-checked payees use the same JSON format that tapDone writes back, so a caller
            // can pass a previous result straight in.
            payeesTableViewController.setCheckedPayeesArray(new ArrayList<>(payeeItems));
        }

        isPerformingTask = false;

        // With setup finished, the index is built once from the final, filtered list before the
        // table is reloaded.
        setupTableIndexes();

        payeesTableViewController.reloadData();
    }


    /*
     -------------------------------------------- TEXTFIELD HANDLING --------------------------------------------
     */


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    /**
     * Left empty; filtering waits for afterTextChanged, which sees the finished text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Each edit filters the table again and rebuilds the side index.
        setFilterString(s.toString());
    }

    /*
     -------------------------------------------- PAYEE TABLE VIEW HANDLING --------------------------------------------
     */

    @Override
    public void didWriteNewString(PayeesSelectTableViewController view, String str) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden before closing, using the search field's window token.
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

        Intent intent = new Intent();
        // The typed value is trimmed and returned under "newValue", the same key tapDone uses in
        // single-select mode.
        intent.putExtra("newValue", str.trim());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void didSelectOptionValue(PayeesSelectTableViewController view, Integer value) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

        Intent intent = new Intent();
        // A picked option is returned as an Integer under "optionValue", apart from payee names.
        intent.putExtra("optionValue", value);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void didSelectPayeeName(PayeesSelectTableViewController view, String name) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

        Intent intent = new Intent();
        // An existing payee is returned by name under "payee", so a caller can tell it apart from
        // a newly typed name.
        intent.putExtra("payee", name);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }
}
