/*
 * Checks the left drawer of the main activity under Robolectric: its button in both top bars, what
 * each entry launches, the Exit entry, the sale badge on the ads row and the buy button on the
 * About screen. Drawer entries are picked with FavoritesTest.chooseFromDrawer, and each launch is
 * checked by reading the started-activity queue of the shadow application or activity. Some steps
 * write static fields of BillingManager and AdsManager, so later assertions in the same test read
 * the values those steps left.
 */
package com.raldanex.apps.biblegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTestBase {

    /**
     * Returns the latest dialog after checking that it is showing and contains the buy radio
     * group. The cast throws ClassCastException if that dialog is not an androidx AlertDialog.
     */
    static AlertDialog latestBuyDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.radioGroupBuy) != null);
        return dialog;
    }

    /** Lets the drawer's slide run: it advances on each draw. */
    static void settle(main activity) {
        // createBitmap rejects a zero width or height, so the decor view must already be laid out
        // when this runs.
        View decor = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // Each of the twenty rounds idles 50 ms and then draws one frame. A slide that needs more
        // rounds than this will still be moving when the caller asserts.
        for (int i = 0; i < 20; i++) {
            idle(50);
            decor.draw(canvas);
        }
    }

    /**
     * The first click comes from the category-list bar. After openCategory the grid bar has its
     * own button with the same id, and clicking it must open the drawer again.
     */
    @Test
    public void drawerButtonsOfBothBarsOpenTheDrawer() {
        main activity = startApp();
        activity.findViewById(R.id.ab_ll_menu_left).performClick();
        settle(activity);
        assertTrue(DrawerManager.drawerLayout.isDrawerOpen(Gravity.LEFT));
        // Passing false closes the drawer at once with no animation. The second isDrawerOpen can
        // then pass only if the grid bar's button reopened it.
        DrawerManager.drawerLayout.closeDrawer(Gravity.LEFT, false);
        GridTest.openCategory(activity, 0);
        activity.findViewById(R.id.ab_ll_menu_left).performClick();
        settle(activity);
        assertTrue(DrawerManager.drawerLayout.isDrawerOpen(Gravity.LEFT));
    }

    /**
     * Picks every entry in turn. Each launch is taken off the queue as it is checked, so the next
     * getNextStartedActivity sees only the launch that follows.
     */
    @Test
    public void eachItemStartsItsScreenOrLink() {
        main activity = startApp();
        FavoritesTest.chooseFromDrawer(activity, "Disable ads");
        latestBuyDialog().dismiss();

        FavoritesTest.chooseFromDrawer(activity, "Share the app");
        // Share starts a chooser whose EXTRA_INTENT wraps the ACTION_SEND that carries the store
        // link as its text.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.raldanex.apps.biblegallery", send.getStringExtra(Intent.EXTRA_TEXT));

        FavoritesTest.chooseFromDrawer(activity, "Read the Bible");
        assertEquals(activity.getString(R.string.app_link_read_bible), shadowOf(app).getNextStartedActivity().getDataString());
        FavoritesTest.chooseFromDrawer(activity, "Buy an icon");
        assertEquals(activity.getString(R.string.app_link_buy_ikon), shadowOf(app).getNextStartedActivity().getDataString());

        FavoritesTest.chooseFromDrawer(activity, "Preferences");
        // Preferences is started for a result, so it shows up in the activity's for-result queue
        // rather than the application's queue.
        ShadowActivity.IntentForResult prefs = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PrefsActivity.class.getName(), prefs.intent.getComponent().getClassName());
        assertEquals(1000, prefs.requestCode);
        // PrefsTest shows that a PrefsActivity created with this flag false finishes and goes to
        // Splash. A true value here means the drawer path set it before the launch.
        assertTrue(PrefsActivity.initialized);

        FavoritesTest.chooseFromDrawer(activity, "About");
        assertEquals(AboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Delivering result code 1001 for the preferences request makes main finish. PrefsTest
        // shows that PrefsActivity returns this same code when it is started without the drawer.
        shadowOf(activity).receiveResult(prefs.intent, 1001, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitFinishes() {
        main activity = startApp();
        FavoritesTest.chooseFromDrawer(activity, "Exit");
        assertTrue(activity.isFinishing());
    }

    /**
     * The badge shows while now lies between discountStart and discountEnd. With fullPrice at 0.75
     * of priceFull, the row is expected to read "- 25% off".
     */
    @Test
    public void saleBadgeShowsOnlyInsideTheDiscountWindow() {
        main activity = startApp();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        long now = System.currentTimeMillis();
        BillingManager.discountDisabled = false;
        BillingManager.fullPrice = AppConfig.priceFull * 0.75f;
        BillingManager.discountStart = now - 1000;
        // 86400000 ms is one day, so the window runs from one second ago to one day ahead.
        BillingManager.discountEnd = now + 86400000;
        // Passing null as convertView asks for a new row, so the second call below shows the
        // changed end time rather than a reused view.
        View row = drawer.getAdapter().getView(0, null, drawer);
        assertEquals("Disable ads", text(row, R.id.text));
        assertEquals(View.VISIBLE, row.findViewById(R.id.salell).getVisibility());
        assertEquals("- 25% off", text(row, R.id.sale));
        // An end 500 ms in the past closes the window, and the badge container turns GONE.
        BillingManager.discountEnd = now - 500;
        row = drawer.getAdapter().getView(0, null, drawer);
        assertEquals(View.GONE, row.findViewById(R.id.salell).getVisibility());
        // Puts fullPrice and discountEnd back to their untouched values before the test ends.
        BillingManager.fullPrice = AppConfig.priceFull;
        BillingManager.discountEnd = 0;
    }

    /**
     * With ads on, "Disable ads" is entry 0. After AdsManager.setEnabled(false) and a switch to
     * the grid, seven entries remain and "Share the app" comes first.
     */
    @Test
    public void menuListsDisableAdsOnlyWhileAdsAreOn() {
        main activity = startApp();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals("Disable ads", drawer.getAdapter().getItem(0));
        AdsManager.setEnabled(false);
        GridTest.openCategory(activity, 0);
        assertEquals(7, drawer.getAdapter().getCount());
        assertEquals("Share the app", drawer.getAdapter().getItem(0));
    }

    /**
     * Builds AboutActivity on its own after a normal start. The screen text is passed as the
     * assertion message, so a failure prints what was shown.
     */
    @Test
    public void aboutShowsItsTextAndOpensTheBuyDialog() {
        startApp();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        StringBuilder screen = new StringBuilder();
        collectText(about.getWindow().getDecorView(), screen);
        assertTrue(screen.toString(), screen.toString().contains("Bible Gallery\nVersion 2.5\nPictures of the Bible"));
        about.findViewById(R.id.about_buy).performClick();
        // The buy dialog opened from About must be owned by the About activity, not by main.
        assertFalse(latestBuyDialog().getOwnerActivity() instanceof main);
    }
}
