/*
 * Delivers named notifications to registered observers. getListByName maps each name to one of
 * fourteen bucket lists, and any name it does not know goes to listenersMass. addObserver stores
 * one entry per name and observer pair. postNotificationName calls every entry in that bucket
 * whose name matches, and the two removeObserver methods delete entries from all buckets or from
 * one. Each bucket list is its own lock, and all of these methods take it, so calls can come from
 * several threads.
 */
package com.obdetra.libmoneywiz.Core.Notifications;

import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class NSNotificationCenter {
    //listeners are split into several small lists, one per group of notification names
    ArrayList<ArrayList<NotificationItem>> listeners= new ArrayList<>();
    ArrayList<NotificationItem> listenersMass= new ArrayList<>();
    ArrayList<NotificationItem> listenersTransactions= new ArrayList<>();
    ArrayList<NotificationItem> listenersReports= new ArrayList<>();
    ArrayList<NotificationItem> listenersNotif= new ArrayList<>();
    ArrayList<NotificationItem> listenersSync= new ArrayList<>();
    ArrayList<NotificationItem> listenersAccountGroup= new ArrayList<>();
    ArrayList<NotificationItem> listenersDashboard= new ArrayList<>();
    ArrayList<NotificationItem> listenersOnline = new ArrayList<>();
    ArrayList<NotificationItem> listenersPaymentPlan = new ArrayList<>();
    ArrayList<NotificationItem> listenersReceipts = new ArrayList<>();
    ArrayList<NotificationItem> listenersImage = new ArrayList<>();
    ArrayList<NotificationItem> listenersTag = new ArrayList<>();
    ArrayList<NotificationItem> listenersInvestment = new ArrayList<>();
    ArrayList<NotificationItem> listenersBudgets = new ArrayList<>();

    /**
     * Clears and refills the shared list with all fourteen buckets, so it never builds up
     * duplicates. Its only caller, removeObserver(Object), holds the listeners lock while it runs.
     */
    private ArrayList<ArrayList<NotificationItem>> geListOfLists(){
        listeners.clear();
        listeners.add(listenersMass);
        listeners.add(listenersNotif);
        listeners.add(listenersSync);
        listeners.add(listenersAccountGroup);
        listeners.add(listenersDashboard);
        listeners.add(listenersOnline);
        listeners.add(listenersPaymentPlan);
        listeners.add(listenersReceipts);
        listeners.add(listenersImage);
        listeners.add(listenersTag);
        listeners.add(listenersInvestment);
        listeners.add(listenersBudgets);
        listeners.add(listenersTransactions);
        listeners.add(listenersReports);
        return listeners;
    }

    /**
     * Matches the exact string, case included. For example, "MWM_EVENT_TAG_CREATED" gives
     * listenersTag and "Foo" gives listenersMass. A null name makes the switch throw
     * NullPointerException, so all four public methods fail on null before they take any lock.
     */
    private ArrayList<NotificationItem> getListByName(String name) {
        switch (name){
            case "MWM_EVENT_BUDGETS_PERIOD_CHECK_ENDED":
            case "MWM_EVENT_BUDGETS_PERIOD_CHECK_PROGRESS":
            case "MWM_EVENT_BUDGETS_PERIOD_CHECK_STARTED":
                return listenersBudgets;

            case "MWM_EVENT_INVESTMENT_HOLDING_DELETED":
            case "MWM_EVENT_INVESTMENT_HOLDING_CHANGED_ALLOW_PRICE_PER_SHARE_MANUAL_UPDATE":
            case "MWM_EVENT_INVESTMENT_HOLDING_CHANGED":
            case "MWM_EVENT_INVESTMENT_HOLDING_CREATED":
                return listenersInvestment;

            case "MWM_EVENT_TAG_DELETED":
            case "MWM_EVENT_TAG_CREATED":
            case "MWM_EVENT_TAG_CHANGED":

                return listenersTag;


            case "MWM_EVENT_IMAGE_DOWNLOADED":
            case "MWM_EVENT_IMAGE_DELETED":
            case "MWM_EVENT_IMAGE_CHANGED":
            case "MWM_EVENT_IMAGE_CREATED":

                return listenersImage;

            case "MWM_SYNC_RECEIPTS_SYNC_UPDATE_ENDED":
            case "MWM_SYNC_RECEIPTS_SYNC_UPDATE_PROGRESS_MESSAGE":
            case "MWM_SYNC_RECEIPTS_SYNC_UPDATE_PROGRESS":
            case "MWM_SYNC_RECEIPTS_SYNC_UPDATE_STARTED":
            case "MWM_SYNC_RECEIPTS_USER_SIGNED_OUT":
            case "MWM_SYNC_RECEIPTS_USER_SIGNED_IN":

                return listenersReceipts;

            case "MWM_EVENT_PAYMENTPLAN_DELETED":
            case "MWM_EVENT_PAYMENTPLAN_CHANGED":
            case "MWM_EVENT_PAYMENTPLAN_CREATED":

                return listenersPaymentPlan;


            case "MWM_EVENT_ONLINE_BANK_DELETED":
            case "MWM_EVENT_ONLINE_BANK_CHANGED":
            case "MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED":
            case "MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED":
            case "MWM_EVENT_ONLINE_BANK_USER_STATUS_CHANGED":
            case "MWM_EVENT_ONLINE_BANK_USER_DELETED":
            case "MWM_EVENT_ONLINE_BANK_ACCOUNT_DELETED":
            case "MWM_EVENT_ONLINE_BANK_ACCOUNT_CREATED":
            case "MWM_EVENT_ONLINE_BANK_USER_CREATED":
            case "MWM_EVENT_ONLINE_BANK_CREATED":
            case "MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED":
            case "MWM_EVENT_ONLINE_BANK_USER_CHANGED":

                return listenersOnline;

            case "MWM_EVENT_ACCOUNTGROUP_DELETED":
            case "MWM_EVENT_ACCOUNTGROUP_CHANGED":
            case "MWM_EVENT_ACCOUNTGROUP_CREATED":
            case "MWM_EVENT_ACCOUNT_BALANCE_FALL_UNDER_LIMIT":
            case "MWM_EVENT_CREDIT_CARD_DELETED":
            case "MWM_EVENT_CREDIT_CARD_CHANGED":
            case "MWM_EVENT_CREDIT_CARD_CREATED":
            case "MWM_EVENT_CURRENCIES_TRANSLATIONS_CHANGED":

                return listenersAccountGroup;

            case "MWM_EVENT_SYNC_NEED_MIGRATION_1_2":
            case "MWM_EVENT_SYNC_UPDATE_ENDED":
            case "MWM_EVENT_SYNC_UPDATE_PROGRESS_MESSAGE":
            case "MWM_EVENT_SYNC_UPDATE_PROGRESS":
            case "MWM_EVENT_SYNC_UPDATE_STARTED":
            case "MWM_EVENT_SYNC_ACCOUNT_CREATED":
            case "MWM_EVENT_SYNC_MIGRATION_ENDED":
            case "MWM_EVENT_SYNC_MIGRATION_STARTED":
            case "MWM_EVENT_USER_PROTECTION_PASSWORD_CHANGED":

                return listenersSync;

            // These plain-text names must match exactly as written, spelling and spaces included,
            // or they fall through to listenersMass.
            case "Sync notification commit progress":
            case "Sync notification commit prepear progress":
            case "Sync notification updated data parse progress":
            case "Sync notification update progress":

                return listenersNotif;

            case "MWM_EVENT_REPORT_DELETED":
            case "MWM_EVENT_REPORT_SAVED":
            case "MWM_EVENT_REPORT_CREATED":
            case "MWM_EVENT_TRANSACTION_CHANGED":
            case "MWM_EVENT_TRANSACTION_CREATED":
            case "MWM_EVENT_TRANSACTION_DELETED":
            case "MWM_EVENT_TRANSACTION_RECONCILE_CHANGED":
            case "MWM_EVENT_TRANSACTION_SORTING_CHANGED":
            case "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED":
            case "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED":
            case "MWM_EVENT_SCHEDULED_TRANSACTION_DELETED":
            case "MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED":
            case "MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED":
            case "MWM_EVENT_USER_INFO_SCHEDULED_TRANSACTION":
            case "MWM_EVENT_TRANSACTION_BULK_DELETED":

                return listenersTransactions;

            // Unlisted names share this bucket, so a post to any of them scans every entry
            // registered under an unlisted name.
            default:
                return listenersMass;
        }
    }

    /**
     * The cast fails with ClassCastException if the object does not implement
     * NotificationObserver, and this happens before the bucket is touched.
     */
    public void addObserver(Object _observer, String notificationName) {
        ArrayList<NotificationItem> list = getListByName(notificationName);
        final NotificationItem item = new NotificationItem((NotificationObserver) _observer,notificationName);
        // The same bucket lock is taken by postNotificationName and removeObserver, so the
        // duplicate check and the add are atomic.
        synchronized (list) {
            boolean found = false;
            for ( NotificationItem arrItem : list) {
                // One bucket can hold several names, so both the name and the observer must match.
                // The same observer under two names gets two entries, but registering it twice for
                // one name still gives only one callback per post.
                if (arrItem.getNotificationName().equals(notificationName) && ObdeTraManager.safeEquals(item.getObserver(),arrItem.getObserver())) {
                    found=true;
                    break;
                }
            }
            if(!found)
                list.add(item);
        }
    }

    /**
     * Observers are called in their registration order on the posting thread. object and userinfo
     * are passed through unchanged.
     */
    public void postNotificationName(String name, Object object, Object userinfo) {
        ArrayList<NotificationItem> list = getListByName(name);
        ArrayList<NotificationItem> copy;
        synchronized (list) {
            // Works on a snapshot so callbacks run without the bucket lock. An observer can then
            // add or remove entries during its callback without blocking or causing
            // ConcurrentModificationException. Such changes apply from the next post.
            copy = new ArrayList<>(list);
        }
        for (NotificationItem item : copy) {
            // Locking each entry during its callback means two threads posting to the same entry
            // deliver one at a time.
            synchronized (item) {
                // The bucket may contain entries for other names that map to the same list.
                if (ObdeTraManager.safeEquals(item.getNotificationName(), name)) {
                    try {
                        // A collected observer returns null, and its entry stays in the list until
                        // a removeObserver call matches it.
                        if (item.getObserver() != null)
                            item.getObserver().notifDetected(name, object, userinfo);
                        else
                            System.out.print("Warnning: no observer found, posting notification skipped for:" + name);
                    } catch (Exception e) {
                        // A failing observer is only logged, and the remaining entries in the
                        // snapshot are still notified.
                        Log.e("postNotificationName", "error posting " + name, e);
                    }
                }
            }
        }
    }

    /**
     * Removes the observer from every bucket for every name, each bucket under the lock that
     * addObserver takes.
     */
    public void removeObserver(Object object) {
            // The lock order is listeners first, then each bucket. The outer lock also guards the
            // refill done by geListOfLists.
            synchronized (listeners) {
                geListOfLists();
                for (ArrayList<NotificationItem> list: listeners) {
                  synchronized (list) {
                    Iterator<NotificationItem> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        NotificationItem item = iterator.next();
                        // Every name is matched here, so one call removes all of the object's
                        // registrations.
                        if (ObdeTraManager.safeEquals(item.getObserver(), object)) {
                            try {
                                // Removing through the iterator avoids
                                // ConcurrentModificationException while the list is being walked.
                                iterator.remove();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                  }
                }
            }
        }
    /**
     * Only the bucket for this name is searched. If nothing matches, the list is left unchanged.
     */
    public void removeObserver(Object object,String name) {
        ArrayList<NotificationItem> list = getListByName(name);
        synchronized (list) {
            Iterator<NotificationItem> iterator = list.iterator();
            while (iterator.hasNext()) {
                NotificationItem item = iterator.next();
                // The name check keeps the observer's entries for other names that share this
                // bucket.
                if (item.getNotificationName().equals(name) && ObdeTraManager.safeEquals(item.getObserver(), object)) {
                    try {
                        iterator.remove();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
