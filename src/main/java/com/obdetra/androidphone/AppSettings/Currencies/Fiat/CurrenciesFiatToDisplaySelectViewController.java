/*
 * Shows a list of currencies that the user can check to add to the display list, with text
 * filtering. Data moves in two stages. First, initialSearchCurrencies builds the full ordered list
 * in orderedCurrenciesArray, either on the calling thread through reloadData or on a thread pool
 * through LoadDataTask. Then updateTableView filters that list by searchString into
 * currenciesArray, which the adapter reads directly, and notifies the adapter. Checking a cell
 * calls onCurrencySelected, which needs a conversion rate before it adds the currency to the
 * display list. A translations-changed notification starts a background reload.
 */
package com.obdetra.androidphone.AppSettings.Currencies.Fiat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.obdetra.androidphone.AppSettings.Currencies.CurrenciesToDisplaySelectCell;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.OnDataLoaderListener;
import com.obdetra.androidphone.ObjectTables.TableScrollDirectionDetector;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CurrenciesFiatToDisplaySelectViewController extends ListView
    implements NotificationObserver,
            TableScrollDirectionDetector.OnTableScrollDirectionListener,
            CurrenciesToDisplaySelectCell.CheckChangedListener {

    /**
     * An empty string means no filter. It must not be null, because searchCurrencies reads its
     * length. Assigning the field directly does not refresh the list; setSearchString does.
     */
    public String searchString = "";

    /**
     * Holds the full sorted list before the search filter is applied. reloadData refills it in
     * place, while LoadDataTask replaces it with a new list.
     */
    private List<Currency> orderedCurrenciesArray = new ArrayList<>();
    private EditText txtSearch;
    private boolean showManageCurrenciesButton;
    /**
     * The adapter is given this same list object in commonInit. It must only be changed in place
     * with clear and addAll, never reassigned, or the adapter would keep reading the old list.
     */
    private List<Currency> currenciesArray = new ArrayList<>();
    private String currentCurrency;
    /**
     * Fiat is on and crypto is off by default. If both flags are false, initialSearchCurrencies
     * returns an empty list.
     */
    private boolean showFiatCurrencies = true;
    private boolean showCryptoCurrencies = false;

    private OnDataLoaderListener mOnDataLoaderListener;

    private InnerAdaper adapter;

    public CurrenciesFiatToDisplaySelectViewController(Context context) {
        super(context);
        commonInit();
    }

    public CurrenciesFiatToDisplaySelectViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public CurrenciesFiatToDisplaySelectViewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    private void commonInit() {
        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setScrollingCacheEnabled(false);
        setPersistentDrawingCache(ViewGroup.PERSISTENT_SCROLLING_CACHE);
        // The base ArrayAdapter receives no objects. The inner adapter keeps its own reference to
        // currenciesArray and overrides getCount and getView to read from it.
        adapter = new InnerAdaper(getContext(), R.layout.cell_currencies_to_display_select, R.id.currencyNameLabel, currenciesArray);
        setAdapter(adapter);

        // notifDetected responds to this name by calling loadData.
        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCIES_TRANSLATIONS_CHANGED");
    }

    /**
     * Builds the display order in four steps: it gathers the enabled currency sets, sorts them by
     * fullCode, sorts them again with selected currencies first, and then moves the default
     * currency to index 0. It reads shared manager state and can run on a worker thread through
     * LoadDataTask.
     */
    private List<Currency> initialSearchCurrencies() {
        List<Currency> searchCurrenciesArray = new ArrayList<>();

        List<Currency> tmpArray = new ArrayList<>();
        if (showFiatCurrencies) {
            tmpArray.addAll(CurrenciesHelper.currenciesArray());
        }

        if (showCryptoCurrencies) {
            tmpArray.addAll(CurrenciesHelper.cryptoCurrenciesArray());
        }


        List<Currency> tmpCurrArray = ArrayHelper.sortCurrencyArray(tmpArray, "fullCode", true);

        searchCurrenciesArray.clear();
        // The sorted result is copied into a new list, so the sort and removal below never change
        // the list that the helper returned.
        searchCurrenciesArray.addAll(tmpCurrArray);

        // Currencies already displayed come first, each group ordered by code
        final List<String> currCodesToDisplay = ObdeTraManager.sharedManager().currenciesToDisplayArray();
        // Example: if the display list holds USD and EUR, then AUD, EUR, JPY and USD are sorted
        // into EUR, USD, AUD, JPY.
        Collections.sort(searchCurrenciesArray, new Comparator<Currency>() {

            @Override
            public int compare(Currency o1, Currency o2) {
                boolean o1_selected = currCodesToDisplay.contains(o1.fullCode());
                boolean o2_selected = currCodesToDisplay.contains(o2.fullCode());

                if (o1_selected == o2_selected) {
                    return o1.fullCode().compareTo(o2.fullCode());
                } else {
                    return o1_selected  ? -1 : 1;
                }
            }
        });


        // This value is compared with Currency.code, whereas the ordering above uses fullCode.
        String defaultCurBef = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();

        // The default currency is moved to the top
        Currency foundCur = null;
        for (Currency cur : searchCurrenciesArray) {
            if (cur.code.equals(defaultCurBef) ) {
               foundCur = cur;
               // The break right after remove ends the loop before the iterator is used again;
               // continuing would throw ConcurrentModificationException. Only the first match is
               // moved.
               searchCurrenciesArray.remove(cur);
                break;
            }
        }

        // Example: if the default is JPY and the list is EUR, USD, AUD, JPY, the result is JPY,
        // EUR, USD, AUD. If no currency matches, the order is left as it is.
        if (foundCur != null) {
            searchCurrenciesArray.add(0, foundCur);
        }

        return searchCurrenciesArray;
    }

    /**
     * Matches the search text as a case-insensitive substring, using the default locale, against
     * code, description or sign. A null field is skipped, and matches keep their order from
     * orderedCurrenciesArray. Example: "eu" matches a currency whose code is EUR. An empty string
     * returns every currency.
     */
    private ArrayList<Currency> searchCurrencies(String searchString) {
        ArrayList<Currency> searchCurrenciesArray = new ArrayList<>();

        searchCurrenciesArray.clear();
        if (searchString.length() > 0) {
            Locale loc = Locale.getDefault();

            for (int i = 0; i < orderedCurrenciesArray.size(); i++) {
                Currency currency = orderedCurrenciesArray.get(i);

                if ((currency.code != null && currency.code.toLowerCase(loc).contains(searchString.toLowerCase(loc))) ||
                        (currency.desc != null && currency.desc.toLowerCase(loc).contains(searchString.toLowerCase(loc))) ||
                        (currency.sign != null && currency.sign.toLowerCase(loc).contains(searchString.toLowerCase(loc)))) {
                    searchCurrenciesArray.add(currency);
                }
            }
        }  else {
            searchCurrenciesArray.addAll(orderedCurrenciesArray);
        }

        return searchCurrenciesArray;
    }

    public String getCurrentCurrency() {
        return currentCurrency;
    }

    public boolean isShowCryptoCurrencies() {
        return showCryptoCurrencies;
    }

    public boolean isShowFiatCurrencies() {
        return showFiatCurrencies;
    }

    public boolean isShowManageCurrenciesButton() {
        return showManageCurrenciesButton;
    }

    /**
     * This is the asynchronous counterpart of reloadData, and each call starts a separate task.
     * The list is only refiltered later, on the main thread, in onPostExecute. When tasks overlap,
     * whichever background step finishes last decides orderedCurrenciesArray.
     */
    public void loadData() {
        LoadDataTask task = new LoadDataTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    @Override
    public void notifDetected(String name, Object sender, Object info) {
        if (name.equals("MWM_EVENT_CURRENCIES_TRANSLATIONS_CHANGED")) {
            loadData();
        }
    }

    /**
     * A cell calls this through CheckChangedListener. It converts 1.0 of the chosen currency into
     * the default currency only to check that a rate is available. The listener's start and finish
     * calls surround the whole request.
     */
    @Override
    public void onCurrencySelected(final CheckBoxButton checkBox, final String currencyCode) {
        if (mOnDataLoaderListener != null) {
            mOnDataLoaderListener.controlStartedLoading(this);
        }

        CurrencyConverter.convertCurrency(currencyCode, ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency(),
                1.0, new CompleteBlock() {

                    @Override
                    public void complete(Object object) {
                        // A null result means no rate could be obtained.
                        final Double convAmount = ((Double) object);
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The dialog and the checkbox change need the main thread, so the result
                        // is posted to the main looper whichever thread ran the callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (convAmount == null) {
                                    new AlertDialog.Builder(getContext())
                                            .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_CANT_DOWNLOAD_CURRENCY_RATE)
                                            .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
                                            .show();

                                    // The checkbox is unchecked again so that it does not show a
                                    // currency that was never added.
                                    if (checkBox != null) {
                                        checkBox.setChecked(false);
                                    }
                                } else {
                                    ObdeTraManager.sharedManager().addCurrencyToDisplayList(currencyCode);
                                }

                                // This runs for both outcomes, so each controlStartedLoading call
                                // above has a matching finish call.
                                if (mOnDataLoaderListener != null) {
                                    mOnDataLoaderListener.controlFinishedLoading(CurrenciesFiatToDisplaySelectViewController.this);
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public void onTableScrollDirectionChange(AbsListView view, boolean goInUp) {

    }

    @Override
    public void onTableScrolledToDirection(AbsListView view, boolean goInUp) {

    }

    /**
     * Rebuilds synchronously on the calling thread, then updateTableView copies the new order,
     * filtered by the current search, into currenciesArray.
     */
    public void reloadData() {
        orderedCurrenciesArray.clear();
        orderedCurrenciesArray.addAll(initialSearchCurrencies());
        updateTableView();
    }

    public void reloadTableData() {
        adapter.notifyDataSetChanged();
    }

    public void setCurrentCurrency(String currentCurrency) {
        this.currentCurrency = currentCurrency;
    }

    public void setOnDataLoaderListener(OnDataLoaderListener onDataLoaderListener) {
        mOnDataLoaderListener = onDataLoaderListener;
    }

    /**
     * Only refilters the existing ordered list; it does not rebuild the set of currencies.
     */
    public void setSearchString(String searchString) {
        this.searchString = searchString;
        updateTableView();
    }

    public void setShowCryptoCurrencies(boolean showCryptoCurrencies) {
        this.showCryptoCurrencies = showCryptoCurrencies;
        reloadData();
    }

    /**
     * Changes both flags with a single synchronous rebuild, instead of the two rebuilds that
     * calling the two single setters would cause.
     */
    public void setShowFiatAndCryptoCurrencies(boolean showFiatCurrencies, boolean showCryptoCurrencies) {
        this.showFiatCurrencies = showFiatCurrencies;
        this.showCryptoCurrencies = showCryptoCurrencies;
        reloadData();
    }

    public void setShowFiatCurrencies(boolean showFiatCurrencies) {
        this.showFiatCurrencies = showFiatCurrencies;
        reloadData();
    }

    public void setShowManageCurrenciesButton(boolean showManageCurrenciesButton) {
        this.showManageCurrenciesButton = showManageCurrenciesButton;
    }

    public void setTxtSearch(EditText txtSearch) {
        this.txtSearch = txtSearch;
    }

    /**
     * Changes the adapter's backing list and notifies the adapter, so it has to run on the main
     * thread. LoadDataTask calls it from onPostExecute for this reason.
     */
    public void updateTableView() {
        ArrayList<Currency> tmpArray = searchCurrencies(searchString);
        currenciesArray.clear();
        currenciesArray.addAll(tmpArray);
        reloadTableData();
    }

    /**
     * ArrayAdapter's own item methods, such as getItem, are not overridden and read the base
     * adapter's empty store.
     */
    private class InnerAdaper extends ArrayAdapter<Currency> {
        private List<Currency> items;

        public InnerAdaper(Context context, int resource, int textViewResourceId, List<Currency> objects) {
            super(context, resource, textViewResourceId);
            items = objects;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CurrenciesToDisplaySelectCell cellView = null;

            // A recycled view is reused only when it is a cell. A new cell is given this
            // controller as its check listener once, when it is created.
            if (convertView  instanceof CurrenciesToDisplaySelectCell) {
                cellView = (CurrenciesToDisplaySelectCell) convertView;
            }

            if (cellView == null) {
                cellView = new CurrenciesToDisplaySelectCell(getContext());
                cellView.setCheckChangedListener(CurrenciesFiatToDisplaySelectViewController.this);
            }

            cellView.setCurrency(items.get(position), position);
            return cellView;
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, and their listener calls surround the
     * load. The String type parameters only carry an empty placeholder.
     */
    public class LoadDataTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... values) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            // A new list is assigned rather than the existing one being filled. The adapter's list
            // stays unchanged until onPostExecute calls updateTableView.
            orderedCurrenciesArray = initialSearchCurrencies();
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (mOnDataLoaderListener != null) {
                mOnDataLoaderListener.controlFinishedLoading(CurrenciesFiatToDisplaySelectViewController.this);
            }

            updateTableView();
        }

        @Override
        protected void onPreExecute() {
            if (mOnDataLoaderListener != null) {
                mOnDataLoaderListener.controlStartedLoading(CurrenciesFiatToDisplaySelectViewController.this);
            }
        }
    }
}
