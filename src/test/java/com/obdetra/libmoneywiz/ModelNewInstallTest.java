/*
 * Checks that a first start of the model in a fresh JVM copies the database file into place, with
 * its Account, Budget, Category and User tables, and creates a user with USD as default currency
 * and root categories.
 */
package com.obdetra.libmoneywiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataBaseHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new install creates its database from the asset and a user (a JVM of its own: a new install). */
@RunWith(RobolectricTestRunner.class)
public class ModelNewInstallTest {

    /**
     * The field initialiser runs freshStart when the test object is built, so the install is done
     * before the test method starts.
     */
    private final User user = ModelJobsTest.freshStart().getUser();

    @Test
    public void newInstallCreatesDatabaseFromAssetAndUser() {
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("obdetra.sql").exists());
        // A read-only connection of its own, apart from the library's, reads the file the install
        // wrote.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DataBaseHelper.DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select count(*) from sqlite_master where type='table' and name in ('Account','Budget','Category','User')", null);
        c.moveToFirst();
        // Four means all four named tables exist.
        assertEquals(4, c.getInt(0));
        c.close();
        db.close();
        assertNotNull(user.getId());
        assertEquals("USD", user.getAppSettings().getDefaultCurrency());
        // A non-empty list shows the install gave the user its starting categories.
        assertFalse(user.getRootCategories().isEmpty());
    }
}
