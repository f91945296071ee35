/*
 * Stores and reads small values in the app's private SharedPreferences file "MW_PREFFS": lists of
 * integers, lists of dates, and arbitrary objects. Each list is kept as a "<key>_count" entry plus
 * one entry per element, "<key>_0" up to "<key>_<count-1>". The getters walk those entries back up
 * to the stored count. Objects are kept as one JSON string under the key itself, written and read
 * with Gson. When AppDelegate has no context, writers do nothing and readers return an empty list
 * or null.
 */
package com.obdetra.libmoneywiz.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.AppDelegate;

import java.util.ArrayList;
import java.util.Date;

public class PrefsHelper {

    /**
     * @param key
     * @param arrayListInt: List that store the values
     */
    public static void putArrayListInt(String key, ArrayList<Integer> arrayListInt) {
        if(AppDelegate.getContext() == null) {
            return;
        }
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The count is written only for a non-empty list, so a null or empty list writes no
        // entries. Example: key "ids" with [5, 7] stores "ids_count"=2, "ids_0"=5 and "ids_1"=7.
        if(arrayListInt != null && arrayListInt.size() > 0) {
            editor.putInt(key + "_count", arrayListInt.size());
        }
        int i=0;
        if (arrayListInt != null) {
            for (Integer in : arrayListInt) {
                editor.putInt(key + "_" + i, in);
                i++;
            }
        }
        // apply() commits in the background, so a read issued right after sees the in-memory
        // values even before they reach disk.
        editor.apply();
    }

    /**
     * @param key
     * @param arrayListLong: List that store the values
     */
    public static void putArrayListDate(String key, ArrayList<Date> arrayListLong) {
       if(AppDelegate.getContext() == null) {
           return;
       }
       SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = prefs.edit();
       if(arrayListLong != null && arrayListLong.size() > 0) {
           editor.putInt(key + "_count", arrayListLong.size());
       }
       int i=0;
       if (arrayListLong != null) {
           for (Date in : arrayListLong)
           {
               // Dates are stored as epoch milliseconds and rebuilt with new Date(long) in
               // getArrayListDate.
               editor.putLong(key + "_" + i, in.getTime());
               i++;
           }
       }
       editor.apply();
   }
    /**
     * Save object in preffs
     *
     * @param key  Key to identify the object
     * @param object Object to storage
     */
    public static void putObject(String key, Object object)  {
        if(AppDelegate.getContext() == null) {
            return;
        }
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Both arguments are checked before anything is put, so an invalid call writes nothing.
        if (object == null) throw new IllegalArgumentException("object is null");
        if (key == null || key.equals("")) throw new IllegalArgumentException("key is empty or null");
        editor.putString(key, new GsonBuilder().create().toJson(object));
        editor.apply();
    }


    public static ArrayList<Integer> getArrayListInt(String key){
        if(AppDelegate.getContext() == null) {
            return  new ArrayList<>();
        }
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        ArrayList<Integer> ints = new ArrayList<>();
        // An absent count yields 0 and an empty list. A missing element entry reads back as 0.
        int size = prefs.getInt(key + "_count",  0);
        for (int i = 0; i < size; i++) {
                ints.add(prefs.getInt(key + "_" + i, 0));
        }
        return ints;
    }
    public static ArrayList<Date> getArrayListDate(String key){
        if(AppDelegate.getContext() == null) {
            return  new ArrayList<>();
        }
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        ArrayList<Date> dates = new ArrayList<>();
        int size = prefs.getInt(key + "_count",0);
        for (int i = 0; i <size  ; i++) {
            // A missing element comes back as 0 milliseconds, that is the epoch date, rather than
            // being skipped.
            long value = prefs.getLong(key + "_" + i, 0);
            Date date = new Date(value );
            dates.add(date);
        }
        return dates;
    }

    public static <T> T getObject(String key, Class<T> object){
        if(AppDelegate.getContext() == null) {
            return  null;
        }
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        String json = prefs.getString(key, null);
        // An absent key returns null, the same result as having no context.
        if(json == null) {return  null;}
        try {
            return new GsonBuilder().create().fromJson(json, object);
        }catch (Exception e) {
            // A Gson parse failure, for example JSON written from a different class, is rethrown
            // as IllegalArgumentException naming the key.
            throw new IllegalArgumentException("Could not retrieve object from prefs. Object storaged with key " + key + " is instanceof other class", e);
        }
    }
}
