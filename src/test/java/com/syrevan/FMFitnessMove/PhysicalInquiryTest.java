/*
 * Robolectric tests of client 101's questionnaire history. The history screen opens a
 * GenericWebView on the server's form page, and Robolectric's WebView runs no page. So the tests
 * fetch the page themselves, post the form over HTTP with its hidden fields and the chosen
 * answers, and feed the reply's console.log message into the screen's WebChromeClient. That
 * message raises the saved dialog, and the screen sets RESULT_SAVED and finishes. The history is
 * then reloaded and the server's "inquiries" table is checked.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.ListView;

import com.syrevan.FMFitnessMove.library.ConstantsNew;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PhysicalInquiryTest extends AppTestBase {

    @Test
    public void fillEditAndDeleteQuestionnaires() throws IOException {
        login("ana", "ana123");
        // what the clients list gives for the questionnaire type "Satisfação" (from getAllMobileFilters)
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VirtualGymInquiryHistoryActivity.class).putExtra("numSocio", "101")
                .putExtra("sex", "F").putExtra("age", "38").putExtra("idTipoQuestionario", 1).putExtra("title", (CharSequence) "Satisfação");
        // The controller is kept so the history can be paused and resumed to reload after the form
        // closes.
        ActivityController<VirtualGymInquiryHistoryActivity> screen = Robolectric.buildActivity(VirtualGymInquiryHistoryActivity.class, i).setup();
        VirtualGymInquiryHistoryActivity history = screen.get();
        ListView lv = history.findViewById(R.id.listViewInquiries);
        // Client 101 starts with one questionnaire of this type.
        waitFor("the questionnaire", () -> lv.getChildCount() == 1);

        // a new one, filled in the form page, which tells the app to close
        shadowOf(history).clickMenuItem(R.id.itemNewInquiry);
        GenericWebView web = follow(GenericWebView.class);
        String page = formPage(web);
        assertTrue(page, page.contains("Como avalia o acompanhamento?"));
        submit(web, page, "p1", "Excelente", "p2", "Nada");
        assertEquals(RESULT_SAVED, shadowOf(web).getResultCode());
        assertTrue(web.isFinishing());
        // Pausing and resuming makes the history load again and pick up the new questionnaire.
        screen.pause().resume();
        waitFor("both questionnaires", () -> lv.getChildCount() == 2);
        Map<String, Object> created = server.table("inquiries").get(1);
        // Answers are stored keyed by question number, p1 as 1 and p2 as 2.
        assertEquals("{1=Excelente, 2=Nada}", created.get("respostas").toString());

        // the new one (first row) is edited in place
        lv.getChildAt(0).findViewById(R.id.buttonEdit).performClick();
        web = follow(GenericWebView.class);
        page = formPage(web);
        // The edit's form URL carries updateInquiry=1 and the questionnaire id 2.
        assertTrue(shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl().contains("&updateInquiry=1&idQuestionarios=2&"));
        assertTrue(page, page.contains("value=\"Excelente\""));
        submit(web, page, "p1", "Bom", "p2", "Nada");
        // The count is unchanged, and created, the map the server holds, now shows the edited
        // answers.
        assertEquals(2, server.table("inquiries").size());
        assertEquals("{1=Bom, 2=Nada}", created.get("respostas").toString());

        // the old one (second row) goes: asked first
        lv.getChildAt(1).findViewById(R.id.buttonDelete).performClick();
        PhysicalEvaluationTest.answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the list without it", () -> lv.getChildCount() == 1);
        assertEquals(1, server.table("inquiries").size());
    }

    /**
     * Editing the one old questionnaire first asks a question; accepting opens a form prefilled
     * with its answers, and saving creates a new row.
     */
    @Test
    public void anOldQuestionnaireIsCopiedIntoANewOne() throws IOException {
        login("ana", "ana123");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VirtualGymInquiryHistoryActivity.class).putExtra("numSocio", "101")
                .putExtra("idTipoQuestionario", 1).putExtra("title", (CharSequence) "Satisfação");
        VirtualGymInquiryHistoryActivity history = Robolectric.buildActivity(VirtualGymInquiryHistoryActivity.class, i).setup().get();
        ListView lv = history.findViewById(R.id.listViewInquiries);
        waitFor("the questionnaire", () -> lv.getChildCount() == 1);
        lv.getChildAt(0).findViewById(R.id.buttonEdit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PhysicalEvaluationTest.answer(DialogInterface.BUTTON_POSITIVE);
        GenericWebView web = follow(GenericWebView.class);
        String page = formPage(web);
        assertTrue(page, page.contains("value=\"Mais aulas de grupo\""));
        submit(web, page, "p1", "Razoável", "p2", "Mais aulas de grupo");
        // The copy is the new row at index 1, holding the changed first answer.
        assertEquals("{1=Razoável, 2=Mais aulas de grupo}", server.table("inquiries").get(1).get("respostas").toString());
        // The original row 0 keeps its answers.
        assertEquals("{1=Muito bom, 2=Mais aulas de grupo}", server.table("inquiries").get(0).get("respostas").toString());
    }

    /**
     * The result code the web screen sets once the page reports a save.
     */
    static final int RESULT_SAVED = ConstantsNew.WEB_GENERIC_UPDATE;

    /** Waits for the form page the screen loads and gets it from the server. */
    static String formPage(GenericWebView web) throws IOException {
        WebView view = web.findViewById(R.id.webView);
        waitFor("the form page", () -> shadowOf(view).getLastLoadedUrl() != null);
        String url = shadowOf(view).getLastLoadedUrl();
        // The URL names the client, employee 1, questionnaire type 1 and typeOS 8, and ends with a
        // token.
        assertTrue(url, url.startsWith(server.baseUrl() + "closeInquiryForm/?numSocio=101&numFuncionario=1&idTipoQuestionario=1&typeOS=8&token="));
        // The page is fetched with the same extra HTTP headers the WebView was asked to send.
        return PhysicalChartsTest.fetch(url, shadowOf(view).getLastAdditionalHttpHeaders());
    }

    /** Sends the form as the browser would (its hidden fields plus the answers), then passes the page's console message to the screen and taps Ok. */
    static void submit(GenericWebView web, String page, String... answers) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        // Only hidden inputs written exactly in the order type, name, value are picked up.
        Matcher h = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(page);
        while (h.find()) fields.put(h.group(1), h.group(2));
        // Answers come as name/value pairs: "p1", "Bom" sets field p1 and overrides any hidden
        // field of that name.
        for (int k = 0; k < answers.length; k += 2) fields.put(answers[k], answers[k + 1]);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> f : fields.entrySet())
            body.append(body.length() == 0 ? "" : "&").append(f.getKey()).append('=').append(URLEncoder.encode(f.getValue(), "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "closeInquiryForm/save").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The reply must contain a console.log call whose single-quoted message has no quote
        // inside it.
        Matcher log = Pattern.compile("console\\.log\\('([^']*)'\\)").matcher(reply);
        assertTrue(reply, log.find());
        WebView view = web.findViewById(R.id.webView);
        // Hands the page's log line to the screen as the browser would, which is what triggers the
        // saved dialog.
        shadowOf(view).getWebChromeClient().onConsoleMessage(new ConsoleMessage(log.group(1), "", 1, ConsoleMessage.MessageLevel.LOG));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Questionário guardado.", dialogMessage());
        PhysicalEvaluationTest.answer(DialogInterface.BUTTON_POSITIVE);
    }
}
