/*
 * Tests the AddToCalendar method of the menu page's JavaScript interface. It is called the way the
 * page script would call it, with an event asset's info JSON read from Realm. With a single
 * schedule it must start a calendar insert intent at once. With several schedules it must first
 * show a MaterialDialog to pick one.
 */
package com.ixtadex.SportsStatsMobile.College;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /** What main.js hands over: the event's JSON from the card. */
    private static void addToCalendar(MainActivity activity, String id) throws InterruptedException {
        // Takes the first Realm match for the id, and get(0) fails when no such asset is stored,
        // so each test taps Events before calling this.
        String info = Realm.getDefaultInstance().where(DBCMSAsset.class).equalTo("id", id).findAll().get(0).getInfo();
        ((MainActivityMenuFragment.WebAppInterface) StandIn.android(activity)).AddToCalendar(id, info);
        // The condition is constant true, so any effect of this call comes from StandIn.waitFor
        // itself rather than from waiting on some state.
        StandIn.waitFor(() -> true);
    }

    @Test
    public void eventWithOneScheduleGoesToTheCalendar() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.tap(activity, "Events");
        addToCalendar(activity, "3001");
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Spring game", insert.getStringExtra(CalendarContract.Events.TITLE));
        // The description is trimmed before comparing, so surrounding whitespace in the sent text
        // is allowed.
        assertEquals("Open practice, free entry.", insert.getStringExtra(CalendarContract.Events.DESCRIPTION).trim());
        assertEquals("Arizona Stadium, 1 National Champion Dr, Tucson, AZ, 85721", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(1768492000000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The end is 7,200,000 ms (two hours) after the begin time.
        assertEquals(1768499200000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void eventWithSeveralSchedulesAsksWhichFirst() throws Exception {
        MainActivity activity = StandIn.launch();
        StandIn.tap(activity, "Events");
        addToCalendar(activity, "3002");
        // Reads the most recent dialog Robolectric recorded; the cast fails if it is not a
        // MaterialDialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pick a date and time", dialog.getTitleView().getText().toString());
        assertEquals(2, dialog.getItems().size());
        // The second choice's label spans more than one line.
        assertTrue(dialog.getItems().get(1).toString().contains("\n"));

        // Picks index 1 by calling the list callback directly. The resulting insert uses that
        // schedule, which begins 7 × 86,400,000 ms (one week) after the base value, and carries
        // that schedule's own location.
        dialog.onItemSelected(dialog, new View(activity), 1, dialog.getItems().get(1), false);
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(1766764000000L + 7 * 86400000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("Student Union, Tucson, AZ", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    }
}
