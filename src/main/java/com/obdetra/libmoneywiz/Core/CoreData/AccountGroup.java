/*
 * Represents a user's named group of accounts as a sync object. It holds the group's owner,
 * display order, collapsed state and currency, writes them as an XML element for sync, and
 * supplies comparators for ordering groups. New ids come from nextId, which keeps drawing random
 * values until the shared database layer finds no group with that id for the current user. GIDs
 * are an MD5 of the lower-cased name. Accounts are looked up through the shared manager rather
 * than held here, and setting the collapsed state saves and announces a group that has an id at
 * once.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.NSString_MD5Addition;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

public class AccountGroup extends SyncObject implements Serializable {

    private static final long serialVersionUID = -1624857624024116131L;
    private Long id;
    private String name;
    private Long userId;

    private Integer displayOrder;
    private Boolean isCollapsed;

    /**
     * In-memory counter changed only through setCount; objectDataXML does not write it, so it is
     * not part of the synced data.
     */
    private int count = 0;

    public boolean objectWasUpdated = false;
    private String groupCurrency;

    public static final int kAccountHiddenGroupID = -100000;
    public static final String kPredefinedName = "PREDEFINED_HIDDEN_GROUP_NAME";

    /**
     * Lower-casing in Locale.US ties the GID to the name alone and not to the device locale, so
     * "Savings" and "SAVINGS" give the same "agr-" GID; a null name gives null.
     */
    public static String generateGIDForGroupName(String groupName) {

        if (groupName == null) {
            return null;
        }
        return "agr-" + NSString_MD5Addition.stringFromMD5(groupName.toLowerCase(Locale.US));
    }

    /**
     * Hash of the name lower-cased in the device locale, without the "agr-" prefix.
     */
    public static String generateOldStyleGIDForGroupName(String groupName) {

        if (groupName == null) {
            return null;
        }
        return NSString_MD5Addition.stringFromMD5(groupName.toLowerCase(Locale.getDefault()));
    }

    // Random non-negative id that no group of the current user has yet
    public static long nextId() {
        Random random = new Random();
        long result = 0;
        // The user is fetched once before the loop and reused for every lookup; each hit in the
        // database forces a fresh draw and another query.
        User user = ObdeTraManager.sharedManager().getUser();
        do {
            result = Math.abs((random.nextLong() << 32) | (random.nextLong() & 0xffffffff));
        } while (DatabaseLayer.getSharedLayer().fetchAccountGroupById(result, user) != null);
        return result;
    }

    /**
     * Only ids are compared, so two groups with the same id but different names or order are
     * equal.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof AccountGroup)) {
            return false;
        }

        AccountGroup toGroup = (AccountGroup) o;
        return toGroup.getId().longValue() == this.getId().longValue();
    }

    /**
     * Accounts are fetched from the shared manager by this group's id on every call and copied
     * into a new list, so changing the returned list leaves the manager's collection untouched.
     */
    public ArrayList<Account> getAccounts() {
        return new ArrayList<Account>(ObdeTraManager.sharedManager().accountsFromGroupById(Long.valueOf(this.id.longValue())));
    }

    public int getCount() {
        return this.count;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    /**
     * A null or empty stored currency falls back to the current user's default; for example, a
     * stored "" with a default of "USD" returns "USD".
     */
    public String getGroupCurrency() {
        if (groupCurrency != null && groupCurrency.length() > 0) {
            return groupCurrency;
        } else
            return ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
    }

    public Long getId() {
        return id;
    }

    public Boolean getIsCollapsed() {
        return isCollapsed;
    }

    public String getName() {
        return name;
    }

    public Long getUserId() {
        return userId;
    }

    public boolean isPredefined() {
        return false;
    }

    @Override
    public String objectDataXML() {

        // GID and name are escaped with URLHelper.addXMLSpecialChars, and Locale.US keeps
        // formatting independent of the device. For the currency, only a null value writes an
        // empty attribute; an empty string writes the user's default, because getGroupCurrency
        // substitutes it.
        return String.format(Locale.US,
                "<objectData objectGID='%s' name='%s' " +
                        "groupId='%s' displayOrder='%s' isCollapsed='%s' groupCurrency='%s'></objectData>",
                URLHelper.addXMLSpecialChars(GID),
                URLHelper.addXMLSpecialChars(name),
                xmlValue(id),
                xmlValue(displayOrder),
                xmlValue(isCollapsed ? 1 : 0),
                xmlValue(groupCurrency != null ? this.getGroupCurrency() : "")
        );
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setGroupCurrency(String groupCurrency) {
        this.groupCurrency = groupCurrency;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Unlike the other setters, this one writes through the shared manager, so on a group with an
     * id it triggers a database update and a change notification.
     */
    public void setIsCollapsed(Boolean isCollapsed) {
        this.isCollapsed = isCollapsed;

        // Only groups that already have an id are saved and announced
        if (id != null) {
            ObdeTraManager.sharedManager().updateEntity(this);
            ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ACCOUNTGROUP_CHANGED", this);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public int syncObjectType() {
        return 11;
    }

    public String toString()
    {
        return "name: " + this.name + "; userId:" + this.userId;
    }

    /**
     * Orders groups by ascending id.
     */
    public final static Comparator<AccountGroup> comparator = new Comparator<AccountGroup>() {

        @Override
        public int compare(AccountGroup object1, AccountGroup object2) {
            return object1.getId().compareTo(object2.getId());
        }
    };

    /**
     * Sorts by ascending display order and breaks ties by a case-insensitive name comparison. For
     * example, two groups with order 2 named "bank" and "Cash" come out "bank" then "Cash", both
     * after any group with order 1.
     */
    public final static Comparator<AccountGroup> comparatorByDisplayOrderAndName = new Comparator<AccountGroup>() {

        @Override
        public int compare(AccountGroup object1, AccountGroup object2) {
            if (object1.getDisplayOrder().compareTo(object2.getDisplayOrder()) == 0) {
                return object1.getName().compareToIgnoreCase(object2.getName());
            } else {
                return object1.getDisplayOrder().compareTo(object2.getDisplayOrder());
            }
        }
    };

    /**
     * Compares display order only, so groups with equal order compare as 0; a stable sort such as
     * Collections.sort keeps them in their input order.
     */
    public final static Comparator<AccountGroup> comparatorByDisplayOrder = new Comparator<AccountGroup>() {

        @Override
        public int compare(AccountGroup object1, AccountGroup object2) {
            return object1.getDisplayOrder().compareTo(object2.getDisplayOrder());
        }
    };
}
