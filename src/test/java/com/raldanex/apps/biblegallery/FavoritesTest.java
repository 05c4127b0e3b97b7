/*
 * Checks favorites end to end. Images are added and removed through the long-press cell menu and
 * the viewer star, the Favorites drawer category lists them, they survive a restart, and the code
 * copes when the favorites database file has been deleted. The three static helpers here are also
 * used by other test classes.
 */
package com.raldanex.apps.biblegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends AppTestBase {

    /**
     * Joins the adapter item id of every grid position with single spaces, then trims the trailing
     * space. Two favorites give "6 8", and an empty grid gives "".
     */
    static String gridIds(main activity) {
        GridView grid = activity.findViewById(R.id.main_grid);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) ids.append(grid.getAdapter().getItemId(i)).append(' ');
        return ids.toString().trim();
    }

    /**
     * Compares the label with each drawer item using equals, clicks the first match (its position
     * doubles as the id) and idles 300 ms. A label missing from the current list fails the test;
     * for example, "Disable ads" is gone once ads are off.
     */
    static void chooseFromDrawer(main activity, String label) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (label.equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(null, i, i);
                idle(300);
                return;
            }
        }
        throw new AssertionError("no drawer item " + label);
    }

    /**
     * Returns the resource id the star drawable was created from, so it can be compared with
     * R.drawable ids.
     */
    static int star(main activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.topBarFavoriteImage)).getDrawable()).getCreatedFromResId();
    }

    /**
     * In category 1, grid positions 0 and 1 hold ids 6 and 8 (GridTest shows the order 6, 8, 5,
     * 7). Those are the ids the Favorites grid later lists.
     */
    @Test
    public void cellMenuAddsAndRemovesAndTheFavoritesCategoryListsThem() {
        main activity = startApp();
        GridTest.openCategory(activity, 1);
        InfoShareTest.chooseFromCellMenu(activity, 0, R.id.action_add_to_favorites);
        InfoShareTest.chooseFromCellMenu(activity, 1, R.id.action_add_to_favorites);
        GridView grid = activity.findViewById(R.id.main_grid);
        // The favorite marker is expected on child 1 and absent on child 2, which was never added.
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.checkBoxLL).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.checkBoxLL).getVisibility());

        chooseFromDrawer(activity, "Favorites");
        assertEquals("Favorites", text(activity, R.id.folder));
        assertEquals("6 8", gridIds(activity));
        InfoShareTest.chooseFromCellMenu(activity, 0, R.id.action_remove_from_favorites);
        assertEquals("8", gridIds(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.main_noitems).getVisibility());
        // Removing the last favorite leaves an empty grid and turns the "No items" label visible.
        InfoShareTest.chooseFromCellMenu(activity, 0, R.id.action_remove_from_favorites);
        assertEquals("", gridIds(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_noitems).getVisibility());
    }

    @Test
    public void viewerStarTogglesAndFavoritesSurviveARestart() {
        main activity = ViewerTest.openImage(startApp(), 0, 1);  // id 1
        assertEquals(R.drawable.btn_favorites_no, star(activity));
        activity.findViewById(R.id.topBarBtnFavoriteLL).performClick();
        assertEquals(R.drawable.btn_favorites_yes, star(activity));

        // Clearing main.initialized lets startApp run the whole start again, as StartTest does.
        // The Favorites grid below is therefore read back from storage.
        main.initialized = false;
        activity = startApp();
        chooseFromDrawer(activity, "Favorites");
        assertEquals("1", gridIds(activity));
        ViewerTest.openImage(activity, -1, 0);
        assertEquals(R.drawable.btn_favorites_yes, star(activity));
        activity.findViewById(R.id.topBarBtnFavoriteLL).performClick();
        assertEquals(R.drawable.btn_favorites_no, star(activity));
        // Going back to the grid after unstarring must drop id 1 from the Favorites list straight
        // away.
        activity.findViewById(R.id.topBarBackBtn).performClick();
        assertEquals("", gridIds(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_noitems).getVisibility());
    }

    @Test
    public void emptyFavoritesShowNoItems() {
        main activity = startApp();
        chooseFromDrawer(activity, "Favorites");
        // Level 1 is the grid level, as GridTest shows: opening a category sets it and back
        // returns to 0.
        assertEquals(1, AppPrefs.level);
        assertEquals("No items", text(activity, R.id.main_noitems));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_noitems).getVisibility());
    }

    @Test
    public void withTheFavoritesFileGoneTheStarAndTheCategoryShowNone() {
        main activity = ViewerTest.openImage(startApp(), 0, 1);  // id 1
        // The favorites database is closed before its file in cacheDir is deleted. The star
        // toggle, removeFavorite and isFavorite then run with no file, and the test checks only
        // that id 1 reads as not a favorite and that the category is empty.
        DatabaseManager.closeFavoritesDb();
        new File(main.cacheDir, main.favoritesDbName).delete();
        activity.findViewById(R.id.topBarBtnFavoriteLL).performClick();
        DatabaseManager.removeFavorite(1);
        assertFalse(DatabaseManager.isFavorite(1));
        activity.findViewById(R.id.topBarBackBtn).performClick();
        chooseFromDrawer(activity, "Favorites");
        assertEquals("", gridIds(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_noitems).getVisibility());
    }
}
