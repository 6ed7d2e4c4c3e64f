package com.ixtadex.SportsStatsMobile.College;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsPermanentTabs() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixtadex.SportsStatsMobile.College");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout menu = activity.findViewById(R.id.menu);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            tabs.add(((TextView) menu.getChildAt(i)).getText().toString());
        }
        assertEquals(List.of("\uD83D\uDD0D Search", "\uD83C\uDF1F Saved"), tabs);
    }
}
