/*
 * Loads fiat and crypto currency lists from plist files, indexes them by code, and serves lookups,
 * fraction-digit counts, parser choice and icons through one lazily created shared instance. The
 * files are copied from the app assets into the app data directory. The constructor runs on the
 * first sharedCurrenciesHelper call. It loads both lists and calls refreshCryptoCurrenciesList. If
 * the stored update time is older than 24 hours, that method downloads a JSON crypto list on a
 * background thread, writes it to the crypto plist with writeCurrenciesArrayToPlistFile, and
 * reloads it through loadCurrenciesFromPlist. Icons are looked up in an in-memory map, then on
 * disk, and otherwise are drawn as a lettered circle or downloaded.
 */
package com.obdetra.libmoneywiz.Utils.Currencies;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.PlistParser.IntegerObject;
import com.obdetra.libmoneywiz.Utils.PlistParser.PListArray;
import com.obdetra.libmoneywiz.Utils.PlistParser.PListDict;
import com.obdetra.libmoneywiz.Utils.PlistParser.PListException;
import com.obdetra.libmoneywiz.Utils.PlistParser.PListParser;
import com.obdetra.libmoneywiz.Utils.PlistParser.StringObject;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CurrenciesHelper {
    private static final String COIN_MARKET_CAP_ID = "coinMarketCapId";
    private static final String COIN_MARKET_CAP_ID_V1 = "coinMarketCapIdV1";
    private static final String CURRENCY_CODE = "currencyCode";
    private static final String CURRENCY_DESCRIPTION = "currencyDesc";
    private static final String FRACTION_DIGIT_COUNT = "numberOfDigits";
    /**
     * Refresh age limit in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, passed by the
     * constructor to refreshCryptoCurrenciesList.
     */
    private static final Integer CRYPTO_CURRENCIES_LIST_UPDATE_TIMEOUT = 24 * 60 * 60 * 1000;
    private static final String LOCALE_ID = "localeID";
    private static final String CURRENCY_COUNTRY = "currencyCountry";

    public static final String OBSERVICES_WIZ_MONEY_GET_ALL_CRYPTOS = "https://services.example/get_all_cryptos.php";
    private static final String OPTIONAL_URL = "optionalUrl";
    private static final String SIGN = "sign";

    private static CurrenciesHelper sharedCurrenciesHelper = null;
    /**
     * Guards only the creation of the shared instance in sharedCurrenciesHelper, not reads of the
     * lists or maps.
     */
    private static Object syncLock = new Object();

    /**
     * Fiat currencies in plist order. They are matched by currencyForLocale and returned by the
     * static accessors.
     */
    private ArrayList<Currency> currenciesArray;
    /**
     * Crypto currencies from the crypto plist. Replaced wholesale on the download thread when a
     * refreshed list has been written.
     */
    private ArrayList<Currency> cryptoCurrenciesArray;
    /**
     * Fiat lookup keyed by code only. If codes repeat, the last entry in the plist wins, because
     * put overwrites.
     */
    private Map<String, Currency> currenciesDictionary;
    /**
     * Crypto lookup holding both bare codes and composite "code+id" keys, built by
     * currenciesDictFromCurrenciesArray.
     */
    private Map<String, Currency> cryptoCurrenciesDictionary;

    /**
     * Synchronized because loadIconForHolding fills it from background threads. Keys are icon file
     * names, which include the holding kind and the pixel size.
     */
    private Map<String, Bitmap> iconsMemoryCache;

    @SuppressLint("NewApi")
    private CurrenciesHelper()
    {
        // Fiat descriptions are localized here (true), and crypto ones below are not (false).
        this.currenciesArray = loadCurrenciesFromPlist("currencies_fiat.plist", true);
        this.currenciesDictionary =new HashMap<String, Currency>();

        for (Currency currency : this.currenciesArray)
        {
            this.currenciesDictionary.put(currency.code, currency);
        }

        this.cryptoCurrenciesArray = loadCurrenciesFromPlist("currencies_crypto_v2.plist", false);
        // The crypto map is built by a helper so a code shared by several coins gets both a bare
        // key and per-id keys, unlike the fiat loop above.
        this.cryptoCurrenciesDictionary = currenciesDictFromCurrenciesArray(this.cryptoCurrenciesArray);

        this.iconsMemoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

        // Delete old Crypto Currencies List
        try
        {
            // Removes a crypto list file name that this class no longer reads. A failed or missing
            // delete is ignored.
            String filePathOld = FSHelper.applicationDataDirectory() + "/" + "currencies_crypto.plist";
            (new File(filePathOld)).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs inside sharedCurrenciesHelper's lock. When a refresh is due it only starts a thread
        // and returns, so construction does not wait for the network.
        this.refreshCryptoCurrenciesList(CRYPTO_CURRENCIES_LIST_UPDATE_TIMEOUT, null);

    }

    public static ArrayList<com.obdetra.libmoneywiz.Utils.Currencies.Currency> cryptoCurrenciesArray()
    {
        return CurrenciesHelper.sharedCurrenciesHelper().cryptoCurrenciesArray;
    }

    /**
     * Builds a new list on each call, so callers may modify it. Codes come out in plist order and
     * may repeat.
     */
    public static ArrayList<String> cryptoCurrenciesCodesArray()
    {
        ArrayList<String> cryptoCurrenciesCodesArray = new ArrayList<String>();
        for (com.obdetra.libmoneywiz.Utils.Currencies.Currency currency : CurrenciesHelper.sharedCurrenciesHelper().cryptoCurrenciesArray)
        {
            cryptoCurrenciesCodesArray.add(currency.code);
        }

        return cryptoCurrenciesCodesArray;
    }

    public static ArrayList<com.obdetra.libmoneywiz.Utils.Currencies.Currency> currenciesArray()
    {
        return CurrenciesHelper.sharedCurrenciesHelper().currenciesArray;
    }

    public static ArrayList<String> currenciesCodesArray()
    {
        ArrayList<String> currenciesCodesArray = new ArrayList<String>();
        for (Currency currency : CurrenciesHelper.sharedCurrenciesHelper().currenciesArray)
        {
            currenciesCodesArray.add(currency.code);
        }

        return currenciesCodesArray;
    }

    /**
     * Finds the fiat currency for a locale in two passes. First it compares the java.util.Currency
     * code for the locale, for example "EUR" for Locale.GERMANY, against each code. Then it
     * compares the last two characters of each comma-separated locale ID with
     * locale.getISO3Country(). Returns null if neither pass finds a match.
     */
    public static Currency currencyForLocale(Locale locale)
    {
        ArrayList<Currency> currenciesArray = sharedCurrenciesHelper().currenciesArray;

        String currencyCode = "USD";

        try
        {
            // getInstance throws for locales with no country or an unsupported one, and the empty
            // catch then keeps "USD" as the code tried in the first pass.
            currencyCode = java.util.Currency.getInstance(locale).getCurrencyCode();
        }
        catch (Exception e)
        {}

        // Attempt to match currency by currency code
        for (Currency currency : currenciesArray)
        {
            if (ObdeTraManager.safeEquals(currency.code, currencyCode)) return currency;
        }

        // Attempt to match currency using country ISO3
        String iso3Country = locale.getISO3Country();
        for (Currency currency : currenciesArray)
        {
            String[] localeIDsTab = StringsHelper.customSplitFromString(currency.localesID, ",");

            for (String localeID : localeIDsTab)
            {
                if (localeID.length() >= 2)
                {
                    // Only IDs of length two or more are compared, so substring never gets a
                    // negative start.
                    String localeIDCC = localeID.substring(localeID.length() - 2, localeID.length());

                    if (ObdeTraManager.safeEquals(localeIDCC, iso3Country))
                        return currency;
                }
            }
        }

        return null;
    }

    /**
     * Draws a filled circle 32dp wide and overlays text. At density 2.0 the bitmap is 64x64 px,
     * the radius is 32, and drawText gets a text size of (int)(64 * 0.8) = 51.
     */
    private Bitmap customCurrencyIconWithText(String text)
    {
        Bitmap bitmap = null;
        int iSize = (int)pxFromDp(AppDelegate.getContext(), 32);
        bitmap = Bitmap.createBitmap(iSize, iSize, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(true);

        Canvas tempCanvas = new Canvas(bitmap);

        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.parseColor("#5A8AFF"));

        tempCanvas.drawCircle(iSize / 2, iSize / 2, iSize / 2, fillPaint);

        return drawText(text, (int)(bitmap.getHeight()*0.8), bitmap);
    }

    /**
     * Blocking network call, so call it off the main thread. Returns null when the response is
     * empty or the body is not a JSON array. Otherwise returns one map per valid element, keyed
     * like the plist entries that writeCurrenciesArrayToPlistFile writes.
     */
    public static ArrayList<HashMap> downloadCryptoCurrenciesList()
    {
        Log.d("CurrenciesHelper", "downloadCryptoCurrenciesList");
        try
        {
            // The second argument 10 is passed through to URLHelper unchanged.
            String cryptoCurrenciesListNSStringContents = URLHelper.stringWithContentsOfURL(OBSERVICES_WIZ_MONEY_GET_ALL_CRYPTOS, 10);

            if (cryptoCurrenciesListNSStringContents != null &&
                cryptoCurrenciesListNSStringContents.length() > 0)
            {
                JSONArray data = new JSONArray(cryptoCurrenciesListNSStringContents);

                ArrayList<HashMap> result = new ArrayList<HashMap>();

                for (int i = 0; i < data.length(); i++)
                {
                    try
                    {
                        JSONObject subObject = data.getJSONObject(i);

                        HashMap cryptoCurrency = new HashMap();
                        String cmc_id_string = subObject.getString("cmc_id");
                        cryptoCurrency.put(COIN_MARKET_CAP_ID, cmc_id_string);
                        cryptoCurrency.put(COIN_MARKET_CAP_ID_V1, subObject.getString("slug"));
                        cryptoCurrency.put(CURRENCY_CODE, subObject.getString("symbol"));
                        cryptoCurrency.put(CURRENCY_DESCRIPTION, subObject.getString("name"));
                        // Every downloaded coin gets 8 fraction digits and empty locale and sign.
                        // Only the entry whose cmc_id equals 1 gets a sign below.
                        cryptoCurrency.put(FRACTION_DIGIT_COUNT, 8);
                        cryptoCurrency.put(LOCALE_ID, "");
                        cryptoCurrency.put(SIGN, "");

                        // A non-numeric cmc_id throws here, before result.add, so that element is
                        // dropped while the rest of the array is still processed.
                        int cmcId = Integer.valueOf(cmc_id_string);

                        if (cmcId == 1)
                        {
                            cryptoCurrency.put(SIGN, "฿");
                        }

                        result.add(cryptoCurrency);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                return result;
            }
        }
        catch (Exception e)
        {

        }

        return null;
    }

    /**
     * Starts a new thread on every call, and the callback runs on that thread. When the download
     * returns null the callback is never called, so callers waiting on it get nothing.
     */
    public static void downloadCryptoCurrenciesListAsync(final CompleteBlock<ArrayList<HashMap>> completeBlock)
    {
        Thread t = new Thread()
        {
            ArrayList<HashMap> currenciesList = null;
            public void run()
            {
                currenciesList = downloadCryptoCurrenciesList();
                if (currenciesList != null && completeBlock != null)
                    completeBlock.complete(currenciesList);
            }
        };
        t.start();
    }

    /**
     * Returns a mutable copy of the bitmap with text centred on it, or null if anything throws.
     * getTextBounds measures relative to the baseline, so subtracting bounds.centerX() and
     * bounds.centerY() from the bitmap centre places the middle of the glyphs at the middle of the
     * image. scale is 1, so it changes nothing.
     */
    private Bitmap drawText(String text, int textSize, Bitmap bitmap)
    {
        try
        {
            // Get the config of source bitmap and use the same
            Bitmap.Config config = bitmap.getConfig();
            // getConfig() can return null for some bitmap formats, and copy() needs a real config.
            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }

            // Create new bitmap copy
            Bitmap newBitmap = bitmap.copy(config, true);
            Canvas newCanvas = new Canvas(newBitmap);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.rgb(255, 255, 255));
            float scale = 1;
            textPaint.setTextSize((int) (textSize * scale));
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);

            // Draw text in canvas
            newCanvas.drawText(text, (newBitmap.getWidth() / 2 - bounds.centerX()) * scale, (newBitmap.getHeight() / 2 - bounds.centerY()) * scale, textPaint);

            return newBitmap;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Looks up fiat first, then crypto, and returns 2 when the code is unknown or null.
     */
    public static int fractionDigitsCountForCurrencyCode(String currencyCode)
    {
        CurrenciesHelper.sharedCurrenciesHelper();
        Currency currency = CurrenciesHelper.getCurrencyForCurrencyCode(currencyCode);

        if (currency != null)
        {
            return currency.fractionDigitsCount;
        }

        return 2;
    }

    public static Currency getCurrencyForCurrencyCode(String currencyCode)
    {
        return CurrenciesHelper.getCurrencyForCurrencyCode(currencyCode, true);
    }

    /**
     * Without the solver only fiat codes resolve. With it, a code that is not fiat is tried in the
     * crypto map, which also accepts composite keys such as "ABC+10".
     */
    public static Currency getCurrencyForCurrencyCode(String currencyCode, boolean withCurrencyAmbiguitySolver)
    {
        Currency currency = CurrenciesHelper.sharedCurrenciesHelper().currenciesDictionary.get(currencyCode);

        if (currency == null && withCurrencyAmbiguitySolver == true)
        {
            currency = CurrenciesHelper.sharedCurrenciesHelper().cryptoCurrenciesDictionary.get(currencyCode);
        }

        return currency;
    }

    /**
     * A code present in both maps counts as fiat. Unknown or null codes give false.
     */
    public static boolean isCryptoCurrency(String currencyCode)
    {
        Currency currency = CurrenciesHelper.sharedCurrenciesHelper().currenciesDictionary.get(currencyCode);

        if (currency != null)
        {
            return false;
        }
        else
        {
            if (CurrenciesHelper.sharedCurrenciesHelper().cryptoCurrenciesDictionary.get(currencyCode) != null)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when no refresh has been recorded, which makes refreshCryptoCurrenciesList
     * treat the list as stale.
     */
    public static Date lastCurrenciesListUpdateDate()
    {
        SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", android.content.Context.MODE_PRIVATE);
        String currenciesListUpdateDate = preferences.getString("lastCurrenciesListUpdateDate", null);

        if (currenciesListUpdateDate == null)
        {
            return null;
        }
        else
        {
            return DateHelper.dateFromString(currenciesListUpdateDate, "yyyy-MM-dd HH:mm:ss");
        }
    }

    /**
     * Copies the asset to the data directory if no copy exists, then parses it as a plist array of
     * dicts. If a required key (code, sign, description or digit count) is missing, the loop
     * stops, and only the entries read so far are kept. Localization still runs on that partial
     * list.
     */
    private ArrayList<Currency> loadCurrenciesFromPlist(String fileName, boolean processLocalizedDescriptions)
    {
        ArrayList<Currency> currenciesArray = new ArrayList<Currency>();

        try
        {
            String filePath = (FSHelper.applicationDataDirectory() + "/" + fileName);

            // Delete the stored plist once so that it is copied again from the assets
            if (fileName != null)
            {
                SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", android.content.Context.MODE_PRIVATE);
                // The flag is keyed by file name plus a fixed suffix, so each file is
                // force-deleted once per suffix. The flag is saved only when a delete succeeded,
                // so while no stored copy exists the check runs again on each load.
                String keyName = fileName + "_updated_303";
                if (!prefs.getBoolean(keyName, false)) {
                    boolean fileWasDeleted = false;

                    if ((new File(filePath)).delete())
                    {
                        fileWasDeleted = true;
                    }

                    if (fileWasDeleted)
                    {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(keyName, true);
                        editor.commit();
                    }
                }
            }

            if (!(new File(filePath)).exists())
            {
                // Copies the bundled asset in 1024-byte chunks. The stored copy is what gets
                // parsed, and a later refresh of the crypto list overwrites it.
                InputStream is = AppDelegate.getContext().getAssets().open(fileName);

                OutputStream outputStream = null;
                outputStream = new FileOutputStream(filePath);

                int cache;
                byte buffer[] = new byte[1024];

                while ((cache=is.read(buffer)) > 0){
                    outputStream.write(buffer, 0, cache);
                }
                outputStream.flush();
                outputStream.close();

                is.close();
            }

            InputStream parsedFileStream = new FileInputStream(filePath);
            PListArray data = (PListArray)PListParser.parse(parsedFileStream);

            for (int i = 0; i < data.size(); i++)
            {
                PListDict subObject = data.getPListDict(i);

                Currency currency = new Currency();

                // Optional keys default to "", except localesID, which stays null when absent.
                // Downloaded crypto entries carry no country, so the has() checks matter for them.
                currency.coinMarketCapId = subObject.has(COIN_MARKET_CAP_ID) ? subObject.getString(COIN_MARKET_CAP_ID) : "";
                currency.coinMarketCapIdV1 = subObject.has(COIN_MARKET_CAP_ID_V1) ? subObject.getString(COIN_MARKET_CAP_ID_V1) : "";
                currency.country = subObject.has(CURRENCY_COUNTRY) ? subObject.getString(CURRENCY_COUNTRY) : "";
                currency.code = subObject.getString(CURRENCY_CODE);
                currency.sign = subObject.getString(SIGN);
                currency.desc = subObject.getString(CURRENCY_DESCRIPTION);
                currency.localesID = subObject.has(LOCALE_ID) ? subObject.getString(LOCALE_ID) : null;
                currency.fractionDigitsCount = subObject.getInt(FRACTION_DIGIT_COUNT);

                currenciesArray.add(currency);
            }

        }
        catch (Exception e)
        {
            Log.e("main", "Exception: " + e.getMessage());
        }

        if (processLocalizedDescriptions)
        {
            this.processCurrenciesLocalizedDescriptions(currenciesArray);
        }

        return currenciesArray;
    }

    /**
     * Same lookup and fallback of 2 as fractionDigitsCountForCurrencyCode.
     */
    public static int numberOfDigitsForCurrencyCode(String currencyCode)
    {
        CurrenciesHelper.sharedCurrenciesHelper();
        Currency currency = CurrenciesHelper.getCurrencyForCurrencyCode(currencyCode,  true);

        if (currency != null)
        {
            return currency.fractionDigitsCount;
        }

        return 2;
    }

    /**
     * Replaces each description with a localized string in the app's chosen language, or the
     * auto-detected one if none is set. Currencies without a matching string keep their plist
     * description, because the empty catch swallows the lookup failure.
     */
    @SuppressLint("NewApi")
    private void processCurrenciesLocalizedDescriptions(ArrayList<Currency> currenciesArray)
    {
        String current_lang_code = LanguageSwitcherManager.sharedManager().getCurrentLanguageCode();
        if (current_lang_code == null)
        {
            current_lang_code = LanguageSwitcherManager.sharedManager().autoDetectedLanguageCode();
        }

        Locale locale = new Locale(current_lang_code);

        Configuration config = new Configuration();
        config.locale = locale;

        Locale currentSystemLocale = Locale.getDefault();

        // The new Resources shares the app's AssetManager but uses a Configuration with the chosen
        // locale, so getString below resolves in that language.
        Resources resources = new Resources(AppDelegate.getContext().getResources().getAssets(), AppDelegate.getContext().getResources().getDisplayMetrics(), config);

        for (Currency currency : currenciesArray)
        {
            try
            {
                // Localized description is looked up by resource name
                String formatString = "CURRENCY_DESCRIPTION_FOR_%s";

                // The string is looked up by name through reflection. For example, code "EUR"
                // requires a public static field named CURRENCY_DESCRIPTION_FOR_EUR on the string
                // class. The field's int value is the resource id.
                Field field = R.string.class.getField(String.format(formatString, currency.code));
                currency.desc = resources.getString(field.getInt(null));
            }
            catch (Exception e)
            {}
        }

        // Switch the shared assets back to the system locale
        config.locale = currentSystemLocale;
        Resources refresh_resources = new Resources(AppDelegate.getContext().getResources().getAssets(), AppDelegate.getContext().getResources().getDisplayMetrics(), config);

        // The returned string is discarded. Only building this Resources with the system locale
        // and reading from it matters here.
        refresh_resources.getString(R.string.BTN_NONE);
    }

    /**
     * Converts dp to pixels with the display density. For example, 32dp at density 3.0 gives 96px.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * A null date stores a null string, which SharedPreferences treats as removal. The next
     * lastCurrenciesListUpdateDate call then returns null and forces a refresh.
     */
    public static void setLastCurrenciesListUpdateDate(Date date)
    {
        String currenciesListUpdateDate = null;

        if (date != null) {
            currenciesListUpdateDate = DateHelper.dateToString(date, "yyyy-MM-dd HH:mm:ss");
        }

        SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lastCurrenciesListUpdateDate", currenciesListUpdateDate);

        editor.commit();
    }

    /**
     * The first caller builds the instance while holding the lock, so the file loading and the
     * refresh check happen only once. Callers racing at startup wait for that.
     */
    public static CurrenciesHelper sharedCurrenciesHelper()
    {
        synchronized(syncLock)
        {
            if (sharedCurrenciesHelper == null)
            {
                sharedCurrenciesHelper = new CurrenciesHelper();
            }
        }
        return sharedCurrenciesHelper;
    }

    /**
     * Maps the bare code to the first currency with that code and maps "code+coinMarketCapId" to
     * each currency. Two entries with code "ABC" and ids "10" and "20" give "ABC" to the first
     * one, plus keys "ABC+10" and "ABC+20". An empty id gives the key "ABC+".
     */
    Map<String, com.obdetra.libmoneywiz.Utils.Currencies.Currency> currenciesDictFromCurrenciesArray(List<com.obdetra.libmoneywiz.Utils.Currencies.Currency> currenciesArray)
    {
        Map<String, com.obdetra.libmoneywiz.Utils.Currencies.Currency> currenciesDict = new HashMap<String, com.obdetra.libmoneywiz.Utils.Currencies.Currency>(currenciesArray.size());


        for (com.obdetra.libmoneywiz.Utils.Currencies.Currency currency : currenciesArray)
        {
            if (!currenciesDict.containsKey(currency.code))
            {
                currenciesDict.put(currency.code, currency);
            }

            currenciesDict.put(String.format("%s+%s", currency.code, currency.coinMarketCapId), currency);
        }

        return currenciesDict;
    }

    public Currency getCryptoCurrencyForCryptoCurrencyCode(String cryptoCurrencyCode)
    {
        return this.cryptoCurrenciesDictionary.get(cryptoCurrencyCode);
    }

    public com.obdetra.libmoneywiz.Utils.Currencies.Currency getObjectForKeyFromCurrencyArray(String currencyCode)
    {
        return this.currenciesDictionary.get(currencyCode);
    }

    /**
     * Crypto codes get MWCurrencyParser. Fiat and unknown codes get CSVCurrencyParser, and a new
     * parser is created on each call.
     */
    public CurrencyParser getParserFor(String currencyCode)
    {
        CurrencyParser result = null;

        if (CurrenciesHelper.isCryptoCurrency(currencyCode))
        {
            result = new MWCurrencyParser();
        }
        else
        {
            result = new CSVCurrencyParser();
        }

        return result;
    }

    /**
     * Resolves an icon for a holding and delivers it through complete. The search goes in-memory
     * cache, then a cached PNG on disk, then a drawn or downloaded icon. The callback runs on the
     * caller's thread, except in the crypto download path, where it runs on a new thread. A null
     * or empty name completes with null.
     */
    public void loadIconForHolding(final String holdingName, int holdingType, final int iconSize, final CompleteBlock<Bitmap> complete)
    {
        if (holdingName != null && holdingName.length() > 0)
        {
            boolean isCrypto = false;

            // Holding type 1 is a currency holding
            if (holdingType == 1)
                isCrypto = CurrenciesHelper.isCryptoCurrency(holdingName);

            String iconCacheFileName;

            // The file name includes kind, name and size, so the same holding at two sizes is
            // cached separately. For example, "ABC" at 64 gives icon_currency_crypto_ABC_64.png.
            if (isCrypto)
                iconCacheFileName = String.format("icon_currency_crypto_%s_%d.png", holdingName, iconSize);
            else {
                if (holdingType == 1)
                    iconCacheFileName = String.format("icon_currency_fiat_%s_%d.png", holdingName, iconSize);
                else
                    iconCacheFileName = String.format("icon_stock_%s_%d.png", holdingName, iconSize);
            }

            if (this.iconsMemoryCache.containsKey(iconCacheFileName))
            {
                if (complete != null)
                    complete.complete(this.iconsMemoryCache.get(iconCacheFileName));

                return;
            }

            String iconCachePath = null;
            try
            {
                iconCachePath = FSHelper.applicationDataDirectory() + "/icons/currencies/" + iconCacheFileName;
            }
            catch  (Exception e)
            {
                e.printStackTrace();
            }

            Bitmap iconBitmap = BitmapFactory.decodeFile(iconCachePath);

            if (iconBitmap != null)
            {
                if (complete != null)
                {
                    complete.complete(iconBitmap);
                }
            }
            else
            {
                // Fiat currencies and other holdings get a circle with the first character of the
                // currency sign. If no currency matches the name, or the sign is empty, the first
                // character of the name is used. These drawn icons go only into the memory cache,
                // not to disk.
                if (!isCrypto)
                {
                    Currency currency = CurrenciesHelper.getCurrencyForCurrencyCode(holdingName);
                    String currencySign = null;

                    if (currency != null && currency.sign != null && currency.sign.length() > 0)
                        currencySign = currency.sign;
                    else
                        currencySign = holdingName.substring(0, 1);

                    Bitmap bitmap = customCurrencyIconWithText(currencySign.substring(0, 1));

                    if (bitmap != null)
                    {
                        this.iconsMemoryCache.put(iconCacheFileName, bitmap);
                    }

                    if (complete != null)
                    {
                        complete.complete(bitmap);
                    }
                }
                else
                {
                    if (isCrypto)
                    {
                        final String finalIconCachePath = iconCachePath;
                        final String finalIconCacheFileName = iconCacheFileName;

                        Thread t = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Currency cryptoCurrency = CurrenciesHelper.this.getCryptoCurrencyForCryptoCurrencyCode(holdingName);

                                // Crypto icons are fetched by coinMarketCapId, with the size
                                // filling both dimensions of the URL path. For example, 64 gives
                                // .../64x64/<id>.png.
                                String icMarketCapId = cryptoCurrency.coinMarketCapId;
                                Bitmap bitmap = null;

                                if (icMarketCapId != null && icMarketCapId.length() > 0)
                                {
                                    String iconURI = String.format(Locale.US, "https://s2.coinmarketcap.com/static/img/coins/%dx%d/%s.png", iconSize, iconSize, icMarketCapId);
                                    byte[] iconDataBytes = URLHelper.dataWithContentsOfURL(iconURI);

                                    // Creates the icons directory from the path up to its last
                                    // slash before writing, because writing into a missing
                                    // directory would fail.
                                    String finalIconCacheDirPath = finalIconCachePath.substring(0, finalIconCachePath.lastIndexOf("/"));
                                    (new File(finalIconCacheDirPath)).mkdirs();

                                    try {
                                        FileUtils.writeByteArrayToFile(new File(finalIconCachePath), iconDataBytes);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // Decoding the written file returns null if the download gave
                                    // no usable image, and that leads to the lettered fallback
                                    // below.
                                    bitmap = BitmapFactory.decodeFile(finalIconCachePath);
                                }

                                if (bitmap == null)
                                {
                                    bitmap = customCurrencyIconWithText(holdingName.substring(0, 1));
                                }

                                if (bitmap != null)
                                {
                                    CurrenciesHelper.this.iconsMemoryCache.put(finalIconCacheFileName, bitmap);
                                }

                                if (complete != null)
                                {
                                    complete.complete(bitmap);
                                }
                            }
                        });
                        t.start();
                    }
                }
            }
        }
        else
        {
            if (complete != null)
            {
                complete.complete(null);
            }
        }
    }

    /**
     * Public entry point to localize the fiat list again, for example after the app language
     * changes. The crypto list is not touched.
     */
    public void processCurrenciesLocalizedDescriptions()
    {
        this.processCurrenciesLocalizedDescriptions(this.currenciesArray);
    }

    /**
     * Returns false and calls completeBlock(false) at once when the last update is within timeout
     * milliseconds. For example, with a timeout of 86,400,000 and an update 3 hours ago, the
     * stored time is at least now minus 24h. Otherwise it starts the download, returns true at
     * once, and the callback runs later on the download thread.
     */
    public Boolean refreshCryptoCurrenciesList(Integer timeout, final CompleteBlock<Boolean> completeBlock)
    {
        Boolean result = false;

        Date date = CurrenciesHelper.lastCurrenciesListUpdateDate();

        if (date != null && date.getTime() >= ((new Date()).getTime() - timeout))
        {
            if (completeBlock != null)
            {
                completeBlock.complete(false);
            }

            return false;
        }
        else
        {
            downloadCryptoCurrenciesListAsync(new CompleteBlock<ArrayList<HashMap>>()
            {
                @Override
                public void complete(ArrayList<HashMap> returnData)
                {
                    // returnData is never null here, because the async downloader only calls back
                    // with a non-null list.
                    if (returnData.size() > 0)
                    {
                        String filePath = null;
                        try
                        {
                            filePath = (FSHelper.applicationDataDirectory() + "/" + "currencies_crypto_v2.plist");
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        if (filePath != null && writeCurrenciesArrayToPlistFile(filePath, returnData))
                        {
                            // The update time is saved only after the file write succeeds, so a
                            // failed write leaves the next refresh due.
                            setLastCurrenciesListUpdateDate(new Date());

                            // Reload Crypto List from plist
                            CurrenciesHelper.this.cryptoCurrenciesArray = CurrenciesHelper.this.loadCurrenciesFromPlist("currencies_crypto_v2.plist", false);
                            CurrenciesHelper.this.cryptoCurrenciesDictionary = CurrenciesHelper.this.currenciesDictFromCurrenciesArray(CurrenciesHelper.this.cryptoCurrenciesArray);
                        }
                    }

                    if (completeBlock != null)
                    {
                        // Reports true for any non-empty download, even when the plist write or
                        // reload failed.
                        completeBlock.complete(returnData.size() > 0 ? true : false);
                    }
                }
            });
            result = true;
        }

        return result;
    }

    /**
     * Converts downloaded maps into plist dicts and writes the whole array as text, replacing the
     * file. Entries whose conversion throws PListException are skipped. Returns false when no
     * entry converted, without touching the file, and also when writing fails.
     */
    public Boolean writeCurrenciesArrayToPlistFile(String filePath, ArrayList<HashMap> currenciesArray)
    {
        PListArray resultPlistArray = new PListArray();

        for (HashMap currencyHashMap : currenciesArray)
        {
            PListDict currencyDict = new PListDict();

            try
            {
                currencyDict.put(COIN_MARKET_CAP_ID, new StringObject((String)currencyHashMap.get(COIN_MARKET_CAP_ID)));
                currencyDict.put(COIN_MARKET_CAP_ID_V1, new StringObject((String)currencyHashMap.get(COIN_MARKET_CAP_ID_V1)));
                currencyDict.put(CURRENCY_CODE, new StringObject((String)currencyHashMap.get(CURRENCY_CODE)));
                currencyDict.put(CURRENCY_DESCRIPTION, new StringObject((String)currencyHashMap.get(CURRENCY_DESCRIPTION)));
                // The cast expects an Integer, which downloadCryptoCurrenciesList always puts (8).
                currencyDict.put(FRACTION_DIGIT_COUNT, new IntegerObject((Integer)currencyHashMap.get(FRACTION_DIGIT_COUNT)));
                currencyDict.put(OPTIONAL_URL, new StringObject(currencyHashMap.get(OPTIONAL_URL) != null ? (String)currencyHashMap.get(OPTIONAL_URL) : ""));
                currencyDict.put(SIGN, new StringObject(currencyHashMap.get(SIGN) != null ? (String)currencyHashMap.get(SIGN) : ""));

                resultPlistArray.add(currencyDict);
            }
            catch (PListException e)
            {
                e.printStackTrace();
            }
        }

        if (resultPlistArray.size() > 0)
        {
            String contents = resultPlistArray.toString();

            try
            {
                // OutputStreamWriter uses the platform default charset, so non-ASCII signs are
                // written in that encoding.
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(filePath));
                outputStreamWriter.write(contents);
                outputStreamWriter.close();
            }
            catch (IOException e)
            {
                Log.e("Exception", "File write failed: " + e.toString());
                return false;
            }

            return true;
        }

        return false;
    }
}
