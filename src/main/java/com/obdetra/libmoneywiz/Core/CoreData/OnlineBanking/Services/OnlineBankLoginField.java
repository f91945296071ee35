/*
 * Parses bank-login and multi-factor-authentication field descriptions from JSON into a tree of
 * OnlineBankLoginField nodes, binds nodes to input views, and turns the user's entries back into
 * SOAP XML elements or flat JSON form parameters. The two static factories build the tree; each
 * node is a container with childFields, a composed field whose fieldComponentsArray holds one part
 * per value identifier, or a leaf. Callers flatten the tree with enumerateFieldsUsingBlock and
 * attach views with setValueInputView; until a view is attached, userInputValue returns null.
 * Parsing errors are logged and leave a partly filled node instead of throwing.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineBankLoginField {
	private static final String TAG = "OnlineBankLoginField";
	
	/**
	 * Codes stored in mfaType. The int field is compared with these Integer constants by unboxing,
	 * and a node that never sets mfaType reads as 0, the question-and-answer code.
	 */
	public static final class OnlineBankLoginFieldMFAType {
		public static final Integer OnlineBankLoginFieldMFAQuestionAnswer = 0; /**< question and answer */
		public static final Integer OnlineBankLoginFieldMFAToken = 1; /**< fixed size token */
		public static final Integer OnlineBankLoginFieldMFACaptcha = 2; /**< image */
	}

	/**
	 * True for nodes whose only role is to group childFields; both representation methods return
	 * an empty result for them.
	 */
	private boolean isContainerField;
	/**
	 * Set only by the conjunctionOp form of container, when its nested code equals 1; the
	 * fieldInfoList form forces it false.
	 */
	private boolean childsConjuctionOpAND = false;
	private ArrayList<OnlineBankLoginField> childFields;
	/**
	 * Marks a field with several value identifiers. Its parts live in fieldComponentsArray and are
	 * serialized through this parent, not on their own.
	 */
	private boolean isComposedField;
	/**
	 * Set on each part built for a composed field, so enumerateFieldsUsingBlock skips the part and
	 * lists only the parent.
	 */
	private boolean isComposedFieldChild;
	/**
	 * Filled only in the image MFA case, with a single entry holding the decoded image bytes.
	 */
	private ArrayList<byte[]> displayValidValuesImages;
	/**
	 * Holds one of the OnlineBankLoginFieldMFAType codes; it is set only during MFA parsing.
	 */
	private int mfaType;
	/**
	 * Copied from each MFA question and sent back unchanged in the question-answer JSON.
	 */
	private String questionFieldType;

	private String name;
	private String displayName;
	private boolean isEditable;
	private boolean isOptional;
	private boolean isEscaped;
	private String defaultHelpText;
	private String helpText;
	private boolean isOptionalMFA;
	private boolean isMFA;
	private String valueIdentifier;
	private String valueMask;
	private Integer size;
	private Integer maxLength;
	private String fieldType;
	private JSONArray displayValidValues;
	private JSONArray defaultValues;
	private JSONArray validValues;
	private JSONArray values;

	// Composed field elements
	private ArrayList<OnlineBankLoginField> fieldComponentsArray;

	// Runtime vars
	private View valueInputView; // EditText or anything else

	/**
	 * Recursive parser that picks the node kind from which keys are present, tested in this order:
	 * conjunctionOp with componentList, then fieldInfoList, then valueIdentifier, then
	 * valueIdentifiers. A dictionary with none of these keys leaves a blank node. Any exception is
	 * logged and the node is returned as filled so far, so this method always returns this and
	 * never null.
	 */
	private OnlineBankLoginField initWithYodleeJSONDict(JSONObject fieldsDict) {
		try {
			if (fieldsDict.has("conjunctionOp") && fieldsDict.has("componentList")) {
				// Container field with conjunction operator
				isContainerField = true;
				
				// The flag is true only when the nested integer equals 1; any other value, such as
				// 0 or 2, parses as a non-AND combination.
				childsConjuctionOpAND = (fieldsDict.getJSONObject("conjunctionOp").getInt("conjuctionOp") == 1);
				
				childFields = new ArrayList<OnlineBankLoginField>();
	
				JSONArray componentList = fieldsDict.getJSONArray("componentList");
				for(int i=0; i<componentList.length(); i++){
					JSONObject item = componentList.getJSONObject(i);
					
					// Each component is parsed by this same method, so containers may nest to any
					// depth.
					OnlineBankLoginField field = new OnlineBankLoginField().initWithYodleeJSONDict(item);
					childFields.add(field);
				}
	
				// Containers copy only the two help texts; name, type and the other attributes
				// stay unset.
				if (fieldsDict.has("defaultHelpText")) {
					setDefaultHelpText(fieldsDict.getString("defaultHelpText"));
				}
				if (fieldsDict.has("helpText")) {
					setHelpText(fieldsDict.getString("helpText"));
				}
			} else if (fieldsDict.has("fieldInfoList")) {
				// Same container shape as above but without a conjunction object, so the child
				// combination flag is forced false.
				isContainerField = true;
				childsConjuctionOpAND = false;
				childFields = new ArrayList<OnlineBankLoginField>();
				
				JSONArray componentList = fieldsDict.getJSONArray("fieldInfoList");
				for(int i=0; i<componentList.length(); i++){
					JSONObject item = componentList.getJSONObject(i);
					
					OnlineBankLoginField field = new OnlineBankLoginField().initWithYodleeJSONDict(item);
					childFields.add(field);
				}
	
				if (fieldsDict.has("defaultHelpText")) {
					setDefaultHelpText(fieldsDict.getString("defaultHelpText"));
				}
				if (fieldsDict.has("helpText")) {
					setHelpText(fieldsDict.getString("helpText"));
				}
			} else if (fieldsDict.has("valueIdentifier")) {
				// Simple field
				this.setBaseAttributesFromJSONDict(fieldsDict);
			} else if (fieldsDict.has("valueIdentifiers")) {
				// Composed field
				isComposedField = true;
	
				// The parent first takes every shared attribute, including the whole per-index
				// arrays such as sizes and validValues, before its parts are built.
				this.setBaseAttributesFromJSONDict(fieldsDict);
				
				ArrayList<OnlineBankLoginField> tmp = new ArrayList<OnlineBankLoginField>();
	
				JSONArray valueIdentifiers = fieldsDict.getJSONArray("valueIdentifiers");
				for (int i = 0; i < valueIdentifiers.length(); i++) {
					// Every part starts as a copy of the parent's shared attributes and is then
					// overridden per index from the parallel arrays below.
					OnlineBankLoginField oblf = new OnlineBankLoginField();
					oblf.setIsComposedFieldChild(true);
					oblf.setBaseAttributesFromJSONDict(fieldsDict);
	
					// An identifier given as an object is kept as its JSON text. Any other type
					// keeps whatever setBaseAttributesFromJSONDict copied, which is null unless
					// the dictionary also has a valueIdentifier key.
					if(valueIdentifiers.get(i) instanceof JSONObject){
						JSONObject item = valueIdentifiers.getJSONObject(i);
						oblf.setValueIdentifier(item.toString());
					} else if(valueIdentifiers.get(i) instanceof String){
						oblf.setValueIdentifier(valueIdentifiers.getString(i));
					}
					
					// valueMasks, fieldTypes and maxlengths are read at index i without a length
					// check, so an array shorter than valueIdentifiers throws and ends parsing at
					// the outer catch.
					if (fieldsDict.has("valueMasks") && fieldsDict.get("valueMasks") instanceof JSONArray) {
						oblf.setValueMask(fieldsDict.getJSONArray("valueMasks").getString(i));
					}
					
					if (fieldsDict.has("fieldTypes") && fieldsDict.get("fieldTypes") instanceof JSONArray){
						// Each fieldTypes entry is an object whose typeName becomes the part's
						// type.
						oblf.setFieldType(fieldsDict.getJSONArray("fieldTypes").getJSONObject(i).getString("typeName"));
					}
					// A missing "sizes" array or slot leaves the size inherited from the parent.
					if (fieldsDict.has("sizes") && !fieldsDict.getJSONArray("sizes").isNull(i)) {
						oblf.setSize(fieldsDict.getJSONArray("sizes").getInt(i));
					}
					
					if (fieldsDict.has("maxlengths")) {
						oblf.setMaxLength(fieldsDict.getJSONArray("maxlengths").getInt(i));
					}
					
					// Per-index lists come from nested arrays; for example, defaultValues [["x"],
					// null] gives part 0 the array ["x"] and part 1 null. The else branch clears
					// the full array the part copied from the parent, so no part keeps the
					// parent's whole list.
					if (fieldsDict.has("defaultValues") && !fieldsDict.isNull("defaultValues") && !fieldsDict.getJSONArray("defaultValues").isNull(i)) {
						oblf.setDefaultValues(fieldsDict.getJSONArray("defaultValues").getJSONArray(i));
					} else {
						oblf.setDefaultValues(null);
					}
					
					if (fieldsDict.has("displayValidValues") && !fieldsDict.isNull("displayValidValues") && !fieldsDict.getJSONArray("displayValidValues").isNull(i)) {
						oblf.setDisplayValidValues(fieldsDict.getJSONArray("displayValidValues").getJSONArray(i));
					} else {
						oblf.setDisplayValidValues(null);
					}
					
					if (fieldsDict.has("validValues") && !fieldsDict.isNull("validValues") && !fieldsDict.getJSONArray("validValues").isNull(i)) {
						oblf.setValidValues(fieldsDict.getJSONArray("validValues").getJSONArray(i));
					} else {
						oblf.setValidValues(null);
					}
	
					tmp.add(oblf);
				}
				
				// The parts are assigned only after every index has succeeded, so an exception
				// mid-loop leaves fieldComponentsArray null instead of partly filled.
				fieldComponentsArray = new ArrayList<OnlineBankLoginField>();
				fieldComponentsArray.addAll(tmp);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}
		
		return this;
	}
	
	/**
	 * Parses one MFA challenge, choosing the kind by key: isMessageAvailable wraps a nested
	 * fieldInfo, questionAndAnswerValues builds question children, image builds a captcha leaf,
	 * and anything else builds a token leaf. Errors are logged and the node is returned as filled
	 * so far.
	 */
	private OnlineBankLoginField initWithYodleeMFAJSONDict(JSONObject fieldDict) {
		try {
			// Set before any branch, so even a wrapper container counts as MFA in
			// enumerateFieldsUsingBlock.
			this.setMFA(true);

			if (fieldDict.has("isMessageAvailable") && !fieldDict.isNull("isMessageAvailable")) {
				isContainerField = true;
				ArrayList<OnlineBankLoginField> tmp = new ArrayList<OnlineBankLoginField>();
				// The wrapper holds exactly one child, parsed from fieldInfo by this same method,
				// while the wrapper's own mfaType stays at its default.
				tmp.add(new OnlineBankLoginField().initWithYodleeMFAJSONDict(fieldDict.getJSONObject("fieldInfo")));
				
				childFields = tmp;
			} else {
				if (fieldDict.has("questionAndAnswerValues") && !fieldDict.isNull("questionAndAnswerValues")) {
					isContainerField = true;
					mfaType = OnlineBankLoginFieldMFAType.OnlineBankLoginFieldMFAQuestionAnswer;
					
					ArrayList<OnlineBankLoginField> tmp = new ArrayList<OnlineBankLoginField>();
					JSONArray questionAndAnswerValues = fieldDict.getJSONArray("questionAndAnswerValues");
					
					// Each question becomes an MFA leaf. Its metaData becomes the valueIdentifier,
					// which is what makes enumerateFieldsUsingBlock list it, and its optional flag
					// is the inverse of isRequired.
					for (int i = 0; i < questionAndAnswerValues.length(); i++) {
						JSONObject question = questionAndAnswerValues.getJSONObject(i);
						OnlineBankLoginField field = new OnlineBankLoginField();
	
						field.setMFA(true);
						field.setDisplayName(question.getString("question"));
						field.setFieldType(question.getString("responseFieldType"));
						field.setQuestionFieldType(question.getString("questionFieldType"));
						field.setValueIdentifier(question.getString("metaData"));
						field.setOptional(!question.getBoolean("isRequired"));
	
						// The same answerOptions array serves as both the stored and the displayed
						// values, so a picker shows and returns identical strings.
						if (question.has("answerOptions")) {
							field.setValidValues(question.getJSONArray("answerOptions"));
							field.setDisplayValidValues(question.getJSONArray("answerOptions"));
						}
	
						// The defaults are the value of every option flagged isDefaultSelected;
						// for example, options flagged true, false, true give a two-entry array.
						// With no flagged option the defaults are an empty array, not null.
						if (question.has("optionAttributes")) {
							JSONArray optionAttributes = question.getJSONArray("optionAttributes");							
							ArrayList<String> defaultValues = new ArrayList<String>();
	
							for (int j = 0; j < optionAttributes.length(); j++) {
								JSONObject object = optionAttributes.getJSONObject(j);								
								if (object.has("isDefaultSelected") && object.getBoolean("isDefaultSelected")) {
									defaultValues.add(optionAttributes.getJSONObject(j).getString("value"));
								}
							}
	
							JSONArray _jsonObject = new JSONArray(defaultValues);
	
							field.setDefaultValues(_jsonObject);
						}
	
						tmp.add(field);
					}
					
					childFields = new ArrayList<OnlineBankLoginField>();
					childFields.addAll(tmp);
				} else {
					if (fieldDict.has("image") && !fieldDict.isNull("image")) {
						mfaType = OnlineBankLoginFieldMFAType.OnlineBankLoginFieldMFACaptcha;
	
						this.setDisplayName(fieldDict.getString("displayString"));
						if (fieldDict.has("maximumLength") && !fieldDict.isNull("maximumLength")) {
							this.setMaxLength(fieldDict.getInt("maximumLength"));
						}
						if (fieldDict.has("responseFieldType") && !fieldDict.isNull("responseFieldType")) {
							this.setFieldType(fieldDict.getString("responseFieldType"));
						}
						if (fieldDict.has("isRequired") && !fieldDict.isNull("isRequired")) {
							this.setOptional(!fieldDict.getBoolean("isRequired"));
						}
	
						// The image arrives as a JSON array of integers, each narrowed to a byte.
						// Values above 127 wrap, so 200 becomes -56, which keeps the same bit
						// pattern.
						JSONArray image = fieldDict.getJSONArray("image");
						byte[] imgData = new byte[image.length()];
						for (int i = 0; i < image.length(); i++) {
							imgData[i] = (byte) image.getInt(i);
						}
						
						displayValidValuesImages = new ArrayList<byte[]>();
						displayValidValuesImages.add(imgData);
					} else {
						// With neither a question list nor an image, the challenge becomes a plain
						// token leaf that reads the same display, length, type and required keys
						// as the image case.
						mfaType = OnlineBankLoginFieldMFAType.OnlineBankLoginFieldMFAToken;
	
						this.setDisplayName(fieldDict.getString("displayString"));
						if (fieldDict.has("maximumLength") && !fieldDict.isNull("maximumLength")) {
							this.setMaxLength(fieldDict.getInt("maximumLength"));
						}
						if (fieldDict.has("responseFieldType") && !fieldDict.isNull("responseFieldType")) {
							this.setFieldType(fieldDict.getString("responseFieldType"));
						}
						if (fieldDict.has("isRequired") && !fieldDict.isNull("isRequired")) {
							this.setOptional(!fieldDict.getBoolean("isRequired"));
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}

		return this;
	}

	/**
	 * Entry point for login forms; it returns a node even when parsing fails part-way.
	 */
	public static OnlineBankLoginField loginFieldWithYodleeJSONDict(
			JSONObject fieldsDict) {
		return new OnlineBankLoginField().initWithYodleeJSONDict(fieldsDict);
	}

	/**
	 * Entry point for a single MFA challenge dictionary; like the login factory, it never returns
	 * null.
	 */
	public static OnlineBankLoginField mfaFieldWithYodleeJSONDict(
			JSONObject fieldsDict) {
		return new OnlineBankLoginField().initWithYodleeMFAJSONDict(fieldsDict);
	}
	
	/**
	 * Copies the attributes shared by simple and composed fields, each only when present.
	 */
	private void setBaseAttributesFromJSONDict(
			JSONObject fieldsDict) {
		// A key present with the wrong JSON type throws, and the catch ends copying there, so the
		// attributes after that key stay unset.
		try {
			if (fieldsDict.has("valueIdentifier")) {
				this.setValueIdentifier(fieldsDict.getString("valueIdentifier"));
			}
			if (fieldsDict.has("valueMask")) {
				this.setValueMask(fieldsDict.getString("valueMask"));
			}
			// fieldType is a nested object; only its typeName string is kept.
			JSONObject _fieldType = null;
			if (fieldsDict.has("fieldType")) {
				_fieldType = fieldsDict.getJSONObject("fieldType");
			}
			if (_fieldType != null && _fieldType.has("typeName")) {
				this.setFieldType(_fieldType.getString("typeName"));
			}
			if (fieldsDict.has("size")) {
				this.setSize(fieldsDict.getInt("size"));
			}
			if (fieldsDict.has("maxlength")) {
				this.setMaxLength(fieldsDict.getInt("maxlength"));
			}

			if (fieldsDict.has("name")) {
				this.setName(fieldsDict.getString("name"));
			}
			if (fieldsDict.has("displayName")) {
				this.setDisplayName(fieldsDict.getString("displayName"));
			}
			if (fieldsDict.has("isEditable")) {
				this.setEditable(fieldsDict.getBoolean("isEditable"));
			}
			if (fieldsDict.has("isOptional")) {
				this.setOptional(fieldsDict.getBoolean("isOptional"));
			}
			if (fieldsDict.has("isEscaped")) {
				this.setEscaped(fieldsDict.getBoolean("isEscaped"));
			}
			if (fieldsDict.has("defaultHelpText")) {
				this.setDefaultHelpText(fieldsDict.getString("defaultHelpText"));
			}
			if (fieldsDict.has("helpText")) {
				this.setHelpText(fieldsDict.getString("helpText"));
			}
			if (fieldsDict.has("isOptionalMFA")) {
				this.setOptionalMFA(fieldsDict.getBoolean("isOptionalMFA"));
			}
			if (fieldsDict.has("isMFA")) {
				this.setMFA(fieldsDict.getBoolean("isMFA"));
			}

			if (fieldsDict.has("displayValidValues")) {
				this.setDisplayValidValues(fieldsDict
						.getJSONArray("displayValidValues"));
			}

			if (fieldsDict.has("validValues")) {
				this.setValidValues(fieldsDict.getJSONArray("validValues"));
			}

			if (fieldsDict.has("defaultValues")) {
				this.setDefaultValues(fieldsDict.getJSONArray("defaultValues"));
			}

			if (fieldsDict.has("values")) {
				this.setValues(fieldsDict.getJSONArray("values"));
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Escapes strings for XML through URLHelper. Null and every non-String value, such as an
	 * Integer default, become an empty string.
	 */
	private String xml(Object val){
		if(val != null && val instanceof String){
			return URLHelper.addXMLSpecialChars((String) val);
		}
		else {
			return "";
		}
	}

	/**
	 * Pre-order walk returning this node, then each composed part's subtree, then each child's
	 * subtree, with containers and parts included. For example, a container with one composed
	 * child of two parts yields four nodes.
	 */
	public ArrayList<OnlineBankLoginField> enumerateAllFieldsUsingBlock() {
		ArrayList<OnlineBankLoginField> items = new ArrayList<OnlineBankLoginField>();
		
		items.add(this);
	
		if(fieldComponentsArray != null){
			for (OnlineBankLoginField field : fieldComponentsArray) {
				items.addAll(field.enumerateAllFieldsUsingBlock());
			}
		}
	
		if(childFields != null){
			for (OnlineBankLoginField field : childFields) {
				items.addAll(field.enumerateAllFieldsUsingBlock());
			}
		}
		
		return items;
	}

	/**
	 * Follows the same walk order as enumerateAllFieldsUsingBlock but keeps only the nodes that
	 * take input. MFA nodes qualify when they have a non-empty valueIdentifier or are not
	 * containers; other nodes qualify when composed, or when they are neither containers nor parts
	 * of a composed field. For example, a container holding a composed field of two parts yields
	 * only the composed field.
	 */
	public ArrayList<OnlineBankLoginField> enumerateFieldsUsingBlock() {
		ArrayList<OnlineBankLoginField> items = new ArrayList<OnlineBankLoginField>();
		
		if(isMFA){
			if((valueIdentifier != null && valueIdentifier.length() > 0) || !isContainerField){
				items.add(this);
			}
		} else {
			if(isComposedField){
				items.add(this);
			} else {
				if(!isContainerField && !isComposedFieldChild){
					items.add(this);
				}
			}
		}
	
		if(fieldComponentsArray != null){
			for (OnlineBankLoginField field : fieldComponentsArray) {
				items.addAll(field.enumerateFieldsUsingBlock());
			}
		}
	
		if(childFields != null){
			for (OnlineBankLoginField field : childFields) {
				items.addAll(field.enumerateFieldsUsingBlock());
			}
		}
		
		return items;
	}
	
	/**
	 * Null for leaves and composed fields; the list held by the node is returned, so changing it
	 * changes the tree.
	 */
	public ArrayList<OnlineBankLoginField> getChildFields() {
		return childFields;
	}

	public String getDefaultHelpText() {
		return defaultHelpText;
	}

	public JSONArray getDefaultValues() {
		return defaultValues;
	}

	public String getDisplayName() {
		return displayName;
	}

	public JSONArray getDisplayValidValues() {
		return displayValidValues;
	}

	public ArrayList<byte[]> getDisplayValidValuesImages() {
		return displayValidValuesImages;
	}

	/**
	 * Null unless the node is a composed field whose parts all parsed.
	 */
	public ArrayList<OnlineBankLoginField> getFieldComponentsArray() {
		return fieldComponentsArray;
	}

	public String getFieldType() {
		return fieldType;
	}

	public String getHelpText() {
		return helpText;
	}

	public boolean isComposedField() {
		return isComposedField;
	}

	public boolean isComposedFieldChild() {
		return isComposedFieldChild;
	}

	public boolean isContainerField() {
		return isContainerField;
	}

	public boolean isEditable() {
		return isEditable;
	}

	public boolean isEscaped() {
		return isEscaped;
	}

	public boolean isMFA() {
		return isMFA;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public Integer getMfaType() {
		return mfaType;
	}

	public String getName() {
		return name;
	}

	public boolean isOptional() {
		return isOptional;
	}

	public boolean isOptionalMFA() {
		return isOptionalMFA;
	}

	public Integer getSize() {
		return size;
	}

	public JSONArray getValidValues() {
		return validValues;
	}

	public String getValueIdentifier() {
		return valueIdentifier;
	}

	public View getValueInputView() {
		return valueInputView;
	}

	public String getValueMask() {
		return valueMask;
	}

	public JSONArray getValues() {
		return values;
	}

	public void setComposedField(boolean isComposedField) {
		this.isComposedField = isComposedField;
	}

	public void setContainerField(boolean isContainerField) {
		this.isContainerField = isContainerField;
	}

	public void setDefaultHelpText(String defaultHelpText) {
		this.defaultHelpText = defaultHelpText;
	}

	public void setDefaultValues(JSONArray defaultValues) {
		this.defaultValues = defaultValues;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setDisplayValidValues(JSONArray displayValidValues) {
		this.displayValidValues = displayValidValues;
	}

	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	public void setEscaped(boolean isEscaped) {
		this.isEscaped = isEscaped;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public void setIsComposedFieldChild(boolean isComposedFieldChild) {
		this.isComposedFieldChild = isComposedFieldChild;
	}

	public void setMFA(boolean isMFA) {
		this.isMFA = isMFA;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOptional(boolean isOptional) {
		this.isOptional = isOptional;
	}

	public void setOptionalMFA(boolean isOptionalMFA) {
		this.isOptionalMFA = isOptionalMFA;
	}

	public void setQuestionFieldType(String questionFieldType) {
		this.questionFieldType = questionFieldType;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	/**
	 * Writes a value into the bound view: an EditText gets the text, and a Button gets the display
	 * label at the first validValues index equal to the value. A value missing from validValues,
	 * or no validValues at all, leaves the button text unchanged; errors are logged.
	 */
	public void setUserInputValue(String value) {
		try {
			if (valueInputView instanceof EditText) {
				((EditText) valueInputView).setText(value);
			} else if (valueInputView instanceof Button) {
				Button pickerButton = (Button) valueInputView;
				int selectedRow = -1;

				if (validValues != null) {
					for (int i = 0; i < validValues.length(); i++) {
						if (validValues.getString(i).equals(value)) {
							selectedRow = i;
							break;
						}
					}

					if (selectedRow != -1) {
						// The label is read from displayValidValues at the same index, so the two
						// arrays must run in parallel.
						pickerButton.setText(displayValidValues.getString(selectedRow));
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}
	}

	public void setValidValues(JSONArray validValues) {
		this.validValues = validValues;
	}

	public void setValueIdentifier(String valueIdentifier) {
		this.valueIdentifier = valueIdentifier;
	}

	public void setValueInputView(View valueInputView) {
		this.valueInputView = valueInputView;
	}

	public void setValueMask(String valueMask) {
		this.valueMask = valueMask;
	}

	public void setValues(JSONArray values) {
		this.values = values;
	}

	/**
	 * Reads the entry back from the bound view. For a Button, the title is looked up in
	 * displayValidValues and the stored value at that index is returned; labels
	 * ["Checking","Savings"] with values ["C","S"] and the title "Savings" give "S". Returns null
	 * when no EditText or Button is bound.
	 */
	public String userInputValue() {
		if (valueInputView instanceof EditText) {
			return ((EditText) valueInputView).getText().toString();
		} else if (valueInputView instanceof Button) {
			Button pickerButton = (Button) valueInputView;
			String title = pickerButton.getText().toString();
			int selectedRow = -1;

			try {
				// The loop has no break, so when labels repeat, the last matching index wins.
				for (int i = 0; i < this.displayValidValues.length(); i++) {
					if (this.displayValidValues.getString(i).equals(title)) {
						selectedRow = i;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage(), e);
				return "";
			}

			// When no label matched, selectedRow is still -1, so the lookup throws and the empty
			// string is returned.
			try {
				return this.validValues.getString(selectedRow);
			} catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage(), e);
				return "";
			}
		} else {
			return null;
		}
	}

	/**
	 * Builds the JSON form parameters for one MFA answer, with index numbering the question-answer
	 * entry. Containers give an empty object, and a failure mid-way returns whatever keys were put
	 * so far.
	 */
	public JSONObject yodleeMFAFormFieldRepresentationWithIndex(int index) {
		if (isContainerField()) {
			return new JSONObject();
		}

		JSONObject fieldRepresentation = new JSONObject();
		// userInputValue may be null; org.json's put with a null value removes the key, so an
		// unbound field sends no answer key.
		String value = userInputValue();

		try {
			if (mfaType == OnlineBankLoginFieldMFAType.OnlineBankLoginFieldMFAToken) {
				fieldRepresentation.put("userResponse.objectInstanceType", "com.yodlee.core.mfarefresh.MFATokenResponse");
				fieldRepresentation.put("userResponse.token", value);
			} else if (mfaType == OnlineBankLoginFieldMFAType.OnlineBankLoginFieldMFACaptcha) {
				fieldRepresentation.put("userResponse.objectInstanceType", "com.yodlee.core.mfarefresh.MFAImageResponse");
				fieldRepresentation.put("userResponse.imageString", value);
			} else if (mfaType == OnlineBankLoginFieldMFAType.OnlineBankLoginFieldMFAQuestionAnswer) {
				fieldRepresentation.put("answer", value);
				fieldRepresentation.put("answerFieldType", fieldType);
				fieldRepresentation.put("metaData", valueIdentifier);
				fieldRepresentation.put("question", displayName);
				fieldRepresentation.put("questionFieldType", questionFieldType);

				JSONObject fieldRepresentation2 = new JSONObject();

				// Every question-answer key is prefixed with the entry position, so index 2 turns
				// answer into userResponse.quesAnsDetailArray[2].answer.
				String key = "userResponse.quesAnsDetailArray[" + index + "].";

				fieldRepresentation.keys();
				
				Iterator<String> iter = fieldRepresentation.keys();
				while(iter.hasNext()){
					String k = iter.next();
					Object o = fieldRepresentation.get(k);
					fieldRepresentation2.put(key + k, o);
				}
					
				fieldRepresentation = fieldRepresentation2;
				// The instance-type key is added after the copy, so it stays unprefixed and
				// appears once per answer.
				fieldRepresentation.put("userResponse.objectInstanceType", "com.yodlee.core.mfarefresh.MFAQuesAnsResponse");
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}

		return fieldRepresentation;
	}

	/**
	 * Serializes the field as one SOAP elements block; the body does not use index. Containers
	 * give an empty string, and on an exception the partly built text is returned.
	 */
	public String yodleeSOAPFormFieldRepresentationWithIndex(Integer index) {
		StringBuilder fieldRepresentation = new StringBuilder();

		if (isContainerField) {
			return fieldRepresentation.toString();
		}

		try {
			// Simple fields use the single form; composed fields list each part's data in parallel
			// element arrays, all in part order.
			if (!isComposedField) {
				String value = this.userInputValue();
				
				fieldRepresentation.append("<elements xsi:type=\"ns2:FieldInfoSingle\">\n");
				fieldRepresentation.append(String.format("	<name>%s</name>\n", name != null ? xml(name) : ""));
				fieldRepresentation.append(String.format("	<displayName>%s</displayName>\n", xml(displayName)));
				fieldRepresentation.append(String.format("	<isEditable>%s</isEditable>\n", isEditable ? "true" : "false"));
				fieldRepresentation.append(String.format("	<isOptional>%s</isOptional>\n", isOptional ? "true" : "false"));
				fieldRepresentation.append(String.format("	<isEscaped>%s</isEscaped>\n", isEscaped ? "true" : "false"));
				fieldRepresentation.append(String.format("	<helpText>%s</helpText>\n", xml(helpText)));
				fieldRepresentation.append(String.format("	<isOptionalMFA>%s</isOptionalMFA>\n", isOptionalMFA ? "true" : "false"));
				fieldRepresentation.append(String.format("	<isMFA>%s</isMFA>\n", isMFA ? "true" : "false"));
				fieldRepresentation.append("	<valuePattern xsi:nil=\"true\"/>\n");
				fieldRepresentation.append("	<localizedDisplayName xsi:nil=\"true\"/>\n");
				fieldRepresentation.append("	<localizedHelpText xsi:nil=\"true\"/>\n");
				fieldRepresentation.append("	<defaultValue xsi:nil=\"true\"/>\n");
				fieldRepresentation.append(String.format("	<value>%s</value>\n", value != null ? xml(value) : ""));
				fieldRepresentation.append("	<validValues xsi:nil=\"true\"/>\n");
				fieldRepresentation.append("	<displayValidValues xsi:nil=\"true\"/>\n");
				fieldRepresentation.append(String.format("	<valueIdentifier>%s</valueIdentifier>\n", valueIdentifier != null ? xml(valueIdentifier) : ""));
				fieldRepresentation.append(String.format("	<valueMask>%s</valueMask>\n", xml(valueMask)));

				// Drops a leading IF_ only when text follows it, so IF_PASSWORD becomes PASSWORD
				// while a bare IF_ is sent unchanged.
				String _fieldType = fieldType;
				if (fieldType != null && fieldType.length() > 3 && fieldType.substring(0, 3).equals("IF_")) {
					_fieldType = fieldType.substring(3);
				}

				fieldRepresentation.append(String.format("	<fieldType>%s</fieldType>\n", xml(_fieldType)));

				fieldRepresentation.append("	<validationRules xsi:nil=\"true\"/>\n");
				// %s formats a null Integer as the text null, so an unset size or maxlength
				// appears literally.
				fieldRepresentation.append(String.format("	<size>%s</size>\n", size));
				fieldRepresentation.append(String.format("	<maxlength>%s</maxlength>\n", maxLength));
				fieldRepresentation.append("	<userProfileMappingExpression xsi:nil=\"true\"/>\n");
				fieldRepresentation.append("	<fieldErrorCode xsi:nil=\"true\"/>\n");
				fieldRepresentation.append("	<fieldErrorMessage xsi:nil=\"true\"/>\n");

				fieldRepresentation.append("</elements>");
			} else {
				fieldRepresentation.append("<elements xsi:type=\"ns2:FieldInfoMultiFixed\">");
				fieldRepresentation.append(String.format("	<name>%s</name>\n", name != null ? xml(name) : ""));
				fieldRepresentation.append(String.format("	<displayName>%s</displayName>\n", xml(displayName)));
				fieldRepresentation.append(String.format("	<isEditable>%s</isEditable>\n", isEditable ? "true" : "false"));
				fieldRepresentation.append(String.format("	<isOptional>%s</isOptional>\n", isOptional ? "true" : "false"));
				fieldRepresentation.append(String.format("	<isEscaped>%s</isEscaped>\n", isEscaped ? "true" : "false"));
				fieldRepresentation.append(String.format("	<helpText>%s</helpText>\n", xml(helpText)));
				fieldRepresentation.append(String.format("	<isOptionalMFA>%s</isOptionalMFA>\n", isOptionalMFA ? "true" : "false"));
				fieldRepresentation.append(String.format("	<isMFA>%s</isMFA>\n", isMFA ? "true" : "false"));
				fieldRepresentation.append("	<valuePattern xsi:nil=\"true\"/>\n");
				fieldRepresentation.append("	<localizedDisplayName xsi:nil=\"true\"/>\n");
				fieldRepresentation.append("	<localizedHelpText xsi:nil=\"true\"/>\n");
				fieldRepresentation.append("	<defaultValues>\n");

				// Writes one entry per part from the parent's own arrays. A missing array, a null
				// slot, an index past the end or a nested array gives a nil element, and a
				// non-String entry becomes empty through xml.
				if (fieldComponentsArray != null) {
					for (Integer i = 0; i < fieldComponentsArray.size(); i++) {
						if (defaultValues == null || defaultValues.isNull(i) || (defaultValues.get(i) instanceof JSONArray)) {
							fieldRepresentation.append("	<elements xsi:nil=\"true\"/>\n");
						} else {
							fieldRepresentation.append(String.format("	<elements>%s</elements>\n", xml(defaultValues.get(i))));
						}
					}
				}

				fieldRepresentation.append("	</defaultValues>\n");
				fieldRepresentation.append("	<values>\n");

				// Values come from each part's own bound view, in the same order as the
				// valueIdentifiers list below.
				if (fieldComponentsArray != null) {
					for (OnlineBankLoginField field : fieldComponentsArray) {
						fieldRepresentation.append(String.format("	<elements>%s</elements>\n", xml(field.userInputValue())));
					}
				}

				fieldRepresentation.append("	</values>\n");
				fieldRepresentation.append("	<validValues>\n");

				if (fieldComponentsArray != null) {
					for (Integer i = 0; i < fieldComponentsArray.size(); i++) {
						if (validValues == null || validValues.isNull(i) || (validValues.get(i) instanceof JSONArray)) {
							fieldRepresentation.append("	<elements xsi:nil=\"true\"/>\n");
						} else {
							fieldRepresentation.append(String.format("	<elements>%s</elements>\n", xml(validValues.get(i))));
						}
					}
				}

				fieldRepresentation.append("	</validValues>\n");
				fieldRepresentation.append("	<displayValidValues>\n");

				if (fieldComponentsArray != null) {
					for (Integer i = 0; i < fieldComponentsArray.size(); i++) {
						if (displayValidValues == null || displayValidValues.isNull(i) || (displayValidValues.get(i) instanceof JSONArray)) {
							fieldRepresentation.append("	<elements xsi:nil=\"true\"/>\n");
						} else {
							fieldRepresentation.append(String.format("	<elements>%s</elements>\n", xml(displayValidValues.get(i))));
						}
					}
				}

				fieldRepresentation.append("	</displayValidValues>\n");
				fieldRepresentation.append("	<valueIdentifiers>\n");

				if (fieldComponentsArray != null) {
					for (OnlineBankLoginField field : fieldComponentsArray) {
						fieldRepresentation.append(String.format("	<elements>%s</elements>\n", xml(field.getValueIdentifier())));
					}
				}

				fieldRepresentation.append("	</valueIdentifiers>\n");
				fieldRepresentation.append("	<valueMasks>\n");

				// A part without a mask is written as nil, not as an empty element.
				if (fieldComponentsArray != null) {
					for (OnlineBankLoginField field : fieldComponentsArray) {
						if (field.getValueMask() != null) {
							fieldRepresentation.append(String.format("	<elements>%s</elements>\n", xml(field.getValueMask())));
						} else {
							fieldRepresentation.append("	<elements xsi:nil=\"true\"/>\n");
						}

					}
				}

				fieldRepresentation.append("	</valueMasks>\n");
				fieldRepresentation.append("	<fieldTypes>\n");

				// Applies the same IF_ stripping as the single form to each part's type.
				if (fieldComponentsArray != null) {
					for (OnlineBankLoginField field : fieldComponentsArray) {
						String _fieldType = field.getFieldType();
						if (_fieldType != null && _fieldType.length() > 3 && _fieldType.substring(0, 3).equals("IF_")) {
							_fieldType = _fieldType.substring(3);
						}

						fieldRepresentation.append(String.format("	<elements>%s</elements>\n", xml(_fieldType)));
					}
				}

				fieldRepresentation.append("	</fieldTypes>\n");
				fieldRepresentation.append("	<validationRules>\n");

				// validationRules and userProfileMappingExpressions carry one nil element per
				// part, so every list has the same length as the others.
				if (fieldComponentsArray != null) {
					for (Integer i = 0; i < fieldComponentsArray.size(); i++) {
						fieldRepresentation.append("	<elements xsi:nil=\"true\"/>\n");
					}
				}

				fieldRepresentation.append("	</validationRules>\n");

				fieldRepresentation.append("	<sizes>\n");

				if (fieldComponentsArray != null) {
					for (OnlineBankLoginField field : fieldComponentsArray) {
						fieldRepresentation.append(String.format("	<elements>%s</elements>\n", field.getSize()));
					}
				}

				fieldRepresentation.append("	</sizes>\n");

				fieldRepresentation.append("	<maxlengths>\n");

				if (fieldComponentsArray != null) {
					for (OnlineBankLoginField field : fieldComponentsArray) {
						fieldRepresentation.append(String.format("	<elements>%s</elements>\n", field.getMaxLength()));
					}
				}

				fieldRepresentation.append("	</maxlengths>\n");

				fieldRepresentation.append("	<userProfileMappingExpressions>\n");

				if (fieldComponentsArray != null) {
					for (Integer i = 0; i < fieldComponentsArray.size(); i++) {
						fieldRepresentation.append("	<elements xsi:nil=\"true\"/>\n");
					}
				}

				fieldRepresentation.append("	</userProfileMappingExpressions>\n");

				fieldRepresentation.append("	<fieldErrorCodes xsi:nil=\"true\"/>\n");
				fieldRepresentation.append("	<fieldErrorMessages xsi:nil=\"true\"/>\n");

				fieldRepresentation.append("</elements>");
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}

		return fieldRepresentation.toString();
	}
	
	/**
	 * True only for conjunctionOp containers whose code was 1; false for every other node.
	 */
	public boolean ischildsConjuctionOpAND(){
		return childsConjuctionOpAND;
	}
}
