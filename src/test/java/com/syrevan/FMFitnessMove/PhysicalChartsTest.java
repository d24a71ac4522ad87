/*
 * Checks the physical evaluation charts screen, which is reached from the evaluations list through
 * the charts menu item. The screen loads a comparison page and a goal chart into two WebViews
 * inside a TabHost and fills text views with the last evaluation date, other activities and goal
 * values. For each WebView the tests read the URL it was told to load and fetch that URL
 * themselves with the same headers, so the page the server renders is checked too. The @Config
 * swaps Robolectric's TabHost shadows for empty ones so the real TabHost code runs. A client
 * without evaluations gets a warning and disabled controls.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhysicalChartsTest.RealTabHost.class, PhysicalChartsTest.RealTabSpec.class})
public class PhysicalChartsTest extends AppTestBase {
    /** Robolectric's own TabHost shadow adds no tab views, which the screen colours: the real TabHost instead. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Paired with RealTabHost so that tab specs also run the real code.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Test
    public void comparisonOfTheLastTwoEvaluationsAndTheGoalCharts() throws IOException {
        VirtualGymPhysicalEvaluationActivity list = PhysicalEvaluationTest.openEvaluations(login("ana", "ana123"));
        shadowOf(list).clickMenuItem(R.id.itemEvaluationCharts);
        VirtualGymPhysicalCondictionData charts = follow(VirtualGymPhysicalCondictionData.class);

        WebView comparison = charts.findViewById(R.id.webViewCharts);
        waitFor("the comparison page", () -> shadowOf(comparison).getLastLoadedUrl() != null);
        String url = shadowOf(comparison).getLastLoadedUrl();
        // Only the start and the end of the URL are fixed; the part in between is not checked.
        assertTrue(url, url.startsWith(server.baseUrl() + "charts/physical/bodyCompositionMobile.php?"));
        // Evaluations 1 and 2 are the two that are compared for client 101.
        assertTrue(url, url.endsWith("&numSocio=101&idAvaliacaoFisica1=1&idAvaliacaoFisica2=2&fk_idGrupoAvaliacaoFisica=1"));
        String page = fetch(url, shadowOf(comparison).getLastAdditionalHttpHeaders());
        // The weight row shows the older value, 72.5, next to the newer one, 68 kg.
        assertTrue(page, page.contains("<tr><td>Peso</td><td>72.5</td><td>68 kg</td></tr>"));
        // The expected date text comes from the ultima_avaliacao format string filled with the
        // date.
        assertEquals(charts.getString(R.string.ultima_avaliacao, "14-09-2025"), text(charts, R.id.textViewEvaluationDate));
        assertEquals("Natação ao fim de semana", text(charts, R.id.textViewOtherActivities));

        ((TabHost) charts.findViewById(R.id.tabHost)).setCurrentTab(1);
        // The second WebView only receives a URL after the switch to tab 1 on the line above.
        WebView goal = charts.findViewById(R.id.webViewCharts2);
        waitFor("the goal chart", () -> shadowOf(goal).getLastLoadedUrl() != null);
        assertEquals("Peso", text(charts, R.id.textViewGoalName));
        assertEquals("65", text(charts, R.id.textViewGoal));
        assertEquals("68", text(charts, R.id.textViewLastRegist));
        url = shadowOf(goal).getLastLoadedUrl();
        // The check ends at dataLimite=, so its value is not tested.
        assertTrue(url, url.startsWith(server.baseUrl() + "charts/lineChart/indexGoalRealValueMobile.php?fk_idMetas=1&fk_numSocio=101&dataInicio=2015-01-01&dataLimite="));
        page = fetch(url, shadowOf(goal).getLastAdditionalHttpHeaders());
        // The goal of 65 kg is listed with two recorded weights, and the newer one, 68, matches
        // textViewLastRegist.
        assertTrue(page, page.contains("<h3>Peso: 65 kg</h3><table><tr><td>2025-03-02 10:00:00</td><td>72.5</td></tr><tr><td>2025-09-14 18:30:00</td><td>68</td></tr></table>"));

        click(charts, R.id.imageButtonNext2);
        // The trailing "&" keeps an id such as 20 from matching goal 2.
        waitFor("the next goal", () -> shadowOf(goal).getLastLoadedUrl().contains("fk_idMetas=2&"));
        assertEquals("IMC", text(charts, R.id.textViewGoalName));
        // The new goal's last value is shown as the decimal text "25.0".
        assertEquals("25.0", text(charts, R.id.textViewLastRegist));
    }

    @Test
    public void aClientWithoutEvaluationsGetsAnEmptyListAndNoCharts() {
        // Client 103 has no evaluations, so the list shows textViewNoEvaluations.
        VirtualGymPhysicalEvaluationActivity list = PhysicalEvaluationTest.openEvaluations(login("ana", "ana123"), 103);
        waitFor("the empty list", () -> list.findViewById(R.id.textViewNoEvaluations).isShown());
        shadowOf(list).clickMenuItem(R.id.itemEvaluationCharts);
        // the answer comes before the screen has its menu
        ActivityController<VirtualGymPhysicalCondictionData> screen = Robolectric.buildActivity(VirtualGymPhysicalCondictionData.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create();
        // Only create has run at this point, so the warning can be checked before the screen is
        // started.
        VirtualGymPhysicalCondictionData charts = screen.get();
        // the warning stays under the later progress dialogs
        waitFor("the warning", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(android.R.id.message) != null
                && charts.getString(R.string.VirtualGymPhysicalCondictionData_8).equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())));
        // The remaining lifecycle steps build the options menu, which the next checks read.
        screen.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        // With no data, the options item stays hidden.
        assertTrue(!shadowOf(charts).getOptionsMenu().findItem(R.id.options).isVisible());
        assertEquals(charts.getString(R.string.VirtualGymPhysicalCondictionData_7), text(charts, R.id.textViewEvaluationDate));
        assertTrue(!charts.findViewById(R.id.bt_dataInicio).isEnabled());
    }

    /** The page as the WebView would get it, with the headers it sends. */
    static String fetch(String url, Map<String, String> headers) throws IOException {
        // Makes a real HTTP request to the test server at the URL that the WebView loaded.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The header map may be null when the WebView was given no extra headers.
        if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        // Asserting the status before reading makes any status other than 200 fail with its code.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies the body in chunks of up to 4096 bytes until read reports the end of the
            // stream.
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            // Decodes the body as UTF-8 so that accented text compares correctly against the
            // expected strings.
            return b.toString(StandardCharsets.UTF_8.name());
        }
    }
}
