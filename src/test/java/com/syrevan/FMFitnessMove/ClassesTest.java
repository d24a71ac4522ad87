/*
 * Exercises the group-classes list of the reservations section, and the attendance chart it opens,
 * under Robolectric against the test server inherited from AppTestBase. Each test seeds bookings
 * into the server's "groupReservations" table with reservation(), logs in, reaches the day's list
 * through openClasses(), and picks a row by class name with row() to assert on the views the
 * adapter draws. All dates are built relative to the current day with day() and shortDay(), so
 * seeded rows and expected labels agree whatever day the tests run.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ClassesTest extends AppTestBase {

    /** The image loader's content provider, which the system creates when the app starts. */
    @Before
    public void startPicasso() {
        // Set up before each test so the image loader is initialised before any list row loads a
        // picture.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void theDaysClassesShowTheirLevelAndOccupancyAndTheNextDayIsOneTapAway() {
        // One booking by member 101 for today's Body Pump, in mode 1 and not confirmed present, is
        // what the occupancy check below counts.
        reservation(bodyPumpToday(), day(0), 101, 1, 0);
        VirtualGymListClassesActivity list = openClasses(login("ana", "ana123"));

        View row = row(list, "Body Pump");
        assertEquals("Estúdio 1", ((TextView) row.findViewById(R.id.itemTextViewStudio)).getText().toString());
        assertEquals("18:00", ((TextView) row.findViewById(R.id.itemTextViewData)).getText().toString());
        assertEquals("18:45", ((TextView) row.findViewById(R.id.itemTextViewData2)).getText().toString());
        assertEquals("Rui Sousa", ((TextView) row.findViewById(R.id.itemProfessor)).getText().toString());
        // Occupancy is booked places over the class's places: the single seeded booking gives 1
        // today, and the next day, with none, gives 0.
        assertEquals("1/20", ((TextView) row.findViewById(R.id.itemTextViewSequence)).getText().toString());
        assertEquals(R.drawable.level_3, shadowOf(((ImageView) row.findViewById(R.id.itemImageViewExercise)).getDrawable()).getCreatedFromResId());

        // The date label is kept so the test can check that it changes after moving to the next
        // day.
        String label = ((TextView) list.getView().findViewById(R.id.textViewData)).getText().toString();
        list.getView().findViewById(R.id.nextButton).performClick();
        // The list reloads asynchronously, so the test waits until its first item belongs to
        // day(1) before reading rows.
        waitFor("the next day", () -> list.adapter.items.size() > 0 && list.adapter.items.get(0).dia.equals(day(1)));
        assertTrue(!label.equals(((TextView) list.getView().findViewById(R.id.textViewData)).getText().toString()));
        assertEquals("0/20", ((TextView) row(list, "Body Pump").findViewById(R.id.itemTextViewSequence)).getText().toString());
    }

    @Test
    public void theGymChooserOfTheFilterShowsTheClassesOfTheOtherGym() {
        VirtualGymListClassesActivity list = openClasses(login("ana", "ana123"));
        list.getView().findViewById(R.id.imageViewFilterList).performClick();
        // Tapping the filter posts the dialog's display to the main looper; idling it makes the
        // dialog reachable through ShadowDialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView gyms = d.findViewById(R.id.listViewFilters);
        // Position 1 of the chooser is the second gym; getView with no recycled view builds its
        // row so its checkbox can be ticked directly.
        View norte = gyms.getAdapter().getView(1, null, gyms);
        ((CheckBox) norte.findViewById(R.id.checkboxFilter)).setChecked(true);
        d.findViewById(R.id.textViewConfirm).performClick();
        waitFor("the classes of Ginásio Norte", () -> list.adapter.items.size() > 0 && list.adapter.items.get(0).nomeAtividade.equals("Zumba"));
        // The chosen gym's name and id are written to shared preferences, which the test reads
        // back.
        assertEquals("Ginásio Norte", prefs().getString("ginasioActual", ""));
        assertEquals(2, prefs().getInt("lastOpenReservesGym", 0));
    }

    @Test
    public void anInstructorCannotEditOrCloneTheClasses() {
        // Logged in as an instructor, the same Body Pump row is drawn without its edit and clone
        // icons.
        VirtualGymListClassesActivity list = openClasses(login("rui", "rui123"));
        View row = row(list, "Body Pump");
        assertEquals(View.GONE, row.findViewById(R.id.imageViewEditClass).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.imageViewCloneClass).getVisibility());
    }

    @Test
    public void theAttendanceHistoryChartIsThePageOfTheStoredAttendance() throws Exception {
        long id = bodyPumpToday();
        // Fourteen days ago two members booked and one was marked present; seven days ago one
        // booked and was present, giving the chart rows 2/1 and 1/1 checked at the end.
        reservation(id, day(-14), 101, 1, 1);
        reservation(id, day(-14), 102, 1, 0);
        reservation(id, day(-7), 103, 1, 1);
        VirtualGymListClassesActivity list = openClasses(login("ana", "ana123"));
        // The row's favourites icon opens the attendance chart screen, which follow() then picks
        // up.
        row(list, "Body Pump").findViewById(R.id.itemImageViewFavoritos).performClick();
        VirtualGymChartsEvolutionGroupClassesActivity chart = follow(VirtualGymChartsEvolutionGroupClassesActivity.class);
        WebView web = chart.findViewById(R.id.chartview);
        waitFor("the chart", () -> shadowOf(web).getLastLoadedUrl() != null);
        // The start and end labels take the earliest and latest booking dates, in the dd-MM-yyyy
        // form of shortDay.
        assertEquals(chart.getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_3, shortDay(-14)), ((TextView) chart.findViewById(R.id.bt_dataInicio)).getText().toString());
        assertEquals(chart.getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_2, shortDay(-7)), ((TextView) chart.findViewById(R.id.bt_dataFim)).getText().toString());

        // The shadow WebView does not render, so the page it was told to load is fetched directly
        // with the same extra headers the WebView was given.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        for (Map.Entry<String, String> h : shadowOf(web).getLastAdditionalHttpHeaders().entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        String page;
        try (InputStream in = c.getInputStream()) { page = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        // Each table row holds the date, the number of bookings and the number confirmed present,
        // matching the seeds above.
        assertTrue(page, page.contains("<td>" + shortDay(-14) + "</td><td>2</td><td>1</td>"));
        assertTrue(page, page.contains("<td>" + shortDay(-7) + "</td><td>1</td><td>1</td>"));
    }

    @Test
    public void aClassWithNoHistoryHidesTheDatesAndSaysSo() {
        VirtualGymListClassesActivity list = openClasses(login("ana", "ana123"));
        row(list, "Body Pump").findViewById(R.id.itemImageViewFavoritos).performClick();
        VirtualGymChartsEvolutionGroupClassesActivity chart = follow(VirtualGymChartsEvolutionGroupClassesActivity.class);
        // With no bookings seeded, the chart hides its end-date label; waiting on that visibility
        // marks the history reply as handled.
        waitFor("the history", () -> chart.findViewById(R.id.bt_dataFim).getVisibility() == View.INVISIBLE);
        assertEquals(chart.getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingAnEndDateBeforeTheHistoryArrivesSaysThereIsNoHistory() {
        long id = bodyPumpToday();
        reservation(id, day(-7), 101, 1, 1);
        VirtualGymListClassesActivity list = openClasses(login("ana", "ana123"));
        VirtualGymChartsEvolutionGroupClassesActivity chart;
        // the server answers nothing while the test holds it: the history has not arrived yet
        synchronized (server) {
            row(list, "Body Pump").findViewById(R.id.itemImageViewFavoritos).performClick();
            chart = follow(VirtualGymChartsEvolutionGroupClassesActivity.class);
            // Tapping the end date while the history request is still held shows the no-history
            // toast at once instead of waiting for data.
            chart.findViewById(R.id.bt_dataFim).performClick();
            assertEquals(chart.getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_1), ShadowToast.getTextOfLatestToast());
        }
        WebView web = chart.findViewById(R.id.chartview);
        // Once the lock is released the held request completes and the chart loads, so the test
        // ends only after the screen has settled.
        waitFor("the chart", () -> shadowOf(web).getLastLoadedUrl() != null);
    }

    // ---- helpers

    static String day(int plus) {
        // Today plus the given days (negative for the past) in the default time zone, as
        // yyyy-MM-dd, the form the seeded bookings use.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, plus);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    static String shortDay(int plus) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, plus);
        // The same date as dd-MM-yyyy, the form the chart shows in its labels and table.
        return new SimpleDateFormat("dd-MM-yyyy").format(c.getTime());
    }

    /** The seeded Body Pump of Ginásio Centro that falls on today's weekday (ids 1..7 = Monday..Sunday). */
    static long bodyPumpToday() {
        // Calendar numbers Sunday 1 to Saturday 7; adding 5 and taking the remainder by 7 maps
        // Monday (2) to 0, so Monday gives id 1 and Sunday gives (1+5)%7+1 = 7.
        return 1 + (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    static void reservation(long classId, String day, long numSocio, int modo, int present) {
        Map<String, Object> r = new HashMap<>();
        // Ids are 100 plus the rows already in the table, so each added booking takes the next
        // one; an empty table starts at 100.
        r.put("idReservasAtividadesGrupo", 100L + server.table("groupReservations").size());
        r.put("fk_idFuncionariosAtividadesGrupo", classId);
        r.put("dataAtividade", day);
        r.put("fk_numSocio", numSocio);
        r.put("modoReserva", (long) modo);
        r.put("confirmadPorProf", (long) present);
        // The registration timestamp reuses the class day at a fixed morning hour.
        r.put("data_registo", day + " 08:00:00");
        r.put("fk_numFuncionarioAtribuidor", 2L);
        r.put("observacoes", "");
        server.table("groupReservations").add(r);
    }

    /** The reservations section from the drawer, on its group-classes tab, with the day's list loaded. */
    static VirtualGymListClassesActivity openClasses(MainActivity main) {
        main.onNavigationDrawerItemSelected(MainActivity.SECTION_RESERVES);
        // A one-element array lets the wait's lambda hand the found fragment out, since a lambda
        // can only read effectively final locals.
        final VirtualGymListClassesActivity[] l = new VirtualGymListClassesActivity[1];
        waitFor("the day's classes", () -> {
            Fragment f = main.getCurrentFragment();
            // The drawer swaps fragments asynchronously, so the condition keeps failing until the
            // reservations fragment is current.
            if (!(f instanceof VirtualGymOnlineReservActivity)) return false;
            // The group-classes tab is the child fragment tagged "0"; the wait also needs its
            // adapter to hold at least one class, so an empty day never satisfies it.
            l[0] = (VirtualGymListClassesActivity) f.getChildFragmentManager().findFragmentByTag("0");
            return l[0] != null && l[0].adapter != null && l[0].adapter.items.size() > 0;
        });
        return l[0];
    }

    /** The row of the list for that class, as the list draws it. */
    static View row(VirtualGymListClassesActivity list, String name) {
        // The ListView is passed as parent so rows are inflated with the list's layout parameters.
        ListView lv = list.getView().findViewById(R.id.listHistory);
        // Items are scanned in order; the first class whose name matches exactly is drawn fresh,
        // with no recycled view.
        for (int i = 0; i < list.adapter.getCount(); i++)
            if (list.adapter.items.get(i).nomeAtividade.equals(name)) return list.adapter.getView(i, null, lv);
        // assertNotNull on a literal null always fails, so an unknown name ends the test with this
        // message and the return below is never reached.
        assertNotNull("no class " + name, null);
        return null;
    }
}
