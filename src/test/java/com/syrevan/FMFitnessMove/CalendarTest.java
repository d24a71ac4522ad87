package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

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
public class CalendarTest extends AppTestBase {

    @Test
    public void scheduleSectionDrawsTheWeeksEvents() {
        MainActivity main = login("ana", "ana123");
        WeekView week = openCalendar(main);
        waitFor("the week's events", () -> names(week).size() >= 6);
        List<String> names = names(week);
        assertTrue(names.toString(), contains(names, "Carla Mendes"));
        assertTrue(names.toString(), contains(names, "Manhã PT"));
        assertTrue(names.toString(), contains(names, "Reunião de equipa"));
        assertTrue(names.toString(), contains(names, "Gabinete 1 ocupado"));
        assertTrue(names.toString(), contains(names, "Ana - Sala"));
    }

    // ---- helpers

    private static WeekView openCalendar(MainActivity main) {
        main.onNavigationDrawerItemSelected(MainActivity.SECTION_SCHEDULE);
        shadowOf(Looper.getMainLooper()).idle();
        WeekView week = main.findViewById(R.id.weekView);
        assertNotNull(week);
        return week;
    }

    private static boolean contains(List<String> names, String part) {
        for (String n : names) if (n.contains(part)) return true;
        return false;
    }

    /** The events the week view places for the days on screen (what it draws). */
    @SuppressWarnings("unchecked")
    private static List<Object[]> placed(WeekView week) {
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

    private static List<String> names(WeekView week) {
        List<String> l = new ArrayList<>();
        for (Object[] p : placed(week)) l.add(((WeekViewEvent) p[0]).getName());
        return l;
    }
}
