/*
 * Drives the trainer's training-plan screens end to end under Robolectric. Each test logs in,
 * reaches one of two plan editors and works its child screens (general info, exercise catalogue,
 * prescription values) by clicking, typing and passing each finished child's result back to its
 * parent. It enters the editors through the plan history for member 101, through a row button or
 * through a hand-built Intent. Saves go to the test server, and the assertions read back its plans
 * and trainingPlanNotifications tables. Loading that arrives later is bridged with waitFor
 * conditions and explicit main-looper idles, so each step must come after its data or dialog is
 * there. The private helpers at the end wrap the recurring moves.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** The training plan editors (the new one and the older one), pre-defined plans. */
@RunWith(RobolectricTestRunner.class)
public class TrainingEditorTest extends AppTestBase {

    /**
     * Walks the whole new-plan path: name the plan, add Burpees through the list's last row, save,
     * accept the notify question, then check the stored plan, the notification and the reloaded
     * history.
     */
    @Test
    public void theNewEditorCreatesAPlanWithAnExerciseAndNotifiesTheClient() {
        // openHistory logs in first and returns once the history list has an adapter.
        VirtualGymTrainingPlanHistoryActivity h = openHistory();
        shadowOf(h).clickMenuItem(R.id.itemNewPlan);
        VirtualGymManageTrainPlanAtivity editor = follow(VirtualGymManageTrainPlanAtivity.class);

        // general info: the plan's name
        click(editor, R.id.imageButtonEditGeneralInfo);
        VirtualGymManageTrainPlanGeneralInfoAtivity info = follow(VirtualGymManageTrainPlanGeneralInfoAtivity.class);
        type(info, R.id.editTextName, "Plano de verão");
        click(info, R.id.buttonGuardar);
        // giveResult fails unless the info screen has finished, then replays its result into the
        // editor, so the name is shown before the assertion reads it.
        giveResult(editor, info);
        assertTrue(text(editor, R.id.textViewName).startsWith("Plano de verão"));

        // add an exercise from the catalogue through the "add" row
        ListView list = editor.findViewById(R.id.listExercisesListView);
        // The adapter's last row is the "add" row; clicking it shows a list dialog whose entries
        // include the add-exercise label.
        row(list, list.getAdapter().getCount() - 1).performClick();
        chooseItem(editor.getString(R.string.add_exercise));
        VirtualGymManageTrainPlanAddExerciseAtivity add = follow(VirtualGymManageTrainPlanAddExerciseAtivity.class);
        RecyclerView catalogue = add.findViewById(R.id.listViewContent);
        // The catalogue fills after the screen opens; ticking before it has items would end in
        // tick's "no row" error.
        waitFor("catalogue", () -> catalogue.getAdapter() != null && catalogue.getAdapter().getItemCount() > 0);
        tick(catalogue, "Burpees");
        click(add, R.id.buttonGuardar);
        giveResult(editor, add);
        assertEquals("Burpees", ((TextView) row(list, 0).findViewById(R.id.textViewNome)).getText().toString());

        click(editor, R.id.buttonGuardar);
        // Saving asks first whether to notify the client; button1 is the positive button, and on
        // this path it leads to a notification row.
        waitFor("notify question", () -> editor.getString(R.string.training_plan_save_notification_message).equals(dialogMessage()));
        dialogButton(android.R.id.button1);
        waitFor("client notified", () -> !server.table("trainingPlanNotifications").isEmpty());
        // A newly created plan is expected with messageType 1, while the edit test below expects
        // 0.
        assertEquals("1", String.valueOf(server.table("trainingPlanNotifications").get(0).get("messageType")));
        // The newest plan is taken as the last row of the plans table.
        Map<String, Object> plan = server.table("plans").get(server.table("plans").size() - 1);
        assertEquals("Plano de verão", plan.get("nomePlano"));
        // The history was opened with numEsquema 2, and the created plan is expected under 3.
        assertEquals("3", String.valueOf(plan.get("numEsquema")));
        // The first element's exercise id is 31, the same id the drag test expects for Burpees.
        assertEquals("31", String.valueOf(((Map<?, ?>) ((List<?>) plan.get("elements")).get(0)).get("fk_idExercicios")));

        // back in the history, the new plan is listed
        h.onResume();
        // onResume is called by hand because the history was never really left; the wait passes
        // once the list holds two rows.
        waitFor("history reloaded", () -> ((ListView) h.findViewById(R.id.listViewPlans)).getAdapter().getCount() == 2);
    }

    /**
     * Pressing back with an unsaved name shows the leave message and keeps the editor open until
     * the positive button is pressed.
     */
    @Test
    public void leavingTheNewEditorWithChangesAsksFirst() {
        VirtualGymManageTrainPlanAtivity editor = newPlan(R.id.itemNewPlan, VirtualGymManageTrainPlanAtivity.class);
        click(editor, R.id.imageButtonEditGeneralInfo);
        VirtualGymManageTrainPlanGeneralInfoAtivity info = follow(VirtualGymManageTrainPlanGeneralInfoAtivity.class);
        type(info, R.id.editTextName, "Rascunho");
        click(info, R.id.buttonGuardar);
        giveResult(editor, info);

        editor.onBackPressed();
        // Idles the main looper so pending work from onBackPressed runs before the dialog text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(editor.getString(R.string.leave_message_label), dialogMessage());
        // The editor must not be finishing while the question is open; only pressing button1
        // finishes it.
        assertTrue(!editor.isFinishing());
        dialogButton(android.R.id.button1);
        assertTrue(editor.isFinishing());
    }

    /**
     * Loads a pre-defined plan from the options menu into the new editor, then saves the result
     * back as a personal pre-defined plan.
     */
    @Test
    public void aPreDefinedPlanLoadsIntoANewPlanWhichIsSavedAsPreDefined() {
        VirtualGymManageTrainPlanAtivity editor = newPlan(R.id.itemNewPlan, VirtualGymManageTrainPlanAtivity.class);
        // The same Menu object is polled below, so its pre-defined entries are expected to appear
        // in it after it is built.
        android.view.Menu menu = optionsMenu(editor);
        // withTitle also searches submenus, so the plan's entry may sit one or more levels down.
        waitFor("pre-defined plans in the menu", () -> withTitle(menu, "Iniciação ao ginásio") != null);
        editor.onOptionsItemSelected(withTitle(menu, "Iniciação ao ginásio"));
        ListView list = editor.findViewById(R.id.listExercisesListView);
        // Three rows means the plan's two exercises plus the trailing "add" row, which matches the
        // two stored elements asserted at the end.
        waitFor("plan loaded", () -> list.getAdapter().getCount() == 3);
        assertEquals("Bicicleta", ((TextView) row(list, 0).findViewById(R.id.textViewNome)).getText().toString());
        assertEquals("Leg press", ((TextView) row(list, 1).findViewById(R.id.textViewNome)).getText().toString());

        editor.onOptionsItemSelected(menu.findItem(R.id.itemSaveAsPreDefined));
        shadowOf(Looper.getMainLooper()).idle();
        // The save dialog is found as the latest dialog shown, and its fields are set directly.
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.editTextName)).setText("Base do Rui");
        // The personal option is expected to yield planType "standard" and an access record with
        // fk_numFuncionario 2.
        d.findViewById(R.id.radioButtonPersonal).performClick();
        d.findViewById(R.id.buttonSave).performClick();
        // Success is detected by the text of the information dialog, then the last stored plan is
        // read.
        waitFor("saved", () -> "O plano pré-definido foi guardado.".equals(dialogMessage()));
        Map<String, Object> plan = server.table("plans").get(server.table("plans").size() - 1);
        assertEquals("Base do Rui", plan.get("nomePlano"));
        assertEquals("standard", plan.get("planType"));
        assertEquals("2", String.valueOf(((Map<?, ?>) plan.get("access")).get("fk_numFuncionario")));
        assertEquals(2, ((List<?>) plan.get("elements")).size());
    }

    /**
     * The old editor lists club plans under menu item id 3; one is loaded, Leg press's load is
     * raised from 40 to 50 and the plan is created.
     */
    @Test
    public void theOldEditorLoadsAClubPlanAndCreatesThePlan() {
        VirtualGymEditTrainPlanActivity old = newPlan(R.id.itemNewPlanOldEditor, VirtualGymEditTrainPlanActivity.class);
        android.view.Menu menu = optionsMenu(old);
        // Item 3 only exists once the club plans have arrived, so the title check must wait for
        // it.
        waitFor("club plans in the menu", () -> menu.findItem(3) != null);
        assertTrue(menu.findItem(3).getTitle().toString().endsWith("Iniciação ao ginásio"));
        // Waits both for the getDatabaseData call and for the start-date text, so the form is
        // filled before a plan is loaded over it.
        waitFor("reference data", () -> server.calls().contains("api.php#getDatabaseData") && !text(old, R.id.inicioPlanoTextView).isEmpty());
        old.onOptionsItemSelected(menu.findItem(3));
        ListView list = old.findViewById(R.id.listExercisesListView);
        // Here two rows equal the two exercises: unlike the new editor, this list has no trailing
        // "add" row.
        waitFor("plan loaded", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // the values of Leg press: its load from 40 to 50
        row(list, 1).findViewById(R.id.imageViewEditExercise).performClick();
        // The edit icon on row 1 opens the values screen, where editText1 holds the load.
        VirtualGymEditExerciseValuesActivity values = follow(VirtualGymEditExerciseValuesActivity.class);
        assertEquals("Leg press", text(values, R.id.textViewNome));
        assertEquals("40", text(values, R.id.editText1));
        type(values, R.id.editText1, "50");
        click(values, R.id.buttonSave);
        giveResult(old, values);

        click(old, R.id.buttonGuardar);
        waitFor("created", () -> "O plano foi criado.".equals(dialogMessage()));
        Map<String, Object> plan = server.table("plans").get(server.table("plans").size() - 1);
        assertEquals("3", String.valueOf(plan.get("numEsquema")));
        // Both rows are stored in list order, and the second carries the edited load "50".
        assertEquals(2, ((List<?>) plan.get("rows")).size());
        assertEquals("Bicicleta", ((Map<?, ?>) ((List<?>) plan.get("rows")).get(0)).get("nome"));
        Map<?, ?> legPress = (Map<?, ?>) ((List<?>) plan.get("rows")).get(1);
        assertEquals("Leg press", legPress.get("nome"));
        assertEquals("50", legPress.get("carga"));
    }

    /**
     * Opens the old editor on plan 2 of member 101 and checks that saving rewrites that plan in
     * place instead of adding one.
     */
    @Test
    public void theOldEditorUpdatesAClientsPlan() {
        // nothing in the app opens the old editor on an existing plan: it is started as its code reads it, on plan 2 of member 101
        login("rui", "rui123");
        // numSocio and numEsquema go in as ints here, unlike the Strings that openHistory passes
        // under the same keys.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VirtualGymEditTrainPlanActivity.class);
        i.putExtra("numSocio", 101);
        i.putExtra("ultimoEsquema", 2);
        i.putExtra("edit", true);
        i.putExtra("prevData", false);
        i.putExtra("fk_idPlanoTreino", 2);
        i.putExtra("id_planoTreino", 2);
        i.putExtra("numEsquema", 2);
        i.putExtra("inicio", "2026-11-02");
        i.putExtra("fim", "2030-12-31");
        i.putExtra("intensidade", "Média");
        i.putExtra("metodoTreino", "Pirâmide");
        i.putExtra("tipoTrabalhoMuscular", "Força");
        i.putExtra("modoAplicacao", "Contínuo");
        i.putExtra("objetivo", "Hipertrofia");
        i.putExtra("observacoes", "Beber água");
        // setup() runs create, start and resume, so the loading begins before the first wait.
        VirtualGymEditTrainPlanActivity old = Robolectric.buildActivity(VirtualGymEditTrainPlanActivity.class, i).setup().get();
        ListView list = old.findViewById(R.id.listExercisesListView);
        waitFor("plan loaded", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // The scheme label is built from numEsquema 2 as "2º Esquema".
        assertEquals("2º Esquema", text(old, R.id.numEsquemaTextView));
        // This list prefixes the name with "1 - ", while the values screen below shows the bare
        // name.
        assertEquals("1 - Supino plano", ((TextView) row(list, 0).findViewById(R.id.textViewNome)).getText().toString());

        // the values of Supino plano: its load from 40 to 45
        row(list, 0).findViewById(R.id.imageViewEditExercise).performClick();
        VirtualGymEditExerciseValuesActivity values = follow(VirtualGymEditExerciseValuesActivity.class);
        assertEquals("Supino plano", text(values, R.id.textViewNome));
        assertEquals("40", text(values, R.id.editText1));
        type(values, R.id.editText1, "45");
        click(values, R.id.buttonSave);
        giveResult(old, values);

        // The plan count is taken before saving; an equal count afterwards shows that no new plan
        // was inserted.
        int plans = server.table("plans").size();
        click(old, R.id.buttonGuardar);
        waitFor("updated", () -> "O plano foi atualizado.".equals(dialogMessage()));
        assertEquals(plans, server.table("plans").size());
        // Index 1 is the second stored plan, which the next line confirms is id_planoTreino 2.
        Map<String, Object> plan = server.table("plans").get(1);
        assertEquals("2", String.valueOf(plan.get("id_planoTreino")));
        assertEquals("2", String.valueOf(plan.get("numEsquema")));
        // Rows are found by name or by typePlan rather than by position, since their stored order
        // is not asserted.
        Map<?, ?> supino = null, pilates = null;
        for (Object r : (List<?>) plan.get("rows")) {
            if ("Supino plano".equals(((Map<?, ?>) r).get("nome"))) supino = (Map<?, ?>) r;
            if ("5".equals(((Map<?, ?>) r).get("typePlan"))) pilates = (Map<?, ?>) r;
        }
        assertEquals("45", supino.get("carga"));
        // The unedited notes of Supino plano must survive the rewrite.
        assertEquals("Descer devagar", supino.get("observacoes"));
        // the plan's group class is kept with it
        assertEquals(6, ((List<?>) plan.get("rows")).size());
        // Six stored rows against three listed ones show that the save keeps rows the list never
        // displayed, here the group class with its own id and notes.
        assertEquals("1", pilates.get("id"));
        assertEquals("Levar toalha", pilates.get("observacoes"));
    }

    /**
     * Opens the client's current plan in the new editor, raises Supino plano's load from 40 to 45
     * through the values screen and checks the saved prescription and an update notification.
     */
    @Test
    public void editingAPlanChangesAnExercisesValuesAndTellsTheClient() {
        VirtualGymManageTrainPlanAtivity editor = editClientsPlan();
        ListView list = editor.findViewById(R.id.listExercisesListView);
        assertEquals("Supino plano", ((TextView) row(list, 0).findViewById(R.id.textViewNome)).getText().toString());
        // Rows 0 to 3 hold the plan's elements; the fifth row counted by editClientsPlan is the
        // "add" row.
        assertEquals("Pilates", ((TextView) row(list, 3).findViewById(R.id.textViewNome)).getText().toString());

        // rowMenu opens the row's popup and fires its listener with the edit item.
        rowMenu(list, 0, R.id.itemEdit);
        VirtualGymManageExercisesValuesActivity values = follow(VirtualGymManageExercisesValuesActivity.class);
        ViewGroup params = values.findViewById(R.id.linearLayoutAllParameters);
        View carga = null;
        // Parameter rows are generated, so Carga is found by its checkbox label; carga stays null
        // if no row has it.
        for (int i = 0; i < params.getChildCount(); i++)
            if ("Carga".equals(((TextView) params.getChildAt(i).findViewById(R.id.checkBox)).getText().toString())) carga = params.getChildAt(i);
        assertNotNull(carga);
        TextView value = carga.findViewById(R.id.editText);
        assertEquals("40", value.getText().toString());
        value.setText("45");
        click(values, R.id.buttonGuardar);
        giveResult(editor, values);

        click(editor, R.id.buttonGuardar);
        waitFor("notify question", () -> editor.getString(R.string.training_plan_update_notification_message).equals(dialogMessage()));
        dialogButton(android.R.id.button1);
        waitFor("client notified", () -> !server.table("trainingPlanNotifications").isEmpty());
        // An update is expected with messageType 0, unlike the 1 of a new plan.
        assertEquals("0", String.valueOf(server.table("trainingPlanNotifications").get(0).get("messageType")));
        Map<String, Object> plan = server.table("plans").get(1);
        assertEquals("Força e cardio", plan.get("nomePlano"));
        // Walks to the prescribed value of parameter 3 inside the element for exercise 11; saved
        // stays null if either is missing, so the assertion then fails.
        String saved = null;
        for (Object e : (List<?>) plan.get("elements"))
            if ("11".equals(String.valueOf(((Map<?, ?>) e).get("fk_idExercicios"))))
                for (Object v : (List<?>) ((Map<?, ?>) e).get("prescriptionValues"))
                    if ("3".equals(String.valueOf(((Map<?, ?>) v).get("fk_idParametrosPrescricaoTreino")))) saved = String.valueOf(((Map<?, ?>) v).get("valorPrescrito"));
        assertEquals("45", saved);
    }

    /**
     * Replaces Passadeira, through the row menu's change entry, with Bicicleta picked from a
     * catalogue filtered to one category.
     */
    @Test
    public void anExerciseIsReplacedByOneOfItsEquivalents() {
        VirtualGymManageTrainPlanAtivity editor = editClientsPlan();
        ListView list = editor.findViewById(R.id.listExercisesListView);
        assertEquals("Passadeira", ((TextView) row(list, 1).findViewById(R.id.textViewNome)).getText().toString());
        rowMenu(list, 1, R.id.itemChangeExe);
        VirtualGymManageTrainPlanAddExerciseAtivity add = follow(VirtualGymManageTrainPlanAddExerciseAtivity.class);
        RecyclerView catalogue = add.findViewById(R.id.listViewContent);
        waitFor("the catalogue", () -> catalogue.getAdapter() != null && catalogue.getAdapter().getItemCount() > 0);
        // The type button opens a list dialog of categories that chooseItem picks from.
        click(add, R.id.buttonSelectType);
        chooseItem("Cardio contínuo");
        tick(catalogue, "Bicicleta");
        click(add, R.id.buttonGuardar);
        giveResult(editor, add);
        // The replacement takes the same row 1 the old exercise had.
        assertEquals("Bicicleta", ((TextView) row(list, 1).findViewById(R.id.textViewNome)).getText().toString());

        click(editor, R.id.buttonGuardar);
        waitFor("notify question", () -> dialogMessage() != null);
        // button2 declines the notification, yet the plan is still saved.
        dialogButton(android.R.id.button2);
        // Waits until exercise 22 is stored, then requires that 21 is gone, so the exercise was
        // replaced and not merely added.
        waitFor("saved", () -> ((List<?>) server.table("plans").get(1).get("elements")).stream()
                .anyMatch(e -> "22".equals(String.valueOf(((Map<?, ?>) e).get("fk_idExercicios")))));
        assertTrue(((List<?>) server.table("plans").get(1).get("elements")).stream()
                .noneMatch(e -> "21".equals(String.valueOf(((Map<?, ?>) e).get("fk_idExercicios")))));
    }

    /**
     * In the old editor, sets the general info's notes, adds Burpees from the old catalogue and
     * creates the plan.
     */
    @Test
    public void theOldEditorAddsAnExerciseSetsTheGeneralInfoAndCreatesThePlan() {
        VirtualGymEditTrainPlanActivity old = newPlan(R.id.itemNewPlanOldEditor, VirtualGymEditTrainPlanActivity.class);
        waitFor("reference data", () -> server.calls().contains("api.php#getDatabaseData") && !text(old, R.id.inicioPlanoTextView).isEmpty());

        click(old, R.id.imageButtonEditGeneralInfo);
        VirtualGymEditTrainPlanGeneralInfoActivity info = follow(VirtualGymEditTrainPlanGeneralInfoActivity.class);
        // The info screen makes a second getDatabaseData call, so waiting for a count of two
        // ensures its fields are loaded before typing.
        waitFor("info loaded", () -> server.calls().stream().filter("api.php#getDatabaseData"::equals).count() == 2);
        type(info, R.id.editTextObs, "Treinar em jejum não");
        click(info, R.id.buttonSave);
        giveResult(old, info);

        android.view.Menu menu = optionsMenu(old);
        old.onOptionsItemSelected(menu.findItem(R.id.itemAddExercise));
        VirtualGymAddExerciseActivity add = follow(VirtualGymAddExerciseActivity.class);
        ListView catalogue = add.findViewById(R.id.listViewContent);
        waitFor("catalogue", () -> catalogue.getAdapter() != null && catalogue.getAdapter().getCount() == 1);
        assertEquals("Burpees", ((TextView) row(catalogue, 0).findViewById(R.id.textViewNome)).getText().toString());
        // In this catalogue a row is selected by clicking the row itself, not a checkbox.
        row(catalogue, 0).performClick();
        click(add, R.id.buttonGuardar);
        giveResult(old, add);
        ListView list = old.findViewById(R.id.listExercisesListView);
        // One row: the added exercise, since this editor's list has no "add" row.
        assertEquals(1, list.getAdapter().getCount());

        click(old, R.id.buttonGuardar);
        waitFor("created", () -> "O plano foi criado.".equals(dialogMessage()));
        Map<String, Object> plan = server.table("plans").get(server.table("plans").size() - 1);
        assertEquals("Treinar em jejum não", plan.get("observacoes"));
        assertEquals("Burpees", ((Map<?, ?>) ((List<?>) plan.get("rows")).get(0)).get("nome"));
        // The added exercise is stored with typePlan "1".
        assertEquals("1", ((Map<?, ?>) ((List<?>) plan.get("rows")).get(0)).get("typePlan"));
    }

    /**
     * The search text is typed right after create, before the screen starts, and the catalogue
     * that arrives later must still be shown.
     */
    @Test
    public void theOldEditorsExerciseSearchTypedBeforeTheCatalogueArrivesWaitsForIt() {
        VirtualGymEditTrainPlanActivity old = newPlan(R.id.itemNewPlanOldEditor, VirtualGymEditTrainPlanActivity.class);
        waitFor("reference data", () -> server.calls().contains("api.php#getDatabaseData") && !text(old, R.id.inicioPlanoTextView).isEmpty());
        old.onOptionsItemSelected(optionsMenu(old).findItem(R.id.itemAddExercise));
        // Takes the Intent the menu item fired so the add screen can be built one lifecycle step
        // at a time.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<VirtualGymAddExerciseActivity> screen =
                Robolectric.buildActivity(VirtualGymAddExerciseActivity.class, asked).create();
        type(screen.get(), R.id.inputSearch, "bur"); // at once, before the catalogue's answer is read
        VirtualGymAddExerciseActivity add = screen.start().resume().visible().get();
        ListView catalogue = add.findViewById(R.id.listViewContent);
        // The wait needs an adapter with one row, after the screen has started and resumed.
        waitFor("catalogue", () -> catalogue.getAdapter() != null && catalogue.getAdapter().getCount() == 1);
    }

    @Test
    public void theOldEditorRefusesAPlanWithoutPlanA() {
        VirtualGymEditTrainPlanActivity old = newPlan(R.id.itemNewPlanOldEditor, VirtualGymEditTrainPlanActivity.class);
        waitFor("reference data", () -> server.calls().contains("api.php#getDatabaseData") && !text(old, R.id.inicioPlanoTextView).isEmpty());
        int plans = server.table("plans").size();
        click(old, R.id.buttonGuardar);
        // Read straight after the click with no wait, so this check and its message are expected
        // right away.
        assertEquals("Tem de preencher o plano A!", dialogMessage());
        assertEquals(plans, server.table("plans").size());
    }

    /**
     * Adds a group class and a set through the "add" row and checks how each is stored.
     */
    @Test
    public void theNewEditorAddsAGroupClassAndASetFromTheCatalogue() {
        VirtualGymManageTrainPlanAtivity editor = newPlan(R.id.itemNewPlan, VirtualGymManageTrainPlanAtivity.class);
        ListView list = editor.findViewById(R.id.listExercisesListView);
        addFromCatalogue(editor, list, R.string.add_gc_label, "Pilates");
        addFromCatalogue(editor, list, R.string.add_set, "Circuito pernas");
        // Compared as sets because the two rows' order is not asserted.
        assertEquals(new java.util.TreeSet<>(List.of("Circuito pernas", "Pilates")), new java.util.TreeSet<>(List.of(
                ((TextView) row(list, 0).findViewById(R.id.textViewNome)).getText().toString(), ((TextView) row(list, 1).findViewById(R.id.textViewNome)).getText().toString())));

        click(editor, R.id.buttonGuardar);
        waitFor("notify question", () -> editor.getString(R.string.training_plan_save_notification_message).equals(dialogMessage()));
        // button2 declines the notification, so its table must stay empty.
        dialogButton(android.R.id.button2);
        assertTrue(server.table("trainingPlanNotifications").isEmpty());
        Map<String, Object> plan = server.table("plans").get(server.table("plans").size() - 1);
        Map<?, ?> groupClass = null, set = null;
        for (Object e : (List<?>) plan.get("elements")) {
            // Elements are told apart by elementTag; a missing tag leaves its variable null, and
            // the later assertion then fails.
            if ("groupClass".equals(((Map<?, ?>) e).get("elementTag"))) groupClass = (Map<?, ?>) e;
            if ("set".equals(((Map<?, ?>) e).get("elementTag"))) set = (Map<?, ?>) e;
        }
        assertEquals("1", String.valueOf(groupClass.get("fk_idAtividadesGrupo")));
        assertEquals("1", String.valueOf(set.get("fk_idConjuntosTreino")));
        // A set stores its exercises in its own setElementsList, here beginning with exercise 12.
        assertEquals("12", String.valueOf(((Map<?, ?>) ((List<?>) set.get("setElementsList")).get(0)).get("fk_idExercicios")));
    }

    /**
     * The edit button of an archived plan asks first; accepting opens the new editor in create
     * mode with an adapted copy of that plan.
     */
    @Test
    public void editingAPlanThatEndedLongAgoOffersANewOneBasedOnIt() {
        VirtualGymTrainingPlanHistoryActivity h = openHistory();
        // Switches the history to archived plans before row 0 is read.
        click(h, R.id.buttonArchivedPlans);
        row(h.findViewById(R.id.listViewPlans), 0).findViewById(R.id.buttonEdit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(h.getString(R.string.CustomListViewTrainingPlanAdapter_2), dialogMessage());
        dialogButton(android.R.id.button1);
        VirtualGymManageTrainPlanAtivity editor = follow(VirtualGymManageTrainPlanAtivity.class);
        // The default of true makes a missing extra fail as well as a true one.
        assertTrue(!editor.getIntent().getBooleanExtra("edit", true));
        assertTrue(text(editor, R.id.textViewName).startsWith("Adaptação"));
        // The action bar title must be the create label, not an edit one.
        assertEquals(editor.getString(R.string.create_plan_label), editor.getSupportActionBar().getTitle().toString());
    }

    /**
     * Adds plan type B with an exercise, switches back to A, gives A a phase, and checks how
     * types, elements and phases are stored.
     */
    @Test
    public void planTypesAndPhasesAreAddedAndSaved() {
        VirtualGymManageTrainPlanAtivity editor = newPlan(R.id.itemNewPlan, VirtualGymManageTrainPlanAtivity.class);
        ListView list = editor.findViewById(R.id.listExercisesListView);

        // a second plan type, B, which then gets an exercise
        click(editor, R.id.imageViewAddType);
        // The type label is the format string filled with the letter.
        chooseItem(String.format(editor.getString(R.string.VirtualGymMainActivity_1), "B"));
        // The "add" row now belongs to type B, so Burpees goes under B.
        row(list, list.getAdapter().getCount() - 1).performClick();
        chooseItem(editor.getString(R.string.add_exercise));
        VirtualGymManageTrainPlanAddExerciseAtivity add = follow(VirtualGymManageTrainPlanAddExerciseAtivity.class);
        RecyclerView catalogue = add.findViewById(R.id.listViewContent);
        waitFor("catalogue", () -> catalogue.getAdapter() != null && catalogue.getAdapter().getItemCount() > 0);
        tick(catalogue, "Burpees");
        click(add, R.id.buttonGuardar);
        giveResult(editor, add);

        // back to type A, which gets a phase
        click(editor, R.id.buttonChoosePlanType);
        // The chooser's entry for A must match exactly: the formatted label followed by " (0)".
        chooseItem(String.format(editor.getString(R.string.VirtualGymMainActivity_1), "A") + " (0)");
        row(list, list.getAdapter().getCount() - 1).performClick();
        chooseItem(editor.getString(R.string.create_fase));
        // Creating a phase opens a second list dialog from which the phase is picked.
        chooseItem("Aquecimento");
        assertEquals("Aquecimento", ((TextView) row(list, 0).findViewById(R.id.textViewNome)).getText().toString());

        click(editor, R.id.buttonGuardar);
        waitFor("notify question", () -> dialogMessage() != null);
        dialogButton(android.R.id.button2);
        Map<String, Object> plan = server.table("plans").get(server.table("plans").size() - 1);
        // Alternatives are expected in the order they were made, A then B.
        List<?> types = (List<?>) plan.get("alternatives");
        assertEquals(2, types.size());
        assertEquals("A", ((Map<?, ?>) types.get(0)).get("descricaoAlternativa"));
        assertEquals("B", ((Map<?, ?>) types.get(1)).get("descricaoAlternativa"));
        // The only element, Burpees, was added while B was current.
        assertEquals("B", ((Map<?, ?>) ((List<?>) plan.get("elements")).get(0)).get("descricaoAlternativa"));
        Map<?, ?> phase = (Map<?, ?>) ((List<?>) plan.get("phases")).get(0);
        assertEquals("Aquecimento", phase.get("descricaoFase"));
        assertEquals("A", phase.get("descricaoAlternativa"));
    }

    /**
     * Moves Burpees from the third row to the top by a dropped drag, writes notes for it, and
     * checks the stored order and notes.
     */
    @Test
    public void anExerciseDraggedToTheTopAndItsNotesAreSaved() {
        VirtualGymManageTrainPlanAtivity editor = editClientsPlan();
        ListView list = editor.findViewById(R.id.listExercisesListView);

        // long press Burpees (third) and drop it on the first row (Robolectric's View gives no drag to the
        // row's listener, so the drop goes to that listener as the framework would hand it)
        row(list, 2).performLongClick();
        // The DragEvent is built through reflection with only mAction set to a drop; its other
        // fields keep their defaults.
        android.view.DragEvent drop = org.robolectric.util.ReflectionHelpers.callConstructor(android.view.DragEvent.class);
        org.robolectric.util.ReflectionHelpers.setField(drop, "mAction", android.view.DragEvent.ACTION_DROP);
        View target = row(list, 0);
        // The row's drag listener is read from the private mListenerInfo and mOnDragListener
        // fields.
        Object listeners = org.robolectric.util.ReflectionHelpers.getField(target, "mListenerInfo");
        android.view.View.OnDragListener onDrag = org.robolectric.util.ReflectionHelpers.getField(listeners, "mOnDragListener");
        onDrag.onDrag(target, drop); // the drop as the framework delivers it to the row under the finger
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Burpees", ((TextView) row(list, 0).findViewById(R.id.textViewNome)).getText().toString());

        // notes of the exercise now first
        rowMenu(list, 0, R.id.itemObs);
        // Idles so the notes dialog is shown; first then finds the first EditText in its view
        // tree.
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.EditText notes = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class);
        notes.setText("Saltar alto");
        dialogButton(android.R.id.button1);

        click(editor, R.id.buttonGuardar);
        waitFor("notify question", () -> dialogMessage() != null);
        dialogButton(android.R.id.button2);
        // The first element of type A is the one with the smallest ordem; String.valueOf then
        // parseLong accepts either a number or a numeric string.
        Map<?, ?> first = null;
        for (Object e : (List<?>) server.table("plans").get(1).get("elements"))
            if ("A".equals(((Map<?, ?>) e).get("descricaoAlternativa")) && (first == null || Long.parseLong(String.valueOf(((Map<?, ?>) e).get("ordem"))) < Long.parseLong(String.valueOf(first.get("ordem")))))
                first = (Map<?, ?>) e;
        // Exercise 31 first, with the notes typed above, shows that both the move and the notes
        // were saved.
        assertEquals("31", String.valueOf(first.get("fk_idExercicios")));
        assertEquals("Saltar alto", first.get("observacoes"));
    }

    /**
     * Browses the new editor's catalogue by category, narrows it by a search and adds the one
     * match.
     */
    @Test
    public void theCatalogueIsBrowsedByCategoryAndSearched() {
        VirtualGymTrainingPlanHistoryActivity h = openHistory();
        shadowOf(h).clickMenuItem(R.id.itemNewPlan);
        VirtualGymManageTrainPlanAtivity editor = follow(VirtualGymManageTrainPlanAtivity.class);
        ListView list = editor.findViewById(R.id.listExercisesListView);
        row(list, list.getAdapter().getCount() - 1).performClick();
        chooseItem(editor.getString(R.string.add_exercise));
        VirtualGymManageTrainPlanAddExerciseAtivity add = follow(VirtualGymManageTrainPlanAddExerciseAtivity.class);
        RecyclerView catalogue = add.findViewById(R.id.listViewContent);
        // One item is expected before any category is chosen.
        waitFor("catalogue", () -> catalogue.getAdapter() != null && catalogue.getAdapter().getItemCount() == 1);

        click(add, R.id.buttonSelectType);
        chooseItem("Musculação");
        // Choosing Musculação should change the list to two items.
        waitFor("weights", () -> catalogue.getAdapter().getItemCount() == 2);
        android.widget.EditText search = add.findViewById(R.id.inputSearch);
        search.setText("leg");
        // The search runs on an Enter key press; idling lets its result reach the adapter before
        // the count is read.
        search.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, catalogue.getAdapter().getItemCount());
        tick(catalogue, "Leg press");
        click(add, R.id.buttonGuardar);
        giveResult(editor, add);
        assertEquals("Leg press", ((TextView) row(list, 0).findViewById(R.id.textViewNome)).getText().toString());
    }

    // ---- helpers

    private VirtualGymTrainingPlanHistoryActivity openHistory() {
        // Logs in before the activity is built.
        login("rui", "rui123");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VirtualGymTrainingPlanHistoryActivity.class);
        // These extras go in as Strings.
        i.putExtra("numSocio", "101");
        i.putExtra("numEsquema", "2");
        i.putExtra("id_planoTreino", "2");
        VirtualGymTrainingPlanHistoryActivity h = Robolectric.buildActivity(VirtualGymTrainingPlanHistoryActivity.class, i).setup().get();
        // Waits only for the adapter to exist, not for a row count.
        waitFor("plan history", () -> ((ListView) h.findViewById(R.id.listViewPlans)).getAdapter() != null);
        return h;
    }

    /** The new editor on the client's current plan (from its row in the history), loaded. */
    private VirtualGymManageTrainPlanAtivity editClientsPlan() {
        VirtualGymTrainingPlanHistoryActivity h = openHistory();
        // Row 0 of the history is taken as the client's current plan.
        row(h.findViewById(R.id.listViewPlans), 0).findViewById(R.id.buttonEdit).performClick();
        VirtualGymManageTrainPlanAtivity editor = follow(VirtualGymManageTrainPlanAtivity.class);
        ListView list = editor.findViewById(R.id.listExercisesListView);
        // Five rows: the plan's four elements plus the trailing "add" row.
        waitFor("plan loaded", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        return editor;
    }

    /** Picks the item from the options menu of the list's row i. */
    private static void rowMenu(ListView list, int i, int item) {
        // The popup's listener is called directly with the item found by id, instead of clicking
        // the popup.
        row(list, i).findViewById(R.id.imageViewOptions).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** From the plan history's menu item: the editor it opens. */
    private <T extends Activity> T newPlan(int menuItem, Class<T> editor) {
        // The history's menu item starts the editor, and follow returns it as the requested type.
        shadowOf(openHistory()).clickMenuItem(menuItem);
        return follow(editor);
    }

    /** The options menu as the action bar builds it when the user opens it. */
    private static android.view.Menu optionsMenu(Activity a) {
        // A fresh MenuBuilder is filled by the activity's own onCreateOptionsMenu each call.
        android.support.v7.view.menu.MenuBuilder m = new android.support.v7.view.menu.MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        return m;
    }

    /**
     * Searches depth-first and returns the first item whose title matches; an item with a submenu
     * is only searched, never matched itself, and null means no match.
     */
    private static android.view.MenuItem withTitle(android.view.Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            android.view.MenuItem it = menu.getItem(i);
            if (it.hasSubMenu()) {
                android.view.MenuItem f = withTitle(it.getSubMenu(), title);
                if (f != null) return f;
            } else if (title.equals(String.valueOf(it.getTitle()))) return it;
        }
        return null;
    }

    /** Through the list's "add" row: the catalogue of the kind (its label), with the named entry ticked and saved. */
    private static void addFromCatalogue(VirtualGymManageTrainPlanAtivity editor, ListView list, int kind, String name) {
        // Clicks the last row, which is the "add" row, then picks the kind's entry in the dialog.
        row(list, list.getAdapter().getCount() - 1).performClick();
        chooseItem(editor.getString(kind));
        VirtualGymManageTrainPlanAddExerciseAtivity add = follow(VirtualGymManageTrainPlanAddExerciseAtivity.class);
        RecyclerView catalogue = add.findViewById(R.id.listViewContent);
        waitFor("the catalogue", () -> catalogue.getAdapter() != null && catalogue.getAdapter().getItemCount() > 0);
        tick(catalogue, name);
        click(add, R.id.buttonGuardar);
        giveResult(editor, add);
    }

    /** Hands the finished child's result to the screen that started it. */
    private static void giveResult(Activity parent, Activity child) {
        // Fails with "child not finished" unless the child called finish; its own Intent stands in
        // as the request.
        assertTrue("child not finished", child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Idles so the parent's result handling is done before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tick(RecyclerView rv, String name) {
        // Measuring and laying out at 1080 by 4000 makes the RecyclerView create row views; only
        // rows that fit are searched, so a later one ends in "no row".
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            TextView t = v.findViewById(R.id.textViewNome);
            if (t != null && name.equals(t.getText().toString())) {
                ((CheckBox) v.findViewById(R.id.checkboxAdd)).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Picks the entry with this text in the list dialog shown last. */
    private static void chooseItem(String text) {
        // Idles first so a dialog requested just before is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // Accepts both the framework and the support AlertDialog; any other Dialog fails the cast.
        ListView l = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView() : ((android.support.v7.app.AlertDialog) d).getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (text.equals(String.valueOf(l.getAdapter().getItem(i)))) {
                // Clicks position i with no view, using i as the id as well.
                l.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no entry " + text);
    }
}
