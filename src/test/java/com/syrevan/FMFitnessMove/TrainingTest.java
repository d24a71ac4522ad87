/*
 * Drives the training screens of the app under Robolectric, checking what each screen shows and
 * the rows the test server keeps in its tables. Most tests begin at openHistory, which logs in and
 * opens a client's plan history. runPlan then taps the first row to reach the exercise list, and
 * startedPlan also starts a session of letter A. Tests seed or change the server's tables
 * directly, then act on views and use waitFor to poll until the asynchronous requests and their
 * dialogs have landed. A confirmation dialog has to be showing before dialogButton presses it.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** A client's plan history, running a plan, the training days, recording results and the evolution chart. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest extends AppTestBase {

    // ---- plan history

    @Test
    public void historyShowsTheCurrentAndArchivedPlansAndArchivesAndDeletes() {
        // Client 101 with open plan 2 and scheme 2; the history opens on the current tab, so only
        // plan 2 is listed there and plan 1 sits in the archived tab.
        VirtualGymTrainingPlanHistoryActivity h = openHistory("101", "2", "2");
        ListView list = h.findViewById(R.id.listViewPlans);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Força e cardio", rowText(list, 0, R.id.textViewNomeAvaliacao));
        assertEquals(h.getString(R.string.atual), rowText(list, 0, R.id.textViewState));

        // Both tabs fill the same ListView, so list is simply reread after each switch.
        click(h, R.id.buttonArchivedPlans);
        assertEquals("Adaptação", rowText(list, 0, R.id.textViewNomeAvaliacao));

        // archive the current plan: it leaves the current tab and the server keeps it archived
        click(h, R.id.buttonCurrentPlans);
        row(list, 0).findViewById(R.id.buttonArchive).performClick();
        // android.R.id.button1 is the dialog's positive button, which confirms the archive.
        dialogButton(android.R.id.button1);
        // Comparing with startsWith("1") accepts the flag stored as "1", as an Integer 1 or as a
        // Double 1.0 ("1.0").
        waitFor("archived on the server", () -> plan(2).get("archived").toString().startsWith("1"));
        assertEquals(0, list.getAdapter().getCount());

        // delete the old plan from the archived tab
        click(h, R.id.buttonArchivedPlans);
        // Both plans are archived now, and their order in the list isn't fixed.
        assertEquals(2, list.getAdapter().getCount());
        // Finds the row of "Adaptação": index 0 if it is first, otherwise 1.
        int old = "Adaptação".equals(rowText(list, 0, R.id.textViewNomeAvaliacao)) ? 0 : 1;
        row(list, old).findViewById(R.id.buttonDelete).performClick();
        dialogButton(android.R.id.button1);
        // The success message only shows after the server answers the delete, so the test polls
        // for it.
        waitFor("deleted message", () -> h.getString(R.string.CustomListViewTrainingPlanAdapter_6).equals(dialogMessage()));
        assertNull(plan(1));
        assertEquals(1, list.getAdapter().getCount());
        // The list count text is the plural string formatted with the one plan left.
        assertEquals(h.getString(R.string.training_plan_history_count, 1), text(h, R.id.textViewListSize));
    }

    /**
     * An archived plan is started by tapping its row, confirming the prompt, and it becomes the
     * open plan on the server.
     */
    @Test
    public void startingAnotherPlanMakesItTheOpenOneAndRunsIt() {
        VirtualGymTrainingPlanHistoryActivity h = openHistory("101", "2", "2");
        ListView list = h.findViewById(R.id.listViewPlans);
        click(h, R.id.buttonArchivedPlans);
        row(list, 0).performClick();
        // Lets the click's confirmation dialog show before its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(h.getString(R.string.CustomListViewTrainingPlanAdapter_4), dialogMessage());
        dialogButton(android.R.id.button1);
        VirtualGymListExercisesActivity run = follow(VirtualGymListExercisesActivity.class);
        assertEquals("1", run.getIntent().getStringExtra("id_planoTreino"));
        // String.valueOf accepts the id whether the openPlans row holds it as a number or a
        // String.
        assertEquals("1", String.valueOf(server.table("openPlans").get(0).get("id_planoTreino")));
    }

    @Test
    public void withNoOpenPlanAPlanRunsOnlyOnceItsStartIsConfirmed() {
        // Scheme "0" and plan "0" mean no open plan; row 0 is plan 2, as the last assertion shows.
        VirtualGymTrainingPlanHistoryActivity h = openHistory("101", "0", "0");
        row(h.findViewById(R.id.listViewPlans), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(h.getString(R.string.CustomListViewTrainingPlanAdapter_4), dialogMessage());
        // Nothing starts before the confirmation; the exercise list opens only after button1.
        assertNull(shadowOf(h).peekNextStartedActivity());
        dialogButton(android.R.id.button1);
        assertEquals("2", follow(VirtualGymListExercisesActivity.class).getIntent().getStringExtra("id_planoTreino"));
    }

    @Test
    public void tappingTheOpenPlanRunsIt() {
        // Unlike the cases above, the open plan runs straight away, with no confirmation dialog
        // before follow.
        VirtualGymTrainingPlanHistoryActivity h = openHistory("101", "2", "2");
        row(h.findViewById(R.id.listViewPlans), 0).performClick();
        VirtualGymListExercisesActivity run = follow(VirtualGymListExercisesActivity.class);
        assertEquals("2", run.getIntent().getStringExtra("id_planoTreino"));
        // The scheme extra given to the history is passed on to the run screen.
        assertEquals("2", run.getIntent().getStringExtra("numEsquema"));
    }

    @Test
    public void aPlanWithARunningSessionIsNotDeleted() {
        // Seeds a running session of plan 2, letter A, with no exercises done; it is added before
        // the history opens.
        Map<String, Object> s = new java.util.LinkedHashMap<>();
        s.put("fk_numSocio", 101);
        s.put("id_planoTreino", 2);
        s.put("plano", "A");
        s.put("done", new java.util.ArrayList<>());
        server.table("sessions").add(s);
        VirtualGymTrainingPlanHistoryActivity h = openHistory("101", "2", "2");
        row(h.findViewById(R.id.listViewPlans), 0).findViewById(R.id.buttonDelete).performClick();
        // The delete is confirmed, but the refusal message (CustomListViewTrainingPlanAdapter_7)
        // comes back instead.
        dialogButton(android.R.id.button1);
        waitFor("refusal", () -> h.getString(R.string.CustomListViewTrainingPlanAdapter_7).equals(dialogMessage()));
        // The plan stays both on the server and in the list.
        assertNotNull(plan(2));
        assertEquals(1, ((ListView) h.findViewById(R.id.listViewPlans)).getAdapter().getCount());
    }

    @Test
    public void aMemberWithoutPlansSeesTheEmptyText() {
        // Client 102 has no plans, so the list is empty, the empty text shows and the count reads
        // 0.
        VirtualGymTrainingPlanHistoryActivity h = openHistory("102", "0", "0");
        assertEquals(0, ((ListView) h.findViewById(R.id.listViewPlans)).getAdapter().getCount());
        assertEquals(View.VISIBLE, h.findViewById(R.id.textViewNoPlans).getVisibility());
        assertEquals(h.getString(R.string.training_plan_history_count, 0), text(h, R.id.textViewListSize));
    }

    @Test
    public void anArchiveTheServerRefusesIsUndone() {
        VirtualGymTrainingPlanHistoryActivity h = openHistory("101", "2", "2");
        ListView list = h.findViewById(R.id.listViewPlans);
        // The list already holds plan 2, so the row stays on screen while the server no longer has
        // it.
        server.table("plans").remove(plan(2)); // gone meanwhile, from another device
        row(list, 0).findViewById(R.id.buttonArchive).performClick();
        dialogButton(android.R.id.button1);
        // The refusal text is the server's own message.
        waitFor("refusal", () -> "O plano não existe.".equals(dialogMessage()));
        // The row is put back in the current tab; the archived tab still holds only plan 1.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Força e cardio", rowText(list, 0, R.id.textViewNomeAvaliacao));
        click(h, R.id.buttonArchivedPlans);
        assertEquals(1, list.getAdapter().getCount());
    }

    // ---- running a plan

    @Test
    public void runningPlanAStartsTicksAnExerciseAndFinishes() {
        // Plan 2, letter A, holds three exercises, and before any session the "new training"
        // button is shown.
        VirtualGymListExercisesActivity run = runPlan();
        ListView list = run.findViewById(R.id.listExercisesListView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Supino plano", rowText(list, 0, R.id.itemTextViewTitle));
        assertEquals(View.VISIBLE, run.findViewById(R.id.textviewNovoTreino).getVisibility());

        click(run, R.id.textviewNovoTreino);
        // Once the session starts, the finish button shows, and the server holds exactly one
        // session.
        waitFor("session started", () -> run.findViewById(R.id.textviewFinalizarTreino).getVisibility() == View.VISIBLE);
        assertEquals(1, server.table("sessions").size());

        row(list, 0).findViewById(R.id.imageViewFinalizeExercise).performClick();
        // The counter reads done/total, so one ticked exercise out of three gives "1/3".
        waitFor("exercise ticked", () -> text(run, R.id.textviewFinalizados).endsWith("1/3"));

        click(run, R.id.textviewFinalizarTreino);
        // startsWith is used because the dialog message can carry more text after the confirm
        // prompt.
        waitFor("finish dialog", () -> dialogMessage() != null && dialogMessage().startsWith(run.getString(R.string.finalize_train_confirm_dialog_message)));
        dialogButton(android.R.id.button1);
        // Finishing removes the running session and adds one row to finishedSessions; a new
        // session is then offered again.
        waitFor("session finished", () -> server.table("sessions").isEmpty());
        waitFor("new session offered", () -> run.findViewById(R.id.textviewNovoTreino).getVisibility() == View.VISIBLE);
        assertEquals(1, server.table("finishedSessions").size());
    }

    @Test
    public void choosingPlanBShowsItsExercises() {
        // The letter picker opens an AlertDialog listing the plan's two letters, A and B.
        VirtualGymListExercisesActivity run = runPlan();
        click(run, R.id.spinnerPlanoTreino);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView letters = ((android.app.AlertDialog) d).getListView();
        assertEquals(2, letters.getAdapter().getCount());
        // Position 1 picks letter B; the looper is idled so the list refills.
        letters.performItemClick(letters.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = run.findViewById(R.id.listExercisesListView);
        // Letter B has two exercises, the first being Leg press, and the picker's text ends with
        // the chosen letter.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Leg press", rowText(list, 0, R.id.itemTextViewTitle));
        assertTrue(text(run, R.id.spinnerPlanoTreino).endsWith("B"));
    }

    @Test
    public void theGroupClassesShowByWeekday() {
        VirtualGymListExercisesActivity run = runPlan();
        // The classes button turns the list into an expandable one grouped by weekday.
        assertEquals(View.VISIBLE, run.findViewById(R.id.botaoMapaAulas).getVisibility());
        click(run, R.id.botaoMapaAulas);
        android.widget.ExpandableListView classes = run.findViewById(R.id.expandableListExercisesListView);
        assertEquals(1, classes.getExpandableListAdapter().getGroupCount());
        // One group only, WEEK_DAYS.get(2), whose first child is the Pilates class.
        assertEquals(com.syrevan.FMFitnessMove.library.ConstantsNew.WEEK_DAYS.get(2), classes.getExpandableListAdapter().getGroup(0));
        assertEquals("Pilates", ((VirtualGymListExercisesActivity.ListViewItemClasses) classes.getExpandableListAdapter().getChild(0, 0)).descricaoAula);
    }

    /** Robolectric's own TabHost and TabSpec shadows find no tab widget outside an activity (the info dialog's); this one keeps the framework's code. */
    @org.robolectric.annotation.Implements(android.widget.TabHost.class)
    public static class FrameworkTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    /**
     * Goes with FrameworkTabHost in the Config of the two tests that open the exercise info
     * dialog; it declares no methods of its own.
     */
    @org.robolectric.annotation.Implements(android.widget.TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    /**
     * The two shadows apply to this test only.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = {FrameworkTabHost.class, FrameworkTabSpec.class})
    public void anExerciseShowsItsInfoVideoAndLastRecords() {
        VirtualGymListExercisesActivity run = runPlan();
        View supino = row(run.findViewById(R.id.listExercisesListView), 0);
        // The row's grid of last records holds one entry, whose text starts with "Carga: 45".
        android.widget.GridView records = supino.findViewById(R.id.gridViewLastRecords);
        assertEquals(1, records.getAdapter().getCount());
        assertTrue(((TextView) records.getAdapter().getView(0, null, records)).getText().toString().startsWith("Carga: 45"));

        // Tapping the exercise image opens the info dialog; the looper is idled so it shows.
        supino.findViewById(R.id.itemImageViewExercise).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Barra", ((TextView) info.findViewById(R.id.textViewExp)).getText().toString());
        // The download button opens MediaFullScreen with a link for exercise 11 and client 101,
        // and the image view is hidden there.
        info.findViewById(R.id.imageViewStartDownload).performClick();
        MediaFullScreen media = follow(MediaFullScreen.class);
        assertTrue(media.getIntent().getStringExtra("webViewDirectLink").startsWith("https://videos.example/musc/11?numSocio=101"));
        assertEquals(View.GONE, media.findViewById(R.id.imageView).getVisibility());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {FrameworkTabHost.class, FrameworkTabSpec.class})
    public void theAbductorsShowTheirBodyImage() {
        // The long description of exercise 11 is changed before runPlan, so the plan the screen
        // loads already carries "Abdutores".
        server.table("exercises").stream().filter(e -> String.valueOf(e.get("idExercicios")).equals("11")).findFirst().get().put("descricaoLonga", "Abdutores");
        VirtualGymListExercisesActivity run = runPlan();
        row(run.findViewById(R.id.listExercisesListView), 0).findViewById(R.id.itemImageViewExercise).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        ((android.widget.TabHost) info.findViewById(R.id.tabHost)).setCurrentTabByTag("tabWork");
        android.widget.ImageView muscle = info.findViewById(R.id.imageViewMusc);
        assertEquals(View.VISIBLE, muscle.getVisibility());
        // getCreatedFromResId checks which drawable resource the image was built from.
        assertEquals(R.drawable.corpo_humano_abdutores, shadowOf(muscle.getDrawable()).getCreatedFromResId());
    }

    // ---- training days and plan types

    @Test
    public void theTrainingDaysAreShownAndSaved() {
        VirtualGymListExercisesActivity run = runPlan();
        click(run, R.id.imageButtonGoToData);
        VirtualGymTrainingDataActivity data = follow(VirtualGymTrainingDataActivity.class);
        // The frequency text is filled once the training days load, starting with 3.
        waitFor("days", () -> text(data, R.id.frequenciaTextView).startsWith("3"));
        android.widget.GridView days = data.findViewById(R.id.gridViewDaysOfTraining);
        row(days, 2).performClick(); // Terça
        // The save is confirmed by the server's message, then the stored row is read.
        click(data, R.id.buttonSaveTrainDays);
        waitFor("saved", () -> "Os dias de treino foram guardados.".equals(dialogMessage()));
        Map<String, Object> saved = server.table("trainingDays").get(0);
        // Day flags are stored as Strings: Terça was toggled on, segunda was already 1 from the
        // load, domingo stays 0.
        assertEquals("1", saved.get("ter"));
        assertEquals("1", saved.get("seg"));
        assertEquals("0", saved.get("dom"));
    }

    @Test
    public void theTrainingDaysCantBeSavedWhenTheServerRefusesToLoadThem() {
        VirtualGymListExercisesActivity run = runPlan();
        // Removing client 101 after the plan loaded makes the later load of training days fail
        // with the server's message.
        server.table("clients").removeIf(c -> String.valueOf(c.get("numSocio")).equals("101"));
        click(run, R.id.imageButtonGoToData);
        VirtualGymTrainingDataActivity data = follow(VirtualGymTrainingDataActivity.class);
        waitFor("the refusal", () -> "O cliente não existe.".equals(dialogMessage()));
        // Without loaded days the save button stays disabled, so nothing can be saved.
        assertFalse(data.findViewById(R.id.buttonSaveTrainDays).isEnabled());
    }

    @Test
    public void thePlanTypesOfTheLetterAreCounted() {
        VirtualGymListExercisesActivity run = runPlan();
        // The color code button opens the plan types screen with per-type counts in its intent.
        click(run, R.id.imageButtonShowColorCode);
        VirtualGymPlanosListViewActivity types = follow(VirtualGymPlanosListViewActivity.class);
        ListView l = types.findViewById(R.id.listExercisesListView);
        // Four type rows; -1 as the default tells a missing extra apart from a real 0.
        assertEquals(4, l.getAdapter().getCount());
        // Letter A's three exercises split one functional, one cardio, one weight training and no
        // stretching (1+1+1+0 = 3).
        assertEquals(1, types.getIntent().getIntExtra("numberExeTreinoFuncional", -1));
        assertEquals(1, types.getIntent().getIntExtra("numberExeCardioFitness", -1));
        assertEquals(1, types.getIntent().getIntExtra("numberExeMusculacao", -1));
        assertEquals(0, types.getIntent().getIntExtra("numberExeAlongamentos", -1));
    }

    // ---- one exercise at a time, recording results

    @Test
    public void anExerciseIsRecordedUpdatedAndDeleted() {
        VirtualGymListExercisesActivity run = startedPlan();
        ListView list = run.findViewById(R.id.listExercisesListView);
        // Tapping a row's body (not its buttons) opens the one-exercise-at-a-time screen.
        list.performItemClick(row(list, 0), 0, 0);
        VirtualGymMainActivity one = follow(VirtualGymMainActivity.class);
        assertEquals("Supino plano", text(one, R.id.nomeExercicioTextView));
        // Next moves to the second exercise and previous back to the first.
        click(one, R.id.nextButton);
        assertEquals("Passadeira", text(one, R.id.nomeExercicioTextView));
        click(one, R.id.previousButton);
        assertEquals("Supino plano", text(one, R.id.nomeExercicioTextView));
        click(one, R.id.bt_registo);
        VirtualGymInsertDataActivity insert = follow(VirtualGymInsertDataActivity.class);
        ListView history = insert.findViewById(R.id.listViewHistoricByParameter);
        // The history adapter is set only after the server answers; the client already has two
        // records.
        waitFor("history", () -> history.getAdapter() != null && history.getAdapter().getCount() == 2);

        type(insert, R.id.editTextValor, "50");
        clickText(insert, insert.getString(R.string.insert_data_insert));
        // The new record is the third row, index 2, with its value stored as the String "50".
        waitFor("saved", () -> server.table("evolutions").size() == 3);
        assertEquals("50", server.table("evolutions").get(2).get("valor"));
        waitFor("history reloaded", () -> history.getAdapter().getCount() == 3);

        // the newest first: change it, then delete it
        row(history, 0).findViewById(R.id.imageViewEditRegist).performClick();
        // Lets the edit dialog show; its first EditText holds the record's current value.
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.EditText value = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class);
        assertEquals("50", value.getText().toString());
        value.setText("52");
        dialogButton(android.R.id.button1);
        waitFor("updated", () -> "52".equals(server.table("evolutions").get(2).get("valor")));
        // The trailing space in "52 " keeps a value such as 520 from matching.
        waitFor("history reloaded", () -> rowText(history, 0, R.id.textViewValueOfRegist).startsWith("52 "));

        row(history, 0).findViewById(R.id.imageViewDeleteRegist).performClick();
        dialogButton(android.R.id.button1);
        // Deleting brings the table back to its two seeded records.
        waitFor("deleted", () -> server.table("evolutions").size() == 2);
        waitFor("history reloaded", () -> history.getAdapter().getCount() == 2);
    }

    @Test
    public void theRestTimerCountsDownInTheNotificationAndStops() throws Exception {
        // Row 2 is Burpees, a timed exercise whose timer starts at 30.
        VirtualGymListExercisesActivity run = startedPlan();
        ListView list = run.findViewById(R.id.listExercisesListView);
        row(list, 2).findViewById(R.id.imageViewEditRegistOfExercise).performClick();
        VirtualGymInsertDataActivity insert = follow(VirtualGymInsertDataActivity.class);
        assertEquals("Burpees", text(insert, R.id.TextViewNomeExercicio));
        assertEquals("30", text(insert, R.id.textViewTimer));
        click(insert, R.id.imageViewPlay);
        // Play starts CountdownTimerService; the test reads the intent it was started with.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(com.syrevan.FMFitnessMove.library.CountdownTimerService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the start, so the service is built from that intent and run
        // with startId 1.
        org.robolectric.android.controller.ServiceController<com.syrevan.FMFitnessMove.library.CountdownTimerService> service =
                Robolectric.buildService(com.syrevan.FMFitnessMove.library.CountdownTimerService.class, started).create().startCommand(0, 1);
        // 2100 ms covers two whole seconds of ticks, so the screen goes from 30 to 28.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        assertEquals("28", text(insert, R.id.textViewTimer));
        // The service's foreground notification is titled with the exercise, and its first action
        // is the Stop string.
        android.app.Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Burpees", n.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals(insert.getString(R.string.CountdownTimerService_2), n.actions[0].title.toString());

        // the notification's Stop
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // Delivered as a second start command, with startId 2.
        service.withIntent(stop).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aValueThatIsNotANumberIsRefusedAndNotStored() {
        VirtualGymListExercisesActivity run = startedPlan();
        row(run.findViewById(R.id.listExercisesListView), 0).findViewById(R.id.imageViewEditRegistOfExercise).performClick();
        VirtualGymInsertDataActivity insert = follow(VirtualGymInsertDataActivity.class);
        // Waits for the history request first, so the screen has finished opening before the value
        // is typed.
        waitFor("history", () -> server.calls().contains("api.php#getHistoricOfEvolutionsByParameterNew"));
        // "4.5.1" has two dots and is no number, so the insert is refused with
        // VirtualGymInsertDataActivity_10.
        type(insert, R.id.editTextValor, "4.5.1");
        clickText(insert, insert.getString(R.string.insert_data_insert));
        assertTrue(dialogMessage().startsWith(insert.getString(R.string.VirtualGymInsertDataActivity_10)));
        // No addEvolutions call reaches the server, and the two seeded records stay as they are.
        assertTrue(!server.calls().contains("api.php#addEvolutions"));
        assertEquals(2, server.table("evolutions").size());
    }

    // ---- evolution chart

    @Test
    public void theEvolutionChartIsTheServersPageOfTheRecords() throws Exception {
        VirtualGymListExercisesActivity run = startedPlan();
        ListView list = run.findViewById(R.id.listExercisesListView);
        row(list, 0).findViewById(R.id.imageViewEditRegistOfExercise).performClick();
        // The chart screen loads a page of the server rather than drawing the chart itself.
        String url = chartUrl(follow(VirtualGymInsertDataActivity.class));
        assertTrue(url, url.startsWith(server.baseUrl() + "charts/areaChart/indexEvolution.php?"));
        // Spaces in the loaded address are encoded as %20 so URL accepts it, and an interval
        // parameter of 60 is added.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url.replace(" ", "%20") + "&interval=60").openConnection();
        // The page is read as UTF-8 and must show the record's value 45 and its kind, Carga.
        String page = new String(c.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(page, page.contains("45"));
        assertTrue(page, page.contains("Carga"));
    }

    @Test
    public void theChartFromTheOneExerciseAtATimeScreenIsOfTheExercisesKind() {
        VirtualGymListExercisesActivity run = startedPlan();
        ListView list = run.findViewById(R.id.listExercisesListView);
        list.performItemClick(row(list, 0), 0, 0);
        click(follow(VirtualGymMainActivity.class), R.id.bt_registo);
        String url = chartUrl(follow(VirtualGymInsertDataActivity.class));
        // The & on both sides makes desc=Carga a whole parameter in the middle of the query.
        assertTrue(url, url.contains("&desc=Carga&"));
    }

    /** Opens the records' chart from the data screen; the address of the page it loads. */
    private static String chartUrl(VirtualGymInsertDataActivity insert) {
        // The charts button is found by its label.
        clickText(insert, insert.getString(R.string.insert_data_charts));
        VirtualGymChartsEvolutionActivity chart = follow(VirtualGymChartsEvolutionActivity.class);
        android.webkit.WebView web = chart.findViewById(R.id.chartview);
        // The WebView loads its page after the screen opens, so the test polls until an address is
        // recorded.
        waitFor("page loaded", () -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    // ---- helpers

    /** The open plan of client 101, run from its history. */
    private VirtualGymListExercisesActivity runPlan() {
        // The open plan is row 0 of the current tab, so tapping it runs plan 2 without a dialog.
        VirtualGymTrainingPlanHistoryActivity h = openHistory("101", "2", "2");
        row(h.findViewById(R.id.listViewPlans), 0).performClick();
        VirtualGymListExercisesActivity run = follow(VirtualGymListExercisesActivity.class);
        // A non-null adapter on the exercise list means the plan has loaded.
        waitFor("plan loaded", () -> ((ListView) run.findViewById(R.id.listExercisesListView)).getAdapter() != null);
        return run;
    }

    /** runPlan with a session of letter A started. */
    private VirtualGymListExercisesActivity startedPlan() {
        VirtualGymListExercisesActivity run = runPlan();
        // Starting the session swaps the new-training button for the finish one; the test waits
        // for that swap.
        click(run, R.id.textviewNovoTreino);
        waitFor("session started", () -> run.findViewById(R.id.textviewFinalizarTreino).getVisibility() == View.VISIBLE);
        return run;
    }

    /** Logs in and opens the plan history with the extras the clients list gives it (all Strings). */
    private VirtualGymTrainingPlanHistoryActivity openHistory(String numSocio, String numEsquema, String idPlano) {
        // Logs in first, so the screens have an account before they make their requests.
        login("rui", "rui123");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VirtualGymTrainingPlanHistoryActivity.class);
        i.putExtra("numSocio", numSocio);
        i.putExtra("numEsquema", numEsquema);
        i.putExtra("id_planoTreino", idPlano);
        // setup() takes the activity through create, start and resume, so its history request is
        // sent here.
        VirtualGymTrainingPlanHistoryActivity h = Robolectric.buildActivity(VirtualGymTrainingPlanHistoryActivity.class, i).setup().get();
        // Waits for both the API call and the list's adapter, so the rows can be read at once.
        waitFor("plan history", () -> server.calls().contains("api.php#getHistoricalOfTrainingPlan")
                && ((ListView) h.findViewById(R.id.listViewPlans)).getAdapter() != null);
        return h;
    }

    /**
     * The view with the given id in row i has to be a TextView; its text is returned as a String.
     */
    private static String rowText(AbsListView list, int i, int id) {
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    /**
     * Ids are matched as text, so a row holding 2 as an int, as "2" or as a Double (whose text is
     * "2.0") is found; null if no row matches.
     */
    private static Map<String, Object> plan(int id) {
        for (Map<String, Object> p : server.table("plans")) if (p.get("id_planoTreino").toString().equals(String.valueOf(id))
                || p.get("id_planoTreino").toString().equals(id + ".0")) return p;
        return null;
    }
}
