/*
 * Reads and writes small app settings in one private SharedPreferences file: whether the locale
 * was sent to the sync service, a per-login flag for dumping the commit queue, the transaction
 * list's sort field and direction, and an amount input style index. Each setter opens an editor
 * and calls commit(), which writes synchronously. Each getter supplies a default when the key was
 * never saved.
 */
package com.obdetra.libmoneywiz.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MWDefaultsStorage {
	
	public static boolean loadLocaleSendedToSyncService(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(ROOT_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(TAG_LOCALE_SENDED_TO_SYNC, false);
	}
	
	public static void saveLocaleSendedToSyncService(Context context, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(ROOT_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(TAG_LOCALE_SENDED_TO_SYNC, value);
		editor.commit();
	}
	
	/**
	 * The key is the prefix plus the login, so login "user1" reads "COMMIT_QUEUE_DUMP_user1" and
	 * each login keeps its own flag. A null login becomes a key ending in "null".
	 */
	public static boolean loadNeedCommitsDumpForUser(Context context, String login) {
		SharedPreferences prefs = context.getSharedPreferences(ROOT_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(COMMIT_QUEUE_DOM + login, false);
	};

	public static void saveNeedCommitsDump(Context context, boolean value, String login)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(ROOT_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(COMMIT_QUEUE_DOM + login, value);
		editor.commit();
	}
	
	/**
	 * Field and direction share one editor and one commit, so both are written together.
	 */
	public static void saveTransactionSortField(Context context, String field, boolean asc) {
		SharedPreferences.Editor edit = context.getSharedPreferences(ROOT_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		edit.putString(TR_SORT_FIELD, field);
		edit.putBoolean(TR_SORT_ASC, asc);
		edit.commit();
	}

	/**
	 * Returns "date" until a field has been saved; the direction getter below defaults to
	 * descending (false).
	 */
	public static String loadTransactionSortField(Context context){
		SharedPreferences prefs = context.getSharedPreferences(ROOT_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getString(TR_SORT_FIELD, "date");
	}

	public static boolean loadTransactionSortIsAscending(Context context){
		SharedPreferences prefs = context.getSharedPreferences(ROOT_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(TR_SORT_ASC, false);
	}

	private static final String TR_SORT_FIELD = "tr_tbl_sort_field";
	private static final String TR_SORT_ASC = "tr_tbl_sort_asc";

	public static void saveAmountTextFieldInputStyle(Context context, int pos) {
		SharedPreferences.Editor editor = context.getSharedPreferences(ROOT_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(TAG_POS_STYLE_TEXT, pos);
		editor.commit();
	}
	
	/**
	 * Returns 0 when no style has been saved.
	 */
	public static int loadAmountTextFieldInputStyle(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(ROOT_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(TAG_POS_STYLE_TEXT, 0);
	}
	
	private static final String COMMIT_QUEUE_DOM = "COMMIT_QUEUE_DUMP_";
	private static final String ROOT_PREFERENCES_NAME = "obdetra";
	private static final String TAG_LOCALE_SENDED_TO_SYNC = "TAG_LOCALE_SENDED_TO_SYNC";

	private static final String TAG_POS_STYLE_TEXT = "TAG_POS_STYLE_TEXT";
}
