/*
 * Implements a tag-entry field for a transaction form. Text typed into the inner text field
 * becomes a tag token when it ends with the tags separator or when the field loses focus. While
 * typing, the suggestions show the user's tag names that are not already entered. The tags button
 * opens a picker activity seeded with the current entries, and onActivityResult_2 rebuilds the
 * tokens from what the picker returns. tagsBtn, tagsField and textField are assigned only in
 * setupTextField, so every other method depends on it having run first.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.Tags;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obdetra.androidphone.CustomObjects.EditTextWithKbrdDismissTeller;
import com.obdetra.androidphone.CustomObjects.TagTokenField;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogTextWithSuggestionsFieldView;
import com.obdetra.androidphone.ObjectTables.Tags.SelectTagsViewActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TransactionTagsField extends DialogTextWithSuggestionsFieldView
{
    private Button          tagsBtn;
    /**
     * Read from the user's app settings at construction and replaceable through setTagsSeparator;
     * while null, onTextChanged never commits a tag on its own.
     */
    private String   tagsSeparator;
    private TagTokenField tagsField;
    

    public TransactionTagsField(Context context, ViewGroup group)
    {
        super(context);

        tagsSeparator = ObdeTraManager.sharedManager().getUser().getAppSettings().tagsSeparator();
    }
    
    
    /**
     * Sorts each entered name into exactly one list: a Tag object when a stored tag has that name,
     * otherwise a plain name. The picker gets both lists. getContext() must be an Activity because
     * the picker is started for a result from it.
     */
    private void tapTags(){
        
        ArrayList<String> tagsNotInCoreData = new ArrayList<String>();
        
        ArrayList<Tag> tagsWeHaveEntered = new ArrayList<Tag>();
        
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        
        
        ArrayList<String> tagsNamesWeEntered = tagsField.getTagsNames();
        for (String tagName : tagsNamesWeEntered) {

            Tag foundTag = manager.tagWithName(tagName);

            if (foundTag != null){

                tagsWeHaveEntered.add(foundTag);
            }
            
            if (foundTag == null){
                
                tagsNotInCoreData.add(tagName);
            }
        }


        Intent intent = new Intent(getContext(), SelectTagsViewActivity.class);
        intent.putExtra("lblTitle", getResources().getString(R.string.LBL_TAGS));
        intent.putExtra("tags", ObdeTraManager.sharedManager().getUser().getTagsArray());
        intent.putExtra("anAdditionalTagsNames", tagsNotInCoreData);

        // Known Tag objects come first and unknown names after them; the picker can return the
        // same mix, which onActivityResult_2 handles.
        ArrayList<Object> tagsNamesAndTags = new ArrayList<Object>();
        tagsNamesAndTags.addAll(tagsWeHaveEntered);
        tagsNamesAndTags.addAll(tagsNotInCoreData);

        intent.putExtra("checkTags", tagsNamesAndTags);
        intent.putExtra("isMultipleSelectionAllowed", true);
        intent.putExtra("typeInTagTypeFeature", false);
        intent.putExtra("isSearchVisible", true);
        intent.putExtra("filterString", "");

        if (getId() != NO_ID){
            
            intent.putExtra("callingTagsFieldId", getId());
        }


        ((Activity)getContext()).startActivityForResult(intent, SelectTagsViewActivity.ACTIVITY_RESULT_PICK_TAGS);

    }


    /**
     * Empty text is left alone so no empty tag is made. Otherwise the appended separator makes the
     * text end with tagsSeparator, which onTextChanged treats as a commit.
     */
    public void convertTextToTag()
    {
        
        if (textField.getText().length() > 0){
            
            textField.getText().append(tagsSeparator);
        }
    }
    

    /**
     * Adds the first stored tag whose name exactly equals the picked suggestion. If no tag
     * matches, nothing changes.
     */
    @Override
    protected void didPickItemAtIndex(String text)
    {
        List<Tag> tags = ObdeTraManager.sharedManager().getUser().getTagsArray();
        
        if (tags == null){
            
            return;
        }
        
        for (Tag tag : tags)
        {
            if (tag.getName().equals(text))
            {
                // Suggestion refresh is off only while the token is added and the change is
                // reported. It is turned back on before the text is cleared, so clearing still
                // runs onTextChanged.
                isUpdateNeededToSuggestionsList = false;

                tagsField.addTag(tag.getName());

                delegateNotifyFieldDidChanged();

                isUpdateNeededToSuggestionsList = true;
                textField.setText("");
                
                break;
            }
        }
    }
    
    
    @Override
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SelectTagsViewActivity.ACTIVITY_RESULT_PICK_TAGS && resultCode == Activity.RESULT_OK)
        {
            // Requests or results other than an OK tag pick fall through and return false.
            List<Object> tagsNamesAndTagsArray = (ArrayList<Object>)data.getSerializableExtra("EXTRA_ITEMS");
            
            // Three outcomes. A non-empty selection replaces all tokens. An empty selection with
            // search text adds that text as one more tag and keeps the existing ones. Anything
            // else clears every tag.
            if (tagsNamesAndTagsArray.size() > 0){ 

                List<String> tagsNamesArray = new ArrayList();

                for (Object object : tagsNamesAndTagsArray){
                    
                    // Items that are neither String nor Tag are dropped.
                    if (object instanceof String){
                        
                        tagsNamesArray.add((String)object);
                        
                    }else if (object instanceof Tag){
                        
                        tagsNamesArray.add(((Tag)object).getName());
                    }
                }
                
                setTagsNames((ArrayList<String>)tagsNamesArray);
                
            }else if (data.hasExtra("EXTRA_TXT_SEARCH") && data.getStringExtra("EXTRA_TXT_SEARCH").length() > 0)   {
                
                tagsField.addTag(data.getStringExtra("EXTRA_TXT_SEARCH"));
            }
            else {

                setTagsNames(new ArrayList<String>());
            }

            // Editing is reported as ended in all three OK outcomes.
            delegateNotifyFieldDidEnded(DialogFieldEditingEndType.DialogFieldEditingEndOnPickerDismiss);
            
            return true;
        }
        
        return false;
    }
    
    
    @Override
    public void onClick(View view)
    {
        if (view == tagsBtn)
        {
            this.delegateNotifyFieldWillChange();

            tapTags();
            
        }else{
            
            super.onClick(view);
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        if (!isUpdateNeededToSuggestionsList)
        {
            return;
        }
        
        String text = s.toString();
        
        // Example with separator ",": "food," becomes "food". If "food" is already a token, the
        // text is put back with the cursor at its end; otherwise it is added and the field
        // cleared. replace removes every occurrence, so "a,b," becomes "ab".
        if (tagsSeparator != null && text.endsWith(tagsSeparator))
        {
            text = text.replace(tagsSeparator, "");
            
            if (tagsField.getTagsNames().contains(text)){
                
                textField.setText(text);
                textField.setSelection(text.length());
                
            }else{
                
                tagsField.addTag(text);
                textField.setText("");
            }
            
        }else{
            
            // Refreshes the suggestions before the superclass handles the change.
            this.keyboardRequestToDisplay(textField, true);
            
            super.onTextChanged(s, start, before, count);
        }
    }
    
    
    /**
     * Both arguments are ignored. Suggestions are all of the user's tag names minus those already
     * entered; removeAll drops every duplicate of an entered name.
     */
    @Override
    public void keyboardRequestToDisplay(EditTextWithKbrdDismissTeller aTextField, boolean aIsSuggestableKb){

        ArrayList<String> suggestions = new ArrayList<String>();

        List<Tag> tags = ObdeTraManager.sharedManager().getUser().getTagsArray();
        for (Tag tag : tags){
            
            suggestions.add(tag.getName());
        }
        
        ArrayList<String> tagNames = tagsField.getTagsNames();
        suggestions.removeAll(tagNames);
        this.setSuggestions(suggestions);
    }


    /**
     * Only false has an effect, and it removes the text field from its parent. Passing true leaves
     * the view unchanged.
     */
    public void setIsEditable(boolean isEditable)
    {
        if (!isEditable && textField.getParent() != null)
        {
            ((ViewGroup)textField.getParent()).removeView(textField);
        }

    }


    public ArrayList<String> getTagsNames()
    {
        return tagsField.getTagsNames();
    }

    public void setTagsNames(ArrayList<String> tagsNames)
    {
        // Replaces all tokens and then reports the change.
        tagsField.setTags(tagsNames);
        delegateNotifyFieldDidChanged();
    }

    public void setTagsSeparator(String aTagsSeparator)
    {
        this.tagsSeparator = aTagsSeparator;
    }
    
    
    /**
     * The text field is the token field's own input, so typing edits the token field directly.
     * Losing focus commits any pending text through convertTextToTag.
     */
    @Override
    protected void setupTextField()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tagsField_ = inflater.inflate(com.brivivik.androidphone_free.R.layout.custom_transaction_tags_field, this, false);
        this.addView(tagsField_);

        tagsBtn = (Button)tagsField_.findViewById(com.brivivik.androidphone_free.R.id.tagsBtn);
        tagsBtn.setOnClickListener(this);

        tagsField = (TagTokenField)tagsField_.findViewById(com.brivivik.androidphone_free.R.id.tagsField);
        
        textField = (EditTextWithKbrdDismissTeller) tagsField.getTextField();
        textField.setOnEditorActionListener(this);
        
        textField.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View root, boolean hasFocus)
            {
                if (!hasFocus){

                    convertTextToTag();
                }
            }
        });
    }
}
