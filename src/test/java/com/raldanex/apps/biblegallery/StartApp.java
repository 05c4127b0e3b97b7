package com.raldanex.apps.biblegallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): starts the launcher activity against
 * the stub server, prints what the screen shows and saves it as screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        main activity = startApp();
        // Picasso loads the previews on its own threads, then fades each in over 200 ms of the clock.
        ListView list = activity.findViewById(R.id.main_list);
        waitFor(() -> previewsSet(list));
        idle(300);
        View root = activity.getWindow().getDecorView();
        StringBuilder screen = new StringBuilder();
        collectText(root, screen);
        System.out.println("=== " + activity.getClass().getSimpleName() + " shows:\n" + screen + "===");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot saved to screenshot.png");
    }

    /** Whether the visible category rows are laid out and every preview image in them is set. */
    static boolean previewsSet(ListView list) {
        if (list.getChildCount() == 0) return false;
        for (int r = 0; r < list.getChildCount(); r++) {
            ViewGroup previews = list.getChildAt(r).findViewById(R.id.table_row_1);
            for (int i = 0; i < previews.getChildCount(); i++) {
                View cell = ((ViewGroup) previews.getChildAt(i)).getChildAt(0);
                if (cell instanceof ImageView && ((ImageView) cell).getDrawable() == null) return false;
            }
        }
        return true;
    }
}
