/*
 * Robolectric tests of the personal-trainer availability view, signed in as rui over calendar data
 * seeded before each test. The day's slot is found among the events the WeekView placed and is
 * tapped, which opens the reservation list for that window. From that list the tests confirm,
 * cancel and add suggestions, change a filter, and follow the route a pre-reservation notification
 * takes through the login form. openPendingWindow, names and tap wrap the shared steps of finding,
 * tapping and reading the list.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PtAvailabilityTest extends AppTestBase {

    @org.junit.Before
    public void calendarSeed() { CalendarTest.calendarSeedOnly(); }


    @Test
    public void ptAvailabilityShowsTheDayAndOpensTheSuggestionsOfAWindow() {
        MainActivity main = login("rui", "rui123");
        main.onNavigationDrawerItemSelected(MainActivity.SECTION_PT_AVAILABILITY);
        shadowOf(Looper.getMainLooper()).idle();
        WeekView week = main.findViewById(R.id.weekView);
        assertNotNull(week);
        // the pending suggestion (11:00, 60') is folded into Rui's 09:00-12:00 slot: one event, named by its count
        waitFor("the day's availability", () -> CalendarTest.placed(week).size() == 1);
        List<String> names = new ArrayList<>();
        WeekViewEvent pending = null;
        for (Object[] p : CalendarTest.placed(week)) {
            WeekViewEvent e = (WeekViewEvent) p[0];
            names.add(e.getName());
            // The slot that holds the suggestion is named by its count "2".
            if (e.getName().equals("2")) pending = e;
        }
        assertNotNull(names.toString(), pending);
        assertEquals(9, pending.getStartTime().get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(12, pending.getEndTime().get(java.util.Calendar.HOUR_OF_DAY));

        tap(week, pending);
        VirtualGymPTListOfReservationsActivity list = follow(VirtualGymPTListOfReservationsActivity.class);
        // The list asks the availability endpoint at least twice before its rows are complete.
        waitFor("the suggestions", () -> server.calls().stream().filter(c -> c.endsWith("getEmployeeAvailabilityForTaskForEmployee")).count() >= 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The list opens at the slot's start, 09:00, not at the suggestion's 11:00.
        assertTrue(list.getIntent().getStringExtra("dataInicio").endsWith(" 09:00:00"));
        ListView rows = list.findViewById(R.id.listViewPTReservations);
        waitFor("the window's suggestions", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // Rows are built through the adapter, so they can be read even if the list has not laid
        // them out.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Inês Costa", ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        row.findViewById(R.id.imageButtonConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (!server.calls().contains("apiTaskSugestions.php#confirmSugestion")) CalendarTest.confirm(); // concurrent suggestions: asked first
        // State "1" marks the suggestion confirmed.
        waitFor("the confirmation", () -> "1".equals(String.valueOf(server.table("suggestions").get(0).get("state"))));
        Object task = server.table("suggestions").get(0).get("fk_idTarefas");
        assertNotNull(task);
        // Confirming links a task at 11:00 for client 103 to the suggestion.
        assertTrue(server.table("tasks").stream().anyMatch(t -> String.valueOf(t.get("idTarefas")).equals(String.valueOf(task))
                && String.valueOf(t.get("hora_tarefa")).equals("11:00:00") && String.valueOf(t.get("fk_numSocio")).equals("103")));
    }

    @Test
    public void aSuggestionIsCancelledFromTheList() {
        VirtualGymPTListOfReservationsActivity list = openPendingWindow();
        ListView rows = list.findViewById(R.id.listViewPTReservations);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.imageButtonCancel).performClick();
        // Cancelling asks for confirmation; afterwards the suggestion's state becomes "3".
        CalendarTest.confirm();
        waitFor("the cancellation", () -> "3".equals(String.valueOf(server.table("suggestions").get(0).get("state"))));
    }

    @Test
    public void preReservationNotificationOpensThePtAvailabilityAtItsValues() {
        // The pre-reservation starts today at 11:00, inside rui's slot.
        String start = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + " 11:00:00";
        // the notification's intent (type 7) opens the login form with these extras
        Intent notified = new Intent(RuntimeEnvironment.getApplication(), VirtualGymLoginActivity.class)
                .putExtra("openPreReserve", "").putExtra("inicio", start).putExtra("duracao", "60")
                .putExtra("idTipoTarefa", "11").putExtra("messageDialog", "Nova pré-reserva de Inês Costa");
        VirtualGymLoginActivity form = Robolectric.buildActivity(VirtualGymLoginActivity.class, notified).setup().get();
        type(form, R.id.editTextUsername, "rui");
        type(form, R.id.editTextPassword, "rui123");
        click(form, R.id.bt_connect);
        MainActivity main = follow(MainActivity.class);
        // After login the availability fragment is shown, and it opens the list for the notified
        // window.
        assertTrue(main.getCurrentFragment() instanceof VirtualGymCheckPtAvailability);
        VirtualGymPTListOfReservationsActivity list = follow(VirtualGymPTListOfReservationsActivity.class);
        assertEquals(start, list.getIntent().getStringExtra("dataInicio"));
        // The duration and task type arrive as strings and are passed on as ints.
        assertEquals(60, list.getIntent().getIntExtra("duracao", 0));
        assertEquals(11, list.getIntent().getIntExtra("fk_idTipoTarefa", 0));
        assertEquals("Nova pré-reserva de Inês Costa", dialogMessage());
        // The static notification start is cleared once used, so a later visit does not reopen it.
        assertNull(VirtualGymCheckPtAvailability.inicioNotificacao);
    }

    @Test
    public void aSuggestionAddedInTheWindowIsSavedAndListed() {
        VirtualGymPTListOfReservationsActivity list = openPendingWindow();
        ListView rows = list.findViewById(R.id.listViewPTReservations);

        assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.showAddReservation).isVisible());
        shadowOf(list).clickMenuItem(R.id.showAddReservation);
        AddReservationActivity add = follow(AddReservationActivity.class);
        ReservationsTest.chooseClient(add, 101);
        click(add, R.id.buttonAddReservation);
        waitFor("the form to close", add::isFinishing);
        // The new suggestion is stored for client 101 at the window's 09:00 start.
        assertTrue(server.table("suggestions").stream().anyMatch(s -> String.valueOf(s.get("fk_numSocio")).equals("101")
                && String.valueOf(s.get("dataInicio")).endsWith(" 09:00:00")));
        // The add screen's result is handed back to the list by hand, and the list reloads on it.
        shadowOf(list).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitFor("the list with it", () -> names(rows).contains("Carla Mendes"));
        assertTrue(names(rows).contains("Inês Costa"));
    }

    /**
     * Sets the filter's end time to 08:00, before the window's start, and checks the window text
     * stays as it was.
     */
    @Test
    public void theFiltersEndTimeTurnedBeforeTheStartLeavesTheWindow() {
        VirtualGymPTListOfReservationsActivity list = openPendingWindow();
        String window = text(list, R.id.textViewTime);
        shadowOf(list).clickMenuItem(R.id.itemFilters);
        android.app.Dialog filters = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.GridView pages = filters.findViewById(R.id.gridViewBlock);
        // The filter pages are buttons in a grid; the loop taps the one labelled "Hora Final" so
        // the time picker edits the end time.
        for (int i = 0; i < pages.getAdapter().getCount(); i++) {
            View page = pages.getAdapter().getView(i, null, pages).findViewById(R.id.buttonGridView);
            if (((TextView) page).getText().toString().equals("Hora Final")) page.performClick();
        }
        ((android.widget.TimePicker) filters.findViewById(R.id.timePicker)).setHour(8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(window, text(list, R.id.textViewTime));
    }

    /** As rui: PT availability from the drawer, then a tap on the day's slot, which holds its one suggestion. */
    private static VirtualGymPTListOfReservationsActivity openPendingWindow() {
        MainActivity main = login("rui", "rui123");
        main.onNavigationDrawerItemSelected(MainActivity.SECTION_PT_AVAILABILITY);
        shadowOf(Looper.getMainLooper()).idle();
        WeekView week = main.findViewById(R.id.weekView);
        waitFor("the day's availability", () -> CalendarTest.placed(week).size() == 1);
        WeekViewEvent pending = null;
        // Keeps the placed event named "2", the slot holding the suggestion.
        for (Object[] p : CalendarTest.placed(week)) if (((WeekViewEvent) p[0]).getName().equals("2")) pending = (WeekViewEvent) p[0];
        tap(week, pending);
        VirtualGymPTListOfReservationsActivity list = follow(VirtualGymPTListOfReservationsActivity.class);
        ListView rows = list.findViewById(R.id.listViewPTReservations);
        waitFor("the window's suggestions", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        return list;
    }

    private static List<String> names(ListView rows) {
        List<String> l = new ArrayList<>();
        // The loop stops at once when the list has no adapter, giving an empty list.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++)
            l.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.textViewName)).getText().toString());
        return l;
    }

    static void tap(WeekView week, WeekViewEvent e) {
        // Scrolls to the event's start hour and idles so the view places it on screen before its
        // rectangle is read.
        week.goToHour(e.getStartTime().get(java.util.Calendar.HOUR_OF_DAY));
        shadowOf(Looper.getMainLooper()).idle();
        for (Object[] q : CalendarTest.placed(week))
            if (q[0] == e) {
                RectF r = (RectF) q[1];
                // The touch lands at the rectangle's centre x, 5 px below its top or at half its
                // height if shorter, so it stays inside the event.
                CalendarTest.touch(week, r.centerX(), r.top + Math.min(5, r.height() / 2), false);
                return;
            }
        // Fails when the event is not among those drawn after the scroll.
        throw new AssertionError("not placed: " + e.getName());
    }
}
