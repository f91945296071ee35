/*
 * Defines the string constants that name the events and broadcasts used across the library, so
 * code that sends an event and code that listens for it can share one spelling. Every value is a
 * string literal, which makes each field a compile-time constant. The Java compiler copies such
 * constants into any class that refers to them, so after a value changes, those classes must be
 * recompiled to see the new text. Apart from ANDROID_SYSTEM_LOCALE_CHANGED, which holds the
 * Android platform's locale-change intent action, and the four SYNC_NOTIFICATION_ fields, each
 * value is the field's own name written letter for letter. No field depends on another, so the
 * order of declarations carries no meaning.
 */
package com.obdetra.libmoneywiz.Core.Notifications;

/**
 * Has only public constant fields and no declared constructor, so the compiler supplies a public
 * no-argument one. An instance would carry no state, and callers reach every value through the
 * class name. Renaming a field here leaves its string unchanged, because the literal is separate
 * from the identifier. Changing a literal instead changes what every sender and receiver compares
 * against.
 */
public class NotificationType
{
    // Android system
    public static final String ANDROID_SYSTEM_LOCALE_CHANGED = "android.intent.action.LOCALE_CHANGED";

    // App notifications
    public static final String NOTIF_APP_DID_RESUME = "NOTIF_APP_DID_RESUME";

    // Manager events & broadcasts
    public static final String MWM_EVENT_PAYMENTPLAN_CHANGED = "MWM_EVENT_PAYMENTPLAN_CHANGED";
    /**
     * The three payment-plan values differ only in their last word, so a receiver that compares by
     * exact string equality must register for each of them separately.
     */
    public static final String MWM_EVENT_PAYMENTPLAN_CREATED = "MWM_EVENT_PAYMENTPLAN_CREATED";
    public static final String MWM_EVENT_PAYMENTPLAN_DELETED = "MWM_EVENT_PAYMENTPLAN_DELETED";

    // low balance events
    public static final String MWM_EVENT_ACCOUNT_BALANCE_FALL_UNDER_LIMIT = "MWM_EVENT_ACCOUNT_BALANCE_FALL_UNDER_LIMIT";
    /**
     * The value repeats the field name exactly, including BALLANCE with a double L. That spelling
     * differs from BALANCE in MWM_EVENT_ACCOUNT_BALANCE_FALL_UNDER_LIMIT just above, so a string
     * typed by hand must copy each spelling as written.
     */
    public static final String MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE = "MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE";

    public static final String MWM_EVENT_TRANSACTION_CREATED = "MWM_EVENT_TRANSACTION_CREATED";
    public static final String MWM_EVENT_TRANSACTION_CHANGED = "MWM_EVENT_TRANSACTION_CHANGED";
    public static final String MWM_EVENT_TRANSACTION_DELETED = "MWM_EVENT_TRANSACTION_DELETED";
    /**
     * This value is a separate string from MWM_EVENT_TRANSACTION_DELETED. A receiver that matches
     * one of them by equality does not match the other, so code that must react to both single and
     * bulk deletion has to check for both.
     */
    public static final String MWM_EVENT_TRANSACTION_BULK_DELETED = "MWM_EVENT_TRANSACTION_BULK_DELETED";

    public static final String MWM_EVENT_ACCOUNT_CREATED = "MWM_EVENT_ACCOUNT_CREATED";
    public static final String MWM_EVENT_ACCOUNT_CHANGED = "MWM_EVENT_ACCOUNT_CHANGED";
    public static final String MWM_EVENT_ACCOUNT_DELETED = "MWM_EVENT_ACCOUNT_DELETED";
    /**
     * MWM_EVENT_ACCOUNT_BEFORE_DELETED and MWM_EVENT_ACCOUNT_DELETED are distinct strings. A check
     * against one never matches the other.
     */
    public static final String MWM_EVENT_ACCOUNT_BEFORE_DELETED = "MWM_EVENT_ACCOUNT_BEFORE_DELETED";
    public static final String MWM_EVENT_ACCOUNT_VISIBILITY_CHANGED = "MWM_EVENT_ACCOUNT_VISIBILITY_CHANGED";
    public static final String MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED = "MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED";

    public static final String MWM_EVENT_ACCOUNTGROUP_CREATED = "MWM_EVENT_ACCOUNTGROUP_CREATED";
    public static final String MWM_EVENT_ACCOUNTGROUP_CHANGED = "MWM_EVENT_ACCOUNTGROUP_CHANGED";
    public static final String MWM_EVENT_ACCOUNTGROUP_DELETED = "MWM_EVENT_ACCOUNTGROUP_DELETED";

    public static final String MWM_EVENT_PAYEE_CREATED = "MWM_EVENT_PAYEE_CREATED";
    public static final String MWM_EVENT_PAYEE_CHANGED = "MWM_EVENT_PAYEE_CHANGED";
    public static final String MWM_EVENT_PAYEE_DELETED = "MWM_EVENT_PAYEE_DELETED";

    public static final String MWM_EVENT_SCHEDULED_TRANSACTION_CREATED = "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED";
    public static final String MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED = "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED";
    public static final String MWM_EVENT_SCHEDULED_TRANSACTION_DELETED = "MWM_EVENT_SCHEDULED_TRANSACTION_DELETED";
    public static final String MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED = "MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED";
    /**
     * The only difference from the value on the line above is the word TOTAL_, so a comparison by
     * exact string keeps the two apart. A comparison by prefix would not.
     */
    public static final String MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED = "MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED";
    /**
     * Follows the same pattern as the event names, with the value equal to the field name. It is a
     * separate string from every MWM_EVENT_SCHEDULED_TRANSACTION_ value above.
     */
    public static final String MWM_EVENT_USER_INFO_SCHEDULED_TRANSACTION = "MWM_EVENT_USER_INFO_SCHEDULED_TRANSACTION";

    public static final String MWM_EVENT_CATEGORY_CREATED = "MWM_EVENT_CATEGORY_CREATED";
    public static final String MWM_EVENT_CATEGORY_UPDATED = "MWM_EVENT_CATEGORY_UPDATED";
    public static final String MWM_EVENT_CATEGORY_DELETED = "MWM_EVENT_CATEGORY_DELETED";
    public static final String MWM_EVENT_CATEGORY_DISPLAY_ORDER_CHANGED = "MWM_EVENT_CATEGORY_DISPLAY_ORDER_CHANGED";

    public static final String MWM_EVENT_TAG_CREATED = "MWM_EVENT_TAG_CREATED";
    public static final String MWM_EVENT_TAG_CHANGED = "MWM_EVENT_TAG_CHANGED";
    public static final String MWM_EVENT_TAG_DELETED = "MWM_EVENT_TAG_DELETED";

    public static final String MWM_EVENT_ALL_DATA_DELETED = "MWM_EVENT_ALL_DATA_DELETED";

    public static final String MWM_EVENT_BUDGET_CREATED = "MWM_EVENT_BUDGET_CREATED";
    public static final String MWM_EVENT_BUDGET_CHANGED = "MWM_EVENT_BUDGET_CHANGED";
    public static final String MWM_EVENT_BUDGET_DELETED = "MWM_EVENT_BUDGET_DELETED";
    public static final String MWM_EVENT_BUDGET_NEW_PERIOD_STARTED = "MWM_EVENT_BUDGET_NEW_PERIOD_STARTED";
    public static final String MWM_EVENT_BUDGET_DISPLAY_MODE_CHANGED = "MWM_EVENT_BUDGET_DISPLAY_MODE_CHANGED";
    public static final String MWM_EVENT_BUDGET_DISPLAY_ORDER_CHANGED = "MWM_EVENT_BUDGET_DISPLAY_ORDER_CHANGED";

    public static final String MWM_EVENT_BUDGETS_WARNING = "MWM_EVENT_BUDGETS_WARNING";
    public static final String MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED = "MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED";
    public static final String MWM_EVENT_BUDGETS_PERIOD_CHECK_ENDED = "MWM_EVENT_BUDGETS_PERIOD_CHECK_ENDED";
    public static final String MWM_EVENT_BUDGETS_PERIOD_CHECK_STARTED = "MWM_EVENT_BUDGETS_PERIOD_CHECK_STARTED";
    public static final String MWM_EVENT_BUDGETS_PERIOD_CHECK_PROGRESS = "MWM_EVENT_BUDGETS_PERIOD_CHECK_PROGRESS";

    public static final String MWM_EVENT_TRANSACTION_RECONCILE_CHANGED = "MWM_EVENT_TRANSACTION_RECONCILE_CHANGED";
    public static final String MWM_EVENT_TRANSACTION_NEW_MARK_CHANGED = "MWM_EVENT_TRANSACTION_NEW_MARK_CHANGED";

    // reports
    public static final String MWM_EVENT_REPORT_CREATED = "MWM_EVENT_REPORT_CREATED";
    public static final String MWM_EVENT_REPORT_DELETED = "MWM_EVENT_REPORT_DELETED";
    public static final String MWM_EVENT_REPORT_SAVED = "MWM_EVENT_REPORT_SAVED";

    // currency list
    public static final String MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED = "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED";
    public static final String MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED = "MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED";
    public static final String MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED = "MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED";
    public static final String MWM_EVENT_CURRENCIES_TRANSLATIONS_CHANGED = "MWM_EVENT_CURRENCIES_TRANSLATIONS_CHANGED";

    public static final String MWM_EVENT_INVESTMENT_HOLDING_CHANGED = "MWM_EVENT_INVESTMENT_HOLDING_CHANGED";
    /**
     * The value repeats the long field name exactly. It also begins with the full text of
     * MWM_EVENT_INVESTMENT_HOLDING_CHANGED, so code that tests with startsWith against that
     * shorter value would match this one as well.
     */
    public static final String MWM_EVENT_INVESTMENT_HOLDING_CHANGED_ALLOW_PRICE_PER_SHARE_MANUAL_UPDATE = "MWM_EVENT_INVESTMENT_HOLDING_CHANGED_ALLOW_PRICE_PER_SHARE_MANUAL_UPDATE";
    public static final String MWM_EVENT_INVESTMENT_HOLDING_CREATED = "MWM_EVENT_INVESTMENT_HOLDING_CREATED";
    public static final String MWM_EVENT_INVESTMENT_HOLDING_DELETED = "MWM_EVENT_INVESTMENT_HOLDING_DELETED";


    public static final String MWM_EVENT_ACCOUNT_ENTERED_RECONCILE = "MWM_EVENT_ACCOUNT_ENTERED_RECONCILE";
    public static final String MWM_EVENT_ACCOUNT_EXITED_RECONCILE = "MWM_EVENT_ACCOUNT_EXITED_RECONCILE";

    public static final String MWM_EVENT_POP_TO_ROOT = "MWM_EVENT_POP_TO_ROOT";

    public static final String MWM_EVENT_TRANSACTION_SORTING_CHANGED = "MWM_EVENT_TRANSACTION_SORTING_CHANGED";
    /**
     * Uses the same BALLANCE spelling as MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE, and that
     * spelling is part of the string value.
     */
    public static final String MWM_EVENT_ACCOUNT_BALLANCE_CHANGED = "MWM_EVENT_ACCOUNT_BALLANCE_CHANGED";


    //backup & import events
    public static final String MWM_EVENT_IMPORT_STARTED = "MWM_EVENT_IMPORT_STARTED";
    public static final String MWM_EVENT_IMPORT_ENDED = "MWM_EVENT_IMPORT_ENDED";
    /**
     * MWM_EVENT_IMPORT_ENDED and MWM_EVENT_IMPORT_FINISHED are two different strings. Neither one
     * matches a check written for the other.
     */
    public static final String MWM_EVENT_IMPORT_FINISHED = "MWM_EVENT_IMPORT_FINISHED";

    // Online accounts events
    public static final String   MWM_EVENT_ONLINE_BANK_CREATED = "MWM_EVENT_ONLINE_BANK_CREATED";
    public static final String   MWM_EVENT_ONLINE_BANK_DELETED = "MWM_EVENT_ONLINE_BANK_DELETED";
    public static final String   MWM_EVENT_ONLINE_BANK_CHANGED = "MWM_EVENT_ONLINE_BANK_CHANGED";
    public static final String   MWM_EVENT_ONLINE_BANK_ACCOUNT_CREATED = "MWM_EVENT_ONLINE_BANK_ACCOUNT_CREATED";
    public static final String   MWM_EVENT_ONLINE_BANK_ACCOUNT_DELETED = "MWM_EVENT_ONLINE_BANK_ACCOUNT_DELETED";
    public static final String   MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED = "MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED";
    public static final String   MWM_EVENT_ONLINE_BANK_USER_CHANGED = "MWM_EVENT_ONLINE_BANK_USER_CHANGED";
    public static final String   MWM_EVENT_ONLINE_BANK_USER_DELETED = "MWM_EVENT_ONLINE_BANK_USER_DELETED";
    public static final String   MWM_EVENT_ONLINE_BANK_USER_CREATED = "MWM_EVENT_ONLINE_BANK_USER_CREATED";
    public static final String   MWM_EVENT_ONLINE_BANK_USER_STATUS_CHANGED = "MWM_EVENT_ONLINE_BANK_USER_STATUS_CHANGED";
    public static final String   MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED = "MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED";
    public static final String   MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED = "MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED";
    /**
     * The value keeps the name's MISSMATCH spelling letter for letter, and a receiver comparing
     * strings must use that exact text.
     */
    public static final String   MWM_EVENT_OB_ACCOUNT_BALANCE_MISSMATCH_AFTER_FETCH = "MWM_EVENT_OB_ACCOUNT_BALANCE_MISSMATCH_AFTER_FETCH";
    public static final String   MWM_EVENT_USER_INFO_WRONG_OB_ACCOUNT_BALANCE_AFTER_FETCH_ERROR_ON = "MWM_EVENT_USER_INFO_WRONG_OB_ACCOUNT_BALANCE_AFTER_FETCH_ERROR_ON";


    // language
    public static final String MWM_EVENT_CURRENT_LANGUAGE_CHANGED = "MWM_EVENT_CURRENT_LANGUAGE_CHANGED";
    public static final String MWM_EVENT_USER_INFO_CURRENT_LANGUAGE = "MWM_EVENT_USER_INFO_CURRENT_LANGUAGE";
    public static final String MWM_EVENT_USER_INFO_PREV_LANGUAGE = "MWM_EVENT_USER_INFO_PREV_LANGUAGE";

    //images
    public static final String MWM_EVENT_IMAGE_CREATED = "MWM_EVENT_IMAGE_CREATED";
    public static final String MWM_EVENT_IMAGE_CHANGED = "MWM_EVENT_IMAGE_CHANGED";
    public static final String MWM_EVENT_IMAGE_DELETED = "MWM_EVENT_IMAGE_DELETED";
    public static final String MWM_EVENT_IMAGE_DOWNLOADED = "MWM_EVENT_IMAGE_DOWNLOADED";


    /**
     * Writing final static instead of static final has no effect on the field, because Java
     * accepts modifiers in either order. These fields are constants of the same kind as the ones
     * above.
     */
    public final static String MWM_SYNC_RECEIPTS_SYNC_UPDATE_STARTED = "MWM_SYNC_RECEIPTS_SYNC_UPDATE_STARTED";
    public final static String MWM_SYNC_RECEIPTS_SYNC_UPDATE_PROGRESS = "MWM_SYNC_RECEIPTS_SYNC_UPDATE_PROGRESS";
    public final static String MWM_SYNC_RECEIPTS_SYNC_UPDATE_PROGRESS_MESSAGE = "MWM_SYNC_RECEIPTS_SYNC_UPDATE_PROGRESS_MESSAGE";
    public final static String MWM_SYNC_RECEIPTS_SYNC_UPDATE_ENDED = "MWM_SYNC_RECEIPTS_SYNC_UPDATE_ENDED";
    public final static String MWM_SYNC_RECEIPTS_USER_SIGNED_IN = "MWM_SYNC_RECEIPTS_USER_SIGNED_IN";

    /**
     * Matches the other receipt-sync values, with the field name as its value. It is distinct from
     * MWM_SYNC_RECEIPTS_USER_SIGNED_IN.
     */
    public final static String MWM_SYNC_RECEIPTS_USER_SIGNED_OUT = "MWM_SYNC_RECEIPTS_USER_SIGNED_OUT";


    public final static String MWM_EVENT_REMOVE_RATINGS_REMINDER = "MWM_EVENT_REMOVE_RATINGS_REMINDER";


    // user settings events
    public static final String MWM_EVENT_USER_SETTINGS_CHANGED = "MWM_EVENT_USER_SETTINGS_CHANGED";
    public static final String MWM_EVENT_USER_SWITCHED = "MWM_EVENT_USER_SWITCHED";
    public static final String MWM_EVENT_USER_DELETED = "MWM_EVENT_USER_DELETED";
    public static final String MWM_EVENT_USER_PROTECTION_PASSWORD_CHANGED = "MWM_EVENT_USER_PROTECTION_PASSWORD_CHANGED";



    // password screen events
    public final static String MWM_EVENT_PASSWORD_ACCEPTED = "MWM_EVENT_PASSWORD_ACCEPTED";
    public final static String MWM_EVENT_PASSWORD_SCREEN_SHOWN = "MWM_EVENT_PASSWORD_SCREEN_SHOWN";
    /**
     * Lacks the EVENT part of the prefix, yet it is declared like the rest, and its value is again
     * its own name.
     */
    public final static String MWM_HAS_SHOWN_TRANSACTION_LAYOUT_HELP_ALERT = "MWM_HAS_SHOWN_TRANSACTION_LAYOUT_HELP_ALERT";

    /**
     * The BROADCAST values are separate strings from the EVENT values, even where the words
     * overlap. For example, MWM_BROADCAST_ACCOUNTS_CHANGED does not equal
     * MWM_EVENT_ACCOUNT_CHANGED.
     */
    public final static String MWM_BROADCAST_NETWORTH_CHANGED = "MWM_BROADCAST_NETWORTH_CHANGED";
    public final static String MWM_BROADCAST_ACCOUNTS_CHANGED = "MWM_BROADCAST_ACCOUNTS_CHANGED";
    public final static String MWM_BROADCAST_BUDGETS_CHANGED = "MWM_BROADCAST_BUDGETS_CHANGED";
    public final static String MWM_BROADCAST_SCHEDULED_CHANGED = "MWM_BROADCAST_SCHEDULED_CHANGED";

    public final static String MWM_BROADCAST_ACCOUNTS_HAS_DATA = "MWM_BROADCAST_ACCOUNTS_HAS_DATA";
    public final static String MWM_BROADCAST_BUDGETS_HAS_DATA = "MWM_BROADCAST_BUDGETS_HAS_DATA";
    public final static String MWM_BROADCAST_SCHEDULED_HAS_DATA = "MWM_BROADCAST_SCHEDULED_HAS_DATA";

    // credit cards
    public static final String MWM_EVENT_CREDIT_CARD_CHANGED = "MWM_EVENT_CREDIT_CARD_CHANGED";
    public static final String MWM_EVENT_CREDIT_CARD_CREATED = "MWM_EVENT_CREDIT_CARD_CREATED";
    public static final String MWM_EVENT_CREDIT_CARD_DELETED = "MWM_EVENT_CREDIT_CARD_DELETED";

    public static final String   MWM_EVENT_YI_OB_DISCONNECTED_ON_SUBSCRIPTION_EXPIRE = "MWM_EVENT_YI_OB_DISCONNECTED_ON_SUBSCRIPTION_EXPIRE";

    //SYNCING
    public static final String   MWM_EVENT_SYNC_LOW_CLIENT_APP_VERSION = "MWM_EVENT_SYNC_LOW_CLIENT_APP_VERSION";
    public static final String   MWM_EVENT_SYNC_LOGOUT_PASSWORD_CHANGED = "MWM_EVENT_SYNC_LOGOUT_PASSWORD_CHANGED";
    public static final String   MWM_EVENT_SYNC_UPDATE_STARTED = "MWM_EVENT_SYNC_UPDATE_STARTED";
    public static final String   MWM_EVENT_SYNC_UPDATE_PROGRESS = "MWM_EVENT_SYNC_UPDATE_PROGRESS";
    public static final String   MWM_EVENT_SYNC_UPDATE_PROGRESS_MESSAGE = "MWM_EVENT_SYNC_UPDATE_PROGRESS_MESSAGE";
    public static final String   MWM_EVENT_SYNC_UPDATE_ACCOUNTS_DISPLAY_ORDER_CHANGED = "MWM_EVENT_SYNC_UPDATE_ACCOUNTS_DISPLAY_ORDER_CHANGED";
    public static final String   MWM_EVENT_SYNC_UPDATE_BUDGETS_DISPLAY_ORDER_CHANGED = "MWM_EVENT_SYNC_UPDATE_BUDGETS_DISPLAY_ORDER_CHANGED";
    public static final String   MWM_EVENT_SYNC_UPDATE_SCHEDULED_INFO_PANEL_CHANGED = "MWM_EVENT_SYNC_UPDATE_SCHEDULED_INFO_PANEL_CHANGED";
    public static final String   MWM_EVENT_SYNC_UPDATE_ENDED = "MWM_EVENT_SYNC_UPDATE_ENDED";
    /**
     * The digits and the underscore between them are part of the string. The value is exactly the
     * field name, MWM_EVENT_SYNC_NEED_MIGRATION_1_2.
     */
    public static final String   MWM_EVENT_SYNC_NEED_MIGRATION_1_2 = "MWM_EVENT_SYNC_NEED_MIGRATION_1_2";
    public static final String   MWM_EVENT_SYNC_MIGRATION_STARTED = "MWM_EVENT_SYNC_MIGRATION_STARTED";
    public static final String   MWM_EVENT_SYNC_MIGRATION_ENDED = "MWM_EVENT_SYNC_MIGRATION_ENDED";
    public static final String   MWM_EVENT_SYNC_ACCOUNT_CREATED = "MWM_EVENT_SYNC_ACCOUNT_CREATED";
    public static final String   MWM_EVENT_SYNC_DISABLED = "MWM_EVENT_SYNC_DISABLED";
    public static final String   MWM_EVENT_SYNC_ENABLED = "MWM_EVENT_SYNC_ENABLED";
    /**
     * Unlike the fields above, this value is a phrase with spaces and mixed case, not the field
     * name. Code comparing against it must use the phrase, and building the text from the field
     * name would not match.
     */
    public final static String SYNC_NOTIFICATION_UPDATE_PROGRESS = "Sync notification update progress";
    public final static String SYNC_NOTIFICATION_COMMIT_PROGRESS = "Sync notification commit progress";
    /**
     * The value contains the word prepear, spelled as in the field name, so a comparison must use
     * that exact phrase.
     */
    public final static String SYNC_NOTIFICATION_COMMIT_PREPEAR_PROGRESS = "Sync notification commit prepear progress";
    /**
     * The last of the four phrase-valued fields. Like the others, it is a distinct string, so each
     * progress kind can be told apart by equality.
     */
    public final static String SYNC_NOTIFICATION_UPDATED_DATA_PARSE_PROGRESS = "Sync notification updated data parse progress";




}
