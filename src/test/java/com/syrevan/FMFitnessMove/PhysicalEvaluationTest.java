/*
 * Robolectric tests that drive the physical evaluation screens for client 101. Each test follows
 * the client menu into the evaluation list, then into the edit form, fills fields by label and
 * confirms dialogs, then checks the rows the fake server stored in its "physEvaluations",
 * "physAnswers" and "physTestAnswers" tables. Lists and forms fill in only after server replies,
 * so each step idles the main looper or polls with waitFor before asserting. The static helpers
 * here (openEvaluations, answer, field and the stored-answer readers) are also used by the other
 * physical test classes.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.library.ManagerUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a screen tall enough that the form lists every row of a group
public class PhysicalEvaluationTest extends AppTestBase {

    /**
     * Covers the two seeded evaluations of client 101: it deletes the first one while tokens are
     * expired, then creates a new evaluation that has only a weight and a height.
     */
    @Test
    public void listDeleteAndCreateAnEvaluation() {
        VirtualGymPhysicalEvaluationActivity list = openEvaluations(login("ana", "ana123"));
        ListView lv = list.findViewById(R.id.listViewEvaluations);
        // The rows appear only after the list's server reply, so the test polls instead of
        // counting right away.
        waitFor("the two evaluations", () -> lv.getChildCount() == 2);
        assertEquals(list.getString(R.string.elaborado_por, "Ana"), text(lv.getChildAt(0), R.id.textViewProf));
        // Only the year at the end of the second row's date text is checked, not its day or month
        // wording.
        assertTrue(text(lv.getChildAt(1), R.id.textViewDates).endsWith("de 2025"));

        server.expireTokens(); // the delete asks for a new token first, then is made again
        lv.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        // Accepts the confirmation that the delete button raises; nothing is removed before this
        // tap.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the list without it", () -> lv.getChildCount() == 1);
        // The seeded table had two rows, so one remaining proves the server deleted exactly one.
        assertEquals(1, server.table("physEvaluations").size());

        shadowOf(list).clickMenuItem(R.id.itemNewEvaluation);
        VirtualGymEditPhyEvalActivity form = follow(VirtualGymEditPhyEvalActivity.class);
        waitFor("the form", () -> field(form, "Peso") != null);
        field(form, "Peso").setText("80");
        field(form, "Altura").setText("1.8");
        // IMC is recomputed as the fields change: 80 / (1.8 × 1.8) = 80 / 3.24 ≈ 24.69, shown with
        // one decimal as 24.7.
        assertEquals("24.7", field(form, "IMC").getText().toString());
        click(form, R.id.buttonGuardar);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The creation message is string VirtualGymEditPhyEvalActivity_23; an edit of an existing
        // evaluation shows _22 instead.
        waitFor("the saved message", () -> form.getString(R.string.VirtualGymEditPhyEvalActivity_23).equals(dialogMessage()));
        // The new evaluation sits at index 1 because one of the two seeded rows was deleted above.
        Map<String, Object> saved = server.table("physEvaluations").get(1);
        // Client 101, employee 1 and evaluation type 1 are stored on the new row.
        assertEquals("101 1 1", saved.get("fk_numSocio") + " " + saved.get("fk_numFuncionario") + " " + saved.get("fk_idTiposAvaliacaoFisica"));
        // The answers are stored in form order: weight, height, the computed IMC, then the values
        // kept for the two fields left alone.
        assertEquals("[80, 1.8, 24.7, 0, -]", answers(saved.get("idAvaliacaoFisica")).toString());
    }

    /**
     * Stamping a seeded evaluation with the current time makes it recent, so its edit button opens
     * it in place, while the older evaluation is offered as the base of a new one.
     */
    @Test
    public void editARecentEvaluationAndCreateOneFromAnOldOne() {
        // Seeded row 1, which the test later reads as id 2, gets the current time in the same date
        // pattern the server stores.
        server.table("physEvaluations").get(1).put("dataRegisto", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        VirtualGymPhysicalEvaluationActivity list = openEvaluations(login("ana", "ana123"));
        ListView lv = list.findViewById(R.id.listViewEvaluations);
        waitFor("the evaluations", () -> lv.getChildCount() == 2);

        // the recent one (2) opens as it is; the IMC follows the weight
        lv.getChildAt(0).findViewById(R.id.buttonEdit).performClick();
        VirtualGymEditPhyEvalActivity form = follow(VirtualGymEditPhyEvalActivity.class);
        waitFor("its answers", () -> field(form, "Peso") != null);
        // 68 is the weight already stored for evaluation 2, loaded into the form.
        assertEquals("68", field(form, "Peso").getText().toString());
        field(form, "Peso").setText("70");
        // 70 / (1.65 × 1.65) = 70 / 2.7225 ≈ 25.71, shown as 25.7.
        assertEquals("25.7", field(form, "IMC").getText().toString());
        click(form, R.id.buttonGuardar);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the updated message", () -> form.getString(R.string.VirtualGymEditPhyEvalActivity_22).equals(dialogMessage()));
        // Evaluation 2 itself is rewritten, and no new row is added.
        assertEquals("[70, 1.65, 25.7, 0, -]", answers(2).toString());

        // the old one (1) becomes the base of a new evaluation, with a next evaluation date picked
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the list takes one tap a second
        lv.getChildAt(1).findViewById(R.id.buttonEdit).performClick();
        // Idling lets the confirmation dialog for the old evaluation appear before its positive
        // button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        VirtualGymEditPhyEvalActivity copy = follow(VirtualGymEditPhyEvalActivity.class);
        waitFor("its answers", () -> field(copy, "Peso") != null);
        // 72.5 is the old evaluation's weight, copied into the new form.
        assertEquals("72.5", field(copy, "Peso").getText().toString());
        click(copy, R.id.buttonPicker);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((android.widget.DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2040, 0, 15);
        picker.findViewById(R.id.date_time_set).performClick();
        click(copy, R.id.buttonGuardar);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the created message", () -> copy.getString(R.string.VirtualGymEditPhyEvalActivity_23).equals(dialogMessage()));
        Map<String, Object> created = server.table("physEvaluations").get(2);
        assertTrue(String.valueOf(created.get("proximaAvaliacao")).startsWith("2040-01-15 "));
        // 72.5 / 2.7225 ≈ 26.63 gives IMC 26.6, and the copy also gets the two trailing field
        // values.
        assertEquals("[72.5, 1.65, 26.6, 0, -]", answers(created.get("idAvaliacaoFisica")).toString());
        // The base evaluation keeps its own three answers unchanged.
        assertEquals("[72.5, 1.65, 26.6]", answers(1).toString());
    }

    /**
     * Fills the general answers, then picks entry 1 of the buttonSelectType chooser, which brings
     * up test fields such as "1 RM". A second new evaluation then picks entry 1 of the
     * imageViewEditTypeEval chooser, which switches the form to the type labelled "Medidas".
     */
    @Test
    public void testAnswersOfAnotherGroupAndAnEvaluationOfAnotherType() {
        VirtualGymPhysicalEvaluationActivity list = openEvaluations(login("ana", "ana123"));
        shadowOf(list).clickMenuItem(R.id.itemNewEvaluation);
        VirtualGymEditPhyEvalActivity form = follow(VirtualGymEditPhyEvalActivity.class);
        waitFor("the form", () -> field(form, "Peso") != null);
        field(form, "Peso").setText("80");
        field(form, "Altura").setText("1.8");
        choose(form, R.id.buttonSelectType, 1);
        waitFor("the tests", () -> field(form, "1 RM") != null);
        field(form, "Após esforço").setText("120");
        field(form, "1 RM").setText("50");
        click(form, R.id.buttonGuardar);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the created message", () -> form.getString(R.string.VirtualGymEditPhyEvalActivity_23).equals(dialogMessage()));
        // For evaluation 3 only the two filled tests carry 120 and 50; the tests left untouched
        // are stored as 0.
        assertEquals("[0, 120, 50, 0]", testAnswers(3).toString());

        shadowOf(list).clickMenuItem(R.id.itemNewEvaluation);
        VirtualGymEditPhyEvalActivity quick = follow(VirtualGymEditPhyEvalActivity.class);
        waitFor("the form", () -> field(quick, "Peso") != null);
        choose(quick, R.id.imageViewEditTypeEval, 1);
        // Changing the type relabels buttonSelectType with the chosen type's name.
        assertEquals("Medidas", ((TextView) quick.findViewById(R.id.buttonSelectType)).getText().toString());
        waitFor("its fields", () -> field(quick, "Perímetro da cintura") != null);
        field(quick, "Perímetro da cintura").setText("82");
        click(quick, R.id.buttonGuardar);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the created message", () -> quick.getString(R.string.VirtualGymEditPhyEvalActivity_23).equals(dialogMessage()));
        Map<String, Object> created = server.table("physEvaluations").get(3);
        // Index 3 follows the two seeded rows and the evaluation created above; it has type 2 and
        // only the one waist answer.
        assertEquals("2 [82]", created.get("fk_idTiposAvaliacaoFisica") + " " + answers(created.get("idAvaliacaoFisica")));
    }

    /**
     * "8o" is not a number and the height is left empty, so the save shows a report and sends
     * nothing.
     */
    @Test
    public void missingAndInvalidAnswersAreNotSent() {
        VirtualGymPhysicalEvaluationActivity list = openEvaluations(login("ana", "ana123"));
        shadowOf(list).clickMenuItem(R.id.itemNewEvaluation);
        VirtualGymEditPhyEvalActivity form = follow(VirtualGymEditPhyEvalActivity.class);
        waitFor("the form", () -> field(form, "Peso") != null);
        field(form, "Peso").setText("8o");
        click(form, R.id.buttonGuardar);
        answer(DialogInterface.BUTTON_POSITIVE);
        String report = dialogMessage();
        // The invalid weight is listed under the _17 heading, inside its group "Composição
        // corporal".
        assertTrue(report, report.contains(form.getString(R.string.VirtualGymEditPhyEvalActivity_17) + "\n------------------------------------------\n\nComposição corporal\n\n\t\t - Peso"));
        // The report also carries the section headed by _16, and the untouched height appears in
        // it.
        assertTrue(report, report.contains(form.getString(R.string.VirtualGymEditPhyEvalActivity_16)));
        assertTrue(report, report.contains(" - Altura"));
        // The table still holds only its two seeded rows, so nothing reached the server.
        assertEquals(2, server.table("physEvaluations").size());
    }

    @Test
    public void anEvaluationDeletedMeanwhileClosesTheForm() {
        server.table("physEvaluations").get(1).put("dataRegisto", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        VirtualGymPhysicalEvaluationActivity list = openEvaluations(login("ana", "ana123"));
        ListView lv = list.findViewById(R.id.listViewEvaluations);
        waitFor("the evaluations", () -> lv.getChildCount() == 2);
        // The row is removed after the list has shown it, so the form's load finds the evaluation
        // gone.
        server.table("physEvaluations").remove(1);
        lv.getChildAt(0).findViewById(R.id.buttonEdit).performClick();
        VirtualGymEditPhyEvalActivity form = follow(VirtualGymEditPhyEvalActivity.class);
        waitFor("the message", () -> "Esta avaliação já não existe.".equals(dialogMessage()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting the "no longer exists" message finishes the form.
        assertTrue(form.isFinishing());
    }

    // ---- helpers

    /** The stored general answers of an evaluation, in the order saved. */
    static java.util.List<Object> answers(Object idAvaliacaoFisica) {
        // Ids are compared as strings, so a stored Integer 2 and a String "2" both match.
        java.util.List<Object> l = new java.util.ArrayList<>();
        for (Map<String, Object> a : server.table("physAnswers"))
            if (String.valueOf(a.get("fk_idAvaliacaoFisica")).equals(String.valueOf(idAvaliacaoFisica))) l.add(a.get("resposta"));
        return l;
    }

    /** The client menu (ManagerUtilities.showClientMenu) of client 101, and its "Avaliação física" row. */
    static VirtualGymPhysicalEvaluationActivity openEvaluations(MainActivity main) {
        return openEvaluations(main, 101);
    }

    static VirtualGymPhysicalEvaluationActivity openEvaluations(MainActivity main, int numSocio) {
        // Builds the client menu dialog directly for the given client, then idles so it is showing
        // before its option row is searched.
        new ManagerUtilities(main, main.getLayoutInflater(), null).showClientMenu(numSocio, "Sócio " + numSocio, "Sócio", 1, "Ativo", null);
        shadowOf(Looper.getMainLooper()).idle();
        // Picks the row whose label is string ManagerUtilities_10; clicking it starts the
        // evaluation list, which follow then waits for.
        View row = find(ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutOptions), main.getString(R.string.ManagerUtilities_10));
        row.performClick();
        return follow(VirtualGymPhysicalEvaluationActivity.class);
    }

    /** The row of the options list whose label is the text. */
    static View find(View options, String label) {
        ViewGroup g = (ViewGroup) options;
        for (int i = 0; i < g.getChildCount(); i++) {
            // Rows are matched on their R.id.textView label by exact equality; if no label
            // matches, null is returned.
            if (label.equals(text(g.getChildAt(i), R.id.textView))) return g.getChildAt(i);
        }
        return null;
    }

    static String text(View v, int id) {
        // The view must contain a TextView with that id, or the cast or the call fails.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The stored test answers of an evaluation, by test. */
    static java.util.List<Object> testAnswers(Object idAvaliacaoFisica) {
        java.util.List<Object> l = new java.util.ArrayList<>();
        for (Map<String, Object> a : server.table("physTestAnswers"))
            if (String.valueOf(a.get("fk_idAvaliacaoFisica")).equals(String.valueOf(idAvaliacaoFisica))) l.add(a.get("resposta"));
        return l;
    }

    /** Opens a chooser (type or group) and picks an entry. */
    static void choose(Activity form, int button, int which) {
        click(form, button);
        // The entry is chosen by its position in the dialog's list, counted from 0.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the dialog shown last. */
    static void answer(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails early when no dialog has been shown yet.
        assertNotNull(d);
        ((AlertDialog) d).getButton(which).performClick();
        // Idling runs whatever the button's click posted, such as a save or a reload.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The answer field of the form row whose label ends with the text, or null. */
    static EditText field(Activity form, String label) {
        // Only rows laid out as children of the ListView are searched, which is why the class asks
        // for a tall screen.
        ListView lv = form.findViewById(R.id.listViewContent);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            String desc = text(row, R.id.textViewDesc);
            // A label also matches when the row shows it with a leading "* ".
            if (desc.equals(label) || desc.equals("* " + label)) {
                EditText e = row.findViewById(R.id.editTextAnswer);
                // Rows whose answer box is hidden return their editTextObs field instead.
                return e.getVisibility() == View.VISIBLE ? e : row.findViewById(R.id.editTextObs);
            }
        }
        return null;
    }
}
