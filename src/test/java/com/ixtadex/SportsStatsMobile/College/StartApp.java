package com.ixtadex.SportsStatsMobile.College;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command (mvn -q test -Pstart), the host's part only: starts the stand-in server, launches
 * the launcher activity under Robolectric, prints the tabs, the selected tab and the shown page's HTML, and writes
 * a picture of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = StandIn.launch();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        System.out.println("Tabs: " + StandIn.tabs(activity));
        System.out.println("Selected tab: " + StandIn.tabs(activity).get(pager.getCurrentItem()));
        System.out.println("Shown page's HTML:\n" + StandIn.html(activity));

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
