/*
 * Drives PrefsActivity as the user would. It opens the screen from the drawer, picks options in
 * list dialogs and toggles switches. It then checks that main applies the changes when it resumes
 * and that AppPrefs reads them back after a restart. A separate test covers PrefsActivity started
 * without the drawer.
 */
package com.raldanex.apps.biblegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.raldanex.apps.biblegallery.transformers.FourthPageTransformer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest extends AppTestBase {

    /**
     * Reads a field declared on type itself, not on a subclass, so private fields of library views
     * can be inspected.
     */
    static Object field(Object target, Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * main is paused through the base controller before PrefsActivity is built from the captured
     * intent. The test later resumes the controller to bring main back.
     */
    PrefsActivity openPrefs(main activity) {
        FavoritesTest.chooseFromDrawer(activity, "Preferences");
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause();
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, next.intent).setup().get();
        idle(100);
        return prefs;
    }

    static void click(PrefsActivity prefs, int position) {
        ListView list = prefs.findViewById(R.id.prefsList);
        // setSelection scrolls the row into view. Its child index is then the position minus the
        // first visible position.
        list.setSelection(position);
        idle(50);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    /**
     * Clicks the row to open its choice dialog, then picks an entry. The dialog must close itself
     * after the pick.
     */
    static void pick(PrefsActivity prefs, int position, int choice) {
        click(prefs, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView menu = dialog.findViewById(R.id.menuView);
        idle(50);
        menu.performItemClick(menu.getChildAt(choice), choice, choice);
        assertFalse(dialog.isShowing());
    }

    static String summary(PrefsActivity prefs, int position) {
        ListView list = prefs.findViewById(R.id.prefsList);
        // Inflates a new row for the position and returns its summary text.
        return text(list.getAdapter().getView(position, null, list), R.id.summary);
    }

    @Test
    public void changedSettingsShowTheirSummaryApplyInMainAndSurviveARestart() throws Exception {
        main activity = startApp();
        PrefsActivity prefs = openPrefs(activity);
        assertEquals("Crop", summary(prefs, 1));
        // Choice 2 on row 1 shows "Fit". Back in main it later gives FIT_XY thumbnails, and
        // AppPrefs.thumbScale reads 2 after the restart.
        pick(prefs, 1, 2);
        assertEquals("Fit", summary(prefs, 1));
        click(prefs, 2);
        assertFalse(AppPrefs.showImageNameInGrid);
        pick(prefs, 4, 3);
        assertEquals("Cube", summary(prefs, 4));
        pick(prefs, 5, 4);
        assertEquals("4x", summary(prefs, 5));
        // Toggling row 6 turns off the bottom bar and sets main.pendingRefresh. Resuming main must
        // clear that flag.
        click(prefs, 6);
        assertFalse(AppPrefs.bottomBarShow);
        assertTrue(main.pendingRefresh);
        prefs.finish();

        controller.resume();
        idle(100);
        assertFalse(main.pendingRefresh);
        ViewPager pager = activity.findViewById(R.id.main_pager);
        // Animation choice 3, shown as "Cube", must install a FourthPageTransformer on the pager.
        assertTrue(field(pager, ViewPager.class, "mPageTransformer") instanceof FourthPageTransformer);
        GridTest.openCategory(activity, 1);
        GridView grid = activity.findViewById(R.id.main_grid);
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.textContainer).getVisibility());
        assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView) grid.getChildAt(0).findViewById(R.id.image)).getScaleType());
        ViewerTest.openImage(activity, -1, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.infoViewBottom).getVisibility());
        SubsamplingScaleImageView image = ViewerTest.page(activity, 0).findViewById(R.id.imageView);
        assertEquals(4f, (float) field(image, SubsamplingScaleImageView.class, "doubleTapZoomScale"), 0f);

        // main is paused and stopped before the flag is cleared. The restart must read every
        // changed value back into AppPrefs.
        controller.pause().stop();
        main.initialized = false;
        startApp();
        assertEquals(2, AppPrefs.thumbScale);
        assertEquals(3, AppPrefs.animation);
        assertEquals(4, AppPrefs.doubleTapZoomValue);
        assertFalse(AppPrefs.showImageNameInGrid);
        assertFalse(AppPrefs.bottomBarShow);
    }

    @Test
    public void prefsOpenedWithoutTheDrawerCloseAndGoThroughSplash() {
        // With the flag false, PrefsActivity treats the start as not coming from the drawer. It
        // finishes, starts Splash and sets result 1001, a code DrawerTest shows makes main finish.
        PrefsActivity.initialized = false;
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).create().get();
        assertTrue(prefs.isFinishing());
        assertEquals(Splash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1001, shadowOf(prefs).getResultCode());
    }
}
