/*
 * Stores one user's application settings as a sync object: plain fields hold display, warning,
 * panel and currency preferences, while a tree of custom form options lives in DatabaseLayer and
 * is tied to this object through its id. configure() seeds the default option tree when none
 * exists, and on later runs adds any missing suboptions or moves misplaced ones under the right
 * parent. Lookup helpers search that tree by name, and the template methods read or write the
 * on/off state of toggle options (cell type 1) to detect or apply the Simple, Regular, Pro and
 * Custom presets. objectDataXML turns the fields, budget order, top-level form options,
 * subscriptions and promo preferences into one XML element for sync. The displayed-currency list
 * is a comma-separated string; the add and remove helpers normalise codes through
 * CurrenciesHelper.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import android.content.SharedPreferences;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A settings record with boxed fields and defaults set at construction; related user, account and
 * budget are kept only as ids and resolved through DatabaseLayer on each getter call.
 */
public class AppSettings extends SyncObject {
	
	public boolean objectWasUpdated = false;
	private static final long serialVersionUID = 6017093801610493235L;
	
    /**
     * Database key of this settings row; configure() stamps it on every option it creates through
     * setAppSettingsId, and equals/hashCode compare only this value, so it must be set before
     * configure() runs.
     */
    private Long id;
    private Date dateGID = new Date();
    private Integer appMode = 0;
    private Double budgetLowWarningPercent = 90.0;
    private Integer budgetTransactionsPanel1Mode = BudgetBallancePanelModeEnum.BudgetBallancePanelModeEmpty;
    private Integer budgetTransactionsPanel2Mode = BudgetBallancePanelModeEnum.BudgetBallancePanelModeEmpty;
    private Boolean clearTransactionOnCreation = false;
    /**
     * Comma-separated currency codes; the default currency may be missing from it or sit anywhere
     * in it, because currenciesToDisplayArray always moves it to the front.
     */
    private String currenciesToDisplay = "USD,EUR,AUD,CAD,JPY";
    private String currentSelectedLanguage = "en";
    private String defaultCurrency = "USD";
    private Boolean isAccountExcideWarningEnabled = true;
    private Boolean isBudgetExcideWarningEnabled = true;
    private Boolean isBudgetLowWarningEnabled = true;
    private Boolean isDeleteDataOn10PasswordRetries = true;
    private Boolean isPushNotificationsEnabled = true;
    private String lastUsedDestCurrency = "";
    private String lastUsedSourceCurrency = "";
    private Integer protectionTimeout = 0;
    private Boolean scheduledTransactionsHistorySortAsc = true;
    private String scheduledTransactionsHistorySortAttr = "firstExecuteDate";
    private Integer scheduledTransactionsPanel1TimePeriod = 1;
    private Integer scheduledTransactionsPanel2TimePeriod = 9;
    private Boolean showCurrencySymbol = false;
    private Boolean showMinusSignForNegative = false;
    private Boolean showRunningBalance = false;
    private Boolean isBackgroundSyncEnabled = true;
    private Integer themeNumber = 0;
    private Integer transactionDescriptionDisplayMode = TransactionDescriptionDisplayModeEnum.TransactionDescriptionDisplayModeDescription;
    private Boolean shouldCombineNotifications = true;
    private Boolean shouldShowSeparateDepositWithdrawals = false;
    /**
     * No initial value, unlike the forex modes below, so these two may be null; objectDataXML
     * passes them through xmlValue rather than formatting them with %d.
     */
    private Integer investmentAccountPanel1Mode;
    private Integer investmentAccountPanel2Mode;
    private Integer forexAccountPanel1Mode = InvestmentAccountPanelModeEnum.InvestmentAccountPanelModeTotal;
    private Integer forexAccountPanel2Mode = InvestmentAccountPanelModeEnum.InvestmentAccountPanelModePercentsChangeToday;
    /**
     * Foreign keys only; getUser, getSelectAccount and getSelectBudget look the object up again on
     * every call, and the setters that take objects reduce them back to ids.
     */
    private Long userId;
    private Long accountId;
    private Long budgetId;

    /**
     * Appends a currency to the comma-separated display string unless isCurrencyInDisplayList
     * already matches it by code, full code or resolved Currency.
     */
    public void addCurrencyToDisplayList(String curString) {

        if (isCurrencyInDisplayList(curString))
            return;

        // When the input resolves to a Currency whose own code resolves back to that same
        // instance, the stored text is replaced by currency.code, so an alternate form the helper
        // accepts is saved as the canonical code.
        CurrenciesHelper ch = CurrenciesHelper.sharedCurrenciesHelper();

        Currency currency = ch.getCurrencyForCurrencyCode(curString);
        if (currency != null) {
            ch = CurrenciesHelper.sharedCurrenciesHelper();
            if (ch.getCurrencyForCurrencyCode(currency.code) == currency)
                curString = currency.code;
        }

        // A null or empty list takes the code alone; otherwise it is appended with a comma, e.g.
        // "USD,EUR" plus "GBP" gives "USD,EUR,GBP". Placement does not matter, since readers sort
        // the list.
        if (currenciesToDisplay != null && currenciesToDisplay.length() > 0)
            currenciesToDisplay = this.currenciesToDisplay + ',' + curString;
        else
            currenciesToDisplay = curString;
    }

    public CustomFormsOption amountOption() {
        return getCustomFormsOptionForOption("amount");
    }

    /**
     * An absent option counts as enabled, so category auto-fill is on until an option with this
     * name exists and is switched off.
     */
    public boolean autoFillCategoryRelatedFields() {

        CustomFormsOption option = customFormOptionWithName("categoryAutoFillRelatedFields");
        if (option == null || option == null)
            return true;

        return option.getBooleanValue();
    }

    /**
     * Same default as the category variant: with no stored option, description auto-fill is
     * treated as on.
     */
    public boolean autoFillDescriptionRelatedFields() {
        CustomFormsOption option = customFormOptionWithName("descriptionAutoFillRelatedFields");
        if (option == null || option == null) {
            return true;
        }

        return option.getBooleanValue();
    }

    /**
     * Same default: payee auto-fill is on whenever its option is absent.
     */
    public boolean autoFillPayeeRelatedFields() {
        CustomFormsOption option = customFormOptionWithName("payeeAutoFillRelatedFields");
        if (option == null || option == null) {
            return true;
        }

        return option.getBooleanValue();
    }

    /**
     * Returns the top-level options on page 0 (the basic page), ordered by
     * CustomFormsOption.comparator; suboptions are not flattened in.
     */
    public ArrayList<CustomFormsOption> basicFieldsOptionsArray() {

        DatabaseLayer db = DatabaseLayer.getSharedLayer();
        final List<CustomFormsOption> options = db.getMainCustomFormOptions(this);

        ArrayList<CustomFormsOption> optionsArray = new ArrayList<CustomFormsOption>();
        for (CustomFormsOption option : options) {
            if (option.getPage() == 0)
                optionsArray.add(option);
        }

        Collections.sort(optionsArray, CustomFormsOption.comparator);
        return optionsArray;
	}
	
	/**
	 * Searches all options recursively, so the icon option is found even though configure() nests
	 * it under the category option.
	 */
	public CustomFormsOption categoryIconOption() {
        return customFormOptionWithNameFromOptions("useCategoryIconInForm", this.getCustomFormOptions(), true);
    }

	/**
	 * Brings the option tree into the expected shape. Seeding happens only when the stored count
	 * is zero; every later block checks one option on its own, so running this again on an
	 * existing tree only inserts what is missing or reattaches options to the right parent. Each
	 * branch that changes the tree sets needResort, which sorts the list at the end.
	 */
	public void configure() {
        boolean needResort = false;

        // no options stored yet: this is the first configuration
        boolean createData = false;
        // Computed before seeding, so it stays true for the rest of this run even after the
        // defaults have been inserted; the icon color style block uses it to tell a fresh setup
        // from an older tree.
        if (this.getCustomFormOptions() == null || this.getCustomFormOptions().size() == 0) {
            createData = true;
        }

        // Default tree: page 0 gets account, amount, description, payee, category and date/time at
        // positions 0 to 5, and page 1 gets check number at 0, memo at 1 and attachments at 3.
        // Suboptions get no page, only a parent and a position inside it.
        if (getCustomFormOptionsCount() == 0) {
            needResort = true;
            {
                CustomFormsOption option = new CustomFormsOption();
                option.setOptionName("useAccountInForm");
                option.setLocalizedTitle("LBL_RECONCILE_LBL1");
                option.setPosition(0);
                option.setPage(0);
                option.setCellType(1);
                // Without the settings id the option would not show up in the per-settings queries
                // such as getAllCustomFormOptions(this).
                option.setAppSettingsId(this.id);

                DatabaseLayer.getSharedLayer().insertCustomFormsOption(option);
            }

            {
                CustomFormsOption option = new CustomFormsOption();
                option.setOptionName("amount");
                option.setLocalizedTitle("LBL_SORT_TYPE4");
                option.setCellType(0);
                option.setPosition(1);
                option.setPage(0);
                option.setAppSettingsId(this.id);

                // The parent option is inserted first and then handed to setParent on each child,
                // so parents are stored ahead of their suboptions.
                DatabaseLayer.getSharedLayer().insertCustomFormsOption(option);

                {
                    final CustomFormsOption currentOption = new CustomFormsOption();
                    // POS-style input starts on ("1"); the currency toggle after it gets no value.
                    currentOption.setOptionName("usePOSInputStyle");
                    currentOption.setValue("1");
                    currentOption.setCellType(1);
                    currentOption.setLocalizedTitle("LBL_POS_ENTERING_TEXT_TYPE");
                    currentOption.setPosition(0);
                    currentOption.setAppSettingsId(this.id);
                    currentOption.setParent(option);

                    DatabaseLayer.getSharedLayer().insertCustomFormsOption(currentOption);
                }
                {
                    final CustomFormsOption currentOption = new CustomFormsOption();
                    currentOption.setOptionName("useCurrency");
                    currentOption.setCellType(1);
                    currentOption.setLocalizedTitle("LBL_CURRENCY");
                    currentOption.setPosition(1);
                    currentOption.setAppSettingsId(this.id);
                    currentOption.setParent(option);

                    DatabaseLayer.getSharedLayer().insertCustomFormsOption(currentOption);
                }
            }
            {
                final CustomFormsOption option = new CustomFormsOption();
                option.setOptionName("useDescriptionInForm");
                option.setLocalizedTitle("BTN_DESCRIPTION");
                option.setPosition(2);
                option.setPage(0);
                option.setCellType(1);
                option.setAppSettingsId(this.id);

                DatabaseLayer.getSharedLayer().insertCustomFormsOption(option);
            }
            {
                final CustomFormsOption option = new CustomFormsOption();
                option.setOptionName("usePayeeInForm");
                option.setLocalizedTitle("BTN_PAYEE");
                option.setPosition(3);
                option.setPage(0);
                option.setCellType(1);
                option.setAppSettingsId(this.id);

                DatabaseLayer.getSharedLayer().insertCustomFormsOption(option);
            }
            {
                final CustomFormsOption option = new CustomFormsOption();
                option.setOptionName("useCategoryInForm");
                option.setLocalizedTitle("LBL_INCOME_LBL5");
                option.setPosition(4);
                option.setPage(0);
                option.setCellType(1);
                option.setAppSettingsId(this.id);

                DatabaseLayer.getSharedLayer().insertCustomFormsOption(option);
            }
            {
                final CustomFormsOption option = new CustomFormsOption();
                option.setOptionName("dateAndTime");
                option.setLocalizedTitle("LBL_SCHD_INCOME_LBL6");
                option.setPosition(5);
                option.setPage(0);
                option.setCellType(0);
                option.setAppSettingsId(this.id);

                DatabaseLayer.getSharedLayer().insertCustomFormsOption(option);

                {
                    final CustomFormsOption currentOption = new CustomFormsOption();
                    currentOption.setOptionName("useDate");
                    currentOption.setCellType(1);
                    currentOption.setLocalizedTitle("USE_DATE_LBL");
                    currentOption.setPosition(0);
                    currentOption.setAppSettingsId(this.id);
                    currentOption.setParent(option);

                    DatabaseLayer.getSharedLayer().insertCustomFormsOption(currentOption);
                }
                {
                    final CustomFormsOption currentOption = new CustomFormsOption();
                    currentOption.setOptionName("useTime");
                    currentOption.setCellType(1);
                    currentOption.setLocalizedTitle("USE_TIME_LBL");
                    currentOption.setPosition(1);
                    currentOption.setAppSettingsId(this.id);
                    currentOption.setParent(option);

                    DatabaseLayer.getSharedLayer().insertCustomFormsOption(currentOption);
                }
            }
            {
                // Cell type 2 marks a non-toggle entry whose value holds a help text key instead
                // of "0"/"1"; the template logic ignores it because it only handles cell type 1.
                final CustomFormsOption option = new CustomFormsOption();
                option.setOptionName("useCheckNumber");
                option.setLocalizedTitle("LBL_CHECKBOOK_NUMBER");
                option.setPosition(0);
                option.setPage(1);
                option.setValue("SETTINGS_CUSTOM_FORMS_CHECK_HELP");
                option.setCellType(2);
                option.setAppSettingsId(this.id);

                DatabaseLayer.getSharedLayer().insertCustomFormsOption(option);
            }
            {
                // Memo starts off ("0") on the extended page, with a size choice below it.
                final CustomFormsOption option = new CustomFormsOption();
                option.setOptionName("useMemo");
                option.setLocalizedTitle("LBL_MEMO");
                option.setCellType(1);
                option.setPosition(1);
                option.setPage(1);
                option.setValue("0");
                option.setAppSettingsId(this.id);

                DatabaseLayer.getSharedLayer().insertCustomFormsOption(option);

                {
                    // Cell type 3 options carry a list of allowed values; here the sizes 4, 6 and
                    // 8 are stored as Integers while the current value is the String "4".
                    final CustomFormsOption currentOption = new CustomFormsOption();
                    currentOption.setOptionName("memoSize");
                    currentOption.setCellType(3);
                    ArrayList<Object> posVals = new ArrayList<Object>();
                    posVals.add(4);
                    posVals.add(6);
                    posVals.add(8);
                    currentOption.setPossibleValues(posVals);
                    currentOption.setValue("4");
                    currentOption.setLocalizedTitle("LBL_MEMO_SIZE");
                    currentOption.setPosition(0);
                    currentOption.setAppSettingsId(this.id);
                    currentOption.setParent(option);

                    DatabaseLayer.getSharedLayer().insertCustomFormsOption(currentOption);
                }
            }
            {
                // Attachments start off and sit at position 3 on page 1, after check number (0)
                // and memo (1).
                final CustomFormsOption option = new CustomFormsOption();
                option.setOptionName("useAttachInForm");
                option.setValue("0");
                option.setLocalizedTitle("LBL_INCOME_LBL7");
                option.setPosition(3);
                option.setPage(1);
                option.setCellType(1);
                option.setAppSettingsId(this.id);

                DatabaseLayer.getSharedLayer().insertCustomFormsOption(option);
            }
        }

        // Finds the highest position among page 1 options so tags can be placed after them; with
        // the seeded positions 0, 1 and 3 tags land at 4, and with no page 1 options maxPosition
        // stays -1 and tags land at 0.
        CustomFormsOption tagsOption = null;
        int maxPosition = -1;
        for (final CustomFormsOption currentOption : this.getCustomFormOptions()) {
            // Page is checked for null here because a suboption may have no page set.
            if (currentOption.getPage() != null && currentOption.getPage() == 1)
                maxPosition = Math.max(currentOption.getPosition(), maxPosition);

            if (currentOption.getOptionName().equals("tags"))
                tagsOption = currentOption;
        }
        // Added on any run where no option named "tags" exists, so older trees get tags and its
        // separator as well.
        if (tagsOption == null) {
            needResort = true;

            final CustomFormsOption tagsOption2 = new CustomFormsOption();
            tagsOption2.setOptionName("tags");
            tagsOption2.setLocalizedTitle("LBL_TAGS");
            tagsOption2.setPosition(maxPosition + 1);
            tagsOption2.setPage(1);
            tagsOption2.setValue("0");
            tagsOption2.setCellType(1);
            tagsOption2.setAppSettingsId(this.id);

            DatabaseLayer.getSharedLayer().insertCustomFormsOption(tagsOption2);

            // The separator choices are ";" and ","; ";" is also the fallback tagsSeparator()
            // returns when nothing is stored.
            final CustomFormsOption currentOption = new CustomFormsOption();
            currentOption.setOptionName("tagSeparator");
            currentOption.setCellType(3);
            ArrayList<Object> posVals = new ArrayList<Object>();
            posVals.add(";");
            posVals.add(",");
            currentOption.setPossibleValues(posVals);
            currentOption.setValue(";");
            currentOption.setLocalizedTitle("LBL_TAGS_SEPARATOR");
            currentOption.setPosition(0);
            currentOption.setAppSettingsId(this.id);
            currentOption.setParent(tagsOption2);

            DatabaseLayer.getSharedLayer().insertCustomFormsOption(currentOption);
        }

        // The capitalization and auto-fill suboptions are added only when the description option
        // has no suboptions at all; if either one already exists, neither is added.
        final CustomFormsOption description = customFormOptionWithName("useDescriptionInForm");
        // Computed once and shared by the description and payee blocks. Example: an app language
        // beginning with "ru" gives false, so both capitalization options default to "1" instead
        // of "2".
        final boolean wordsCapitalizationDefaultValue = shouldCapitalizeEveryWord();
        if (description.suboptions() == null || description.suboptions().size() == 0) {
            needResort = true;

            final CustomFormsOption option = new CustomFormsOption();
            option.setOptionName("descriptionCapitalization");
            option.setLocalizedTitle("LBL_CAPITALIZATION");
            option.setPosition(0);
            ArrayList<Object> posVals = new ArrayList<Object>();
            // Allowed capitalization values are the Strings "0", "1" and "2".
            posVals.add(String.valueOf(0));
            posVals.add(String.valueOf(1));
            posVals.add(String.valueOf(2));
            option.setPossibleValues(posVals);
            if (wordsCapitalizationDefaultValue)
                option.setValue(String.valueOf(2));
            else
                option.setValue(String.valueOf(1));
            option.setPage(0);
            option.setCellType(3);
            option.setAppSettingsId(this.id);
            option.setParent(description);

            DatabaseLayer.getSharedLayer().insertCustomFormsOption(option);

            final CustomFormsOption option2 = new CustomFormsOption();
            option2.setOptionName("descriptionAutoFillRelatedFields");
            option2.setLocalizedTitle("LBL_AUTOFILL_PAYEE_AND_CATEGORY");
            option2.setPosition(1);
            option2.setValue("1");
            option2.setPage(0);
            option2.setCellType(1);
            option2.setAppSettingsId(this.id);
            option2.setParent(description);

            DatabaseLayer.getSharedLayer().insertCustomFormsOption(option2);
        }

        // Mirrors the description block for payee: capitalization at position 0 and auto-fill at
        // position 1, added only when payee has no suboptions.
        final CustomFormsOption payee = customFormOptionWithName("usePayeeInForm");
        if (payee.suboptions() == null || payee.suboptions().size() == 0) {
            needResort = true;

            final CustomFormsOption option = new CustomFormsOption();
            option.setOptionName("payeeInFormCapitalization");
            option.setLocalizedTitle("LBL_CAPITALIZATION");
            option.setPosition(0);
            ArrayList<Object> posVals = new ArrayList<Object>();
            posVals.add(String.valueOf(0));
            posVals.add(String.valueOf(1));
            posVals.add(String.valueOf(2));
            option.setPossibleValues(posVals);
            if (wordsCapitalizationDefaultValue)
                option.setValue(String.valueOf(2));
            else
                option.setValue(String.valueOf(1));
            option.setPage(0);
            option.setCellType(3);
            option.setAppSettingsId(this.id);
            option.setParent(payee);

            DatabaseLayer.getSharedLayer().insertCustomFormsOption(option);

            final CustomFormsOption option2 = new CustomFormsOption();
            option2.setOptionName("payeeAutoFillRelatedFields");
            option2.setLocalizedTitle("LBL_AUTOFILL_DESC_AND_CATEGORY");
            option2.setPosition(1);
            option2.setValue("1");
            option2.setPage(0);
            option2.setCellType(1);
            option2.setAppSettingsId(this.id);
            option2.setParent(payee);

            DatabaseLayer.getSharedLayer().insertCustomFormsOption(option2);
        }

        // The category auto-fill option is searched for across the whole tree, so one stored under
        // another parent is found and moved rather than duplicated.
        final CustomFormsOption category = customFormOptionWithName("useCategoryInForm");
        final CustomFormsOption auto = customFormOptionWithNameFromOptions("categoryAutoFillRelatedFields", this.getCustomFormOptions(), true);
        if (auto == null) {
            needResort = true;

            final CustomFormsOption option = new CustomFormsOption();
            option.setOptionName("categoryAutoFillRelatedFields");
            option.setLocalizedTitle("LBL_AUTOFILL_DESC");
            option.setPosition(0);
            option.setValue("1");
            option.setPage(0);
            option.setCellType(1);
            option.setParent(category);
            option.setAppSettingsId(this.id);

            DatabaseLayer.getSharedLayer().insertCustomFormsOption(option);
        } else if (auto.getParent() != category) {
            auto.setPosition(0);
            auto.setParent(category);

            DatabaseLayer.getSharedLayer().updateEntity(auto);
            needResort = true;
        }

        // Ensures the category icon toggle exists under category at position 1, default on, after
        // the auto-fill option at 0.
        final CustomFormsOption showCategoryIconOption = customFormOptionWithNameFromOptions("useCategoryIconInForm", this.getCustomFormOptions(), true);
        if (showCategoryIconOption == null) {
            needResort = true;
            final CustomFormsOption option = new CustomFormsOption();
            option.setOptionName("useCategoryIconInForm");
            option.setLocalizedTitle("LBL_SHOW_CATEGORY_ICON");
            option.setPosition(1);
            option.setValue("1");
            option.setPage(0);
            option.setCellType(1);
            option.setAppSettingsId(this.id);
            option.setParent(category);

            DatabaseLayer.getSharedLayer().insertCustomFormsOption(option);
        } else if (showCategoryIconOption.getParent() != showCategoryIconOption) {
            showCategoryIconOption.setPosition(1);
            showCategoryIconOption.setLocalizedTitle("LBL_SHOW_CATEGORY_ICON");
            showCategoryIconOption.setParent(category);

            DatabaseLayer.getSharedLayer().updateEntity(showCategoryIconOption);
            needResort = true;
        }

        // Color style sits at position 2 under category. A fresh setup (createData) defaults to
        // "1", while an older tree gaining the option defaults to "0", which
        // useCategoryIconRedGreenColorStyle reads as true.
        final CustomFormsOption iconColorStyle = customFormOptionWithNameFromOptions("categoryIconColorStyle", this.getCustomFormOptions(), true);
        if (iconColorStyle == null) {
            needResort = true;
            final CustomFormsOption currentOption = new CustomFormsOption();
            currentOption.setOptionName("categoryIconColorStyle");
            currentOption.setLocalizedTitle("LBL_CATEGORY_ICON_COLOR_STYLE");
            currentOption.setPosition(2);
            ArrayList<Object> posVals = new ArrayList<Object>();
            posVals.add(String.valueOf(0));
            posVals.add(String.valueOf(1));
            currentOption.setPossibleValues(posVals);
            String defaultColorStyleValue;
            if (createData)
                defaultColorStyleValue = String.valueOf(1);
            else
                defaultColorStyleValue = String.valueOf(0);
            currentOption.setValue(defaultColorStyleValue);
            currentOption.setPage(0);
            currentOption.setCellType(3);
            currentOption.setAppSettingsId(this.id);
            currentOption.setParent(category);

            DatabaseLayer.getSharedLayer().insertCustomFormsOption(currentOption);
        } else if (iconColorStyle.getParent() != category) {
            iconColorStyle.setPosition(2);
            iconColorStyle.setParent(category);

            DatabaseLayer.getSharedLayer().updateEntity(iconColorStyle);
            needResort = true;
        }

        // The calculator keyboard toggle goes under amount at position 2, after the POS input (0)
        // and currency (1) suboptions seeded above.
        final CustomFormsOption option = customFormOptionWithName("amount");
        final CustomFormsOption calculatorOption = customFormOptionWithNameFromOptions("useCalculatorKeyboardInForm", this.getCustomFormOptions(), true);
        if (calculatorOption == null) {
            final CustomFormsOption currentOption = new CustomFormsOption();
            currentOption.setOptionName("useCalculatorKeyboardInForm");
            currentOption.setLocalizedTitle("LBL_USE_CALCULATOR_KEYBOARD");
            currentOption.setPosition(2);
            currentOption.setValue("1");
            currentOption.setPage(0);
            currentOption.setCellType(1);
            currentOption.setAppSettingsId(this.id);
            currentOption.setParent(option);

            DatabaseLayer.getSharedLayer().insertCustomFormsOption(currentOption);
            needResort = true;
        }
        else if (calculatorOption.getParent() != option) {
            calculatorOption.setPosition(2);
            calculatorOption.setLocalizedTitle("LBL_USE_CALCULATOR_KEYBOARD");
            calculatorOption.setParent(option);

            DatabaseLayer.getSharedLayer().updateEntity(calculatorOption);
            needResort = true;
        }

        // Sorting is skipped when nothing was inserted or moved.
        if (needResort) {
            Collections.sort(this.getCustomFormOptions(), CustomFormsOption.comparator);
        }
    }

	/**
	 * Splits the stored string on ",", removes the first entry equal to the default currency,
	 * sorts the rest alphabetically and puts the default currency first. Example: "USD,EUR,AUD"
	 * with default "EUR" gives [EUR, AUD, USD]. The default is inserted even if it was never in
	 * the string, but an empty or null string returns an empty list without it.
	 */
	public ArrayList<String> currenciesToDisplayArray() {
        if (currenciesToDisplay != null && currenciesToDisplay.length() > 0) {
            String[] ret = StringsHelper.customSplitFromString(currenciesToDisplay, ",");
            ArrayList<String> currencies = new ArrayList<String>(Arrays.asList(ret));
            currencies.remove(defaultCurrency);

            Collections.sort(currencies);
            currencies.add(0, defaultCurrency);
            return currencies;
        }

        return new ArrayList<String>();
	}

	/**
	 * Uses the stored value when present; otherwise falls back to the last entry of the allowed
	 * values, and to 2 when there is no option or no allowed values.
	 */
	public int descriptionCapitalizationType() {
        CustomFormsOption option = customFormOptionWithName("descriptionCapitalization");
        if (option == null || option.getValue() == null) {
            ArrayList<Object> values = option != null ? option.getPossibleValues() : null;
            if (option != null && values != null && values.size() > 0)
                return (int)values.get(values.size() - 1);
            return 2;
        }

        return option.getIntValue();
	}

	/**
	 * Entity name this object is stored under.
	 */
	@Override
	public String entityName() {
		return "AppSettings";
	}

	/**
	 * Two settings objects are equal when their ids hold the same long value; the check is
	 * reference first, then type, then id.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o == this)
			return true;
		if (!(o instanceof AppSettings))
			return false;
		return ((AppSettings) o).getId().longValue() == getId().longValue();
	}

    /**
     * Like basicFieldsOptionsArray but for page 1 (the extended page).
     */
    public ArrayList<CustomFormsOption> extendedFieldsOptions() {
        DatabaseLayer db = DatabaseLayer.getSharedLayer();
        final List<CustomFormsOption> options = db.getMainCustomFormOptions(this);
        final ArrayList<CustomFormsOption> optionsArray = new ArrayList<CustomFormsOption>();
        for (final CustomFormsOption option : options) {
            if (option.getPage() == 1)
                optionsArray.add(option);
        }

        Collections.sort(optionsArray, CustomFormsOption.comparator);
        return optionsArray;
	}

	public Long getAccountId() {
		return accountId;
	}

     /**
      * Works out which preset the current toggles match. The tree is flattened with suboptions; a
      * toggle counts as active when it is on and every toggle ancestor is also on, while
      * non-toggle ancestors such as amount are skipped. An exact name match with the Simple list
      * wins first, then Regular; if every toggle is active the result is Pro, and anything else is
      * Custom.
      */
     public int getActiveCustomFormsTemplate() {
        final List<CustomFormsOption> options = sortedCustomFormOptionsRecursive(true);
        final List<CustomFormsOption> customOptions = new ArrayList<CustomFormsOption>();
        for (final CustomFormsOption option : options) {
            if (option.getCellType() == 1 && option.getBooleanValue()) {
                boolean isParentsEnabled = true;
                CustomFormsOption currentOption = option.getParent();
                // Stops climbing at the first switched-off toggle ancestor, which makes its whole
                // subtree count as inactive.
                while (currentOption != null && isParentsEnabled) {
                    if (currentOption.getCellType() == 1)
                        isParentsEnabled = currentOption.getBooleanValue();

                    currentOption = currentOption.getParent();
                }

                if (isParentsEnabled)
                    customOptions.add(option);
            }
        }

        // Removes repeats by equals while keeping first-seen order, so the size check in the name
        // match compares distinct options.
        List<CustomFormsOption> safeOptions = new ArrayList<CustomFormsOption>();
        for (int i = 0; i < customOptions.size(); i++) {
            if (!safeOptions.contains(customOptions.get(i)))
                safeOptions.add(customOptions.get(i));
        }

        // Example: if only usePOSInputStyle, useCategoryInForm and useCategoryIconInForm are
        // active, the sizes match at 3 and every name is in the Simple list, so Simple is
        // returned.
        if (isCustomFormOptionsMatchOptionsNames(safeOptions, simpleTemplateOptionsNames()))
            return CustomFormsTemplatesEnum.CustomFormsTemplatesSimple;
        else if (isCustomFormOptionsMatchOptionsNames(safeOptions, regularTemplateOptionsNames()))
            return CustomFormsTemplatesEnum.CustomFormsTemplatesRegular;

        final ArrayList<CustomFormsOption> allOptions = new ArrayList<CustomFormsOption>();
        for (final CustomFormsOption option : options) {
            if (option.getCellType() == 1)
                allOptions.add(option);
        }

        // Compares the count of all toggles with the count of active ones before removing repeats;
        // equal counts mean every toggle and its toggle ancestors are on.
        if (allOptions.size() == customOptions.size())
            return CustomFormsTemplatesEnum.CustomFormsTemplatesPro;

        return CustomFormsTemplatesEnum.CustomFormsTemplatesCustom;
    }

	public Integer getAppMode() {
		return appMode;
	}

    public Long getBudgetId() {
        return budgetId;
    }

    public Double getBudgetLowWarningPercent() {
		return budgetLowWarningPercent;
	}

	public Integer getBudgetTransactionsPanel1Mode() {
		return budgetTransactionsPanel1Mode;
	}

	public Integer getBudgetTransactionsPanel2Mode() {
		return budgetTransactionsPanel2Mode;
	}

	public Boolean getClearTransactionOnCreation() {
		return clearTransactionOnCreation;
	}

	public String getCurrenciesToDisplay() {
		return currenciesToDisplay;
	}

    /**
     * Never returns null; a missing language becomes the empty string.
     */
    public String getCurrentSelectedLanguage() {
        return currentSelectedLanguage == null ? "" : currentSelectedLanguage;
    }

    /**
     * Each call goes back to DatabaseLayer, so callers such as configure() fetch the list again
     * every time they call it.
     */
    public List<CustomFormsOption> getCustomFormOptions() {
        return DatabaseLayer.getSharedLayer().getAllCustomFormOptions(this);
    }

    /**
     * Count comes from the database, which lets configure() decide on seeding without loading the
     * options.
     */
    public int getCustomFormOptionsCount() {
        return DatabaseLayer.getSharedLayer().getCustomFormOptionsCount(this);
    }

	/**
	 * Name lookup is done by DatabaseLayer for this settings object, unlike the private helpers
	 * below that walk the loaded tree.
	 */
	public CustomFormsOption getCustomFormsOptionForOption(String optionName) {
        return DatabaseLayer.getSharedLayer().getCustomFormsOptionForOption(optionName, this);
	}

	public Date getDateGID() {
		return dateGID;
	}

	public String getDefaultCurrency() {
		return defaultCurrency;
	}

	public Integer getForexAccountPanel1Mode() {
		return forexAccountPanel1Mode;
	}

	public Integer getForexAccountPanel2Mode() {
		return forexAccountPanel2Mode;
	}

	/**
	 * GID is the sync identifier field held by SyncObject.
	 */
	@Override
	public String getGID() {
		return GID;
	}
	
	public Long getId() {
		return id;
	}
	
	public Integer getInvestmentAccountPanel1Mode() {
		return investmentAccountPanel1Mode;
	}
	
	public Integer getInvestmentAccountPanel2Mode() {
		return investmentAccountPanel2Mode;
	}
	
	public Boolean getIsAccountExcideWarningEnabled() {
		return isAccountExcideWarningEnabled;
	}
	
	public Boolean getIsBudgetExcideWarningEnabled() {
		return isBudgetExcideWarningEnabled;
	}

	public Boolean getIsBudgetLowWarningEnabled() {
		return isBudgetLowWarningEnabled;
	}
	
	public Boolean getIsDeleteDataOn10PasswordRetries() {
		return isDeleteDataOn10PasswordRetries;
	}

    public Boolean getIsPushNotificationsEnabled() {
        return isPushNotificationsEnabled;
    }

	public String getLastUsedDestCurrency() {
		return lastUsedDestCurrency;
	}

    public String getLastUsedSourceCurrency() {
		return lastUsedSourceCurrency;
	}

	public Integer getProtectionTimeout() {
		return protectionTimeout;
	}
	
	public Boolean getScheduledTransactionsHistorySortAsc() {
		return scheduledTransactionsHistorySortAsc;
	}
	
	public String getScheduledTransactionsHistorySortAttr() {
		return scheduledTransactionsHistorySortAttr;
	}
	
	public Integer getScheduledTransactionsPanel1TimePeriod() {
		return scheduledTransactionsPanel1TimePeriod;
	}
	
	public Integer getScheduledTransactionsPanel2TimePeriod() {
		return scheduledTransactionsPanel2TimePeriod;
	}

    /**
     * Resolves the stored account id on each call; selectedAccount() does the same lookup.
     */
    public Account getSelectAccount() {
        return DatabaseLayer.getSharedLayer().getAccountById(accountId);
    }
	/**
	 * Resolves the stored budget id on each call; selectedBudget() does the same lookup.
	 */
	public Budget getSelectBudget() {
        return DatabaseLayer.getSharedLayer().getBudgetById(budgetId);
	}
	
	public Boolean getShouldCombineNotifications() {
        return shouldCombineNotifications;
	}
	
	public Boolean getShouldShowSeparateDepositWithdrawals() {
        return shouldShowSeparateDepositWithdrawals;
	}
	
	public Boolean getShowCurrencySymbol() {
        return showCurrencySymbol;
	}

	public Boolean getShowMinusSignForNegative() {
        return showMinusSignForNegative;
	}
	
	public Boolean getShowRunningBalance() {
        return showRunningBalance;
	}
	
	public Integer getThemeNumber() {
		return themeNumber;
	}
	
	public Integer getTransactionDescriptionDisplayMode() {
		return transactionDescriptionDisplayMode;
	}

    /**
     * Looked up by userId on each call; objectDataXML and tag separator validation depend on it.
     */
    public User getUser() {
        return DatabaseLayer.getSharedLayer().getUserWithId(this.userId);
	}

    public Long getUserId() {
        return userId;
    }

	/**
	 * Uses only id, matching equals; a null id hashes to 37.
	 */
	@Override
	public int hashCode() {
		final int prime = 37;
		return prime + ((id == null) ? 0 : id.hashCode());
	}
	
	/**
	 * A code counts as displayed when a list entry equals it, equals the fullCode of the Currency
	 * it resolves to, or resolves to the same Currency instance. The list comes from
	 * currenciesToDisplayArray, so the default currency always counts as displayed while the
	 * string is non-empty.
	 */
	public boolean isCurrencyInDisplayList(String curString) {
		ArrayList<String> currenciesList = this.currenciesToDisplayArray();

        CurrenciesHelper ch = CurrenciesHelper.sharedCurrenciesHelper();
        Currency foundCur = ch.getCurrencyForCurrencyCode(curString);
        for (String str : currenciesList) {
            if (ObdeTraManager.safeEquals(str, curString) || (foundCur != null && ObdeTraManager.safeEquals(str, foundCur.fullCode() ))) {
                return true;
            } else if (foundCur != null) {
                ch = CurrenciesHelper.sharedCurrenciesHelper();
                Currency cur = ch.getCurrencyForCurrencyCode(str);
                if (cur == foundCur)
                    return true;
            }
        }

        return false;
	}
	
	public CustomFormsOption memoOption() {
        return getCustomFormsOptionForOption("useMemo");
	}

    public CustomFormsOption memoSizeOption() {
        return getCustomFormsOptionForOption("memoSize");
    }

    /**
     * Builds the sync XML for this object. The budget order fragment is built first but appended
     * right after the opening objectData tag, followed by the top-level form options,
     * subscriptions and promo data. Booleans are written as 1 or 0, and Locale.US keeps the %d
     * digits in ASCII.
     */
    @Override
    public String objectDataXML()
    {
        String workBudgetsOrderXML = "<budgetsOrder>";

        // Each of the user's budgets is written with its GID and display order, in the order
        // getBudgets returns them.
        List<Budget> bArr = this.getUser().getBudgets();
        for (int i = 0; i < bArr.size(); ++i)
        {
            Budget b = bArr.get(i);
            workBudgetsOrderXML += String.format(Locale.US, "<budget objectGID='%s' order='%d'></budget>", b.getGID(), b.getDisplayOrder());
        }
        workBudgetsOrderXML += "</budgetsOrder>";

        // The password is passed through URLHelper.addXMLSpecialChars and a missing one becomes
        // ""; the language code goes through androidToiOSFormattedLanguageCode before it is
        // written.
        StringBuilder s = new StringBuilder(String.format(Locale.US, "<objectData objectGID='%s' currenciesToDisplay='%s' clearTransactionOnCreation='%d' isPushNotificationsEnabled='%d' " +
                        "isAccountExcideWarningEnabled='%d' isBudgetExcideWarningEnabled='%d' isBudgetLowWarningEnabled='%d' " +
                        "budgetLowWarningPercent='%s' protectionPassword='%s' protectionTimeout='%d' " +
                        "isDeleteDataOn10PasswordRetries='%d' defaultCurrency='%s' scheduledTransactionsPanel1TimePeriod='%d' " +
                        "scheduledTransactionsPanel2TimePeriod='%d' showRunningBalance='%d' budgetTransactionsPanel1Mode='%d' " +
                        "budgetTransactionsPanel2Mode='%d' showCurrencySymbol='%d' showMinusSignForNegative='%d' currentSelectedLanguage='%s' " +
                        "shouldCombineNotifications='%d' shouldShowSeparateDepositWithdrawals='%d' investmentAccountPanel1Mode='%s' " +
                        "investmentAccountPanel2Mode='%s'>",
                this.GID,
                this.currenciesToDisplay != null ? this.currenciesToDisplay : "",
                this.clearTransactionOnCreation ? 1 : 0,
                this.isPushNotificationsEnabled ? 1 : 0,
                this.isAccountExcideWarningEnabled ? 1 : 0,
                this.isBudgetExcideWarningEnabled ? 1 : 0,
                this.isBudgetLowWarningEnabled ? 1 : 0,

                NumberHelper.formatDoubleForSync(this.budgetLowWarningPercent),
                (this.getUser().getProtectionPassword() != null ? URLHelper.addXMLSpecialChars(this.getUser().getProtectionPassword()) : ""),
                this.protectionTimeout,
                this.isDeleteDataOn10PasswordRetries ? 1 : 0,
                this.defaultCurrency,
                this.scheduledTransactionsPanel1TimePeriod,
                this.scheduledTransactionsPanel2TimePeriod,
                this.showRunningBalance ? 1 : 0,
                this.budgetTransactionsPanel1Mode,
                this.budgetTransactionsPanel2Mode,
                this.showCurrencySymbol ? 1 : 0,
                this.showMinusSignForNegative ? 1 : 0,
                LanguageSwitcherManager.sharedManager().androidToiOSFormattedLanguageCode(this.currentSelectedLanguage),
                this.shouldCombineNotifications ? 1 : 0,
                this.shouldShowSeparateDepositWithdrawals ? 1 : 0,
                xmlValue(this.investmentAccountPanel1Mode),
                xmlValue(this.investmentAccountPanel2Mode)));

        s.append(workBudgetsOrderXML);
        s.append("<customFormOptions>");

        DatabaseLayer db = DatabaseLayer.getSharedLayer();
        // Only top-level options are asked for their XML here; each option produces its own
        // fragment.
        final List<CustomFormsOption> options = db.getMainCustomFormOptions(this);
        for (final CustomFormsOption option : options)
            s.append(option.objectDataXML());


        s.append("</customFormOptions>");

        // Products and expire dates are paired by index, so the date list must have at least as
        // many entries as the product list.
        ObdeTraManager mwm = ObdeTraManager.sharedManager();
        CommonSettings commonSettings = mwm.getCommonSettings();
        ArrayList<String> paidProducts = commonSettings.getSyncedPaidSubscriptions();
        ArrayList<Date> paidProductsExpireDates = commonSettings.syncedPaidSubscriptionsExpireDates(false);

        String subscriptionsData = "";
        subscriptionsData += "<subscriptions>";
        for (int i = 0; i < paidProducts.size(); i++) {
            String pp = paidProducts.get(i);
            Date date = paidProductsExpireDates.get(i);

            subscriptionsData += String.format("<subscription id='%s' expireDate='%s'></subscription>", xmlValue(pp), xmlValue(date));
        }
        subscriptionsData += "</subscriptions>";

        s.append(subscriptionsData);

        // Reads the preferences file "MW_PREFFS" in mode 0; missing keys become "". The %S
        // conversion writes the coupon in upper case.
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", 0);
        s.append((String.format("<promo source='%s' coupon='%S'/>", prefs.getString("PROMO_SOURCE", ""), (prefs.getString("PROMO_COUPON", "")))));

        s.append("</objectData>");

        return s.toString();
    }

	/**
	 * Picks, from the top-level options, those belonging to this settings id whose names are among
	 * the five fields a transaction description can show; they come back in the database's order,
	 * not sorted.
	 */
	public List<CustomFormsOption> optionsForTransactionDescription() {
		List<CustomFormsOption> options = new ArrayList<CustomFormsOption>();
		List<String> optionsNamesArr = Arrays.asList(new String[]{"useDescriptionInForm", "usePayeeInForm", "useCategoryInForm", "useCheckNumber", "useMemo"});

        DatabaseLayer db = DatabaseLayer.getSharedLayer();
        final List<CustomFormsOption> customOptions = db.getMainCustomFormOptions(this);

        for (CustomFormsOption option : customOptions) {
            if (getId().longValue() == option.getAppSettingsId().longValue() && optionsNamesArr.contains(option.getOptionName())) {
                options.add(option);
            }
        }

		return options;
	}

	/**
	 * Same fallback chain as descriptionCapitalizationType, for the payee capitalization option.
	 */
	public int payeeCapitalizationType() {
        CustomFormsOption option = customFormOptionWithName("payeeInFormCapitalization");
        if (option == null || option.getValue() == null) {
            ArrayList<Object> values = option != null ? option.getPossibleValues() : null;
            if (option != null && values != null && values.size() > 0)
                return (int)values.get(values.size() - 1);
            return 2;
        }

        return option.getIntValue();
    }

	/**
	 * Rebuilds the display string without the given code or its canonical code. The rebuild starts
	 * from currenciesToDisplayArray, so the result is reordered with the default first. Example:
	 * "USD,EUR,AUD" with default USD, removing "EUR" gives "USD,AUD".
	 */
	public void removeCurrencyFromDisplayList(String currencyString) {

        if (!isCurrencyInDisplayList(currencyString))
            return;

        CurrenciesHelper ch = CurrenciesHelper.sharedCurrenciesHelper();

        // The canonical code is found the same way addCurrencyToDisplayList finds it, so an entry
        // saved in canonical form is removed even when the caller passes another form.
        String fiendStr = null;
        Currency currency = ch.getCurrencyForCurrencyCode(currencyString);
        if (currency != null) {
            ch = CurrenciesHelper.sharedCurrenciesHelper();
            if (ch.getCurrencyForCurrencyCode(currency.code) == currency)
                fiendStr = currency.code;
        }

        ArrayList<String> curStringArray = this.currenciesToDisplayArray();
        String newCurrencyString = "";
        for (int i=0; i < curStringArray.size(); i++) {
            String curString = curStringArray.get(i);
            if (!ObdeTraManager.safeEquals(curString, currencyString) && !ObdeTraManager.safeEquals(curString, fiendStr))
                newCurrencyString = newCurrencyString + curString + ',';
        }

        // Removes the trailing comma left by the loop; if every entry was filtered out the string
        // stays empty.
        if (newCurrencyString.length() > 0)
            newCurrencyString =  newCurrencyString.substring(0, newCurrencyString.length() - 1);

        this.currenciesToDisplay = newCurrencyString;
	}

	/**
	 * Writes list order back as positions 0..n-1 and moves every option to the given page,
	 * updating each one in the database one at a time.
	 */
	public void saveFieldsOrderFromArray(ArrayList<CustomFormsOption> customFormsOptionsArray, int page) {
        for (int i = 0; i < customFormsOptionsArray.size(); i++) {
            final CustomFormsOption currentOption = customFormsOptionsArray.get(i);
            currentOption.setPosition(i);
            currentOption.setPage(page);

            DatabaseLayer.getSharedLayer().updateEntity(currentOption);
        }
    }

	public Account selectedAccount() {
        return DatabaseLayer.getSharedLayer().getAccountById(accountId);
	}

	public Budget selectedBudget() {
        return DatabaseLayer.getSharedLayer().getBudgetById(budgetId);
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public void setAppMode(Integer appMode) {
		this.appMode = appMode;
	}

	public void setBudgetId(Long budgetId) {
		this.budgetId = budgetId;
	}
	
	public void setBudgetLowWarningPercent(Double budgetLowWarningPercent) {
		this.budgetLowWarningPercent = budgetLowWarningPercent;
	}
	
	public void setBudgetTransactionsPanel1Mode(Integer budgetTransactionsPanel1Mode) {
		this.budgetTransactionsPanel1Mode = budgetTransactionsPanel1Mode;
	}
	
	public void setBudgetTransactionsPanel2Mode(Integer budgetTransactionsPanel2Mode) {
		this.budgetTransactionsPanel2Mode = budgetTransactionsPanel2Mode;
	}
	
	public void setClearTransactionOnCreation(Boolean clearTransactionOnCreation) {
		this.clearTransactionOnCreation = clearTransactionOnCreation;
	}
	
	public void setCurrenciesToDisplay(String currenciesToDisplay) {
		this.currenciesToDisplay = currenciesToDisplay;
	}

    public void setCurrentSelectedLanguage(String currentSelectedLanguage) {
        this.currentSelectedLanguage = currentSelectedLanguage;
    }
	
	public void setDateGID(Date dateGID) {
		this.dateGID = dateGID;
	}
	
	public void setDefaultCurrency(String defaultCurrency) {
		this.defaultCurrency = defaultCurrency;
	}
	
	public void setForexAccountPanel1Mode(Integer forexAccountPanel1Mode) {
		this.forexAccountPanel1Mode = forexAccountPanel1Mode;
	}
	
	public void setForexAccountPanel2Mode(Integer forexAccountPanel2Mode) {
		this.forexAccountPanel2Mode = forexAccountPanel2Mode;
	}
	
	@Override
	public void setGID(String GID) {
		this.GID = GID;
	}

    public void setId(Long id) {
        this.id = id;
    }
	
	public void setInvestmentAccountPanel1Mode(Integer investmentAccountPanel1Mode) {
		this.investmentAccountPanel1Mode = investmentAccountPanel1Mode;
	}
	
	public void setInvestmentAccountPanel2Mode(Integer investmentAccountPanel2Mode) {
		this.investmentAccountPanel2Mode = investmentAccountPanel2Mode;
	}

	public void setIsAccountExcideWarningEnabled(Boolean isAccountExcideWarningEnabled) {
		this.isAccountExcideWarningEnabled = isAccountExcideWarningEnabled;
	}
	
	public void setIsBudgetExcideWarningEnabled(Boolean isBudgetExcideWarningEnabled) {
		this.isBudgetExcideWarningEnabled = isBudgetExcideWarningEnabled;
	}

	public void setIsBudgetLowWarningEnabled(Boolean isBudgetLowWarningEnabled) {
		this.isBudgetLowWarningEnabled = isBudgetLowWarningEnabled;
	}

	public void setIsDeleteDataOn10PasswordRetries(Boolean isDeleteDataOn10PasswordRetries) {
		this.isDeleteDataOn10PasswordRetries = isDeleteDataOn10PasswordRetries;
	}

    public void setIsPushNotificationsEnabled(Boolean isPushNotificationsEnabled) {
        this.isPushNotificationsEnabled = isPushNotificationsEnabled;
    }
	
	public void setLastUsedDestCurrency(String lastUsedDestCurrency) {
		this.lastUsedDestCurrency = lastUsedDestCurrency;
	}

    public void setLastUsedSourceCurrency(String lastUsedSourceCurrency) {
        this.lastUsedSourceCurrency = lastUsedSourceCurrency;
    }
	
	public void setProtectionTimeout(Integer protectionTimeout) {
		this.protectionTimeout = protectionTimeout;
	}
	
	public void setScheduledTransactionsHistorySortAsc(Boolean scheduledTransactionsHistorySortAsc) {
		this.scheduledTransactionsHistorySortAsc = scheduledTransactionsHistorySortAsc;
	}
	
	public void setScheduledTransactionsHistorySortAttr(String scheduledTransactionsHistorySortAttr) {
		this.scheduledTransactionsHistorySortAttr = scheduledTransactionsHistorySortAttr;
	}
	
	public void setScheduledTransactionsPanel1TimePeriod(Integer scheduledTransactionsPanel1TimePeriod) {
		this.scheduledTransactionsPanel1TimePeriod = scheduledTransactionsPanel1TimePeriod;
	}
	
	public void setScheduledTransactionsPanel2TimePeriod(Integer scheduledTransactionsPanel2TimePeriod) {
		this.scheduledTransactionsPanel2TimePeriod = scheduledTransactionsPanel2TimePeriod;
	}

    /**
     * A null account clears the stored id instead of keeping the old one.
     */
    public void setSelectAccount(Account selectedAccount) {
        accountId = null;
        if (selectedAccount != null)
            accountId = selectedAccount.getId();
    }
	
	/**
	 * A null budget clears the stored id.
	 */
	public void setSelectBudget(Budget selectedBudget) {
        budgetId = null;
        if (selectedBudget != null)
            budgetId = selectedBudget.getId();
	}
	
	public void setShouldCombineNotifications(Boolean shouldCombineNotifications) {
		this.shouldCombineNotifications = shouldCombineNotifications;
	}
	
	public void setShouldShowSeparateDepositWithdrawals(Boolean shouldShowSeparateDepositWithdrawals) {
		this.shouldShowSeparateDepositWithdrawals = shouldShowSeparateDepositWithdrawals;
	}


    public void setShowCurrencySymbol(Boolean showCurrencySymbol) {
        this.showCurrencySymbol = showCurrencySymbol;
    }

    public void setShowMinusSignForNegative(Boolean showMinusSignForNegative) {
        this.showMinusSignForNegative = showMinusSignForNegative;
    }

    public void setShowRunningBalance(Boolean showRunningBalance) {
        this.showRunningBalance = showRunningBalance;
    }

	public void setThemeNumber(Integer themeNumber) {
		this.themeNumber = themeNumber;
	}
	
	public void setTransactionDescriptionDisplayMode(Integer transactionDescriptionDisplayMode) {
		this.transactionDescriptionDisplayMode = transactionDescriptionDisplayMode;
	}

    /**
     * A null user clears userId.
     */
    public void setUser(User user) {
        this.userId = null;
        if (user != null)
            this.userId = user.getId();
	}

    public void setUserId(Long userId) {
        this.userId = userId;
    }

	/**
	 * Works on a copy so the caller's list keeps its order, sorts it by page and then position,
	 * and with suboptions returns a depth-first list where each option is followed by its own
	 * sorted suboptions. Example: amount with POS (0), currency (1) and calculator (2) yields
	 * amount, POS, currency, calculator.
	 */
	public List<CustomFormsOption> sortedCustomFormOptionsFromOptions(List<CustomFormsOption> options, boolean includeSubOption) {
        List<CustomFormsOption> copy = new ArrayList<CustomFormsOption>(options);
        Collections.sort(copy, CustomFormsOption.comparatorByPageAndPosition);

        List<CustomFormsOption> resultOptions = new ArrayList<CustomFormsOption>();
        if (includeSubOption) {
            for (final CustomFormsOption option : copy) {
                resultOptions.add(option);
                resultOptions.addAll(sortedCustomFormOptionsFromOptions(option.suboptions(), includeSubOption));
            }
        }
        else {
            resultOptions.addAll(copy);
        }

        return resultOptions;
    }

	/**
	 * Flattens the full option list from the database; the template methods use the result to
	 * reach every toggle.
	 */
	public List<CustomFormsOption> sortedCustomFormOptionsRecursive(boolean includeSubOption) {
       return sortedCustomFormOptionsFromOptions(getCustomFormOptions(), includeSubOption);
    }

	@Override
	public int syncObjectType() {
		return 6;
	}

	/**
	 * Uses the stored separator, then the first allowed value if it is a String, and otherwise
	 * ";".
	 */
	public String tagsSeparator() {
        CustomFormsOption option = getCustomFormsOptionForOption("tagSeparator");
        if (option != null) {
            if (option.getValue() != null) {
                return option.getValue();
            } else {
                ArrayList<Object> vals = option.getPossibleValues();
                if (vals != null && vals.size() > 0 && vals.get(0) instanceof String)
                    return (String) vals.get(0);
            }
        }
        return ";";
	}
	
	public CustomFormsOption useAccountOption() {
        return getCustomFormsOptionForOption("useAccountInForm");
	}

	public CustomFormsOption useAttachOption() {
        return getCustomFormsOptionForOption("useAttachInForm");
	}

    /**
     * With the option missing or unset, the calculator keyboard counts as enabled.
     */
    public boolean useCalculatorKeyboardInForm() {
        CustomFormsOption option = calculatorKeyboardOption();
        if (option == null || option.getValue() == null)
            return true;

        return option.getBooleanValue();
    }

	/**
	 * An unset value counts as showing the icon.
	 */
	public boolean useCategoryIconInForm() {
        CustomFormsOption option = categoryIconOption();
        if (option.getValue() != null)
            return option.getBooleanValue();

        return true;
    }
	
	/**
	 * True only when the stored color style is 0; a missing option or value gives false.
	 */
	public boolean useCategoryIconRedGreenColorStyle() {
        CustomFormsOption option = categoryIconColorStyleOption();
        if (option == null || option.getValue() == null)
            return false;

        return option.getIntValue() == 0;
    }
	
	public CustomFormsOption useCategoryInFormOption() {
        return getCustomFormsOptionForOption("useCategoryInForm");
	}
	
	public CustomFormsOption useCurrencyInFormOption() {
        return getCustomFormsOptionForOption("useCurrency");
	}
	
	public CustomFormsOption useDateOption() {
        return getCustomFormsOptionForOption("dateAndTime");
	}
	
	public CustomFormsOption useDescriptionInFormOption() {
        return getCustomFormsOptionForOption("useDescriptionInForm");
	}
	
	/**
	 * Maps option names to the options searches can look in; a name whose option does not exist
	 * maps to null.
	 */
	public HashMap<String, CustomFormsOption> useFieldsForSearchInForm() {
        HashMap<String, CustomFormsOption> optionHashMap = new HashMap<String, CustomFormsOption>();
        optionHashMap.put("usePayeeInForm", usePayeeInFormOption());
        optionHashMap.put("useDescriptionInForm", useDescriptionInFormOption());
        optionHashMap.put("useCategoryInForm", useCategoryInFormOption());
        optionHashMap.put("tags", useTagsInForm());
        optionHashMap.put("useMemo", getCustomFormsOptionForOption("useMemo"));
        return optionHashMap;
	}
	
	public CustomFormsOption usePOSInputStyle() {
        return getCustomFormsOptionForOption("usePOSInputStyle");
	}
	
	public CustomFormsOption usePayeeInFormOption() {
        return getCustomFormsOptionForOption("usePayeeInForm");
	}

    public CustomFormsOption useTagsInForm() {
        return getCustomFormsOptionForOption("tags");
    }

	public CustomFormsOption useTimeInForm() {
        return getCustomFormsOptionForOption("useTime");
	}

	/**
	 * Keeps the rule that at least one of category, payee and description stays switched on and on
	 * the basic page. For the option being changed, the proposed newValue replaces its current
	 * value in the check. Example: turning category off while payee is switched on but on page 1
	 * and description is on page 0 but switched off fails, and the error text is added.
	 */
	public boolean validateChangesForOption(CustomFormsOption option, String newValue, StringBuilder errorMessage) {
        boolean result = true;

        if (option.getOptionName().equals("useCategoryInForm") || option.getOptionName().equals("usePayeeInForm") || option.getOptionName().equals("useDescriptionInForm")) {
            CustomFormsOption categoryOption = useCategoryInFormOption();
            CustomFormsOption descriptionOption = useDescriptionInFormOption();
            CustomFormsOption payeeOption = usePayeeInFormOption();

            // These three options are expected to exist; configure() creates them in the seeded
            // tree.
            final boolean category = categoryOption.getBooleanValue();
            final boolean payee = payeeOption.getBooleanValue();
            final boolean description = descriptionOption.getBooleanValue();

            final boolean isCategoryOnBasicPage = categoryOption.getPage() == 0;
            final boolean isPayeeOnBasicPage = payeeOption.getPage() == 0;
            final boolean isDescriptionOnBasicPage = descriptionOption.getPage() == 0;

            if (option.getOptionName().equals("useCategoryInForm")) {

                if ((isCategoryOnBasicPage && boolValue(newValue)) ||
                        (isPayeeOnBasicPage && payee) ||
                        (description && isDescriptionOnBasicPage)) {
                    result = true;
                } else {
                    result = false;
                }

            } else if (option.getOptionName().equals("usePayeeInForm")) {

                if ((isCategoryOnBasicPage && category) ||
                        (isPayeeOnBasicPage && boolValue(newValue)) ||
                        (description && isDescriptionOnBasicPage)) {
                    result = true;
                } else {
                    result = false;
                }

            } else if (option.getOptionName().equals("useDescriptionInForm")) {

                if ((isCategoryOnBasicPage && category) ||
                        (isPayeeOnBasicPage && payee) ||
                        (boolValue(newValue) && isDescriptionOnBasicPage)) {
                    result = true;
                } else {
                    result = false;
                }

            } else {
                result = true;
            }

            // The message is added only when the caller passed a buffer; the boolean result is
            // returned either way.
            if (!result && errorMessage != null)
                errorMessage.append(AppDelegate.getContext().getResources().getString(R.string.CUSTOM_FORMS_SETTINGS_ERROR_SETTINGS));
        } else if (option.getOptionName().equals("tagSeparator")) {
            result = true;
            for (Tag tag : this.getUser().getTags()) {
                if (tag.getName().contains(newValue)) {
                    result = false;
                    break;
                }
            }

            if (!result && errorMessage != null) {
                String alertString = AppDelegate.getContext().getResources().getString(R.string.ALERT_CHAR_X_USED_IN_TAGS, newValue);
                errorMessage.append(alertString);
            }
        }

        return result;
    }

	/**
	 * Moves within the same page and moves to the basic page are always allowed. Moving to the
	 * extended page is refused for amount, and for category, payee or description unless at least
	 * one of the other two stays switched on and on the basic page.
	 */
	public boolean validateOptionMoving(CustomFormsOption option, int toPage /* 0 basic, 1 Extended */ , StringBuilder errorMessage) {
        if (option.getPage() == toPage)
            return true;

        if (toPage == 1) {
            if (option.getOptionName().equals("amount")) {
                if (errorMessage != null)
                    errorMessage.append(AppDelegate.getContext().getResources().getString(R.string.CUSTOM_FORMS_BASIC_MOVE_ALERT_AMOUNT));
                return false;
            } else if (option.getOptionName().equals("useCategoryInForm")) {

                CustomFormsOption descriptionOption = useDescriptionInFormOption();
                CustomFormsOption payeeOption = usePayeeInFormOption();

                final boolean payee = payeeOption.getBooleanValue();
                final boolean description = descriptionOption.getBooleanValue();

                final boolean isPayeeOnBasicPage = payeeOption.getPage() == 0;
                final boolean isDescriptionOnBasicPage = descriptionOption.getPage() == 0;

                // Category may leave the basic page only if description or payee is both on page 0
                // and switched on.
                if ((!isDescriptionOnBasicPage || !description) && (!isPayeeOnBasicPage || !payee)) {
                    if (errorMessage != null)
                        errorMessage.append(AppDelegate.getContext().getResources().getString(R.string.CUSTOM_FORMS_BASIC_MOVE_ALERT));
                    return false;
                }
                return true;

            } else if (option.getOptionName().equals("usePayeeInForm")) {

                CustomFormsOption descriptionOption = useDescriptionInFormOption();
                CustomFormsOption categoryOption = useCategoryInFormOption();

                final boolean category = categoryOption.getPage() == 0 && categoryOption.getBooleanValue();
                final boolean description = descriptionOption.getPage() == 0 && descriptionOption.getBooleanValue();

                if (category || description)
                    return true;

                if (errorMessage != null)
                    errorMessage.append(AppDelegate.getContext().getResources().getString(R.string.CUSTOM_FORMS_BASIC_MOVE_ALERT));
                return false;

            } else if (option.getOptionName().equals("useDescriptionInForm")) {

                CustomFormsOption payeeOption = usePayeeInFormOption();
                CustomFormsOption categoryOption = useCategoryInFormOption();

                final boolean category = categoryOption.getPage() == 0 && categoryOption.getBooleanValue();
                final boolean payee = payeeOption.getPage() == 0 && payeeOption.getBooleanValue();

                if (category || payee)
                    return true;

                if (errorMessage != null)
                    errorMessage.append(AppDelegate.getContext().getResources().getString(R.string.CUSTOM_FORMS_BASIC_MOVE_ALERT));
                return false;
            }
        }
        return true;
    }

    /**
     * Parses the text as an integer; any non-zero number is true, e.g. "2" or "-1". Text that
     * fails to parse, including null, is logged and gives false.
     */
    private boolean boolValue(String v){
        boolean result = false;
        int i = 0;
        try {
            i = Integer.parseInt(v);
        }
        catch (Exception e) {
            Log.e("appSettings", "error parsing value: " + v, e);
        }

        if (i != 0){
            result = true;
        }

        return result;
    }

    private CustomFormsOption calculatorKeyboardOption() {
        return customFormOptionWithNameFromOptions("useCalculatorKeyboardInForm", this.getCustomFormOptions(), true);
    }

    /**
     * Looks only at the direct suboptions of the category option, which is where configure()
     * places the color style.
     */
    private CustomFormsOption categoryIconColorStyleOption() {
        final CustomFormsOption showCategoryIcon = useCategoryInFormOption();
        return showCategoryIcon.suboptionWithNameIfExist("categoryIconColorStyle");
    }

    private CustomFormsOption customFormOptionWithName(String optionName) {

        return customFormOptionWithNameFromOptions(optionName, this.getCustomFormOptions(), true);
    }

    /**
     * Depth-first search that checks each option before its suboptions and returns the first name
     * match; without recursion only the given list is checked, and null is returned when nothing
     * matches.
     */
    private CustomFormsOption customFormOptionWithNameFromOptions(String optionName, List<CustomFormsOption> optionsArray, boolean recursive) {
        for (CustomFormsOption option : optionsArray) {
            if (option.getOptionName().equals(optionName))
                return option;

            List<CustomFormsOption> subOptions = option.suboptions();
            if (recursive && subOptions != null && subOptions.size() > 0) {
                CustomFormsOption searchedOption = customFormOptionWithNameFromOptions(optionName, subOptions, recursive);
                if (searchedOption != null)
                    return searchedOption;
            }
        }
        return null;
    }

    /**
     * True when both lists have the same size and every option's name appears in the name list;
     * with distinct names this means the enabled set equals the template set.
     */
    private boolean isCustomFormOptionsMatchOptionsNames(List<CustomFormsOption> optionsArray, List<String> optionsNamesArr) {
        if (optionsArray == null || optionsNamesArr == null)
            return false;

        if (optionsArray.size() != optionsNamesArr.size())
            return false;
        ArrayList<CustomFormsOption> matchedOptions = new ArrayList<CustomFormsOption>();
        for (final CustomFormsOption option : optionsArray) {
            if (optionsNamesArr.contains(option.getOptionName()))
                matchedOptions.add(option);
        }
        return matchedOptions.size() == optionsArray.size();
    }

    /**
     * Toggles switched on by the Regular preset and expected to be active for
     * getActiveCustomFormsTemplate to report Regular.
     */
    private ArrayList<String> regularTemplateOptionsNames() {
        ArrayList<String> regularOptionNames = new ArrayList<String>();
        regularOptionNames.add("useAccountInForm");
        regularOptionNames.add("usePOSInputStyle");
        regularOptionNames.add("useCurrency");
        regularOptionNames.add("usePayeeInForm");
        regularOptionNames.add("payeeAutoFillRelatedFields");
        regularOptionNames.add("useCategoryInForm");
        regularOptionNames.add("useCategoryIconInForm");
        regularOptionNames.add("categoryAutoFillRelatedFields");
        regularOptionNames.add("useDate");
        return regularOptionNames;
    }

    /**
     * Word capitalization is off when the app language code starts with "ru", "ua" or "bg" after
     * lower-casing, and on otherwise, including when the language is null.
     */
    private boolean shouldCapitalizeEveryWord() {
        final String appLanguage = LanguageSwitcherManager.sharedManager().getCurrentLanguage();
        if (appLanguage != null && appLanguage.toLowerCase(Locale.getDefault()).startsWith("ru"))
            return false;

        if (appLanguage != null && appLanguage.toLowerCase(Locale.getDefault()).startsWith("ua"))
            return false;

        if (appLanguage != null && appLanguage.toLowerCase(Locale.getDefault()).startsWith("bg"))
            return false;

        return true;
    }

    /**
     * Toggles switched on by the Simple preset: POS input, category and category icon.
     */
    private ArrayList<String> simpleTemplateOptionsNames() {
        ArrayList<String> simpleOptionNames = new ArrayList<String>();
        simpleOptionNames.add("usePOSInputStyle");
        simpleOptionNames.add("useCategoryInForm");
        simpleOptionNames.add("useCategoryIconInForm");
        return simpleOptionNames;
    }

    /**
     * Applies a preset by switching toggles on or off. Simple and Regular use fixed name lists,
     * and Pro takes the name of every toggle; Custom or any other type leaves the list null and
     * returns without changes. All toggles not in the list are switched off, so for example Simple
     * turns payee, description and memo off.
     */
    public void activateCustomFormsTemplate(int type) {
        ArrayList<String> onOptionsArray = null;
        if (type == CustomFormsTemplatesEnum.CustomFormsTemplatesSimple) {
            onOptionsArray = simpleTemplateOptionsNames();
        } else if (type == CustomFormsTemplatesEnum.CustomFormsTemplatesRegular) {
            onOptionsArray = regularTemplateOptionsNames();
        } else if (type == CustomFormsTemplatesEnum.CustomFormsTemplatesPro) {
            onOptionsArray = new ArrayList<String>();

            final List<CustomFormsOption> options = sortedCustomFormOptionsRecursive(true);

            for (CustomFormsOption option : options) {
                if (option.getCellType() == 1)
                    onOptionsArray.add(option.getOptionName());
            }
        }

        if (onOptionsArray == null || onOptionsArray.size() == 0)
            return;

        final List<CustomFormsOption> options = sortedCustomFormOptionsRecursive(true);
        // Walks backwards so removing non-toggle entries does not shift the indexes still to be
        // visited.
        for (int i = (options.size() - 1); i >= 0; i--) {
            if (options.get(i).getCellType() != 1)
                options.remove(i);
        }

        for (final CustomFormsOption option : options) {
            if (onOptionsArray.contains(option.getOptionName()))
                option.setValue("1");
            else
                option.setValue("0");

            ObdeTraManager.sharedManager().updateEntity(option);
        }

        // Saves once after all updates, then posts the settings-changed event so listeners read
        // the stored values.
        ObdeTraManager.sharedManager().saveData();

        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", this);
    }

    /**
     * Integer codes for transactionDescriptionDisplayMode; the Count value equals the number of
     * modes before it.
     */
    public static final class TransactionDescriptionDisplayModeEnum {

        public static final int TransactionDescriptionDisplayModeDescription = 0;
        public static final int TransactionDescriptionDisplayModePayee = 1;
        public static final int TransactionDescriptionDisplayModeCount = 2;
    }

    /**
     * Integer codes for the two budget transaction panel modes; Empty is the default for both
     * fields.
     */
    public static final class BudgetBallancePanelModeEnum {

        public static final int BudgetBallancePanelModeEmpty = 0;
        public static final int BudgetBallancePanelModeUsed = 1;
        public static final int BudgetBallancePanelModeRemaining = 2;
        public static final int BudgetBallancePanelModeDaysLeft = 3;
        public static final int BudgetBallancePanelModeDailyAllowance = 4;
        public static final int BudgetBallancePanelModeBudgeted = 5;
    }

    /**
     * Integer codes for the investment and forex panel modes; the forex fields default to Total
     * and PercentsChangeToday.
     */
    public static final class InvestmentAccountPanelModeEnum {

        public static final int InvestmentAccountPanelModeEmpty = 0;
        public static final int InvestmentAccountPanelModeTotal = 1;
        public static final int InvestmentAccountPanelModeCash = 2;
        public static final int InvestmentAccountPanelModePortfolio = 3;
        public static final int InvestmentAccountPanelModePercentsChangeToday = 4;

    }

    /**
     * Preset codes returned by getActiveCustomFormsTemplate and accepted by
     * activateCustomFormsTemplate; only Simple, Regular and Pro change anything when activated.
     */
    public static final class CustomFormsTemplatesEnum {

        public static final int CustomFormsTemplatesSimple = 0;
        public static final int CustomFormsTemplatesRegular = 1;
        public static final int CustomFormsTemplatesPro = 2;
        public static final int CustomFormsTemplatesCustom = 3;
        public static final int CustomFormsTemplatesCount = 4;
    }
}
