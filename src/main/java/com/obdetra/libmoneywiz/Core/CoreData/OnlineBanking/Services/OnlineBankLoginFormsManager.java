/*
 * Remembers what a user typed into an online bank login form and fills it back in later. Values
 * are stored as one JSON object per form id in the private SharedPreferences file MW_PREFFS, keyed
 * by each field's value identifier. rememberLoginFormFields writes that object, and
 * applyFormFieldFromFormWithId reads it back through restoreLoginFormFieldsWithFormId, so both
 * must use the same form id; a null or empty id makes both return without touching storage.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class OnlineBankLoginFormsManager {
    /**
     * Walks the whole field tree from fromField and sets the saved value on each field whose
     * identifier is in the stored map; fields without a saved entry keep their input. The try
     * surrounds the whole loop, so one exception leaves the later fields untouched.
     */
    public static void applyFormFieldFromFormWithId(String formId, OnlineBankLoginField fromField) {
        if (formId == null || formId.length() == 0)
            return;

        JSONObject dict = restoreLoginFormFieldsWithFormId(formId);

        ArrayList<OnlineBankLoginField> allFields = fromField.enumerateAllFieldsUsingBlock();
        try {
            for (OnlineBankLoginField field : allFields) {
                if (dict.has(field.getValueIdentifier())) {
                    field.setUserInputValue(dict.getString(field.getValueIdentifier()));
                }
            }
        } catch (Exception e)
        {
            Log.e("OnlineBankLoginFormsManager", "Exception: " + e.getMessage(), e);
        }
    }

    public static JSONObject rememberLoginFormFields(OnlineBankLoginField field, String formId) {
        if (formId == null || formId.length() == 0)
            return new JSONObject();
        JSONObject dict = new JSONObject();
        try {
            ArrayList<OnlineBankLoginField> allFields = field.enumerateAllFieldsUsingBlock();

            // Password fields are never stored
            for (OnlineBankLoginField fld : allFields) {
                String userInputValue = fld.userInputValue();
                // A field is kept only with a non-empty identifier, a non-empty value and a type
                // not containing "password" in any letter case, so a type "PASSWORD_FIELD" is
                // skipped.
                if (fld.getValueIdentifier() != null && fld.getValueIdentifier().length() > 0 &&
                        userInputValue != null && userInputValue.length() > 0 &&
                        !fld.getFieldType().toLowerCase(Locale.getDefault()).contains("password")) {
                    dict.put(fld.getValueIdentifier(), userInputValue);
                }
            }

            // Nothing is written when no field qualified, so an earlier saved entry for this form
            // id stays in place.
            if (dict.keys().hasNext()) {
                SharedPreferences sharedPreferences = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString(formId, dict.toString());
                editor.commit();
            }
        }
        catch (Exception e)
        {
            Log.e("OnlineBankLoginFormsManager", "Exception: " + e.getMessage(), e);
        }
        if (!dict.keys().hasNext())
            dict = new JSONObject();

        return dict;
    }

    // Private methods
    private static JSONObject restoreLoginFormFieldsWithFormId(String formId)
    {
        JSONObject dict = new JSONObject();
        try {
            SharedPreferences sharedPreferences = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);

            // A missing key or stored text that does not parse leaves the empty object, so callers
            // always get a non-null map.
            if (sharedPreferences.contains(formId)) {
                String jsonString = sharedPreferences.getString(formId, "");
                dict = new JSONObject(jsonString);
            }
        }
        catch (Exception e)
        {
            Log.e("OnlineBankLoginFormsManager", "Exception: " + e.getMessage(), e);
        }
        return dict;
    }
}
