/*
 * Drives the reservations screens under Robolectric against the server's in-memory tables. Each
 * test logs in, opens a reservation type's day in the WeekView, taps an hourly block to reach its
 * bookings screen, works on the bookings there and then checks both the views and the server rows.
 * The seed is cut down to the calendar's before every test. The helpers open a type's tab from the
 * drawer, wait until fifteen blocks are placed, find a block by its start hour and touch it, and
 * read the bookings list by building each row view from its adapter. Server fields are compared as
 * strings, so numeric and text ids match alike.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReservationsTest extends AppTestBase {

    /**
     * Runs before each test and cuts the seed down to the calendar's through CalendarTest's
     * helper, so that the booking counts asserted below start from known rows.
     */
    @org.junit.Before
    public void calendarSeed() { CalendarTest.calendarSeedOnly(); }


    @Test
    public void reservationsSectionHasATabPerTypeAndShowsTheDaysBlocks() {
        MainActivity main = login("ana", "ana123");
        WeekView week = weightsRoom(main);
        // In this seed the 10:00 block holds 2 bookings out of a maximum of 4.
        WeekViewEvent ten = block(week, 10);
        assertEquals(2, ten.getReservation().nReservations);
        assertEquals(4, ten.getReservation().maxReservations);
        // The 10:00 block, at 2 of 4, is expected to have the state-2 colour, and the 9:00 block
        // the state-1 colour.
        assertEquals(main.getResources().getColor(R.color.gym_reservation_state_2), ten.getColor());
        assertEquals(main.getResources().getColor(R.color.gym_reservation_state_1), block(week, 9).getColor());
        assertEquals("37", text(main, R.id.textViewLotation));
    }

    @Test
    public void blockDetailsListTheBookingsAndChangeThem() {
        // tenOClockBlock returns only once the pre-reservation tab lists exactly one entry, so row
        // 0 below is Inês Costa's pre-reservation.
        VirtualGymGymReservationsBlockDetails details = tenOClockBlock();
        ListView list = details.findViewById(R.id.listReserves);
        assertEquals("[Inês Costa]", rowNames(list).toString());

        // confirm the pre-reservation: it becomes a reservation
        row(list, 0).findViewById(R.id.buttonConfirm).performClick();
        // Mode 1 counts client 103's pre-reservations and mode 2 their reservations, so the
        // confirmation shows as the booking moving from mode 1 to mode 2 on the server.
        waitFor("the confirmation", () -> bookings(103, 2) == 1 && bookings(103, 1) == 0);

        // Tab 1 refills the same ListView with the block's reservations, so the list reference
        // taken above stays valid.
        tab(details, 1); // reservations
        waitFor("the reservations", () -> rowNames(list).size() == 3);
        assertTrue(rowNames(list).toString(), rowNames(list).contains("João Pereira"));

        // block a client from pre-booking for 7 days
        row(list, rowNames(list).indexOf("Carla Mendes")).findViewById(R.id.buttonBlock).performClick();
        // Item 0 of the chooser is the 7-day block; the wait below checks that the client's block
        // date equals today plus 7.
        CalendarTest.chooseItem(0);
        waitFor("the block", () -> String.valueOf(client(101).get("dataBloqueioPreReservasMobile")).equals(plusDays(7)));
        // the list reloaded after the block is shown before the removal, whose own reload it could otherwise overtake
        waitFor("the reloaded list", () -> row(list, rowNames(list).indexOf("Carla Mendes")).findViewById(R.id.buttonUnBlock).getVisibility() == android.view.View.VISIBLE);

        // remove a booking
        row(list, rowNames(list).indexOf("João Pereira")).findViewById(R.id.buttonRemove).performClick();
        CalendarTest.confirm();
        // The reservation (mode 2) is gone on the server before the list is checked, and the list
        // is then polled until its reload drops the name.
        waitFor("the removal", () -> bookings(102, 2) == 0);
        waitFor("the list without it", () -> rowNames(list).contains("Carla Mendes") && !rowNames(list).contains("João Pereira"));
    }

    @Test
    public void bookingAFullBlockIsRefusedWithTheServersMessage() {
        MainActivity main = login("ana", "ana123");
        WeekView week = weightsRoom(main);
        // Adds two copies of the first seeded booking for clients 201 and 202, which is expected
        // to take the 10:00 block from 2 bookings to its maximum of 4, so one more confirmation is
        // refused.
        for (int c : new int[]{201, 202}) {
            // Copies the row so that the seed map itself is left unchanged; only id and client
            // number differ.
            Map<String, Object> b = new LinkedHashMap<>(server.table("roomReservations").get(0));
            b.put("id", c);
            b.put("fk_numSocio", c);
            server.table("roomReservations").add(b);
        }
        VirtualGymGymReservationsBlockDetails details = openBlock(week, 10);
        ListView list = details.findViewById(R.id.listReserves);
        // Waits until the pre-reservation tab has exactly its one entry before touching row 0.
        waitFor("the pre-reservations", () -> list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.buttonConfirm).performClick();
        waitFor("the refusal", () -> shown("O bloco está lotado."));
        // The refused confirmation leaves client 103 with one pre-reservation (mode 1).
        assertEquals(1, bookings(103, 1));
    }

    @Test
    public void movingBetweenDaysAndChoosingTheGym() {
        // Builds a copy of the first seeded booking, moved to the next day (day 1) from 12:00 to
        // 13:00; its data_reserva field is dropped, so only the day offset and the times place it.
        Map<String, Object> tomorrow = new LinkedHashMap<>(server.table("roomReservations").get(0));
        tomorrow.put("id", 9);
        tomorrow.put("day", 1);
        tomorrow.put("from", "12:00");
        tomorrow.put("to", "13:00");
        tomorrow.remove("data_reserva");
        server.table("roomReservations").add(tomorrow);
        MainActivity main = login("ana", "ana123");
        WeekView week = weightsRoom(main);
        // Today's 12:00 block stays empty, which shows that the added booking is not counted on
        // today.
        assertEquals(0, block(week, 12).getReservation().nReservations);

        main.findViewById(R.id.nextButton).performClick();
        // Waiting for all 15 blocks together with the 12:00 count ensures that the next day's
        // answer has replaced today's blocks before they are read.
        waitFor("the next day's blocks", () -> CalendarTest.placed(week).size() == 15 && block(week, 12).getReservation().nReservations == 1);
        assertEquals(0, block(week, 10).getReservation().nReservations);
        main.findViewById(R.id.previousButton).performClick();
        // Going back must show the 10:00 block with its 2 bookings again, so the day is reloaded
        // and not kept from the next day.
        waitFor("back to today", () -> CalendarTest.placed(week).size() == 15 && block(week, 10).getReservation().nReservations == 2);

        // The filter icon opens the gym chooser; item 1 is Ginásio Norte, which the wait below
        // expects to be stored as gym 2 in preferences.
        main.findViewById(R.id.imageViewFilterList).performClick();
        CalendarTest.chooseItem(1); // Ginásio Norte
        // The switch counts as done once a getRoomBlocks call has reached the server and
        // preferences hold gym 2 as the last opened one.
        waitFor("the other gym's blocks", () -> server.calls().stream().anyMatch(c -> c.endsWith("getRoomBlocks"))
                && prefs().getInt("lastOpenReservesGym", 0) == 2);
        RecyclerView tabs = main.findViewById(R.id.listViewFilterCategories);
        // The other gym has 2 reservation types, while openType expects 3 for the first gym.
        waitFor("the other gym's types", () -> tabs.getAdapter() != null && tabs.getAdapter().getItemCount() == 2);
        // The week view is looked up again rather than reusing week, because the screen may hold a
        // new WeekView after the gym switch.
        WeekView other = main.findViewById(R.id.weekView);
        waitFor("its blocks", () -> other != null && CalendarTest.placed(other).size() == 15);
        assertEquals(0, block(other, 10).getReservation().nReservations);
        assertEquals("Ginásio Norte", prefs().getString("ginasioActual", ""));
    }

    @Test
    public void aClientBookedInTheBlockIsShownInItsReservations() {
        MainActivity main = login("ana", "ana123");
        WeekView week = weightsRoom(main);
        // Uses the 9:00 block, where client 103 has no reservation yet, so the single mode-2
        // booking checked below can only be the new one.
        VirtualGymGymReservationsBlockDetails details = openBlock(week, 9);
        ListView list = details.findViewById(R.id.listReserves);
        tab(details, 1); // reservations
        shadowOf(details).clickMenuItem(R.id.itemAdd);
        AddReservationActivity add = follow(AddReservationActivity.class);
        chooseClient(add, 103);
        click(add, R.id.buttonAddReservation);
        waitFor("the booking", () -> bookings(103, 2) == 1);
        // The new row must carry the block's hour, 09:00 to 10:00, in its start and end fields.
        assertTrue(server.table("roomReservations").stream().anyMatch(b -> String.valueOf(b.get("fk_numSocio")).equals("103")
                && String.valueOf(b.get("data_reserva")).endsWith(" 09:00:00") && String.valueOf(b.get("dataFimReserva")).endsWith(" 10:00:00")));
        // The form finishes on its own once the booking is saved; its result is then handed by
        // hand to the details screen through its shadow, and the details screen reloads its list.
        waitFor("the form to close", add::isFinishing);
        shadowOf(details).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitFor("the reservations with her", () -> rowNames(list).contains("Inês Costa"));
    }

    @Test
    public void theBookingFormsFilterIconOpensTheClientFilters() {
        VirtualGymGymReservationsBlockDetails details = openBlock(weightsRoom(login("ana", "ana123")), 9);
        tab(details, 1); // reservations
        shadowOf(details).clickMenuItem(R.id.itemAdd);
        AddReservationActivity add = follow(AddReservationActivity.class);
        click(add, R.id.imageViewFilter);
        // The client filter dialog is recognised by its states layout, which is found in the
        // latest dialog.
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutStates));
    }

    @Test
    public void theBlocksClientsAreNotifiedThroughTheApp() {
        VirtualGymGymReservationsBlockDetails details = tenOClockBlock();
        ListView list = details.findViewById(R.id.listReserves);
        tab(details, 1); // reservations: Carla Mendes (with the app) and João Pereira (without)
        ((android.widget.CheckBox) details.findViewById(R.id.checkBoxSelectAll)).setChecked(true);
        // Idles the main looper so that the select-all change reaches the rows and shows the send
        // icon before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        click(details, R.id.imageViewSendNotification);
        clickDialogText(details.getString(R.string.send_app));
        // The warning names 102, the client without the app, as the one the app cannot notify.
        assertEquals(details.getString(R.string.virtualGymgymreservationsblockdetails_22, "102"), dialogMessage());
        CalendarTest.confirm(); // send to the others
        VirtualGymNotificationSendNew compose = follow(VirtualGymNotificationSendNew.class);
        // The compose screen addresses 1 client, 101, the one left after 102 is set aside.
        assertEquals(compose.getString(R.string.VirtualGymNotificationSendNew_2, 1, "101"), text(compose, R.id.textViewGestorCliente));
        type(compose, R.id.editTextAssunto, "Sala fechada");
        type(compose, R.id.editTextMensagem, "A sala abre as 11h.");
        clickText(compose, compose.getString(R.string.notification_send_new_send));
        waitFor("the send", compose::isFinishing);
        assertEquals(compose.getString(R.string.VirtualGymNotificationSendNew_11), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(server.table("messages").stream().anyMatch(m -> String.valueOf(m.get("numSocioDestino")).equals("101")
                && String.valueOf(m.get("mensagem")).equals("A sala abre as 11h.")));
        // No message row exists for 102, who was excluded before composing.
        assertTrue(server.table("messages").stream().noneMatch(m -> String.valueOf(m.get("numSocioDestino")).equals("102")));
        // back in the block, the selection is cleared
        shadowOf(details).receiveResult(compose.getIntent(), shadowOf(compose).getResultCode(), shadowOf(compose).getResultIntent());
        // Once the compose result reaches the block, the select-all box is cleared and the send
        // icon is hidden again.
        assertFalse(((android.widget.CheckBox) details.findViewById(R.id.checkBoxSelectAll)).isChecked());
        assertEquals(View.GONE, details.findViewById(R.id.imageViewSendNotification).getVisibility());
    }

    // ---- helpers

    /** Types the client's number in the search and presses enter, as the number search does. */
    static void chooseClient(AddReservationActivity add, long numSocio) {
        // Focuses the field first so the enter key event goes to it; the final idle runs whatever
        // lookup that key starts.
        android.widget.EditText e = add.findViewById(R.id.editTextNumSocio);
        e.requestFocus();
        e.setText(String.valueOf(numSocio));
        e.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The weights room's day from the reservations section, all its blocks placed. */
    private static WeekView weightsRoom(MainActivity main) {
        WeekView week = openType(main, "Sala de musculação");
        // The day counts as loaded only once 15 blocks are placed, so lookups by hour are not made
        // on a half-built day.
        waitFor("the day's blocks", () -> CalendarTest.placed(week).size() == 15);
        return week;
    }

    /** As ana, the weights room's 10:00 block, once its one pre-reservation is listed. */
    private static VirtualGymGymReservationsBlockDetails tenOClockBlock() {
        // Logs in as ana and waits until the pre-reservation tab shows exactly its one entry.
        VirtualGymGymReservationsBlockDetails details = openBlock(weightsRoom(login("ana", "ana123")), 10);
        ListView list = details.findViewById(R.id.listReserves);
        waitFor("the pre-reservations", () -> list.getAdapter().getCount() == 1);
        return details;
    }

    /** The bookings of the block at the hour, from a tap on it, once its list is loaded. */
    private static VirtualGymGymReservationsBlockDetails openBlock(WeekView week, int hour) {
        tapBlock(week, hour);
        VirtualGymGymReservationsBlockDetails details = follow(VirtualGymGymReservationsBlockDetails.class);
        ListView list = details.findViewById(R.id.listReserves);
        // A non-null adapter marks the first load of the bookings list.
        waitFor("the block's bookings", () -> list.getAdapter() != null);
        return details;
    }

    /**
     * Finds the placed event that starts at the hour, scrolls the view there and idles, then looks
     * that same event up again, because its rectangle moves with the scroll. The touch lands at
     * the horizontal centre, at most 5 px below the top: a block 6 px high is touched 3 px down, a
     * tall one 5 px down.
     */
    private static void tapBlock(WeekView week, int hour) {
        for (Object[] p : CalendarTest.placed(week)) {
            WeekViewEvent e = (WeekViewEvent) p[0];
            if (e.getStartTime().get(java.util.Calendar.HOUR_OF_DAY) != hour) continue;
            week.goToHour(hour);
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] q : CalendarTest.placed(week))
                if (q[0] == e) {
                    RectF r = (RectF) q[1];
                    CalendarTest.touch(week, r.centerX(), r.top + Math.min(5, r.height() / 2), false);
                    return;
                }
        }
        // Reached only if no placed block starts at that hour.
        throw new AssertionError("no block at " + hour);
    }

    private static void tab(android.app.Activity a, int index) {
        RecyclerView tabs = a.findViewById(R.id.listViewFilterCategories);
        // A RecyclerView creates children only for the rows it lays out, so the wait lasts until
        // the child at the index exists.
        waitFor("the tabs", () -> tabs.getChildCount() > index);
        tabs.getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ListView list, int i) {
        // Builds a fresh row view for the position from the adapter, with no view to recycle, so
        // rows are readable whether or not they are laid out on screen.
        return list.getAdapter().getView(i, null, list);
    }

    private static List<String> rowNames(ListView list) {
        List<String> l = new ArrayList<>();
        // The adapter check keeps the result empty until the list has loaded, so waits can poll it
        // early.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            l.add(((TextView) row(list, i).findViewById(R.id.itemTextViewNome)).getText().toString());
        return l;
    }

    private static int bookings(int numSocio, int mode) {
        int n = 0;
        for (Map<String, Object> b : server.table("roomReservations"))
            if (String.valueOf(b.get("fk_numSocio")).equals(String.valueOf(numSocio)) && String.valueOf(b.get("modoReserva")).equals(String.valueOf(mode))) n++;
        return n;
    }

    /** Whether a dialog on screen shows the message (a progress dialog may have come after it). */
    static boolean shown(String message) {
        // Checks every dialog still showing, not only the latest, because a progress dialog shown
        // later would otherwise hide the message.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            TextView m = d.isShowing() ? d.findViewById(android.R.id.message) : null;
            if (m != null && m.getText().toString().equals(message)) return true;
        }
        return false;
    }

    static Map<String, Object> client(int numSocio) {
        // Matches on the string form of numSocio and fails the test if no client row has that
        // number.
        for (Map<String, Object> c : server.table("clients")) if (String.valueOf(c.get("numSocio")).equals(String.valueOf(numSocio))) return c;
        throw new AssertionError("no client " + numSocio);
    }

    /**
     * Today plus n days in yyyy-MM-dd, the form compared with the client's block date. For
     * example, day 25 of a 30-day month plus 7 gives day 2 of the next month.
     */
    private static String plusDays(int n) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DATE, n);
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** Opens the reservations section and taps the tab of the type; returns the week view of its screen. */
    static WeekView openType(MainActivity main, String type) {
        // Opens the reservations section straight through the drawer callback, then idles so its
        // first load runs.
        main.onNavigationDrawerItemSelected(MainActivity.SECTION_RESERVES);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView tabs = main.findViewById(R.id.listViewFilterCategories);
        // The default gym is expected to have 3 reservation types.
        waitFor("the reservation types", () -> tabs.getAdapter() != null && tabs.getAdapter().getItemCount() == 3);
        View tab = null;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView t = tabs.getChildAt(i).findViewById(R.id.textViewDesc);
            // Each child is checked and the last one whose description matches wins; only laid-out
            // children are searched.
            if (t != null && t.getText().toString().equals(type)) tab = tabs.getChildAt(i);
        }
        assertNotNull("no tab " + type, tab);
        tab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array lets the lambda keep the view it found, since a lambda cannot assign
        // to a local variable.
        WeekView[] week = new WeekView[1];
        waitFor("the reservations screen", () -> (week[0] = main.findViewById(R.id.weekView)) != null);
        return week[0];
    }

    static WeekViewEvent block(WeekView week, int hour) {
        // Returns the first placed event whose start hour matches; the day of the event is not
        // checked.
        for (Object[] p : CalendarTest.placed(week)) {
            WeekViewEvent e = (WeekViewEvent) p[0];
            if (e.getStartTime().get(java.util.Calendar.HOUR_OF_DAY) == hour) return e;
        }
        throw new AssertionError("no block at " + hour);
    }
}
