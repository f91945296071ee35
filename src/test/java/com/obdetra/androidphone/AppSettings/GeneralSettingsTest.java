/*
 * Tests the General settings page in three parts. A language is picked in the language picker
 * activity, and the test checks the manager's current language and the button label. The
 * transaction description mode is switched between payee and description. The minus-sign switch is
 * flipped and its effect on formatting is checked. After each test the language preference goes
 * back to index 0, and the Spanish test restores the JVM's default locale in a finally block,
 * because both settings are shared with later tests.
 */
package com.obdetra.androidphone.AppSettings;

import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.openSection;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.page;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.Button;
import android.widget.ListView;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.AppSettings.GeneralSettings.SelectLanguageActivity;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** Settings → General: language switch, what the transaction lists show (description or payee), the minus sign of negative amounts. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {

    @After
    public void backToAutoDetect() {
        // The language choice lives in the language manager, which outlives one test in this JVM.
        LanguageSwitcherManager.sharedManager().setLanguageInPreferences(0);
    }

    @Test
    public void switchesLanguageAndTransactionDisplayMode() throws Exception {
        ObdeTraActivity main = openSection(R.id.btnGeneral);
        page(main).getView().findViewById(R.id.btnLanguage).performClick();
        SelectLanguageActivity languages = TestApp.openNext(main);
        ListView list = languages.findViewById(R.id.tblData);
        // The picker's rows follow getCurrentCodesTitles, so the index of the code in that list is
        // the row position to click.
        int german = LanguageSwitcherManager.sharedManager().getCurrentCodesTitles().indexOf("de");
        // The position is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(german, null, list), german, german);
        TestApp.returnResult(languages, main);
        assertEquals("de", LanguageSwitcherManager.sharedManager().getCurrentLanguageCode());
        assertEquals(LanguageSwitcherManager.sharedManager().getCurrentLanguage(),
                ((Button) page(main).getView().findViewById(R.id.btnLanguage)).getText().toString());

        page(main).getView().findViewById(R.id.payeeButton).performClick();
        // Payee sets mode 1 and description sets mode 0. Each is read right after its click,
        // before any settle.
        assertEquals(1, (int) ObdeTraManager.sharedManager().getUser().getAppSettings().getTransactionDescriptionDisplayMode());
        settle();
        page(main).getView().findViewById(R.id.descriptionButton).performClick();
        assertEquals(0, (int) ObdeTraManager.sharedManager().getUser().getAppSettings().getTransactionDescriptionDisplayMode());

        // Number format: negative amounts with or without the minus sign.
        boolean minus = ObdeTraManager.sharedManager().getUser().getAppSettings().getShowMinusSignForNegative();
        // Formats -5.0 USD before and after the switch. The two results must differ, which shows
        // the formatter reads the setting each time it is called.
        String amount = NumberFormatHelper.formatTransactionCellAmount(-5.0, "USD");
        page(main).getView().findViewById(R.id.showMinusSignForNegativeSwitch).performClick();
        assertEquals(!minus, ObdeTraManager.sharedManager().getUser().getAppSettings().getShowMinusSignForNegative());
        assertNotEquals(amount, NumberFormatHelper.formatTransactionCellAmount(-5.0, "USD"));
    }

    @Test
    public void spanishPickedInSpainStaysSpanish() throws Exception {
        Locale device = Locale.getDefault();
        try {
            ObdeTraActivity main = openSection(R.id.btnGeneral);
            page(main).getView().findViewById(R.id.btnLanguage).performClick();
            SelectLanguageActivity languages = TestApp.openNext(main);
            ListView list = languages.findViewById(R.id.tblData);
            // The default locale is changed after the picker opens but before the pick, so it
            // affects the pick and everything after it.
            Locale.setDefault(new Locale("es", "ES")); // a device in Spain
            int spanish = LanguageSwitcherManager.sharedManager().getCurrentCodesTitles().indexOf("es");
            list.performItemClick(list.getAdapter().getView(spanish, null, list), spanish, spanish);
            TestApp.returnResult(languages, main);
            // The index is checked as well as the code, so the exact Spanish entry that was picked
            // must be the one kept, and the button shows its own name.
            assertEquals(spanish, LanguageSwitcherManager.sharedManager().getCurrentLanguageIndex());
            assertEquals("Español", ((Button) page(main).getView().findViewById(R.id.btnLanguage)).getText().toString());
        } finally {
            // Restored even when an assertion fails, because the default locale applies to the
            // whole JVM.
            Locale.setDefault(device);
        }
    }
}
