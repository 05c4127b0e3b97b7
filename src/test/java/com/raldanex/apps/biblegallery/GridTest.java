/*
 * Checks the category list and the grid. It covers row names and previews, opening a category in
 * its id order, back key and home button returning to the list, the double back press that exits,
 * the redirect to Splash when main starts alone, recopying a deleted database, and the column
 * count after rotation. openCategory is shared with the other test classes.
 */
package com.raldanex.apps.biblegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GridTest extends AppTestBase {

    /**
     * getChildAt indexes visible children only, so the row must be on screen. The click passes
     * that child view with its position as the id, then idles 300 ms.
     */
    static void openCategory(main activity, int row) {
        ListView list = activity.findViewById(R.id.main_list);
        list.performItemClick(list.getChildAt(row), row, row);
        idle(300);
    }

    @Test
    public void categoryRowsShowTheirNamesAndPreviewsFromTheirOwnCategory() {
        main activity = startApp();
        ListView list = activity.findViewById(R.id.main_list);
        assertEquals("Famous painters", list.getAdapter().getItem(0));
        assertEquals("Gustave Doré", list.getAdapter().getItem(1));
        assertEquals("Albrecht Dürer", list.getAdapter().getItem(4));
        // Counts only preview cells whose first child is an ImageView. The count must equal the
        // smaller of 4 and main.maxRowItems.
        TableRow previews = list.getChildAt(1).findViewById(R.id.table_row_1);
        int images = 0;
        for (int i = 0; i < previews.getChildCount(); i++) {
            if (((android.view.ViewGroup) previews.getChildAt(i)).getChildAt(0) instanceof android.widget.ImageView) images++;
        }
        assertEquals(Math.min(4, main.maxRowItems), images);
    }

    @Test
    public void rowOpensItsCategoryGridInOrderAndBackReturnsToTheList() {
        main activity = startApp();
        openCategory(activity, 1);
        assertEquals(1, AppPrefs.level);
        assertEquals("G.Dore", AppPrefs.category);
        GridView grid = activity.findViewById(R.id.main_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_list).getVisibility());
        assertEquals("Gustave Doré", text(activity, R.id.folder));
        long[] ids = new long[grid.getAdapter().getCount()];
        for (int i = 0; i < ids.length; i++) ids[i] = grid.getAdapter().getItemId(i);
        // The grid keeps the category's own order, 6, 8, 5, 7, not ascending ids.
        assertEquals("[6, 8, 5, 7]", java.util.Arrays.toString(ids));
        assertEquals("Gustave Dore, The Deluge", ((android.widget.TextView) grid.getChildAt(0).findViewById(R.id.text)).getText().toString());

        // onKeyDown is called directly with a back ACTION_DOWN event rather than dispatched
        // through the window.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, AppPrefs.level);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_list).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
    }

    @Test
    public void homeButtonOfTheGridBarReturnsToTheList() {
        main activity = startApp();
        openCategory(activity, 2);
        assertEquals("Julius Schnorr", text(activity, R.id.folder));
        activity.findViewById(R.id.ab_ll_tree).performClick();
        assertEquals(0, AppPrefs.level);
        assertEquals("Bible Gallery", text(activity, R.id.folder));
    }

    @Test
    public void backAtTheListAsksOnceThenFinishes() throws Exception {
        // backPressed is a static long set through reflection. Zeroing it keeps an earlier press
        // from counting, so the first back below only shows the toast and the second one finishes.
        java.lang.reflect.Field pressed = main.class.getDeclaredField("backPressed");
        pressed.setAccessible(true);
        pressed.setLong(null, 0);
        main activity = startApp();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainStartedWithoutSplashSendsTheUserToSplash() {
        // main is created without going through Splash. It must start Splash and finish itself.
        main activity = Robolectric.buildActivity(main.class).create().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Splash.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashRecopiesTheDatabaseWhenItIsMissing() {
        startApp();
        // The file named "cache" in cacheDir is the main database whose size StartTest checks.
        File db = new File(main.cacheDir, "cache");
        assertTrue(db.delete());
        // Clearing the flag makes the second startApp run the start again, which must rebuild a
        // non-empty file.
        main.initialized = false;
        startApp();
        assertTrue(db.length() > 0);
    }

    @Test
    public void rotationRecomputesTheColumns() {
        main activity = startApp();
        openCategory(activity, 0);
        GridView grid = activity.findViewById(R.id.main_grid);
        int portrait = grid.getNumColumns();
        // The test hands the landscape configuration to onConfigurationChanged itself and idles
        // 100 ms. Landscape must then give strictly more columns than portrait.
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(app.getResources().getConfiguration());
        idle(100);
        assertTrue(grid.getNumColumns() > portrait);
    }
}
