package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReservationsTest extends AppTestBase {

    @Test
    public void reservationsSectionHasATabPerTypeAndShowsTheDaysBlocks() {
        MainActivity main = login("ana", "ana123");
        WeekView week = openType(main, "Sala de musculação");
        waitFor("the day's blocks", () -> placed(week).size() == 15);
        WeekViewEvent ten = block(week, 10);
        assertEquals(2, ten.getReservation().nReservations);
        assertEquals(4, ten.getReservation().maxReservations);
        assertEquals(main.getResources().getColor(R.color.gym_reservation_state_2), ten.getColor());
        assertEquals(main.getResources().getColor(R.color.gym_reservation_state_1), block(week, 9).getColor());
        assertEquals("37", text(main, R.id.textViewLotation));
    }

    // ---- helpers

    /** Opens the reservations section and taps the tab of the type; returns the week view of its screen. */
    static WeekView openType(MainActivity main, String type) {
        main.onNavigationDrawerItemSelected(MainActivity.SECTION_RESERVES);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView tabs = main.findViewById(R.id.listViewFilterCategories);
        waitFor("the reservation types", () -> tabs.getAdapter() != null && tabs.getAdapter().getItemCount() == 3);
        View tab = null;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView t = tabs.getChildAt(i).findViewById(R.id.textViewDesc);
            if (t != null && t.getText().toString().equals(type)) tab = tabs.getChildAt(i);
        }
        assertNotNull("no tab " + type, tab);
        tab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WeekView[] week = new WeekView[1];
        waitFor("the reservations screen", () -> (week[0] = main.findViewById(R.id.weekView)) != null);
        return week[0];
    }

    static WeekViewEvent block(WeekView week, int hour) {
        for (Object[] p : placed(week)) {
            WeekViewEvent e = (WeekViewEvent) p[0];
            if (e.getStartTime().get(java.util.Calendar.HOUR_OF_DAY) == hour) return e;
        }
        throw new AssertionError("no block at " + hour);
    }

    @SuppressWarnings("unchecked")
    static List<Object[]> placed(WeekView week) {
        try {
            Method m = WeekView.class.getDeclaredMethod("computeEventRects");
            m.setAccessible(true);
            List<Object> rects = (List<Object>) m.invoke(week);
            List<Object[]> out = new ArrayList<>();
            for (Object r : rects) {
                Field e = r.getClass().getDeclaredField("event"), f = r.getClass().getDeclaredField("rect");
                e.setAccessible(true);
                f.setAccessible(true);
                out.add(new Object[]{e.get(r), f.get(r)});
            }
            return out;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
