/*
 * Robolectric tests of the settings screen for categories: each test opens Settings and then the
 * section, drives the fragment that replaces the tab content, and checks the shared manager
 * afterwards (and, for reordering, the SQLite database as well). Rows are found by building each
 * one through the list's adapter rather than reading laid-out children, so rows off screen can be
 * found too; findText with shownOnly false searches those detached rows. Deletion tests go through
 * reopenAndPressRemove, which reloads the list so categories made directly through the manager
 * appear. settle advances the main looper's clock by a second, so delayed posts run before the
 * checks.
 */
package com.obdetra.androidphone.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Settings → Categories: create with an icon, edit, reorder by drag, delete, and delete-and-merge into another category. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesSettingsTest {

    public static Fragment page(ObdeTraActivity main) {
        // The fragment now in the tab content container; it changes whenever a form or picker
        // opens, so tests call this again after each step.
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** Lets the app's delayed posts (results handed back after 200 ms, repeated-click guards) come due, then idles. */
    public static void settle() {
        // idleFor advances the main looper's clock by 1000 ms, running every post due within that
        // time.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        TestApp.idle(300);
    }

    public static ObdeTraActivity openSection(int buttonId) {
        // Each call starts a fresh main activity, then opens Settings and the chosen section.
        ObdeTraActivity main = TestApp.start();
        main.findViewById(R.id.btnSettings).performClick();
        TestApp.idle(200);
        main.findViewById(buttonId).performClick();
        TestApp.idle(300);
        return main;
    }

    public static TextView findText(View view, String text) {
        return findText(view, text, true);
    }

    public static TextView findText(View view, String text, boolean shownOnly) {
        // Compares text with equals on toString; with shownOnly false, hidden views may match too.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && (!shownOnly || view.isShown())) {
            return (TextView) view;
        }
        // With shownOnly false, the walk does not descend into AdapterViews, so a row's own nested
        // list is not searched.
        if (view instanceof ViewGroup && !(view instanceof AdapterView && !shownOnly)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text, shownOnly);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static List<AdapterView<?>> lists(View view, List<AdapterView<?>> out) {
        // A shown AdapterView is collected without searching inside it; a hidden one is walked as
        // an ordinary ViewGroup.
        if (view instanceof AdapterView && view.isShown()) {
            out.add((AdapterView<?>) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The row (built by the list's adapter, as the list builds it when scrolled to) that shows the given text. */
    public static Object[] row(ObdeTraActivity main, String text) {
        // Returns list, position and row for the first match, taking lists in screen order and
        // positions from 0.
        for (AdapterView<?> list : lists(page(main).getView(), new ArrayList<>())) {
            for (int position = 0; position < list.getAdapter().getCount(); position++) {
                // Passing a null convertView builds a fresh row on every call.
                View row = list.getAdapter().getView(position, null, list);
                if (findText(row, text, false) != null) {
                    return new Object[]{list, position, row};
                }
            }
        }
        // Throws AssertionError, so a missing row fails the test with its text, and listShows can
        // catch it.
        throw new AssertionError("no row " + text);
    }

    /** Taps the list row that shows the given text. */
    public static void tapRow(ObdeTraActivity main, String text) {
        Object[] found = row(main, text);
        AdapterView<?> list = (AdapterView<?>) found[0];
        int position = (Integer) found[1];
        // Passes the adapter's real item id, unlike the accounts test's clickRow.
        list.performItemClick((View) found[2], position, list.getItemIdAtPosition(position));
        TestApp.idle(300);
    }

    public static boolean listShows(ObdeTraActivity main, String text) {
        try {
            // True if any row of any shown list contains the text.
            row(main, text);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    static Category category(String name) {
        // Returns the first of the user's categories with exactly this name, or null.
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        for (Category category : manager.getCategories(manager.getUser())) {
            if (name.equals(category.getName())) {
                return category;
            }
        }
        return null;
    }

    @Test
    public void createsCategoryWithIconThenEditsIt() throws Exception {
        ObdeTraActivity main = openSection(R.id.btnCategories);
        findText(page(main).getView(), "Create").performClick();
        TestApp.idle(300);
        View form = page(main).getView();
        ((EditText) form.findViewById(R.id.categoryNameTextField)).setText("Garden");
        GridView icons = form.findViewById(R.id.iconsController);
        // Icon at grid position 3; its tag holds the file name the category stores, as checked
        // below.
        View icon = icons.getChildAt(3);
        icons.performItemClick(icon, 3, icons.getItemIdAtPosition(3));
        String iconName = icon.getTag().toString();
        form.findViewById(R.id.doneButton).performClick();
        TestApp.idle(300);

        Category garden = category("Garden");
        assertNotNull(garden);
        assertEquals(iconName, garden.getImageFileName());
        // A category made on this form has type 1.
        assertEquals(1, (int) garden.getType());
        assertTrue(listShows(main, "Garden"));

        tapRow(main, "Garden");
        form = page(main).getView();
        ((EditText) form.findViewById(R.id.categoryNameTextField)).setText("Garden tools");
        form.findViewById(R.id.doneButton).performClick();
        TestApp.idle(300);
        assertNull(category("Garden"));
        // The same GID shows the category was renamed, not replaced by a new one.
        assertEquals(garden.getGID(), category("Garden tools").getGID());
        assertTrue(listShows(main, "Garden tools"));

        // Enter in the name field saves like Done; its down and up events save only once
        findText(page(main).getView(), "Create").performClick();
        TestApp.idle(300);
        EditText name = page(main).getView().findViewById(R.id.categoryNameTextField);
        name.setText("Pond");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        TestApp.idle(300);
        assertNotNull(category("Pond"));
        // A second save would raise the duplicate-name alert, so its absence shows one save.
        assertNotEquals(main.getString(R.string.ALERT_CATEGORY_WITH_SAME_NAME_EXIST), TestApp.latestDialogMessage());
        assertTrue(listShows(main, "Pond"));
    }

    @Test
    public void deletesCategoryMergingItsTransactionsAndBudgetsIntoAnother() throws Exception {
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        ObdeTraActivity main = openSection(R.id.btnCategories);
        // Creates the wallet, categories, transaction and budget directly through the manager; the
        // open list does not show them until reopenAndPressRemove reloads it.
        Account wallet = manager.createCashAccountWithName("Wallet", null, 100.0, "USD", true, null, null, true);
        Category from = manager.createCategoryForUserWithColor(manager.getUser(), "Snacks", null, null, 1, 0);
        Category into = manager.createCategoryForUserWithColor(manager.getUser(), "Meals", null, null, 1, 0);
        // A 12.5 withdrawal, assigned wholly to Snacks.
        Transaction lunch = manager.createWithdrawTransactionForAccount(wallet, "Chips", "Shop", "USD", null, 12.5, 0.0, 0.0, 0.0,
                new Date(), new ArrayList<>(Collections.singletonList(from)), new ArrayList<>(Collections.singletonList(12.5)),
                null, null, null, null, null);
        // A budget that monitors only Snacks.
        Budget budget = manager.createBudgetWithName("Food", "", "USD", 200.0, "month", new ArrayList<>(Collections.singletonList(wallet)),
                new ArrayList<>(Collections.singletonList(from)), null, new Date(), null, null);
        reopenAndPressRemove(main, "Snacks");
        // Removing a category that is in use opens the delete-and-merge page, where an unused one
        // gets a plain dialog.
        assertEquals("CategoryDeleteAndMergeSettingsFragment", page(main).getClass().getSimpleName());
        View form = page(main).getView();
        // Picks merging, then opens the picker for the target category.
        form.findViewById(R.id.btnMergeToAnotherCategory).performClick();
        form.findViewById(R.id.categoriesAssignButton).performClick();
        TestApp.idle(300);
        tapRow(main, "Meals");
        // Lets the picker's delayed result come back before reading the form.
        settle();
        form = page(main).getView();
        assertEquals("CategoryDeleteAndMergeSettingsFragment", page(main).getClass().getSimpleName());
        assertEquals("Meals", ((TextView) form.findViewById(R.id.categoriesAssignButton)).getText().toString());
        // back from the picker, "merge" is still ticked
        assertEquals(View.VISIBLE, form.findViewById(R.id.viewMergeCheck).getVisibility());
        form.findViewById(R.id.doneButton).performClick();
        // Long idle plus settle, so the merge can finish before the checks.
        TestApp.idle(1500);
        settle();

        assertNull(category("Snacks"));
        Transaction moved = (Transaction) manager.getObjectWithGID(lunch.getGID());
        // The transaction now belongs only to Meals.
        assertEquals(Collections.singletonList(into.getGID()), gids(moved.categoriesArray()));
        // The budget now monitors Meals in place of Snacks.
        assertEquals(Collections.singletonList(into.getGID()), gids(((Budget) manager.getObjectWithGID(budget.getGID())).categoriesToMonitor()));
    }

    @Test
    public void deletesUnusedCategoryAfterConfirming() throws Exception {
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        ObdeTraActivity main = openSection(R.id.btnCategories);
        manager.createCategoryForUserWithColor(manager.getUser(), "Hobbies", null, null, 1, 0);
        reopenAndPressRemove(main, "Hobbies");
        // With no transactions or budgets, removal asks a plain confirmation.
        assertEquals(main.getString(R.string.ALERT_DELETE_CATEGORY), TestApp.latestDialogMessage());
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.LBL_DELETE_CATEGORY)).performClick();
        TestApp.idle(300);
        assertNull(category("Hobbies"));
        assertFalse(listShows(main, "Hobbies"));
    }

    @Test
    public void reordersCategoriesByDraggingTheHandle() throws Exception {
        ObdeTraActivity main = openSection(R.id.btnCategories);
        android.widget.ListView list = (android.widget.ListView) lists(page(main).getView(), new ArrayList<>()).get(0);
        List<String> before = rowNames(list);
        // The drag handle of the third laid-out row.
        View handle = list.getChildAt(2).findViewById(R.id.drag_handle);
        android.graphics.Rect hit = new android.graphics.Rect();
        handle.getHitRect(hit);
        // The handle's hit rect is in its parent's coordinates; this converts it to the list's,
        // where touch events land.
        list.offsetDescendantRectToMyCoords((View) handle.getParent(), hit);
        View target = list.getChildAt(0);
        float x = hit.centerX();
        // Vertical centre of the first row, the drop target.
        float y = target.getTop() + target.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // Down on the handle, move onto the first row, then up, each 100 ms apart.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, hit.centerY(), 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idle(300);

        List<String> moved = Arrays.asList(before.get(2), before.get(0), before.get(1));   // the third row dragged onto the first
        assertEquals(moved, rowNames(list).subList(0, 3));
        // Reads the database directly, checking that the new order is saved and not only
        // displayed.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                com.obdetra.libmoneywiz.Core.DataBaseHelper.DB_PATH, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        // Top-level categories of type 1, in saved display order.
        android.database.Cursor c = db.rawQuery("select name from Category where ifnull(parentCategory, 0) = 0 and type = 1 order by displayOrder", null);
        List<String> stored = new ArrayList<>();
        while (c.moveToNext()) {
            stored.add(c.getString(0));
        }
        c.close();
        db.close();
        assertEquals(moved, stored.subList(0, 3));
        // Leaves and reopens the section, so the list reloads from storage.
        main.onBackPressed();
        TestApp.idle(200);
        main.findViewById(R.id.btnCategories).performClick();
        TestApp.idle(300);
        list = (android.widget.ListView) lists(page(main).getView(), new ArrayList<>()).get(0);
        assertEquals(moved, rowNames(list).subList(0, 3));

        // released with the finger drifted sideways off the list, the row lands where the finger is
        handle = list.getChildAt(2).findViewById(R.id.drag_handle);
        handle.getHitRect(hit);
        list.offsetDescendantRectToMyCoords((View) handle.getParent(), hit);
        target = list.getChildAt(0);
        y = target.getTop() + target.getHeight() / 2f;
        t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, hit.centerX(), hit.centerY(), 0));
        // x lies 20 px beyond the list's right edge, while y stays on the first row.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, list.getWidth() + 20, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, list.getWidth() + 20, y, 0));
        TestApp.idle(300);
        // Again the third row moves to the top: [moved 2, moved 0, moved 1].
        assertEquals(Arrays.asList(moved.get(2), moved.get(0), moved.get(1)), rowNames(list).subList(0, 3));
    }

    /**
     * Reads only laid-out children, so callers' subList(0, 3) needs at least three visible rows.
     */
    static List<String> rowNames(android.widget.ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }

    @Test
    public void deletingUsedCategoryDeletesBudgetsWatchingOnlyItAndUncategorisesItsTransactions() throws Exception {
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        ObdeTraActivity main = openSection(R.id.btnCategories);
        // Creates the data directly through the manager; the open list only shows it after
        // reopenAndPressRemove reloads it.
        Account wallet = manager.createCashAccountWithName("Pocket", null, 50.0, "USD", true, null, null, true);
        Category parking = manager.createCategoryForUserWithColor(manager.getUser(), "Parking fees", null, null, 1, 0);
        Transaction ticket = manager.createWithdrawTransactionForAccount(wallet, "Ticket", "City", "USD", null, 4.0, 0.0, 0.0, 0.0,
                new Date(), new ArrayList<>(Collections.singletonList(parking)), new ArrayList<>(Collections.singletonList(4.0)),
                null, null, null, null, null);
        Budget budget = manager.createBudgetWithName("Parking", "", "USD", 30.0, "month", new ArrayList<>(Collections.singletonList(wallet)),
                new ArrayList<>(Collections.singletonList(parking)), null, new Date(), null, null);
        reopenAndPressRemove(main, "Parking fees");
        View form = page(main).getView();
        // Chooses plain deletion, not merging.
        form.findViewById(R.id.btnDeleteCategory).performClick();
        form.findViewById(R.id.doneButton).performClick();
        TestApp.idle(300);
        // The budget watches only this category, so a dialog offers to delete budgets too.
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.BTN_DELETE_BUDGETS)).performClick();
        TestApp.idle(1500);
        settle();

        assertNull(category("Parking fees"));
        // The budget's GID is no longer among the user's budgets.
        assertFalse(manager.getUser().getBudgets().stream().anyMatch(b -> budget.getGID().equals(b.getGID())));
        // The transaction is left with no category.
        assertTrue(((Transaction) manager.getObjectWithGID(ticket.getGID())).categoriesArray().isEmpty());
        assertFalse(listShows(main, "Parking fees"));
    }

    @Test
    public void deletingCategoryOfSplitGivesItsShareToTheOtherSplitsEvenWithZeroSplits() throws Exception {
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        ObdeTraActivity main = openSection(R.id.btnCategories);
        Account wallet = manager.createCashAccountWithName("Pocket", null, 50.0, "USD", true, null, null, true);
        Category parking = manager.createCategoryForUserWithColor(manager.getUser(), "Parking fees", null, null, 1, 0);
        Category tolls = manager.createCategoryForUserWithColor(manager.getUser(), "Tolls", null, null, 1, 0);
        Category tips = manager.createCategoryForUserWithColor(manager.getUser(), "Tips", null, null, 1, 0);
        // Splits of 4, 6 and 0; the 0 split sits last here and first in the next transaction.
        Transaction zeroLast = manager.createWithdrawTransactionForAccount(wallet, null, "Trip", "City", "USD", 10.0, 1.0, 10.0, 0.0,
                new Date(), new ArrayList<>(Arrays.asList(parking, tolls, tips)), new ArrayList<>(Arrays.asList(4.0, 6.0, 0.0)),
                null, null, null, null, null);
        Transaction zeroFirst = manager.createWithdrawTransactionForAccount(wallet, null, "Trip back", "City", "USD", 10.0, 1.0, 10.0, 0.0,
                new Date(), new ArrayList<>(Arrays.asList(parking, tips, tolls)), new ArrayList<>(Arrays.asList(4.0, 0.0, 6.0)),
                null, null, null, null, null);
        Transaction zeroOnly = manager.createWithdrawTransactionForAccount(wallet, null, "Tip", "City", "USD", 10.0, 1.0, 10.0, 0.0,
                new Date(), new ArrayList<>(Arrays.asList(parking, tips)), new ArrayList<>(Arrays.asList(10.0, 0.0)),
                null, null, null, null, null);
        reopenAndPressRemove(main, "Parking fees");
        View form = page(main).getView();
        // Chooses plain deletion; these transactions make no budget, so no dialog is pressed.
        form.findViewById(R.id.btnDeleteCategory).performClick();
        form.findViewById(R.id.doneButton).performClick();
        TestApp.idle(1500);
        settle();

        assertNull(category("Parking fees"));
        // In both orders, Parking's 4 goes to Tolls, the split with an amount (6 + 4 = 10), and
        // Tips stays at 0; amounts read back negative for withdrawals.
        for (Transaction trip : new Transaction[]{zeroLast, zeroFirst}) {
            java.util.Map<String, Double> split = new java.util.HashMap<>();
            for (com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment part : ((Transaction) manager.getObjectWithGID(trip.getGID())).categoriesAssigments()) {
                split.put(part.getCategory().getName(), part.getAmount());
            }
            assertEquals(trip.getDesc(), -10.0, split.get("Tolls"), 0.001);
            assertEquals(trip.getDesc(), 0.0, split.get("Tips"), 0.001);
        }
        // the only split left had no amount: it takes the whole amount
        assertEquals(-10.0, ((Transaction) manager.getObjectWithGID(zeroOnly.getGID())).categoriesAssigments().get(0).getAmount(), 0.001);
    }

    /** The parent picker's "no parent" row given a new label by the labels setter still hands back "no parent". */
    @Test
    public void relabeledNoParentRowClearsTheParent() throws Exception {
        ObdeTraActivity main = openSection(R.id.btnCategories);
        findText(page(main).getView(), "Create").performClick();
        TestApp.idle(300);
        page(main).getView().findViewById(R.id.btnCategoryParent).performClick();
        settle();
        // "Food & Dining" is a category the app already has; picking it sets the parent.
        tapRow(main, "Food & Dining");
        settle();
        TextView parent = page(main).getView().findViewById(R.id.btnCategoryParent);
        assertEquals("Food & Dining", parent.getText().toString());
        parent.performClick();
        settle();
        com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.CategoriesFlatCheckTableViewController picker =
                (com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.CategoriesFlatCheckTableViewController) lists(page(main).getView(), new ArrayList<>()).get(0);
        // Replaces the picker's labels with one label, then redraws the list.
        picker.setOptionalLabelsArray(new ArrayList<>(Collections.singletonList("Top level")));
        picker.reloadTableData();
        // The default "no parent" label is no longer shown.
        assertFalse(listShows(main, main.getString(com.obdetra.libmoneywiz.R.string.LBL_NO_PARENT)));
        tapRow(main, "Top level");
        settle();
        // The parent button shows the "none" text again.
        assertEquals(main.getString(R.string.BTN_NONE), ((TextView) page(main).getView().findViewById(R.id.btnCategoryParent)).getText().toString());
    }

    static java.util.List<String> gids(java.util.List<Category> categories) {
        // Maps each category to its GID, keeping list order.
        java.util.List<String> out = new ArrayList<>();
        for (Category c : categories) {
            out.add(c.getGID());
        }
        return out;
    }

    /** Leaves and reopens the categories list, so it shows what the test made, and presses the row's remove button. */
    private static void reopenAndPressRemove(ObdeTraActivity main, String name) {
        // Back, then the categories button again, reloads the list.
        main.onBackPressed();
        TestApp.idle(200);
        main.findViewById(R.id.btnCategories).performClick();
        TestApp.idle(300);

        ((View) row(main, name)[2]).findViewById(R.id.click_remove).performClick();
        TestApp.idle(300);
    }
}
