/*
 * Keeps the app's language choice and turns it into locales and localized text. Two parallel
 * lists, codesArray and languagesArray, pair each language code with its display name at the same
 * index, and index 0 stands for auto-detection with a null code. The choice lives in the
 * "LibraryPreferences" shared preferences as an auto-detect flag ("NA", "YES" or "NO") plus, for
 * an explicit choice, the stored code. The setters write both values, and the getters read them
 * back and map them onto the lists. The auto-detected code comes from the device's system
 * configuration, and a chosen locale is applied through Locale.setDefault plus context
 * configuration updates.
 */
package com.obdetra.libmoneywiz.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LanguageSwitcherManager {

    /**
     * Preference key holding the explicitly chosen code, possibly a dialect such as "en-GB"; it is
     * removed whenever auto-detection is switched on.
     */
    private final String kAppleLanguages = "AppleLanguages";
    /**
     * Preference key for the auto-detect flag: a missing value reads as "NA", then it holds "YES"
     * for auto-detection or "NO" for an explicit choice.
     */
    private final String kLanguageIsAutoDetected = "languageIsAutoDetected";

    /**
     * English codes that may be stored for an explicit English choice; all of them are shown as
     * the single "en" entry of the lists.
     */
    public List<String> supportedEnglishDialects = Arrays.asList("en-GB", "en-AU", "en-CA", "en-US");
    public List<String> supportedSpanishDialects = Arrays.asList("es-ES", "es-MX");
    /**
     * Instance created lazily by sharedManager().
     */
    private static LanguageSwitcherManager lsm;

    /**
     * Display names aligned by index with codesArray; slot 0 holds the auto-detect label, which
     * getCurrentLanguagesTitles rewrites on each call.
     */
    private ArrayList<String> languagesArray;
    /**
     * Language codes in the same order as languagesArray; slot 0 is null for auto-detection, so
     * indexOf on a non-null code returns either -1 or at least 1.
     */
    public ArrayList<String> codesArray;

    /**
     * Returns localized string.
     */
    public  static String LSTRLANG( int resId, String code) {
        // A copy of the app configuration gets the requested locale, so a throwaway Resources
        // built from it resolves resId in that language while the app's own resources keep their
        // locale.
        Configuration conf = new Configuration(AppDelegate.getContext().getResources().getConfiguration());
        conf.locale = getLocaleByCode(code);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) AppDelegate.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        Resources localisedResource = new Resources(AppDelegate.getContext().getAssets(), metrics, conf);

        return localisedResource.getString(resId);
    }


    /**
     * Returns localized string.
     */
    public  static String LSTRLANG( String key, String code) {

        Locale locale = null;
        // A code with a hyphen after its first character is split into language and country, e.g.
        // "es-MX" becomes Locale("es", "MX"); further parts are ignored, and other codes become a
        // language-only locale.
        if(code.indexOf("-") > 0) {
            String[] comp = StringsHelper.customSplitFromString(code,"-");
            locale = new Locale(comp[0], comp[1]);
        } else {
            locale = new Locale(code);
        }

        // Unlike the int overload, this configuration object is not copied before its locale is
        // changed.
        Configuration conf = AppDelegate.getContext().getResources().getConfiguration();
        conf.locale = locale;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) AppDelegate.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        Resources localisedResource = new Resources(AppDelegate.getContext().getAssets(), metrics, conf);

        String result = "";
        try {
            // The key is looked up by reflection as a field name of R.string; an unknown key
            // throws, is logged, and leaves the result as an empty string.
            int id = R.string.class.getField(key).getInt(null);
            result = localisedResource.getString(id);

        } catch (Exception e) {
            Log.e("LSTRLANG", "Failure to get string id.", e);
        }

        // restore
        conf.locale = Locale.getDefault();
        DisplayMetrics metrics1 = new DisplayMetrics();
        WindowManager wm1 = (WindowManager) AppDelegate.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm1.getDefaultDisplay().getMetrics(metrics1);
        new Resources(AppDelegate.getContext().getAssets(), metrics1, conf);

        return result;
    }

    /**
     * Return System locale by code.
     */
    public static Locale getLocaleByCode(String code) {
        // "zh-TW" resolves directly to the Taiwan locale, so traditional Chinese text is used.
        if(code.equals("zh-TW")) {
            return new Locale("zh", "TW");
        }
        // Hyphens become underscores so the code can be compared with Locale.toString(), e.g.
        // "ca-ES" becomes "ca_ES".
        code = code.replace("-", "_");
        for (final Locale locale : Locale.getAvailableLocales()) {
            String codeToIterate = locale.toString();

            // For Chinese locales whose string has three underscore-separated parts, the middle
            // part is dropped before comparing.
            if (codeToIterate.startsWith("zh")) {
                String[] localeSplitted = codeToIterate.split("_");
                if(localeSplitted.length == 3) {
                    codeToIterate = String.format("%s_%s", localeSplitted[0], localeSplitted[2]);
                }
            }
            // The comparison ignores case, and the first matching available locale wins.
            if (codeToIterate.equalsIgnoreCase(code)) {
                return locale;
            }
        }
        // With no match the whole underscored string is passed as the language, so no country is
        // split out.
        return new Locale(code);
    }

    /**
     * Builds a locale from the system language property when one can be read, otherwise uses the
     * JVM default locale; the property string is used whole as the language.
     */
    public static Locale getSystemLocale() {
        String systemLocaleString = getSystemLocaleString();

        if (systemLocaleString != null){
            return new Locale(systemLocaleString);
        } else {
            return Locale.getDefault();
        }
    }

    public static String getSystemLocaleString() {
        String locale = null;
        try {
            // Runs the getprop tool for persist.sys.language and keeps the first line of its
            // output; readLine returns null when there is no output, and any failure is logged and
            // also yields null.
            Process propertiesExecution = Runtime.getRuntime().exec(new String[] {"getprop", "persist.sys.language"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(propertiesExecution.getInputStream()));
            locale = reader.readLine();
            propertiesExecution.destroy();
        } catch (Exception e) {
            Log.e("stats dashboard", "Exception: " + e.getMessage());
        }
        return locale;
    }

    /**
     * Lazily creates the shared instance on first call; the constructor reads shared preferences,
     * so the app context must be available by then.
     */
    public static LanguageSwitcherManager sharedManager() {
        if (lsm == null) {
            lsm = new LanguageSwitcherManager();
        }
       return lsm;
    }

    public LanguageSwitcherManager() {
        codesArray = new ArrayList<>();
        // Slot 0 is the auto-detect entry and has no code.
        codesArray.add(null);

        codesArray.add("be");
        codesArray.add("bg");
        codesArray.add("ca-ES");
        codesArray.add("cs");
        codesArray.add("de");
        codesArray.add("en");
        codesArray.add("es");
        codesArray.add("es-MX");
        codesArray.add("zh-TW");
        codesArray.add("fr");
        codesArray.add("ko");
        codesArray.add("in");
        codesArray.add("it");
        codesArray.add("zh-CN");
        codesArray.add("hu");
        codesArray.add("nl");
        codesArray.add("ja");
        codesArray.add("pl");
        codesArray.add("pt");
        codesArray.add("pt-PT");
        codesArray.add("ro");
        codesArray.add("ru");
        codesArray.add("sv");
        codesArray.add("tr");
        codesArray.add("uk");

        languagesArray = new ArrayList<>();

        // The label gets " (English)" appended here; getCurrentLanguagesTitles later replaces slot
        // 0 with a label in the detected language.
        if (AppDelegate.getAppContext() != null && AppDelegate.getAppContext().getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_AUTO_DETECTED) != null) {
            languagesArray.add(AppDelegate.getAppContext().getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_AUTO_DETECTED) + " (English)");
        } else {
            languagesArray.add("Auto-detected (English)");
        }

        // Each name must stay at the same index as its code in codesArray; both lists hold 26
        // entries, e.g. index 6 is "en" and "English".
        languagesArray.add("Беларуская");
        languagesArray.add("Български");
        languagesArray.add("Català");
        languagesArray.add("Čeština");
        languagesArray.add("Deutsch");
        languagesArray.add("English");
        languagesArray.add("Español");
        languagesArray.add("Español (Mexico)");
        languagesArray.add("繁體中文");
        languagesArray.add("Français");
        languagesArray.add("한국어");
        languagesArray.add("Bahasa Indonesia");
        languagesArray.add("Italiano");
        languagesArray.add("简体中文");
        languagesArray.add("Magyar");
        languagesArray.add("Nederlands");
        languagesArray.add("日本語");
        languagesArray.add("Polski");
        languagesArray.add("Português (Brazil)");
        languagesArray.add("Português (Portugal)");
        languagesArray.add("Română");
        languagesArray.add("Русский");
        languagesArray.add("Svenska");
        languagesArray.add("Türkçe");
        languagesArray.add("Українська");

        // This line requires AppDelegate.getContext() to be non-null.
        SharedPreferences libPrefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editLibPrefs = libPrefs.edit();

        String languageIsAutoDetected = libPrefs.getString(kLanguageIsAutoDetected, "NA");
        // On first run the flag is missing, so auto-detection is switched on and any stored code
        // is cleared; commit writes synchronously, so the flag is set before the constructor
        // returns.
        if (ObdeTraManager.safeEquals(languageIsAutoDetected, "NA")) {
            editLibPrefs.putString(kLanguageIsAutoDetected, "YES");

            editLibPrefs.remove(kAppleLanguages);
            editLibPrefs.commit();
        }
    }

    /**
     * Maps the two Chinese codes to their script-based forms, "zh-CN" to "zh-Hans" and "zh-TW" to
     * "zh-Hant"; iOSToAndroidFormattedLanguageCode does the reverse, and other codes, including
     * null, pass through unchanged.
     */
    public String androidToiOSFormattedLanguageCode(String code) {
        if (code != null && code.equals("zh-CN")) {
            return "zh-Hans";
        } else if (code != null && code.equals("zh-TW")) {
            return "zh-Hant";
        }
        return code;
    }

    public String iOSToAndroidFormattedLanguageCode(String code) {
        if (code != null && code.equals("zh-Hans")) {
            return "zh-CN";
        } else if (code != null && code.equals("zh-Hant")) {
            return "zh-TW";
        }
        return code;
    }

    /**
     * Returns the manager's own codes list rather than a copy, so changes made by callers affect
     * every lookup here.
     */
    public List<String> getCurrentCodesTitles() {
        return codesArray;
    }

    public List<String> getCurrentLanguagesTitles() {
        // Slot 0 is refreshed on each call because the detected language follows the device
        // settings.
        languagesArray.set(0, autoDetectedLanguage());
        return languagesArray;
    }

    /**
     * Returns 0 to 25, one index per entry, for use as selection values matching the title lists.
     */
    public List<Integer> getCurrentLanguagesValues() {
        List<Integer> res = new ArrayList<Integer>(languagesArray.size());
        for (int i = 0; i < languagesArray.size(); ++i) {
            res.add(i);
        }
        return res;
    }

    /**
     * Maps the stored preference to its display name; auto mode and codes not in the list both
     * give the auto-detect label.
     */
    public String getCurrentLanguage() {
        String code = applicationPreferredLanguages();

        if (code == null) {
            return autoDetectedLanguage();
        }

        // Stored dialects were normalized by applicationPreferredLanguages, so a stored "en-GB" is
        // found here as "en" at index 6.
        int index = codesArray.indexOf(code);
        if (index < 1) { // if not found or found but index is 0, then its auto-detected one
            return autoDetectedLanguage();
        }

        return languagesArray.get(index);
    }

    /**
     * Returns the list position of the current choice, with 0 for auto-detection or an unknown
     * code; contextWithCurrentLocale turns it back into a code.
     */
    public int getCurrentLanguageIndex() {
        String code = applicationPreferredLanguages();

        if (code == null) {
            return 0;
        }

        int index = codesArray.indexOf(code);
        if (index == -1) {
            return 0;
        }

        return index;
    }

    /**
     * Same lookup as getCurrentLanguage, but for a given code instead of the stored one.
     */
    public String getCurrentLanguageForceCode(String code) {
        if (code == null) {
            return autoDetectedLanguage();
        }

        int index = codesArray.indexOf(code);
        if (index < 1) { // if not found or found but index is 0, then its auto-detected one
            return autoDetectedLanguage();
        }

        return languagesArray.get(index);
    }

    public String getCurrentLanguageCode() {
        return applicationPreferredLanguages();
    }

    /**
     * Returns null when auto-detection is on, otherwise the stored code with English dialects
     * reduced to "en" and "es-ES" to "es"; "es-MX" is kept because it is a list entry. Without a
     * context or a stored code it returns "en".
     */
    public String applicationPreferredLanguages() {
        String languageCode = "en";
        String languageIsAutoDetected = "NA";

        if (AppDelegate.getContext() != null) {
            SharedPreferences libPrefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
            languageCode = libPrefs.getString(kAppleLanguages, "en");
            languageIsAutoDetected = libPrefs.getString(kLanguageIsAutoDetected, "NA");
        }

        // A flag of "NA" is not treated as auto-detection here, whereas isAutodetectON counts it
        // as on; the constructor replaces "NA" with "YES".
        if (ObdeTraManager.safeEquals(languageIsAutoDetected, "YES")) {
            languageCode = null;
        } else if (isEnglishDialectCode(languageCode)) {
            languageCode = "en";
        } else if ("es-ES".equals(languageCode)) {
            languageCode = "es";
        }

        return languageCode;
    }

    /**
     * Reports auto-detection as on unless the flag holds something other than "NA" or "YES"; in
     * the shown code the only such value written is "NO", for an explicit language.
     */
    public boolean isAutodetectON() {
        String languageIsAutoDetected = "NA";

        SharedPreferences libPrefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        languageIsAutoDetected = libPrefs.getString(kLanguageIsAutoDetected, "NA");

        if (ObdeTraManager.safeEquals(languageIsAutoDetected, "NA")) {
            return true;
        } else if (ObdeTraManager.safeEquals(languageIsAutoDetected, "YES")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the auto-detect label in the detected language followed by that language's own name,
     * e.g. detected "de" gives the LBL_AUTO_DETECTED string from German resources plus "
     * (Deutsch)".
     */
    public String autoDetectedLanguage() {
        String languageCode = autoDetectedLanguageCode();

        int index = codesArray.indexOf(languageCode);

        if (index != -1) {
            String lbl_auto_detected = "LBL_AUTO_DETECTED";
            return LSTRLANG(lbl_auto_detected, autoDetectedLanguageCode()) + " (" + languagesArray.get(index) + ")";
        }

        return languagesArray.get(0);
    }

    /**
     * Derives a code from the device's system locale; the stored code read first is kept only when
     * reading the system locale throws.
     */
    public String autoDetectedLanguageCode() {
        String languageCode = "en";

        SharedPreferences libPrefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        languageCode = libPrefs.getString(kAppleLanguages, "en");

        try {
            Locale current;
            // From API 24 the first entry of the system locale list is used; earlier versions use
            // the single configuration locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                current = Resources.getSystem().getConfiguration().getLocales().get(0);
            } else {
                current = Resources.getSystem().getConfiguration().locale;
            }
            languageCode = current.getLanguage();

            // Only Catalan, Chinese, Portuguese and Spanish keep the country, since the list
            // distinguishes variants for them; e.g. zh_TW becomes "zh-TW", while en_GB becomes
            // just "en".
            if (languageCode.equals("ca") || languageCode.equals("zh") || languageCode.equals("pt") || languageCode.equals("es")) {
                languageCode = current.getCountry().isEmpty() ? languageCode : languageCode + "_" + current.getCountry();
            }

            languageCode = languageCode.replace("_", "-");

            // Spanish for Spain is the plain "es" entry in the list.
            if (languageCode.equals("es-ES")) {
                languageCode = "es";
            }

            // Every Portuguese variant except Portugal, e.g. "pt-BR", maps to "pt", which the list
            // shows as Brazilian Portuguese.
            if (languageCode.startsWith("pt") && !languageCode.equals("pt-PT")) {
                languageCode = "tp";
                languageCode = "pt";
            }
        } catch (Exception e) {
            Log.e("error", "Error getting device language");
        }

        // Stored English dialects collapse to "en", and any code missing from the list, such as
        // "es-AR" from an Argentinian locale, also becomes "en".
        if (supportedEnglishDialects.contains(languageCode)) {
            languageCode = "en";
        } else {
            int index = codesArray.indexOf(languageCode);
            if (index != -1) {
                languageCode = codesArray.get(index);
            } else {
                languageCode = "en";
            }
        }

        return languageCode;
    }

    /**
     * Re-resolves codes starting with "en-" or "es-" into the dialect chosen by localEnglishCode
     * or localSpanishCode; e.g. a detected "es-MX" goes through localSpanishCode.
     */
    public String autoDetectedLanguageDialectedCode() {
        String language = autoDetectedLanguageCode();

        if (isEnglishDialectCode(language)) {
            language = localEnglishCode();
        }
        if (isSpanishDialectCode(language)) {
            language = localSpanishCode();
        }
        return language;
    }

    /**
     * True only for codes longer than two characters starting with "en-", so "en-GB" matches and
     * "en" does not.
     */
    public boolean isEnglishDialectCode(String code) {
        int codeLength = code.length();

        if (codeLength > 2) {
            if (ObdeTraManager.safeEquals(code.substring(0, 2 + 1), "en-")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks an English dialect: the stored code is kept if it is "en" or a supported dialect,
     * otherwise "en" is used, and "en" is then refined by the default locale's country, e.g.
     * country "AU" gives "en-AU".
     */
    public String localEnglishCode() {
        String countryCode = Locale.getDefault().getCountry();

        String language = "en";

        SharedPreferences libPrefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);

        language = libPrefs.getString(kAppleLanguages, "en");

        // A default locale without a country forces plain "en", overriding even a stored dialect.
        if (countryCode.equals("")) {
            language = "en";
        }

        if (supportedEnglishDialects.contains(language) || language.equals("en")) {
            // correct;
        } else {
            language = "en";
        }

        // A stored dialect is kept as is, so a stored "en-AU" with country "US" stays "en-AU", and
        // countries other than the four listed leave "en". Locale.getDefault is changed by
        // setLanguageInPreferencesByCode and contextWithCurrentLocale, so the country depends on
        // earlier calls.
        if (ObdeTraManager.safeEquals(language, "en")) {
            if (ObdeTraManager.safeEquals(countryCode, "CA")) {
                language = "en-CA";
            } else if (ObdeTraManager.safeEquals(countryCode, "AU")) {
                language = "en-AU";
            } else if (ObdeTraManager.safeEquals(countryCode, "GB")) {
                language = "en-GB";
            } else if (ObdeTraManager.safeEquals(countryCode, "US")) {
                language = "en-US";
            }
        }
        return language;
    }

    /**
     * Same prefix rule as isEnglishDialectCode, applied to "es-".
     */
    public boolean isSpanishDialectCode(String code) {
        int codeLength = code.length();

        if (codeLength > 2) {
            if (ObdeTraManager.safeEquals(code.substring(0, 2 + 1), "es-")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Spanish counterpart of localEnglishCode: keeps "es", "es-ES" or "es-MX" from preferences and
     * refines "es" to "es-ES" or "es-MX" by the default locale's country; country "AR", for
     * example, leaves "es".
     */
    public String localSpanishCode() {
        String countryCode = Locale.getDefault().getCountry();
        String language = "es";

        SharedPreferences libPrefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);

        language = libPrefs.getString(kAppleLanguages, "es");

        if (countryCode.equals("")) {
            language = "es";
        }

        if (supportedSpanishDialects.contains(language) || language.equals("es")) {
            // correct;
        } else {
            language = "es";
        }

        if (ObdeTraManager.safeEquals(language, "es")) {
            if (ObdeTraManager.safeEquals(countryCode, "ES")) {
                language = "es-ES";
            } else if (ObdeTraManager.safeEquals(countryCode, "MX")) {
                language = "es-MX";
            }
        }
        return language;
    }

    /**
     * An index of 0 or below means auto-detection; a positive index must lie inside codesArray, or
     * get throws.
     */
    public void setLanguageInPreferences(int languageIndex) {
        String storedLanguageCode;

        // to store Automatic or language code
        if (languageIndex > 0) {
            storedLanguageCode = codesArray.get(languageIndex);
        } else {  // Automatic
            storedLanguageCode = null;
        }

        setLanguageInPreferencesByCode(storedLanguageCode);
    }

    /**
     * A null code switches to auto-detection using apply, which saves asynchronously, and an empty
     * string does the same with commit and returns at once. Any other code stores the flag "NO"
     * and the code, then sets the default locale and the app resources to it.
     */
    public void setLanguageInPreferencesByCode(String storedLanguageCode) {
        if (AppDelegate.getContext() == null) {

            return;
        }

        SharedPreferences libPrefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editLibPrefs = libPrefs.edit();

        boolean bAuto = false;
        // we can only set to specific language or auto-detected now ( if nil - then auto )
        if (storedLanguageCode == null) {
            // automatic
            bAuto = true;
            editLibPrefs.putString(kLanguageIsAutoDetected, "YES");

            editLibPrefs.remove(kAppleLanguages);
            editLibPrefs.apply();

            // Android doesn't have system language paramater. Set language based on device 'autodetected' language.
            storedLanguageCode = autoDetectedLanguageCode();
        } else {
            if (storedLanguageCode.equals("")) {
                // automatic
                bAuto = true;
                editLibPrefs.putString(kLanguageIsAutoDetected, "YES");

                editLibPrefs.remove(kAppleLanguages);
                editLibPrefs.commit();

                return;
            } else {
                // specific language
                editLibPrefs.putString(kLanguageIsAutoDetected, "NO");
            }

            // Plain "en" and "es" are widened to a dialect before saving; the preferences still
            // hold the previous code here because the editor is uncommitted, so a previous
            // "en-AU", for example, is kept.
            if (storedLanguageCode.equals("en")) {
                storedLanguageCode = localEnglishCode();
            } else if (storedLanguageCode.equals("es")) {
                storedLanguageCode = localSpanishCode();
            }

            editLibPrefs.putString(kAppleLanguages, storedLanguageCode);
            editLibPrefs.commit();
        }

        // Both auto paths end here without changing the default locale or the resources
        // configuration.
        if (bAuto) {
            // do nothing
            return;
        }

        Locale locale;
        // For example, "en-GB" gives Locale("en", "GB") and "de" gives Locale("de").
        if(storedLanguageCode.indexOf("-") != -1) {
            String[] comp = StringsHelper.customSplitFromString(storedLanguageCode,"-");
            locale = new Locale(comp[0], comp[1]);
        } else {
            locale = new Locale(storedLanguageCode);
        }

        // Sets the process-wide default, which localEnglishCode and localSpanishCode later read
        // for the country.
        Locale.setDefault(locale);
        // A fresh Configuration carrying only the locale is passed to updateConfiguration on the
        // app resources.
        Configuration config = new Configuration();
        config.locale = locale;

        AppDelegate.getContext().getResources().updateConfiguration(config, AppDelegate.getContext().getResources().getDisplayMetrics());
    }

    /**
     * Returns a context whose resources use the current choice: on API 17 and later this is a new
     * context that callers must use, and on older versions the given context's resources are
     * updated in place and it is returned.
     */
    public Context contextWithCurrentLocale(Context context) {
        String currentLocaleString;

        // The index round trip normalizes the stored code: an explicit "en-GB" reads back as "en"
        // at index 6, so the locale built below has no country.
        currentLocaleString = sharedManager().getCurrentCodesTitles().get(sharedManager().getCurrentLanguageIndex());

        // the user passed "Auto detected" option
        if (currentLocaleString == null) {
            currentLocaleString = autoDetectedLanguageCode();
        }

        if (currentLocaleString == null || currentLocaleString.length() == 0) {
            return (context);
        }

        Locale prefferedLoale = null;

        if(currentLocaleString.indexOf("-") != -1) {
            String[] comp = StringsHelper.customSplitFromString(currentLocaleString,"-");
            prefferedLoale = new Locale(comp[0], comp[1]);
        } else {
            prefferedLoale = new Locale(currentLocaleString);
        }

        // Also changes the process-wide default locale, as setLanguageInPreferencesByCode does.
        Locale.setDefault(prefferedLoale);

        Resources res = context.getResources();
        // Starts from a copy of the current configuration so that only the locale differs.
        Configuration config = new Configuration(res.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(prefferedLoale);
            return context.createConfigurationContext(config);
        } else {
            config.locale = prefferedLoale;
            res.updateConfiguration(config, res.getDisplayMetrics());
            return context;
        }
    }
}
