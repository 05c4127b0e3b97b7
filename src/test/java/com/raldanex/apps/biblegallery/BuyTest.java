/*
 * Robolectric tests that launch the app through AppTestBase and drive BillingManager's ad-removal
 * dialog: the price labels, a time-limited sale with a struck list price, option texts that swap
 * as options are chosen, and the way in from the hi-res offer. Dialogs are found through
 * DrawerTest.latestBuyDialog and checked by view id. The sale test writes BillingManager's static
 * fields directly and puts fullPrice and discountEnd back at its end.
 */
package com.raldanex.apps.biblegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BuyTest extends AppTestBase {

    static String label(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Returns a View visibility constant, e.g. View.GONE.
     */
    static int shown(AlertDialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void buyButtonShowsTheConfiguredPricesAndTheAppStaysUnpaid() {
        main activity = startApp();
        activity.findViewById(R.id.ab_ll_buy).performClick();
        AlertDialog dialog = DrawerTest.latestBuyDialog();
        assertEquals("Disable ads forever - $3.95", label(dialog, R.id.disable_forever));
        assertEquals("Disable ads for 1 year - $2.99", label(dialog, R.id.disable_year));
        assertEquals("Disable ads for 1 month - $0.99", label(dialog, R.id.disable_month));
        // Confirming the default option starts nothing here: ads stay on, the purchase flag stays
        // false and no activity is launched.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(AdsManager.isEnabled());
        assertFalse(AppPrefs.lastPurchaseState);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aSaleStrikesThroughTheListPriceOnlyInsideItsWindow() {
        main activity = startApp();
        long now = System.currentTimeMillis();
        // A window from one second ago to one day ahead (86400000 ms) puts now inside the sale.
        BillingManager.discountDisabled = false;
        BillingManager.fullPrice = 2.5f;
        BillingManager.discountStart = now - 1000;
        BillingManager.discountEnd = now + 86400000;
        GridTest.openCategory(activity, 0);
        activity.findViewById(R.id.ab_ll_buy).performClick();
        AlertDialog dialog = DrawerTest.latestBuyDialog();
        // The list price stays in the text with the sale price after it; 2.5f prints as 2.5.
        assertEquals("Disable ads forever - $3.95 $2.5", label(dialog, R.id.disable_forever));
        Spanned forever = (Spanned) ((TextView) dialog.findViewById(R.id.disable_forever)).getText();
        assertEquals(1, forever.getSpans(0, forever.length(), StrikethroughSpan.class).length);
        assertEquals("Disable ads for 1 year - $2.99", label(dialog, R.id.disable_year));
        dialog.dismiss();

        // An end 500 ms in the past closes the window, so the plain price returns.
        BillingManager.discountEnd = now - 500;
        BillingManager.showBuyDialog(activity);
        assertEquals("Disable ads forever - $3.95", label(DrawerTest.latestBuyDialog(), R.id.disable_forever));
        // discountDisabled and discountStart keep the values set above for any later test.
        BillingManager.fullPrice = AppConfig.priceFull;
        BillingManager.discountEnd = 0;
    }

    @Test
    public void eachOptionShowsItsOwnTextsAndSingleAppOpensTheStorePage() {
        main activity = startApp();
        BillingManager.showBuyDialog(activity);
        AlertDialog dialog = DrawerTest.latestBuyDialog();
        // Forever is selected at first; each click below hides the previous option's extra texts
        // and shows the new one's.
        assertEquals(View.VISIBLE, shown(dialog, R.id.disable_forever_addon));
        dialog.findViewById(R.id.disable_year).performClick();
        assertEquals(View.GONE, shown(dialog, R.id.disable_forever_addon));
        assertEquals(View.VISIBLE, shown(dialog, R.id.disable_year_addon));
        assertEquals(View.VISIBLE, shown(dialog, R.id.disable_year_unsubscribe));
        assertEquals(View.GONE, shown(dialog, R.id.disable_month_unsubscribe));
        dialog.findViewById(R.id.disable_month).performClick();
        assertEquals(View.GONE, shown(dialog, R.id.disable_year_addon));
        assertEquals(View.VISIBLE, shown(dialog, R.id.disable_month_addon));
        assertEquals(View.VISIBLE, shown(dialog, R.id.disable_month_unsubscribe));
        dialog.findViewById(R.id.disable_single_app).performClick();
        assertEquals(View.GONE, shown(dialog, R.id.disable_month_addon));
        assertEquals(View.GONE, shown(dialog, R.id.disable_month_unsubscribe));
        ((RadioButton) dialog.findViewById(R.id.disable_single_app)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Single app leads to the store page of the .full package through ACTION_VIEW, not to a
        // purchase.
        assertEquals("https://play.google.com/store/apps/details?id=com.raldanex.apps.biblegallery.full", store.getDataString());
    }

    @Test
    public void theHiresOfferLeadsToTheBuyDialog() {
        main activity = ViewerTest.openImage(startApp(), 1, 1);  // id 8, hires=1
        activity.findViewById(R.id.hiresBtn).performClick();
        // The offer is a platform AlertDialog and the buy dialog an AppCompat one, hence the two
        // lookups.
        android.app.AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        DrawerTest.latestBuyDialog();
    }
}
