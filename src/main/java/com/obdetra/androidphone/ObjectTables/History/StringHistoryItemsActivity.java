/*
 * Shows a modal, searchable list of saved history strings and returns either the typed text or a
 * picked history item to the calling activity. onCreate wires up the views, then posts a runnable
 * that reads the intent extras, parses the JSON history list, and fills the search box. Each text
 * change runs setFilterString, which keeps the full list and pushes a case-insensitive filtered
 * copy, plus the search text, into the table view. The Done button and the table view's two
 * callbacks each hide the keyboard, put a result extra, call setResult(RESULT_OK) and then finish
 * through onBackPressed.
 */
package com.obdetra.androidphone.ObjectTables.History;

import android.app.Activity;
import android.content.Context;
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
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.brivivik.androidphone_free.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StringHistoryItemsActivity extends ModalActivity implements View.OnClickListener, TextWatcher, StringHistoryItemsTableView.OnStringHistoryItemsTableViewListener {

	public static final String EXTRA_FILTER_STRING = "filterString";
	public static final String EXTRA_HISTORY_ITEMS = "historyItems";
	public static final String EXTRA_TYPE_IN_DESC_TYPE_FEATURE = "typeInDescTypeFeature";
	public static final String EXTRA_LBL_TITLE = "lblTitle";
	
	public static final String RETURN_NEW_VALUE = "newValue";
	public static final String RETURN_ITEM = "item";
			
	public static final int ACTIVITY_RESULT_PICK_DESC_HISTORY = 542;
	
	// UI
	
	private Button btnBack;
	private ImageButton btnDone;
	private EditText txtSearch;
	private View btnDelete;
	
	private StringHistoryItemsTableView stringHistoryItemsTableView;
	
	private String filterString;
	
	/**
	 * Full unfiltered history, kept here so that each new filter starts from every item rather
	 * than from the table view's last filtered list.
	 */
	private  List<StringHistoryItem> stringHistoryItemsArray = new ArrayList<StringHistoryItem>();
	
	/**
	 * Matching is a substring test on both sides upper-cased with the default locale. For example,
	 * filter "cof" becomes "COF", and item "Coffee shop" becomes "COFFEE SHOP", so the item is
	 * kept. An empty filter passes the whole list through. The clear button is visible only while
	 * the filter is non-empty.
	 */
	private void setFilterString(String filterString) {
		
		this.filterString = filterString; 
		
		if(this.filterString != null && filterString.length() > 0)
			btnDelete.setVisibility(View.VISIBLE);
		else
			btnDelete.setVisibility(View.INVISIBLE);
		
		String upperCaseSearch = filterString.toUpperCase(Locale.getDefault());
		
		List<StringHistoryItem> filteredItems = new ArrayList<StringHistoryItem>();
		
		if (filterString.length()>0) {
			for (StringHistoryItem item : stringHistoryItemsArray) {
				
				if(item.getString().toUpperCase(Locale.getDefault())
					.contains(upperCaseSearch))
				{
					filteredItems.add(item);
				}
			}
		} else {
			filteredItems.addAll(stringHistoryItemsArray);
		}
		
		// The search string is set before the items because setHistoryItems triggers the reload,
		// and the row count depends on the search string.
		stringHistoryItemsTableView.setTheSearchString(this.filterString);
		stringHistoryItemsTableView.setHistoryItems(filteredItems);
	}
	
	/**
	 * When items is null, only the local list is cleared and the table view keeps whatever it
	 * showed before.
	 */
	private void setHistoryArray(ArrayList<StringHistoryItem> items) {
		stringHistoryItemsArray.clear();
		if(items != null) {
			stringHistoryItemsArray.addAll(items);
			stringHistoryItemsTableView.setHistoryItems(items);
		}
	}

	private void tapDone() {
		
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
			
			Intent returnIntent = new Intent();
			
			// The trimmed search text is returned under RETURN_NEW_VALUE. setResult must run
			// before the activity finishes, or the caller will not receive it.
			returnIntent.putExtra(RETURN_NEW_VALUE, txtSearch.getText().toString().trim());
			
			setResult(Activity.RESULT_OK, returnIntent);
		super.onBackPressed();
	}
	
	// Listeners
	
	@Override
	public void afterTextChanged(Editable s) {
		setFilterString(s.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
        	// Leaves without calling setResult, so no result extras reach the caller.
        	super.onBackPressed();
        } 
        else if (v == btnDone) {
        	
        	tapDone(); 
        }
        else if (v == btnDelete) {
        	btnDelete.setVisibility(View.INVISIBLE);
        	// Clearing the text fires afterTextChanged, which shows the whole list again through
        	// setFilterString.
        	txtSearch.setText("");
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_select_modal_with_search);
		
		//setup top bar
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		btnDone = (ImageButton)findViewById(R.id.btnDone);
		btnDone.setOnClickListener(this);
		
		txtSearch = (EditText)findViewById(R.id.txtSearchTxt);
        txtSearch.addTextChangedListener(this);
        
        // Only locales whose string starts with "ru" get sentence capitalisation. Every other
        // locale keeps the layout's input type.
        String currentLanguage = Locale.getDefault().toString().toLowerCase(Locale.getDefault());
        if( currentLanguage.startsWith("ru")){
            txtSearch.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        
        btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        btnDelete.setVisibility(View.INVISIBLE);
		
		// The title, the history and the filter string all come from these extras, so the
		// launching intent must supply them.
		final Bundle extras = getIntent().getExtras();
		
		((TextView)findViewById(R.id.lblTitle)).setText(extras.getString(EXTRA_LBL_TITLE));

        RelativeLayout layout = (RelativeLayout)findViewById(R.id.viewContent);

        stringHistoryItemsTableView = new StringHistoryItemsTableView(this);
        stringHistoryItemsTableView.setOnStringHistoryItemsTableViewListener(this);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Places the list under the search bar so the two views do not overlap.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.viewSearch);

		layout.addView(stringHistoryItemsTableView, layoutParams);

		// Loading is deferred to a later pass of the UI thread's queue. The type-in flag is set
		// before the items because it decides whether an extra first row appears.
		stringHistoryItemsTableView.post(new Runnable() {
			
			@Override
			public void run() {
				stringHistoryItemsTableView.setTypeInDescTypeFeature(extras.getBoolean(EXTRA_TYPE_IN_DESC_TYPE_FEATURE, false));
				Gson gson = new Gson();
				// Gson needs the full generic type through TypeToken so that it builds
				// StringHistoryItem elements rather than plain maps.
				Type type = new TypeToken<List<StringHistoryItem>>() {}.getType();
				
				ArrayList<StringHistoryItem> parsedList = gson.fromJson (extras.getString(EXTRA_HISTORY_ITEMS), type);
				setHistoryArray(parsedList);
				setFilterString(extras.getString(EXTRA_FILTER_STRING));
				String initialString = extras.getString(EXTRA_FILTER_STRING);
				// setText fires afterTextChanged, so the filter runs a second time with the same
				// text. setSelection then puts the cursor after the last character.
				txtSearch.setText(initialString);
				txtSearch.setSelection(initialString.length());
			}
		});		
    }
	
	// StringHistoryItemsTableViewDelegate
	
	@Override
	public void onDidWriteNewString(StringHistoryItemsTableView tableView,
			String newString) {
		
		// newString arrives from the table view already upper-cased by setTheSearchString, so the
		// caller receives the upper-case form, trimmed.
		InputMethodManager imm = (InputMethodManager)getSystemService(
		      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
		
		Intent returnIntent = new Intent();
		
		returnIntent.putExtra(RETURN_NEW_VALUE, newString.trim());
		
		setResult(Activity.RESULT_OK, returnIntent);
		super.onBackPressed();
	}

	@Override
	public void onDidSelectStringHistoryItem(StringHistoryItemsTableView tableView,
			StringHistoryItem selectedItem) {
		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
		
		Intent returnIntent = new Intent();
		
		// Returns the picked item itself under RETURN_ITEM instead of a string. The caller has to
		// check which of the two extras is present.
		returnIntent.putExtra(RETURN_ITEM, selectedItem);
		
		setResult(Activity.RESULT_OK, returnIntent);
		super.onBackPressed();
	}
	
	
  }
