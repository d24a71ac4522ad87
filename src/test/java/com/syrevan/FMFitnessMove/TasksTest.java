/*
 * Exercises the tasks section end to end under Robolectric against the server's in-memory tables.
 * The tests cover the list with its saved filters and search, creating and editing tasks in the
 * editor and its sub-screens, closing a task through the web form, and cancelling, reopening and
 * archiving tasks from the rows. Each screen is reached by taking the next started intent,
 * building the activity from that intent, and later passing its result back by hand with giveBack.
 * main keeps the activity that openTasks logged into, so that the results of the editor and the
 * web form can be delivered to it. Assertions read the server tables after each step.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.syrevan.FMFitnessMove.library.ConstantsNew;


@RunWith(RobolectricTestRunner.class)
public class TasksTest extends AppTestBase {

    /** The tasks of the tasks seed only: the calendar's seed tasks, their types and schedules (ids from 900, 11; below 500) go. */
    @org.junit.Before
    public void tasksSeedOnly() {
        // Ids are read through String.valueOf before parsing, so rows holding numbers or text are
        // both filtered.
        server.table("tasks").removeIf(t -> Long.parseLong(String.valueOf(t.get("idTarefas"))) >= 900);
        server.table("taskTypes").removeIf(t -> Long.parseLong(String.valueOf(t.get("idTipoTarefa"))) >= 11);
        server.table("schedules").removeIf(h -> Long.parseLong(String.valueOf(h.get("id"))) < 500);
    }


    /**
     * Set by openTasks, or directly by a test; the finished editor and web form return their
     * results to it.
     */
    private MainActivity main;


    // ---- helpers
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in and opens the tasks section from the drawer; waits for its first page. */
    private VirtualGymListTasksActivity openTasks() {
        return openTasks("ana", "ana123");
    }

    private VirtualGymListTasksActivity openTasks(String username, String password) {
        main = login(username, password);
        main.onNavigationDrawerItemSelected(MainActivity.SECTION_TASKS);
        idle();
        // The current fragment is cast to the tasks class, so the drawer selection must have
        // switched to it by the time the looper is idle.
        VirtualGymListTasksActivity tasks = (VirtualGymListTasksActivity) main.getCurrentFragment();
        waitLoaded(tasks);
        return tasks;
    }

    private static void waitLoaded(VirtualGymListTasksActivity tasks) {
        // Loaded means the items exist and no page request is in flight.
        waitFor("the task list", () -> tasks.items != null && !tasks.isLoadingMoreItems);
    }

    private static ListView list(VirtualGymListTasksActivity tasks) {
        return tasks.rootView.findViewById(R.id.listTasksListView);
    }

    /** The rows as the list shows them: "type | member | responsible | status". */
    private static List<String> rows(VirtualGymListTasksActivity tasks) {
        ListView l = list(tasks);
        List<String> r = new ArrayList<>();
        // Builds each row afresh from the adapter, so rows that are not laid out are included too.
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            View v = l.getAdapter().getView(i, null, l);
            r.add(((TextView) v.findViewById(R.id.textViewTipoTarefa)).getText() + " | " + ((TextView) v.findViewById(R.id.textViewSocio)).getText()
                    + " | " + ((TextView) v.findViewById(R.id.textViewFunc)).getText() + " | " + ((TextView) v.findViewById(R.id.textViewStatus)).getText());
        }
        return r;
    }

    /** The row view whose text starts with the given "type | member". */
    private static View row(VirtualGymListTasksActivity tasks, String start) {
        List<String> r = rows(tasks);
        for (int i = 0; i < r.size(); i++)
            if (r.get(i).startsWith(start)) return list(tasks).getAdapter().getView(i, null, list(tasks));
        throw new AssertionError("no row " + start + " in " + r);
    }

    private static void tap(View v) {
        assertNotNull(v);
        // A tap on a hidden view fails the test, instead of firing an action the user could not
        // reach.
        assertEquals("hidden: " + v, View.VISIBLE, v.getVisibility());
        v.performClick();
        idle();
    }

    /** Taps a row's action, through the row's "other operations" dialog when the row has more actions than fit. */
    private static void act(View row, int id, int label) {
        View v = row.findViewById(id);
        if (v.getVisibility() == View.VISIBLE) {
            tap(v);
            return;
        }
        tap(row.findViewById(R.id.imageViewMultipleOptions));
        clickDialogText(row.getContext().getString(label));
    }

    /** The intent of the next started activity of the class. */
    private static Intent started(Class<?> cls) {
        final Intent[] next = new Intent[1];
        // The application's queue returns each started intent only once, so intents for other
        // classes are used up while polling until one for the class appears.
        waitFor("start of " + cls.getSimpleName(), () -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(cls.getName());
        });
        return next[0];
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the result of a finished screen back to the one that asked for it. */
    private static void giveBack(Activity caller, Intent request, Activity finished) {
        // The screen must have finished; its result code and data go to the caller's
        // onActivityResult, and idling then lets any reload the caller starts run.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    private static void chooseItem(int index) {
        // Used for the editor's item choosers; the latest alert dialog must still be showing.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        shadowOf(d).clickOnItem(index);
        idle();
    }

    private static void clickButton(Dialog d, int which) {
        // The support and the platform AlertDialog share no button API, so each is cast
        // separately; idling afterwards runs the button's handler.
        if (d instanceof android.support.v7.app.AlertDialog) ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        else ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    /** Every text of the dialog shown last. */
    private static List<String> dialogTexts() {
        List<String> l = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        // Collects nothing when no dialog is showing, so callers compare against an empty list.
        if (d != null && d.isShowing()) texts(d.getWindow().getDecorView(), l);
        return l;
    }

    private static void texts(View v, List<String> into) {
        // Depth first, keeping only visible text views, in child order.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) into.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
    }

    /** Types in a member search box and picks the first suggestion. */
    private static void pickMember(Activity a, int field, String name) {
        type(a, field, name);
        // Advances the looper clock by 1100 ms so that any delayed search started by the typing
        // runs before the suggestions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ListView l = a.findViewById(R.id.listViewAutoCorrect);
        waitFor("suggestions for " + name, () -> l.getAdapter() != null && l.getAdapter().getCount() > 0);
        l.getAdapter().getView(0, null, l).performClick();
        idle();
    }

    private static Calendar tomorrowAt(int hour) {
        // Only the hour and minute are set, so seconds and milliseconds stay as they were when the
        // method was called.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c;
    }

    private static void setDateAndTime(VirtualGymTaskEditorActivity editor, Calendar c) {
        // The date dialog is confirmed first and then the time dialog, each read as the latest
        // dialog just after its click.
        click(editor, R.id.textViewData);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        clickButton(d, DialogInterface.BUTTON_POSITIVE);
        click(editor, R.id.textViewHora);
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        clickButton(t, DialogInterface.BUTTON_POSITIVE);
    }

    /** The ids (employee numbers, or office ids) of the events that the day view has loaded, over all its weeks. */
    private static List<Object> loadedIds(VirtualGymTaskEditorCalendarActivity day) {
        // Reads the private eventsFiltered map by reflection, one list per week; the "id" of each
        // event's task details is what the tests look for.
        Map<String, List<com.alamkanak.weekview.WeekViewEvent>> weeks = org.robolectric.util.ReflectionHelpers.getField(day, "eventsFiltered");
        List<Object> l = new ArrayList<>();
        for (List<com.alamkanak.weekview.WeekViewEvent> week : weeks.values())
            for (com.alamkanak.weekview.WeekViewEvent e : week) l.add(e.getTaskDetails().get("id"));
        return l;
    }

    /** From the list's menu: a new task; the editor opened with the list's extras. */
    private VirtualGymTaskEditorActivity newTask(VirtualGymListTasksActivity tasks, Intent[] request) {
        // request[0] receives the editor's intent, so the caller can later give the editor's
        // result back to main.
        tasks.onOptionsItemSelected(new RoboMenuItem(R.id.add_task));
        request[0] = started(VirtualGymTaskEditorActivity.class);
        return open(VirtualGymTaskEditorActivity.class, request[0]);
    }

    /** Type (position in the type list), gym Centro, responsible loaded. */
    private static void typeAndGym(VirtualGymTaskEditorActivity editor, int typeIndex) {
        click(editor, R.id.buttonChooseTiposTarefas);
        // Gym item 0 is Centro. Choosing it loads the gym's employees, and the wait ends once the
        // responsible button reads Ana.
        chooseItem(typeIndex);
        click(editor, R.id.buttonChooseGinasio);
        chooseItem(0);
        waitFor("the gym's employees", () -> text(editor, R.id.buttonChooseResponsavel).equals("Ana"));
    }

    private static void save(VirtualGymTaskEditorActivity editor) {
        click(editor, R.id.linearLayoutSave);
        waitFor("the task saved", editor::isFinishing);
        // A save counts only when the editor finishes with SUCCESS_TASK_EDITOR as its result code.
        assertEquals(ConstantsNew.SUCCESS_TASK_EDITOR, shadowOf(editor).getResultCode());
    }

    private static Map<String, Object> lastTask() {
        List<Map<String, Object>> t = server.table("tasks");
        // Takes the new task to be the last row of the table; this throws if the table is empty.
        return t.get(t.size() - 1);
    }

    private static Map<String, Object> task(int id) {
        // Returns null when no row has the id, so callers can test for removal.
        for (Map<String, Object> t : server.table("tasks")) if (String.valueOf(t.get("idTarefas")).equals(String.valueOf(id))) return t;
        return null;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        return read(c);
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Sends the form body as UTF-8 and closes the stream before the response is read.
        try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        return read(c);
    }

    private static String read(HttpURLConnection c) throws Exception {
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString("UTF-8");
        }
    }

    /** The web view's page, from the stub server: the URL's path and query on the server's base. */
    private static String loadedPage(WebView w) throws Exception {
        // Waits for the web view to load a URL, then fetches that same URL over HTTP, because the
        // page itself is not rendered.
        waitFor("the page", () -> shadowOf(w).getLastLoadedUrl() != null);
        return get(shadowOf(w).getLastLoadedUrl());
    }

    private static String console(String html) {
        // Takes the single-quoted argument of the first console.log call in the page. The close
        // form reports its outcome this way, and the tests pass that text on to the web view's
        // chrome client.
        Matcher m = Pattern.compile("console\\.log\\('([^']*)'\\)").matcher(html);
        assertTrue(html, m.find());
        return m.group(1);
    }

    // ---- 1. the tasks section
    @Test
    public void theTasksSectionListsTheTasksOfThePredefinedFilter() {
        VirtualGymListTasksActivity tasks = openTasks();
        // the predefined saved filter "Tarefas abertas": open and not archived
        assertEquals(List.of("Treino personalizado | Carla Mendes | Rui | Agendada", "Contacto telefónico | João Pereira | Ana | Agendada"), rows(tasks));
        // The count label matches the two rows.
        assertEquals("2", ((TextView) tasks.rootView.findViewById(R.id.textViewTypeHistory2)).getText().toString());
    }

    @Test
    public void aPinnedSavedFilterAndTheSearchNarrowTheList() {
        VirtualGymListTasksActivity tasks = openTasks();
        LinearLayoutFinder pinned = new LinearLayoutFinder(tasks.rootView.findViewById(R.id.linearLayoutPinned));
        // The pinned filter lists all 5 seed tasks; the third row is a cancelled task whose member
        // is shown as Protegido.
        tap(pinned.withText("Todas as tarefas"));
        waitLoaded(tasks);
        assertEquals(5, rows(tasks).size());
        assertEquals("Reavaliação | Protegido | Ana | Cancelada", rows(tasks).get(2));

        tasks.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        EditText search = tasks.rootView.findViewById(R.id.inputSearch);
        search.setText("joão");
        // Advances 1100 ms of looper time so that the delayed search request is sent before the
        // list is waited on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitLoaded(tasks);
        // the search keeps the filter of the saved one and looks the members' names up
        assertEquals(List.of("Contacto telefónico | João Pereira | Ana | Agendada", "Contacto telefónico | João Pereira | Ana | Agendada"), rows(tasks));
    }

    // ---- 2. create a task
    @Test
    public void aNewTaskFromTheListsMenuIsSavedAndShowsInTheList() {
        VirtualGymListTasksActivity tasks = openTasks();
        Intent[] request = new Intent[1];
        VirtualGymTaskEditorActivity editor = newTask(tasks, request);
        // Type index 1 is Treino personalizado, saved below as fk_idTipoTarefa 2.
        typeAndGym(editor, 1);
        pickMember(editor, R.id.editTextNumSocio, "Carla");
        assertEquals(editor.getString(R.string.VirtualGymTaskEditorActivity_1) + "101: Carla Mendes", text(editor, R.id.editTextNumSocio2));
        setDateAndTime(editor, tomorrowAt(18));
        click(editor, R.id.buttonChooseDuration);
        // Duration item 1 is 60 minutes, so a start at 18:00 gives the end of 19:00 saved below.
        chooseItem(1);
        click(editor, R.id.linearLayoutLembrete);
        // The reminder dialog is confirmed as it is offered, which adds a reminder row for the new
        // task.
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        click(editor, R.id.buttonEditTextObs);
        Dialog obs = ShadowDialog.getLatestDialog();
        ((EditText) obs.findViewById(R.id.editTextObs)).setText("Trazer toalha");
        obs.findViewById(R.id.textViewConfirm).performClick();
        save(editor);

        Map<String, Object> t = lastTask();
        String day = new SimpleDateFormat("yyyy-MM-dd").format(tomorrowAt(18).getTime());
        // The table holds ids as Long, so the expected list uses 2L, 101L and so on; the fields
        // are compared in order.
        assertEquals(List.of(2L, 101L, 1L, 1L, day, "18:00:00", day + " 19:00:00", "Trazer toalha"), List.of(t.get("fk_idTipoTarefa"), t.get("fk_numSocio"),
                t.get("numFuncionarioResponsavel"), t.get("fk_idGinasio"), t.get("data_tarefa"), t.get("hora_tarefa"), t.get("dataFimTarefa"), t.get("observacoes")));
        // The new task's reminder is the second reminder row, after the seeded one.
        assertEquals(t.get("idTarefas"), server.table("taskReminders").get(1).get("fk_idTarefas"));

        // Once the result reaches main, the list reloads and shows the new task with Ana as
        // responsible.
        giveBack(main, request[0], editor);
        waitLoaded(tasks);
        assertTrue(rows(tasks).toString(), rows(tasks).contains("Treino personalizado | Carla Mendes | Ana | Agendada"));
    }

    @Test
    public void aTaskForAClientIsAddedFromTheClientsOptions() {
        main = login("ana", "ana123"); // the clients section opens first
        ListView clients = main.findViewById(R.id.listUsersListView);
        // The wait also requires the client list to stop loading, so a row click is not lost to a
        // reload.
        waitFor("the clients", () -> clients.getAdapter() != null && clients.getAdapter().getCount() == 3
                && !((VirtualGymListUsersActivity) main.getCurrentFragment()).isLoadingMoreItems);
        idle();
        // the task types are not known yet: the option asks the server for them first
        VirtualGymTaskEditorActivity.todosTiposTarefas = null;
        // Row 1 is João Pereira, number 102, as the editor's member label then shows.
        clients.performItemClick(clients.getAdapter().getView(1, null, clients), 1, 0);
        idle();
        // Chooses the add-task option from the client's options dialog by its text.
        clickDialogText(main.getString(R.string.ManagerUtilities_13));
        VirtualGymTaskEditorActivity editor = open(VirtualGymTaskEditorActivity.class, started(VirtualGymTaskEditorActivity.class));
        assertEquals(editor.getString(R.string.VirtualGymTaskEditorActivity_1) + "102: João Pereira", text(editor, R.id.editTextNumSocio2));
        typeAndGym(editor, 1);
        setDateAndTime(editor, tomorrowAt(18));
        click(editor, R.id.buttonChooseDuration);
        chooseItem(1);
        save(editor);
        assertEquals(List.of(2L, 102L), List.of(lastTask().get("fk_idTipoTarefa"), lastTask().get("fk_numSocio")));
    }

    @Test
    public void theEditorReportsAMissingDurationAndTheServersRefusal() {
        VirtualGymListTasksActivity tasks = openTasks();
        VirtualGymTaskEditorActivity editor = newTask(tasks, new Intent[1]);
        click(editor, R.id.buttonChooseTiposTarefas);
        chooseItem(1);
        // With a type but no duration, saving shows the duration warning in a dialog and sends no
        // request.
        click(editor, R.id.linearLayoutSave);
        assertTrue(dialogTexts().toString(), dialogTexts().contains(editor.getString(R.string.not_duration_warning)));

        // with a duration but no gym the server refuses and the editor stays open
        click(editor, R.id.buttonChooseDuration);
        // Duration item 0 is chosen but still no gym, so this save reaches the server and is
        // refused there.
        chooseItem(0);
        int before = server.table("tasks").size();
        click(editor, R.id.linearLayoutSave);
        waitFor("the refusal", () -> "Escolha o ginásio.".equals(dialogMessage()));
        assertFalse(editor.isFinishing());
        // The refusal adds no task row.
        assertEquals(before, server.table("tasks").size());
    }

    // ---- 3. edit a task
    @Test
    public void aTaskOpenedFromItsRowIsEditedWithAnObservation() {
        // Moves the seeded reminder two days ahead, so that the day kept after confirming can only
        // come from the reminder itself.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 2);
        String reminderDay = new SimpleDateFormat("yyyy-MM-dd").format(later.getTime());
        server.table("taskReminders").get(0).put("dataLembrete", reminderDay);
        VirtualGymListTasksActivity tasks = openTasks();
        tap(row(tasks, "Treino personalizado | Carla Mendes").findViewById(R.id.relativeLayoutMain));
        Intent request = started(VirtualGymTaskEditorActivity.class);
        VirtualGymTaskEditorActivity editor = open(VirtualGymTaskEditorActivity.class, request);
        // The details arrive asynchronously; Rui as responsible and 1 observation mark them as
        // loaded.
        waitFor("the task's details", () -> text(editor, R.id.buttonChooseResponsavel).equals("Rui") && text(editor, R.id.textViewObsTotal).equals("1"));
        assertTrue(text(editor, R.id.textViewMoreMembersLabel), text(editor, R.id.textViewMoreMembersLabel).startsWith(editor.getString(R.string.VirtualGymTaskEditorActivity_1) + "102: João Pereira"));
        assertEquals("60 minutos", text(editor, R.id.buttonChooseDuration));
        click(editor, R.id.buttonChooseDuration);
        // Duration item 0, after which the saved end time is 10:30 on the task's day.
        chooseItem(0);

        // the reminder's dialog opens on its own day, and confirming it keeps that day
        click(editor, R.id.linearLayoutLembrete);
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The reminder request is recognised by its endpoint suffix in the server's call log.
        waitFor("the reminder", () -> server.calls().stream().anyMatch(c -> c.endsWith("#manageTaskReminder")));
        assertEquals(reminderDay, server.table("taskReminders").get(0).get("dataLembrete"));
        type(editor, R.id.editTextAddObs, "Subir a carga");
        click(editor, R.id.imageViewAddOvs);
        // Two observations means the seeded one plus the new one, both on screen and in taskLog.
        waitFor("the observation", () -> text(editor, R.id.textViewObsTotal).equals("2") && server.table("taskLog").size() == 2);
        type(editor, R.id.editTextAddNot, "Até amanhã");
        click(editor, R.id.imageViewAddNot);
        // The message shows in the editor's counter and as one row in taskNotifications.
        waitFor("the message", () -> text(editor, R.id.textViewNotTotal).equals("1") && server.table("taskNotifications").size() == 1);
        save(editor);

        Map<String, Object> t = task(1);
        assertEquals(t.get("data_tarefa") + " 10:30:00", t.get("dataFimTarefa"));
        assertEquals(2L, t.get("numFuncionarioResponsavel"));
        // The task already had João Pereira as a secondary member, and the save keeps him.
        assertEquals(List.of(102L), t.get("secondaryClients"));
        assertEquals("Subir a carga", server.table("taskLog").get(1).get("observacoes"));
        giveBack(main, request, editor);
        waitLoaded(tasks);
    }

    @Test
    public void aTaskWithNoTimeWhoseTypeHasNoDurationsOpensInTheEditor() {
        // Logs in as rui to open a task of a type without durations; the editor hides the duration
        // row.
        VirtualGymListTasksActivity tasks = openTasks("rui", "rui123");
        tap(row(tasks, "Contacto telefónico | João Pereira").findViewById(R.id.relativeLayoutMain));
        VirtualGymTaskEditorActivity editor = open(VirtualGymTaskEditorActivity.class, started(VirtualGymTaskEditorActivity.class));
        waitFor("the task's details", () -> text(editor, R.id.buttonChooseResponsavel).equals("Ana"));
        assertEquals(View.GONE, editor.findViewById(R.id.linearLayoutDuration).getVisibility());
    }

    @Test
    public void aTaskOfATypeTheUserMayNotCreateInAGymNotTheirsOpensInTheEditor() {
        // Marks type 2 as not creatable by this user and moves task 1 to gym 99; the editor must
        // still open and show the task's type.
        server.table("taskTypes").stream().filter(t -> String.valueOf(t.get("idTipoTarefa")).equals("2")).findFirst().get().put("podeCriar", 0);
        task(1).put("fk_idGinasio", 99);
        VirtualGymListTasksActivity tasks = openTasks();
        tap(row(tasks, "Treino personalizado | Carla Mendes").findViewById(R.id.relativeLayoutMain));
        VirtualGymTaskEditorActivity editor = open(VirtualGymTaskEditorActivity.class, started(VirtualGymTaskEditorActivity.class));
        assertEquals("Treino personalizado", text(editor, R.id.buttonChooseTiposTarefas));
    }

    // ---- 4. the editor's sub-screens
    @Test
    public void secondaryMembersAndARepetitionAreSavedWithTheTask() {
        VirtualGymListTasksActivity tasks = openTasks();
        VirtualGymTaskEditorActivity editor = newTask(tasks, new Intent[1]);
        typeAndGym(editor, 1);
        pickMember(editor, R.id.editTextNumSocio, "Carla");
        click(editor, R.id.buttonChooseDuration);
        chooseItem(0);

        click(editor, R.id.linearLayoutAddMembers);
        Intent request = started(VirtualGymTaskEditorAddMoreMembersActivity.class);
        VirtualGymTaskEditorAddMoreMembersActivity members = open(VirtualGymTaskEditorAddMoreMembersActivity.class, request);
        pickMember(members, R.id.editTextNumSocio3, "João");
        // Runs the work left after the pick, 100 ms of looper time, before the save item's enabled
        // state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(members).getOptionsMenu().findItem(R.id.save).isEnabled());
        members.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        giveBack(editor, request, members);
        // The member picked on the sub-screen shows up in the editor's member label once its
        // result is handed back.
        assertTrue(text(editor, R.id.textViewMoreMembersLabel).startsWith(editor.getString(R.string.VirtualGymTaskEditorActivity_1) + "102: João Pereira"));

        click(editor, R.id.linearLayoutRepeatable);
        request = started(VirtualGymTaskEditorRepeatTaskActivity.class);
        VirtualGymTaskEditorRepeatTaskActivity repeat = open(VirtualGymTaskEditorRepeatTaskActivity.class, request);
        click(repeat, R.id.buttonChooseRepetitionType);
        // Item 1 of the repetition kinds is the weekly one, saved with the tag "weekly".
        chooseItem(1);
        ((CheckBox) repeat.findViewById(R.id.fri)).setChecked(true);
        // choosing the kind again starts its days afresh
        click(repeat, R.id.buttonChooseRepetitionType);
        chooseItem(1);
        assertFalse(((CheckBox) repeat.findViewById(R.id.fri)).isChecked());
        ((CheckBox) repeat.findViewById(R.id.mon)).setChecked(true);
        ((CheckBox) repeat.findViewById(R.id.wed)).setChecked(true);
        // Days are listed in week order, index 0 then index 2, which matches the daysOfWeek [0, 2]
        // saved in the rule.
        String weekly = String.format(repeat.getString(R.string.todas_as_semanas),
                repeat.getString(ConstantsNew.allWeekDays.get(0)) + ", " + repeat.getString(ConstantsNew.allWeekDays.get(2)));
        assertEquals(weekly, text(repeat, R.id.textViewResult));
        click(repeat, R.id.linearLayoutSave);
        giveBack(editor, request, repeat);
        assertEquals(weekly, text(editor, R.id.textViewRepeatableLabel));
        save(editor);

        Map<String, Object> t = lastTask();
        assertEquals(List.of(102L), t.get("secondaryClients"));
        Map<String, Object> rule = server.table("taskRepeatOptions").get(0);
        // The rule row is linked to the task through idOpcoesTarefaRepetitiva.
        assertEquals(List.of("weekly", List.of(0L, 2L), t.get("idOpcoesTarefaRepetitiva")), List.of(rule.get("tag"), rule.get("daysOfWeek"), rule.get("idOpcoesTarefaRepetitiva")));
    }

    @Test
    public void aMonthlyRepetitionOnTheLastDayIsDescribedSavedAndReadBack() {
        VirtualGymListTasksActivity tasks = openTasks();
        Intent[] request = new Intent[1];
        VirtualGymTaskEditorActivity editor = newTask(tasks, request);
        typeAndGym(editor, 1);
        pickMember(editor, R.id.editTextNumSocio, "Carla");
        click(editor, R.id.buttonChooseDuration);
        chooseItem(0);
        click(editor, R.id.linearLayoutRepeatable);
        Intent asked = started(VirtualGymTaskEditorRepeatTaskActivity.class);
        VirtualGymTaskEditorRepeatTaskActivity repeat = open(VirtualGymTaskEditorRepeatTaskActivity.class, asked);
        click(repeat, R.id.buttonChooseRepetitionType);
        // Item 2 of the repetition kinds is the monthly one.
        chooseItem(2);
        ((CheckBox) repeat.findViewById(R.id.on_day)).setChecked(true);
        click(repeat, R.id.on_day_number);
        // Item 28 of the day chooser is described as the last day and saved as daysOfMonth -1 with
        // optionId "2".
        chooseItem(28);
        String monthly = String.format(repeat.getString(R.string.todos_os_meses_1), repeat.getString(R.string.ultimo_dia));
        assertEquals(monthly, text(repeat, R.id.textViewResult));
        click(repeat, R.id.linearLayoutSave);
        giveBack(editor, asked, repeat);
        save(editor);
        Map<String, Object> rule = server.table("taskRepeatOptions").get(0);
        assertEquals(List.of("monthly", "2", -1L), List.of(rule.get("tag"), rule.get("optionId"), rule.get("daysOfMonth")));

        giveBack(main, request[0], editor);
        waitLoaded(tasks);
        // Opens the editor again through the row's edit action (or through the options dialog when
        // that action is hidden), to check that the repetition is read back from the server.
        act(row(tasks, "Treino personalizado | Carla Mendes | Ana"), R.id.imageViewEditarTarefa, R.string.VirtualGymCalendarActivity_13);
        VirtualGymTaskEditorActivity again = open(VirtualGymTaskEditorActivity.class, started(VirtualGymTaskEditorActivity.class));
        waitFor("the task's repetition", () -> monthly.equals(text(again, R.id.textViewRepeatableLabel)));
    }

    @Test
    public void anAvailabilityAndAnOfficeArePickedOnTheDayView() {
        VirtualGymListTasksActivity tasks = openTasks();
        VirtualGymTaskEditorActivity editor = newTask(tasks, new Intent[1]);
        typeAndGym(editor, 1);
        click(editor, R.id.buttonChooseDuration);
        chooseItem(1);
        setDateAndTime(editor, tomorrowAt(12));
        // tomorrow 12:00-13:00 overlaps Marta's availability (10:00-13:00) alone
        click(editor, R.id.linearLayoutDisp);
        Intent request = started(VirtualGymTaskEditorCalendarActivity.class);
        VirtualGymTaskEditorCalendarActivity day = open(VirtualGymTaskEditorCalendarActivity.class, request);
        // the day view asks for each shown week; the block is placed by the first answer, maybe another week's
        waitFor("Marta's availability", () -> day.currentTask != null && loadedIds(day).contains("3"));
        // Saving the day view returns the picked availability, whose employee becomes the task's
        // responsible.
        day.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        giveBack(editor, request, day);
        assertEquals("Marta", text(editor, R.id.buttonChooseResponsavel));

        VirtualGymTaskEditorActivity office = newTask(tasks, new Intent[1]);
        // Type index 2 is one that uses offices; at 10:00 tomorrow, office 1 is expected among the
        // loaded events.
        typeAndGym(office, 2);
        setDateAndTime(office, tomorrowAt(10));
        click(office, R.id.linearLayoutGabinetes);
        request = started(VirtualGymTaskEditorCalendarActivity.class);
        VirtualGymTaskEditorCalendarActivity rooms = open(VirtualGymTaskEditorCalendarActivity.class, request);
        waitFor("office 1", () -> rooms.currentTask != null && loadedIds(rooms).contains("1"));
        rooms.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        giveBack(office, request, rooms);
        assertEquals("Gabinete 1", text(office, R.id.textViewGabinetes));
        save(office);
        // The picked office is saved in the task as fk_idGabinetes 1.
        assertEquals(1L, lastTask().get("fk_idGabinetes"));
    }

    // ---- 5. close a task with the web form
    @Test
    public void aTaskIsClosedWithTheWebForm() throws Exception {
        VirtualGymListTasksActivity tasks = openTasks();
        // For this open contact task, a tap on the row starts the web close form rather than the
        // editor.
        tap(row(tasks, "Contacto telefónico | João Pereira").findViewById(R.id.relativeLayoutMain));
        Intent request = started(VirtualGymWebCloseTask.class);
        VirtualGymWebCloseTask close = open(VirtualGymWebCloseTask.class, request);
        WebView web = close.findViewById(R.id.webView);
        String form = loadedPage(web);
        // The form's URL carries task 2, employee 1, a typeOS value and a token.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "closeTaskForm/index.html?&idTarefa=2&numFuncionario=1&typeOS=8&token="));
        assertTrue(form, form.contains("Contacto telefónico") && form.contains("João Pereira"));

        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(form);
        assertTrue(action.find());
        // Submits the form straight to the server; the HTML-escaped &amp; in the action is turned
        // back into & first.
        String answer = post(server.baseUrl() + "closeTaskForm/" + action.group(1).replace("&amp;", "&"), "observacoes=" + URLEncoder.encode("Renovou", "UTF-8"));
        // Passes the answer's console.log text to the chrome client, in the way the page's console
        // would.
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(console(answer), "", 1, ConsoleMessage.MessageLevel.LOG));
        idle();
        assertEquals("Tarefa fechada com sucesso.", dialogMessage());
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ConstantsNew.WEB_CLOSE_TASK_RESPONSE_UPDATE, shadowOf(close).getResultCode());
        giveBack(main, request, close);
        waitLoaded(tasks);
        // The closed task leaves the open-tasks filter, and its global status becomes 2.
        assertEquals(List.of("Treino personalizado | Carla Mendes | Rui | Agendada"), rows(tasks));
        assertEquals(2L, task(2).get("fk_idStatusGlobalTarefas"));
    }

    @Test
    public void theCloseFormOfATaskGoneMeanwhileClosesWithoutReloadingTheList() throws Exception {
        VirtualGymListTasksActivity tasks = openTasks();
        tap(row(tasks, "Contacto telefónico | João Pereira").findViewById(R.id.relativeLayoutMain));
        Intent request = started(VirtualGymWebCloseTask.class);
        // Deletes task 2 after its row was tapped but before the form loads, so the form reports
        // that the task no longer exists.
        server.table("tasks").remove(task(2));
        VirtualGymWebCloseTask close = open(VirtualGymWebCloseTask.class, request);
        WebView web = close.findViewById(R.id.webView);
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(console(loadedPage(web)), "", 1, ConsoleMessage.MessageLevel.LOG));
        idle();
        assertEquals("A tarefa não existe.", dialogMessage());
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ConstantsNew.WEB_CLOSE_TASK_RESPONSE_NO_UPDATE, shadowOf(close).getResultCode());
        // Counts the list loads before and after the result is given back, to show that NO_UPDATE
        // starts no reload.
        int loads = java.util.Collections.frequency(server.calls(), "apiTasks.php#getTasksByPage");
        giveBack(main, request, close);
        assertEquals(loads, java.util.Collections.frequency(server.calls(), "apiTasks.php#getTasksByPage"));
    }

    // ---- 6. cancel, reopen and archive from the list
    @Test
    public void tasksAreCancelledReopenedAndArchivedFromTheList() {
        VirtualGymListTasksActivity tasks = openTasks();
        // Cancels the task through its row action, or through the options dialog when that action
        // is hidden, and then confirms.
        act(row(tasks, "Contacto telefónico | João Pereira"), R.id.imageViewCancelarTarefa, R.string.tasks_adapter_5);
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // After the reload the cancelled task is gone from the open filter, leaving 1 row.
        waitFor("the cancelled task gone", () -> !tasks.isLoadingMoreItems && rows(tasks).size() == 1);

        tap(new LinearLayoutFinder(tasks.rootView.findViewById(R.id.linearLayoutPinned)).withText("Todas as tarefas"));
        waitLoaded(tasks);
        // Reopens the cancelled task under the all-tasks filter; it shows again as Agendada.
        act(row(tasks, "Reavaliação | Protegido"), R.id.imageViewReabriTarefa, R.string.CustomListViewTasksAdapter_1);
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the reopened task", () -> !tasks.isLoadingMoreItems && rows(tasks).contains("Reavaliação | Protegido | Ana | Agendada"));

        act(row(tasks, "Reavaliação | Protegido"), R.id.imageViewArquiveTarefa, R.string.arquivar_tarefa);
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Archiving is confirmed on the server by the archived field becoming 1.
        waitFor("archived", () -> Long.valueOf(1).equals(task(3).get("archived")));
        // Task 2 ends with status 3 (cancelled), and task 3 with status 1 (reopened) and archived
        // 1.
        assertEquals(List.of(3L, 1L, 1L), List.of(task(2).get("fk_idStatusGlobalTarefas"), task(3).get("fk_idStatusGlobalTarefas"), task(3).get("archived")));
    }

    @Test
    public void cancellingATaskClosedMeanwhileShowsTheServersMessage() {
        VirtualGymListTasksActivity tasks = openTasks();
        // Closes task 2 on the server after the list has loaded, so the row still offers the
        // cancel action.
        task(2).put("fk_idStatusGlobalTarefas", 2L);
        act(row(tasks, "Contacto telefónico | João Pereira"), R.id.imageViewCancelarTarefa, R.string.tasks_adapter_5);
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the refusal", () -> "Só uma tarefa aberta pode ser cancelada.".equals(dialogMessage()));
        // The refused cancel leaves the status at 2.
        assertEquals(2L, task(2).get("fk_idStatusGlobalTarefas"));
    }

    // ---- 7. questionnaire answers and log
    @Test
    public void aTasksAnswersAndLogPagesOpenFromItsRow() throws Exception {
        VirtualGymListTasksActivity tasks = openTasks();
        tap(new LinearLayoutFinder(tasks.rootView.findViewById(R.id.linearLayoutPinned)).withText("Todas as tarefas"));
        waitLoaded(tasks);
        // The answers page is for the Treino personalizado task whose responsible is Ana, task 4
        // in its URL.
        tap(row(tasks, "Treino personalizado | Carla Mendes | Ana").findViewById(R.id.imageViewVerRespostas));
        GenericWebView answers = open(GenericWebView.class, started(GenericWebView.class));
        String page = loadedPage(answers.findViewById(R.id.webView));
        assertTrue(shadowOf((WebView) answers.findViewById(R.id.webView)).getLastLoadedUrl().contains("/checkInquiryReponses/?idTarefas=4&"));
        assertTrue(page, page.contains("Como correu o treino?") && page.contains("Muito bem, sem dores"));

        // The client history button on Rui's Treino personalizado row opens the member's log page.
        tap(row(tasks, "Treino personalizado | Carla Mendes | Rui").findViewById(R.id.imageViewClientHistory));
        GenericWebView log = open(GenericWebView.class, started(GenericWebView.class));
        page = loadedPage(log.findViewById(R.id.webView));
        assertTrue(page, page.contains("Prefere treinar de manhã"));
    }

    /** Finds a child text view by its text. */
    private static final class LinearLayoutFinder {
        final ViewGroup root;

        LinearLayoutFinder(ViewGroup root) { this.root = root; }

        View withText(String s) {
            List<View> all = new ArrayList<>();
            collect(root, all);
            for (View v : all) if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return v;
            throw new AssertionError("no " + s);
        }

        /**
         * Adds the view before its children, so parents come before their descendants in the list.
         */
        static void collect(View v, List<View> into) {
            into.add(v);
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
        }
    }
}
