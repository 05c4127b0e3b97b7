/*
 * Runs the gallery screen in three levels kept in AppPrefs.level: 0 is the category list, 1 a
 * thumbnail grid and 2 a swipeable full-screen pager, and updateLayoutForMode picks the visible
 * views. reloadCursor fills the static grid cursor and reloadPagerCursor a separate pager cursor.
 * onPause closes both, and onResume reopens the databases before rebuilding them. A pager page
 * shows a cached file if there is one; otherwise it shows a bundled thumbnail while
 * ImageDownloadTask fetches the image, giving up when the user leaves the pager or, outside
 * Favorites, moves far from that item. Views sit in static fields so this package's listener
 * classes can update them.
 */
package com.raldanex.apps.biblegallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.raldanex.apps.biblegallery.transformers.EighthPageTransformer;
import com.raldanex.apps.biblegallery.transformers.FifthPageTransformer;
import com.raldanex.apps.biblegallery.transformers.FirstPageTransformer;
import com.raldanex.apps.biblegallery.transformers.FourthPageTransformer;
import com.raldanex.apps.biblegallery.transformers.SecondPageTransformer;
import com.raldanex.apps.biblegallery.transformers.SeventhPageTransformer;
import com.raldanex.apps.biblegallery.transformers.SixthPageTransformer;
import com.raldanex.apps.biblegallery.transformers.ThirdPageTransformer;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class main extends AppCompatActivity {

    /**
     * Screen-derived sizes shared through static fields. screenWidth and cellSize are computed in
     * onCreate and again in onConfigurationChanged, while thumbSize comes from thumbBase in
     * onCreate only.
     */
    public static float screenDensity;
    public static int screenWidth;
    public static int thumbBase;
    public static int thumbSize;
    public static int thumbScaleSize;
    public static int maxScreenDimension;
    /**
     * Side length of each category preview image, used as the square layout size in
     * CategoryListAdapter.
     */
    public static int cellSize;
    /**
     * Upper bound on preview images per category row. A row also stops early when the random query
     * returns fewer rows.
     */
    public static int maxRowItems;
    
    public static LinearLayout layoutMain;
    
    public static BillingManager billingManager;
    public static DrawerManager drawerHelper = new DrawerManager();
    public static ActionBarManager actionBarHelper = new ActionBarManager();
    
    /**
     * Pager overlay views, assigned in onCreate. Because they are static, GridItemClickListener
     * and its helper listeners share them and set text, icons and click handlers on them.
     */
    static LinearLayout infoBottomLayout, infoButtonLayout;
    static TextView infoNameView, infoPosView;
    /**
     * The back bar. ImagePagerAdapter's tap handler toggles it against the hi-res bar, and
     * updateInfoPanel offers hi-res only while it is hidden.
     */
    private static LinearLayout infoBackLayout;
    static LinearLayout hiresBackLayout, hiresButtonLayout;
    private static LinearLayout topBarBackButton;
    static LinearLayout shareButtonLayout, favoriteButtonLayout;
    static TextView backTextView;
    static ImageView favoriteImageView;
    public static TextView noItemsView;

    /**
     * Back-press state for the two-press exit at level 0; the second press must come within 15000
     * ms of the first.
     */
    private static long backPressed = 0;
    private static long lastBackPressTime;
    /**
     * When false, onCreate starts Splash and finishes instead of building the UI.
     */
    public static boolean initialized = false;
    public static boolean resumed;
    /**
     * Checked in onResume: when set, the page transformer is applied again and both adapters are
     * redrawn, then the flag is cleared.
     */
    public static boolean pendingRefresh = false;

    /**
     * Prefix for the std/ and hi/ cache folders. It is joined to them with no separator, so it has
     * to end in one.
     */
    public static String cacheDir = "";
    public static int dataVersion = 0;
    
    public static String mainDbName = "cache";
    public static String favoritesDbName = "favorites";
    static Context appContext;

    
    private static ListView listView = null;
    static CategoryListAdapter categoryAdapter = null;
    
    
    public static GridView gridView = null;
    public static GridCursorAdapter gridAdapter = null;
    public static Cursor cursor = null;
    
    
    /**
     * Display labels for the five list rows. onCreate replaces every entry with a string resource
     * before the list adapter is built.
     */
    public static String[] categoryNames = new String[] { 
        "Famous painters", "J.Tissot", "G.Dore", "J.Shnorr", "A.Durer"
    };
    
    /**
     * Image host prefix. Download URLs add dir, the cache folder and file, while sharing adds only
     * dir.
     */
    static String imageBaseUrl = "http://images.gallery.example/restricted/";

    /**
     * Saved in onPause and onStop, so it has to be set before either of them runs.
     */
    public static AppPrefs appPrefs;

    static class SavedState {
        int id;
        String appNamePt, appName, appNameEs, appNameFr, appNameRu, description;
        String descriptionPt, descriptionEs, descriptionFr, descriptionRu, storeUrl;
        String iconUrl, screen1Url, screen2Url, screen3Url;
    }
    public static SavedState savedState = new SavedState();

    static class DisplayState {
        boolean disabled;
        int id;
        String title, titlePt, titleEs, titleFr, titleRu, text, textPt, textEs, textFr, textRu, link, imageUrl;
        long startTime, endTime;
    }
    public static DisplayState displayState = new DisplayState();

    
    /**
     * The pager fields belong to each activity instance, unlike the static grid fields above;
     * GridItemClickListener replaces pagerAdapter when a cell is tapped.
     */
    ViewPager viewPager;
    ImagePagerAdapter pagerAdapter;
    Cursor pagerCursor = null;

    private FirebaseAnalytics analytics;

    /**
     * Updates the overlay for the page the pager now shows, reading its row from the pager
     * adapter's cursor. setWait is true after a swipe and false when called from onResume, and
     * only a swipe counts the view toward the ad limits and may show an interstitial. When the
     * cursor is null, closed or shorter than the position, nothing changes.
     */
    private void updateInfoPanel(boolean setWait) {
        int pos = viewPager.getCurrentItem();
        Cursor mainCursor = pagerAdapter.getCursor();
        if (mainCursor != null && !mainCursor.isClosed() && mainCursor.getCount() > pos) {

            // Column indexes follow the SELECT list in reloadPagerCursor: 0 is _id, 2 dir, 3 file,
            // 6 to 12 the descriptive fields and 14 hires.
            if (mainCursor.getPosition() != pos) {
                mainCursor.moveToPosition(pos);
            }
            
            final Long itemId = mainCursor.getLong(0);
            final String dir = mainCursor.getString(2);
            final String file = mainCursor.getString(3);
            final String name = mainCursor.getString(6);
            final String author = mainCursor.getString(7);
            final String date = mainCursor.getString(8);
            final String size = mainCursor.getString(9);
            final String type = mainCursor.getString(10);
            final String location = mainCursor.getString(11);
            final String source = mainCursor.getString(12);
            int hiresAvailable = mainCursor.getInt(14);

            // Saved so onResume can restore this page and ImageDownloadTask can measure how far
            // each download is from the current item.
            AppPrefs.curPos = pos;
            AppPrefs.itemId = itemId;

            if (AppPrefs.bottomBarShow) {
                infoBottomLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                infoBottomLayout.setVisibility(LinearLayout.GONE);
            }
            
            // The hi-res offer appears only while the back bar is hidden, the row has hires set to
            // 1 and ads are enabled; any other case hides it.
            if ((infoBackLayout.getVisibility() == LinearLayout.GONE) && (hiresAvailable == 1) &&
                    AdsManager.isEnabled()) {
                hiresBackLayout.setVisibility(LinearLayout.VISIBLE);
                hiresButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        main.this.showHiresDialog(main.this);
                    }
                });
            } else {
                hiresBackLayout.setVisibility(LinearLayout.GONE);
            }

            if (setWait && AdsManager.isEnabled()) {

                // 43200000 ms is 12 hours. After that the window restarts, the counter drops to 0
                // and all 30 stored names are cleared.
                if (System.currentTimeMillis() - AppPrefs.imagesFirstShowedDate > 43200000) {
                    AppPrefs.imagesFirstShowedDate = System.currentTimeMillis();
                    AppPrefs.imagesShowed = 0;
                    for (int i = 0; i < 30; i++) {
                        AppPrefs.shownFiles[i] = "";
                    }
                }

                // Each file counts once per window. shownFiles has 30 slots, and the index
                // check keeps writes in range.
                if (!GalleryHelper.containsEntry(file)) {
                    if (AppPrefs.imagesShowed < 30) {
                        AppPrefs.shownFiles[AppPrefs.imagesShowed] = file;
                    }
                    AppPrefs.imagesShowed++;
                }

                // Example: at 25 a new file goes to slot 25 and the count reaches 26, which resets
                // it to 0, so writes stay in slots 0 to 25.
                if (AppPrefs.imagesShowed > 25) {
                    AppPrefs.imagesShowed = 0;
                }
                AppPrefs.imagesShowedForever++;
            }

            // Favorite state is read from the favorites database rather than the cursor, since it
            // can change while the pager is open.
            if (DatabaseManager.isFavorite(itemId)) {
                favoriteImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_favorites_yes));
            } else {
                favoriteImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_favorites_no));
            }

            // The three top-bar handlers are replaced on every call, and each captures this page's
            // values, so the buttons act on the page just shown.
            infoButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialogs.showInfoDialog(main.this, name, author, date, size, type, location, source);
                }
            });

            shareButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GalleryHelper.shareImage(main.this, imageBaseUrl + dir, file);
                }
            });

            // The same toggle as FavoriteToggleListener, but keyed to the page in view rather than
            // to the tapped grid cell.
            favoriteButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DatabaseManager.isFavorite(itemId)) {
                        DatabaseManager.removeFavorite(itemId);
                        favoriteImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_favorites_no));
                    } else {
                        DatabaseManager.addFavorite(itemId);
                        favoriteImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_favorites_yes));
                    }
                    // In the Favorites category the grid is queried again, so a removed item
                    // leaves the grid at once.
                    if (AppPrefs.category.equals("Favorites")) {
                        main.this.reloadCursor();
                        gridAdapter.refreshCursor(cursor);
                    }
                    gridAdapter.notifyDataSetChanged();
                    categoryAdapter.notifyDataSetChanged();
                }
            });

            backTextView.setText(author + " - " + name);
            infoNameView.setText(author + " - " + name + ", " + date);
            // The label is one-based: position 0 of 12 rows reads 1 / 12.
            infoPosView.setText(Integer.toString(pos + 1) + " / " + Integer.toString(mainCursor.getCount()));
            
            // The interstitial check runs only after a swipe, not when onResume restores a page.
            if (setWait) {
                AdsManager.maybeShowInterstitial(file);
            }
        }
    }

    /**
     * Shows the long-press menu for a grid cell. The menu resource is chosen by the current
     * favorite state, so only add or only remove is offered. The row's fields are read once by _id
     * from the images table and captured for the Info and Share actions; they stay null when no
     * row matches.
     */
    private void showItemPopup(View v, long itemId) {
        PopupMenu popup = new PopupMenu(this, v);
        if (DatabaseManager.isFavorite(itemId)) {
            popup.inflate(R.menu.popup_menu_grid_remove);
        } else {
            popup.inflate(R.menu.popup_menu_grid_add);
        }

        String dir = null;
        String file = null;
        String bibName = null;
        String bibAuthor = null;
        String bibDate = null;
        String bibSize = null;
        String bibType = null;
        String bibLocation = null;
        String bibSource = null;

        // The id is a long turned into text, so it needs no quoting in the SQL.
        String query = "SELECT * FROM images WHERE _id=" + Long.toString(itemId);
        SQLiteDatabase mainDb = DatabaseManager.getMainDb();
        Cursor c = mainDb.rawQuery(query, null);
        if (c != null) {
            if (c.getCount() != 0) {
                c.moveToFirst();
                dir = c.getString(2);
                file = c.getString(3);
                bibName = c.getString(6);
                bibAuthor = c.getString(7);
                bibDate = c.getString(8);
                bibSize = c.getString(9);
                bibType = c.getString(10);
                bibLocation = c.getString(11);
                bibSource = c.getString(12);
            }
            // The cursor is closed before the menu opens, and the listener below uses only the
            // final copies.
            c.close();
        }
        final String dirFinal = dir;
        final String fileFinal = file;
        final String nameFinal = bibName;
        final String authorFinal = bibAuthor;
        final String dateFinal = bibDate;
        final String sizeFinal = bibSize;
        final String typeFinal = bibType;
        final String locationFinal = bibLocation;
        final String sourceFinal = bibSource;

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean itemClicked = false;
                switch (item.getItemId()) {
                    // Adding only writes the favorite; the cell's check mark comes back on the
                    // redraw below.
                    case R.id.action_add_to_favorites:
                        DatabaseManager.addFavorite(itemId);
                        itemClicked = true;
                        break;
                    case R.id.action_remove_from_favorites:
                        DatabaseManager.removeFavorite(itemId);
                        itemClicked = true;
                        // Removing an item in the Favorites view queries the grid again, returns
                        // it to the first row and shows the empty notice once no favorites remain.
                        if (AppPrefs.category.equals("Favorites")) {
                            reloadCursor();
                            moveCursorToFirst();
                            gridAdapter.refreshCursor(cursor);
                            if (cursor != null && cursor.getCount() == 0) {
                                noItemsView.setVisibility(TextView.VISIBLE);
                            }
                        }
                        break;
                    // Info and Share leave itemClicked false, so they do not redraw the grid or
                    // list.
                    case R.id.action_info:
                        Dialogs.showInfoDialog(main.this, nameFinal, authorFinal, dateFinal, sizeFinal, typeFinal, locationFinal, sourceFinal);
                        break;
                    case R.id.action_share:
                        String imgPath = imageBaseUrl + dirFinal;
                        GalleryHelper.shareImage(main.this, imgPath, fileFinal);
                        break;
                    default:
                        // Returning false reports the item as not handled.
                        return false;
                }
                if (itemClicked) {
                    gridAdapter.notifyDataSetChanged();
                    categoryAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu arg0) {
            }
        });
        popup.show();
    }


    /**
     * Builds the grid query for AppPrefs.category and stores the result in the static cursor.
     * GridCursorAdapter.refreshCursor must then be called for the grid to show it, and
     * changeCursor there closes the cursor the adapter held before.
     */
    void reloadCursor() {
        String query = "", querySub = "";
        SQLiteDatabase mainDb = null;

        if (AppPrefs.category.equals("Favorites")) {
            SQLiteDatabase fDb = DatabaseManager.getFavoritesDb();
            // Column 1 of each favorites row is used as an images _id. Rows with general_id below
            // 0 are skipped unless their _id is 0.
            query = "SELECT * FROM favorites WHERE general_id>=0 or _id=0";
            Cursor cFavs = (fDb == null) ? null : fDb.rawQuery(query, null);
            String favoriteId = "";

            query = "SELECT _id, category, dir, file, order_num, reserved_path, name, author, date, size, "
                    + "type, location, bible_source, other, hires "
                    + "FROM images WHERE ";

            if (cFavs != null) {
                if (cFavs.getCount() != 0) {
                    cFavs.moveToFirst();
                    // Each favorite adds an "_id=N or " term, and _id=-1 then closes the trailing
                    // or. Example: favorites 3 and 7 give "_id=3 or _id=7 or _id=-1;".
                    for (int ind = 0; ind < cFavs.getCount(); ind++) {
                        favoriteId = cFavs.getLong(1) + "";
                        querySub = query + "_id=" + favoriteId + " or ";
                        query = querySub;
                        cFavs.moveToNext();
                    }
                    query += "_id=-1" + ";";
                } else {
                    // With no favorites the condition is just _id=-1.
                    query += "_id=-1;";
                }
                cFavs.close();
            }
            query += "_id=-1;";

            mainDb = DatabaseManager.getMainDb();
        } else {
            // Single quotes in the category are doubled so the name stays inside the SQL string
            // literal. Rows come back in order_num order.
            query = "SELECT _id, category, dir, file, order_num, reserved_path, name, author, date, size, "
                    + "type, location, bible_source, other, hires "
                    + "FROM images WHERE category='" + AppPrefs.category.replaceAll("'", "''") + "' or _id=0";
            mainDb = DatabaseManager.getMainDb();
            query += " ORDER BY order_num ASC" + ";";
        }

        cursor = mainDb.rawQuery(query, null);
    }

    /**
     * Builds the grid-style query for the current category into pagerCursor, which only the pager
     * adapter reads. The pager needs its own cursor because instantiateItem moves it to each
     * page's position, while the grid adapter moves the static one.
     */
    void reloadPagerCursor() {
        String query = "", querySub = "";
        SQLiteDatabase mainDb = null;

        if (AppPrefs.category.equals("Favorites")) {
            SQLiteDatabase fDb = DatabaseManager.getFavoritesDb();
            query = "SELECT * FROM favorites WHERE general_id>=0 or _id=0";
            Cursor cFavs = (fDb == null) ? null : fDb.rawQuery(query, null);
            String favoriteId = "";
            query = "SELECT _id, category, dir, file, order_num, reserved_path, name, author, date, size, "
                    + "type, location, bible_source, other, hires "
                    + "FROM images WHERE ";
            if (cFavs != null) {
                if (cFavs.getCount() != 0) {
                    cFavs.moveToFirst();
                    for (int ind = 0; ind < cFavs.getCount(); ind++) {
                        favoriteId = cFavs.getLong(1) + "";
                        querySub = query + "_id=" + favoriteId + " or ";
                        query = querySub;
                        cFavs.moveToNext();
                    }
                    query += "_id=-1" + ";";
                } else {
                    query += "_id=-1;";
                }
                cFavs.close();
            } else {
                query += "_id=-1;";
            }
            mainDb = DatabaseManager.getMainDb();
        } else {
            query = "SELECT _id, category, dir, file, order_num, reserved_path, name, author, date, size, "
                    + "type, location, bible_source, other, hires "
                    + "FROM images WHERE category='" + AppPrefs.category.replaceAll("'", "''") + "' or _id=0";
            mainDb = DatabaseManager.getMainDb();
            query += " ORDER BY order_num ASC" + ";";
        }
        pagerCursor = mainDb.rawQuery(query, null);
    }

    /**
     * Moves to the first row only when there is one. A SQLiteException raised while the query runs
     * on getCount is logged and otherwise ignored.
     */
    void moveCursorToFirst() {
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
            }
        } catch (SQLiteException e) {
            Log.e("100500", e.getMessage());
        }
    }

    /**
     * Does the same as moveCursorToFirst, for the pager cursor.
     */
    void movePagerCursorToFirst() {
        try {
            if (pagerCursor != null && pagerCursor.getCount() > 0) {
                pagerCursor.moveToFirst();
            }
        } catch (SQLiteException e) {
            Log.e("100500", e.getMessage());
        }
    }

    /**
     * Installs the swipe animation chosen by AppPrefs.animation. Values 0 to 7 each pick a
     * transformer, 8 reuses the fourth, and any other value leaves the current transformer in
     * place. The true argument makes the pager draw pages in reverse order.
     */
    public void applyPageTransformer() {
        switch (AppPrefs.animation) {
            case 0: viewPager.setPageTransformer(true, new FirstPageTransformer()); break;
            case 1: viewPager.setPageTransformer(true, new SecondPageTransformer()); break;
            case 2: viewPager.setPageTransformer(true, new ThirdPageTransformer()); break;
            case 3: viewPager.setPageTransformer(true, new FourthPageTransformer()); break;
            case 4: viewPager.setPageTransformer(true, new FifthPageTransformer()); break;
            case 5: viewPager.setPageTransformer(true, new SixthPageTransformer()); break;
            case 6: viewPager.setPageTransformer(true, new SeventhPageTransformer()); break;
            case 7: viewPager.setPageTransformer(true, new EighthPageTransformer()); break;
            case 8: viewPager.setPageTransformer(true, new FourthPageTransformer()); break;
        }
    }


    /**
     * Keeps each page view by position so it can be reset in notifyDataSetChanged() and recycled in
     * destroyItem(). itemCount is fixed when the adapter is built, so a changed cursor needs a new
     * adapter; onResume and GridItemClickListener both build one.
     */
    class ImagePagerAdapter extends PagerAdapter {
        Context context;
        Cursor cursor = null;
        /**
         * Page views by position, filled in instantiateItem and emptied in destroyItem.
         */
        SparseArray<View> views = new SparseArray<View>();
        /**
         * Pending zoom reset set by setPendingPosition; -1 in both fields means there is none.
         */
        int currentPosition = -1;
        float currentOffset = -1;
        LayoutInflater inflater;
        int itemCount;

        /**
         * A null cursor gives a pager with no pages.
         */
        public ImagePagerAdapter(Context ctx, Cursor main) {
            context = ctx;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cursor = main;
            itemCount = 0;
            if (cursor != null) {
                itemCount = cursor.getCount();
            }
        }

        /**
         * Recycles the image view of the page stored for this position and of the page object
         * passed in, then removes the page from the pager. Any exception ends the method with no
         * further work.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (container == null) {
                return;
            }
            try {
                View view = views.get(position);
                SubsamplingScaleImageView ssv = (SubsamplingScaleImageView) view.findViewById(R.id.imageView);
                ssv.destroyDrawingCache();
                ssv.recycle();
                views.delete(position);

                view = (View) object;
                ssv = (SubsamplingScaleImageView) view.findViewById(R.id.imageView);
                ssv.destroyDrawingCache();
                ssv.recycle();
                ((ViewPager) container).removeView(view);
            } catch (Exception e) {
            }
        }

        @Override
        public int getCount() {
            return itemCount;
        }


        /**
         * Builds a page for one row. A non-empty cached file is shown directly; otherwise the
         * bundled thumbnail is shown under a loading message while an ImageDownloadTask fetches
         * the image into the cache. Returns null while the cursor is null or closed.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (cursor == null) {
                return null;
            }

            View view = inflater.inflate(R.layout.pager_item,
                    container, false);

            LinearLayout loadContainer = (LinearLayout) view.findViewById(R.id.loadContainer);
            TextView loadText = (TextView) view.findViewById(R.id.loadText);
            SubsamplingScaleImageView imageView = view.findViewById(R.id.imageView);
            // Zoom limits: up to 14 times, double-tap zoom taken from preferences and animated
            // over 200 ms.
            imageView.setMaxScale(14);
            imageView.setDoubleTapZoomScale(AppPrefs.doubleTapZoomValue);
            imageView.setDoubleTapZoomDuration(200);
            String cacheFolder = "std/";

            // Without ads the hi/ folder and URL are used; with ads, std/.
            if (!AdsManager.isEnabled()) {
                cacheFolder = "hi/";
            }

            String pathSource = "", pathRef = "";
            long pathId = 0;
            int hiresAvailable = 0;
            if (cursor != null) {
                if (cursor.isClosed()) {
                    return null;
                }
                try {
                    cursor.moveToPosition(position);
                    pathSource = cursor.getString(2);
                    pathRef = cursor.getString(3);
                    pathId = cursor.getLong(0);
                    hiresAvailable = cursor.getInt(14);
                } catch (Error e) {
                }
            }

            final int hiresAvailableFinal = hiresAvailable;
            // Tapping the image toggles between the back bar and the hi-res offer
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (infoBackLayout.getVisibility() == LinearLayout.VISIBLE) {
                        infoBackLayout.setVisibility(LinearLayout.GONE);
                        if (hiresAvailableFinal > 0) {
                            hiresBackLayout.setVisibility(LinearLayout.VISIBLE);
                        }
                    } else {
                        hiresBackLayout.setVisibility(LinearLayout.GONE);
                        infoBackLayout.setVisibility(LinearLayout.VISIBLE);
                    }
                }
            });
            
            boolean photoExists = false;
            // Example: with ads on and a row with dir d and file f, the cache file is cacheDir +
            // std/ + f.cache and the URL is the base + d/std/f.
            File photoFile = new File(cacheDir + cacheFolder, pathRef + ".cache");

            if (photoFile.exists()) {
                // An empty file counts as missing, so it is downloaded again.
                if (photoFile.length() > 0) {
                    loadContainer.setVisibility(LinearLayout.GONE);
                    imageView.setImage(ImageSource.uri(Uri.fromFile(photoFile)));
                    photoExists = true;
                }
            }

            if (!photoExists) {
                loadText.setText(getResources().getString(R.string.app_message_loading));
                loadContainer.setVisibility(LinearLayout.VISIBLE);

                String thumbFile = "thumbs/" + pathSource + "/" + pathRef;
                imageView.setImage(ImageSource.asset(thumbFile));

                String curUrl = imageBaseUrl + pathSource + "/" + cacheFolder + pathRef;
                ImageDownloadTask imageDownload = new ImageDownloadTask(main.this, curUrl, cacheDir + cacheFolder, pathRef + ".cache", pathId, thumbFile, view);
                // executeOnExecutor lets several page downloads run at once instead of queueing
                // them one after another.
                imageDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            container.addView(view);
            // Stored so notifyDataSetChanged and destroyItem can find this page by position.
            views.put(position, view);
            return view;
        }

        /**
         * instantiateItem returns the page view itself as its key.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }
        
        /**
         * Applies a pending zoom change to the stored page. An offset of -1 resets scale and
         * centre, and any other value is used as the scale with the centre kept. The pending
         * values are cleared before the base call either way.
         */
        @Override
        public void notifyDataSetChanged()
        {
        	if (currentPosition != -1)
        	{
        		View view = views.get(currentPosition);
        		if (view != null)
        		{
        			SubsamplingScaleImageView imageView = view.findViewById(R.id.imageView);
        			if (currentOffset == -1)
        			{
        				imageView.resetScaleAndCenter();
        			}
        			else
        			{
        				imageView.setScaleAndCenter(currentOffset, imageView.getCenter());
        			}
        		}
        	}
        	
        	currentPosition = -1;
        	currentOffset = -1;
        	
        	super.notifyDataSetChanged();
        }
        
        public Cursor getCursor()
        {
            return cursor;
        }
        
        /**
         * An offset of -1 means reset to the default scale and centre on the next
         * notifyDataSetChanged().
         */
        public void setPendingPosition(int position, float offset)
        {
        	currentPosition = position;
        	currentOffset = offset;
        }
    }


    /**
     * Downloads one image into the cache on a background thread, then shows it on the page view it
     * was made for. The transfer goes on only while AppPrefs.level is 2 and, outside Favorites,
     * while the current item id is within 5 of this one; otherwise the partial file is deleted.
     * doInBackground returns 10000 after a finished or failed attempt and 100500 when it gives up.
     * onPostExecute ignores that value and checks the file on disk instead.
     */
    public class ImageDownloadTask extends AsyncTask<Void, Integer, Integer> {
        protected String dirPath;
        protected String fileName;
        protected long contentLength = 0;
        protected String assetPath = "";
        protected long itemId;
        protected String url;
        protected main activity = null;
        protected View itemView;

        ImageDownloadTask(main a, String u, String dp, String fn, long id, String asp, View iv) {
            this.activity = a;
            url = u;
            dirPath = dp;
            fileName = fn;
            assetPath = asp;
            itemView = iv;
            itemId = id;
        }

        /**
         * Opens the connection with a 3000 ms connect timeout. Any IOException, including timeouts
         * and bad URLs, gives null.
         */
        HttpURLConnection openConnection(URL url) {

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
            } catch (SocketTimeoutException e) {
                if (conn != null)
                    conn.disconnect();
                conn = null;
                return conn;
            } catch (MalformedURLException e) {
                if (conn != null)
                    conn.disconnect();
                conn = null;
                return conn;
            } catch (IOException e) {
                if (conn != null)
                    conn.disconnect();
                conn = null;
                return conn;
            }
            return conn;
        }

        @Override
        protected Integer doInBackground(Void... urls) {
            final int BUFFER_SIZE = 8192;

            int imageDownloaded = 0;

            // Creates the cache folder on first use.
            File fDirPath = new File(dirPath);
            if (!fDirPath.exists()) {
                fDirPath.mkdirs();
            }
            File file = new File(dirPath + fileName);
            // Row ids are compared, not pager positions. Example: with the current item at id 100,
            // ids 96 to 104 download and ids 95 or 105 do not.
            final int PERMITTED_DELTA = 5;

            // Download only while the image view is open and this item is close to the current one
            if ((AppPrefs.level == 2) && (AppPrefs.category.equals("Favorites") ||
                ((AppPrefs.itemId - PERMITTED_DELTA < itemId) && (AppPrefs.itemId + PERMITTED_DELTA > itemId)))) {

                HttpURLConnection conn = null;
                try {
                    final URL imageUrl = new URL(url);
                    conn = openConnection(imageUrl);
                } catch (IOException e) {
                }

                // A null connection, or a length of 0 or less (including an unknown length of -1),
                // stops the download here.
                if (isInvalidConnection(conn)) {
                    if (conn != null) conn.disconnect();
                    return 10000;
                }

                // Kept for the completeness check and the progress percent below.
                contentLength = conn.getContentLength();

                FileOutputStream fos = null;
                InputStream in = null;
                try {
                    fos = new FileOutputStream(file);
                    in = conn.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int length = 0;
                byte[] bytes = new byte[BUFFER_SIZE];
                int lastProgress = 1;

                // The distance test is repeated before every read, so moving away mid-transfer
                // stops the download within one 8192-byte chunk.
                while (true) {

                    if ((AppPrefs.level != 2) || (!AppPrefs.category.equals("Favorites") &&
                        ((AppPrefs.itemId - PERMITTED_DELTA >= itemId) || (AppPrefs.itemId + PERMITTED_DELTA <= itemId)))) {
                        Log.e("100500", "Thread interrupted curId " + itemId + " | prefsId " + AppPrefs.itemId);

                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        conn.disconnect();
                        // The partial file is removed so instantiateItem will not treat it as a
                        // cached image.
                        file = new File(dirPath, fileName);
                        if (file.exists()) {
                            file.delete();
                        }
                        return 100500;
                    }

                    try {
                        // A read error, or a stream that failed to open, is handled like the end of
                        // the stream.
                        length = (in == null) ? 0 : in.read(bytes);
                    } catch (IOException e) {
                        e.printStackTrace();
                        length = 0;
                    }

                    if (length <= 0) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        conn.disconnect();
                        // Drop an incomplete download
                        file = new File(dirPath, fileName);
                        // Example: 120000 bytes on disk against a Content-Length of 150000 deletes
                        // the file, and onPostExecute then offers a reload.
                        if (file.exists() && file.length() != contentLength) {
                            file.delete();
                        }
                        break;
                    }

                    try {
                        fos.write(bytes, 0, length);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    imageDownloaded += length;
                    // Percent of contentLength received, rounded. Example: 4096 of 8192 bytes
                    // gives 50. Because lastProgress starts at 1, only values above 1 are
                    // published, each once.
                    int progress = (int) Math.round((float) imageDownloaded / contentLength * 100.0);
                    if (lastProgress < progress) {
                        publishProgress(progress);
                        lastProgress = progress;
                    }
                }
            } else {

                Log.e("100500", "Disable Download Task cause: " + itemId);
                return 100500;
            }
            return 10000;
        }

        boolean isInvalidConnection(HttpURLConnection conn) {
            return (conn == null || conn.getContentLength() <= 0);
        }

        /**
         * Runs on the UI thread. It decodes only the file's bounds to give the viewer its size,
         * with the asset thumbnail as the preview, and shows only the thumbnail if decoding
         * throws. When no usable file exists, the loading area becomes a reload button.
         */
        @Override
        protected void onPostExecute(final Integer filesDownloaded) {
            LinearLayout loadContainer = (LinearLayout) itemView.findViewById(R.id.loadContainer);
            TextView loadText = (TextView) itemView.findViewById(R.id.loadText);
            SubsamplingScaleImageView imageView = itemView.findViewById(R.id.imageView);

            boolean loadFull = false;

            File file = new File(dirPath, fileName);
            if (file.exists() && file.length() > 0) {
                loadContainer.setVisibility(LinearLayout.GONE);

                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDensity = 0;
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), options);

                    // The second ImageSource is the preview shown while the full image loads.
                    imageView.setImage(ImageSource.uri(Uri.fromFile(file)).dimensions(options.outWidth, options.outHeight), ImageSource.asset(assetPath));
                    loadFull = true;
                } catch (Exception e) {
                    loadFull = false;
                }
                if (!loadFull) {

                    imageView.setImage(ImageSource.asset(assetPath));
                }
            }

            if (!loadFull) {

                loadText.setText(activity.getResources().getString(R.string.app_item_reload));
                loadContainer.setVisibility(LinearLayout.VISIBLE);
                loadContainer.setClickable(true);
                loadContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadText.setText(activity.getResources().getString(R.string.app_message_loading));
                        // A retry builds a new task because an AsyncTask runs only once. execute
                        // queues it on the serial executor rather than the thread pool.
                        ImageDownloadTask downloadFile = new ImageDownloadTask(outerActivity(), url, dirPath, fileName, itemId, assetPath, itemView);
                        downloadFile.execute();
                    }
                });
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPreExecute() {
            Log.e("100500", "Download File: " + fileName);
        }

        final main outerActivity() {
            return main.this;
        }
    }


    /**
     * Binds grid cells from the static grid cursor. bindView does not call the parent, so the
     * column mapping passed to the constructor shows nothing by itself; each cell is filled and
     * wired by hand.
     */
    class GridCursorAdapter extends SimpleCursorAdapter {
        final main mainActivity = main.this;

        public GridCursorAdapter(Cursor c) {
            super(
                    getBaseContext(),
                    R.layout.grid_item,
                    c,
                    new String[]{"_id", "category", "dir", "file", "order_num", "reserved_path", "name", "author", "date", "size", "type", "location", "bible_source", "other", "hires"},
                    new int[]{R.id.title}
            );
        }

        /**
         * Null or closed cursors are ignored and the current one is kept. changeCursor closes the
         * cursor it replaces.
         */
        public void refreshCursor(Cursor c) {
            if (c != null && !c.isClosed()) {
                changeCursor(c);
            }
        }

        @Override
        public void bindView(View v, final Context context, final Cursor cursor) {
            FrameLayout gridItem = (FrameLayout) v.findViewById(R.id.grid_item);
            ImageView image = (ImageView) v.findViewById(R.id.image);
            LinearLayout textContainer = (LinearLayout) v.findViewById(R.id.textContainer);
            TextView text = (TextView) v.findViewById(R.id.text);
            LinearLayout loadLayout = (LinearLayout) v.findViewById(R.id.loadContainer);
            LinearLayout checkBoxLayout = (LinearLayout) v.findViewById(R.id.checkBoxLL);
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);

            // Favorite state is queried for each cell from the favorites database.
            boolean isFav = DatabaseManager.isFavorite(cursor.getLong(0));

            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(thumbSize, thumbSize);
            image.setLayoutParams(imageParams);

            // thumbScale 0 crops to fill, 1 fits inside and 2 stretches; any other value crops.
            switch (AppPrefs.thumbScale) {
                case 0:
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
                case 1:
                    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    break;
                case 2:
                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                    break;
                default:
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            if (isFav) {
                checkBox.setChecked(true);
                checkBoxLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                checkBoxLayout.setVisibility(LinearLayout.GONE);
            }

            // Position and count come from the cursor at bind time and go to the click listener
            // for the pager.
            final int position = cursor.getPosition();
            final int count = cursor.getCount();

            final long itemId = cursor.getLong(0);
            final String dir = cursor.getString(2);
            final String file = cursor.getString(3);
            final String name = cursor.getString(6);
            final String author = cursor.getString(7);
            final String date = cursor.getString(8);
            final String size = cursor.getString(9);
            final String type = cursor.getString(10);
            final String location = cursor.getString(11);
            final String source = cursor.getString(12);
            final int hiresAvailable = cursor.getInt(14);

            // Thumbnails are read from the app's assets under thumbs/dir/file.
            String thumbPath = "file:///android_asset/" + "thumbs/" + dir + "/" + file;
            // Picasso loads into the recycled ImageView asynchronously, replacing any earlier
            // request on that view.
            Picasso.get().load(thumbPath).into(image);

            if (AppPrefs.showImageNameInGrid) {
                textContainer.setVisibility(LinearLayout.VISIBLE);
                text.setText(author + ", " + name);
            } else {
                textContainer.setVisibility(LinearLayout.INVISIBLE);
            }

            // A new GridItemClickListener is made on every bind, so it holds the values of the row
            // last bound to this cell.
            gridItem.setOnClickListener(new GridItemClickListener(this, itemId, position, hiresAvailable, file, author, name, date, count, isFav, size, type, location, source, dir));
            // Returning true consumes the long press, so the tap listener does not also fire.
            gridItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showItemPopup(v, itemId);
                    return true;
                }
            });
        }
    }


    /**
     * Builds each category row from a label and a strip of random preview images.
     */
    public class CategoryListAdapter extends ArrayAdapter<String> {
        private final Context context;
        private String[] values;

        public CategoryListAdapter(Context context, String[] values) {
            super(context, R.layout.row_list, values);
            this.context = context;
            this.values = values;
        }

        /**
         * Each call inflates a fresh row and queries the rounded table for up to 10 random rows of
         * this position's category. It adds at most maxRowItems square previews of cellSize from
         * assets/rounded. Because the order is random, the previews change every time the row is
         * bound again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.row_list, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.name);
            TableRow table_row = (TableRow) rowView.findViewById(R.id.table_row_1);
            textView.setText(values[position]);
            String categoryName = "";

            // List positions map to category keys here; positions outside 0 to 4 leave the key
            // empty.
            switch (position) {
                case 0:
                    categoryName = "Famous painters";
                    break;
                case 1:
                    categoryName = "G.Dore";
                    break;
                case 2:
                    categoryName = "J.Shnorr";
                    break;
                case 3:
                    categoryName = "J.Tissot";
                    break;
                case 4:
                    categoryName = "A.Durer";
                    break;
            }

            // 10 dp spacing converted to pixels with screenDensity; for example, a density of 2.0
            // gives 20 px.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cellSize, cellSize);

            RelativeLayout.LayoutParams spaceParams = new RelativeLayout.LayoutParams((int) (screenDensity * 10),
                    (int) (screenDensity * 10));

            String query = "SELECT * FROM rounded WHERE category='" + categoryName.replaceAll("'", "''") + "' or _id=0";
            query += " ORDER BY RANDOM() LIMIT 10;";
            SQLiteDatabase mainDb = DatabaseManager.getMainDb();
            // Each row view runs its own query, and the cursor is closed before the row is
            // returned.
            Cursor cRow = mainDb.rawQuery(query, null);

            if (cRow != null) {
                if (cRow.getCount() != 0) {
                    cRow.moveToFirst();
                    for (int ind = 0; (ind < maxRowItems) && (ind < cRow.getCount()); ind++) {

                        int i = cRow.getInt(0);

                        LinearLayout ll = new LinearLayout(main.this);

                        ImageView iv = new ImageView(main.this);

                        String imgPath = "file:///android_asset/" + "rounded/" + Integer.toString(i) + ".png";
                        Picasso.get().load(imgPath).into(iv);

                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        ll.addView(iv, params);

                        table_row.addView(ll);

                        // Spacer between preview images
                        if (ind + 1 < maxRowItems) {
                            // Example: with maxRowItems 4 and 10 rows, spacers follow images 0 to
                            // 2; with only 2 rows, both images get one.
                            TextView spaceView = new TextView(main.this);
                            LinearLayout llSpace = new LinearLayout(main.this);
                            llSpace.addView(spaceView, spaceParams);
                            table_row.addView(llSpace);
                        }
                        cRow.moveToNext();
                    }
                }
                cRow.close();
            }
            return rowView;
        }
    }



    /**
     * Sets up the static view references and the back button, then either hands off to Splash when
     * initialization has not run or builds the list, grid and pager and starts a background data
     * check. After finish() in onCreate the activity is destroyed without onStart or onResume.
     * That matters because onResume relies on gridAdapter and viewPager from the second branch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("102500", "in onCreate()");

        getSupportActionBar().hide();

        Resources res = getResources();
        // Labels come from string resources, while the keys used in queries stay the fixed strings
        // set in onItemClickListener.
        categoryNames[0] = res.getString(R.string.app_item_category_1);
        categoryNames[1] = res.getString(R.string.app_item_category_2);
        categoryNames[2] = res.getString(R.string.app_item_category_3);
        categoryNames[3] = res.getString(R.string.app_item_category_4);
        categoryNames[4] = res.getString(R.string.app_item_category_5);

        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_main);
        appContext = this;
        AdsManager.initAds(this);
        layoutMain = (LinearLayout) findViewById(R.id.layout_main);
        ActionBarManager.actionBarContainer = (LinearLayout) findViewById(R.id.ll_ab);
        DrawerManager.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        AdsManager.buildAdRequest();

        DrawerManager.initDrawer(this);
        billingManager = new BillingManager(this);

        infoBottomLayout = (LinearLayout) findViewById(R.id.infoViewBottom);
        infoButtonLayout = (LinearLayout) findViewById(R.id.infoBtnInfo);
        infoNameView = (TextView) findViewById(R.id.infoName);
        infoPosView = (TextView) findViewById(R.id.infoPos);
        infoBackLayout = (LinearLayout) findViewById(R.id.infoViewBack);
        backTextView = (TextView) findViewById(R.id.backText);
        topBarBackButton = (LinearLayout) findViewById(R.id.topBarBackBtn);
        shareButtonLayout = (LinearLayout) findViewById(R.id.topBarBtnShareLL);
        favoriteButtonLayout = (LinearLayout) findViewById(R.id.topBarBtnFavoriteLL);
        favoriteImageView = (ImageView) findViewById(R.id.topBarFavoriteImage);
        hiresButtonLayout = (LinearLayout) findViewById(R.id.hiresBtn);
        hiresBackLayout = (LinearLayout) findViewById(R.id.hiresBack);

        // Top-bar back goes from the pager to the grid. The level 1 layout leaves the empty notice
        // alone, so it is set here.
        topBarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPrefs.level = 1;
                main.this.updateLayoutForMode();
                if (cursor != null && cursor.getCount() == 0) {
                    noItemsView.setVisibility(TextView.VISIBLE);
                }
            }
        });

        noItemsView = (TextView) findViewById(R.id.main_noitems);

        if (!initialized) {
            try {
                Intent intent = new Intent(this, Splash.class);
                startActivity(intent);
            } catch (Exception f) {
            }

            finish();
        } else {
            // screenWidth is assigned inside the call and then used for cellSize.
            cellSize = GalleryHelper.calcTableThumbSize(screenWidth = GalleryHelper.getMainScreenWidth(this));
            thumbSize = GalleryHelper.calcThumbSize(thumbBase);

            listView = (ListView) findViewById(R.id.main_list);
            listView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
            listView.setDividerHeight(0);
            categoryAdapter = new CategoryListAdapter(getApplicationContext(), categoryNames);
            listView.setAdapter(categoryAdapter);
            categoryAdapter.notifyDataSetChanged();
            listView.setOnItemClickListener(onItemClickListener);

            reloadCursor();
            // The grid adapter is built on the cursor just loaded; onResume later swaps in a fresh
            // one.
            gridAdapter = new GridCursorAdapter(cursor);
            gridView = (GridView) findViewById(R.id.main_grid);
            GalleryHelper.updateColumnCounts();
            int colCount = GalleryHelper.countColumns(screenWidth, AppPrefs.thumbColumns);
            gridView.setNumColumns(colCount);
            gridView.setColumnWidth(thumbSize);
            gridView.setAdapter(gridAdapter);

            viewPager = (ViewPager) findViewById(R.id.main_pager);
            // Keeps one page built on each side of the current one.
            viewPager.setOffscreenPageLimit(1);
            applyPageTransformer();
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Records the page when a drag starts. When the pager starts settling on a
                // different page, the overlay and ad counts are updated, the old cache is cleared
                // and the page left behind is reset to its default zoom.
                int previousPosition;
                
                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        previousPosition = viewPager.getCurrentItem();
                    } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        if (viewPager.getCurrentItem() != previousPosition) {
                            updateInfoPanel(true);
                            GalleryHelper.clearOldCache();
                            
                            // -1 asks notifyDataSetChanged to reset the previous page's zoom.
                            pagerAdapter.setPendingPosition(previousPosition, -1);
                            pagerAdapter.notifyDataSetChanged();
                            AdsManager.dismissWaitAndShow();
                        }
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                }
            });

            Log.e("100500", "Screen dpi = " + screenDensity);
            Log.e("100500", "Thumb size = " + thumbSize);
            Log.e("100500", "Thumb size for scale = " + thumbScaleSize);
            Log.e("100500", "Current cell size = " + cellSize);

            // Whole days since the last successful list download; for example, 3.5 days gives 3.
            // More than downloadEvery days starts a full list download; otherwise only an update
            // check runs.
            long diffDays = (System.currentTimeMillis() - AppPrefs.lastSuccessfulDownloadDate) / (86400000);

            if (diffDays > AppPrefs.downloadEvery) {
                CrossListDownloader downloadList = new CrossListDownloader(this, appContext);
                downloadList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                UpdateCheckTask checkData = new UpdateCheckTask(
                        this,
                        appContext,
                        System.currentTimeMillis()
                );
                checkData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // The launch counters grow once per full start.
            AppPrefs.rateusLaunchCounter += 1;
            AppPrefs.launchCounterForever += 1;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdsManager.hideBanner();
        BillingManager.destroy();
    }

    /**
     * Back steps down one level: pager to grid, then grid to list. At level 0 the first press
     * shows a toast and a second press within 15000 ms finishes; after that time a press shows the
     * toast again. The back key is always consumed, even for other level values.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (AppPrefs.level) {
                case 0:
                    if (backPressed == 0 || (System.currentTimeMillis() - lastBackPressTime) >= (15000)) {
                        lastBackPressTime = System.currentTimeMillis();
                        backPressed = 1;
                        Toast.makeText(this, getResources().getString(R.string.app_message_exit), Toast.LENGTH_SHORT).show();
                    } else {
                        finish();
                    }
                    break;
                case 1:
                    AppPrefs.level = 0;
                    updateLayoutForMode();
                    break;
                case 2:
                    AppPrefs.level = 1;
                    updateLayoutForMode();
                    // The level 1 layout does not touch the empty notice, so it is restored here.
                    if (cursor != null && cursor.getCount() == 0) {
                        noItemsView.setVisibility(TextView.VISIBLE);
                    }
                    break;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the views for AppPrefs.level after refreshing the drawer menu and action bar. Level 2
     * does not change the hi-res bar and level 1 does not change the empty notice, so callers set
     * those. Any other level only refreshes the menus and ads.
     */
    void updateLayoutForMode() {
        drawerHelper.refreshMenu(appContext);
        actionBarHelper.updateActionBar();
        switch (AppPrefs.level) {
            case 0:
                listView.setVisibility(ListView.VISIBLE);
                gridView.setVisibility(GridView.GONE);
                if (viewPager != null) viewPager.setVisibility(ViewPager.GONE);
                infoBottomLayout.setVisibility(LinearLayout.GONE);
                hiresBackLayout.setVisibility(LinearLayout.GONE);
                infoBackLayout.setVisibility(LinearLayout.GONE);
                noItemsView.setVisibility(TextView.GONE);
                break;
            case 1:
                listView.setVisibility(ListView.GONE);
                gridView.setVisibility(GridView.VISIBLE);
                if (viewPager != null) viewPager.setVisibility(ViewPager.GONE);
                infoBottomLayout.setVisibility(LinearLayout.GONE);
                hiresBackLayout.setVisibility(LinearLayout.GONE);
                infoBackLayout.setVisibility(LinearLayout.GONE);
                break;
            case 2:
                listView.setVisibility(ListView.GONE);
                gridView.setVisibility(GridView.GONE);
                if (viewPager != null) viewPager.setVisibility(ViewPager.VISIBLE);
                infoBottomLayout.setVisibility(LinearLayout.VISIBLE);
                infoBackLayout.setVisibility(LinearLayout.GONE);
                noItemsView.setVisibility(TextView.GONE);
                break;
        }
        AdsManager.dismissWaitAndShow();
    }

    /**
     * Finishes when request 1000 comes back with result 1001; the parent call still runs
     * afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            if (resultCode == 1001) {
                try {
                    finish();
                } catch (NullPointerException e) {
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the hi-res purchase dialog on the given context. Buy opens the billing dialog for
     * this activity, and Cancel only closes.
     */
    public void showHiresDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        builder.setView(inflater.inflate(R.layout.alerts_hires, null));
        builder.setTitle(context.getString(R.string.app_item_buy_app));
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton(R.string.app_item_buy, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                BillingManager.showBuyDialog(main.this);
            }
        }).setNegativeButton(R.string.app_item_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Closes and drops both cursors and saves preferences. The adapters may still hold the closed
     * cursors until onResume swaps in new ones.
     */
    public void onPause() {
        resumed = false;
        
        AdsManager.pauseBanner();
        super.onPause();

        if (cursor != null) { cursor.close(); cursor = null; }
        if (pagerCursor != null) { pagerCursor.close(); pagerCursor = null; }
        appPrefs.save();
    }

    /**
     * Recomputes width-based sizes after a rotation or other change. The category adapter is
     * rebuilt so its rows use the new cellSize, and the grid column count is recalculated;
     * thumbSize itself is not.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("102500", "onConfigurationChanged()");

        AdsManager.hideBanner();
        AdsManager.buildAdRequest();
        AdsManager.dismissWaitAndShow();

        screenWidth = GalleryHelper.getMainScreenWidth(this);
        cellSize = GalleryHelper.calcTableThumbSize(screenWidth);

        categoryAdapter = new CategoryListAdapter(getApplicationContext(), categoryNames);
        listView.setAdapter(categoryAdapter);
        categoryAdapter.notifyDataSetChanged();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.e("102500", "LANDSCAPE");
        } else {
            Log.e("102500", "PORTRAIT");
        }

        GalleryHelper.updateColumnCounts();
        int colCount = GalleryHelper.countColumns(screenWidth, AppPrefs.thumbColumns);
        gridView.setNumColumns(colCount);
        gridView.setColumnWidth(thumbSize);
    }

    /**
     * Restores state after onPause. The databases are opened before any query, both cursors are
     * rebuilt, and a new pager adapter is set at AppPrefs.curPos. An empty Favorites grid sends
     * the user back to level 1, since there is nothing to page through.
     */
    public void onResume() {
        super.onResume();
        Log.e("102500", "onResume()");

        AdsManager.resumeBanner();
        resumed = true;

        DatabaseManager.openMainDb();
        DatabaseManager.openFavoritesDb();
        
        reloadCursor();
        moveCursorToFirst();
        gridAdapter.refreshCursor(cursor);
        reloadPagerCursor();
        movePagerCursorToFirst();

        pagerAdapter = new ImagePagerAdapter(this, pagerCursor);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(AppPrefs.curPos);

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                noItemsView.setVisibility(TextView.VISIBLE);
                if (AppPrefs.category.equals("Favorites")) {
                    AppPrefs.level = 1;
                }
            } else {
                noItemsView.setVisibility(TextView.GONE);
            }
        }

        updateLayoutForMode();

        // The info panel is refreshed without counting a view or showing an interstitial.
        if (AppPrefs.level == 2) {
            updateInfoPanel(false);
        }


        if (pendingRefresh) {
            applyPageTransformer();
            // The adapters are redrawn only when they have items.
            if (gridAdapter != null && gridAdapter.getCount() > 0) {
                gridAdapter.notifyDataSetChanged();
            }
            if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
                pagerAdapter.notifyDataSetChanged();
            }
            pendingRefresh = false;
        }

        // Only the counter is reset here once 12 hours have passed; the stored names and window
        // start are left for the next counted view.
        if (System.currentTimeMillis() - AppPrefs.imagesFirstShowedDate > 43200000) {
            AppPrefs.imagesShowed = 0;
        }
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * Closes both databases and saves preferences; onPause has already closed the cursors by this
     * point.
     */
    public void onStop() {
        resumed = false;
        super.onStop();
        DatabaseManager.closeMainDb();
        DatabaseManager.closeFavoritesDb();
        appPrefs.save();
    }


    /**
     * Maps a tapped list row to its category key, moves to the grid and swaps in the new cursor.
     * Rows past 4 keep the previous category.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0: AppPrefs.category = "Famous painters"; break;
                case 1: AppPrefs.category = "G.Dore"; break;
                case 2: AppPrefs.category = "J.Shnorr"; break;
                case 3: AppPrefs.category = "J.Tissot"; break;
                case 4: AppPrefs.category = "A.Durer"; break;
            }

            // The level is set before updateLayoutForMode so the grid becomes visible.
            AppPrefs.level = 1;
            updateLayoutForMode();

            reloadCursor();
            moveCursorToFirst();
            if (cursor != null && cursor.getCount() == 0) {
                noItemsView.setVisibility(TextView.VISIBLE);
            }

            gridAdapter.refreshCursor(cursor);
            gridAdapter.notifyDataSetChanged();
        }
    };
}
