/*
 * Drives the anamnesis form end to end under Robolectric. open reaches the form through the
 * client's questionnaire history screen and waits until the form has called the test server for
 * its risk stratification data and filled its question list. The tests find question rows with
 * row, switch question groups with chooseType, tick answers and watch which of radioButton1,
 * radioButton2 and radioButton3 the form checks. They then save and read what reached the server's
 * tables. Opening the same client a second time shows the stored answers, so a second save updates
 * the existing form instead of adding one.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhysicalAnamneseTest extends AppTestBase {

    @Test
    public void fillTheAnamnesisWithTheRiskStratificationThenReadItBack() {
        login("ana", "ana123");
        VirtualGymFichaAnamneseActivity form = open("101");
        // Client 101 starts at radioButton1 before any factor is answered, and the level checks
        // below build on that start.
        assertTrue(checked(form, R.id.radioButton1));
        View injury = row(form, "Tem alguma lesão?");
        injury.findViewById(R.id.radioButtonSim).performClick();
        ((EditText) injury.findViewById(R.id.editTextObs)).setText("Joelho");

        // The injury row was found in the group shown first; group 3 is the one that holds the
        // factor questions fr1 to fr9 used next.
        chooseType(form, 3);
        row(form, form.getString(R.string.fr1)).findViewById(R.id.radioButtonSim).performClick();
        row(form, form.getString(R.string.fr2)).findViewById(R.id.radioButtonSim).performClick();
        // Two factors answered Yes move the level from radioButton1 to radioButton2.
        assertTrue(checked(form, R.id.radioButton2));
        row(form, form.getString(R.string.fr9)).findViewById(R.id.radioButtonSim).performClick();
        // A Yes on fr9 lifts the level to radioButton3 even though only three factors are ticked.
        assertTrue(checked(form, R.id.radioButton3));
        click(form, R.id.buttonGuardar);
        waitFor("the saved message", () -> "A ficha de anamnese foi criada com sucesso".equals(dialogMessage()));
        // Answering the saved message with the positive button is what lets the form finish, as
        // the next line checks.
        PhysicalEvaluationTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        Map<String, Object> risk = server.table("riskStratification").get(0);
        // The expected string joins the stored values with spaces: fatorRisco 3, resposta1_fr 1,
        // resposta2_fr 1, resposta3_fr 0 and resposta_dc 1.
        assertEquals("3 1 1 0 1", risk.get("fatorRisco") + " " + risk.get("resposta1_fr") + " " + risk.get("resposta2_fr") + " " + risk.get("resposta3_fr") + " " + risk.get("resposta_dc"));

        // Reopening client 101 must load the saved form: the button takes the update label, and
        // the stored level and injury note come back.
        VirtualGymFichaAnamneseActivity again = open("101");
        assertEquals("ATUALIZAR FICHA", ((Button) again.findViewById(R.id.buttonGuardar)).getText().toString());
        assertTrue(checked(again, R.id.radioButton3));
        injury = row(again, "Tem alguma lesão?");
        assertTrue(((RadioButton) injury.findViewById(R.id.radioButtonSim)).isChecked());
        assertEquals("Joelho", ((EditText) injury.findViewById(R.id.editTextObs)).getText().toString());
        ((EditText) injury.findViewById(R.id.editTextObs)).setText("Joelho direito");
        click(again, R.id.buttonGuardar);
        waitFor("the updated message", () -> "A ficha de anamnese foi atualizada com sucesso".equals(dialogMessage()));
        // One stored form after the update shows that the second save replaced the answers instead
        // of creating a new form.
        assertEquals(1, server.table("anamneseForms").size());
        // The answer stored under key "1/2" must now hold the edited note in place of "Joelho".
        assertEquals("Joelho direito", server.table("anamneseAnswers").stream().filter(a -> "1/2".equals(a.get("key"))).findFirst().get().get("resposta"));
    }

    @Test
    public void aNumberAnswerOfZeroIsKeptWhenTheFieldIsLeft() {
        login("ana", "ana123");
        VirtualGymFichaAnamneseActivity form = open("101");
        chooseType(form, 1);
        EditText hours = row(form, "Quantas horas dorme por noite?").findViewById(R.id.editTextAnswer);
        hours.setText("0");
        // Calls the focus-loss listener directly, as leaving the field would, and the value "0"
        // must survive it without being cleared.
        hours.getOnFocusChangeListener().onFocusChange(hours, false);
        assertEquals("0", hours.getText().toString());
        click(form, R.id.buttonGuardar);
        waitFor("the saved message", () -> "A ficha de anamnese foi criada com sucesso".equals(dialogMessage()));
        // The sleep-hours answer is stored under key "1/4" as the string "0".
        assertEquals("0", server.table("anamneseAnswers").stream().filter(a -> "1/4".equals(a.get("key"))).findFirst().get().get("resposta"));
    }

    @Test
    public void riskRulesOfAgeSexAndFactors() {
        // a man of 47 starts at increased risk, and only a known disease raises it
        login("ana", "ana123");
        // Client 102 opens at radioButton2 with no factor answered.
        VirtualGymFichaAnamneseActivity man = open("102");
        assertTrue(checked(man, R.id.radioButton2));
        chooseType(man, 3);
        row(man, man.getString(R.string.fr10)).findViewById(R.id.radioButtonSim).performClick();
        assertTrue(checked(man, R.id.radioButton3));

        // a woman of 38: two factors mean increased risk, factor 8 takes one back
        VirtualGymFichaAnamneseActivity woman = open("101");
        chooseType(woman, 3);
        row(woman, woman.getString(R.string.fr3)).findViewById(R.id.radioButtonSim).performClick();
        row(woman, woman.getString(R.string.fr7)).findViewById(R.id.radioButtonSim).performClick();
        assertTrue(checked(woman, R.id.radioButton2));
        row(woman, woman.getString(R.string.fr8)).findViewById(R.id.radioButtonSim).performClick();
        assertTrue(checked(woman, R.id.radioButton1));
    }

    /** The anamnesis from the client's questionnaires of the type "Anamnese" (the extras that the clients list gives). */
    static VirtualGymFichaAnamneseActivity open(String numSocio) {
        // The cast to CharSequence selects the putExtra overload that stores the title as a
        // CharSequence extra rather than as a String.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VirtualGymInquiryHistoryActivity.class).putExtra("numSocio", numSocio)
                .putExtra("idTipoQuestionario", 2).putExtra("title", (CharSequence) "Anamnese");
        VirtualGymInquiryHistoryActivity history = Robolectric.buildActivity(VirtualGymInquiryHistoryActivity.class, i).setup().get();
        shadowOf(history).clickMenuItem(R.id.itemAnamnese);
        // follow takes the activity that the menu click started.
        VirtualGymFichaAnamneseActivity form = follow(VirtualGymFichaAnamneseActivity.class);
        // Waiting for both the server call and a set adapter keeps row from reading a list that is
        // not built yet.
        waitFor("the form", () -> server.calls().contains("apiAnamnese.php#getRiskStratificationData") && ((ListView) form.findViewById(R.id.listViewContent)).getAdapter() != null);
        return form;
    }

    static boolean checked(VirtualGymFichaAnamneseActivity form, int id) {
        // The id must belong to a RadioButton, or the cast throws ClassCastException.
        return ((RadioButton) form.findViewById(id)).isChecked();
    }

    /** Shows another group of questions (0, 1: the server's, 2: PAR-Q, 3: risk stratification). */
    static void chooseType(VirtualGymFichaAnamneseActivity form, int which) {
        click(form, R.id.buttonSelectType);
        // The index is a position in the dialog's list, so 3 clicks the fourth entry.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(which);
        // Idling the main looper lets the work started by the click finish before rows are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the question shown in the list (built as the list builds it). */
    static View row(VirtualGymFichaAnamneseActivity form, String question) {
        ListView lv = form.findViewById(R.id.listViewContent);
        for (int p = 0; p < lv.getAdapter().getCount(); p++) {
            // A null convertView makes the adapter build a fresh row at each position, so rows
            // outside the visible area can still be found.
            View v = lv.getAdapter().getView(p, null, lv);
            if (question.equals(((TextView) v.findViewById(R.id.textViewDesc)).getText().toString())) return v;
        }
        // Fails with the question text when no row matches.
        throw new AssertionError("no question " + question);
    }
}
