/*
 * Models one option of a customizable transaction form as a database-backed sync object. The
 * option is a named setting whose string value is read as text, integer or boolean and shown
 * through localized titles. Options form a tree through parentId. Children are fetched from the
 * shared DatabaseLayer on each call, since the option holds no child list, and setSubOptions links
 * and persists them. Top-level options carry a position and page that the two comparators sort by,
 * while setPosition ignores updates once a parent is set. objectDataXML serializes an option and
 * its children recursively, and possible values keep commas stored as '|' between the setter and
 * the getters.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CustomFormsOption extends SyncObject implements Serializable {

    private static final long serialVersionUID = -6503643193052175016L;

    public final static class CustomFormsSettingsSectionType
    {
        public static final int CustomFormsSettingsSectionTypeBasic = 0;
        public static final int CustomFormsSettingsSectionTypeExtended = 1;

    }

    /**
     * Capitalization modes; the values 0, 1 and 2 are the same strings that
     * textCapitalizationValueTitle turns into the Off, First Letter and Every Word labels.
     */
    public final static class CustomFormSettingsCapitalizationType
    {
        public static final int CustomFormSettingsCapitalizationTypeNone = 0;
        public static final int CustomFormSettingsCapitalizationTypeFirstLetter = 1;
        public static final int CustomFormSettingsCapitalizationTypeEveryWord = 2;

    }

    public final static class CustomFormSettingsCellType
    {
        public static final int CustomFormSettingsCellTypeNone = 0;
        public static final int CustomFormSettingsCellTypeCheck = 1;
        public static final int CustomFormSettingsCellTypeHelp = 2;
        public static final int CustomFormSettingsCellTypePicker = 3;

    }

    /**
     * Category icon color styles; 0 and 1 match the strings that categoryIconColorStyleValueTitle
     * maps to the Red/Green and Colorful labels.
     */
    public final static class CustomFormSettingsCategoriesIconsColorStyle
    {
        public static final int CustomFormSettingsCategoriesIconsColorStyleRedGreen = 0;
        public static final int CustomFormSettingsCategoriesIconsColorStyleColorful = 1;
    };

    /**
     * Groups the option with one settings record; comparator orders by this id before position.
     */
    private Long appSettingsId;
    /**
     * Id of the parent option, or null for a top-level option; while it is non-null, setPosition
     * ignores new positions and objectDataXML leaves out position and page.
     */
    private Long parentId;
    private Long id;
    private String localizedTitle;
    private String optionName;
    /**
     * Raw setting kept as a string and parsed on demand by getIntValue and getBooleanValue.
     */
    private String value;
    /**
     * Kept with commas inside string elements replaced by '|' by setPossibleValues, and translated
     * back when read through getPossibleValues.
     */
    private ArrayList<Object> possibleValues;
    private Integer cellType;
    private Integer position;
    private Integer page;

    /**
     * Public flag that the no-argument constructor sets to true for a freshly built option.
     */
    public boolean objectWasUpdated = false;

    /**
     * Keys matched against optionName; the payee and description capitalization keys, the category
     * icon color style key and the cheque key change how values are titled, stored or serialized.
     */
    public static final String CUSTOM_FORM_OPTION_NAME_USE_ACCOUNT = "useAccountInForm";
    public static final String CUSTOM_FORM_OPTION_NAME_DATE_AND_TIME = "dateAndTime";
    public static final String CUSTOM_FORM_OPTION_NAME_AMOUNT = "amount";
    public static final String CUSTOM_FORM_OPTION_NAME_USE_CHEQUE = "useCheckNumber";
    public static final String CUSTOM_FORM_OPTION_NAME_USE_PAYEE = "usePayeeInForm";
    public static final String CUSTOM_FORM_OPTION_NAME_PAYEE_CAPITALIZATION = "payeeInFormCapitalization";
    public static final String CUSTOM_FORM_OPTION_NAME_PAYEE_AUTOFILL_RELATED_FIELDS = "payeeAutoFillRelatedFields";
    public static final String CUSTOM_FORM_OPTION_NAME_DESCRIPTION_CAPITALIZATION = "descriptionCapitalization";
    public static final String CUSTOM_FORM_OPTION_NAME_DESCRIPTION_AUTOFILL_RELATED_FIELDS = "descriptionAutoFillRelatedFields";
    public static final String CUSTOM_FORM_OPTION_NAME_CATEGORY_ICON_COLOR_STYLE = "categoryIconColorStyle";
    public static final String CUSTOM_FORM_OPTION_NAME_CATEGORY_AUTOFILL_RELATED_FIELDS = "categoryAutoFillRelatedFields";
    public static final String CUSTOM_FORM_OPTION_NAME_USE_CATEGORY = "useCategoryInForm";
    public static final String CUSTOM_FORM_OPTION_NAME_USE_CATEGORY_ICON = "useCategoryIconInForm";
    public static final String CUSTOM_FORM_OPTION_NAME_USE_CURRENCY = "useCurrency";
    public static final String CUSTOM_FORM_OPTION_NAME_AMOUNT_INPUT_STYLE = "usePOSInputStyle";
    public static final String CUSTOM_FORM_OPTION_NAME_USE_CALCULATOR_KEYBOARD = "useCalculatorKeyboardInForm";
    public static final String CUSTOM_FORM_OPTION_NAME_MEMO = "useMemo";
    public static final String CUSTOM_FORM_OPTION_NAME_MEMO_SIZE = "memoSize";
    public static final String CUSTOM_FORM_OPTION_NAME_USE_ATTACH = "useAttachInForm";
    public static final String CUSTOM_FORM_OPTION_NAME_USE_DATE = "useDate";
    public static final String CUSTOM_FORM_OPTION_NAME_USE_TIME = "useTime";
    public static final String CUSTOM_FORM_OPTION_NAME_USE_DESCRIPTION = "useDescriptionInForm";
    public static final String CUSTOM_FORM_OPTION_NAME_TAG = "tags";
    public static final String CUSTOM_FORM_OPTION_NAME_TAG_SEPARATOR = "tagSeparator";

    /**
     * Orders by appSettingsId, then by position within the same settings id; if either position is
     * null the pair counts as equal and appSettingsId is not compared either. Example: (settings
     * 1, position 4) sorts before (settings 2, position 0), and (1, 2) before (1, 4).
     */
    public static final Comparator<CustomFormsOption> comparator = new Comparator<CustomFormsOption>() {
        @Override
        public int compare(CustomFormsOption lhs, CustomFormsOption rhs) {
            if(lhs.position != null && rhs.position != null) {
                if (lhs.getAppSettingsId().compareTo(rhs.getAppSettingsId()) == 0) {
                    return lhs.position.compareTo(rhs.position);
                }

                return lhs.getAppSettingsId().compareTo(rhs.getAppSettingsId());
            }
            return 0;
        }
    };

    /**
     * Orders by page when both pages are set, falling back to position when the pages match or
     * either page is null. Example: (page 0, position 5) comes before (page 1, position 0); with a
     * null page only positions are compared.
     */
    public static final Comparator<CustomFormsOption> comparatorByPageAndPosition = new Comparator<CustomFormsOption>() {
        @Override
        public int compare(CustomFormsOption lhs, CustomFormsOption rhs) {

            int result = 0;

            if(lhs.page != null && rhs.page != null) {
                result = lhs.page.compareTo(rhs.page);
            }

            return result == 0 ? lhs.position.compareTo(rhs.position) : result;
        }
    };

    /**
     * The steps leave value at "1" and position at 0: optionName and parentId are still null here,
     * so setValue stores its argument as is and setPosition accepts it.
     */
    public CustomFormsOption()
    {
        objectWasUpdated = true;
        setValue("1");
        setPosition(0);
    }

    /**
     * Builds a new option through the shared manager's data accessor rather than through the bare
     * constructor.
     */
    public static CustomFormsOption create()
    {
        return ObdeTraManager.sharedManager().dataAccessor.createCustomFormsOption();
    }

    @Override
    public String entityName()
    {
        return "CustomFormsOption";
    }

    /**
     * Equality rests only on the id, compared by long value, so two distinct Long objects holding
     * the same number match.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other == null)
            return false;
        if (other == this)
            return true;
        if (!(other instanceof CustomFormsOption))
            return false;
        Long objId = ((CustomFormsOption)other).getId();
        return objId.longValue() == getId().longValue();
    }

    public Long getAppSettingsId() {
        return appSettingsId;
    }

    /**
     * Any non-zero integer reading is true; values that fail to parse read as 0 and so as false.
     */
    public boolean getBooleanValue()
    {
        int value = getIntValue();
        return value != 0;
    }

    public Integer getCellType() {
        return cellType;
    }

    public Long getId() {
        return id;
    }

    /**
     * Parses the stored string, so "12" gives 12; a null or non-numeric value such as "abc" makes
     * parseInt throw, the exception is swallowed, and the result is 0.
     */
    public Integer getIntValue()
    {
        int value = 0;
        try
        {
            value = Integer.parseInt(this.value);
        }
        catch (Exception ignored)
        {

        }

        return value;
    }

    public String getLocalizedTitle() {
        return localizedTitle;
    }

    public String getOptionName() {
        return optionName;
    }

    public Integer getPage() {
        return page;
    }

    /**
     * Looked up through the shared DatabaseLayer on each call rather than kept on the object.
     */
    public CustomFormsOption getParent() {
        return DatabaseLayer.getSharedLayer().getCustomFormsOptionParent(this);
    }

    public Long getParentId() {
        return parentId;
    }

    public Integer getPosition() {
        return position;
    }

    /**
     * Returns a new list in which each element equal to "|" becomes ","; other elements, including
     * strings that only contain '|', pass through unchanged, and a null list is returned as null.
     */
    public ArrayList<Object> getPossibleValues() {
        ArrayList<Object> possibleValuesCopy = possibleValues;
        if (possibleValuesCopy != null) {
            possibleValuesCopy = new ArrayList<>();
            for (Object possibleValue : possibleValues) {
                if (possibleValue.equals("|")) {
                    possibleValuesCopy.add(",");
                    continue;
                }
                possibleValuesCopy.add(possibleValue);
            }
        }
        return possibleValuesCopy;
    }

    /**
     * Reverse mapping for storage: builds a new list where each element equal to "," becomes "|"
     * and the others are unchanged; a null list stays null.
     */
    public ArrayList<Object> getPossibleValuesForSavingInDB() {
        ArrayList<Object> possibleValuesCopy = possibleValues;
        if (possibleValuesCopy != null) {
            possibleValuesCopy = new ArrayList<>();
            for (Object possibleValue : possibleValues)
            {
                if (possibleValue.equals(","))
                {
                    possibleValuesCopy.add("|");
                    continue;
                }
                possibleValuesCopy.add(possibleValue);
            }
        }
        return possibleValuesCopy;
    }

    public String getValue() {
        return value;
    }

    /**
     * Capitalization and color style options get localized labels; any other option shows the raw
     * value, and a null value becomes the text "null" through String.valueOf.
     */
    public String getValueTitle()
    {
        String valueTitle;

        if ((getOptionName().equals(CUSTOM_FORM_OPTION_NAME_PAYEE_CAPITALIZATION)) || (getOptionName().equals(CUSTOM_FORM_OPTION_NAME_DESCRIPTION_CAPITALIZATION)))
        {
            valueTitle = textCapitalizationValueTitle(value);
        } else if (optionName.equals( CUSTOM_FORM_OPTION_NAME_CATEGORY_ICON_COLOR_STYLE)) {
            valueTitle = categoryIconColorStyleValueTitle(value);
        }
        else {
            valueTitle = String.valueOf(value);
        }

        return valueTitle;

    }

    /**
     * Maps "0", "1" and "2" to the Off, First Letter and Every Word labels; anything else,
     * including null, gives an empty string.
     */
    private String textCapitalizationValueTitle(Object value)
    {
        if (String.valueOf(value).equals("0"))
        {
            return AppDelegate.getContext().getString(R.string.LBL_OFF);
        } else if (String.valueOf(value).equals("1")) {
            return AppDelegate.getContext().getString(R.string.LBL_FIRST_LETTER);
        } else if (String.valueOf(value).equals("2")) {
            return AppDelegate.getContext().getString(R.string.LBL_EVERY_WORD);
        }

        return "";
    }

    /**
     * Maps "0" to the Red/Green label and "1" to the Colorful label; any other value gives an
     * empty string.
     */
    private String categoryIconColorStyleValueTitle(Object value)
    {
        if (String.valueOf(value).equals("0"))
        {
            return AppDelegate.getContext().getString(R.string.LBL_RED_GREEN);
        } else if (String.valueOf(value).equals("1")) {
            return AppDelegate.getContext().getString(R.string.LBL_COLORFUL);
        }

        return "";
    }

    /**
     * Builds the option as an XML element and recurses into its children. Example: a top-level
     * "amount" option with value "1", position 3, page 0 and no children gives <option
     * optionName='amount' value='1' position='3' page='0'/>.
     */
    public String objectDataXML()
    {
        StringBuilder result = new StringBuilder(String.format(Locale.US, "<option optionName='%s'", optionName));

        // The cheque option's value is the fixed string that setValue forces, so the value
        // attribute is not written for it.
        if (!optionName.equals( CUSTOM_FORM_OPTION_NAME_USE_CHEQUE))
        {
            result.append(String.format(Locale.US, " value='%s'", value));
        }

        // Position and page belong only to top-level options; position must be non-null here
        // because intValue is called on it.
        if (parentId == null)
        {
            result.append(String.format(Locale.US, " position='%d'", position.intValue()));

            if (page != null)
            {
                result.append(String.format(Locale.US, " page='%d'", page));
            }
        }

        // Children come from the database; when any exist the element gets a closing tag and a
        // suboptions wrapper, otherwise it is self-closed.
        List<CustomFormsOption> subOptionsArray = suboptions();
        if ((subOptionsArray != null) && (subOptionsArray.size() > 0))
        {
            result.append(">");
            result.append("<suboptions>");

            for (CustomFormsOption subOption : subOptionsArray)
            {
                result.append(subOption.objectDataXML());
            }

            result.append("</suboptions>");
            result.append("</option>");
        }
        else
        {
            result.append("/>");
        }

        return result.toString();
    }

    /**
     * Copies the database children into a new list before sorting, so the order returned by
     * suboptions is left alone; sorting uses comparator, i.e. appSettingsId then position.
     */
    public List<CustomFormsOption> orderedSuboptions()
    {
        List<CustomFormsOption> list = new ArrayList<>();
        list.addAll(suboptions());
        Collections.sort(list, comparator);
        return list;
    }

    /**
     * Produces one title per possible value, in the same order and with the same mapping as
     * getValueTitle; possible values must be non-null because each branch iterates
     * getPossibleValues directly.
     */
    public List<String> possibleValueTitles()
    {
        List<String> valueTitlesArray = new ArrayList<>();

        if ((getOptionName().equals(CUSTOM_FORM_OPTION_NAME_PAYEE_CAPITALIZATION)) || (getOptionName().equals(CUSTOM_FORM_OPTION_NAME_DESCRIPTION_CAPITALIZATION)))
        {
            for (Object possibleValue : getPossibleValues())
            {
                valueTitlesArray.add(textCapitalizationValueTitle(possibleValue));
            }
        } else if (getOptionName().equals( CUSTOM_FORM_OPTION_NAME_CATEGORY_ICON_COLOR_STYLE))
        {
            for (Object possibleValue : getPossibleValues())
            {
                valueTitlesArray.add(categoryIconColorStyleValueTitle(possibleValue));
            }
        }
        else
        {
            for (Object possibleValue : getPossibleValues())
            {
                valueTitlesArray.add(String.format("%s", possibleValue));
            }
        }

        return valueTitlesArray;
    }

    public void setAppSettingsId(Long appSettingsId) {
        this.appSettingsId = appSettingsId;
    }

    public void setCellType(Integer cellType) {
        this.cellType = cellType;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLocalizedTitle(String localizedTitle) {
        this.localizedTitle = localizedTitle;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    /**
     * Stores only the parent's id; a null parent makes the option top-level again.
     */
    public void setParent(CustomFormsOption parent)
    {
        if (parent != null)
        {
            parentId = parent.getId();
        }
        else
        {
            parentId = null;
        }
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /**
     * Ignored once parentId is set, so a position has to be assigned before the option is attached
     * to a parent; setParentId itself leaves position unchanged.
     */
    public void setPosition(Integer position) {
        if (parentId == null)
        {
            this.position = position;
        }
    }

    /**
     * Rewrites the given list itself, in place, before keeping a reference to it; non-string
     * elements are left alone. Example: ["a,b", 3] becomes ["a|b", 3].
     */
    public void setPossibleValues(ArrayList<Object> possibleValues) {
        // commas are stored as '|'
        if (possibleValues != null) {
            for (int index = 0; index < possibleValues.size(); index++) {
                if (possibleValues.get(index) instanceof  String) {
                    possibleValues.set(index, ((String) possibleValues.get(index)).replace(",", "|"));
                }
            }
        }

        this.possibleValues = possibleValues;
    }

    /**
     * Points each given option at this option's id and persists it one by one through
     * updateEntity; if this option's id is still null, the children get a null parentId.
     */
    public void setSubOptions(ArrayList<CustomFormsOption> array)
    {
        for (CustomFormsOption o : array)
        {
            o.setParentId(id);

            DatabaseLayer.getSharedLayer().updateEntity(o);
        }
    }

    /**
     * For the cheque option the argument is replaced by a fixed help key; the check reads
     * optionName, so setOptionName has to run before setValue for this to apply.
     */
    public void setValue(String value) {
        if ((optionName != null ) && (optionName.equals(CUSTOM_FORM_OPTION_NAME_USE_CHEQUE)))
        {
            this.value = "SETTINGS_CUSTOM_FORMS_CHECK_HELP";
        }
        else
        {
            this.value = value;
        }
    }

    /**
     * Returns the first child, in the order the database layer returns them, whose name equals the
     * given one, or null when none match.
     */
    public CustomFormsOption suboptionWithNameIfExist(String name)
    {
        for (CustomFormsOption option : suboptions())
        {
            if (option.getOptionName().equals(name))
            {
                return option;
            }
        }

        return null;
    }

    /**
     * Queries the shared DatabaseLayer on every call; the option caches no children.
     */
    public List<CustomFormsOption> suboptions()
    {
        return DatabaseLayer.getSharedLayer().getCustomFormOptionsChildren(this);
    }

    public int syncObjectType()
    {
        return -1;
    }

    /**
     * A null position or page prints as "null" through %d.
     */
    public String toString()
    {
        return String.format("%s at position: %d (page %d) has value: %s", optionName, position, page, value);
    }
}
