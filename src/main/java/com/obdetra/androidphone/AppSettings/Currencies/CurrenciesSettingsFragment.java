/*
 * Builds the currencies settings screen: once the view exists it links a two-page pager of fiat
 * and crypto currency lists to a tab strip and hooks up the back button. Picking a local currency
 * opens a selection activity through startActivityForResult. The result comes back in
 * onActivityResult, which stores the choice with the shared ObdeTraManager and shows it on the
 * button. When a display-list change notification arrives and the current default is no longer
 * displayed, the screen falls back to the first displayed currency. onDestroy removes the observer
 * registration.
 */
package com.obdetra.androidphone.AppSettings.Currencies;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.obdetra.androidphone.AppSettings.Currencies.Crypto.CurrenciesCryptoFragment;
import com.obdetra.androidphone.AppSettings.Currencies.Fiat.CurrenciesFiatFragment;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomObjects.OnDataLoaderListener;
import com.obdetra.androidphone.CustomUi.UiHelper;
import com.obdetra.androidphone.ObjectTables.Currencies.CurrencySelectTableViewController;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;

/**
 * Fragment for displaying screen to set currencies.
 * 
 */
public class CurrenciesSettingsFragment extends MainScreenFragment implements  View.OnClickListener,
        TextWatcher, CheckBoxButton.OnCheckedChangeListener, NotificationObserver, OnDataLoaderListener {

    /**
     * Request code that marks the currency picker's result in onActivityResult; results with any
     * other code are passed to the superclass.
     */
    private static final int ACTIVITY_RESULT_SELECT_CURRENCY = 758;

    private View btnBack;
    private EditText txtSearch;
    private Button defaultCurrencyButton;
    private CheckBoxButton showCurrencySymbolSwitch;

    /**
     * Last local currency set through setDefaultCurrencyName. It stays null until the first pick,
     * and notifDetected tests it against the display list.
     */
    private String defaultCurrencyName;

    private void searchStringTextChanged() {

    }

    /**
     * Saves to the shared manager first, then updates the button text through runOnUiThread. That
     * call runs the update at once on the UI thread and queues it from any other thread, so this
     * method is usable from both onActivityResult and the notification callback.
     */
    private void setDefaultCurrencyName(final String currencyName) {
        ObdeTraManager.sharedManager().setLocalCurrency(currencyName);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                defaultCurrencyButton.setText(currencyName);
            }
        });

        defaultCurrencyName = currencyName;
    }

    private void tapDefaultCurrencyButton() {
        // Hides the soft keyboard before the picker opens so it does not stay on screen over the
        // new activity.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

        // Extras for the picker: its manage button is hidden, the button's current text is passed
        // as the preselected currency, and a localized title is supplied.
        Bundle cxBundle = new Bundle();
        cxBundle.putBoolean("showManageCurrenciesButton", false);
        cxBundle.putString("currentCurrency", defaultCurrencyButton.getText().toString());
        cxBundle.putString("lblTitle", getString(R.string.SETTINGS_TITLE_CURRENCIES_SELECT_LOCAL));

        Intent cxIntent = new Intent(getContext(), CurrencySelectTableViewController.class);
        cxIntent.putExtras(cxBundle);

        // The choice returns to onActivityResult under ACTIVITY_RESULT_SELECT_CURRENCY.
        startActivityForResult(cxIntent, ACTIVITY_RESULT_SELECT_CURRENCY);
    }

    @Override
    public void afterTextChanged(Editable s) {
        searchStringTextChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void controlFinishedLoading(Object customObject) {
        // Hides the activity indicator once a loading control reports completion;
        // controlStartedLoading shows it again.
        getView().findViewById(com.brivivik.androidphone_free.R.id.activityIndicator).setVisibility(View.GONE);
    }

    @Override
    public void controlStartedLoading(Object customObject) {
        getView().findViewById(com.brivivik.androidphone_free.R.id.activityIndicator).setVisibility(View.VISIBLE);
    }

    @Override
    public void notifDetected(final String notificationName, Object sender, Object object) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only display-list changes are acted on; every other notification name is
                // ignored.
                if (notificationName.equals("MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED")) {
                    AppSettings cxSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
                    // If the stored default was removed from the display list, the first remaining
                    // entry becomes the new default. get(0) expects a non-empty list, and the
                    // select cell returns false for switching off the last displayed currency.
                    if (!cxSettings.isCurrencyInDisplayList(defaultCurrencyName)) {
                        String currencyName = cxSettings.currenciesToDisplayArray().get(0);
                        setDefaultCurrencyName(currencyName);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == ACTIVITY_RESULT_SELECT_CURRENCY){
            if(resultCode == Activity.RESULT_OK){
                // The picker returns the chosen name under "currencyNameSelected". A result other
                // than RESULT_OK leaves the default unchanged.
                String currencyName = data.getStringExtra("currencyNameSelected");
                setDefaultCurrencyName(currencyName);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCheckedChanged(CheckBoxButton checkBoxButton, boolean checked) {
        // Only the show-symbol switch is handled here; any other CheckBoxButton is ignored.
        if (checkBoxButton == showCurrencySymbolSwitch) {
            ObdeTraManager.sharedManager().enableShowCurrencySymbol(checked);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == defaultCurrencyButton){
            tapDefaultCurrencyButton();
        }
        else if (v == btnBack) {
            // The back button uses the activity's normal back handling instead of closing the
            // fragment directly.
            getActivity().onBackPressed();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; the views are looked up and wired in onViewCreated.
        return inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_currencies_activity, container, false);
    }

    @Override
    public void onDestroy() {
        // Unregisters from ObdeTraManager notifications so notifDetected is not called on a
        // fragment that is already gone.
        ObdeTraManager.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        screenName = "Settings / Currencies";

        // The child fragment manager ties the pages to this fragment's lifecycle rather than the
        // activity's.
        CurrenciesPageAdapter adapter = new CurrenciesPageAdapter(getChildFragmentManager());
        ViewPager viewPager = (ViewPager)view.findViewById(com.brivivik.androidphone_free.R.id.pager);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) view.findViewById(com.brivivik.androidphone_free.R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        btnBack = view.findViewById(com.brivivik.androidphone_free.R.id.btnBack);
        // Routes back-button clicks to this fragment's onClick through UiHelper.
        UiHelper.preventRepeatedClick(btnBack, this);
    }

    /**
     * Fixed two-page adapter: page 0 lists fiat currencies and page 1 lists crypto currencies.
     */
    public class CurrenciesPageAdapter extends FragmentStatePagerAdapter {
        CurrenciesPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 or 1 falls back to the fiat page, so the pager never gets
            // a null fragment.
            switch (position) {
                case 0:
                    return CurrenciesFiatFragment.newInstance();
                case 1:
                    return CurrenciesCryptoFragment.newInstance();
                default:
                    return CurrenciesFiatFragment.newInstance();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles match the page order in getItem, and the tab strip reads them through
            // setupWithViewPager.
            switch (position) {
                case 0:
                    return "Fiat";
                case 1:
                    return "Crypto";
                default:
                    return "Fiat";
            }
        }

        /**
         * The empty override ignores any saved adapter state, so pages are always rebuilt through
         * getItem instead of being restored from earlier instances.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}
    }
}
