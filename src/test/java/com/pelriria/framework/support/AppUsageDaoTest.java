/*
 * Checks AppUsageDao against a Robolectric database. Usage added for a package is reported until
 * it is cleared, an upgrade of the private helper empties the table, and blank names or times
 * below one are refused. Each case checks the stored state through getAppUsageStatistics, which
 * returns false before any usage is added and true after.
 */
package com.pelriria.framework.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class AppUsageDaoTest {
    /**
     * Fetched once for each test instance through the getInstance factory.
     */
    private final AppUsageDao usage = AppUsageDao.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void storedUsageIsCountedUntilCleared() {
        assertFalse(usage.getAppUsageStatistics("com.example.notes"));
        assertTrue(usage.addAppUsage("com.example.notes", 1200));
        assertTrue(usage.getAppUsageStatistics("com.example.notes"));

        assertTrue(usage.clearAllUsageStatics());
        assertFalse(usage.getAppUsageStatistics("com.example.notes"));
        // A second clear on the now empty table returns false, so the result is true only when
        // there was something to clear.
        assertFalse(usage.clearAllUsageStatics());
    }

    @Test
    public void anUpgradeEmptiesTheTableAndItStoresAgain() throws Exception {
        // A row is stored first so the test can see the upgrade drop it.
        assertTrue(usage.addAppUsage("com.example.notes", 1200));
        // A later release raises the version; the private helper upgrades the same database file.
        Constructor<?> make = Class.forName(AppUsageDao.class.getName() + "$CreateDBHelper")
                .getDeclaredConstructor(AppUsageDao.class, Context.class);
        // The helper class is private, so reflection builds it through its (outer DAO, Context)
        // constructor.
        make.setAccessible(true);
        SQLiteOpenHelper helper = (SQLiteOpenHelper) make.newInstance(usage, RuntimeEnvironment.getApplication());
        // onUpgrade is called directly, from version 1 to 2, on the database the DAO already uses.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);

        assertFalse(usage.getAppUsageStatistics("com.example.notes"));
        assertTrue(usage.addAppUsage("com.example.notes", 1200));
        assertTrue(usage.getAppUsageStatistics("com.example.notes"));
    }

    @Test
    public void blankNamesAndTimesBelowOneAreRefused() {
        assertFalse(usage.addAppUsage(null, 1200));
        assertFalse(usage.addAppUsage("", 1200));
        assertFalse(usage.addAppUsage("   ", 1200));
        assertFalse(usage.addAppUsage("com.example.notes", 0));
        assertFalse(usage.addAppUsage("com.example.notes", -5));
        assertFalse(usage.getAppUsageStatistics("com.example.notes"));
    }
}
