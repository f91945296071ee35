package com.obdetra.androidphone.CreateEdit.Transactions.General.Regular;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.TransactionLayout.CustomFormsTemplatesSettingsFragment;
import com.obdetra.androidphone.AppSettings.TransactionLayout.FragmentPlaceholderActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.General.ScheduledTransactions.ScheduledTransactionsBaseVC;
import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CustomObjects.ChromeLikePull.ChromeLikeSwipeLayout;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomObjects.EditTextWithKbrdDismissTeller;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.ObservableHorizontalScrollView;
import com.obdetra.androidphone.CustomObjects.ObservableViewPager;
import com.obdetra.androidphone.CustomObjects.PullToSaveView;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.CustomUi.TransactionFields.Accounts.DialogButtonFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.DialogValuePickerField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.Tags.TransactionTagsField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAccountField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAmountField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionCategoryField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionChequeField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDateField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDescriptionField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionImagePickerField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionNotesField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionPayeeField;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.AuxFiles.TagsPredicate;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * One fragment that is also the listener for its own pager, its fields and its buttons, and an
 * observer of the shared manager's notifications. Subclasses change its behaviour through the
 * protected hooks that return fixed values here: isMandatoryToShow, isUsingAccountSection,
 * isUsingToAccountSection, isSupportedTransaction, showSymbolBox, allowNegativeTransactionAmount
 * and getNumberOfPages.
 */
public class TransactionsBaseVC extends Fragment implements ViewPager.OnPageChangeListener, ObservableHorizontalScrollView.OnScrollListener, DialogFieldView.DialogFieldListener, DialogFieldView.TransactionDataSelectorFieldListener, TransactionDescriptionField.TransactionDescriptionFieldListener, TransactionChequeField.TransactionDataSelectorFieldDelegate, TransactionNotesField.OnTransactionNotesFieldKeyboardStatusTeller,DialogButtonFieldView.OnDialogButtonFieldListener, NotificationObserver {
    
    /**
     * Content LinearLayouts of the two pages, each the first child of its page's ScrollView. Every
     * field the base class places goes into viewContentPage0.
     */
    protected LinearLayout viewContentPage0, viewContentPage1;

    /**
     * Form fields. initFields creates all of them with a null container. viewForCustomFormOption
     * creates one again only if it is still null, and the getters near the end read the values
     * back out of them.
     */
    protected TransactionDescriptionField  descriptionBox;
    protected TransactionPayeeField        payeeBox;
    protected TransactionAccountField      accountBox;
    /**
     * Investment symbol picker. Its titles are the sorted holding symbols of a single selected
     * investment account, and it is kept hidden for any other selection.
     */
    protected DialogValuePickerField       symbolBox;
    protected TransactionCategoryField     categoryBox;
    protected TransactionDateField         dateBox;
    protected TransactionAmountField       amountBox;
    protected TransactionNotesField        notesBox;
    protected TransactionChequeField       viewCheckbook;
    protected TransactionImagePickerField  attachBox;
    protected TransactionTagsField         tagBox;
    /**
     * Toggles the fields tagged as extended. Its label switches between a show-all text with a
     * down arrow and a hide text with an up arrow.
     */
    protected DialogButtonFieldView        showHideExtendedFieldsButton;
    /**
     * Opens the transaction layout settings screen. It is shown in place of the toggle button
     * while isConfigureFieldsButtonVisible is true.
     */
    protected DialogButtonFieldView        configureExtendedFieldsButton;


    protected boolean                      ignoreTimeSettings;
    /**
     * When true, the account field is placed even if its layout option is turned off, and it
     * counts as one more extended field. setTransactionBudget sets this when a budget watches more
     * than one account.
     */
    protected boolean                      ignoreAccountSetting;
    protected boolean                      isQuickExpenseTransaction;
    /**
     * Set by checkConfigureFieldButton from two preference keys and cleared by the layout
     * notifications. It decides which of the two extended buttons updateExtendedButtons shows.
     */
    protected boolean                      isConfigureFieldsButtonVisible;
    /**
     * Remembers whether the user last opened the extended fields, so updateExtendedButtons can
     * restore that state after a refresh.
     */
    protected boolean                      isExtendedFieldsVisible = false;

    /**
     * Copy of the date last passed to setTransactionDate or setExecuteDate. getTransactionDate
     * reads the date field itself, not this value.
     */
    protected Date                         transactionDate;
    /**
     * Read by dialogFieldDidChanged, which leaves forex currencies untouched while a transaction
     * is being duplicated.
     */
    protected Transaction                  transactionToDuplicate;
    protected Transaction                  transactionToConvert;

    protected ScheduledTransactionHandler  transactionHandlerToDuplicate;
    protected ScheduledTransactionHandler  scheduledTransactionToExecute;
    protected Account                      transactionAccount;
    /**
     * Budget the form was opened for. While it is set, validateFields requires a category, and
     * history autofill keeps only the categories this budget monitors.
     */
    protected Budget                       transactionBudget;

    /**
     * Set by setTransactionCurrencyName, which falls back to the user's default currency when it
     * is given null.
     */
    protected String                       transactionCurrencyName;
    protected String                       toCurrencyName;
    protected String                       fromCurrencyName;
    protected Double                       transactionConversionRate;

    /**
     * Per-account amounts. Nothing in the base class fills this list.
     */
    protected List<Double>                        transactionAccountsMoneyArray = new ArrayList<Double>();
    protected TransactionsBaseVCDelegate   delegate;
    protected ChromeLikeSwipeLayout        swipeLayout0, swipeLayout1;
    protected ScrollView                   scrollViewPage0, scrollViewPage1;

    /**
     * Adapter created in onCreateView. Its pages are the two swipe layouts returned by
     * getViewAtPage.
     */
    protected InnerPagerAdaper             adapter;
    /**
     * Per-category amounts copied from the edited, duplicated or executed item. The list is
     * cleared before each copy, so entries from an earlier source never remain.
     */
    protected ArrayList<Double>            transactionCategoriesMoneyArray = new ArrayList<Double>();

    /**
     * Pager holding the form pages. validateFields moves it back to page 0 when it finds an
     * invalid field there.
     */
    protected ObservableViewPager          scrollMultiplePageMainArea;

    /**
     * Callbacks into the hosting screen: edit state, the item being edited, the pull-to-save view,
     * the custom numeric keyboard manager, the suggestion container used by the text fields, and
     * the done button title.
     */
    public interface TransactionsBaseVCDelegate {
        public void          disableTabNavigation();
        Transaction          getTransactionToEdit();
        ScheduledTransactionHandler       getStTransactionToEdit();
        public PullToSaveView   getPullToSaveView();
        public CustomKeyboardManager   getCustomKeyboardManager();
        public boolean         isEditMode();
        public View             getViewMarginTop();
        public View             getContainerViewSuggestions();
        public void             updateDoneButtonTitle(boolean yesNo);
        public void             setIsEditMode(boolean isEditMode);

    }
    
    /**
     * Unregisters from the notifications added in setupNotificationObservers, so a destroyed view
     * no longer receives account or settings events.
     */
    public void onDestroyView() {
        Log.d("TRANSACTION_BASEVC", "Remove notification observers");
        
        ObdeTraManager.removeObserver(this);
        super.onDestroyView();
    }
    /**
     * Page adapter whose page count comes from getNumberOfPages. setForcedCount can override that
     * count.
     */
    public class InnerPagerAdaper extends PagerAdapter {
        /**
         * -1 means no override. Any value of 0 or more replaces the page count returned by
         * getCount.
         */
        private int  forcedCount = -1;
        @Override
        public int         getItemPosition(Object object) {
            // Returning POSITION_NONE tells ViewPager that every page is stale, so
            // notifyDataSetChanged rebuilds all pages through destroyItem and instantiateItem.
            return POSITION_NONE;
        }
        
        public int getForcedCount() {
            return forcedCount;
        }

        public void setForcedCount(int forcedCount) {
            this.forcedCount = forcedCount;
        }

        @Override
        public int getCount() {
           // The natural count is cached even when an override is returned, so
           // getCachedAdapterCount always reports what getNumberOfPages gave. Example: with 2
           // pages and forcedCount 1, the pager shows one page and the cache holds 2.
           int count = getNumberOfPages();
            cachedAdapterCount = count;
            
            if (forcedCount >= 0) {
                return forcedCount;
            }
            
            return count;
        }
        
        protected int getCachedAdapterCount() {
            return cachedAdapterCount;
        }
        
        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Each page object is the page view itself, so a reference comparison is enough.
            return view == ((View) obj);
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager saves no state of its own. The fields are filled
            // again from the bundle or the setters.
            return null;
        }

        protected  InnerPagerAdaper() {
            
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Position 0 gives the swipe layout that wraps viewContentPage0. Every other position
            // gives swipeLayout1.
            ViewGroup view = getViewAtPage(position);
            
            if (position == 0) {
                // Page 0's fields are laid out every time the page is instantiated. customizePage
                // adds only views that have no parent, so a repeat call does not duplicate them.
                customizePage((ViewGroup) viewContentPage0, position);
            }
            
            // The page view can still be attached from an earlier instantiation. Adding a child
            // that already has a parent throws, so the view is added only when it is detached.
            if (view.getParent() == null) {
                container.addView(view, 0);
            }
            
            return view;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

    }
    
    @Override
    public void onEndScroll(ObservableHorizontalScrollView scrollView) {
        
        
    }

    @Override
    public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
        
    }

    @Override
    public void onPageChanged(int page) {

    }

    /**
     * Last natural page count seen by getCount, taken before any forced override is applied.
     */
    private int     cachedAdapterCount = 0;

    @Override
    public boolean onBackPressedPreIme(EditTextWithKbrdDismissTeller teller) {
        return false;
    }

    /**
     * Runs when either page's pull gesture selects its done item. In the base class it only turns
     * pending tag text into a tag.
     */
    public void commitChanges() {
        convertTextToTag();
    }

    protected void computeCheckBookEnable() {

    }

    /**
     * Passes the same result to every field that has been created. The null checks skip fields
     * that were never built.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (accountBox != null)
            accountBox.onActivityResult_2(requestCode, resultCode, data);

        if (descriptionBox != null)
            descriptionBox.onActivityResult_2(requestCode, resultCode, data);
        if (amountBox != null)
            amountBox.onActivityResult_2(requestCode, resultCode, data);
        if (categoryBox != null)
            categoryBox.onActivityResult_2(requestCode, resultCode, data);
        if (viewCheckbook != null)
            viewCheckbook.onActivityResult_2(requestCode, resultCode, data);
        if (payeeBox != null)
            payeeBox.onActivityResult_2(requestCode, resultCode, data);
        if (attachBox != null)
            attachBox.onActivityResult_2(requestCode, resultCode, data);
        if (dateBox != null)
            dateBox.onActivityResult_2(requestCode,resultCode, data);
        if (showHideExtendedFieldsButton != null)
        showHideExtendedFieldsButton.onActivityResult_2(requestCode, resultCode, data);
        if (configureExtendedFieldsButton != null)
        configureExtendedFieldsButton.onActivityResult_2(requestCode, resultCode, data);

        if (tagBox != null)
            tagBox.onActivityResult_2(requestCode, resultCode, data);
    }

    /**
     * Builds the root view and two pages, creates the fields, attaches the pager adapter and
     * registers for notifications. The adapter's instantiateItem lays the fields into page 0
     * later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Root layout that holds the pager.
        View retV = inflater.inflate(com.brivivik.androidphone_free.R.layout.fragment_transactions_base, container, false);


        // Both pages are inflated from the same layout: a ChromeLikeSwipeLayout wrapping a
        // ScrollView whose first child is the content LinearLayout.
        View view0 = inflater.inflate(com.brivivik.androidphone_free.R.layout.component_transaction_creation_page, container, false);
        swipeLayout0 = (ChromeLikeSwipeLayout) view0.findViewById(com.brivivik.androidphone_free.R.id.swipeLayout);

        // Pulling page 0 shows the done icon, and selecting it calls commitChanges. Only page 0
        // caps the pull height, at 90 dp converted to pixels for this screen.
        ChromeLikeSwipeLayout.makeConfig()
                .addIcon(com.brivivik.androidphone_free.R.drawable.navbar_done_button)
                .backgroundColor(11206451)
                .setMaxHeight((int) GraphicsHelper.pxFromDp(getActivity(), 90))
                .circleColor(getResources().getColor(com.brivivik.androidphone_free.R.color.orange_separator))
                .listenItemSelected(new ChromeLikeSwipeLayout.IOnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index) {
                        commitChanges();
                    }
                })
                .setTo(swipeLayout0);

        scrollViewPage0 = (ScrollView) view0.findViewById(android.support.design.R.id.scrollView);
        // The content layout is taken as the scroll view's first child, so the page layout must
        // keep it in that position.
        viewContentPage0 = (LinearLayout) scrollViewPage0.getChildAt(0);


        View view1 = inflater.inflate(com.brivivik.androidphone_free.R.layout.component_transaction_creation_page, container, false);
        swipeLayout1 = (ChromeLikeSwipeLayout) view1.findViewById(com.brivivik.androidphone_free.R.id.swipeLayout);

        ChromeLikeSwipeLayout.makeConfig()
                .addIcon(com.brivivik.androidphone_free.R.drawable.navbar_done_button)
                .backgroundColor(11206451)
                .circleColor(getResources().getColor(com.brivivik.androidphone_free.R.color.orange_separator))
                .listenItemSelected(new ChromeLikeSwipeLayout.IOnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index) {
                        commitChanges();
                    }
                })
                .setTo(swipeLayout1);

        scrollViewPage1 = (ScrollView) view1.findViewById(android.support.design.R.id.scrollView);
        viewContentPage1 = (LinearLayout) scrollViewPage1.getChildAt(0);


        // The fields must exist before the adapter is attached, because instantiateItem adds them
        // to page 0.
        initFields();

        // Reads the preferences before any page is built, so customizePage knows whether to place
        // the configure button.
        checkConfigureFieldButton();

        scrollMultiplePageMainArea = ((ObservableViewPager) retV.findViewById(com.brivivik.androidphone_free.R.id.scrollMultiplePageMainArea));
        // A new adapter per view creation. Its getCount calls getNumberOfPages, so subclasses set
        // the page count.
        adapter = new InnerPagerAdaper();
        scrollMultiplePageMainArea.setAdapter(adapter);

        scrollMultiplePageMainArea.setOnPageChangeListener(this);

        setupNotificationObservers();

        return retV;
    }
    
    /**
     * Returns the view to place for one layout option, or null when nothing should be placed. A
     * disabled option still returns a view in three cases: the cheque field; the account field
     * while ignoreAccountSetting is true; the category field when the budget monitors more than
     * one category. An enabled option creates its field if it is missing and then sets the field's
     * listeners and settings again.
     */
    protected View viewForCustomFormOption(CustomFormsOption option, ViewGroup container) {
        View retV = null;
        String optionName = option.getOptionName();
        boolean booleanValue = option.getBooleanValue();

        if (booleanValue == false) {
            if (optionName.equals("useCheckNumber")) {
                // Created here only if initFields has not already built it. The existing cheque
                // field keeps its state.
                if (viewCheckbook == null) {
                    viewCheckbook = new TransactionChequeField(getActivity(), container);
                }
                viewCheckbook.setTransactionDataSelectorFieldDelegate(this);
                retV = viewCheckbook;
                
            } else if (optionName.equals("useAccountInForm") && ignoreAccountSetting == true) {
                retV = accountBox;
                
            } else if (transactionBudget != null && transactionBudget.categoriesToMonitor() != null
                    && transactionBudget.categoriesToMonitor().size() > 1 && optionName.equals("useCategoryInForm")) {
                retV = categoryBox;
                
            }
        }
        else
        {
            if (optionName.equals("useAccountInForm")) {
                if (accountBox == null) {
                    accountBox = new TransactionAccountField(getActivity(), container);
                }

                // The account field allows several accounts at once and uses a single section.
                accountBox.setAllowMultipleSelection(true);
                accountBox.setDialogFieldListener(this);
                accountBox.setNeedsTwoSections(false);
                retV = accountBox;
                
            } else if (optionName.equals("useCategoryInForm")) {
                if (categoryBox == null) {
                    categoryBox = new TransactionCategoryField(getActivity(), container);
                }
                categoryBox.setDialogFieldListener(this);
                retV = categoryBox;
                
            } else if (optionName.equals("usePayeeInForm")) {
                if (payeeBox == null) {
                    payeeBox = new TransactionPayeeField(getActivity(), container);
                }
                payeeBox.setDialogFieldListener(this);
                payeeBox.setTransactionDataSelectorFieldListener(this);
                retV = payeeBox;
                
            } else if (optionName.equals("dateAndTime")) {
                if (dateBox == null) {
                    dateBox = new TransactionDateField(getActivity(), container);
                }
                dateBox.setDialogFieldListener(this);

                // When the amount field reports a single currency, the receive part of the date
                // field is hidden. amountBox must already exist when this option is handled.
                if (amountBox.isCurrencySame()) {
                    dateBox.setShowReceivePart(false);
                }

                // Sub-option 0 controls the date part and sub-option 1 the time part. A missing
                // sub-option leaves its part shown.
                List<CustomFormsOption> arraySubOptions = ObdeTraManager.sharedManager()
                        .getUser().getAppSettings().useDateOption()
                        .suboptions();
                boolean     optionShowDate = true;
                boolean     optionShowTime = true;


                if (arraySubOptions.size() > 0) {
                    optionShowDate = arraySubOptions.get(0).getBooleanValue();
                }
                if (arraySubOptions.size() > 1) {
                    optionShowTime = arraySubOptions.get(1).getBooleanValue();
                }

                dateBox.setShowDate(optionShowDate);
                dateBox.setShowTime(optionShowTime);

                // With the time hidden, a transaction that has no date yet gets today's date at
                // 12:00, so the hidden time holds a fixed value. Example: a form opened at 23:40
                // gets 12:00 of that same day. A date that is already set is kept.
                if (optionShowTime == false) {

                    Calendar    localCal = Calendar.getInstance();
                    Date        now = localCal.getTime();
                    now = DateHelper.timelessDateFromDate(now);

                    localCal = Calendar.getInstance();
                    localCal.setTime(now);
                    localCal.set(Calendar.HOUR_OF_DAY, 12);

                    if (dateBox.getTransactionDate() == null) {
                        dateBox.setTransactionDate(localCal.getTime());
                    }

                }
                
                // Both parts hidden and the option not mandatory: the field is hidden, retV stays
                // null, and addOptions places nothing for this option.
                if (dateBox.getShowDate() == false && dateBox.getShowTime() == false
                        && isMandatoryToShow(option) == false) {
                    dateBox.setVisibility(View.GONE);
                    
                } else {
                    retV = dateBox;
                }
                
            } else if (optionName.equals("useDescriptionInForm")) {
                
                if (descriptionBox == null) {
                    descriptionBox = new TransactionDescriptionField(getActivity(), container);
                }

                descriptionBox.setDialogFieldListener(this);
                descriptionBox.setTransactionDataSelectorFieldListener(this);
                descriptionBox.setTransactionDescriptionFieldListener(this);

                if (delegate != null)
                {
                    descriptionBox.setCustomKeyboardManager(delegate.getCustomKeyboardManager());
                    descriptionBox.setScrollviewHistorySuggestions(delegate.getContainerViewSuggestions());
                }

                // The scheduled-transaction subclass hides the description field's extra button.
                if (this instanceof ScheduledTransactionsBaseVC)
                {
                    descriptionBox.setDescriptionButtonHidden(true);
                }
                
                retV = descriptionBox;
                
            } else if (optionName.equals("amount")) {
                if (amountBox == null) {
                    amountBox = new TransactionAmountField(getActivity(), container);
                }

                // The user's currency-in-form setting decides whether the amount field offers a
                // currency choice.
                final CustomFormsOption useCurrencyOption = ObdeTraManager.sharedManager()
                        .getUser().getAppSettings().useCurrencyInFormOption();
                amountBox.setIsCurrencyEnabled(useCurrencyOption.getBooleanValue());

                amountBox.setDialogFieldListener(this);

                // setupField runs after the currency flag is set and before the negative-amount
                // rule is applied.
                amountBox.setupField();

                amountBox.setAllowsNegative(allowNegativeTransactionAmount());
                
                retV = amountBox;
                
            } else if (optionName.equals("useAttachInForm")) {
                if (attachBox == null) {
                    attachBox = new TransactionImagePickerField(getActivity(), container);
                }
                attachBox.setDialogFieldListener(this);
                retV = attachBox;
                
            } else if (optionName.equals("useMemo")) {
                if (notesBox == null) {
                    notesBox = new TransactionNotesField(getActivity(), container);
                }

                // The memo's line count comes from the user's memo size setting.
                final CustomFormsOption memoSizeOption = ObdeTraManager.sharedManager()
                        .getUser().getAppSettings().memoSizeOption();
                notesBox.setLinesCount(memoSizeOption.getIntValue());

                notesBox.setOnTransactionNotesFieldKeyboardStatusTeller(this);
                
                retV = notesBox;
                
            } else if (optionName.equals("tags")) {
                if (tagBox == null) {
                    tagBox = new TransactionTagsField(getActivity(), container);
                }
                // The tags field gets keyboard, suggestion and separator settings only when a
                // delegate is set.
                if (delegate != null) {
                    tagBox.setCustomKeyboardManager(delegate.getCustomKeyboardManager());
                    tagBox.setScrollviewHistorySuggestions(delegate.getContainerViewSuggestions());
                    tagBox.setTagsSeparator(ObdeTraManager.sharedManager()
                            .getUser().getAppSettings().tagsSeparator());
                }

                retV = tagBox;
            }
        }

        return retV;
    }

    /**
     * Adds the views for a list of options in order. Views and options are matched by index, and
     * null views or views that already have a parent are skipped, so a second call on the same
     * page adds only what is missing. Each added view is tagged with its option's page value,
     * which show and hide read as Integer 1 for extended.
     */
    protected void addOptions(ViewGroup container, ArrayList<CustomFormsOption> options) {
        List<View> views = viewsForOptions(container, options);

        for (int i = 0; i < views.size(); i++) {

            View view = views.get(i);
            CustomFormsOption option = null;

            if (i < options.size()) {
                option = options.get(i);
            }
            
            if (view != null && view.getParent() == null) {
                container.addView(view);

                if (option != null) { 
                    view.setTag(option.getPage()); 
                }
            }
        }
    }
    
    /**
     * Inserts the account field into page 0 at the slot its layout option would hold, counting
     * only the enabled options before it. Example: basic options [amount on, description off,
     * account, date on] give index 1, so the account goes right after the amount field. An account
     * option found in neither list leaves both counting loops empty, and the field goes after all
     * enabled basic options.
     */
    protected void addAccountBoxToViews() {
        CustomFormsOption useAccountOption = ObdeTraManager.sharedManager()
                .getUser().getAppSettings().useAccountOption();

        ArrayList<CustomFormsOption> basicFieldsOptions = fieldsForCustomFormSectionType(0);
        int indexOfAccountBasic = basicFieldsOptions.indexOf(useAccountOption);
        int index = 0;

        for (int i = 0; i < indexOfAccountBasic; i++) {
            if (basicFieldsOptions.get(i).getBooleanValue())
                ++index;
        }

        ViewGroup container = viewContentPage0;
        accountBox.setTag(0);

        // The account option is in the basic section. It is inserted into the page only if that
        // index is within range; otherwise it is not added at all.
        if (indexOfAccountBasic != -1) {
            // An index beyond the current child count would throw, so an out-of-range slot means
            // the field is simply not added.
            if (index <= container.getChildCount()) {
                container.addView(accountBox, index);
            }

            return;
        }

        ArrayList<CustomFormsOption> extFieldsOptions = fieldsForCustomFormSectionType(1);
        int indexOfAccountExt = extFieldsOptions.indexOf(useAccountOption);
        // For an extended account, the slot follows all enabled basic options plus the enabled
        // extended options before it. The show/hide button takes that slot and the account the
        // next one. Example: 3 enabled basic options and 1 enabled extended option ahead of the
        // account give index 4 for the button and 5 for the account.
        index = 0;
        for (int i = 0; i < basicFieldsOptions.size(); i++) {
            if (basicFieldsOptions.get(i).getBooleanValue())
                ++index;
        }
        for (int i = 0; i < indexOfAccountExt; i++) {
            if (extFieldsOptions.get(i).getBooleanValue())
                ++index;
        }

        // Tag 1 marks the account field as extended, so the toggle shows and hides it with the
        // other extended fields.
        accountBox.setTag(1);
        int accountIndex = index + 1;
        if (accountIndex <= container.getChildCount()) {
            if (showHideExtendedFieldsButton.getParent() == null) {
                container.addView(showHideExtendedFieldsButton, index);
            }
            showHideExtendedFieldsButton.setVisibility(View.VISIBLE);
            container.addView(accountBox, accountIndex);
        }

        // Hiding the extended fields afterwards keeps the newly added account collapsed like the
        // rest of that section.
        hideExtendedFields();
    }

    /**
     * Selects one account, or clears the selection when given null. For a forex account it pins
     * both amount currencies to one value: the edited transaction's symbol when editing, otherwise
     * the account's currency. It then refreshes the symbol picker and asks the account field to
     * report its change to its listener.
     */
    public void setTransactionAccount(Account account) {
        transactionAccount = account;

        if (transactionAccount != null) {
            ArrayList<Account> retV = new ArrayList<Account>();
            retV.add(transactionAccount);
            accountBox.setSelectedAccounts(retV);

            if (account.isForexAccount()) {
                if (getTransactionToEdit() != null) {
                    amountBox.setIsCurrencyConvertionDeprecated(true);
                    amountBox.setFromCurrency(getTransactionToEdit().getSymbol());
                    amountBox.setToCurrency(amountBox.getFromCurrency());
                } else {
                    amountBox.setIsCurrencyConvertionDeprecated(true);
                    amountBox.setFromCurrency(account.getCurrencyName());
                    amountBox.setToCurrency(amountBox.getFromCurrency());
                }
            }

        } else {
            accountBox.setSelectedAccounts(null);
        }

        updateInvestmentSymbolField();
        accountBox.delegateNotifyFieldDidChanged();
        updateAccountsButtonTitle();
        updateInvestmentSymbolField();
    }

    /**
     * Limits the category and account choices to what the budget monitors, and turns off creating
     * categories from within the form. The budget must not be null.
     */
    public void setTransactionBudget(Budget budget) {
        this.transactionBudget = budget;

        ArrayList<Category> availableCategories = new ArrayList<Category>(budget.categoriesToMonitor());
        ArrayList<Account> availableAccounts = new ArrayList<Account>(budget.accountsToMonitor());

        categoryBox.setAvailableCategories(availableCategories);
        categoryBox.setAllowCreationOfCategoryOnTheGo(false);

        // A new transaction whose budget watches exactly one category gets that category selected.
        if (!isEditMode() && availableCategories.size() == 1) {
            categoryBox.setSelectedCategories(availableCategories);
        }

        accountBox.setAvailableAccounts(availableAccounts);

        // Several monitored accounts make the account field appear even when its option is off, so
        // the user can choose. One account or none is selected directly, and its currency becomes
        // the target currency.
        if (availableAccounts.size() > 1) {
            setIgnoreAccountSetting(true);
        } else {
            setIgnoreAccountSetting(false);

            accountBox.setSelectedAccounts(availableAccounts);

            if (!availableAccounts.isEmpty()) {

                amountBox.setToCurrency(availableAccounts.get(0).getCurrencyName());
            }
        }

        // The budget's tag filter is parsed from its stored string. A single tag name is filled
        // in; several names, or none, leave the tags field as it is.
        TagsPredicate tagsPredicateToFind = TagsPredicate.predicateWithTagNameBasedPredicateString(budget.getTagsPredicateToMonitor());

        if (tagsPredicateToFind != null) {

            ArrayList<String> tagsNamesFromPredicate = tagsPredicateToFind.getPredicateTagsNames();

            if (tagsNamesFromPredicate.size() == 1) {
                tagBox.setTagsNames(tagsNamesFromPredicate);
            }
        }
    }

    public void setTransactionFromBudget(Budget budget) {

    }

    
    /**
     * Sets the date field and keeps a copy in transactionDate.
     */
    public void setExecuteDate(Date date) {
        dateBox.setTransactionDate(date);
        
        transactionDate = date;
    }

    public void setTransactionToConvert(Transaction trToConv) {

    }

    /**
     * Copies a scheduled item into the form so it can be carried out now. Its account becomes the
     * selected account, and that account's currency becomes the target currency.
     */
    public void setScheduledTransactionToExecute(ScheduledTransactionHandler scheduledHandler) {
        scheduledTransactionToExecute = scheduledHandler;
        setTransactionAccount(scheduledHandler.getAccount());
        toCurrencyName = scheduledHandler.getAccount().getCurrencyName();
        descriptionBox.setTransactionDescription(scheduledHandler.getDesc());
        notesBox.setNotes(scheduledHandler.getNotes());

        if (scheduledHandler.getPayee() != null) {
            payeeBox.setPayee(scheduledHandler.getPayee().getName());
        }

        tagBox.setTagsNames(scheduledHandler.tagsNames());

        // An amount within 1e-5 of zero counts as unset and leaves the amount field alone.
        // Withdraw handlers are negated, deposits are kept as they are, and any other type is made
        // positive. Example: a withdraw handler holding -25.0 gives 25.0, another type holding
        // -25.0 also gives 25.0, and a deposit holding -25.0 stays -25.0.
        if (Math.abs(scheduledHandler.getAmount()) > 1e-5) {
            if (scheduledHandler.getTransactionHandlerType().equals("ScheduledWithdrawTransactionHandler")) {
                amountBox.setFromAmount(-scheduledHandler.getAmount());
            } else if (scheduledHandler.getTransactionHandlerType().equals("ScheduledDepositTransactionHandler")) {
                amountBox.setFromAmount(scheduledHandler.getAmount());
            } else {
                amountBox.setFromAmount(Math.abs(scheduledHandler.getAmount()));
            }
        }

        amountBox.setFromCurrency(scheduledHandler.getCurrencyName());

        if (getTransactionAccount() != null) {
            amountBox.setToCurrency(((Account) getTransactionAccount()).getCurrencyName());
        }

        categoryBox.setSelectedCategories(new ArrayList<Category>(scheduledHandler.categoriesArray()));

        transactionCategoriesMoneyArray.clear();
        transactionCategoriesMoneyArray.addAll(scheduledHandler.categoriesMoneyArray());

        // A one-off item uses its execute date. A repeating item uses its first date still waiting
        // to run.
        if (!scheduledHandler.getIsRepeatable()) {
            dateBox.setTransactionDate(scheduledHandler.getExecuteDate());
        } else {
            dateBox.setTransactionDate(scheduledHandler.firstWaitingExecuteDate());
        }
    }

    public void setTransactionHandlerToEdit(ScheduledTransactionHandler trHandlerToEdit) {

    }

    public void setTransactionHandlerToDuplicate(ScheduledTransactionHandler trHandlerToDup) {

    }

    public void setIgnoreAccountSetting(boolean _ignoreAccountSetting) {
        ObdeTraManager.sharedManager().getAccounts(ObdeTraManager.sharedManager().getUser()).size();
        getArguments();

        // Only the stored flag changes the form. viewForCustomFormOption and
        // countEnabledFieldsForCustomFormSectionType read it.
        ignoreAccountSetting = _ignoreAccountSetting;
    }

    /**
     * Loads an existing transaction into every field. It needs all fields and the delegate to
     * exist. The account is set first, so the currencies and the symbol picker are built for that
     * account before the other values arrive.
     */
    public void setTransactionToEdit(Transaction transactionToEdit) {
        Account account = transactionToEdit.getAccount();

        setTransactionAccount(account);

        ArrayList<Account> list = new ArrayList<Account>();
        list.add(account);
        accountBox.setSelectedAccounts(list);

        // The cheque number is filled only when the account keeps a checkbook register and the
        // transaction has a non-empty number.
        if (account != null && account.getEnableCheckbookRegister() && transactionToEdit.getCheckbookChartNumber() != null
                && !transactionToEdit.getCheckbookChartNumber().equals("")) {
            viewCheckbook.setCheckNumber(transactionToEdit.getCheckbookChartNumber());
        }

        descriptionBox.setTransactionDescription(transactionToEdit.getDesc());

        tagBox.setTagsNames(transactionToEdit.tagsNames());

        // The transaction's own symbol is selected by title, and -1, meaning none, when it has no
        // listed symbol. The picker list itself is filled by updateInvestmentSymbolField.
        symbolBox.setSelectedValue((transactionToEdit.getInvestmentSymbol() != null && symbolBox.getTitles() != null
                ? symbolBox.getTitles().indexOf(transactionToEdit.getInvestmentSymbol()) : -1));

        if (transactionToEdit.getNotes() != null) {
            notesBox.setNotes(transactionToEdit.getNotes());
        }

        if (transactionToEdit.getPayee() != null) {
            payeeBox.setPayee(transactionToEdit.getPayee().getName());
        }

        // The source amount takes its size from the original amount and its sign from the booked
        // amount. Example for a withdrawal with original 30 and booked -27: source = -30 × -1 = 30
        // and target = 27. For a deposit with booked 27: source = 30 × 1 = 30 and target = 27. Any
        // other type shows both amounts as positive values.
        if ((transactionToEdit.getTransactionType().equals("WithdrawTransaction")) || (transactionToEdit.getTransactionType().equals(
                "ScheduledWithdrawTransactionHandler"))) {
            amountBox.setFromAmount(-Math.abs(transactionToEdit.getOriginalAmount()) * (transactionToEdit.getAmount() >= 0 ? 1 : -1));
            amountBox.setToAmount(-transactionToEdit.getAmount());

        } else if ((transactionToEdit.getTransactionType().equals("DepositTransaction")) || (transactionToEdit.getTransactionType().equals(
                "ScheduledDepositTransactionHandler"))) {
            amountBox.setFromAmount(Math.abs(transactionToEdit.getOriginalAmount()) * (transactionToEdit.getAmount() >= 0 ? 1 : -1));
            amountBox.setToAmount(transactionToEdit.getAmount());

        } else {
            amountBox.setFromAmount(Math.abs(transactionToEdit.getOriginalAmount()));
            amountBox.setToAmount(Math.abs(transactionToEdit.getAmount()));
        }

        // The target currency is the account's, and the source is the currency first entered,
        // together with its original exchange rate, so a converted amount shows both sides.
        amountBox.setToCurrency(((Account) getTransactionAccount()).getCurrencyName());
        amountBox.setFromCurrency(transactionToEdit.getOriginalCurrency());
        amountBox.setIsCurrencyConvertionDeprecated(transactionToEdit.getAccount().isForexAccount());
        amountBox.setExchangeRate(transactionToEdit.getOriginalExchangeRate());
        dateBox.setTransactionDate(transactionToEdit.getDate());

        attachBox.setImagesArray(new ArrayList<Image>(transactionToEdit.images()));

        // The base class supports no transaction, so categories are selected here only when a
        // subclass's isSupportedTransaction returns true. The category amounts are copied either
        // way.
        if (isSupportedTransaction(transactionToEdit) == true) {
            categoryBox.setSelectedCategories(new ArrayList<Category>(transactionToEdit.categoriesArray()));
        }

        transactionCategoriesMoneyArray.clear();
        transactionCategoriesMoneyArray.addAll(transactionToEdit.categoriesMoneyArray());

        // An investment exchange transaction turns off tab navigation in the host.
        if (transactionToEdit.getTransactionType().equals("InvestmentExchangeTransaction")) {
           delegate.disableTabNavigation();
        }

    }

    /**
     * Fills the form from an existing transaction the same way setTransactionToEdit does, but it
     * stores the source in transactionToDuplicate and picks a new date.
     */
    public void setTransactionToDuplicate(Transaction transactionToDup) {
        transactionToDuplicate = transactionToDup;

        Account account = transactionToDup.getAccount();

        setTransactionAccount(account);

        ArrayList<Account> list = new ArrayList<Account>();
        list.add(account);

        accountBox.setSelectedAccounts(list);

        if (account != null && account.getEnableCheckbookRegister() && transactionToDuplicate.getCheckbookChartNumber() != null
                && !transactionToDuplicate.getCheckbookChartNumber().equals("")) {
            viewCheckbook.setCheckNumber(transactionToDuplicate.getCheckbookChartNumber());
        }

        descriptionBox.setTransactionDescription(transactionToDup.getDesc());

        tagBox.setTagsNames(transactionToDup.tagsNames());

        // Any non-empty symbol selects the picker's first entry, not the source transaction's own
        // symbol.
        if (transactionToDup.getInvestmentSymbol() != null && transactionToDup.getInvestmentSymbol().isEmpty() == false) {
            symbolBox.setSelectedValue(0);
        }

        if (transactionToDup.getNotes() != null) {
            notesBox.setNotes(transactionToDup.getNotes());
        }

        if (transactionToDup.getPayee() != null) {
            payeeBox.setPayee(transactionToDup.getPayee().getName());
        }

        // Only the plain withdraw and deposit type names are matched here. Every other type gets
        // positive amounts on both sides.
        if ((transactionToDup.getTransactionType().equals("WithdrawTransaction"))) {
            amountBox.setFromAmount(-Math.abs(transactionToDup.getOriginalAmount()) * (transactionToDup.getAmount() >= 0 ? 1 : -1));
            amountBox.setToAmount(-transactionToDup.getAmount());

        } else if ((transactionToDup.getTransactionType().equals("DepositTransaction"))) {
            amountBox.setFromAmount(Math.abs(transactionToDup.getOriginalAmount()) * (transactionToDup.getAmount() >= 0 ? 1 : -1));
            amountBox.setToAmount(transactionToDup.getAmount());

        } else {
            amountBox.setFromAmount(Math.abs(transactionToDup.getOriginalAmount()));
            amountBox.setToAmount(Math.abs(transactionToDup.getAmount()));
        }

        amountBox.setExchangeRate(transactionToDup.getOriginalExchangeRate());
        amountBox.setToCurrency(account.getCurrencyName());
        amountBox.setFromCurrency(transactionToDup.getOriginalCurrency());

        amountBox.setExchangeRate(transactionToDup.getOriginalExchangeRate());

        // Date rule: if the account's latest transaction is less than 14 days old, the copy is
        // dated today; otherwise it keeps the source's date. Example: latest entry 3 days ago
        // gives today, 20 days ago gives the source's own date.
        Date transactionsMaxDate = null;

        if (transactionToDup.getAccount() != null) {
            transactionsMaxDate = account.transactionsHistoryMaxDate();
        }

        int daysBetweenFromDate = DateHelper.daysBetweenFromDate(transactionsMaxDate, new Date());

        if (daysBetweenFromDate < 14) {
            dateBox.setTransactionDate(new Date());
        } else {
            dateBox.setTransactionDate(transactionToDup.getDate());
        }

        attachBox.setImagesArray(new ArrayList<Image>(transactionToDup.images()));

        categoryBox.setSelectedCategories(new ArrayList<Category>(transactionToDup.categoriesArray()));

        transactionCategoriesMoneyArray.clear();
        transactionCategoriesMoneyArray.addAll(transactionToDup.categoriesMoneyArray());

    }

    public void setIsQuickExpenseTransaction(boolean isQuickExpenseTrans) {
        isQuickExpenseTransaction = isQuickExpenseTrans;
    }

    public void setInvestmentHoldingToBuyOrSell(InvestmentHolding holding) {

    }

    public void setTransactionDate(Date date) {
        dateBox.setTransactionDate(date);

        transactionDate = date;
    }

    /**
     * A null name means the user's default currency.
     */
    public void setTransactionCurrencyName(String currencyName) {
        if (currencyName == null) {
            currencyName = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
        }

        transactionCurrencyName = currencyName;
    }


    public void setTransactionExecuteDate(Date dateToSet)
    {
        dateBox.setTransactionDate(dateToSet);
    }

    public void setTransactionsBaseVCDelegate(TransactionsBaseVCDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Works on the first call only, as recorded in a preference flag. It marks the help as shown,
     * puts the message and button string ids into the result extras, and finishes the activity.
     * Later calls do nothing.
     */
    public void showPendingTransactionHelpOnceInWindow(){

        SharedPreferences params = getActivity().getSharedPreferences("MW_PREFFS", getActivity().MODE_PRIVATE);
        boolean showPendingTransactionHelpOnce = params.getBoolean("showPendingTransactionHelpOnce", false);

        if (showPendingTransactionHelpOnce == false){
            SharedPreferences.Editor editor = params.edit();
            editor.putBoolean("showPendingTransactionHelpOnce", true);
            editor.apply();

            Intent intent = new Intent();
            intent.putExtra("dialog_message", R.string.LBL_AUTOCLEAR_CASH);
            intent.putExtra("dialog_negative", R.string.BTN_DISMISS);

            getActivity().setResult(Activity.RESULT_OK, intent);
            dismiss();
        }
    }

    /**
     * Finishes the whole host activity, not just this fragment.
     */
    public void dismiss() {
        getActivity().finish();
    }

    /**
     * Applies the fragment arguments in a fixed order: investment holding, account, then the
     * source item. It ends by refreshing the extended buttons for the final state.
     */
    public void setupDataFromBundle() {

        Bundle bundle = getArguments();
        if (bundle != null) {

            if (bundle.containsKey("EXTRA_INVESTMENT_HOLDING")) {
                setInvestmentHoldingToBuyOrSell((InvestmentHolding) bundle.getSerializable("EXTRA_INVESTMENT_HOLDING"));
            }

            if (bundle.containsKey("EXTRA_ACCOUNT")) {
                setTransactionAccount((Account) bundle.getSerializable("EXTRA_ACCOUNT"));
            }

            // Both account keys can be present. The id lookup runs second, so its account wins.
            if (bundle.containsKey("EXTRA_ACCOUNT_ID")) {
                Account acc = ObdeTraManager.sharedManager().getAccountById(bundle.getLong("EXTRA_ACCOUNT_ID"));
                setTransactionAccount(acc);
            }

            // Non-scheduled forms take at most one of edit, duplicate or refund, and then at most
            // one of the budget, budget id, from-budget and scheduled-execution keys.
            if (bundle.getBoolean("EXTRA_IS_SCHEDULED", false) == false) {
                if (bundle.containsKey("EXTRA_TRANSACTION_TO_EDIT")) {
                    setTransactionToEdit((Transaction) bundle.getSerializable("EXTRA_TRANSACTION_TO_EDIT"));

                } else if (bundle.containsKey("EXTRA_TRANSACTION_TO_DUPLICATE")) {
                    setTransactionToDuplicate((Transaction) bundle.getSerializable("EXTRA_TRANSACTION_TO_DUPLICATE"));

                } else if (bundle.containsKey("EXTRA_WITHDRAW_TRANSACTION_TO_REFUND")) {
                    setWithdrawTransactionToRefund((Transaction) bundle.getSerializable("EXTRA_WITHDRAW_TRANSACTION_TO_REFUND"));
                }

                // A scheduled item is executed only when no budget key is present, because these
                // keys form one else-if chain.
                if (bundle.containsKey("EXTRA_TRANSACTION_BUDGET")) {
                    setTransactionBudget((Budget) bundle.getSerializable("EXTRA_TRANSACTION_BUDGET"));

                    // For the transfer type, the same budget is also passed to
                    // setTransactionFromBudget.
                    if (bundle.getInt("EXTRA_TRANSACTION_TYPE") == TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerTransfer) {
                        setTransactionFromBudget((Budget) bundle.getSerializable("EXTRA_TRANSACTION_BUDGET"));
                    }
                } else if (bundle.containsKey("EXTRA_TRANSACTION_BUDGET_ID")) {
                    Budget budget = ObdeTraManager.sharedManager().getBudgetById(bundle.getLong("EXTRA_TRANSACTION_BUDGET_ID"));
                    setTransactionBudget(budget);

                } else if (bundle.containsKey("EXTRA_TRANSACTION_FROM_BUDGET")) {
                    setTransactionFromBudget((Budget) bundle.getSerializable("EXTRA_TRANSACTION_FROM_BUDGET"));

                } else if (bundle.containsKey("EXTRA_SCHEDULED_TRANSACTION_TO_EXECUTE")) {
                    setScheduledTransactionToExecute((ScheduledTransactionHandler) bundle.getSerializable("EXTRA_SCHEDULED_TRANSACTION_TO_EXECUTE"));
                }
            } else {
                // Scheduled forms read the same edit and duplicate keys as scheduled handlers
                // instead of transactions.
                if (bundle.containsKey("EXTRA_TRANSACTION_TO_EDIT")) {
                    setTransactionHandlerToEdit((ScheduledTransactionHandler) bundle.getSerializable("EXTRA_TRANSACTION_TO_EDIT"));

                } else if (bundle.containsKey("EXTRA_TRANSACTION_TO_DUPLICATE")) {
                    setTransactionHandlerToDuplicate((ScheduledTransactionHandler) bundle.getSerializable("EXTRA_TRANSACTION_TO_DUPLICATE"));
                }
            }

            // Runs after the budget is applied, so an explicit key overrides the value
            // setTransactionBudget chose.
            if (bundle.containsKey("EXTRA_IGNORE_ACCOUNT_SETTING")) {
                setIgnoreAccountSetting(bundle.getBoolean("EXTRA_IGNORE_ACCOUNT_SETTING", false));
            }

            if (bundle.containsKey("EXTRA_IS_QUICK")) {
                setIsQuickExpenseTransaction(bundle.getBoolean("EXTRA_IS_QUICK", false));
            }

            if (bundle.containsKey("EXTRA_TRANSACTION_TO_EXECUTE_DATE"))
            {
                setExecuteDate(new Date(bundle.getLong("EXTRA_TRANSACTION_TO_EXECUTE_DATE")));
            }

            if (bundle.containsKey(ScheduledTransactionsBaseVC.EXTRA_TRANSACTION_TO_CONVERT)) {
                setTransactionToConvert((Transaction) bundle.getSerializable(ScheduledTransactionsBaseVC.EXTRA_TRANSACTION_TO_CONVERT));
            }
        }

        // Runs last, so the extended-field count sees the final account and ignore-account state.
        updateExtendedButtons();
    }

    /**
     * Returns a new list copied from the settings: type 0 gives the basic options, type 1 the
     * extended ones, and any other value an empty list.
     */
    protected ArrayList<CustomFormsOption> fieldsForCustomFormSectionType(int type) {
        ArrayList<CustomFormsOption> retV = new ArrayList<CustomFormsOption>();


        AppSettings appSettings = ObdeTraManager.sharedManager()
                .getUser().getAppSettings();

        if (type == 0) {
            retV.addAll(appSettings.basicFieldsOptionsArray());
        } else if (type == 1) {
            retV.addAll(appSettings.extendedFieldsOptions());
        }

        return retV;
    }

    /**
     * Creates every field with a null container and wires it to this fragment. Keyboard and
     * suggestion hookups happen only if the delegate is already set at this point.
     */
    protected void initFields() {
        amountBox = new TransactionAmountField(getActivity(), null);
        amountBox.setDialogFieldListener(this);
        amountBox.setAllowsNegative(allowNegativeTransactionAmount());

        // The custom keyboard is told the amount field accepts a decimal point, and it is kept
        // from showing on its own until activateEmptyField releases it.
        if (delegate != null && delegate.getCustomKeyboardManager() != null) {
            amountBox.setCustomKeyboardManager(delegate.getCustomKeyboardManager());
            amountBox.setScrollviewHistorySuggestions(delegate.getContainerViewSuggestions());
            amountBox.setAllowsNegative(allowNegativeTransactionAmount());
            delegate.getCustomKeyboardManager().updateEditTextHasDot(amountBox.getFromField(), true);
            delegate.getCustomKeyboardManager().setForceNotShowKeyboard(true);
        }

        accountBox = new TransactionAccountField(getActivity(), null);
        accountBox.setAllowMultipleSelection(true);
        accountBox.setDialogFieldListener(this);

        descriptionBox = new TransactionDescriptionField(getActivity(), null);
        descriptionBox.setCustomFormAutoCapitalizeTextType(ObdeTraManager.sharedManager()
                .getUser().getAppSettings().descriptionCapitalizationType());
        descriptionBox.setDialogFieldListener(this);
        descriptionBox.setTransactionDataSelectorFieldListener(this);
        descriptionBox.setTransactionDescriptionFieldListener(this);

        if (delegate != null && delegate.getCustomKeyboardManager() != null) {
            descriptionBox.setCustomKeyboardManager(delegate.getCustomKeyboardManager());
            descriptionBox.setScrollviewHistorySuggestions(delegate.getContainerViewSuggestions());
        }

        payeeBox = new TransactionPayeeField(getActivity(), null);
        payeeBox.setDialogFieldListener(this);
        payeeBox.setTransactionDataSelectorFieldListener(this);

        if (delegate != null && delegate.getCustomKeyboardManager() != null) {
            payeeBox.setCustomKeyboardManager(delegate.getCustomKeyboardManager());
            payeeBox.setScrollviewHistorySuggestions(delegate.getContainerViewSuggestions());
        }

        categoryBox = new TransactionCategoryField(getActivity(), null);
        categoryBox.setDialogFieldListener(this);
        // The category field starts with expense categories and allows new categories to be
        // created; setTransactionBudget turns creation off.
        categoryBox.setCategoryMask(Category.CategoryTypeEnum.CategoryTypeExpenses);
        categoryBox.setAllowCreationOfCategoryOnTheGo(true);

        attachBox = new TransactionImagePickerField(getActivity(), null);
        attachBox.setDialogFieldListener(this);

        notesBox = new TransactionNotesField(getActivity(), null);
        notesBox.setDialogFieldListener(this);

        dateBox = new TransactionDateField(getActivity(), null);
        dateBox.setDialogFieldListener(this);

        viewCheckbook = new TransactionChequeField(getActivity(), null);
        viewCheckbook.setTransactionDataSelectorFieldDelegate(this);

        tagBox = new TransactionTagsField(getActivity(), null);
        tagBox.setDialogFieldListener(this);
        tagBox.setTagsSeparator(ObdeTraManager.sharedManager()
                .getUser().getAppSettings().tagsSeparator());

        if (delegate != null && delegate.getCustomKeyboardManager() != null) {
            tagBox.setCustomKeyboardManager(delegate.getCustomKeyboardManager());
            tagBox.setScrollviewHistorySuggestions(delegate.getContainerViewSuggestions());
        }

        symbolBox = new DialogValuePickerField(getActivity(), null);
        symbolBox.setDialogFieldListener(this);
        symbolBox.getTitleLabel().setText(R.string.LBL_SYMBOL);

        showHideExtendedFieldsButton = new DialogButtonFieldView(getActivity(), null);
        showHideExtendedFieldsButton.setOnDialogButtonFieldListener(this);
        // The label is the show-all text followed by a down arrow. showExtendedFields and
        // hideExtendedFields switch it later.
        showHideExtendedFieldsButton.getTitleLabel().setText(
                String.format("%s %s", getResources().getString(R.string.MENU_TITLE_SHOW_ALL), "\u2193"));

        configureExtendedFieldsButton = new DialogButtonFieldView(getActivity(), null);
        configureExtendedFieldsButton.setOnDialogButtonFieldListener(this);

        configureExtendedFieldsButton.getTitleLabel().setText(com.obdetra.libmoneywiz.R.string.LBL_CONFIGURE_TRANSACTION_LAYOUT);


    }

    /**
     * Returns the first selected entry, which can be an Account or a Budget. Returns null when
     * nothing is selected or the account field does not exist, so callers cast only after an
     * instanceof check.
     */
    public Object getTransactionAccount() {
        if (accountBox != null)
        {
            ArrayList<?> retV = accountBox.getSelectedAccounts();
            return (retV != null && retV.size() > 0 ? retV.get(0) : null);
        }
        else
        {
            return null;
        }
    }

    public TransactionAccountField getAccountBox() {
        return accountBox;
    }

    /**
     * Hook for subclasses: when it returns true, a date option with both parts hidden is still
     * placed. Always false here.
     */
    protected boolean isMandatoryToShow(CustomFormsOption option) {
        return false;
    }

    /**
     * Hook for subclasses: when it returns true, a deleted account is removed from the selected
     * accounts.
     */
    protected boolean isUsingAccountSection() {
        return true;
    }

    /**
     * Hook for subclasses: when it returns true, deleting an account also clears it from the
     * to-accounts, and the form closes once one account or fewer remain.
     */
    protected boolean isUsingToAccountSection() {
        return false;
    }

    /**
     * Only the presence of the keys counts, not their values. The configure button stays visible
     * until the layout has been changed or its help alert has been shown.
     */
    protected void checkConfigureFieldButton() {
        SharedPreferences params = getActivity().getSharedPreferences("MW_PREFFS", getActivity().MODE_PRIVATE);
        boolean hasChangedTransactionLayout = params.contains("HAS_CHANGED_TRANSACTION_LAYOUT");
        boolean hasShownTransactionLayoutAlert = params.contains("HAS_SHOWN_TRANSACTION_LAYOUT_HELP_ALERT");

        isConfigureFieldsButtonVisible = !(hasChangedTransactionLayout || hasShownTransactionLayoutAlert);
    }

    /**
     * The result comes only from the cheque field's own check, and only when a single checkbook
     * account is selected; in every other case it is true.
     */
    protected boolean validateCheckbookNumberForAccount(Account account, final ArrayList<Account> advertisersAccounts) {
        StringBuilder retV = new StringBuilder();

        Object anTransactionAccount = getTransactionAccount();
        final Account trAcc = anTransactionAccount instanceof Account ? (Account) anTransactionAccount : null;

        boolean retValue = true;

        if (showCheckbook() && viewCheckbook != null) {
            retValue = viewCheckbook.isValid();
        }

        Log.logOnlineInfo("trans base",retV.toString());
        return retValue;
    }
    protected boolean checkOnlineAccs() {

        return false;
    }
    /**
     * Base classes support no transaction type, so setTransactionToEdit skips selecting categories
     * unless a subclass returns true.
     */
    protected boolean isSupportedTransaction(Transaction transaction) {
        return false;
    }

    protected boolean isSupportedTransaction(ScheduledTransactionHandler scheduledTransaction) {
        return false;
    }

    /**
     * Central change handler. Any change updates the done button title; an account change also
     * syncs the amount field's currencies, the conversion mode, the currency button, crypto
     * support, the extended buttons and the symbol picker.
     */
    public void dialogFieldDidChanged(DialogFieldView dialogField) {
        if (dialogField == accountBox) {

            if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 0) {
                String currency = null;

                if (accountBox.getSelectedAccounts().get(0) instanceof Account) {
                    currency = ((Account)accountBox.getSelectedAccounts().get(0)).getCurrencyName();

                } else if (accountBox.getSelectedAccounts().get(0) instanceof Budget) {
                    currency = ((Budget)accountBox.getSelectedAccounts().get(0)).getCurrencyName();
                }

                // With no forex account selected, both amount currencies follow the first
                // selection, whether it is an Account or a Budget.
                if (accountBox.isAnySelectedAccountForex() == false) {
                    amountBox.setFromCurrency(currency);
                    amountBox.setToCurrency(amountBox.getFromCurrency());
                } else if (getTransactionToEdit() == null && transactionToDuplicate == null) {
                    if (amountBox.getFromCurrency() == null || (amountBox.getFromCurrencyChangedByUser() == false && accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 0)) {
                        amountBox.setFromCurrency(((Account)accountBox.getSelectedAccounts().get(0)).getCurrencyName());
                    }
                    if (amountBox.getToCurrency() == null || (amountBox.getToCurrencyChangedByUser() == false && accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 0)) {
                        amountBox.setToCurrency(((Account)accountBox.getSelectedAccounts().get(0)).getCurrencyName());
                    }
                }
            }

            // The extended-field count depends on the selected account's checkbook setting, so the
            // buttons are refreshed after every account change.
            updateExtendedButtons();

            // Scheduled forms always turn off conversion. Other forms turn it off when several
            // accounts with differing currencies are selected.
            if (this instanceof ScheduledTransactionsBaseVC) {
                amountBox.setIsCurrencyConvertionDeprecated(true);
            } else {
                amountBox.setIsCurrencyConvertionDeprecated(accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 1 && isCurrencySameOnSelectedAccounts() == false);
            }

            ArrayList<Object> forexArray = new ArrayList<Object>();
            ArrayList<Object> toForexArray = new ArrayList<Object>();


            ArrayList<?> tmpSelectedAccounts = accountBox.getSelectedAccounts();


            if (tmpSelectedAccounts != null) {

                // Splits the selection into forex accounts and everything else; Budgets and
                // non-forex accounts fall in the second group.
                for (Object obj : tmpSelectedAccounts) {
                    if (obj instanceof Account && ((Account)obj).isForexAccount() == true) {
                        forexArray.add(obj);
                        continue;
                    }

                    toForexArray.add(obj);
                }
            }
            
            
            boolean hasForexAccounts = forexArray.size() > 0;
            boolean hasOtherAccounts = toForexArray.size() > 0;

            // Crypto currencies are offered only when every selected entry is a forex account.
            amountBox.setAllowCryptoCurrencies(hasForexAccounts && hasOtherAccounts == false);

            if (hasForexAccounts && hasOtherAccounts == false) {

                amountBox.setIsCurrencyConvertionDeprecated(true);
                amountBox.setIsCurrencyButtonActive(true);

            } else if (hasForexAccounts && hasOtherAccounts) {
                // Mixed forex and other accounts share one currency: the common one if all
                // Accounts agree, otherwise the user's default. Example: a forex account in EUR
                // and a bank account in EUR give EUR; EUR and USD fall back to the default.
                ArrayList<String> currenciesInUse = new ArrayList<String>();

                for (Object currencyObj : tmpSelectedAccounts) {
                    if (currencyObj instanceof Account) {
                        String currency = ((Account)currencyObj).getCurrencyName();

                        if (currenciesInUse.contains(currency) == false) {
                            currenciesInUse.add(currency);
                        }
                    }
                }

                if (currenciesInUse.size() == 1) {
                    amountBox.setFromCurrency(currenciesInUse.get(0));
                } else {
                    amountBox.setFromCurrency(ObdeTraManager.sharedManager()
                            .getUser().getAppSettings().getDefaultCurrency());
                }

                amountBox.setToCurrency(amountBox.getFromCurrency());
                amountBox.setIsCurrencyButtonActive(false);
                amountBox.setIsCurrencyConvertionDeprecated(true);

            } else {

                // Without forex accounts, several accounts with differing currencies still turn
                // conversion off, and the currency button stays active.
                if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 1 && isCurrencySameOnSelectedAccounts() == false) {
                    amountBox.setIsCurrencyConvertionDeprecated(true);
                }

                amountBox.setIsCurrencyButtonActive(true);
            }


            updateInvestmentSymbolField();
        }

        
        // Runs for every field, since the done title depends on both the category count and the
        // account count.
        updateDoneButtonTitle();
    }

    public void convertTextToTag() {
        if (tagBox != null) {
            tagBox.convertTextToTag();
        }
    }

    /**
     * Hides the symbol picker first, then shows it again only for exactly one selected account of
     * type InvestmentAccount, and only when showSymbolBox allows it.
     */
    protected void updateInvestmentSymbolField() {
        symbolBox.setVisibility(View.GONE);

        if (showSymbolBox() == false) {
            return;
        }

        Account trAccount = null;

        if (accountBox.getSelectedAccounts() == null || accountBox.getSelectedAccounts().size() != 1) {
            trAccount = null;
        } else {
            trAccount = (accountBox.getSelectedAccounts().get(0) instanceof Account ? (Account) accountBox.getSelectedAccounts().get(0) : null);
        }

        if (trAccount != null && trAccount.getAccountType().equals("InvestmentAccount")) {
            ArrayList<String> arrSymbols = trAccount.investmentHoldingsSymbols();
            ArrayList<Integer> arrValues = new ArrayList<Integer>();

            // The values 0..n-1 are built before the titles are sorted, so value i pairs with the
            // i-th sorted title. Example: symbols [B, A] give values [0, 1] and titles [A, B]. The
            // selection is reset to -1.
            for  (int i = 0; i < arrSymbols.size(); i++) {
                arrValues.add(i);
            }

            Collections.sort(arrSymbols);
            symbolBox.setTitlesAndValues(arrSymbols, arrValues);
            symbolBox.setSelectedValue(-1);
            symbolBox.setVisibility(View.VISIBLE);
        }
    }

    protected void updateAccountsButtonTitle() {
        updateDoneButton();
    }

    /**
     * In configure mode, the toggle is hidden and the extended fields collapse. Otherwise the
     * toggle appears only if some extended field counts as enabled, and the earlier open or closed
     * state is restored.
     */
    protected void updateExtendedButtons() {
        if (isConfigureFieldsButtonVisible) {
            configureExtendedFieldsButton.setVisibility(View.VISIBLE);
            showHideExtendedFieldsButton.setVisibility(View.GONE);
            hideExtendedFields();
        }
        else
        {
            configureExtendedFieldsButton.setVisibility(View.GONE);

            boolean hasHiddenFields = countEnabledFieldsForCustomFormSectionType(1) > 0;
            showHideExtendedFieldsButton.setVisibility(hasHiddenFields ? View.VISIBLE : View.GONE);

            if (hasHiddenFields && isExtendedFieldsVisible) {
                showExtendedFields();
            }
            else
            {
                hideExtendedFields();
            }
        }
    }

    /**
     * Counts the enabled options in a section, plus the cheque option when exactly one checkbook
     * account is selected, plus the account option while ignoreAccountSetting is true; an enabled
     * option that qualifies counts twice. Example: [useCheckNumber off, notes on, useAccountInForm
     * off] with one checkbook account and the flag set gives 1 + 1 + 1 = 3.
     */
    protected int countEnabledFieldsForCustomFormSectionType(int type) {
        int retV = 0;
        ArrayList<CustomFormsOption> optionsArray = fieldsForCustomFormSectionType(type);

        for (CustomFormsOption option : optionsArray) {
            boolean booleanValue = option.getBooleanValue();

            if (booleanValue) {
                ++retV;
            }

            if (option.getOptionName().equals("useCheckNumber")) {
                if (accountBox != null && accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() == 1 && getTransactionAccount() instanceof Account) {
                    if (((Account) getTransactionAccount()).getEnableCheckbookRegister()) {
                        ++retV;
                    }
                }
            } else if (option.getOptionName().equals("useAccountInForm")) {
                if (ignoreAccountSetting == true) {
                    ++retV;
                }
            }
        }
        return retV;
    }

    /**
     * True only when exactly one entry is selected, it is an Account, and that account keeps a
     * checkbook register.
     */
    protected boolean showCheckbook() {
        return (accountBox != null) && accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() == 1 &&
                getTransactionAccount() instanceof Account &&
                ((Account) getTransactionAccount()).getEnableCheckbookRegister();
    }

    protected boolean showSymbolBox() {
        return true;
    }

    /**
     * Returns the next cheque number, as text, for a single selected checkbook account, asked for
     * as an expense. Returns null for any other selection.
     */
    public String checkFieldNeedsNextCheck() {
        Account trAccount = null;

        if (accountBox.getSelectedAccounts() == null || accountBox.getSelectedAccounts().size() != 1) {
            trAccount = null;
        } else {
            trAccount = ((accountBox.getSelectedAccounts().get(0)) instanceof Account? (Account) accountBox.getSelectedAccounts().get(0) : null);
        }

        if (trAccount != null && trAccount.getEnableCheckbookRegister()) {
            return Long.toString(ObdeTraManager.sharedManager().getNextCheckbookNumberFromAccount(trAccount, Transaction.TransactionTypeEnum.TransactionTypeExpense));
        }

        return null;
    }

    /**
     * Hook for subclasses: the base form does not allow negative amounts.
     */
    protected boolean allowNegativeTransactionAmount() {
        return false;
    }

    /**
     * Reads the edit state from the delegate, which must be set.
     */
    protected boolean isEditMode() {
        return delegate.isEditMode();
    }

    /**
     * Compares each selected account's currency with the amount field's source currency. A null
     * selection, or a first entry that is not an Account (such as a Budget), makes it compare an
     * empty list and return true.
     */
    protected boolean isCurrencySameOnSelectedAccounts() {
        String fromCurrency = amountBox.getFromCurrency();
        boolean yesNo = true;

        ArrayList<?> tmpSelectedAccounts = (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().get(0) instanceof Account? accountBox.getSelectedAccounts() : new ArrayList<Account>());

        Iterator<?> attrIter = tmpSelectedAccounts.iterator();

        while (attrIter.hasNext()) {
            if (!((Account) attrIter.next()).getCurrencyName().equals(fromCurrency)) { yesNo = false; }
        }

        return yesNo;
    }

    private void updateDoneButton() {
    }

    /**
     * Before a field opens its picker, the custom keyboard and the suggestion list are hidden.
     * Returning true lets the change go ahead.
     */
    public boolean dialogFieldWillChange(DialogFieldView dialogField) {
        delegate.getCustomKeyboardManager().hideCustomKeyboard();
        delegate.getContainerViewSuggestions().setVisibility(View.GONE);
        return true;
    }

    /**
     * With autofill on, picking a description from history fills the payee only when the payee
     * field is still empty.
     */
    @Override
    public void didSelectObject(DialogFieldView dialogField, Object object) {
        if (dialogField == descriptionBox) {
            if (ObdeTraManager.sharedManager()
                    .getUser().getAppSettings().autoFillDescriptionRelatedFields()) {

                StringHistoryItem entry = (StringHistoryItem) object;

                if (payeeBox.getPayee().length() == 0 && entry.getPayee() != null) {
                    payeeBox.setPayee(entry.getPayee().getName());
                }
            }
        }
    }

    public ArrayList<StringHistoryItem> transactionDescriptionFieldNeedItems(TransactionDescriptionField transactionDescriptionField) {
        return null;
    }

    /**
     * With autofill on, a history item fills the payee and the categories only where those fields
     * are empty. Under a budget, only the history categories that the budget monitors are taken.
     */
    public void descriptionItemSelected(TransactionDescriptionField tdvc, StringHistoryItem historyItem) {
        if (ObdeTraManager.sharedManager()
                .getUser().getAppSettings().autoFillDescriptionRelatedFields()) {

            if (payeeBox != null && payeeBox.getPayee() != null && payeeBox.getPayee().length() == 0 &&
                    historyItem.getPayee() != null) {
                payeeBox.setPayee(historyItem.getPayee().getName());
            }

            if (categoryBox != null && categoryBox.getSelectedCategories().size() == 0) {
                if (transactionBudget == null) {
                    ArrayList<Category> historyCategories = new ArrayList<Category>(historyItem.categoriesArray());
                    categoryBox.setSelectedCategories(historyCategories);

                } else {
                    List<Category> historyBudgetCategories = transactionBudget.monitoredCategoriesFromArray(historyItem.categoriesArray());
                    categoryBox.setSelectedCategories(new ArrayList<Category>(historyBudgetCategories));
                }
            }
        }
    }

    /**
     * The item being edited comes from the delegate, not from the bundle.
     */
    public Transaction getTransactionToEdit() {
        return delegate.getTransactionToEdit();
    }

    public String getTransactionDescription() { return descriptionBox != null ? descriptionBox.getTransactionDescription() : null; }

    public Date getTransactionDate() { return dateBox != null ? dateBox.getTransactionDate() : null; }

    public String getPayee() { return payeeBox != null ? payeeBox.getPayee() : null; }

    public ArrayList<Category> getCategories() { return categoryBox != null ? categoryBox.getSelectedCategories() : null; }

    /**
     * Returns the live selection only when its first entry is an Account; a Budget selection, an
     * empty one or none gives a new empty list.
     */
    public ArrayList<Account> getTransactionAccountsArray() { return accountBox != null && accountBox.getSelectedAccounts() != null
            && accountBox.getSelectedAccounts().size() > 0 && accountBox.getSelectedAccounts().get(0) instanceof Account
            ? accountBox.<Account>getSelectedAccounts() : new ArrayList<Account>(); }

    public ArrayList<Image> getImages() { return attachBox != null ? attachBox.getImagesArray() : null; }

    public String getChecqueString() { return viewCheckbook != null ? viewCheckbook.getCheckNumber() : null; }

    public ArrayList<String> getTagsNames() {
        if (tagBox != null)
            return tagBox.getTagsNames();
        else
            return null;
    }

    public String getInvestmentSymbol() {
        if (symbolBox != null)
            return symbolBox.getSelectedValueString();
        else
            return null;
    }

    public String getTransactionCurrency() { return amountBox != null ? amountBox.getFromCurrency() : null; }

    /**
     * Reads the source amount through the amount field's position-dependent accessor.
     */
    public Double getAmount() { return amountBox != null ? amountBox.posDependedFromAmount() : null; }

    public String getMemo() { return notesBox != null ? notesBox.getNotes() : null; }

    public void setWithdrawTransactionToRefund(Transaction trToRefund) {

    }

    // Focuses the first visible empty field above the extended fields buttons
    public void activateEmptyField() {
        // Lets the custom keyboard show again, after initFields suppressed it.
        if (delegate.getCustomKeyboardManager() != null) {
            delegate.getCustomKeyboardManager().setForceNotShowKeyboard(false);
        }

        // The scan stops at the larger index of the two extended buttons, capped at the child
        // count. If neither button is on the page, both indexes are -1 and nothing receives focus.
        int lastIndex = Math.min(Math.max(viewContentPage0.indexOfChild(configureExtendedFieldsButton),
                viewContentPage0.indexOfChild(showHideExtendedFieldsButton)), viewContentPage0.getChildCount());

        for (int i = 0; i < lastIndex; i++) {
            View child = viewContentPage0.getChildAt(i);

            if (child instanceof DialogFieldView == false) {
                continue;
            }

            DialogFieldView dialogChild = (DialogFieldView) child;

            // The account field can take focus without opening a keyboard. Every other field must
            // open a keyboard to be chosen.
            if (dialogChild instanceof TransactionAccountField) {
                if (dialogChild.isAllowedToBeFirstResponder() && !dialogChild.hasValue()
                        && dialogChild.getVisibility() == View.VISIBLE) {
                    dialogChild.becomeFirstResponder();
                    return;
                }
            } else if (dialogChild.isAllowedToBeFirstResponder() && dialogChild.isFirstResponderAKeyboard()
                    && !dialogChild.hasValue() && dialogChild.getVisibility() == View.VISIBLE) {
                dialogChild.becomeFirstResponder();
                return;
            }
        }
    }

    /**
     * Requires at least one of description, payee and category to be filled, counting only those
     * attached to page 0 and visible; when all counted fields are empty, all of them are flagged.
     * Example: description and category visible and both empty flags both; a filled description
     * flags neither.
     */
    private void validateDPC(Set<View> invalidObjectsSet) {
        boolean descriptionIsV = descriptionBox != null && descriptionBox.getParent() == viewContentPage0 && descriptionBox.getVisibility() == View.VISIBLE;
        boolean payeeIsV = payeeBox != null && payeeBox.getParent() == viewContentPage0 && payeeBox.getVisibility() == View.VISIBLE;
        boolean categoryIsV = categoryBox != null && categoryBox.getParent() == viewContentPage0 && categoryBox.getVisibility() == View.VISIBLE;

        if (descriptionIsV && payeeIsV && categoryIsV) {
            if (descriptionBox.isValid() == false && payeeBox.isValid() == false && (categoryBox.getSelectedCategories() != null && categoryBox.getSelectedCategories().size() == 0)) {
                invalidObjectsSet.add(descriptionBox.getViewForDataValidator());
                invalidObjectsSet.add(payeeBox.getViewForDataValidator());
                invalidObjectsSet.add(categoryBox.getViewForDataValidator());
            }
        } else if (descriptionIsV && payeeIsV) {
            if (descriptionBox.isValid() == false && payeeBox.isValid() == false) {
                invalidObjectsSet.add(descriptionBox.getViewForDataValidator());
                invalidObjectsSet.add(payeeBox.getViewForDataValidator());
            }
        } else if (descriptionIsV && categoryIsV) {
            if (descriptionBox.isValid() == false && (categoryBox.getSelectedCategories() != null && categoryBox.getSelectedCategories().size() == 0)) {
                invalidObjectsSet.add(descriptionBox.getViewForDataValidator());
                invalidObjectsSet.add(categoryBox.getViewForDataValidator());
            }
        } else if (payeeIsV && categoryIsV) {
            if (payeeBox.isValid() == false && (categoryBox.getSelectedCategories() != null && categoryBox.getSelectedCategories().size() == 0)) {
                invalidObjectsSet.add(payeeBox.getViewForDataValidator());
                invalidObjectsSet.add(categoryBox.getViewForDataValidator());
            }
        } else if (descriptionIsV) {
            if (descriptionBox.isValid() == false) {
                invalidObjectsSet.add(descriptionBox.getViewForDataValidator());
            }
        } else if (categoryIsV) {
            if (categoryBox.getSelectedCategories() != null && categoryBox.getSelectedCategories().size() == 0) {
                invalidObjectsSet.add(categoryBox.getViewForDataValidator());
            }
        } else if (payeeIsV) {
            if (payeeBox.isValid() == false) {
                invalidObjectsSet.add(payeeBox.getViewForDataValidator());
            }
        }
    }

    /**
     * Collects the views that block saving: an empty account selection, a parent category, the
     * description/payee/category rule, an invalid amount, a missing category under a budget, and
     * an invalid cheque number. Returns an empty set when the form is complete.
     */
    protected Set<View> validateFields() {

        Set<View> invalidObjectsSet = new HashSet<View>();

        // A null selection is not flagged here; only a present but empty list is.
        if (accountBox.getSelectedAccounts() != null  && accountBox.getSelectedAccounts().size() == 0) {
            invalidObjectsSet.add(accountBox.getViewForDataValidator());
        }



        // A category that has child categories is not allowed, and the category field itself, not
        // its validator view, is flagged.
        if ((categoryBox.getSelectedCategories() != null) && (categoryBox.getSelectedCategories().size() > 0)) {
            for (Category category : categoryBox.getSelectedCategories()) {
                if ((category != null) && (category.getNumberOfChildCategories() > 0)) {
                    invalidObjectsSet.add(categoryBox);
                    break;
                }
            }
        }

        //Logic for description, payee, category
        validateDPC(invalidObjectsSet);
    
        if ((amountBox != null) && (amountBox.isValid() == false)) {
            invalidObjectsSet.add(amountBox.getViewForDataValidator());
        }
        
        if ((transactionBudget != null) && (categoryBox != null) && (categoryBox.getSelectedCategories() != null) && (categoryBox.getSelectedCategories().size() == 0)) {
            invalidObjectsSet.add(categoryBox.getViewForDataValidator());
        }
        
        if ((showCheckbook()) && (viewCheckbook != null) && (viewCheckbook.isValid() == false)) {
            invalidObjectsSet.add(viewCheckbook.getViewForDataValidator());
        }

        // When anything is invalid and the cheque field is not among the invalid views, the pager
        // slides back to page 0, where the other fields live.
        if (invalidObjectsSet.size() > 0) {

            if ((viewCheckbook != null) && (invalidObjectsSet.contains(viewCheckbook.getViewForDataValidator()) == false)) {
                scrollMultiplePageMainArea.setCurrentItem(0, true);
            }
        }

        return invalidObjectsSet;
    }

    /**
     * The title flag is true when more than one category or more than one account is selected.
     */
    protected void updateDoneButtonTitle() {
        if (delegate != null) {

            if (categoryBox != null && accountBox != null &&
                    ((categoryBox.getSelectedCategories() != null && categoryBox.getSelectedCategories().size() > 1) ||
                     (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 1))) {
                delegate.updateDoneButtonTitle(true);
            } else {
                delegate.updateDoneButtonTitle(false);
            }
        }
    }

    /**
     * Fills the whole form from separate values and ends by asking the account field to report the
     * change, so the listener logic runs again for the new accounts.
     */
    public void updateWithAccounts(ArrayList<?> accounts, String descriptionString, String payeeName, Double doubleValue, String currencyName,
                                   ArrayList<Category> categories, Date date, ArrayList<Image> images, String checkNumber, String memo, ArrayList<String> arrTagsNames,
                                   String symbol) {

        if (accountBox != null) {
            accountBox.setSelectedAccounts(accounts);
        }

        Account anAccount = accounts != null && accounts.size() > 0 && accounts.get(0) instanceof Account ?(Account) accounts.get(0) : null;

        amountBox.setFromCurrency(currencyName);
        // The target currency is the first Account's; without one it equals the source currency.
        amountBox.setToCurrency(anAccount != null ? anAccount.getCurrencyName() : amountBox.getFromCurrency());

        if (this instanceof ScheduledTransactionsBaseVC) {
            amountBox.setIsCurrencyConvertionDeprecated(true);
        } else {
            boolean accountsContainsForexAccount = false;

            if (accounts != null) {
                for(Object o : accounts){
                    if (o instanceof Account && ((Account) o).getAccountType().equals("ForexAccount")) {
                        accountsContainsForexAccount = true;
                    }
                }
            }

            // Conversion is turned off for more than one account or for any account of type
            // ForexAccount. Example: one ForexAccount gives true, and two plain accounts also give
            // true.
            amountBox.setIsCurrencyConvertionDeprecated((accounts != null && accounts.size() > 1) || accountsContainsForexAccount);
        }

        dateBox.setTransactionDate(date);

        descriptionBox.setTransactionDescription(descriptionString);

        payeeBox.setPayee(payeeName);

        attachBox.setImagesArray(images);

        // A null amount leaves the current amount in place.
        if (doubleValue != null)
            amountBox.setFromAmount(doubleValue);

        
        
        if (viewCheckbook != null){
            viewCheckbook.setCheckNumber(checkNumber);}
        

        tagBox.setTagsNames(arrTagsNames);

        updateInvestmentSymbolField();

        // The symbol is matched by title against the list just rebuilt; an unknown symbol clears
        // the selection with -1.
        if (showSymbolBox()) {
            if ((symbolBox.getTitles() != null) && (symbolBox.getTitles().contains(symbol))) {
                symbolBox.setSelectedValue(symbolBox.getTitles().indexOf(symbol));
            } else {
                symbolBox.setSelectedValue(-1);
            }
        }

        accountBox.delegateNotifyFieldDidChanged();
    }

    /**
     * Shows every DialogFieldView tagged with Integer 1 on page 0. The cheque field is shown only
     * when showCheckbook allows it.
     */
    private void showExtendedFields() {
        isExtendedFieldsVisible = true;

        showHideExtendedFieldsButton.getTitleLabel().setText(
                String.format("%s %s", getResources().getString(R.string.LBL_HIDE), "\u2191"));
        showHideExtendedFieldsButton.showBottomDivider(true);

        for (int i = 0; i < viewContentPage0.getChildCount(); i++) {
            View child = viewContentPage0.getChildAt(i);

            if (child instanceof DialogFieldView == false) {
                continue;
            }

            if (child.getTag() == null || child.getTag() instanceof Integer == false || ((Integer)child.getTag()).intValue() != 1) {
                continue;
            }

            if (child != viewCheckbook || (child == viewCheckbook && showCheckbook())) {
                child.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides every DialogFieldView tagged with Integer 1 on page 0 and resets the toggle label to
     * show-all. The label text comes from the application context's resources.
     */
    protected void hideExtendedFields() {
        isExtendedFieldsVisible = false;

        if (showHideExtendedFieldsButton != null) {
            showHideExtendedFieldsButton.getTitleLabel().setText(
                    String.format("%s %s", AppDelegate.getContext().getResources().getString(R.string.MENU_TITLE_SHOW_ALL), "\u2193"));
            showHideExtendedFieldsButton.showBottomDivider(false);
        }


        for (int i = 0; i < viewContentPage0.getChildCount(); i++) {
            View child = viewContentPage0.getChildAt(i);

            if (child instanceof DialogFieldView == false) {
                continue;
            }

            if (child.getTag() == null || child.getTag() instanceof Integer == false || ((Integer)child.getTag()).intValue() != 1) {
                continue;
            }

            child.setVisibility(View.GONE);
        }
    }

    private void tapShowHideAdvancedFields() {
        if (isExtendedFieldsVisible) {
            hideExtendedFields();
        }
        else {
            showExtendedFields();
        }
    }

    /**
     * Opens the layout settings screen. A later settings-changed notification rebuilds page 0 with
     * the new layout.
     */
    private void tapConfigureTransactionFieldsLayout() {
        FragmentPlaceholderActivity.start(getActivity(), CustomFormsTemplatesSettingsFragment.class);
    }

    /**
     * Blocks scrolling on both pages, highlights the invalid views and focuses one of them. After
     * 150 ms it stops the pull-to-save indeterminate state and allows scrolling again.
     */
    protected void processInvalidViews(Set<View> invalidObjectsSet) {
        scrollViewPage0.setEnabled(false);
        scrollViewPage1.setEnabled(false);


        // Built from a HashSet, so the order, and with it which view is focused first, follows the
        // set's iteration order.
        List<View>  arrInvalid = new ArrayList<View>(invalidObjectsSet);

        DataValidatorHelper.highlightInvalidDataViewArray(arrInvalid);
        showFirstResponderFromList(arrInvalid);
        
        Handler  handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                delegate.getPullToSaveView().setIndeterminate(false);

                scrollViewPage0.setEnabled(true);
                scrollViewPage1.setEnabled(true);
            }
        }, 150);
    }

    /**
     * Stops at the first DialogFieldView that accepts focus. For an EditText it shows, after a
     * delay taken from a resource, either the custom keyboard (when the field is registered for
     * it) or the system keyboard.
     */
    protected void showFirstResponderFromList(List<View> validatedDataViews) {
        for (View view : validatedDataViews) {

            if (view instanceof DialogFieldView) {
                if (((DialogFieldView) view).becomeFirstResponder()) {
                    break;
                }
            }
            else if (view instanceof EditText) {
                final EditText  editTextView = (EditText) view;

                editTextView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate != null && delegate.getCustomKeyboardManager().isTextViewRegisteredForCustomKeyboard(editTextView)) {
                            delegate.getCustomKeyboardManager().showCustomKeyboard(editTextView);
                        } else {
                            if ( getActivity() != null ) {
                                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(editTextView, 0);
                            }

                        }
                    }
                }, getActivity().getResources().getInteger(com.brivivik.androidphone_free.R.integer.durationKeyboardValidationStartOffset));
                break;
            }
        }
    }

    /**
     * Page 0 is swipeLayout0 and every other page number gives swipeLayout1.
     */
    protected  ViewGroup getViewAtPage(int pageNo)
    {
        if (pageNo == 0)
        {
            return swipeLayout0;
        }
        else
        {
            return swipeLayout1;
        }
    }

    /**
     * Lays out page 0 in this order: basic options, the symbol picker, the show/hide toggle, the
     * configure button when visible, then the extended options. Other page numbers are left
     * untouched here.
     */
    protected void customizePage(ViewGroup page, int pageNo) {
        if (pageNo == 0)
        {
            addOptions(page, fieldsForCustomFormSectionType(0));

            if (symbolBox != null && symbolBox.getParent() == null && showSymbolBox() == true) {
               page.addView(symbolBox);
            }


            if (showHideExtendedFieldsButton != null && showHideExtendedFieldsButton.getParent() == null) {
                page.addView(showHideExtendedFieldsButton);
            }

             if (isConfigureFieldsButtonVisible && configureExtendedFieldsButton.getParent() == null) {
                page.addView(configureExtendedFieldsButton);
            }

            addOptions(page, fieldsForCustomFormSectionType(1));

            DialogFieldView   first = null;
            DialogFieldView   previous = null;
            DialogFieldView   next = null;

            // Links the visible DialogFieldViews into a next-field chain in page order, with the
            // last one wrapping to the first. Example: fields A, B, C give A→B, B→C and C→A. A
            // single field gets no link.
            for (int i = 0; i < page.getChildCount(); i++) {
                View child = page.getChildAt(i);

                if (child instanceof DialogFieldView && child.getVisibility() == View.VISIBLE) {
                    DialogFieldView trDialogField = (DialogFieldView) child;

                    if (first == null) {
                        first = trDialogField;
                    }

                    next = trDialogField;

                    if (previous != null) {
                        previous.setNextField(next);
                    }

                    previous = trDialogField;
                }
            }

            if (first != null && next != null && first != next) {
                next.setNextField(first);
            }

        }
    }

    /**
     * Null views are kept in the list, so each view stays at the same index as its option.
     */
    protected List<View> viewsForOptions(ViewGroup container, ArrayList<CustomFormsOption> options) {
        List<View> retV = new ArrayList<View>();

        for (CustomFormsOption option : options) {
            retV.add(viewForCustomFormOption(option, container));
        }

        return retV;
    }

    /**
     * Hook for subclasses: the base form has one page.
     */
    protected int getNumberOfPages() {
        return 1;
    }

    protected boolean isAccountsCurrencyTheSameAs(String currency) {
        boolean same = true;

        if (accountBox.getSelectedAccounts() != null) {
            if (accountBox.getSelectedAccounts().size() > 0) {
                ArrayList<Account> accounts = (ArrayList<Account>) (ArrayList) accountBox.getSelectedAccounts();

                for (Account account : accounts) {
                    if (!account.getCurrencyName().equals(transactionCurrencyName)) {
                        same = false;
                    }
                }
            }
        }

        return same;
    }

    /**
     * When several accounts with differing currencies are selected, stores a conversion warning
     * message and button id as the activity result. The activity is not finished.
     */
    public void checkAndShowAccountConvertAmount()
    {
        if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 1 &&
                isCurrencySameOnSelectedAccounts() == false) {
            Intent intent = new Intent();
            intent.putExtra("dialog_message", R.string.ALERT_CONVERTED_AMOUNT_WARNING);
            intent.putExtra("dialog_negative", R.string.BTN_OK);

            getActivity().setResult(Activity.RESULT_OK, intent);
        }
    }

    /**
     * Whatever the request says, the custom keyboard is hidden so it does not cover the notes
     * field's own keyboard.
     */
    @Override
    public void keyboardRequestToDisplay(TransactionNotesField notesField, boolean requestToDisplay) {

        if (delegate != null) {
            delegate.getCustomKeyboardManager().hideCustomKeyboard();
        }
    }

    /**
     * Routes taps on the two extended buttons to their handlers.
     */
    @Override
    public void onActionButtonTapped(DialogButtonFieldView dialogButtonFieldView) {
        if (dialogButtonFieldView == showHideExtendedFieldsButton) {
            tapShowHideAdvancedFields();
        }
        else if (dialogButtonFieldView == configureExtendedFieldsButton) {
            tapConfigureTransactionFieldsLayout();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


    }

    /**
     * Switching pages hides the custom keyboard if it is open. The delegate must be set.
     */
    @Override
    public void onPageSelected(int position) {

        if (delegate.getCustomKeyboardManager().isCustomKeyboardVisible())
        {
            delegate.getCustomKeyboardManager().hideCustomKeyboard();
        }
    }

    /**
     * Listens for the layout-help-shown, settings-changed and account-deleted events.
     * onDestroyView removes these registrations.
     */
    protected void setupNotificationObservers() {
        Log.d("TRANSACTION_BASEVC", "Setup notification observers");
        ObdeTraManager.addObserver(this, "MWM_HAS_SHOWN_TRANSACTION_LAYOUT_HELP_ALERT");
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SETTINGS_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_DELETED");

        ObdeTraManager.removeObserver(this, "");
    }

    /**
     * Handles the three registered events. Layout events hide the configure button, and a settings
     * change also rebuilds page 0; an account deletion prunes the selection or closes the form.
     */
    @Override
    public void notifDetected(String notification, Object sender, Object object) {

        Log.d("TRANSACTION_BASEVC", "Notification received: " + notification);

        // Once the layout help has been shown, the toggle button takes the configure button's
        // place.
        if (notification.equals("MWM_HAS_SHOWN_TRANSACTION_LAYOUT_HELP_ALERT")) {
            isConfigureFieldsButtonVisible = false;

            updateExtendedButtons();
        } else if (notification.equals("MWM_EVENT_USER_SETTINGS_CHANGED")) {
            // A settings change records that the layout was changed, so checkConfigureFieldButton
            // keeps the configure button hidden in later forms.
            SharedPreferences params = getActivity().getSharedPreferences("MW_PREFFS", getActivity().MODE_PRIVATE);
            boolean hasChangedTransactionLayout = params.contains("HAS_CHANGED_TRANSACTION_LAYOUT");

            if (hasChangedTransactionLayout == false ) {
                SharedPreferences.Editor editor = params.edit();
                editor.putBoolean("HAS_CHANGED_TRANSACTION_LAYOUT", true);
                editor.apply();
            }

            isConfigureFieldsButtonVisible = false;

            LinearLayout viewContentPage = viewContentPage0;

            // Page 0 is cleared and laid out again from the new settings. The addOptions calls
            // after it add only views that still have no parent.
            viewContentPage.removeAllViews();

            customizePage(viewContentPage, 0);
            addOptions(viewContentPage, fieldsForCustomFormSectionType(0));

            if (showHideExtendedFieldsButton.getParent() == null) {
                viewContentPage.addView(showHideExtendedFieldsButton);
            }

            addOptions(viewContentPage, fieldsForCustomFormSectionType(1));

            updateExtendedButtons();

        } else if (notification.equals("MWM_EVENT_ACCOUNT_DELETED")) {
            // The deleted account arrives as the sender. The form is left alone when the fragment
            // is detached or the sender is null.
            final Account accountDeleted = (Account) sender;
            if (getActivity() == null) {
                return;
            }
            // The selection is changed on the UI thread, since the event may arrive on another
            // thread.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {



                    if (accountDeleted == null) {
                        return;
                    }

                    List<Account> accounts = ObdeTraManager.sharedManager().getUser().getAccounts();

                    // Example: a form using the to-account section that has only one account left
                    // closes.
                    if (accounts.isEmpty() || (isUsingToAccountSection() && accounts.size() <= 1)) {
                        // there are no accounts to perform transaction with, dismiss the view
                        getActivity().finish();
                        return;
                    }

                    if (isUsingAccountSection()) {

                        ArrayList<?> selectedAccounts = accountBox.getSelectedAccounts();
                        // The deleted account is removed from the live selection list, and the
                        // same list is set again so the field refreshes.
                        if (selectedAccounts != null && selectedAccounts.contains(accountDeleted)) {
                            selectedAccounts.remove(accountDeleted);
                            accountBox.setSelectedAccounts(selectedAccounts);
                        }

                    }

                    if (isUsingToAccountSection()) {

                        ArrayList<?> selectedToAccounts = accountBox.getSelectedToAccounts();
                        if (selectedToAccounts != null && selectedToAccounts.contains(accountDeleted)) {
                            selectedToAccounts.remove(accountDeleted);
                            accountBox.setSelectedToAccounts(selectedToAccounts);
                        }

                    }

                }
            });

        }

    }

    /**
     * Forwards to the delegate only if it is a MainScreenFragment; otherwise only a warning is
     * logged.
     */
    public void startFragmentForResult(Intent intent, int requestCode) {
        if (delegate instanceof MainScreenFragment) {
            ((MainScreenFragment)delegate).startFragmentForResult(intent, requestCode);
        }
        else {
            Log.w("startFragmentForResult", "delegate is not set.");
        }
    }


}
