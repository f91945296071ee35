/*
 * Runs a modal screen where the user picks tags from a list sent in the launching Intent,
 * optionally narrowed by a search box. onCreate reads the extras, places a TagsSelectTableView
 * below the search bar and applies the first filter. After that, every edit to the search text
 * runs setFilterString, which rebuilds the shown rows from tagsArray and tagsAdditionalNamesArray.
 * The done button, or a tap on a tag in single selection mode (reported through didSelectTag),
 * runs tapDone. tapDone returns the checked items, the trimmed search text and the calling field
 * id as an OK result.
 */
package com.obdetra.androidphone.ObjectTables.Tags;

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

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Locale;

public class SelectTagsViewActivity extends ModalActivity
	implements View.OnClickListener, TextWatcher, TagsSelectTableView.OnTagsSelectTableViewListener { 
	
	public static final String EXTRA_LBL_TITLE = "lblTitle";
	
	public static final String EXTRA_TAGS = "tags"; // ArrayList<Tag>
	/**
	 * Full, unfiltered tag list. setFilterString always filters from this and never from the
	 * table's current rows, so widening the search brings hidden rows back.
	 */
	private ArrayList<Tag> tagsArray = new ArrayList<Tag>();
	
	public static final String EXTRA_CHECK_TAGS = "checkTags"; // ArrayList of Tag or String
	public static final String EXTRA_IS_MULTIPLE_SELECTION_ALLOWED = "isMultipleSelectionAllowed";
	public static final String EXTRA_ADDITIONAL_TAGS_NAMES = "anAdditionalTagsNames";
	public static final String EXTRA_TYPE_IN_TAGS_TYPE_FEATURE = "typeInTagTypeFeature";
	
	public static final String EXTRA_IS_SEARCH_VISIBLE = "isSearchVisible";
	/**
	 * Stays true when the extra is absent. When false, the search bar is hidden and
	 * setFilterString never writes back into txtSearch.
	 */
	private boolean isSearchVisible = true;
	
	public static final String EXTRA_FILTER_STRING = "filterString";
	
	public static final String EXTRA_CALLING_TAGS_FIELD_ID = "callingTagsFieldId";
	/**
	 * Null unless the launcher sent EXTRA_CALLING_TAGS_FIELD_ID; tapDone echoes the id back only
	 * when it is set.
	 */
	private Integer idTagsFieldCallingSelector = null;
	
	/**
	 * Keys under which tapDone puts the result values in the returned Intent.
	 */
	public static final String RETURNED_ITEMS = "EXTRA_ITEMS";
	public static final String RETURNED_TXT_SEARCH = "EXTRA_TXT_SEARCH";
	
	public static final int ACTIVITY_RESULT_PICK_TAGS = 544;
	
	/**
	 * Plain-string entries shown alongside the Tag objects; they are filtered and sorted together
	 * with the tags.
	 */
	private ArrayList<String> tagsAdditionalNamesArray = new ArrayList<String>();
	
	private Button btnBack;
	private ImageButton btnDone;
	private EditText txtSearch;
	private View btnDelete;
	private TagsSelectTableView tagsTableViewController;

	/**
	 * Needs btnDelete, txtSearch and tagsTableViewController to exist, so it must run only after
	 * onCreate has built them. Matching is a case-insensitive substring test in the default
	 * locale, and setTagsArray then sorts the merged matches by name. For example, filter "fo"
	 * with tags Food and Info and extra name Foo yields Foo, Food, Info. A null or empty filter
	 * shows every entry.
	 */
	private void setFilterString(String filter) {
		filterString = filter;
		
		if (filterString != null && filterString.length() > 0) {
			btnDelete.setVisibility(View.VISIBLE);
		} else {
			btnDelete.setVisibility(View.INVISIBLE);
		}
		
		ArrayList<Object> tags = new ArrayList<Object>();
		ArrayList<Object> additionalTagsNames = new ArrayList<Object>();
		if (filterString != null && filterString.length() > 0) {
			Locale locale = Locale.getDefault();
			for (Tag tag : tagsArray) {
				if (tag.getName().toLowerCase(locale).contains(filterString.toLowerCase(locale))) {
					tags.add(tag);
				}
			}
			
			for (String name : tagsAdditionalNamesArray) {
				if (name.toLowerCase(locale).contains(filterString.toLowerCase(locale))) {
					additionalTagsNames.add(name);
				}
			}
		} else {
			tags.addAll(tagsArray);
			additionalTagsNames.addAll(tagsAdditionalNamesArray);
		}
		tags.addAll(additionalTagsNames);
		tagsTableViewController.setTagsArray(tags);
		
		if (isSearchVisible) {
			// Writes only when the text differs. setText fires afterTextChanged, which calls back
			// into this method with the same string, and this equality check stops that from
			// looping.
			if (!txtSearch.getText().toString().equals(filterString)) {
				txtSearch.setText(filterString);
			}
		}
		
		tagsTableViewController.reloadTableData();
	}
	
	private String filterString;
	
	/**
	 * Hides the keyboard, builds the result Intent and closes the screen. setResult must run
	 * before the inherited back handling closes the activity, or the launcher would not receive
	 * the result.
	 */
	private void tapDone() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
		
		Intent data = new Intent();
		// The table's live checked list, holding Tag or String entries, goes in as a Serializable
		// extra.
		data.putExtra(RETURNED_ITEMS, tagsTableViewController.getCheckedTagsArray());
		// conditions typed from search bar
		data.putExtra(RETURNED_TXT_SEARCH, txtSearch.getText().toString().trim());
		// we send back the calling field id, so it can be identified
		// to which calling starter this onActivityResult belongs
		if (idTagsFieldCallingSelector != null) {
			data.putExtra(EXTRA_CALLING_TAGS_FIELD_ID, idTagsFieldCallingSelector);
		}
		setResult(Activity.RESULT_OK, data);
		
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			// Closes without calling setResult in this class.
			super.onBackPressed();
		} else if (v == btnDone) {
			tapDone();
		} else if (v == btnDelete) {
			btnDelete.setVisibility(View.INVISIBLE);
			// Clearing the text fires afterTextChanged, which resets the filter and restores the
			// full list.
			txtSearch.setText("");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_select_modal_with_search);
		
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		btnDone = (ImageButton)findViewById(R.id.btnDone);
		btnDone.setOnClickListener(this);
		
		txtSearch = (EditText)findViewById(R.id.txtSearchTxt);
		txtSearch.addTextChangedListener(this);
		
		// Matches default locale strings such as "ru_RU"; those get sentence capitalization in the
		// search box.
		if (Locale.getDefault().toString().toLowerCase(Locale.getDefault()).startsWith("ru")) {
			txtSearch.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		}
		
		btnDelete = findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		btnDelete.setVisibility(View.INVISIBLE);
		
		// Extras must be present, because b is used below without a null check.
		Bundle b = getIntent().getExtras();
		 
        TextView lblTitle = (TextView)findViewById(R.id.lblTitle);
        lblTitle.setText(b.getString(SelectTagsViewActivity.EXTRA_LBL_TITLE));
        
        if (b.containsKey(EXTRA_IS_SEARCH_VISIBLE)) {
        	isSearchVisible = b.getBoolean(EXTRA_IS_SEARCH_VISIBLE);
        }
        
        // we keep the field id calling it, so we can react to different onActivityResult
        // logics from the same calling activity
        if (b.containsKey(EXTRA_CALLING_TAGS_FIELD_ID)) {
        	idTagsFieldCallingSelector = b.getInt(EXTRA_CALLING_TAGS_FIELD_ID);
        }
        
        if (!isSearchVisible) {
        	findViewById(R.id.viewSearch).setVisibility(View.GONE);
        } else {
        	// The keyboard request is posted one second later instead of being made during
        	// onCreate, before the view is on screen.
        	txtSearch.postDelayed(new Runnable() {
        		@Override
        		public void run() {
        			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        			imm.showSoftInput(txtSearch, 0);
        		}
        	}, 1000);
        }
		
		RelativeLayout viewContent = (RelativeLayout)findViewById(R.id.viewContent);
        // The table is created in code and laid out below the search bar. It must exist before
        // setFilterString runs further down.
        tagsTableViewController = new TagsSelectTableView(this);
        tagsTableViewController.setOnTagsSelectTableViewListener(this);
		RelativeLayout.LayoutParams params = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
												RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, R.id.viewSearch);
		viewContent.addView(tagsTableViewController, params);
		
        if (b.containsKey(EXTRA_TAGS)) {
	        // tagsArray is replaced by the sent list. The table gets a copy, so its in-place sort
	        // does not reorder tagsArray.
	        tagsArray = (ArrayList<Tag>)b.getSerializable(EXTRA_TAGS);
			tagsTableViewController.setTagsArray(new ArrayList<Object>(tagsArray));
        }
        
        if (b.containsKey(EXTRA_CHECK_TAGS)) {
        	// The table keeps this list by reference and adds or removes entries on taps. Entries
        	// are matched by equals against the shown items.
        	ArrayList<Object> checkTagsArray = (ArrayList<Object>)b.getSerializable(EXTRA_CHECK_TAGS);
			tagsTableViewController.setCheckedTagsArray(checkTagsArray);
        }
        
        if (b.containsKey(EXTRA_IS_MULTIPLE_SELECTION_ALLOWED)) {
        	tagsTableViewController.setIsMultipleSelectionAllowed(b.getBoolean(EXTRA_IS_MULTIPLE_SELECTION_ALLOWED));
        }
        
        if (b.containsKey(EXTRA_ADDITIONAL_TAGS_NAMES)) {
        	// Tags and extra names are merged here, but setFilterString below rebuilds the table's
        	// list from both arrays anyway.
        	tagsAdditionalNamesArray = (ArrayList<String>)b.getSerializable(EXTRA_ADDITIONAL_TAGS_NAMES);
        	ArrayList<Object> tagsAndNamesArray = new ArrayList<Object>();
        	tagsAndNamesArray.addAll(tagsArray);
        	tagsAndNamesArray.addAll(tagsAdditionalNamesArray);
        	tagsTableViewController.setTagsArray(tagsAndNamesArray);
        }
		
		// A missing filter extra gives null, which shows every entry and leaves the delete button
		// hidden.
		setFilterString(b.getString(EXTRA_FILTER_STRING));
        
        tagsTableViewController.reloadTableData();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs on every edit, including those made by setText, so each keystroke refilters the
		// full list.
		setFilterString(s.toString());
	}

	@Override
	public void didSelectTag(Object tag) {
		// The table calls this only from its single selection branch, so one tap on a tag ends the
		// screen at once.
		tapDone();
	}

	@Override
	public void didSelectOptionValue(Integer optionValue) {}
	
}
