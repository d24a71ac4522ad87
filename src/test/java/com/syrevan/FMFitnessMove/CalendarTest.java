/*
 * Robolectric tests of MainActivity's schedule section against the stub server. Each test logs in,
 * opens the section and waits until the WeekView places the expected events. It reads that
 * placement through reflection on WeekView's private computeEventRects, taps events with synthetic
 * touches at their rectangles, and checks the dialogs, started screens and server tables and calls
 * that follow. confirm, chooseItem and setTime act on the dialog shown last, so each must run
 * right after the step that opens its dialog.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;

import com.syrevan.FMFitnessMove.library.ConstantsNew;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends AppTestBase {

    /**
     * Runs after the superclass's reset, so the trimming always applies to freshly reset tables.
     */
    @Before
    public void calendarSeed() { calendarSeedOnly(); }

    /** The calendar's seed only: the tasks area's seed tasks (ids below 900) and schedules (ids from 500) go. */
    static void calendarSeedOnly() {
        // String.valueOf then parseLong accepts an id stored either as a number or as text; a
        // non-numeric id throws and fails the test. For example, task 12 is removed and task 901
        // stays.
        server.table("tasks").removeIf(t -> Long.parseLong(String.valueOf(t.get("idTarefas"))) < 900);
        // A schedule with id 1 stays and one with id 500 is removed; the rows that sched adds
        // later use ids 89 to 91.
        server.table("schedules").removeIf(h -> Long.parseLong(String.valueOf(h.get("id"))) >= 500);
    }


    /**
     * At least six placed rectangles are required before the names are checked. contains matches
     * substrings, so "Manhã PT" also matches "Rui - Manhã PT".
     */
    @Test
    public void scheduleSectionDrawsTheWeeksEvents() {
        MainActivity main = login("ana", "ana123");
        WeekView week = openCalendar(main);
        // This waits until at least six rectangles are placed; names counts rectangles, so one
        // event drawn twice counts twice.
        waitFor("the week's events", () -> names(week).size() >= 6);
        List<String> names = names(week);
        assertTrue(names.toString(), contains(names, "Carla Mendes"));
        assertTrue(names.toString(), contains(names, "Manhã PT"));
        assertTrue(names.toString(), contains(names, "Reunião de equipa"));
        assertTrue(names.toString(), contains(names, "Gabinete 1 ocupado"));
        assertTrue(names.toString(), contains(names, "Ana - Sala"));
    }

    @Test
    public void menuSwitchesToTheWeekViewAndTheDatePickerMovesToADate() {
        // day(2) is the third day counting today, so the default view shows it. day(4) is only
        // expected after the week view is chosen, and day(21) only after the date picker moves
        // there.
        server.table("schedules").add(sched(89, 1, 4, day(2) + " 08:00:00", day(2) + " 09:00:00", "Terceiro dia"));
        server.table("schedules").add(sched(90, 1, 4, day(4) + " 08:00:00", day(4) + " 09:00:00", "Quarto dia"));
        server.table("schedules").add(sched(91, 2, 4, day(21) + " 08:00:00", day(21) + " 09:00:00", "Daqui a três semanas"));
        MainActivity main = login("ana", "ana123");
        WeekView week = openCalendar(main);
        waitFor("the three days' events", () -> contains(names(week), "Terceiro dia"));
        assertFalse(contains(names(week), "Quarto dia"));

        shadowOf(main).clickMenuItem(R.id.action_week_view);
        waitFor("the seventh day's events", () -> contains(names(week), "Quarto dia"));

        shadowOf(main).clickMenuItem(R.id.action_day_view);
        // Both conditions are needed: the single day shown must be today, with today's task and
        // without the day(2) schedule.
        waitFor("one day", () -> contains(names(week), "Carla Mendes") && !contains(names(week), "Terceiro dia"));
        assertTrue(contains(names(week), "Carla Mendes"));

        // The go-to item opens a dialog holding R.id.date_picker. The picker is set 21 days ahead,
        // the same offset used for schedule 91.
        shadowOf(main).clickMenuItem(R.id.action_GoTo);
        Dialog picker = ShadowDialog.getLatestDialog();
        java.util.Calendar to = java.util.Calendar.getInstance();
        to.add(java.util.Calendar.DATE, 21);
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(to.get(java.util.Calendar.YEAR), to.get(java.util.Calendar.MONTH), to.get(java.util.Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.date_time_set).performClick();
        // After date_time_set confirms the choice, the calendar must show the schedule 21 days
        // ahead and no longer show today's "Carla Mendes".
        waitFor("the chosen date's events", () -> contains(names(week), "Daqui a três semanas"));
        assertFalse(contains(names(week), "Carla Mendes"));
    }

    /**
     * The pinned filter "Só o Rui" keeps only the events it selects and renames the action bar.
     * The search box then narrows the loaded events further.
     */
    @Test
    public void pinnedFilterAndSearchChooseTheEventsShown() {
        MainActivity main = login("ana", "ana123");
        WeekView week = openCalendar(main);
        waitFor("the week's events", () -> contains(names(week), "João Pereira"));
        choosePinnedOnlyRui(main, week);
        assertTrue(names(week).toString(), contains(names(week), "Carla Mendes"));
        assertTrue(contains(names(week), "Rui - Manhã PT"));
        assertFalse(contains(names(week), "Ana - Sala"));
        assertEquals("Só o Rui", main.getSupportActionBar().getTitle().toString());

        ((EditText) main.findViewById(R.id.inputSearch)).setText("carla");
        // The test waits for no server call here. It only idles the main looper, so it expects the
        // search to work on the events already loaded; typing "carla" must leave the single "Carla
        // Mendes" event.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(names(week).toString(), 1, names(week).size());
        assertTrue(contains(names(week), "Carla Mendes"));
    }

    /**
     * Picks the pinned row whose textViewSecondPinned reads "Só o Rui". It first waits for exactly
     * two pinned rows, so a seed with another count times out.
     */
    private static void choosePinnedOnlyRui(MainActivity main, WeekView week) {
        LinearLayout pinned = main.findViewById(R.id.linearLayoutPinned);
        waitFor("the pinned filters", () -> pinned.getChildCount() == 2);
        TextView onlyRui = null;
        for (int i = 0; i < pinned.getChildCount(); i++) {
            TextView t = pinned.getChildAt(i).findViewById(R.id.textViewSecondPinned);
            if (t.getText().toString().equals("Só o Rui")) onlyRui = t;
        }
        assertNotNull(onlyRui);
        onlyRui.performClick();
        // Requiring João Pereira's event to be gone proves that the filtered data replaced the
        // earlier, unfiltered week.
        waitFor("the filtered events", () -> contains(names(week), "Carla Mendes") && !contains(names(week), "João Pereira"));
    }

    /**
     * With a pinned filter in use, the filter icon lists the saved filters. Marking "Avaliações"
     * as predefined moves it to the top of linearLayoutMostUsedFilters and sends
     * updatePreDefinedFilterByArea to the server.
     */
    @Test
    public void withASavedFilterInUseTheFilterIconListsTheFiltersAndOneIsMadePredefined() {
        MainActivity main = login("ana", "ana123");
        WeekView week = openCalendar(main);
        waitEvents(week, "João Pereira");
        choosePinnedOnlyRui(main, week);
        main.findViewById(R.id.imageViewFilterList).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog filters = ShadowDialog.getLatestDialog();
        View evaluations = withText(filters.getWindow().getDecorView(), "Avaliações");
        assertNotNull(evaluations);
        ((View) evaluations.getParent()).findViewById(R.id.imageViewPredefined).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout top = filters.findViewById(R.id.linearLayoutMostUsedFilters);
        assertNotNull(withText(top.getChildAt(0), "Avaliações"));
        // server.calls() holds entries as "file#method", the same form every wait in this class
        // uses.
        waitFor("the predefined filter saved", () -> server.calls().contains("apiDynamicFilters.php#updatePreDefinedFilterByArea"));
    }

    /**
     * Chooses the employee filter type, turns filtering on for it, unchecks the option "Ana - 1"
     * and confirms. The week must then drop Ana's events and keep Rui's.
     */
    @Test
    public void advancedFilterByEmployeeChoosesTheEventsShown() {
        MainActivity main = login("ana", "ana123");
        WeekView week = openCalendar(main);
        waitEvents(week, "Ana - Sala");
        main.findViewById(R.id.imageViewFilterList).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog filters = ShadowDialog.getLatestDialog();
        android.support.v7.widget.RecyclerView types = filters.findViewById(R.id.listViewFilterTypes);
        // There is no break, so every row showing "Funcionários" is clicked; rows without
        // textViewDesc are skipped.
        for (int i = 0; i < types.getChildCount(); i++) {
            TextView t = types.getChildAt(i).findViewById(R.id.textViewDesc);
            if (t != null && t.getText().toString().equals("Funcionários")) types.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        filters.findViewById(R.id.relativeLayoutNFiltrado).performClick(); // employees now filter
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = filters.findViewById(R.id.listViewFilters);
        int ana = -1;
        List<String> descs = new ArrayList<>();
        // The adapter is checked on each pass. With no adapter, descs stays empty and the
        // assertion below fails, printing the empty list.
        for (int i = 0; options.getAdapter() != null && i < options.getAdapter().getCount(); i++) {
            descs.add(((com.syrevan.FMFitnessMove.library.Filtro) options.getAdapter().getItem(i)).desc);
            if (descs.get(i).equals("Ana - 1")) ana = i;
        }
        assertTrue(descs.toString(), ana >= 0);
        ((android.widget.CheckBox) options.getAdapter().getView(ana, null, options).findViewById(R.id.checkboxFilter)).setChecked(false);
        filters.findViewById(R.id.textViewConfirm).performClick();
        waitFor("the filtered week", () -> contains(names(week), "Carla Mendes") && !contains(names(week), "Ana - Sala"));
        assertFalse(contains(names(week), "João Pereira")); // Ana's task
        assertTrue(contains(names(week), "Rui - Manhã PT"));
    }

    /** A long press on an empty slot, an availability, its type "Disponibilidade PT": the new entry's screen. */
    private static VirtualGymCreateEventActivity newAvailability(WeekView week) {
        // Waiting for an event first makes sure the week has loaded before the press, so the press
        // lands on a laid-out view.
        waitEvents(week, "Carla Mendes");
        longPressEmpty(week);
        chooseItem(0); // availability
        VirtualGymCreateEventActivity create = follow(VirtualGymCreateEventActivity.class);
        // A call is recorded when the server receives it. The extra idle lets an answer that has
        // already arrived be handled before the type list is opened.
        waitFor("the gym's employees", () -> server.calls().contains("apiUsers.php#getAllEmployeesOfGym"));
        shadowOf(Looper.getMainLooper()).idle();
        click(create, R.id.buttonChooseDisp);
        chooseItem(0); // Disponibilidade PT
        return create;
    }

    /**
     * A new availability shows "----" until an end time is set. Saving without one must show
     * message _7 and keep the form open.
     */
    @Test
    public void aNewScheduleEntryWithNoEndTimeAsksForTheUnsetFields() {
        MainActivity main = login("ana", "ana123");
        VirtualGymCreateEventActivity create = newAvailability(openCalendar(main));
        assertEquals("----", text(create, R.id.textViewHora2));
        click(create, R.id.buttonSave);
        assertEquals(create.getString(R.string.VirtualGymCreateEventActivity_7), dialogMessage());
        assertFalse(create.isFinishing());
    }

    /**
     * Sets the new availability to 07:00 to 08:30 with title "Cedo". The form must finish with
     * result 101 and the server's last schedules row must hold the new entry.
     */
    @Test
    public void longPressOnAnEmptySlotAddsAnAvailabilityThatTheCalendarShows() {
        MainActivity main = login("ana", "ana123");
        WeekView week = openCalendar(main);
        VirtualGymCreateEventActivity create = newAvailability(week);
        Intent started = create.getIntent();
        click(create, R.id.imageViewAddHour1);
        setTime(7, 0);
        click(create, R.id.imageViewAddHour2);
        setTime(8, 30);
        type(create, R.id.editTextTitle, "Cedo");
        click(create, R.id.buttonSave);
        waitFor("the saved schedule", () -> create.isFinishing());
        assertEquals(101, shadowOf(create).getResultCode());
        // The test expects the server to append new schedules at the end of the table.
        Map<String, Object> saved = server.table("schedules").get(server.table("schedules").size() - 1);
        assertEquals("Cedo", saved.get("titulo"));
        assertTrue(String.valueOf(saved.get("start")).endsWith(" 07:00:00"));

        // Robolectric does not hand a finished activity's result back to its caller by itself, so
        // the test delivers it with the intent that started the form. The calendar then shows the
        // entry prefixed with the employee's name.
        shadowOf(main).receiveResult(started, 101, shadowOf(create).getResultIntent());
        waitFor("the new availability on the calendar", () -> contains(names(week), "Ana - Cedo"));
    }

    @Test
    public void longPressOffersATaskAtThatTime() {
        MainActivity main = login("ana", "ana123");
        WeekView week = openCalendar(main);
        waitEvents(week, "Carla Mendes");
        java.util.Calendar at = longPressEmpty(week);
        chooseItem(1); // task
        // Only the intent is checked; the editor activity is never created.
        Intent next = nextStarted();
        assertEquals(VirtualGymTaskEditorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(at.getTime()), next.getStringExtra("date"));
        // The default true makes a missing "edit" extra fail the assertion.
        assertFalse(next.getBooleanExtra("edit", true));
    }

    /**
     * Tapping Rui's availability opens a dialog typed "Disponibilidade PT". Deleting it must
     * remove schedule 1 on the server and then from the calendar.
     */
    @Test
    public void availabilityDialogDeletesIt() {
        MainActivity main = login("ana", "ana123");
        WeekView week = openCalendar(main);
        waitEvents(week, "Rui - Manhã PT");
        tapEvent(week, "Rui - Manhã PT");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Disponibilidade PT", ((TextView) info.findViewById(R.id.textViewDialog)).getText().toString());
        info.findViewById(R.id.buttonDeleteAG).performClick();
        // The ids are compared as text, so a stored 1 matches whether it is a number or a string.
        waitFor("the removal", () -> server.table("schedules").stream().noneMatch(r -> "1".equals(String.valueOf(r.get("id")))));
        waitFor("the calendar without it", () -> contains(names(week), "Carla Mendes") && !contains(names(week), "Manhã PT"));
    }

    /**
     * The availability's suggestions button opens the PT reservation list. Its intent must carry
     * the employee as the string "2" and the duration as the int 180, and both suggestion calls
     * must then reach the server.
     */
    @Test
    public void availabilityDialogOpensItsPtSuggestions() {
        MainActivity main = login("ana", "ana123");
        WeekView week = openCalendar(main);
        waitEvents(week, "Rui - Manhã PT");
        tapEvent(week, "Rui - Manhã PT");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, info.findViewById(R.id.buttonViewSugestions).getVisibility());
        info.findViewById(R.id.buttonViewSugestions).performClick();
        VirtualGymPTListOfReservationsActivity list = follow(VirtualGymPTListOfReservationsActivity.class);
        assertEquals("2", list.getIntent().getStringExtra("numFuncionarioToOverride"));
        // getIntExtra's default of 0 makes a missing or differently typed extra fail this check.
        assertEquals(180, list.getIntent().getIntExtra("duracao", 0));
        waitFor("the availability's suggestions", () -> server.calls().contains("apiTaskSugestions.php#getCalendarAvailabilityConfigurationsForEmployees"));
        waitFor("the task type's suggestions", () -> server.calls().contains("apiTaskSugestions.php#getEmployeeAvailabilityForTaskForEmployee"));
    }

    /**
     * On task 901, archiving and then cancelling are each confirmed and checked on the server
     * (cancelled is status 3). Task 902 is then reopened, which is checked as status 1.
     */
    @Test
    public void taskDialogArchivesAndCancelsAndReopens() {
        MainActivity main = login("ana", "ana123");
        WeekView week = openCalendar(main);
        waitEvents(week, "Carla Mendes");
        tapEvent(week, "Carla Mendes");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Sessão de PT", ((TextView) info.findViewById(R.id.textViewDialog)).getText().toString());
        // The finish button stays hidden because the user is ana and the task is Rui's.
        assertEquals(View.GONE, info.findViewById(R.id.buttonFinalizar).getVisibility()); // Rui's task
        info.findViewById(R.id.imageViewArchive).performClick();
        confirm();
        waitFor("archived", () -> "1".equals(String.valueOf(task(901).get("archived"))));
        // The archived task must still be on the calendar before it is tapped again.
        waitEvents(week, "Carla Mendes");

        tapEvent(week, "Carla Mendes");
        info = ShadowDialog.getLatestDialog();
        info.findViewById(R.id.buttonCancelar).performClick();
        confirm();
        waitFor("cancelled", () -> "3".equals(String.valueOf(task(901).get("fk_idStatusGlobalTarefas"))));
        waitEvents(week, "João Pereira"); // the week is read again

        tapEvent(week, "João Pereira");
        info = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, info.findViewById(R.id.textViewReOpen).getVisibility());
        info.findViewById(R.id.textViewReOpen).performClick();
        confirm();
        waitFor("reopened", () -> "1".equals(String.valueOf(task(902).get("fk_idStatusGlobalTarefas"))));
    }

    /**
     * The history icon opens GenericWebView. Robolectric's WebView only records the URL it was
     * asked to load, so the page is fetched over HTTP to check its text.
     */
    @Test
    public void taskDialogOpensTheTasksLogPage() throws Exception {
        MainActivity main = login("ana", "ana123");
        WeekView week = openCalendar(main);
        waitEvents(week, "Carla Mendes");
        tapEvent(week, "Carla Mendes");
        ShadowDialog.getLatestDialog().findViewById(R.id.imageViewClientHistory).performClick();
        WebView web = follow(GenericWebView.class).findViewById(R.id.webView);
        waitFor("the log page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String page = get(shadowOf(web).getLastLoadedUrl());
        assertTrue(page, page.contains("Histórico da tarefa 901"));
    }

    /**
     * The test logs in as rui so that the finish button is shown for Rui's task 901. The web form
     * is exercised over HTTP, and the page's console message is passed to the app by hand.
     */
    @Test
    public void taskDialogClosesTheTaskThroughTheWebForm() throws Exception {
        MainActivity main = login("rui", "rui123");
        WeekView week = openCalendar(main);
        waitEvents(week, "Carla Mendes");
        tapEvent(week, "Carla Mendes");
        Dialog info = ShadowDialog.getLatestDialog();
        info.findViewById(R.id.buttonFinalizar).performClick();
        VirtualGymWebCloseTask close = follow(VirtualGymWebCloseTask.class);
        Intent started = close.getIntent();
        WebView web = close.findViewById(R.id.webView);
        waitFor("the form", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The form URL carries the task, the employee and the session token, with the token at the
        // end.
        assertTrue(url, url.contains("closeTaskForm/index.html?&idTarefa=901&numFuncionario=2&typeOS=8&token="));
        String form = get(url);
        assertTrue(form, form.contains("action=\"close?idTarefa=901&amp;"));
        // the form is sent as the page would send it, and the page tells the app through the console
        String answer = get(server.baseUrl() + "closeTaskForm/close?idTarefa=901&observacoes=Feito&token=" + url.substring(url.indexOf("token=") + 6));
        // The index + 13 skips "console.log('" (13 characters) and stops at the first "')". For
        // example, console.log('X') yields X.
        String said = answer.substring(answer.indexOf("console.log('") + 13, answer.indexOf("')"));
        assertTrue(said, said.startsWith("1##"));
        assertEquals("2", String.valueOf(task(901).get("fk_idStatusGlobalTarefas")));
        // Robolectric runs no page script, so the test calls the activity's WebChromeClient with
        // the message the page would log. The confirm that follows answers the dialog the app
        // shows for it.
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(said, "", 1, ConsoleMessage.MessageLevel.LOG));
        confirm();
        assertTrue(close.isFinishing());
        assertEquals(ConstantsNew.WEB_CLOSE_TASK_RESPONSE_UPDATE, shadowOf(close).getResultCode());
        shadowOf(main).receiveResult(started, ConstantsNew.WEB_CLOSE_TASK_RESPONSE_UPDATE, shadowOf(close).getResultIntent());
        // This counts every getCalendarAndSchedules call made during the test; reaching four is
        // taken as proof that a reload followed the delivered result.
        waitFor("the reload", () -> server.calls().stream().filter(c -> c.endsWith("getCalendarAndSchedules")).count() >= 4);
    }

    /**
     * The event "19:00 - 20:00 - Inês Costa" is a forecast occurrence of repeating task 903.
     * Finishing it must pass the task, the repeat flag and today's date as text.
     */
    @Test
    public void forecastOfARepeatingTaskIsClosedForItsDate() {
        MainActivity main = login("ana", "ana123");
        WeekView week = openCalendar(main);
        waitEvents(week, "19:00 - 20:00 - Inês Costa");
        tapEvent(week, "19:00 - 20:00 - Inês Costa");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Sessão de PT", ((TextView) info.findViewById(R.id.textViewDialog)).getText().toString());
        info.findViewById(R.id.buttonFinalizar).performClick();
        Intent close = nextStarted();
        assertEquals(VirtualGymWebCloseTask.class.getName(), close.getComponent().getClassName());
        assertEquals("903", close.getStringExtra("idTarefa"));
        assertEquals("1", close.getStringExtra("repeticao"));
        assertEquals(day(0), close.getStringExtra("dataTarefaRepeticao"));
    }

    /**
     * The client options icon must open a new dialog, not just leave the task dialog on top. The
     * notification icon is then checked only for a showing dialog.
     */
    @Test
    public void taskDialogOpensTheClientMenuAndTheContacts() {
        MainActivity main = login("ana", "ana123");
        WeekView week = openCalendar(main);
        waitEvents(week, "Carla Mendes");
        tapEvent(week, "Carla Mendes");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Mensal nº: 101", ((TextView) info.findViewById(R.id.textViewNumSocio)).getText().toString());
        info.findViewById(R.id.imageViewClientOptions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog().isShowing());
        info.findViewById(R.id.imageViewSendNotification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Editing the block "Reunião de equipa" to "Formação" must update the first restrictions row
     * and keep its employee list. Deleting it must then empty the table and remove it from the
     * calendar.
     */
    @Test
    public void blockIsEditedAndDeletedFromItsDialog() {
        MainActivity main = login("ana", "ana123");
        WeekView week = openCalendar(main);
        waitFor("the week's events", () -> contains(names(week), "Reunião de equipa"));
        tapEvent(week, "Reunião de equipa");
        Dialog info = ShadowDialog.getLatestDialog();
        info.findViewById(R.id.buttonEditarAG).performClick();
        VirtualGymCreateEventActivity edit = follow(VirtualGymCreateEventActivity.class);
        Intent started = edit.getIntent();
        assertEquals("Reunião de equipa", text(edit, R.id.editTextTitle));
        type(edit, R.id.editTextTitle, "Formação");
        click(edit, R.id.buttonSave);
        waitFor("the saved block", () -> edit.isFinishing());
        Map<String, Object> block = server.table("restrictions").get(0);
        assertEquals("Formação", block.get("titulo"));
        // String.valueOf of a list of 1 and 2 gives "[1, 2]", whatever list type the server
        // stores.
        assertEquals("[1, 2]", String.valueOf(block.get("employees"))); // no category changed: the lists stay
        shadowOf(main).receiveResult(started, 101, shadowOf(edit).getResultIntent());
        waitFor("the edited block", () -> contains(names(week), "Formação"));
        // a week still loading is not fetched again after the removal: its older answer would bring the block back
        waitFor("no week loading", () -> !String.valueOf(field(main, "eventsAreLoading")).contains("true"));

        tapEvent(week, "Formação");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDeleteAG).performClick();
        // The test expects the block to be the only restrictions row.
        waitFor("the block's removal", () -> server.table("restrictions").isEmpty());
        waitFor("the calendar without it", () -> contains(names(week), "Carla Mendes") && !contains(names(week), "Formação"));
    }

    @Test
    public void availabilityFormRefusesATimeRangeThatEndsBeforeItStarts() {
        MainActivity main = login("ana", "ana123");
        WeekView week = openCalendar(main);
        waitEvents(week, "Rui - Manhã PT");
        tapEvent(week, "Rui - Manhã PT");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonEditarAG).performClick();
        VirtualGymCreateEventActivity edit = follow(VirtualGymCreateEventActivity.class);
        assertEquals("09:00", text(edit, R.id.textViewHora1));
        click(edit, R.id.imageViewAddHour2);
        setTime(8, 0);
        // The call count taken before saving proves that the refusal happened on the device, with
        // no request sent.
        int calls = server.calls().size();
        click(edit, R.id.buttonSave);
        assertEquals(edit.getString(R.string.VirtualGymCreateEventActivity_9), dialogMessage());
        assertEquals(calls, server.calls().size());
        assertFalse(edit.isFinishing());

        // a schedule removed meanwhile: the server refuses and the form shows its message
        server.table("schedules").removeIf(r -> "1".equals(String.valueOf(r.get("id"))));
        // An end of 12:30, after the 09:00 start, passes the form's own check, so this time the
        // save reaches the server.
        click(edit, R.id.imageViewAddHour2);
        setTime(12, 30);
        click(edit, R.id.buttonSave);
        waitFor("the refusal", () -> "Esse horário já não existe.".equals(dialogMessage()));
        assertFalse(edit.isFinishing());
    }

    // ---- helpers

    private static Map<String, Object> task(int id) {
        // Comparing as text matches an id stored as Integer, Long or String.
        for (Map<String, Object> t : server.table("tasks")) if (String.valueOf(t.get("idTarefas")).equals(String.valueOf(id))) return t;
        throw new AssertionError("no task " + id);
    }

    /**
     * Walks the shown dialogs from newest to oldest, skipping closed dialogs and anything that is
     * not a framework or support AlertDialog. It clicks the positive button of the first match
     * only. If none matches, nothing is clicked and nothing fails here.
     */
    static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        // the question shown last (a progress dialog may have come after it)
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (!d.isShowing()) continue;
            if (d instanceof android.app.AlertDialog) ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            else if (d instanceof android.support.v7.app.AlertDialog) ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            else continue;
            break;
        }
        // This idle runs the work the click posted, such as the request and any dialog that
        // follows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the whole body as UTF-8, so the Portuguese text on the pages compares as written.
     */
    private static String get(String url) throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds one schedules row for employee emp and type fk_idTipoHorario, with start and end as
     * "yyyy-MM-dd HH:mm:ss" text and gym 1.
     */
    private static Map<String, Object> sched(int id, int emp, int type, String start, String end, String titulo) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("numFuncionario", emp);
        m.put("fk_idTipoHorario", type);
        m.put("start", start);
        m.put("end", end);
        m.put("titulo", titulo);
        m.put("observacoes", "");
        m.put("fk_idGinasio", 1);
        return m;
    }

    /**
     * Calendar.add rolls over month and year ends, and the default time zone decides which day
     * today is.
     */
    private static String day(int fromToday) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DATE, fromToday);
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    static Intent nextStarted() {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from Robolectric's queue. The array lets the
        // lambda hand the intent out, since captured locals must be effectively final.
        waitFor("a started screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Taps an item of the list dialog shown last. */
    static void chooseItem(int index) {
        // Uses the same newest-first search as confirm; the loop stops as soon as a showing list
        // dialog is found.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = null;
        List<Dialog> shown = ShadowDialog.getShownDialogs(); // the list shown last (a progress dialog may have come after it)
        for (int i = shown.size() - 1; i >= 0 && list == null; i--) {
            Dialog d = shown.get(i);
            if (!d.isShowing()) continue;
            if (d instanceof android.app.AlertDialog) list = ((android.app.AlertDialog) d).getListView();
            else if (d instanceof android.support.v7.app.AlertDialog) list = ((android.support.v7.app.AlertDialog) d).getListView();
        }
        // performItemClick fires the list's item listener as a tap would, with index counted from
        // the adapter's first item.
        shadowOf(list).performItemClick(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setTime(int hour, int minute) {
        shadowOf(Looper.getMainLooper()).idle();
        // The cast fails the test if the dialog shown last is not a time picker.
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        // The positive button delivers the time set by updateTime to the dialog's listener.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the middle of the last visible day's column, where nothing is placed; returns the slot's time. */
    private static java.util.Calendar longPressEmpty(WeekView week) {
        // x is 10 pixels inside the right edge, in the last visible day's column, and y is half
        // the height.
        float x = week.getWidth() - 10, y = week.getHeight() / 2f;
        // The slot's time is read before the press, at the scroll position where the press lands.
        java.util.Calendar at = slotAt(week, x, y);
        touch(week, x, y, true);
        return at;
    }

    private static java.util.Calendar slotAt(WeekView week, float x, float y) {
        try {
            // timeAt is private to WeekView; any reflection failure is rethrown and fails the
            // test.
            Method m = WeekView.class.getDeclaredMethod("timeAt", float.class, float.class);
            m.setAccessible(true);
            return (java.util.Calendar) m.invoke(week, x, y);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends one gesture of DOWN then UP at (x, y). It idles a full second first so that two
     * touches in a row are never read as a double tap.
     */
    static void touch(WeekView week, float x, float y, boolean longPress) {
        // a user's touches are apart in time (two quick ones would make a double tap)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        long down = SystemClock.uptimeMillis();
        week.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
        long up = SystemClock.uptimeMillis();
        // UP keeps the DOWN time as its downTime, which makes the two events a single gesture.
        week.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the event whose name holds the text, scrolling the hours to it first as a user would. */
    static void tapEvent(WeekView week, String part) {
        // Only the first matching event that is still placed after scrolling is tapped. If a match
        // is not placed, the search moves on to the next match, and the error is thrown when none
        // is left.
        for (Object[] p : placed(week)) {
            WeekViewEvent e = (WeekViewEvent) p[0];
            if (!e.getName().contains(part)) continue;
            // Scrolling to the event's start hour brings its rectangle onto the view before the
            // rectangles are read again.
            week.goToHour(e.getStartTime().get(java.util.Calendar.HOUR_OF_DAY));
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] q : placed(week)) {
                // Events are compared by identity, so the test expects computeEventRects to return
                // the same event objects after the scroll.
                if (q[0] != e) continue;
                RectF r = (RectF) q[1];
                // The touch is 5 pixels below the top, or halfway for a short rectangle. For
                // example, a 40-pixel rectangle is touched 5 pixels down and a 6-pixel one 3
                // pixels down.
                touch(week, r.centerX(), r.top + Math.min(5, r.height() / 2), false);
                return;
            }
        }
        throw new AssertionError("no event " + part + " in " + names(week));
    }

    private static WeekView openCalendar(MainActivity main) {
        // The drawer handler is called directly; the idle lets the section's fragment be added and
        // its views created before weekView is looked up.
        main.onNavigationDrawerItemSelected(MainActivity.SECTION_SCHEDULE);
        shadowOf(Looper.getMainLooper()).idle();
        WeekView week = main.findViewById(R.id.weekView);
        assertNotNull(week);
        return week;
    }

    static void waitEvents(WeekView week, String part) {
        // The match is on a substring and is case sensitive, like contains below.
        waitFor("the event " + part, () -> contains(names(week), part));
    }

    /**
     * Reads a private field of the first fragment of type VirtualGymCalendarActivity, or returns
     * null when none is attached.
     */
    private static Object field(MainActivity main, String name) {
        try {
            for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (!(f instanceof VirtualGymCalendarActivity)) continue;
                Field x = VirtualGymCalendarActivity.class.getDeclaredField(name);
                x.setAccessible(true);
                return x.get(f);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * This is a case-sensitive substring match; an empty part matches any non-empty list.
     */
    static boolean contains(List<String> names, String part) {
        for (String n : names) if (n.contains(part)) return true;
        return false;
    }

    /** The events the week view places for the days on screen (what it draws). */
    @SuppressWarnings("unchecked")
    static List<Object[]> placed(WeekView week) {
        try {
            Method m = WeekView.class.getDeclaredMethod("computeEventRects");
            m.setAccessible(true);
            // tapEvent calls this again after scrolling and expects the positions to follow the
            // new scroll.
            List<Object> rects = (List<Object>) m.invoke(week);
            List<Object[]> out = new ArrayList<>();
            for (Object r : rects) {
                // The fields are looked up on each element's own class, so whichever inner class
                // WeekView uses for its rectangles works.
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

    static List<String> names(WeekView week) {
        List<String> l = new ArrayList<>();
        // Names follow placement order, with one entry per placed rectangle.
        for (Object[] p : placed(week)) l.add(((WeekViewEvent) p[0]).getName());
        return l;
    }
}
