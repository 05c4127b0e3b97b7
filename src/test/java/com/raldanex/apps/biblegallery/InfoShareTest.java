/*
 * Checks the image info dialog and sharing. Info opened from the viewer and from the cell menu
 * must show the same fields. Sharing is checked on success (a chooser with a content URI), on a
 * missing file, on a server error page and with no network. chooseFromCellMenu and find are also
 * used by FavoritesTest.
 */
package com.raldanex.apps.biblegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InfoShareTest extends AppTestBase {

    /** Long-presses the grid cell and picks the menu item with the given id. */
    static void chooseFromCellMenu(main activity, int position, int itemId) {
        // Long-presses the cell's grid_item, idles 100 ms, then looks for the ListView inside the
        // content of the latest popup window. It clicks the first entry whose MenuItem id matches;
        // a missing id fails the test.
        GridView grid = activity.findViewById(R.id.main_grid);
        grid.getChildAt(position).findViewById(R.id.grid_item).performLongClick();
        idle(100);
        ListView list = (ListView) find(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is cast to MenuItem, and the click passes the adapter's own item
            // id.
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle(100);
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /**
     * Depth-first search that checks v first and then each child in order. It returns the first
     * ListView found, or null when there is none.
     */
    static View find(View v) {
        if (v instanceof ListView) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads seven fields of the latest AlertDialog in a fixed order, from name to bible_location.
     * Tests compare the Arrays.toString of the result, so that order matters.
     */
    static String[] infoFields() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int[] ids = {R.id.name, R.id.author, R.id.date, R.id.size, R.id.type, R.id.location, R.id.bible_location};
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) values[i] = text(dialog.getWindow().getDecorView(), ids[i]);
        return values;
    }

    @Test
    public void infoFromTheViewerAndFromTheCellMenuShowTheSameFields() {
        main activity = startApp();
        GridTest.openCategory(activity, 1);
        // Fields with no value read "not available", as the location does here.
        chooseFromCellMenu(activity, 1, R.id.action_info);  // id 8, no location
        String expected = "[Daniel in the Lions' Den, Gustave Dore, 1866, 24 x 19 cm, Wood engraving, not available, Daniel 6:16-23]";
        assertEquals(expected, java.util.Arrays.toString(infoFields()));

        ViewerTest.openImage(activity, 4, 2);  // id 17, no Bible source
        activity.findViewById(R.id.infoBtnInfo).performClick();
        String viewer = "[Praying Hands, Albrecht Durer, 1508, 29 x 20 cm, Brush drawing, Albertina, Vienna, not available]";
        assertEquals(viewer, java.util.Arrays.toString(infoFields()));
        // Back in the grid of category 4, cell 2 must give the same fields as the viewer did for
        // id 17.
        activity.findViewById(R.id.topBarBackBtn).performClick();
        chooseFromCellMenu(activity, 2, R.id.action_info);
        assertEquals(viewer, java.util.Arrays.toString(infoFields()));
    }

    @Test
    public void shareDownloadsTheImageAndOpensTheChooserWithAProviderUri() throws Exception {
        main activity = startApp();
        // Seven empty files are placed in the share folder before sharing. Afterwards the asserts
        // check that the one ending in 2 is gone and the one ending in 3 is still there.
        File share = new File(main.cacheDir, "share");
        share.mkdirs();
        for (int i = 1; i <= 7; i++) new File(share, "100000000000" + i + ".jpg").createNewFile();
        ViewerTest.openImage(activity, 1, 0);
        activity.findViewById(R.id.topBarBtnShareLL).performClick();
        Intent[] started = new Intent[1];
        // The download finishes off the calling step, so waitFor polls until a launch appears. The
        // one-slot array lets the lambda hand the intent back.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the package name plus ".provider". The URI's last segment names the
        // file in the share folder, which must be as long as the stub image it was downloaded
        // from.
        assertEquals(AppConfig.packageName + ".provider", uri.getAuthority());
        File shared = new File(share, uri.getLastPathSegment());
        assertEquals(new File("stubs/content/dore/std/6.jpg").length(), shared.length());
        assertFalse(new File(share, "1000000000002.jpg").exists());
        assertTrue(new File(share, "1000000000003.jpg").exists());
    }

    @Test
    public void shareFromTheCellMenuShowsTheErrorWhenTheDownloadFails() {
        main activity = startApp();
        GridTest.openCategory(activity, 1);
        // Points imageBaseUrl at a path on the stub server that holds no images, so the download
        // fails. A toast is expected, and nothing must be started.
        main.imageBaseUrl = base + "missing/";
        chooseFromCellMenu(activity, 0, R.id.action_share);
        waitFor(() -> "Connection error. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shareShowsTheErrorWhenTheServerAnswersWithAnErrorPage() throws Exception {
        // The server is stopped in finally with no delay, so it is shut down even when an
        // assertion fails.
        com.sun.net.httpserver.HttpServer errors = errorPageServer();
        try {
            main.imageBaseUrl = "http://127.0.0.1:" + errors.getAddress().getPort() + "/";
            main activity = ViewerTest.openImage(startApp(), 1, 0);
            activity.findViewById(R.id.topBarBtnShareLL).performClick();
            waitFor(() -> "Connection error. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
            // After the error page, the share folder must hold no files at all, not even a partial
            // download. list() returns null if the folder does not exist.
            assertEquals(0, new File(main.cacheDir, "share").list().length);
        } finally {
            errors.stop(0);
        }
    }

    @Test
    public void shareWithoutANetworkSaysSoAtOnce() {
        main activity = startApp();
        ViewerTest.openImage(activity, 1, 0);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the error toast appears as soon as the click is handled, with no
        // waitFor.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.topBarBtnShareLL).performClick();
        assertEquals("Connection error. Please try again later.", ShadowToast.getTextOfLatestToast());
    }
}
