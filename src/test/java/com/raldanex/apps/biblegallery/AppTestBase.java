package com.raldanex.apps.biblegallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Starts the app as its launcher does: the stub server of stubs/ on 127.0.0.1, the settings
 * pointed at it, a fresh process state, then Splash, which opens main.
 */
public abstract class AppTestBase {
    static HttpServer stubServer;
    static String base;
    Application app;
    ActivityController<main> controller;

    @Before
    public void setUpApp() throws Exception {
        if (stubServer == null) {
            stubServer = StubServer.start(0, new File("stubs/content"));
            base = "http://127.0.0.1:" + stubServer.getAddress().getPort() + "/";
        }
        app = RuntimeEnvironment.getApplication();
        main.imageBaseUrl = base;
        AppConfig.configUrl = base + "cross/gallery_cross.txt";
        AppConfig.databaseDir = app.getFilesDir().getPath() + "/databases/";
        // a new process: nothing initialized yet
        main.initialized = false;
        main.cacheDir = "";
        DatabaseManager.closeMainDb();
        DatabaseManager.closeFavoritesDb();
        AdsManager.setEnabled(false);
        Robolectric.setupContentProvider(PicassoProvider.class, AppConfig.packageName + ".com.squareup.picasso");
    }

    /** Runs the launcher activity and returns main once Splash has opened it. */
    main startApp() {
        Robolectric.buildActivity(Splash.class).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        controller = Robolectric.buildActivity(main.class, next[0]).setup();
        main activity = controller.get();
        idle(300);
        return activity;
    }

    static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Idles the main looper while background tasks run, until the condition holds or 10 s pass. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** A server that answers every request with status 500 and a short error page. */
    static HttpServer errorPageServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html>Server error</html>".getBytes();
            exchange.sendResponseHeaders(500, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** All the text that the visible views of a tree show, one entry per view. */
    static void collectText(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectText(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
