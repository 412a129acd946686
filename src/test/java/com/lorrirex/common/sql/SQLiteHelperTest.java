/*
 * Checks SQLiteHelper's creation and upgrade path. A SQLiteCreator gives the database name, target
 * version and starting table, and an optional chain of SQLiteUpdater objects links each one to its
 * previous step. Every helper opens the same "chain.db", so createAt fixes the starting version
 * before a test opens it again at a higher or lower one. Each upgrade step writes "old->new" to a
 * list the test then checks.
 */
package com.lorrirex.common.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SQLiteHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> steps = new ArrayList<>();

    private SQLiteCreator creator(final int version) {
        // The same name is returned for every version, so helpers built with different versions
        // open one database file.
        return new SQLiteCreator(context) {
            @Override
            public String getName() {
                return "chain.db";
            }

            @Override
            public int getVersion() {
                return version;
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE t (a TEXT)");
            }
        };
    }

    /** Adds the column of its version, one step at a time from where the chain stands. */
    private class ColumnUpdater extends SQLiteUpdater {
        private final int version;

        ColumnUpdater(int version, SQLiteUpdater previous) {
            // Hands the earlier step to SQLiteUpdater, which builds a chain ordered from newest to
            // oldest.
            super(previous);
            this.version = version;
        }

        @Override
        public int getVersion() {
            return version;
        }

        @Override
        public int onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Logs the version it was given and its own. Returning its own version reports where
            // the chain now stands, so the next step gets it as oldVersion.
            steps.add(oldVersion + "->" + version);
            db.execSQL("ALTER TABLE t ADD COLUMN c" + version + " TEXT");
            return version;
        }
    }

    private void createAt(int version) {
        // No updater is passed, so this only creates the table at the given version. dispose
        // closes it so the next helper opens the file fresh.
        SQLiteHelper helper = new SQLiteHelper(context, null, creator(version), null);
        helper.getWritableDatabase();
        helper.dispose();
    }

    private List<String> columns(SQLiteHelper helper) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("PRAGMA table_info(t)", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(1));
            }
        }
        return names;
    }

    @Test
    public void theUpdaterChainRunsTheOlderStepFirst() {
        createAt(1);
        // Built newest first: 3 wraps 2. From version 1 the steps must run 1->2 and then 2->3,
        // adding c2 before c3.
        ColumnUpdater updater = new ColumnUpdater(3, new ColumnUpdater(2, null));
        SQLiteHelper helper = new SQLiteHelper(context, null, creator(3), updater);

        assertEquals(List.of("a", "c2", "c3"), columns(helper));
        assertEquals(List.of("1->2", "2->3"), steps);
        helper.dispose();
    }

    @Test
    public void aDowngradeThrowsAndNoUpdaterChangesNothing() {
        createAt(3);
        // The database is at 3 and this helper targets 2, so opening it must throw
        // SQLiteException.
        SQLiteHelper older = new SQLiteHelper(context, null, creator(2), new ColumnUpdater(2, null));
        try {
            older.getWritableDatabase();
            fail("downgrade");
        } catch (SQLiteException expected) {
        }
        older.dispose();

        // No updater opens the version-3 database at 4: its version becomes 4, yet no column is
        // added, leaving only "a".
        SQLiteHelper newer = new SQLiteHelper(context, null, creator(4), null);
        assertEquals(List.of("a"), columns(newer));
        assertEquals(4, newer.getReadableDatabase().getVersion());
        newer.dispose();
    }
}
