/*
 * Robolectric tests of the transaction layout settings. Tapping the simple or pro template must
 * change the active template index and the on/off values of the form options. The template list
 * must show each row's name and the check only on the active one. Unticking the payee option in
 * the custom form must hide the payee field in a new transaction form. Values are read back from
 * the shared manager's AppSettings. checks and find walk view trees recursively to locate the
 * widgets the tests click and count.
 */
package com.obdetra.androidphone.AppSettings;

import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.openSection;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.page;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.AppSettings.TransactionLayout.Cells.CustomFormsTableViewCell;
import com.obdetra.androidphone.AppSettings.TransactionLayout.CustomFormsTemplatesSettingsTVCell;
import com.obdetra.androidphone.AppSettings.TransactionLayout.CustomFormsTemplatesSettingsVC;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDescriptionField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionPayeeField;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings → Transaction layout: a template switches the fields the transaction form shows; a custom form turns one off. */
@RunWith(RobolectricTestRunner.class)
public class TransactionLayoutTest {

    /**
     * Reads the stored value of the named form option from current settings, so it sees what the
     * UI just saved; the tests compare it with "0" and "1".
     */
    static String option(String name) {
        return ObdeTraManager.sharedManager().getUser().getAppSettings().getCustomFormsOptionForOption(name).getValue();
    }

    @Test
    public void templatesSwitchTheFormFields() throws Exception {
        ObdeTraActivity main = openSection(R.id.btnCustomForms);
        View templates = page(main).getView();

        templates.findViewById(R.id.simpleTemplate).performClick();
        TestApp.idle(200);
        AppSettings settings = ObdeTraManager.sharedManager().getUser().getAppSettings();
        // The simple template is index 0; the pro template is index 2, as asserted further down.
        assertEquals(0, settings.getActiveCustomFormsTemplate());
        assertTrue(templates.findViewById(R.id.checkSimpleTemplate).isShown());
        java.util.List<String> on = new java.util.ArrayList<>();
        java.util.List<String> off = new java.util.ArrayList<>();
        // Only options of cell type 1 are split by whether their value is "1"; other cell types
        // are ignored.
        for (CustomFormsOption formOption : settings.sortedCustomFormOptionsRecursive(true)) {
            if (formOption.getCellType() == 1) {
                ("1".equals(formOption.getValue()) ? on : off).add(formOption.getOptionName());
            }
        }
        assertTrue(on.containsAll(java.util.Arrays.asList("usePOSInputStyle", "useCategoryInForm", "useCategoryIconInForm")));
        // The simple template must leave at least one cell-type-1 option off; the "on" list is
        // printed if it does not.
        assertTrue(on.toString(), off.size() > 0);

        templates.findViewById(R.id.proTemplate).performClick();
        TestApp.idle(200);
        assertEquals(2, ObdeTraManager.sharedManager().getUser().getAppSettings().getActiveCustomFormsTemplate());
        assertTrue(templates.findViewById(R.id.checkProTemplate).isShown());
        // Under the pro template every cell-type-1 option must be "1".
        for (CustomFormsOption formOption : ObdeTraManager.sharedManager().getUser().getAppSettings().sortedCustomFormOptionsRecursive(true)) {
            if (formOption.getCellType() == 1) {
                assertEquals(formOption.getOptionName(), "1", formOption.getValue());
            }
        }
    }

    /** The templates list: each row shows its template's name, and only the active template's row its check mark. */
    @Test
    public void templateRowsShowTheirNameAndTheActiveCheck() throws Exception {
        ObdeTraActivity main = openSection(R.id.btnCustomForms);
        page(main).getView().findViewById(R.id.proTemplate).performClick();
        TestApp.idle(200);
        // Builds the templates list directly and asks its adapter for the pro and simple rows with
        // a null convertView, so each row is freshly built from the current active template.
        CustomFormsTemplatesSettingsVC list = new CustomFormsTemplatesSettingsVC(main);
        View pro = list.getAdapter().getView(CustomFormsTemplatesSettingsTVCell.LAYOUT_TEMPLATE_PRO, null, list);
        View simple = list.getAdapter().getView(CustomFormsTemplatesSettingsTVCell.LAYOUT_TEMPLATE_SIMPLE, null, list);
        // Takes the first TextView in the pro row, whether shown or not.
        assertEquals(main.getString(com.obdetra.libmoneywiz.R.string.LBL_LAYOUT_TEMPLATE_PRO), find(pro, android.widget.TextView.class, false).getText().toString());
        assertEquals(1, checks(pro));
        assertEquals(0, checks(simple));
    }

    /** The row's image views that are visible and show a picture. */
    static int checks(View view) {
        // An ImageView counts 1 only when its own visibility is VISIBLE and it has a drawable;
        // parents' visibility is not checked. Example: a row with a visible check icon and a GONE
        // icon counts 1.
        if (view instanceof android.widget.ImageView) {
            return view.getVisibility() == View.VISIBLE && ((android.widget.ImageView) view).getDrawable() != null ? 1 : 0;
        }
        int count = 0;
        // The instanceof test in the loop condition keeps leaf views at 0 without casting them.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            count += checks(((android.view.ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    /**
     * Depth-first search in child order that tests a view before its children and returns the
     * first match or null; with shownOnly, isShown requires the view and all its ancestors to be
     * visible.
     */
    static <T extends View> T find(View view, Class<T> type, boolean shownOnly) {
        if (type.isInstance(view) && (view.isShown() || !shownOnly)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type, shownOnly);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void customFormTurnsThePayeeFieldOff() throws Exception {
        ObdeTraActivity main = openSection(R.id.btnCustomForms);
        // Pro first so the payee option starts on, then the custom form where it can be toggled.
        page(main).getView().findViewById(R.id.proTemplate).performClick();
        page(main).getView().findViewById(R.id.customTemplate).performClick();
        settle();
        android.widget.ListView list = find(page(main).getView(), android.widget.ListView.class, true);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {   // each row as the list builds it when scrolled to
            CustomFormsTableViewCell cell = find(list.getAdapter().getView(i, null, list), CustomFormsTableViewCell.class, false);
            // Rows that are not option cells yield null and are skipped.
            if (cell != null && "usePayeeInForm".equals(cell.getOption().getOptionName())) {
                // The click toggles the option from on to off, which the "0" below checks.
                find(cell, com.obdetra.androidphone.CustomObjects.CheckBoxButton.class, false).performClick();
            }
        }
        TestApp.idle(200);
        assertEquals("0", option("usePayeeInForm"));

        ObdeTraManager.sharedManager().createCashAccountWithName("Purse", null, 5.0, "USD", true, null, null, true);
        main.findViewById(R.id.btnAccounts).performClick();
        TestApp.idle(300);
        ((android.support.design.widget.TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        settle();
        main.findViewById(R.id.btnAddFloating).performClick();
        settle();
        android.app.Activity form = TestApp.openNext(main);
        settle();
        // Both lookups use shownOnly, so the payee field counts as absent if it is missing or
        // hidden.
        assertNotNull(find(form.getWindow().getDecorView(), TransactionDescriptionField.class, true));
        assertNull(find(form.getWindow().getDecorView(), TransactionPayeeField.class, true));
    }
}
