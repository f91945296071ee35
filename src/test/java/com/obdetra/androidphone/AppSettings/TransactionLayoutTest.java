package com.obdetra.androidphone.AppSettings;

import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.openSection;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings → Transaction layout: a template switches the fields the transaction form shows. */
@RunWith(RobolectricTestRunner.class)
public class TransactionLayoutTest {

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
        assertEquals(0, settings.getActiveCustomFormsTemplate());
        assertTrue(templates.findViewById(R.id.checkSimpleTemplate).isShown());
        java.util.List<String> on = new java.util.ArrayList<>();
        java.util.List<String> off = new java.util.ArrayList<>();
        for (CustomFormsOption formOption : settings.sortedCustomFormOptionsRecursive(true)) {
            if (formOption.getCellType() == 1) {
                ("1".equals(formOption.getValue()) ? on : off).add(formOption.getOptionName());
            }
        }
        assertTrue(on.containsAll(java.util.Arrays.asList("usePOSInputStyle", "useCategoryInForm", "useCategoryIconInForm")));
        assertTrue(on.toString(), off.size() > 0);

        templates.findViewById(R.id.proTemplate).performClick();
        TestApp.idle(200);
        assertEquals(2, ObdeTraManager.sharedManager().getUser().getAppSettings().getActiveCustomFormsTemplate());
        assertTrue(templates.findViewById(R.id.checkProTemplate).isShown());
        for (CustomFormsOption formOption : ObdeTraManager.sharedManager().getUser().getAppSettings().sortedCustomFormOptionsRecursive(true)) {
            if (formOption.getCellType() == 1) {
                assertEquals(formOption.getOptionName(), "1", formOption.getValue());
            }
        }
    }
}
