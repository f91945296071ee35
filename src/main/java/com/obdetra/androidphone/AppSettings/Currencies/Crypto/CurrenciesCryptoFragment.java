/*
 * Settings screen for choosing which crypto currencies are displayed. It inflates a search field,
 * a refresh button and a currency table limited to crypto entries, and starts loading the table as
 * soon as the view is created. Each edit to the search field is passed to the table as its filter,
 * Enter hides the keyboard, and the table's loading callbacks show or hide a progress spinner. The
 * refresh button spins while the shared currencies helper refreshes the crypto list, then the
 * table reloads and the search text is applied again. The fragment registers for the display-list
 * notification when its view is built and unregisters in onDestroy.
 */
package com.obdetra.androidphone.AppSettings.Currencies.Crypto;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Currencies.Fiat.CurrenciesFiatToDisplaySelectViewController;
import com.obdetra.androidphone.CustomObjects.OnDataLoaderListener;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.brivivik.androidphone_free.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class CurrenciesCryptoFragment extends Fragment implements View.OnClickListener, TextWatcher, NotificationObserver, OnDataLoaderListener
{
    private static final int ACTIVITY_RESULT_SELECT_CURRENCY = 0x000002F6;

    private ProgressBar progressBar;
    private EditText txtSearch;
    private ImageView btnRefreshCurrencies;
    private CurrenciesFiatToDisplaySelectViewController currenciesTableViewController;

    public CurrenciesCryptoFragment()
    {
    }

    public static CurrenciesCryptoFragment newInstance() {
        Bundle args = new Bundle();
        CurrenciesCryptoFragment fragment = new CurrenciesCryptoFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.layout_currencies_crypto_settings_fragment, container, false);
        // Shown by controlStartedLoading and hidden by controlFinishedLoading, so it reflects the
        // table's own loading state.
        progressBar = (ProgressBar) v.findViewById(R.id.activityIndicator);
        btnRefreshCurrencies = (ImageView)v.findViewById(R.id.btnRefreshCurrencies);

        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED");

        txtSearch = (EditText)v.findViewById(R.id.txtSearch);
        txtSearch.addTextChangedListener(this);
        // The key action is not checked, so Enter reaches this branch on both key down and key up;
        // returning true consumes it, and other keys return false so the field handles them as
        // usual.
        txtSearch.setOnKeyListener((view, i, keyEvent) -> {
            switch(i)
            {
                case KeyEvent.KEYCODE_ENTER:
                    tapSearchDone();
                    return true;

                default:
                    return false;
            }
        });

        btnRefreshCurrencies.setOnClickListener(this);

        currenciesTableViewController = (CurrenciesFiatToDisplaySelectViewController) v.findViewById(R.id.currenciesTableViewController);
        currenciesTableViewController.setTxtSearch(txtSearch);
        // The listener is set before loadData so that any loading callbacks from this first load
        // reach this fragment and drive the progress bar.
        currenciesTableViewController.setOnDataLoaderListener(this);
        // The flags are the reverse of the fiat screen's (true, false), so the same table control
        // lists crypto currencies only.
        currenciesTableViewController.setShowFiatAndCryptoCurrencies(false, true);
        currenciesTableViewController.loadData();

        return v;
    }

    @Override
    public void onDestroy()
    {
        ObdeTraManager.removeObserver(this);
        super.onDestroy();
    }

    private void searchStringTextChanged()
    {
        // Sends the whole current text, not just the edited part, so the filter always matches
        // what the field shows.
        currenciesTableViewController.setSearchString(txtSearch.getText().toString());
    }


    /**
     * Hides the soft keyboard using the search field's window token; nothing happens while the
     * fragment is detached (no activity) or the input service is unavailable.
     */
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
        // Runs after every edit, including deletions, so clearing the field passes an empty string
        // to the table.
        searchStringTextChanged();
    }

    @Override
    public void notifDetected(String notification, Object sender, Object extras)
    {
        // Just(1) only triggers the chain; subscribing on the main thread moves the handler onto
        // the UI thread, and the disposable is handed to the app delegate to keep.
        AppDelegate.newInstance().addDisposable(Observable.just(1)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    if (notification.equals("MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED")) {

                    }
                }, Throwable::printStackTrace));
    }

    @Override
    public void onClick(View view)
    {
        if(view == btnRefreshCurrencies) {
            btnRefreshCurrencies.setImageResource(R.drawable.btn_refresh_selected);
            // Disabled until the refresh callback re-enables it, so a second refresh cannot start
            // while one is running.
            btnRefreshCurrencies.setEnabled(false);

            // Rotates from 0 to 360 degrees about the view's centre (0.5 of its own width and
            // height), one turn every 2000 ms at constant speed, repeating until clearAnimation in
            // the callback; fillAfter false leaves the icon unrotated when stopped.
            Animation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            rotate.setInterpolator(new LinearInterpolator());
            rotate.setDuration(2000);
            rotate.setFillAfter(false);

            rotate.setRepeatCount(Animation.INFINITE);

            btnRefreshCurrencies.startAnimation(rotate);

            CurrenciesHelper.sharedCurrenciesHelper().refreshCryptoCurrenciesList(0, new CompleteBlock<Boolean>() {
                @Override
                public void complete(Boolean success)
                {
                    // The button is restored whether or not the refresh succeeded.
                    btnRefreshCurrencies.clearAnimation();
                    btnRefreshCurrencies.setImageResource(R.drawable.btn_refresh);
                    btnRefreshCurrencies.setEnabled(true);

                    final FragmentActivity activity = getActivity();
                    // A null result counts as failure, which also avoids unboxing null; the
                    // activity check skips the reload once the fragment is detached.
                    if((success != null) && (success) && (activity != null))
                    {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                currenciesTableViewController.reloadData();
                                // The reload is followed by the field's current text so the table
                                // stays filtered as the user left it.
                                currenciesTableViewController.setSearchString(txtSearch.getText().toString());
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == ACTIVITY_RESULT_SELECT_CURRENCY) {

        } else {
            // Request codes other than the picker code go to the default fragment handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
