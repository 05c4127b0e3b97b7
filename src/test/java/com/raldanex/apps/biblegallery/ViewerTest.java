/*
 * Robolectric tests for the image viewer. Each test reaches it the way a user would, tapping a
 * category and then a grid cell through openImage. It then checks the pager's page views, the
 * label texts, the AppPrefs statics and the files under main.cacheDir. The failure tests point
 * main.imageBaseUrl at a local server for their run and stop that server in a finally block.
 */
package com.raldanex.apps.biblegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest extends AppTestBase {

    /** Opens category row (none when negative), then the grid cell at position, as a user taps them. */
    static main openImage(main activity, int row, int position) {
        // A negative row skips the category tap, so the tap lands on whatever grid is already on
        // screen.
        if (row >= 0) GridTest.openCategory(activity, row);
        GridView grid = activity.findViewById(R.id.main_grid);
        // getChildAt indexes the grid's child views, so position must be a cell that currently has
        // a child view.
        grid.getChildAt(position).findViewById(R.id.grid_item).performClick();
        idle(100);
        return activity;
    }

    static View page(main activity, int position) {
        // Position here is the pager index, looked up in the views held by the adapter, not a grid
        // child index.
        return activity.pagerAdapter.views.get(position);
    }

    @Test
    public void openingAnImageDownloadsItsStdFileAndShowsIt() {
        main activity = openImage(startApp(), 1, 0);
        assertEquals(2, AppPrefs.level);
        assertTrue(AdsManager.isEnabled());
        // The cached file is named after the std image with .cache appended.
        File cached = new File(main.cacheDir + "std/6.jpg.cache");
        waitFor(() -> page(activity, 0).findViewById(R.id.loadContainer).getVisibility() == View.GONE);
        // Equal lengths show that the whole stub image reached the cache.
        assertEquals(new File("stubs/content/dore/std/6.jpg").length(), cached.length());
        assertEquals("Gustave Dore - The Deluge", text(activity, R.id.backText));
        assertEquals("Gustave Dore - The Deluge, 1866", text(activity, R.id.infoName));
        // The position label is one-based against the category's four items.
        assertEquals("1 / 4", text(activity, R.id.infoPos));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_pager).getVisibility());
    }

    @Test
    public void swipingShowsTheNeighbourWithTheSameLabelFields() {
        main activity = openImage(startApp(), 1, 0);
        ViewPager pager = activity.findViewById(R.id.main_pager);
        pager.setCurrentItem(1, true);
        idle(500);
        assertEquals("2 / 4", text(activity, R.id.infoPos));
        assertEquals("Gustave Dore - Daniel in the Lions' Den, 1866", text(activity, R.id.infoName));
        // After the swipe, AppPrefs.itemId follows the shown page, here id 8.
        assertEquals(8, AppPrefs.itemId);
    }

    @Test
    public void aFailedDownloadShowsReloadWhichTriesAgain() throws Exception {
        File root = java.nio.file.Files.createTempDirectory("images").toFile();
        // The server root is an empty temp directory, so every image request gets a 404. Port 0
        // lets the system pick a free port.
        com.sun.net.httpserver.HttpServer empty = StubServer.start(0, root);
        try {
            main.imageBaseUrl = "http://127.0.0.1:" + empty.getAddress().getPort() + "/";
            main activity = openImage(startApp(), 1, 0);
            waitFor(() -> text(page(activity, 0), R.id.loadText).equals("Reload"));
            // A failed download must leave no cache file behind.
            assertFalse(new File(main.cacheDir + "std/6.jpg.cache").exists());
            new File(root, "dore/std").mkdirs();
            java.nio.file.Files.copy(new File("stubs/content/dore/std/6.jpg").toPath(), new File(root, "dore/std/6.jpg").toPath());
            // Once the file is copied in, tapping the load container requests it again.
            page(activity, 0).findViewById(R.id.loadContainer).performClick();
            waitFor(() -> page(activity, 0).findViewById(R.id.loadContainer).getVisibility() == View.GONE);
            assertTrue(new File(main.cacheDir + "std/6.jpg.cache").length() > 0);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            empty.stop(0);
        }
    }

    @Test
    public void anErrorPageShowsReloadAndKeepsNoFile() throws Exception {
        com.sun.net.httpserver.HttpServer errors = errorPageServer();
        try {
            main.imageBaseUrl = "http://127.0.0.1:" + errors.getAddress().getPort() + "/";
            main activity = openImage(startApp(), 1, 0);
            waitFor(() -> text(page(activity, 0), R.id.loadText).equals("Reload"));
            assertFalse(new File(main.cacheDir + "std/6.jpg.cache").exists());
        } finally {
            errors.stop(0);
        }
    }

    @Test
    public void tapTogglesTheBackBarAndTheHiresOfferAndBackReturnsToTheGrid() {
        main activity = openImage(startApp(), 1, 1);  // id 8, hires=1
        View backBar = activity.findViewById(R.id.infoViewBack);
        View hires = activity.findViewById(R.id.hiresBack);
        View image = page(activity, 1).findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, hires.getVisibility());
        // Each tap flips the back bar and the hires offer in opposite directions, so only one of
        // them shows at a time.
        image.performClick();
        assertEquals(View.VISIBLE, backBar.getVisibility());
        assertEquals(View.GONE, hires.getVisibility());
        image.performClick();
        assertEquals(View.GONE, backBar.getVisibility());
        assertEquals(View.VISIBLE, hires.getVisibility());
        // The third tap brings the back bar up again so its back button can be pressed.
        image.performClick();
        activity.findViewById(R.id.topBarBackBtn).performClick();
        // Level 2 was seen while viewing an image, and level 1 with the grid shown.
        assertEquals(1, AppPrefs.level);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_grid).getVisibility());
    }

    @Test
    public void clearOldCacheKeepsOnlyFilesNearTheCurrentItem() throws Exception {
        main activity = startApp();
        File std = new File(main.cacheDir + "std/");
        std.mkdirs();
        File near = new File(std, "14.jpg.cache"), far = new File(std, "15.jpg.cache");
        near.createNewFile();
        far.createNewFile();
        // Opening item 6 must keep 14.jpg.cache and delete 15.jpg.cache.
        openImage(activity, 1, 0);  // item 6
        assertTrue(near.exists());
        assertFalse(far.exists());
    }
}
