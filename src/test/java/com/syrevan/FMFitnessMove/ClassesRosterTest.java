/*
 * Exercises a class's roster screen, opened from today's Body Pump in the day's list, together
 * with the booking screen it launches. Each test seeds the test server's tables with today's
 * reservations, pre-reservations or wait-list entries through ClassesTest.reservation and entry.
 * It then opens the roster with openRoster, switches tabs by tag and acts on rows found by client
 * name. Outcomes are read from the server's tables through reservationOf or from dialog messages.
 * They are also read from the roster's adapter, after the booking screen's result code has been
 * passed to onActivityResult by hand.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.squareup.picasso.PicassoProvider;

import com.syrevan.FMFitnessMove.library.ConstantsNew;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** A class's roster (VirtualGymDetailsGroupClasses_ClassesSector), opened from the day's list. */
@RunWith(RobolectricTestRunner.class)
public class ClassesRosterTest extends AppTestBase {

    @Before
    public void startPicasso() {
        // Run before each test so that Picasso is ready for screens that load images.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void theRosterShowsItsTabsAndAPresenceIsConfirmed() {
        long id = ClassesTest.bodyPumpToday();
        // Clients 101 and 102 get reservations for today, 103 a pre-reservation, and 102 also a
        // wait-list entry, so each tab has someone to list.
        ClassesTest.reservation(id, ClassesTest.day(0), 101, 1, 0);
        ClassesTest.reservation(id, ClassesTest.day(0), 102, 2, 0);
        entry("groupPreReservations", "idPreReservasAtividadesGrupo", id, 103);
        entry("groupWaitingList", "idPreReservasListaEspera", id, 102);
        // a class with online places has the online tab
        for (Map<String, Object> c : server.table("groupClasses"))
            if (String.valueOf(id).equals(String.valueOf(c.get("id_funcionariosAtividadesGrupo")))) c.put("lotacaoTotalOnline", 5L);
        VirtualGymDetailsGroupClasses_ClassesSector d = openRoster();

        // The tabs follow this order, and the roster opens on tag1, which lists only the
        // pre-reserved client 103.
        assertEquals("[tag1, tag2, tag4, tag3]", d.tabsTags.toString());
        assertEquals("[Inês Costa]", names(d));
        // tag3 and tag4 each list client 102, who has both a wait-list entry and a reservation,
        // while tag2 lists client 101's reservation.
        tab(d, "tag3");
        assertEquals("[João Pereira]", names(d));
        tab(d, "tag4");
        assertEquals("[João Pereira]", names(d));
        tab(d, "tag2");
        assertEquals("[Carla Mendes]", names(d));

        // Ticking the checkbox confirms attendance, stored as 1 in confirmadPorProf; the value is
        // compared as a string so any numeric type matches.
        row(d, "Carla Mendes").findViewById(R.id.checkBoxGroupClasses).performClick();
        waitFor("the presence", () -> "1".equals(String.valueOf(reservationOf(101).get("confirmadPorProf"))));
    }

    @Test
    public void aReservationAndAPreReservationAreRemoved() {
        long id = ClassesTest.bodyPumpToday();
        ClassesTest.reservation(id, ClassesTest.day(0), 101, 1, 0);
        entry("groupPreReservations", "idPreReservasAtividadesGrupo", id, 103);
        VirtualGymDetailsGroupClasses_ClassesSector d = openRoster();

        // The default tab shows the pre-reservation, so its removal comes first and is confirmed
        // through yes().
        row(d, "Inês Costa").findViewById(R.id.buttonRemove).performClick();
        yes();
        waitFor("the pre-reservation removed", () -> server.table("groupPreReservations").isEmpty());

        tab(d, "tag2");
        // Removing client 101 from tag2 deletes the reservation row itself from the server.
        row(d, "Carla Mendes").findViewById(R.id.buttonRemove).performClick();
        yes();
        waitFor("the reservation removed", () -> reservationOf(101) == null);
    }

    @Test
    public void aBlockedClientCannotPreBook() {
        long id = ClassesTest.bodyPumpToday();
        entry("groupPreReservations", "idPreReservasAtividadesGrupo", id, 103);
        VirtualGymDetailsGroupClasses_ClassesSector d = openRoster();

        row(d, "Inês Costa").findViewById(R.id.buttonBlock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 of the block dialog blocks the client until the date that ClassesTest.day(7)
        // gives.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("the block", () -> !server.table("preReservationBlocks").isEmpty());
        assertEquals(ClassesTest.day(7), server.table("preReservationBlocks").get(0).get("dataBloqueio"));

        // booking her again as a pre-reservation is refused with the server's reason
        server.table("groupPreReservations").clear();
        // With the pre-reservation gone, only the block can make the server refuse the new one,
        // and nothing may be stored.
        AddReservationActivity add = openBooking(d, R.id.itemAdd);
        chooseClient(add, 103);
        add.findViewById(R.id.buttonAddReservation).performClick();
        waitFor("the refusal", () -> dialogMessage() != null && dialogMessage().startsWith("O cliente está bloqueado"));
        assertTrue(server.table("groupPreReservations").isEmpty());
    }

    @Test
    public void aPreReservationIsConfirmedAndTheDialogCanBeSkippedNextTime() {
        long id = ClassesTest.bodyPumpToday();
        entry("groupPreReservations", "idPreReservasAtividadesGrupo", id, 103);
        entry("groupPreReservations", "idPreReservasAtividadesGrupo", id, 102);
        VirtualGymDetailsGroupClasses_ClassesSector d = openRoster();

        // The confirm dialog's checkbox is ticked before its background is tapped, which confirms
        // and turns the pre-reservation into a reservation.
        row(d, "Inês Costa").findViewById(R.id.buttonConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog c = ShadowDialog.getLatestDialog();
        ((CheckBox) c.findViewById(R.id.checkboxConfirm)).setChecked(true);
        c.findViewById(R.id.linearLayoutBackGround).performClick();
        waitFor("the reservation", () -> reservationOf(103) != null);

        // "don't ask again": the next confirmation goes straight to the server
        VirtualGymDetailsGroupClasses_ClassesSector again = follow(VirtualGymDetailsGroupClasses_ClassesSector.class);
        // A fresh roster is followed after the confirmation; with the box ticked, confirming
        // client 102 must reach the server without a new dialog.
        waitFor("the roster", () -> again.adapter != null);
        tab(again, "tag1");
        Dialog before = ShadowDialog.getLatestDialog();
        row(again, "João Pereira").findViewById(R.id.buttonConfirm).performClick();
        waitFor("the second reservation", () -> reservationOf(102) != null);
        // Either no dialog has appeared since, or the latest one is already closed.
        assertTrue(ShadowDialog.getLatestDialog() == before || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aClientIsBookedIntoTheClassAndAFullClassRefuses() {
        long id = ClassesTest.bodyPumpToday();
        VirtualGymDetailsGroupClasses_ClassesSector d = openRoster();
        tab(d, "tag2");
        // Books from tag2 through the number search; a direct booking is stored with modoReserva
        // 1, and the screen ends with ADD_RESERVATION_RELOAD.
        AddReservationActivity add = openBooking(d, R.id.itemAdd);
        chooseClient(add, 101);
        add.findViewById(R.id.buttonAddReservation).performClick();
        waitFor("the booking", () -> add.isFinishing());
        assertEquals(ConstantsNew.ADD_RESERVATION_RELOAD, shadowOf(add).getResultCode());
        assertEquals("1", String.valueOf(reservationOf(101).get("modoReserva")));
        // The result is handed to the roster directly, which makes it reload its list.
        d.onActivityResult(ConstantsNew.ADD_RESERVATION, ConstantsNew.ADD_RESERVATION_RELOAD, null);
        waitFor("the roster with Carla", () -> names(d).equals("[Carla Mendes]"));

        // a full class: its capacity is 20
        for (long s = 0; s < 19; s++) ClassesTest.reservation(id, ClassesTest.day(0), 101, 1, 0);
        AddReservationActivity more = openBooking(d, R.id.itemAdd);
        chooseClient(more, 102);
        more.findViewById(R.id.buttonAddReservation).performClick();
        waitFor("the refusal", () -> "A aula está lotada.".equals(dialogMessage()));
        assertNull(reservationOf(102));
    }

    @Test
    public void aGuestIsBookedAndAClientGoesOnTheWaitList() {
        VirtualGymDetailsGroupClasses_ClassesSector d = openRoster();
        tab(d, "tag2");
        // The guest screen takes a typed name instead of a client number.
        AddReservationActivity guest = openBooking(d, R.id.itemAddGuest);
        type(guest, R.id.editTextSocio, "Rita Alves");
        guest.findViewById(R.id.buttonAddReservation).performClick();
        waitFor("the guest's booking", guest::isFinishing);
        // Whatever result code the guest screen set is passed on, and the roster's reload then
        // lists the guest.
        d.onActivityResult(ConstantsNew.ADD_RESERVATION, shadowOf(guest).getResultCode(), null);
        waitFor("the guest on the roster", () -> names(d).equals("[Rita Alves]"));

        tab(d, "tag3");
        // Booking from tag3 puts the client on the wait list, which is signalled by
        // ADD_WAIT_LIST_RELOAD.
        AddReservationActivity wait = openBooking(d, R.id.itemAdd);
        chooseClient(wait, 102);
        wait.findViewById(R.id.buttonAddReservation).performClick();
        waitFor("the wait list entry", wait::isFinishing);
        assertEquals(ConstantsNew.ADD_WAIT_LIST_RELOAD, shadowOf(wait).getResultCode());
        assertEquals("102", String.valueOf(server.table("groupWaitingList").get(0).get("fk_numSocio")));
    }

    @Test
    public void theSelectedParticipantsAreNotified() {
        long id = ClassesTest.bodyPumpToday();
        ClassesTest.reservation(id, ClassesTest.day(0), 101, 1, 0);
        ClassesTest.reservation(id, ClassesTest.day(0), 102, 1, 0);
        VirtualGymDetailsGroupClasses_ClassesSector d = openRoster();
        tab(d, "tag2");
        // Tapping the card selects only client 101, although 102 is booked too, so the stored
        // recipients must be just [101].
        row(d, "Carla Mendes").findViewById(R.id.cardView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        d.findViewById(R.id.imageViewSendNotification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the app option opens the notification screen, and the recipients and their type
        // are left in shared preferences for the checks below.
        clickDialogText(d.getString(R.string.send_app));
        VirtualGymNotificationSendNew send = follow(VirtualGymNotificationSendNew.class);
        assertNotNull(send);
        assertEquals("CLIENT", prefs().getString("TypeOfRequest", ""));
        assertEquals("[101]", prefs().getString("arrayOfClientOrEmployee", ""));
    }

    // ---- helpers

    private static void entry(String table, String key, long classId, long numSocio) {
        Map<String, Object> r = new HashMap<>();
        // Ids start at 200 and grow with the table's size, so successive entries in one table get
        // 200, 201 and so on.
        r.put(key, 200L + server.table(table).size());
        r.put("fk_idFuncionariosAtividadesGrupo", classId);
        r.put("dataAtividade", ClassesTest.day(0));
        r.put("fk_numSocio", numSocio);
        // Registered at 07:00 on the same day as the activity.
        r.put("data_registo", ClassesTest.day(0) + " 07:00:00");
        r.put("fk_numFuncionarioAtribuidor", 2L);
        r.put("observacoes", "");
        server.table(table).add(r);
    }

    /**
     * Only today's reservation counts; the number and date are compared as strings, and null means
     * the client has none.
     */
    private static Map<String, Object> reservationOf(long numSocio) {
        for (Map<String, Object> r : server.table("groupReservations"))
            if (String.valueOf(numSocio).equals(String.valueOf(r.get("fk_numSocio"))) && ClassesTest.day(0).equals(r.get("dataAtividade"))) return r;
        return null;
    }

    /** From the day's list, the roster of today's Body Pump. */
    private static VirtualGymDetailsGroupClasses_ClassesSector openRoster() {
        VirtualGymListClassesActivity list = ClassesTest.openClasses(login("ana", "ana123"));
        ClassesTest.row(list, "Body Pump").performClick();
        VirtualGymDetailsGroupClasses_ClassesSector d = follow(VirtualGymDetailsGroupClasses_ClassesSector.class);
        waitFor("the roster", () -> d.adapter != null);
        return d;
    }

    /** Taps the tab with that tag. */
    private static void tab(VirtualGymDetailsGroupClasses_ClassesSector d, String tag) {
        RecyclerView tabs = d.findViewById(R.id.listViewFilterCategories);
        // measure(0, 0) asks for an unspecified size, and the layout of 2000 by 200 pixels then
        // lets the tabs get view holders.
        tabs.measure(0, 0);
        tabs.layout(0, 0, 2000, 200);
        // A tag's index in tabsTags is its adapter position, so an unknown tag gives -1 and no
        // view holder.
        tabs.findViewHolderForAdapterPosition(d.tabsTags.indexOf(tag)).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String names(VirtualGymDetailsGroupClasses_ClassesSector d) {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem i : d.adapter.getItems()) l.add(i.nome);
        return l.toString();
    }

    private static View row(VirtualGymDetailsGroupClasses_ClassesSector d, String name) {
        ListView lv = d.findViewById(R.id.listReserves);
        // Builds the row fresh with getView for the first item whose name matches.
        for (int i = 0; i < d.adapter.getCount(); i++)
            if (d.adapter.getItems().get(i).nome.equals(name)) return d.adapter.getView(i, null, lv);
        // The failure lists the names present, which shows which tab was open.
        throw new AssertionError("no row " + name + " in " + names(d));
    }

    private static void yes() {
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the latest alert with its positive button, idling the looper before so the
        // dialog is shown and after so the click's work runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The add menu item of the roster, then the booking screen it opens. */
    private static AddReservationActivity openBooking(VirtualGymDetailsGroupClasses_ClassesSector d, int item) {
        shadowOf(d).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return follow(AddReservationActivity.class);
    }

    /** Types the client's number and presses enter, as the number search does. */
    private static void chooseClient(AddReservationActivity add, long numSocio) {
        EditText e = add.findViewById(R.id.editTextNumSocio);
        e.requestFocus();
        e.setText(String.valueOf(numSocio));
        // Only the key release of Enter is dispatched, after the text is set, to start the number
        // lookup.
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
