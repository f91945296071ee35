/*
 * Shows a modal, searchable list of currency codes and hands the one the user taps back to the
 * calling activity as its result. onCreate reads the option extras, wires up the search field and
 * the list, and calls reloadData. reloadData builds a new list on an io scheduler, taking either
 * the manager's display list or the allowed-currencies extra, filters it by crypto status and
 * search text, and swaps it into currenciesArray on the UI thread. The inner adapter draws
 * currenciesArray, plus an optional trailing manage-currencies row, through CurrencyTableCell.
 * Each edit of the search text and each currency-display-list-changed notification runs reloadData
 * again.
 */
package com.obdetra.androidphone.ObjectTables.Currencies;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.brivivik.androidphone_free.R;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CurrencySelectTableViewController extends ModalActivity implements AdapterView.OnItemClickListener, NotificationObserver {

    public static final int ACTIVITY_RESULT_SELECT_CURRENCY = 574;
    public static final int ACTIVITY_RESULT_SELECT_TO_CURRENCY = 581;

    /**
     * Key under which onItemClick puts the chosen code in the result intent.
     */
    public static final String RETURN_CURRENCY_NAME_SELECTED = "currencyNameSelected";

    /**
     * Intent extra keys read in onCreate; when a boolean is absent, the search field and its
     * free-text option default to off, while the manage row, descriptions and crypto currencies
     * default to on.
     */
    public static final String EXTRA_SHOW_SEARCH_FIELD = "showSearchField";
    public static final String EXTRA_SHOW_USE_SEARCH_TEXT_AS_CURRENCY_BUTTON = "useSearchTextAsCurrencyButton";
    public static final String EXTRA_SHOW_MANAGE_CURRENCIES_BUTTON = "showManageCurrenciesButton";
    public static final String EXTRA_SHOW_CURRENCIES_DESCRIPTION = "showCurrenciesDescription";
    public static final String EXTRA_LBL_TITLE = "lblTitle";
    public static final String EXTRA_ALLOWED_CURRENCIES = "allowedCurrencies";
    /**
     * Key of a code that the adapter compares with each row to decide whether that row shows the
     * checkmark.
     */
    public static final String EXTRA_CURRENT_CURRENCY = "currentCurrency";
    public static final String EXTRA_NEEDS_LOCAL_CURRENCY = "needsLocalCurrency";
    public static final String EXTRA_SHOW_CRYPTO_CURRENCIES = "with_crypto";

    private ListView tblData;
    private RelativeLayout viewSearch;
    private EditText txtSearch;
    private TextView lblTitle;
    /**
     * Rows on screen; only reloadData replaces it, assigning a whole new list on the UI thread,
     * and the adapter and onItemClick read it.
     */
    private List<String> currenciesArray = new ArrayList<>();
    private boolean showSearchField, showUseSearchTextAsCurrencyButton, showManageCurrenciesButton, showCurrenciesDescription, needsLocalCurrency, showCryptoCurrencies;
    /**
     * Never null after onCreate; an empty array means no restriction, while a non-empty one
     * replaces the manager's display list and turns off free-text entries.
     */
    private String[] allowedCurrencies;
    private String currentCurrency;

    private InnerAdaper adapter;
    private ImageView btnDelete;

    /**
     * True when the search text occurs, ignoring case, in the code, description or sign; a null
     * currency (a code with no known Currency) never matches, e.g. "dol" matches any currency
     * whose description contains "Dollar".
     */
    boolean isCurrencyMatchSaerch(Currency currency, String searchText) {
        return currency != null && (StringUtils.containsIgnoreCase(currency.code, searchText) || StringUtils.containsIgnoreCase(currency.desc, searchText) || StringUtils.containsIgnoreCase(currency.sign, searchText));
    }

    private void reloadData() {
        // The list is rebuilt off the main thread into a fresh list, which replaces currenciesArray
        // on the UI thread just before the adapter is notified.
        AppDelegate.newInstance().addDisposable(ObdeTraManager.sharedManagerObserver().subscribeOn(Schedulers.io()).subscribe(obdeTraManager -> {
            // A local list shadows the field so the rows on screen stay untouched while filtering
            // runs off the main thread.
            List<String> currenciesArray = new ArrayList<>();
            currenciesArray.addAll(ObdeTraManager.sharedManager().currenciesToDisplayArray());

            if (allowedCurrencies.length > 0) {
                currenciesArray.clear();
                Collections.addAll(currenciesArray, allowedCurrencies);
            }

            if (!showCryptoCurrencies) {
                // Walks backwards so each removal shifts only indices that have already been
                // checked.
                for (int i = currenciesArray.size() - 1; i >= 0; i--) {
                    if (CurrenciesHelper.isCryptoCurrency(currenciesArray.get(i))) {
                        currenciesArray.remove(i);
                    }
                }
            }

            String searchText = txtSearch.getText().toString().trim();
            if (searchText.length() > 0) {
                for (int i = currenciesArray.size() - 1; i >= 0; i--) {
                    // While searching, codes that resolve to no Currency are dropped, because a
                    // null currency never matches.
                    if (!isCurrencyMatchSaerch(CurrenciesHelper.getCurrencyForCurrencyCode(currenciesArray.get(i)), searchText)) {
                        currenciesArray.remove(i);
                    }
                }

                // A free-text row is offered only when no allowed list limits the choice, the
                // upper-cased text is not already a row, and both search options are on.
                if (allowedCurrencies.length == 0) {
                    if (!currenciesArray.contains(searchText.toUpperCase())) {
                        if (showSearchField && showUseSearchTextAsCurrencyButton) {
                            // Under three characters the text itself becomes a row, e.g. "ab" adds
                            // "AB"; from three on, every known fiat and crypto currency that
                            // matches is appended by its full code, the upper-cased text is added
                            // only if the list is still empty, and the result is sorted.
                            if (searchText.length() < 3) {
                                currenciesArray.add(searchText.toUpperCase());
                            } else {

                                ArrayList<Currency> allCurrencies = new ArrayList<>(3000);
                                allCurrencies.addAll(CurrenciesHelper.currenciesArray());
                                allCurrencies.addAll(CurrenciesHelper.cryptoCurrenciesArray());

                                for (Currency currency : allCurrencies) {
                                    if (isCurrencyMatchSaerch(currency, searchText)) {
                                        currenciesArray.add(currency.fullCode());
                                    }
                                }
                                if (currenciesArray.size() <= 0) {
                                    currenciesArray.add(searchText.toUpperCase());
                                }
                                Collections.sort(currenciesArray);
                            }
                        }
                    }
                }
            }

            // Assigning the list and notifying the adapter both happen on the UI thread, so the
            // ListView refreshes in the same step in which its data changes.
            runOnUiThread(() -> {
                this.currenciesArray = currenciesArray;
                adapter.notifyDataSetChanged();
            });

        }, Throwable::printStackTrace));
    }

    /**
     * Only hides the soft keyboard; the list is already kept up to date by the text watcher.
     */
    private void tapSearchDone() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(txtSearch
                    .getWindowToken(), 0);
        }
    }

    @Override
    public void notifDetected(String eventName, Object obj, Object eventObj) {
        // Only the display-list change matters here; any other event is ignored.
        if (eventName.equals("MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED")) {
            reloadData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_currency_tableview_modal);
        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED");

        // The starting intent must carry extras, since they are read without a null check.
        Bundle extras = getIntent().getExtras();
        showSearchField = extras.getBoolean(EXTRA_SHOW_SEARCH_FIELD, false);
        showUseSearchTextAsCurrencyButton = extras.getBoolean(EXTRA_SHOW_USE_SEARCH_TEXT_AS_CURRENCY_BUTTON, false);
        showManageCurrenciesButton = extras.getBoolean(EXTRA_SHOW_MANAGE_CURRENCIES_BUTTON, true);
        showCurrenciesDescription = extras.getBoolean(EXTRA_SHOW_CURRENCIES_DESCRIPTION, true);
        showCryptoCurrencies = extras.getBoolean(EXTRA_SHOW_CRYPTO_CURRENCIES, true);
        if (extras.containsKey(EXTRA_ALLOWED_CURRENCIES)) {
            allowedCurrencies = extras.getStringArray(EXTRA_ALLOWED_CURRENCIES);
        }
        // A missing key or a null array both become an empty array, which reloadData treats as
        // unrestricted.
        if (allowedCurrencies == null) {
            allowedCurrencies = new String[]{};
        }

        currentCurrency = extras.getString(EXTRA_CURRENT_CURRENCY, null);
        needsLocalCurrency = extras.getBoolean(EXTRA_NEEDS_LOCAL_CURRENCY, false);

        tblData = findViewById(R.id.tblData);

        viewSearch = findViewById(R.id.viewSearch);
        txtSearch = findViewById(R.id.txtSearch);
        btnDelete = findViewById(R.id.btnDelete);

        lblTitle = findViewById(R.id.lblTitle);
        lblTitle.setText(extras.getString(EXTRA_LBL_TITLE));

        txtSearch.setHint(com.obdetra.libmoneywiz.R.string.LBL_SEARCH_ALL_CURRENCIES);
        txtSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            // The clear button shows only while there is text, and every edit reloads the filtered
            // list.
            public void afterTextChanged(Editable s) {
                btnDelete.setVisibility(s.toString().length() == 0 ? View.INVISIBLE : View.VISIBLE);
                reloadData();
            }
        });
        txtSearch.setOnKeyListener((v, keyCode, event) -> {
            // Enter is consumed and only hides the keyboard; all other keys go on to the field.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                tapSearchDone();
                return true;
            } else {
                return false;

            }
        });

        btnDelete.setVisibility(View.INVISIBLE);
        // Setting empty text fires afterTextChanged, which hides this button and reloads the
        // unfiltered list.
        btnDelete.setOnClickListener(v -> txtSearch.setText(""));

        if (!showSearchField) {
            viewSearch.setVisibility(View.GONE);
        }

        // Loading starts before the adapter exists; the adapter is touched only inside the
        // callback posted to the UI thread.
        reloadData();

        // The resource ids are 0 because getView builds every row itself.
        adapter = new InnerAdaper(this, 0, 0);
        tblData.setAdapter(adapter);
        tblData.setOnItemClickListener(this);

        tblData.setDivider(null);
        tblData.setCacheColorHint(getResources().getColor(R.color.color_tblCacheColorHint));
        tblData.setSelector(android.R.color.transparent);

        ((Button) findViewById(R.id.btnBack)).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position equal to the list size is the trailing manage-currencies row, and tapping it
        // does nothing here.
        if (position == currenciesArray.size()) {
            return;                                                                      //tapped manage currencies
        }

        String currencyNameSelected = currenciesArray.get(position);
        Currency currency = CurrenciesHelper.getCurrencyForCurrencyCode(currencyNameSelected);

        Intent returnIntent = new Intent();
        // Returns the bare code when looking that code up again yields the very same Currency
        // object; otherwise it returns the row string as stored, such as a typed free-text code.
        returnIntent.putExtra(RETURN_CURRENCY_NAME_SELECTED, (currency != null && CurrenciesHelper.getCurrencyForCurrencyCode(currency.code) == currency) ? currency.code : currencyNameSelected);
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    private class InnerAdaper extends ArrayAdapter<String> {
        public InnerAdaper(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {
            // One extra slot is counted after the currency rows when the manage row is shown.
            int count = currenciesArray.size();
            if (showManageCurrenciesButton) {
                count++;
            }
            return count;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (showManageCurrenciesButton && position == currenciesArray.size()) {
                // A recycled CurrencyTableCell can't serve as the description row, so a new view
                // is inflated; any other recycled view is reused.
                if (convertView == null || convertView instanceof CurrencyTableCell) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.cell_currency_description, parent, false);
                }

                TextView lblDescription = convertView.findViewById(R.id.lblDescription);
                lblDescription.setText(com.obdetra.libmoneywiz.R.string.LBL_MANAGE_CURRENCIES);

                GraphicsHelper.applyCustomFont(getContext(), convertView);
                return convertView;
            } else {
                CurrencyTableCell cell = null;
                if (convertView instanceof CurrencyTableCell) {
                    cell = (CurrencyTableCell) convertView;
                }

                if (cell == null) {
                    cell = new CurrencyTableCell(getContext());
                }

                // The label uses the resolved currency's code when it is non-empty, and otherwise
                // the raw row string.
                String currencyItem = currenciesArray.get(position);
                String currencyName = currencyItem;

                Currency currency = CurrenciesHelper.getCurrencyForCurrencyCode(currencyItem);
                if (currency != null && currency.code != null && currency.code.length() > 0) {
                    currencyName = currency.code;
                }

                if (showCurrenciesDescription) {
                    if (currency != null && currency.desc != null && currency.desc.length() > 0) {
                        // The checkmark test depends on the branch: the full code when a
                        // description exists, the shown name for unlisted codes, and the raw row
                        // string when descriptions are off.
                        cell.setCurrency(String.format("%s (%s)", currencyName, currency.desc), position, currentCurrency != null && currentCurrency.equals(currency.fullCode()));
                    } else {
                        cell.setCurrency(String.format("%s (%s)", currencyName, getContext().getString(com.obdetra.libmoneywiz.R.string.LBL_NOT_LISTED)), position, currentCurrency != null && currentCurrency.equals(currencyName));
                    }
                } else {
                    cell.setCurrency(currencyName, position, currentCurrency != null && currentCurrency.equals(currenciesArray.get(position)));
                }

                return cell;
            }
        }
    }
}
