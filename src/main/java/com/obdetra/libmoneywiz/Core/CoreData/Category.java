/*
 * Models a user's income or expense category, persisted through DatabaseLayer and synchronised as
 * a SyncObject. Parent and user are held only as ids and resolved by a new lookup on every call,
 * so the hierarchy methods walk the tree one parent at a time. Link IDs from imports and online
 * bank services are kept in one byte-array field, and every add or remove rewrites that field
 * through setImportLinkIDArray. The icon colour is an index into a fixed palette: imageColorNum
 * picks red or green under the user's setting, else the stored colour, else one derived from the
 * GID.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import android.graphics.Color;
import android.util.Log;

import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankTransactionCategoryMapping;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaPartnerBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YodleeBankService;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.NSString_MD5Addition;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Category extends SyncObject implements Serializable {

    public boolean objectWasUpdated = false;

    /**
     * Integer codes stored in the type field; 0xFFFF has both the expense bit 1 and the income bit
     * 2 set.
     */
    public static final class CategoryTypeEnum {
        public final static int CategoryTypeExpenses = 1;
        public final static int CategoryTypeIncomes = 2;
        public final static int CategoryTypeAll = 0xFFFF;
    }

    private static final String TAG = "MWCategory";

    /**
     * Each prefix is exactly four characters long, which getOnlineLinkIDs and
     * removeAllOnlineLinkIDs rely on when they test length > 4 and strip with substring(4).
     */
    public final static String IMPORT_LINK_PREFIX_YODLEE = "_YI_";
    public final static String IMPORT_LINK_PREFIX_GALLETIA = "_SE_";
    public final static String IMPORT_LINK_PREFIX_GALLETIA_PARTNER = "_SP_";

    /**
     * Fixed GIDs for the expense and income containers of deleted categories; no code in this
     * class refers to them.
     */
    public static final String EXPENSE_DELETED_CATEGORIES_CONTAINER_GID = "deleted_98ui34g_2389y3_23842f_wefwewev";
    public static final String INCOME_DELETED_CATEGORIES_CONTAINER_GID = "deleted_fwneiuf_u3rf89hui334_34g3evfjd";


    private Long id;
    /**
     * Defaults to the time the object is constructed.
     */
    private Date dateGID = new Date();
    private Integer displayOrder = 0;
    private String imageFileName = "";
    // import link IDs, serialized as a byte array
    private byte[] importLinkIDArray = null;
    private static final long serialVersionUID = -5340888348474974678L;
    /**
     * -1 means no explicit colour; imageColorNum treats any negative value as unset and falls back
     * to the GID-based index.
     */
    private Integer color = -1;
    private String name = "";
    /**
     * 0 matches neither the expense code nor the income code.
     */
    private Integer type = 0;

    /////////////////////// foreign keys  ///////////////////////////////////////////////
    private Long parentId;
    /**
     * Foreign keys are kept as ids only; getParentCategory and getUser query DatabaseLayer on
     * every call, and a null parentId makes the category top-level.
     */
    private Long userId;


    public Category() {
        super();
        // Field initialisers have already run, so color is still -1 here; unless the user's
        // red/green style applies, this stores the GID-based index as a concrete colour.
        this.color = this.imageColorNum();
    }

    public List<CategoryAssigment> categoryAssigments() {
        // Queried afresh on each call; callers that loop, such as budgetsArray, repeat the query.
        return DatabaseLayer.getSharedLayer().getCategoryAssigmentForCategory(this);
    }

    public static final Comparator<Category> comparator = new Comparator<Category>() {
        @Override
        public int compare(Category category1, Category category2) {
            // Both ids must be non-null, so categories that were never saved cannot be sorted with
            // this comparator.
            return category1.getId().compareTo(category2.getId());
        }
    };

    public static final Comparator<Category> comparatorByDisplayOrder = new Comparator<Category>() {
        @Override
        public int compare(Category category1, Category category2) {
            return category1.getDisplayOrder().compareTo(category2.getDisplayOrder());
        }
    };

    /**
     * Categories with a parent sort before top-level ones, siblings are grouped by parentId, and
     * ties go to displayOrder and then id. For example, a child of category 5 sorts before any
     * top-level category, and two children of 5 with display orders 2 and 1 sort as 1, 2.
     */
    public static final Comparator<Category> comparatorByParent_DisplayOrder = new Comparator<Category>() {
        @Override
        public int compare(Category category1, Category category2) {

            int result = 0;

            if (category1.getParentId() != null && category2.getParentId() == null)
                result = -1;
            else if (category2.getParentId() != null && category1.getParentId() == null)
                result = 1;
            else if (category1.getParentId() != null && category2.getParentId() != null)
                result = category1.getParentId().compareTo(category2.getParentId());

            if (result == 0) {

                Integer cat1DI = category1.getDisplayOrder();
                Integer cat2DI = category2.getDisplayOrder();

                result = cat1DI.compareTo(cat2DI);

                if (result == 0) {
                    result = category1.getId().compareTo(category2.getId());
                }
            }

            return result;
        }
    };

    /**
     * Serialises the mapping list into a file in the application data directory, named by the
     * service; append=false replaces any earlier archive. Failures are logged and not thrown, so
     * callers cannot tell whether the write succeeded.
     */
    public static void archiveRootObject(ArrayList<OnlineBankTransactionCategoryMapping> objectsArray, OnlineBankService service) {
        ObjectOutputStream oos = null;

        try {
            String archivePath = FSHelper.applicationDataDirectory().concat("/" + service.serviceTransactionsCategoriesMappings());
            File file = new File(archivePath);
            FileOutputStream fos = new FileOutputStream(file, false);
            oos = new ObjectOutputStream(fos);

            oos.writeObject(objectsArray);
        } catch (Exception ex) {
            Log.e(TAG, "Exception:" + ex.getMessage(), ex);
        } finally {
            if (oos != null) {
                try {
                    // Closing the object stream also closes the FileOutputStream it wraps.
                    oos.close();
                } catch (IOException ex) {
                    Log.e(TAG, "IOException closing file:" + ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Indices into categoriesPredefinedIconsColors. TOTAL_COLORS is both the palette size and the
     * exclusive upper bound used by isValidColor, getGIDBasedColor and getRandomColor.
     */
    public static final int COLOR_RED = 0;
    public static final int COLOR_ORANGE = 1;
    public static final int COLOR_YELLOW = 2;
    public static final int COLOR_GREEN = 3;
    public static final int COLOR_BLUE = 4;
    public static final int COLOR_CYAN = 5;
    public static final int COLOR_PURPLE = 6;
    public static final int COLOR_BLACK = 7;
    public static final int TOTAL_COLORS = 8;

    /**
     * Opaque ARGB values in the same order as the COLOR_ indices; the array length must stay equal
     * to TOTAL_COLORS.
     */
    private static final int[] categoriesPredefinedIconsColors = new int[]{
            Color.argb(0xFF, 0xE4, 0x48, 0x54),
            Color.argb(0xFF, 0xF5, 0x7D, 0x46),
            Color.argb(0xFF, 0xF7, 0xBD, 0x51),
            Color.argb(0xFF, 0x88, 0xBD, 0x82),
            Color.argb(0xFF, 0x50, 0xA5, 0xA4),
            Color.argb(0xFF, 0x54, 0x86, 0xC0),
            Color.argb(0xFF, 0xB7, 0x7E, 0xB9),
            Color.argb(0xFF, 0x52, 0x5F, 0x6B),
    };

    public static String catGID(String first, String second) {
        // Plain concatenation; through String.format a null argument becomes the text "null".
        return String.format("%s%s", first, second);
    }

    /**
     * Any other service, or null (instanceof is false for null), gives an empty prefix, so the ID
     * is stored as given.
     */
    public static String getimportLinkIDPrefix(OnlineBankService service) {

        String prefix = "";

        if(service instanceof GalleTiaPartnerBankService)
            prefix = IMPORT_LINK_PREFIX_GALLETIA_PARTNER;
        else if(service instanceof GalleTiaBankService)
            prefix = IMPORT_LINK_PREFIX_GALLETIA;
        else if(service instanceof YodleeBankService)
            prefix = IMPORT_LINK_PREFIX_YODLEE;

        return prefix;
    }

    /**
     * Accepts only indices 0 through 7, so the -1 "unset" value is invalid here.
     */
    public static boolean isValidColor(Integer colorValue) {
        if (colorValue == null) {
            return false;
        }
        return colorValue >= 0 && colorValue < TOTAL_COLORS;
    }

    /**
     * Stores the ID without any service prefix, so getOnlineLinkIDs and removeAllOnlineLinkIDs
     * leave it alone; null and already-present IDs are ignored.
     */
    public void addImportLinkID(String linkID) {
        if (linkID == null) {
            return;
        }
        for (String existingID : convertByteArrayToArrayListOfString(importLinkIDArray)) {
            if (linkID.equals(existingID)) {
                return;
            }
        }
        ArrayList<String> linkIDs = convertByteArrayToArrayListOfString(importLinkIDArray);
        linkIDs.add(linkID);
        setImportLinkIDArray(convertArrayListToByteArrayOfString(linkIDs));
    }

    /**
     * The duplicate check and the stored value use the same prefix, so Yodlee with "123" is stored
     * once as "_YI_123". An empty ID passes the check, because isLinkedWithOnlineCategory returns
     * false for it, and is stored as the bare prefix.
     */
    public void addOnlineLinkID(String linkID, OnlineBankService service) {
        if (linkID == null) {
            return;
        }
        if (isLinkedWithOnlineCategory(linkID, service)) {
            return;
        }
        String prefixedID = getimportLinkIDPrefix(service) + linkID;
        ArrayList<String> linkIDs = convertByteArrayToArrayListOfString(importLinkIDArray);
        linkIDs.add(prefixedID);
        setImportLinkIDArray(convertArrayListToByteArrayOfString(linkIDs));
    }

    public void addOnlineLinkIDsFromArray(ArrayList<String> onlineIDs, OnlineBankService service) {
        if (onlineIDs == null || onlineIDs.isEmpty()) {
            return;
        }
        // Duplicates are checked against this growing list, so repeats inside onlineIDs are also
        // stored only once.
        ArrayList<String> linkIDs = new ArrayList<>(convertByteArrayToArrayListOfString(importLinkIDArray));
        String prefix = "";
        // Unlike getimportLinkIDPrefix, this tests GalleTiaBankService before the partner service.
        // If the partner service is a subclass of GalleTiaBankService, its IDs get "_SE_" here but
        // "_SP_" in addOnlineLinkID.
        if (service instanceof GalleTiaBankService) {
            prefix = IMPORT_LINK_PREFIX_GALLETIA;
        } else if (service instanceof GalleTiaPartnerBankService) {
            prefix = IMPORT_LINK_PREFIX_GALLETIA_PARTNER;
        } else if (service instanceof YodleeBankService) {
            prefix = IMPORT_LINK_PREFIX_YODLEE;
        }
        for (String onlineID : onlineIDs) {
            String prefixedID = String.format("%s%s", prefix, onlineID);
            if (!linkIDs.contains(prefixedID)) {
                linkIDs.add(prefixedID);
            }
        }
        setImportLinkIDArray(convertArrayListToByteArrayOfString(linkIDs));
    }

    @Override
    public String entityName() {
        return "Category";
    }

    /**
     * Builds the sync payload. The text fields and parent GID are XML-escaped, and numbers are
     * formatted with Locale.US so the digits do not depend on the device locale. A parent that
     * cannot be found gives an empty parentCategoryGID.
     */
    @Override
    public String objectDataXML() {
        Category parentCategory = getParentCategory();
        return (new StringBuilder((String.format(
                Locale.US,
                "<objectData objectGID='%s' name='%s' imageFilename='%s' displayOrder='%d' parentCategoryGID='%s' type='%d' color='%d'></objectData>",
                URLHelper.addXMLSpecialChars(GID),
                URLHelper.addXMLSpecialChars(name),
                URLHelper.addXMLSpecialChars(imageFileName),
                displayOrder,
                parentCategory != null ? URLHelper.addXMLSpecialChars(parentCategory.getGID()) : "",
                type,
                color)))).toString();
    }

    /**
     * Renumbers the direct children 0..n-1 in their current display order and saves each one.
     */
    public void normalizeChildDisplayOrder() {
        List<Category> childrenCategories = getChildCategories();

        normalizeDisplayOrder(childrenCategories);
    }

    public Category getParentCategory() {
        return DatabaseLayer.getSharedLayer().getCategoryWithId(parentId);
    }

    public List<Category> getChildCategories() {

        return DatabaseLayer.getSharedLayer().getChildCategoriesOf(this);
    }

    public int getNumberOfChildCategories() {

        return DatabaseLayer.getSharedLayer().getNumberOfChildCategoriesOf(this);
    }

    /**
     * Prepends each ancestor's name, so Food, then Groceries, then Fruit gives "Food > Groceries >
     * Fruit". If the chain is cyclic, the walk stops after prepending the loop parent found by
     * findLoopParentForCategory. Without that check the loop would never end.
     */
    public String fullName() {
        String fullName = this.getName();
        Category parentCat = this.getParentCategory();

        // stop at the first parent that closes a loop in the hierarchy
        Category loopParentCategory = Category.findLoopParentForCategory(this);

        while (parentCat != null) {
            fullName = String.format("%s > %s", parentCat.getName(), fullName);
            if (ObdeTraManager.safeEquals(parentCat, loopParentCategory)) {
                parentCat = null;
                continue;
            }

            parentCat = parentCat.getParentCategory();
        }

        return fullName;
    }

    /**
     * Collects the owning user's budgets that monitor at least one of this category's assignments;
     * with no user the result is empty.
     */
    public List<Budget> budgetsArray() {
        List<Budget> resultArray = new ArrayList<>();

        User user = getUser();
        if (user != null) {
            for (Budget budget : user.getBudgets()) {
                List<CategoryAssigment> assigmentsToMonitor = budget.categoriesAssigmentsToMonitor();
                List<CategoryAssigment> catAssigments = categoryAssigments();
                if (categorySetIntersectsAnotherSet(assigmentsToMonitor, catAssigments)) {
                    resultArray.add(budget);
                }
            }
        }
        return resultArray;
    }

    /**
     * Compares assignment ids pairwise, so the cost is size1 × size2; every assignment needs a
     * non-null id.
     */
    protected boolean categorySetIntersectsAnotherSet(List<CategoryAssigment> set1,
                                                      List<CategoryAssigment> set2) {
        for (CategoryAssigment assigment1 : set1) {
            for (CategoryAssigment assigment2 : set2) {
                if (assigment1.getId().longValue() == assigment2.getId().longValue())
                    return true;
            }
        }
        return false;
    }

    public List<Transaction> transactionsArray() {
        List<Transaction> resultArray = new ArrayList<>();

        for (CategoryAssigment assigment : categoryAssigments()) {
            // Only assignments with a positive transaction id count; each getTransaction call
            // resolves the transaction separately.
            if (assigment.getTransactionId() != null && assigment.getTransactionId() > 0L) {
                resultArray.add(assigment.getTransaction());
            }
        }

        return resultArray;
    }

    public List<ScheduledTransactionHandler> scheduledTransactionsArray() {
        List<ScheduledTransactionHandler> resultArray = new ArrayList<>();

        for (CategoryAssigment assigment : categoryAssigments()) {
            if (assigment.getScheduledTransactionId() != null && assigment.getScheduledTransactionId() > 0L) {
                resultArray.add(assigment.getScheduledTransaction());
            }
        }

        return resultArray;
    }

    /**
     * Counts ancestors by following parent links: 0 for a top-level category, 2 for Fruit under
     * Groceries under Food.
     */
    public int parentsCount() {
        Category parentCat = this.getParentCategory();

        int pCount = 0;

        while (parentCat != null) {
            parentCat = parentCat.getParentCategory();
            pCount++;
        }

        return pCount;
    }

    public List<Category> parentsArray() {
        List<Category> pArray = new ArrayList<>();

        Category parentCat = this.getParentCategory();

        while (parentCat != null) {
            // Inserting at index 0 puts the root first and the direct parent last.
            pArray.add(0, parentCat);
            parentCat = parentCat.getParentCategory();
        }

        return pArray;
    }

    /**
     * Walks both ancestor chains from the root and keeps the common leading part, compared by id.
     * For parents [Root, Food] and [Root, Travel] the result is [Root]. It is empty when the roots
     * differ or when either category is top-level.
     */
    public List<Category> commonParentsWithCategory(Category category) {
        List<Category> resultArray = new ArrayList<>();

        List<Category> thisCategoryParents = parentsArray();
        List<Category> comparedCategoryParents = category.parentsArray();

        for (int i = 0; i < thisCategoryParents.size() && i < comparedCategoryParents.size(); i++) {
            Category thisCategoryParent = thisCategoryParents.get(i);
            Category comparedCategoryParent = comparedCategoryParents.get(i);
            if (thisCategoryParent.getId().longValue() != comparedCategoryParent.getId().longValue()) {
                break;
            }
            resultArray.add(thisCategoryParent);
        }

        return resultArray;
    }

    /**
     * Returns the root of this category's chain, or null when this category is itself top-level;
     * it never returns this.
     */
    public Category getTopParent() {
        Category parentCat = this.getParentCategory();

        while (parentCat != null && parentCat.getParentCategory() != null) {
            parentCat = parentCat.getParentCategory();
        }

        return parentCat;
    }

    /**
     * True when this category appears anywhere among the descendants of the given one; matching
     * uses equals, so ids decide for saved categories.
     */
    public boolean subcategoryOf(Category category) {
        for (Category subcategory : category.allChildCategories()) {
            //if we found the category inside - return yes
            if (ObdeTraManager.safeEquals(this, subcategory)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Recursive sum of this category's assignments and those of every descendant.
     */
    public int assigmentsCountIncludingChilds() {
        int assigmentsCount = categoryAssigments().size();
        for (Category child : getChildCategories()) {
            assigmentsCount += child.assigmentsCountIncludingChilds();
        }
        return assigmentsCount;
    }

    public static List<Category> sortCategoriesByDisplayOrder(List<Category> categoryArray) {
        return ArrayHelper.sortCategoryArray(categoryArray, "displayOrder", true);
    }

    public static List<Category> sortCategoriesByName(List<Category> categoryArray) {
        return ArrayHelper.sortCategoryArray(categoryArray, "name", true);
    }

    public List<Category> subcategriesSortedByDisplayOrder() {
        return sortCategoriesByDisplayOrder(getChildCategories());
    }

    public List<Category> subcategriesSortedByName() {
        return sortCategoriesByName(getChildCategories());
    }


    /**
     * Returns all descendants of this category, recursively.
     */

    public List<Category> allChildCategories() {
        // Depth-first pre-order: each child comes directly before its own descendants.
        List<Category> resultArray = new ArrayList<>();

        for (Category childCategory : getChildCategories()) {
            resultArray.add(childCategory);
            resultArray.addAll(childCategory.allChildCategories());
        }

        return resultArray;
    }

    /**
     * Case-insensitive match against direct children only, returning the first hit. categoryName
     * and every child name must be non-null.
     */
    public Category childCategoryWithName(String categoryName, boolean parseInnerCategories) {
        for (Category childCategory : getChildCategories()) {
            if (ObdeTraManager.safeEquals(childCategory.getName().toLowerCase(), categoryName.toLowerCase())) {
                return childCategory;
            }
        }

        return null;
    }

    /**
     * Returns the first ancestor met twice, or null when the chain reaches a top-level category.
     * For C→A→B→A the result is A, so fullName yields "A > C". Membership uses equals, so ids
     * identify repeats.
     */
    public static Category findLoopParentForCategory(Category category) {

        Category theParent = category.getParentCategory();

        List<Category> parents = new ArrayList<>();

        while (theParent != null) {

            if (parents.contains(theParent)) {
                return theParent;
            } else {
                parents.add(theParent);
            }

            theParent = theParent.getParentCategory();
        }

        return null;
    }

    /**
     * Returns the index of the match, or -1. A CategoryFake matches the first CategoryFake in the
     * list whatever its fields. Other categories match by id, which must then be non-null. A fake
     * and a non-fake never match.
     */
    public static int arrayContainsObject(List<Category> categoriesArray, Category category) {

        if (categoriesArray != null && category != null) {
            for (int i = 0; i < categoriesArray.size(); i++) {

                if (category instanceof CategoryFake && categoriesArray.get(i) instanceof CategoryFake)
                    return i;

                if (!(category instanceof CategoryFake) && !(categoriesArray.get(i) instanceof CategoryFake)) {

                    if (categoriesArray.get(i) != null && category != null) {
                        if (categoriesArray.get(i).getId().longValue() == category.getId().longValue())
                            return i;
                    }


                }
            }
        }

        return -1;
    }


    public ArrayList<PaymentPlan> connectedPaymentPlansForInterestCategory() {
        // The column name picks which payment-plan foreign key is compared with this category's
        // id; the principal variants below use the same call with a different column.
        return DatabaseLayer.getSharedLayer().connectedPaymentPlansForCategoryType("categoryInterestId", this.id);
    }

    public int connectedPaymentPlansForInterestCategoryCount() {
        return DatabaseLayer.getSharedLayer().connectedPaymentPlansForCategoryTypeCount("categoryInterestId", this.id);
    }

    public ArrayList<PaymentPlan> connectedPaymentPlansForPrincipalCategory() {

        return DatabaseLayer.getSharedLayer().connectedPaymentPlansForCategoryType("categoryPrincipalId", this.id);
    }

    public int connectedPaymentPlansForPrincipalCategoryCount() {
        return DatabaseLayer.getSharedLayer().connectedPaymentPlansForCategoryTypeCount("categoryPrincipalId", this.id);
    }

    /**
     * Reassigning the parameter only changes the local reference; the caller's list keeps its
     * order. Display orders 3, 7, 7, 10 become 0, 1, 2, 3, and each category is saved.
     */
    public static void normalizeDisplayOrder(List<Category> categories) {
        categories = sortCategoriesByDisplayOrder(categories);
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            category.setDisplayOrder(Integer.valueOf(i));
            DatabaseLayer.getSharedLayer().updateEntity(category);
        }
    }

    /**
     * Returns a palette index, not a colour value. Under the red/green setting, expenses give RED
     * (0) and every other type, including 0, gives GREEN (3).
     */
    public int imageColorNum() {
        if (getUser() != null && getUser().getAppSettings().useCategoryIconRedGreenColorStyle()) {
            if (getType() == CategoryTypeEnum.CategoryTypeExpenses)
                return COLOR_RED;
            else
                return COLOR_GREEN;
        }

        if (this.color != null && this.color >= 0)
            return this.color;

        return getGIDBasedColor();
    }

    public Integer imageColor() {
        if (getUser() != null && getUser().getAppSettings().useCategoryIconRedGreenColorStyle()) {
            if (getType() == CategoryTypeEnum.CategoryTypeExpenses)
                return categoriesPredefinedIconsColors[COLOR_RED];
            else
                return categoriesPredefinedIconsColors[COLOR_GREEN];
        }
        // imageColorNum must lie in 0..7 here. setColor keeps the stored field in range, and the
        // GID fallback is reduced modulo TOTAL_COLORS.
        return categoriesPredefinedIconsColors[imageColorNum()];
    }

    public Integer getColor() {
        if (getUser() != null && getUser().getAppSettings().useCategoryIconRedGreenColorStyle()) {

            if (getType() == CategoryTypeEnum.CategoryTypeExpenses)
                return COLOR_RED;
            else
                return COLOR_GREEN;
        }
        // Returns the same index as imageColorNum; use imageColor for the ARGB value.
        return imageColorNum();
    }

    // derives a stable color index from the MD5 of the GID
    private int getGIDBasedColor() {
        // Adds up the character codes of the digest string and takes the sum modulo 8, so the same
        // GID always gives the same colour; a sum of 2000 gives 0, red.
        String md5 = NSString_MD5Addition.stringFromMD5(getGID());

        int s = 0;
        for (int i = 0; i < md5.length(); i++) {
            s += md5.charAt(i);
        }

        return s % TOTAL_COLORS;
    }

    public static int getRandomColor() {
        // Creates a new Random for each call; the result is in 0..7.
        return new Random().nextInt(Category.TOTAL_COLORS);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof Category)) {
            return false;
        }
        Category category = (Category) o;
        // Saved categories are equal when their ids match.
        if (category.getId() != null && getId() != null && category.getId().longValue() == getId().longValue()) {
            return true;
        }
        // unsaved categories are compared by name
        return category.getId() == null && getId() == null && category.getName() != null && getName() != null
                && category.getName().equals(getName());
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids hash alike, and every unsaved category hashes to 43, so the
        // name-based equality of unsaved categories keeps the contract.
        Long categoryId = this.id;
        return 43 + (categoryId == null ? 0 : categoryId.hashCode());
    }

    public ArrayList<String> getOnlineLinkIDs() {
        ArrayList<String> onlineIDs = new ArrayList<>();
        // Entries added by addImportLinkID without a prefix are never returned.
        for (String linkID : convertByteArrayToArrayListOfString(importLinkIDArray)) {
            // Only the Yodlee and GalleTia prefixes are matched here, so IDs stored with the
            // GalleTia partner prefix are not returned.
            if (linkID != null && linkID.length() > 4
                    && (linkID.startsWith(IMPORT_LINK_PREFIX_YODLEE) || linkID.startsWith(IMPORT_LINK_PREFIX_GALLETIA))) {
                // strip the 4-character service prefix
                onlineIDs.add(linkID.substring(4));
            }
        }
        return onlineIDs;
    }

    public boolean isLinkedWithImportCategory(String importCategoryID) {
        for (String linkID : convertByteArrayToArrayListOfString(importLinkIDArray)) {
            if (linkID.equals(importCategoryID)) {
                return true;
            }
        }
        // Falls back to the full path written in import style, so "Food > Groceries" matches
        // "food:groceries" in any case; importCategoryID must be non-null.
        String importStyleName = fullName().toLowerCase().replace(" > ", ":");
        return importCategoryID.toLowerCase().equals(importStyleName);
    }

    public boolean isLinkedWithOnlineCategory(String onlineID, OnlineBankService service) {
        if (onlineID == null || onlineID.length() == 0) {
            return false;
        }
        // Uses the same prefix rule as addOnlineLinkID, so the two agree for each service.
        String prefixedID = getimportLinkIDPrefix(service) + onlineID;
        for (String linkID : convertByteArrayToArrayListOfString(importLinkIDArray)) {
            if (linkID.equals(prefixedID)) {
                return true;
            }
        }
        return false;
    }

    public void removeAllOnlineLinkIDs() {
        ArrayList<String> remainingIDs = new ArrayList<>();
        // Keeps entries of four characters or fewer and any without the GalleTia or Yodlee prefix,
        // so raw import IDs and partner-prefixed IDs survive; null entries are dropped.
        for (String linkID : convertByteArrayToArrayListOfString(importLinkIDArray)) {
            if (linkID != null && (linkID.length() <= 4
                    || (!linkID.startsWith(IMPORT_LINK_PREFIX_GALLETIA) && !linkID.startsWith(IMPORT_LINK_PREFIX_YODLEE)))) {
                remainingIDs.add(linkID);
            }
        }
        setImportLinkIDArray(convertArrayListToByteArrayOfString(remainingIDs));
    }

    public void removeOnlineLinkID(String onlineID) {
        if (onlineID == null || onlineID.length() == 0) {
            return;
        }
        ArrayList<String> linkIDs = convertByteArrayToArrayListOfString(importLinkIDArray);
        // ArrayList.remove(Object) removes only the first occurrence of each prefixed form.
        linkIDs.remove(String.format("%s%s", IMPORT_LINK_PREFIX_GALLETIA, onlineID));
        linkIDs.remove(String.format("%s%s", IMPORT_LINK_PREFIX_YODLEE, onlineID));
        setImportLinkIDArray(convertArrayListToByteArrayOfString(linkIDs));
    }

    public Date getDateGID() {
        return dateGID;
    }

    public void setDateGID(Date dateGID) {
        this.dateGID = dateGID;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    @Override
    public String getGID() {
        return GID;
    }

    @Override
    public void setGID(String gid) {
        GID = gid;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public byte[] getImportLinkIDArray() {
        return importLinkIDArray;
    }

    public void setImportLinkIDArray(byte[] importLinkIDArray) {
        this.importLinkIDArray = importLinkIDArray;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(Integer color) {
        // Null or out-of-range values fall back to the GID-based index, so after this call the
        // field is always within 0..7.
        if (isValidColor(color)) {
            this.color = color;
        } else {
            this.color = getGIDBasedColor();
        }
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /**
     * Stores only the id; an unsaved category has a null id, so passing one leaves this category
     * top-level.
     */
    public void setParentCategory(Category category) {
        parentId = null;
        if (category != null) {
            parentId = category.getId();
        }
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public User getUser() {
        return DatabaseLayer.getSharedLayer().getUserWithId(userId);
    }

    public void setUser(User user) {
        // An unsaved user also gives a null userId, leaving the category without an owner.
        userId = null;
        if (user != null) {
            userId = user.getId();
        }
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public int syncObjectType() {
        // Fixed sync type code for categories.
        return 7;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "ID: %d, Category: %s, DI: %s, Type: %s; gid: %s", getId(), getName(),
                getDisplayOrder(), getType(), getGID());
    }
}
