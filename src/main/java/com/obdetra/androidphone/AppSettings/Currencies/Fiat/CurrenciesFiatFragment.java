/*
 * Settings screen for fiat currencies: it shows the default currency on a button, a switch for
 * showing currency symbols, and a searchable currency table limited to fiat entries. Tapping the
 * button opens a currency picker for a result; a chosen currency becomes the manager's local
 * currency, the button text and the remembered name, and then the table reloads. When the
 * display-list notification arrives and the list no longer holds the remembered default, the first
 * displayed currency becomes the default. Notification handling and button text updates run
 * through Rx chains subscribed on the main thread, and static helpers take the fragment as an
 * explicit argument.
 */
package com.obdetra.androidphone.AppSettings.Currencies.Fiat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.OnDataLoaderListener;
import com.obdetra.androidphone.ObjectTables.Currencies.CurrencySelectTableViewController;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class CurrenciesFiatFragment extends Fragment implements View.OnClickListener, TextWatcher, CheckBoxButton.OnCheckedChangeListener, NotificationObserver, OnDataLoaderListener
{
    private static final int ACTIVITY_RESULT_SELECT_CURRENCY = 0x000002F6;

    private ProgressBar progressBar;
    private CurrenciesFiatToDisplaySelectViewController currenciesTableViewController;

    private CheckBoxButton showCurrencySymbolSwitch;
    private EditText txtSearch;

    private Button defaultCurrencyButton;
    /**
     * Last name passed to setDefaultCurrencyName; handleNotification checks it against the display
     * list.
     */
    private String defaultCurrencyName;

    public static CurrenciesFiatFragment newInstance() {
        Bundle args = new Bundle();
        CurrenciesFiatFragment fragment = new CurrenciesFiatFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public CurrenciesFiatFragment()
    {
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_currencies_fiat_settings_fragment, container, false);
        progressBar = (ProgressBar) v.findViewById(com.brivivik.androidphone_free.R.id.activityIndicator);
        defaultCurrencyButton = (Button)v.findViewById(com.brivivik.androidphone_free.R.id.defaultCurrencyButtom);

        defaultCurrencyButton.setOnClickListener(this);
        // Starts from the stored default, which is also written back to the manager as its local
        // currency.
        setDefaultCurrencyName(ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency());

        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED");

        showCurrencySymbolSwitch = (CheckBoxButton) v.findViewById(com.brivivik.androidphone_free.R.id.showCurrencySymbolSwitch);
        showCurrencySymbolSwitch.setOnCheckedChangeListener(this);

        txtSearch = (EditText)v.findViewById(com.brivivik.androidphone_free.R.id.txtSearch);
        txtSearch.addTextChangedListener(this);
        // The listener object receives this fragment; onSearchKey below has the matching fragment,
        // view, key code and event arguments.
        txtSearch.setOnKeyListener(new CurrenciesFiatFragmentKeyListener(this));

        currenciesTableViewController = (CurrenciesFiatToDisplaySelectViewController) v.findViewById(com.brivivik.androidphone_free.R.id.currenciesTableViewController);
        currenciesTableViewController.setTxtSearch(txtSearch);
        currenciesTableViewController.setOnDataLoaderListener(this);
        // Fiat only, the reverse of the crypto screen's (false, true) flags.
        currenciesTableViewController.setShowFiatAndCryptoCurrencies(true, false);
        currenciesTableViewController.loadData();

        boolean showCurrencySymbol = ObdeTraManager.sharedManager().getUser().getAppSettings().getShowCurrencySymbol();
        // The switch is set from the stored user setting after the table load has begun.
        showCurrencySymbolSwitch.setChecked(showCurrencySymbol);

        return v;
    }

    @Override
    public void onDestroy()
    {
        // Both the table control and this fragment are unregistered before the fragment is
        // destroyed.
        ObdeTraManager.removeObserver(currenciesTableViewController);
        ObdeTraManager.removeObserver(this);
        super.onDestroy();
    }

    private void searchStringTextChanged()
    {
        currenciesTableViewController.setSearchString(txtSearch.getText().toString());
    }

    private void tapDefaultCurrencyButton()
    {
        if(getActivity() != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
            }

            Bundle dataBundle = new Bundle();
            dataBundle.putBoolean("showManageCurrenciesButton", false);
            // The picker receives the currency currently shown on the button, taken from its
            // visible text rather than the stored name.
            dataBundle.putString("currentCurrency", defaultCurrencyButton.getText().toString());
            dataBundle.putString("lblTitle", getString(R.string.SETTINGS_TITLE_CURRENCIES_SELECT_LOCAL));

            Intent intent = new Intent(getActivity(), CurrencySelectTableViewController.class);
            intent.putExtras(dataBundle);
            // The request code ties the picker's result to the branch in onActivityResult.
            startActivityForResult(intent, ACTIVITY_RESULT_SELECT_CURRENCY);
        }
    }

    private void setDefaultCurrencyName(String defaultCurrencyName)
    {
        // The manager is updated at once, while the button text is changed later through the
        // main-thread chain.
        ObdeTraManager.sharedManager().setLocalCurrency(defaultCurrencyName);
        AppDelegate.newInstance().addDisposable(Observable.just(1)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new SetDefaultCurrencyNameConsumer(this, defaultCurrencyName),
                        Throwable::printStackTrace));

        // The deferred update holds the name passed in, so storing the field after scheduling does
        // not change what the button will show.
        this.defaultCurrencyName = defaultCurrencyName;
    }

    static void showDefaultCurrencyName(CurrenciesFiatFragment fragment, String defaultCurrencyName, Integer integer) {
        fragment.defaultCurrencyButton.setText(defaultCurrencyName);
    }


    /**
     * Enter hides the keyboard and is consumed by returning true; any other key returns false so
     * the field processes it normally.
     */
    static boolean onSearchKey(CurrenciesFiatFragment fragment, View view, int keyCode, KeyEvent keyEvent) {
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_ENTER:
                    fragment.tapSearchDone();
                    return true;

                default:
                    return false;
            }
    }

    private void tapSearchDone()
    {
        if(getActivity() != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onCheckedChanged(CheckBoxButton checkBoxButton, boolean isChecked)
    {
        if(checkBoxButton == showCurrencySymbolSwitch)
        {
            // Persists the choice through the manager, then redraws the table so its rows reflect
            // the new symbol setting.
            ObdeTraManager.sharedManager().enableShowCurrencySymbol(isChecked);
            currenciesTableViewController.reloadTableData();
        }
    }

    @Override
    public void controlStartedLoading(Object control)
    {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void controlFinishedLoading(Object control)
    {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit, including clearing the field, passes the field's full text to the table as
        // the search string.
        searchStringTextChanged();
    }

    @Override
    public void notifDetected(String notification, Object sender, Object extras)
    {
        // Just(1) only triggers the chain; the notification name is carried by the consumer, and
        // the work is scheduled onto the main thread.
        AppDelegate.newInstance().addDisposable(Observable.just(1)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new NotifDetectedConsumer(this, notification), Throwable::printStackTrace));
    }

    static void handleNotification(CurrenciesFiatFragment fragment, String notification, Integer integer) {
                    if(notification.equals("MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED"))
                    {
                        AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();

                        // Check if the default currency is still in the display list
                        if(!appSettings.isCurrencyInDisplayList(fragment.defaultCurrencyName)) {
                            String newCurrencyName = appSettings.currenciesToDisplayArray().get(0);
                            fragment.setDefaultCurrencyName(newCurrencyName);
                        }
                    }
    }

    @Override
    public void onClick(View view) {
        if(view == defaultCurrencyButton) {
            tapDefaultCurrencyButton();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == ACTIVITY_RESULT_SELECT_CURRENCY) {
            // A cancelled picker returns another result code, and the default stays as it was.
            if(resultCode == Activity.RESULT_OK)
            {
                String currencyName = data.getStringExtra("currencyNameSelected");
                setDefaultCurrencyName(currencyName);
                // Reloads through the control's LoadDataTask so the table reflects the newly
                // chosen default.
                currenciesTableViewController.new LoadDataTask().execute();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
