/*
 * Checks the first start: Splash copies the main database and the favorites database into
 * cacheDir, sets main.initialized, and main shows five categories at level 0. A second test checks
 * when a restart recopies the main database.
 */
package com.raldanex.apps.biblegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void splashCopiesTheDatabasesAndOpensTheCategoryList() {
        main activity = startApp();
        assertTrue(main.initialized);
        assertTrue(new File(main.cacheDir, "cache").length() > 0);
        assertTrue(new File(main.cacheDir, "favorites").length() > 0);
        assertEquals(0, AppPrefs.level);
        ListView list = activity.findViewById(R.id.main_list);
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void splashRecopiesTheMainDatabaseOnlyWhenItsDataVersionIsOlder() throws Exception {
        startApp();
        File db = new File(main.cacheDir, "cache");
        // The file is grown by 4096 bytes. A restart with dataVersion 0 keeps it at that size,
        // while a restart with dataVersion 1 brings it back to its copied size.
        long size = db.length();
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(db, "rw")) {
            f.setLength(size + 4096);  // a change that a copy would undo
        }
        main.initialized = false;
        startApp();
        assertEquals(size + 4096, db.length());
        main.initialized = false;
        main.dataVersion = 1;
        try {
            startApp();
        } finally {
            // dataVersion is set back to 0 in finally, so a failed start does not leave it at 1.
            main.dataVersion = 0;
        }
        assertEquals(size, db.length());
    }
}
