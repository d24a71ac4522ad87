/*
 * Drives the challenges section under Robolectric against the test server from AppTestBase. Each
 * test logs in, opens the section, picks a challenge from its dialog and reads the ranking rows
 * back as strings. openChallenges must run first and returns the fragment once its challenge list
 * has loaded. choose then waits for a fresh server call before rows reads the list, so a test can
 * change the server's tables between two readings and see the ranking fetched again.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChallengesTest extends AppTestBase {

    @Test
    public void theChallengesSectionShowsTheRankingOfTheChosenChallenge() {
        VirtualGymChallengesRankings f = openChallenges("ana", "ana123");
        assertEquals("Desafio de inverno - Supino: carga máxima (kg)", f.challengesDescs.get(0));

        choose(f, 0);
        assertEquals("Supino: carga máxima (kg)", ((TextView) f.rootView.findViewById(R.id.textViewWinCriteria)).getText().toString());
        // the best result of each client, the highest first
        assertEquals(List.of("1 101 Carla Mendes 70", "2 102 João Pereira 65"), rows(f));

        // a new result is counted on the next reading
        server.table("challengeResults").add(new java.util.HashMap<>(java.util.Map.of("fk_idDesafiosPlanoTreino", 1L,
                "fk_idEvolucoesTreino", 1L, "fk_numSocio", 102L, "registo", 75L, "data", "2025-12-01")));
        // Client 102 now has 75 against his earlier 65, so his best beats client 101's 70 and the
        // two swap places.
        choose(f, 0);
        assertEquals(List.of("1 102 João Pereira 75", "2 101 Carla Mendes 70"), rows(f));
    }

    @Test
    public void aTimedCriterionRanksTheLowestFirstAndEachEmployeeSeesTheChallengesOfHisGyms() {
        VirtualGymChallengesRankings f = openChallenges("rui", "rui123");
        // rui works at Ginásio Centro only: the challenge of Ginásio Norte is not his
        assertEquals(2, f.challenges.size());
        // Item 1 has a timed criterion, so the lower value, 98, ranks above 110.
        choose(f, 1);
        assertEquals(List.of("1 102 João Pereira 98", "2 101 Carla Mendes 110"), rows(f));
    }

    @Test
    public void aChallengeThatNoLongerExistsShowsTheServersMessage() {
        VirtualGymChallengesRankings f = openChallenges("ana", "ana123");
        // With the criteria table emptied, the next ranking request is answered with the server's
        // message instead of a ranking.
        server.table("challengeCriteria").clear();
        choose(f, 0);
        waitFor("the message", () -> "Este desafio já não existe.".equals(dialogMessage()));
    }

    private VirtualGymChallengesRankings openChallenges(String user, String password) {
        MainActivity main = login(user, password);
        main.onNavigationDrawerItemSelected(MainActivity.SECTION_CHALLENGES);
        shadowOf(Looper.getMainLooper()).idle();
        VirtualGymChallengesRankings f = (VirtualGymChallengesRankings) main.getCurrentFragment();
        // An index of -1 means no challenge is chosen yet, and a non-empty list means the
        // challenges have arrived from the server.
        waitFor("the challenges", () -> f.chooseChallengeIndex == -1 && !f.challenges.isEmpty());
        return f;
    }

    /** Taps the challenge button and the item of the list, then waits for its ranking. */
    private void choose(VirtualGymChallengesRankings f, int item) {
        // Counting the calls first makes the wait require a new request; otherwise a progress
        // dialog not yet shown would end the wait at once.
        int before = server.calls().size();
        f.buttonChooseChallenge.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(item);
        waitFor("the ranking", () -> server.calls().size() > before && !f.progressDialog.isShowing());
    }

    private List<String> rows(VirtualGymChallengesRankings f) {
        ListView l = f.listViewChallengeRanking;
        List<String> r = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row, which is read as position,
            // client number, name and points joined by spaces.
            View v = l.getAdapter().getView(i, null, l);
            r.add(((TextView) v.findViewById(R.id.textViewPosition)).getText() + " " + ((TextView) v.findViewById(R.id.textViewNumSocio)).getText()
                    + " " + ((TextView) v.findViewById(R.id.textViewName)).getText() + " " + ((TextView) v.findViewById(R.id.textViewPoints)).getText());
        }
        return r;
    }
}
