/*
 * Robolectric tests of the remote config. serveConfig copies the stub config with chosen tags
 * rewritten, serves it from a temporary directory and points AppConfig.configUrl there; each test
 * then starts the app and waits until the file was read. The tests check the values that reach
 * AppPrefs, AppConfig and BillingManager, and which startup dialog appears: developer alert, cross
 * promotion, update notice or buy dialog. An invalid file must be deleted, and a download cut off
 * mid-body must leave the previous check.txt untouched.
 */
package com.raldanex.apps.biblegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends AppTestBase {
    HttpServer configServer;

    /** Serves the stub's config with the given tags changed (tag, value, ...); a null value drops the tag. */
    void serveConfig(String... changes) throws Exception {
        // Read afresh on each call, so changes from an earlier call never carry over.
        String config = new String(Files.readAllBytes(new File("stubs/content/cross/gallery_cross.txt").toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < changes.length; i += 2) {
            // Only the first element with that tag is replaced, and an absent tag is not added;
            // e.g. (check_every, 4) yields <check_every>4</check_every>, while a null value
            // removes the element.
            config = config.replaceFirst("<" + changes[i] + ">[^<]*</" + changes[i] + ">", changes[i + 1] == null ? "" : "<" + changes[i] + ">" + changes[i + 1] + "</" + changes[i] + ">");
        }
        // Uses the same cross/ path under a new root, so only the port differs from the shared
        // stub's URL.
        File root = Files.createTempDirectory("config").toFile();
        new File(root, "cross").mkdirs();
        Files.write(new File(root, "cross/gallery_cross.txt").toPath(), config.getBytes(StandardCharsets.UTF_8));
        configServer = StubServer.start(0, root);
        AppConfig.configUrl = "http://127.0.0.1:" + configServer.getAddress().getPort() + "/cross/gallery_cross.txt";
    }

    @After
    public void stopConfigServer() {
        if (configServer != null) configServer.stop(0);
    }

    static String day(int offset) {
        // The L suffix makes the product long; in int, 25 days times 86400000 already passes
        // Integer.MAX_VALUE.
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    /**
     * Sees only platform AlertDialogs; the AppCompat buy dialog is waited for through ShadowDialog
     * instead.
     */
    static AlertDialog waitForDialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits until the downloaded config was read (a valid one is kept, an invalid one deleted). */
    static void waitForConfigRead(boolean valid) {
        File check = new File(AppConfig.databaseDir, "check.txt");
        // A download must be recorded, and check.txt must be present exactly when valid is true;
        // the extra 500 ms lets the work after reading finish.
        waitFor(() -> AppPrefs.lastSuccessfulDownloadDate > 0 && check.exists() == valid);
        idle(500);
    }

    @Test
    public void startDownloadsTheConfigAndAppliesItsSettings() throws Exception {
        // check_every sets downloadEvery and show_cross_alert_if_pressed_every sets
        // showCrossEveryIfSuccessful.
        serveConfig("check_every", "4", "show_cross_alert_if_pressed_every", "45", "price_year", "3.49");
        startApp();
        waitForConfigRead(true);
        assertEquals(4, AppPrefs.downloadEvery);
        assertEquals(3.49f, AppConfig.priceYear, 0f);
        assertEquals(45, AppPrefs.showCrossEveryIfSuccessful);
        // With the stub's sale settings unchanged the discount stays off, and a plain start shows
        // no dialog.
        assertTrue(BillingManager.discountDisabled);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void developerAlertShowsItsCaptionAndText() throws Exception {
        // The window runs from yesterday to two days ahead, so today lies inside it.
        serveConfig("alert_disabled", "false", "alert_id", "7", "alert_caption", "News", "alert_text", "New pictures are in.",
                "alert_start", day(-1), "alert_end", day(2));
        startApp();
        AlertDialog dialog = waitForDialog();
        assertEquals("News", shadowOf(dialog).getTitle().toString());
        assertEquals("New pictures are in.", text(dialog.getWindow().getDecorView(), R.id.text));
        assertEquals(7, AppPrefs.lastShowedDeveloperId);
    }

    @Test
    public void crossPromoShowsTheAppAndItsDescription() throws Exception {
        // Zero delay and zero interval make the cross promotion due on the first start.
        serveConfig("show_cross_alert_after_days", "0", "show_cross_alert_if_not_pressed_every", "0");
        startApp();
        AlertDialog dialog = waitForDialog();
        assertEquals("Icons of Saints", shadowOf(dialog).getTitle().toString());
        assertEquals("Icons of Saints", text(dialog.getWindow().getDecorView(), R.id.app));
        assertEquals("Orthodox icons to browse and share.", text(dialog.getWindow().getDecorView(), R.id.description));
        assertEquals(1, AppPrefs.lastShowedCrossId);
    }

    @Test
    public void updateDialogShowsForANewerVersionButNotAgainWithinADay() throws Exception {
        serveConfig("current_version", "26", "show_update_alert_after_days", "0", "show_update_alert_every", "0");
        startApp();
        assertEquals("Update available", shadowOf(waitForDialog()).getTitle().toString());

        // Second start in the same test: dialogs are forgotten and initialized and the download
        // date are cleared, so startup downloads and decides again, yet the notice shown moments
        // ago must not return.
        controller.pause().stop();
        ShadowAlertDialog.reset();
        main.initialized = false;
        AppPrefs.lastSuccessfulDownloadDate = 0;
        startApp();
        waitForConfigRead(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anInvalidConfigShowsNothingAndIsDeleted() throws Exception {
        serveConfig("current_version", "26", "show_update_alert_after_days", "0", "show_update_alert_every", "0");
        String valid = new String(Files.readAllBytes(new File("stubs/content/cross/gallery_cross.txt").toPath()), StandardCharsets.UTF_8);
        // isConfigInvalid is tried directly: a renamed tag, a dropped closing tag and a renamed
        // numbered tag each make the text invalid.
        assertFalse(GalleryHelper.isConfigInvalid(valid));
        assertTrue(GalleryHelper.isConfigInvalid(valid.replace("<sale_end>", "<sale_ends>")));
        assertTrue(GalleryHelper.isConfigInvalid(valid.replace("</cross>", "")));
        assertTrue(GalleryHelper.isConfigInvalid(valid.replace("<screen3>", "<screen>")));
        configServer.stop(0);
        // Without price_month the file is invalid, so the update settings that would show a notice
        // have no effect.
        serveConfig("current_version", "26", "show_update_alert_after_days", "0", "show_update_alert_every", "0", "price_month", null);
        startApp();
        waitForConfigRead(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aDroppedDownloadKeepsTheLastGoodConfig() throws Exception {
        // check_every 4 marks this copy, so downloadEvery reaching 4 shows that the kept file was
        // applied.
        String good = new String(Files.readAllBytes(new File("stubs/content/cross/gallery_cross.txt").toPath()), StandardCharsets.UTF_8)
                .replaceFirst("<check_every>[^<]*</check_every>", "<check_every>4</check_every>");
        File check = new File(AppConfig.databaseDir, "check.txt");
        check.getParentFile().mkdirs();
        Files.write(check.toPath(), good.getBytes(StandardCharsets.UTF_8));
        // A raw socket instead of HttpServer, so the reply can break off inside a chunk.
        try (ServerSocket dropping = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = dropping.accept()) {  // a chunk of 4096 bytes announced, 100 sent, then the line drops
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n" + good.substring(0, 100)).getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            AppConfig.configUrl = "http://127.0.0.1:" + dropping.getLocalPort() + "/cross/gallery_cross.txt";
            startApp();
            // Stops once the kept file was applied or deleted; the asserts below tell which.
            waitFor(() -> AppPrefs.downloadEvery == 4 || !check.exists());
        }
        // No download counts as successful, and check.txt still holds the good text byte for byte.
        assertEquals(0, AppPrefs.lastSuccessfulDownloadDate);
        assertEquals(good, new String(Files.readAllBytes(check.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void pricesAndSaleFromTheFileReachTheBuyDialog() throws Exception {
        // Sale 3 runs from yesterday to two days ahead, zero buy delays open the buy dialog at
        // start, and the list price becomes 4.99.
        serveConfig("show_buy_alert_after_days", "0", "show_buy_alert_every", "0", "price_full", "4.99", "sale_disabled", "false",
                "sale_id", "3", "sale_full", "2.99", "sale_year", "2.99", "sale_start", day(-1), "sale_end", day(2));
        startApp();
        // The buy dialog is an AppCompat dialog, which ShadowAlertDialog does not report.
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog dialog = DrawerTest.latestBuyDialog();
        assertEquals("Disable ads forever - $4.99 $2.99", BuyTest.label(dialog, R.id.disable_forever));
        assertEquals("Disable ads for 1 year - $2.99", BuyTest.label(dialog, R.id.disable_year));
        assertEquals(3, AppPrefs.lastShowedSaleId);
    }

    @Test
    public void treeButtonShowsRateUsByHand() {
        main activity = startApp();
        activity.findViewById(R.id.ab_ll_tree).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate us", shadowOf(dialog).getTitle().toString());
        // Only the fragment rat is required in the promo text.
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.promo_text).contains("rat"));
    }
}
