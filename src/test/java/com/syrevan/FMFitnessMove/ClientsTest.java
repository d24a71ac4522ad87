/*
 * Drives the clients section of the main screen under Robolectric: the paged list, text search,
 * filter dialogs, each row's icons and options menu, and the member form, against the test server
 * and shared preferences inherited from AppTestBase. Every test logs in and then waits through
 * clients() until the list shows an exact number of rows with no further page loading, reading
 * rows by building them from the adapter. Dialogs are reached as ShadowDialog's latest one and
 * their entries are found by visible text through find(), filterRow() and clickText(), each step
 * idling the main looper so posted UI work has run before the next check. Server behaviour is
 * checked through its recorded call list and its tables.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The clients section: the paged list, search and filters, the row's options, managers, contact, timeline, codes. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest extends AppTestBase {

    @Test
    public void clientsSectionListsTheGymsClientsWithTheirStatus() {
        MainActivity main = login("ana", "ana123");
        // The seeded gym has three clients, and the admin login sees all of them.
        ListView list = clients(main, 3);
        // Rows keep the server's order; row 0 is Carla Mendes, with her manager's first name in
        // the managers field.
        assertEquals("Carla Mendes", rowText(list, 0, R.id.itemTextViewNome));
        assertEquals("Rui", rowText(list, 0, R.id.itemTextViewGestores));
        // The counter beside the list shows the total the server reported.
        assertEquals("3", text(main, R.id.textViewTypeHistory2));
        // Row 2 is drawn with the pending-status icon and its name field reads "Protegido".
        ImageView status = row(list, 2).findViewById(R.id.imageViewClientStatus);
        assertEquals(R.drawable.cliente_pendente, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertEquals("Protegido", rowText(list, 2, R.id.itemTextViewNome));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        List<Map<String, Object>> table = server.table("clients");
        // Thirty copies of the second seeded client, numbered 104 to 133, take the table from 3 to
        // 33 rows.
        for (int n = 104; n < 134; n++) {
            Map<String, Object> c = new LinkedHashMap<>(table.get(1));
            c.put("numSocio", (long) n);
            c.put("nome", "Sócio " + n);
            table.add(c);
        }
        MainActivity main = login("ana", "ana123");
        // The first page shows 25 of them.
        ListView list = clients(main, 25);
        // Selecting the last loaded row, index 24, scrolls the list to its end and asks for the
        // next page; the remaining 8 bring the count to 33 and the last row to number 133.
        list.setSelection(24);
        waitFor("the second page", () -> list.getAdapter().getCount() == 33);
        assertEquals("133", rowText(list, 32, R.id.itemTextViewNum));
        // Exactly two page requests are made: the first page and the one triggered by scrolling.
        assertEquals(2, Collections.frequency(server.calls(), "apiUsers.php#getCustomersByPage"));
    }

    @Test
    public void searchByNameNumberAndEmail() {
        MainActivity main = login("ana", "ana123");
        clients(main, 3);
        // The query with the surname first still finds João Pereira, so word order does not matter
        // for the name search.
        search(main, "pereira joão");
        assertEquals("João Pereira", rowText(clients(main, 1), 0, R.id.itemTextViewNome));
        search(main, "103");
        assertEquals("103", rowText(clients(main, 1), 0, R.id.itemTextViewNum));
        // The search-type dialog switches to email search, where a partial address matches member
        // 101.
        click(main, R.id.imageViewChangeSearchType);
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewEmail).performClick();
        search(main, "carla.mendes");
        assertEquals("101", rowText(clients(main, 1), 0, R.id.itemTextViewNum));
        search(main, "nobody");
        // A query that matches nothing leaves the list empty and shows the no-data panel.
        clients(main, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.relativeLayoutNoData).getVisibility());
    }

    @Test
    public void dynamicFilterNarrowsTheList() {
        MainActivity main = login("ana", "ana123");
        clients(main, 3);
        click(main, R.id.imageViewFilterList);
        // The advanced-search entry opens the filter editor, which appears once the looper idles.
        ShadowDialog.getLatestDialog().findViewById(R.id.relativeLayoutAdvancedSearch).performClick();
        idle();
        Dialog filters = ShadowDialog.getLatestDialog();
        // The "Sexo" filter is chosen, its value panel opened and its positive option unticked
        // before confirming; the list narrows to members 101 and 103.
        clickText(filters.getWindow().getDecorView(), "Sexo");
        filters.findViewById(R.id.relativeLayoutNFiltrado).performClick();
        ((CheckBox) filters.findViewById(R.id.checkBoxPositive)).setChecked(false);
        filters.findViewById(R.id.textViewConfirm).performClick();
        ListView list = clients(main, 2);
        assertEquals("101", rowText(list, 0, R.id.itemTextViewNum));
        assertEquals("103", rowText(list, 1, R.id.itemTextViewNum));
    }

    @Test
    public void anInstructorSeesHisGymsClientsAndHisOwn() {
        MainActivity main = login("rui", "rui123");
        // The instructor's list holds two clients; the "Os meus sócios" entry narrows it to the
        // one he manages, member 101.
        clients(main, 2);
        click(main, R.id.imageViewFilterList);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Os meus sócios");
        ListView list = clients(main, 1);
        assertEquals("101", rowText(list, 0, R.id.itemTextViewNum));
    }

    @Test
    public void ageAndOrderFiltersOfTheDialog() {
        MainActivity main = login("ana", "ana123");
        clients(main, 3);
        click(main, R.id.imageViewFilterList);
        ShadowDialog.getLatestDialog().findViewById(R.id.relativeLayoutAdvancedSearch).performClick();
        idle();
        Dialog filters = ShadowDialog.getLatestDialog();
        // Sorting is set to the second choice of the "Ordenação" panel, then the age filter's
        // second comparison with 30 as bound; the result holds two clients, João Pereira first.
        clickText(filters.getWindow().getDecorView(), "Ordenação");
        filters.findViewById(R.id.relativeLayoutNFiltrado).performClick();
        ((Spinner) filters.findViewById(R.id.spinnerAge2)).setSelection(1);
        // Idling lets the sort spinner's listener run before the next panel is opened.
        idle();
        clickText(filters.getWindow().getDecorView(), "Idade");
        filters.findViewById(R.id.relativeLayoutNFiltrado).performClick();
        ((Spinner) filters.findViewById(R.id.spinnerAge)).setSelection(1);
        ((EditText) filters.findViewById(R.id.editTextAge)).setText("30");
        filters.findViewById(R.id.textViewConfirm).performClick();
        ListView list = clients(main, 2);
        assertEquals("João Pereira", rowText(list, 0, R.id.itemTextViewNome));
        assertEquals("Carla Mendes", rowText(list, 1, R.id.itemTextViewNome));
    }

    @Test
    public void savedFilterPinnedAndMadePredefined() {
        MainActivity main = login("ana", "ana123");
        clients(main, 3);
        click(main, R.id.imageViewFilterList);
        View active = filterRow(ShadowDialog.getLatestDialog(), "Sócios ativos");
        // The pin icon stores the filter's id, 304, in the "pinnedFiltersUsers" preference set.
        active.findViewById(R.id.imageView).performClick();
        assertTrue(prefs().getStringSet("pinnedFiltersUsers", null).contains("304"));
        // The predefined icon saves the filter on the server; the test waits until a row appears
        // in the "predefinedFilters" table.
        active.findViewById(R.id.imageViewPredefined).performClick();
        waitFor("the predefined filter saved", () -> !server.table("predefinedFilters").isEmpty());
        assertEquals(304L, server.table("predefinedFilters").get(0).get("fk_idFiltros"));

        // Pinned filters appear as chips on the main screen; tapping this one applies it and
        // leaves two clients.
        clickText(main.findViewById(R.id.linearLayoutPinned), "Sócios ativos");
        clients(main, 2);
        // the section opens again on the predefined filter
        main.onNavigationDrawerItemSelected(MainActivity.SECTION_CLIENTS);
        idle();
        clients(main, 2);
        assertEquals("2", text(main, R.id.textViewTypeHistory2));
    }

    @Test
    public void rowOptionsOpenTheClientsScreensWithItsExtras() {
        MainActivity main = login("ana", "ana123");
        ListView list = clients(main, 3);

        // option() returns the intent the chosen row option started; the history screen gets the
        // member number and the plan id as strings.
        Intent history = option(list, 0, main.getString(R.string.ManagerUtilities_9));
        assertEquals(VirtualGymTrainingPlanHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("101", history.getStringExtra("numSocio"));
        assertEquals("2", history.getStringExtra("id_planoTreino"));

        Intent evaluation = option(list, 0, main.getString(R.string.ManagerUtilities_10));
        assertEquals(VirtualGymPhysicalEvaluationActivity.class.getName(), evaluation.getComponent().getClassName());
        // The evaluation screen is given the member's sex.
        assertEquals("F", evaluation.getStringExtra("sex"));

        Intent inquiry = option(list, 0, "Satisfação");
        assertEquals(VirtualGymInquiryHistoryActivity.class.getName(), inquiry.getComponent().getClassName());
        assertEquals(1, inquiry.getIntExtra("idTipoQuestionario", 0));
        assertEquals("101", inquiry.getStringExtra("numSocio"));
        // The expected age is computed by the app's own getAge from 21 May 1988, so the check
        // holds whatever today's date is.
        Calendar born = Calendar.getInstance();
        born.set(1988, Calendar.MAY, 21);
        assertEquals(String.valueOf(VirtualGymListUsersActivity.getAge(born)), inquiry.getStringExtra("age"));

        // with the new inquiries off, the anamnesis row opens the client's anamnesis form
        com.syrevan.FMFitnessMove.library.LoginUtilities.newInquiry = false;
        // The finally block puts the static flag back to true even when an assertion here fails,
        // so later tests see it as before.
        try {
            Intent anamnesis = option(list, 0, main.getString(R.string.ManagerUtilities_11));
            assertEquals(VirtualGymFichaAnamneseActivity.class.getName(), anamnesis.getComponent().getClassName());
            assertEquals("101", anamnesis.getStringExtra("numSocio"));
        } finally {
            com.syrevan.FMFitnessMove.library.LoginUtilities.newInquiry = true;
        }

        // This option starts no screen itself; it sends a request, so the test waits for a call to
        // api.php instead of an intent.
        optionRow(list, 0, main.getString(R.string.ManagerUtilities_14)).performClick();
        // asks for the plans the employee can open (api.php, served by the training plans' area)
        waitFor("the plans the employee can open", () -> server.calls().stream().anyMatch(c -> c.startsWith("api.php")));

        // with the tasks module and the task types known, the first option adds a task for the client
        prefs().edit().putString("arrayModulos", "[\"1\",\"2\",\"3\",\"5\"]").apply();
        // One task type is added to both static lists the editor reads, with its description in
        // the second.
        VirtualGymTaskEditorActivity.todosTiposTarefas.add(new VirtualGymTaskEditorActivity.TipoTarefa(1, "Avaliação", 1, 1, 1, 1, 1,
                new ArrayList<>(), "#2E7D32", new ArrayList<>(), 0, 0, 0, 0, 0));
        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add("Avaliação");
        // Row 1 is member 102; the task editor receives the number as an int, unlike the string
        // extras above, along with the name.
        Intent task = option(list, 1, main.getString(R.string.ManagerUtilities_13));
        assertEquals(VirtualGymTaskEditorActivity.class.getName(), task.getComponent().getClassName());
        assertEquals(102, task.getIntExtra("numSocio", 0));
        assertEquals("João Pereira", task.getStringExtra("nome"));
    }

    @Test
    public void protectedClientGetsOnlyTheBlockedMenu() {
        MainActivity main = login("ana", "ana123");
        ListView list = clients(main, 3);
        // Tapping the protected client's row opens a plain AlertDialog whose list holds only the
        // cancel entry.
        list.performItemClick(row(list, 2), 2, 0);
        idle();
        android.app.AlertDialog blocked = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, blocked.getListView().getCount());
        assertEquals(main.getString(R.string.cancel_label), blocked.getListView().getItemAtPosition(0));
    }

    @Test
    public void changingAManagerShowsTheNewOneInTheRow() {
        MainActivity main = login("ana", "ana123");
        ListView list = clients(main, 3);
        // The manager icon opens a dialog of manager areas; each area row's edit icon opens the
        // employee picker.
        row(list, 0).findViewById(R.id.imageViewChangeManager).performClick();
        View nutrition = filterRow(ShadowDialog.getLatestDialog(), "Nutrição");
        nutrition.findViewById(R.id.imageViewEdit).performClick();
        // The picker is a support-library AlertDialog, so waiting for that type tells it apart
        // from the area dialog beneath it.
        waitFor("the employee picker", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog picker = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        Spinner employees = picker.findViewById(R.id.spinner);
        // Choosing the employee at position 3 sets the area spinner to "Nutrição" once its
        // listener has run.
        employees.setSelection(3);
        idle();
        assertEquals("Nutrição", ((Spinner) picker.findViewById(R.id.spinner2)).getSelectedItem());
        // The picker's positive button leads to a second, framework AlertDialog whose positive
        // button sends the change.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row reloads with the new manager added while Rui stays.
        waitFor("the row with the new manager", () -> rowText(list, 0, R.id.itemTextViewGestores).contains("Marta"));
        assertTrue(rowText(list, 0, R.id.itemTextViewGestores).contains("Rui"));
    }

    @Test
    public void contactCopiesEmailAndPhoneAndOpensTheMessageScreen() {
        MainActivity main = login("ana", "ana123");
        ListView list = clients(main, 3);
        row(list, 0).findViewById(R.id.imageViewSendNotification).performClick();
        Dialog contact = ShadowDialog.getLatestDialog();
        // Each copy button opens a small dialog; tapping its background copies the value, which is
        // read back from the system clipboard.
        contact.findViewById(R.id.textViewCopyEmail).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutBackGround).performClick();
        assertEquals("carla.mendes@example.com", clipboard());
        contact.findViewById(R.id.textViewCopyPhone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutBackGround).performClick();
        assertEquals("913000101", clipboard());
        contact.findViewById(R.id.buttonSendNotification).performClick();
        // The message screen is started for a result, and the recipients go through preferences as
        // the request type and a bracketed list of member numbers.
        Intent send = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VirtualGymNotificationSendNew.class.getName(), send.getComponent().getClassName());
        assertEquals("CLIENT", prefs().getString("TypeOfRequest", ""));
        assertEquals("[101]", prefs().getString("arrayOfClientOrEmployee", ""));

        // a client without the app can't get an in-app message
        row(list, 1).findViewById(R.id.imageViewSendNotification).performClick();
        // Row 1's contact dialog hides the send button.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.buttonSendNotification).getVisibility());
    }

    @Test
    public void timelinePageListsTheClientsEvents() throws Exception {
        MainActivity main = login("ana", "ana123");
        ListView list = clients(main, 3);
        row(list, 0).findViewById(R.id.imageViewClientHistory).performClick();
        // The timeline icon opens the generic web screen on a page whose first query parameter is
        // member 101.
        GenericWebView page = follow(GenericWebView.class);
        WebView web = page.findViewById(R.id.webView);
        waitFor("the timeline page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "userUtilities/clientTimeline/clientTimeline.php?fk_numSocio=101&"));
        // The page is fetched directly with the stored bearer token so its HTML can be checked.
        String html = get(url);
        assertTrue(html, html.contains("Carla Mendes") && html.contains("Inscrição no ginásio (Ana)") && html.contains("Entrada no ginásio"));
        // On the page the entry event comes before the registration event.
        assertTrue(html.indexOf("Entrada no ginásio") < html.indexOf("Inscrição no ginásio"));
    }

    @Test
    public void photoZoomShowsAStoredPhotoOnly() {
        MainActivity main = login("ana", "ana123");
        ListView list = clients(main, 3);
        row(list, 1).findViewById(R.id.itemImageViewExercise).performClick();
        // Both photo icons are tapped, 102 first, so the count below shows only a stored photo
        // opens a zoom.
        row(list, 0).findViewById(R.id.itemImageViewExercise).performClick();
        // the photo checks run one after the other (AsyncTask's serial executor): a task queued after them ends last
        boolean[] checked = {false};
        new android.os.AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) { return null; }
            protected void onPostExecute(Void v) { checked[0] = true; }
        }.execute();
        // Waiting on the sentinel flag and then idling lets the last check's result reach the UI
        // before the zoom dialogs are counted.
        waitFor("the photo checks", () -> checked[0]);
        idle();
        // 102 has no photo: only 101's zoom shows
        assertEquals(1, zooms());
    }

    @Test
    public void copyRegistrationCode() {
        MainActivity main = login("ana", "ana123");
        ListView list = clients(main, 3);
        // Row 1's code icon shows the registration code; tapping the dialog's background copies it
        // and dismisses the dialog.
        row(list, 1).findViewById(R.id.imageViewCopyRegCode).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("S102", ((TextView) d.findViewById(R.id.textViewMessage)).getText().toString());
        d.findViewById(R.id.linearLayoutBackGround).performClick();
        assertEquals("S102", clipboard());
        assertFalse(d.isShowing());
    }

    @Test
    public void memberFormUpdatesAndRegistersClients() {
        // nothing in the app opens this form; it is started here with the extras a client row holds
        MainActivity main = login("ana", "ana123");
        // Update mode receives the member's fields as string extras.
        Intent update = new Intent(main, VirtualGymManageNewUserActivity.class).putExtra("OpenInMode", "update")
                .putExtra("numSocio", "102").putExtra("nome", "João Pereira").putExtra("dataInscricao", "2023-06-01")
                .putExtra("email", "joao.pereira@example.com").putExtra("dataNascimento", "1979-09-03").putExtra("sexo", "M");
        VirtualGymManageNewUserActivity form = Robolectric.buildActivity(VirtualGymManageNewUserActivity.class, update).setup().get();
        // The title shows the update text.
        assertEquals(form.getString(R.string.VirtualGymManageNewUserActivity_1), text(form, R.id.textViewManageUser));
        type(form, R.id.editTextEmailUser, "joao@example.com");
        clickText(form.getWindow().getDecorView(), form.getString(R.string.manage_user_save));
        // The form finishes once the save is accepted; the toast names member 102 and the server's
        // row 1 holds the new email.
        waitFor("the form to close", form::isFinishing);
        assertEquals(String.format(form.getString(R.string.VirtualGymManageNewUserActivity_10), "102"), ShadowToast.getTextOfLatestToast());
        assertEquals("joao@example.com", server.table("clients").get(1).get("email"));

        // New mode opens with empty fields.
        Intent regist = new Intent(main, VirtualGymManageNewUserActivity.class).putExtra("OpenInMode", "new");
        VirtualGymManageNewUserActivity form2 = Robolectric.buildActivity(VirtualGymManageNewUserActivity.class, regist).setup().get();
        type(form2, R.id.editTextNumSocio, "102");
        clickText(form2.getWindow().getDecorView(), form2.getString(R.string.manage_user_save));
        // Saving without a name sets an error on the name field.
        assertEquals(form2.getString(R.string.VirtualGymManageNewUserActivity_3), ((EditText) form2.findViewById(R.id.editTextNameUser)).getError());
        type(form2, R.id.editTextNameUser, "Rita Alves");
        type(form2, R.id.editTextEntryDate, "2026-12-18");
        clickText(form2.getWindow().getDecorView(), form2.getString(R.string.manage_user_save));
        String inUse = String.format(form2.getString(R.string.VirtualGymManageNewUserActivity_8), "102");
        // With name and entry date filled in, number 102 is refused as already in use; the toast
        // says so and the form stays open.
        waitFor("the number in use", () -> inUse.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form2.isFinishing());
        // The free number 140 is accepted: the form closes, the client is appended as row 3 and
        // the toast reports its number.
        type(form2, R.id.editTextNumSocio, "140");
        clickText(form2.getWindow().getDecorView(), form2.getString(R.string.manage_user_save));
        // The variable is reused so the closing wait below reads the second form.
        form = form2;
        waitFor("the form to close", form::isFinishing);
        assertEquals("Rita Alves", server.table("clients").get(3).get("nome"));
        assertEquals(String.format(form.getString(R.string.VirtualGymManageNewUserActivity_6), "140"), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers

    private static void idle() {
        // Runs every task posted to the main looper, so listeners, posted dialogs and adapter
        // updates have happened before the next read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView clients(MainActivity main, int count) {
        ListView list = main.findViewById(R.id.listUsersListView);
        // The exact count together with isLoadingMoreItems being false means no page request is
        // pending, so the count cannot change under the assertions; a list that never reaches the
        // count never satisfies the wait.
        waitFor(count + " clients", () -> list.getAdapter() != null && list.getAdapter().getCount() == count
                && !((VirtualGymListUsersActivity) main.getCurrentFragment()).isLoadingMoreItems);
        idle();
        return list;
    }

    private static View row(ListView list, int position) {
        // Idling first lets pending adapter changes land; getView with no recycled view builds a
        // fresh row from the current data.
        idle();
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Types in the search box (shown from the action bar's search) and presses Enter. */
    private static void search(MainActivity main, String text) {
        EditText box = main.findViewById(R.id.inputSearch);
        box.setText(text);
        // A key-up Enter submits the query, and idling lets its request start.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** Taps the client's row and, in its options menu, the option with the label. */
    private static View optionRow(ListView list, int position, String label) {
        // performItemClick goes through the list's item listener, which opens the row's options
        // menu.
        list.performItemClick(row(list, position), position, 0);
        idle();
        return filterRow(ShadowDialog.getLatestDialog(), label);
    }

    private static Intent option(ListView list, int position, String label) {
        optionRow(list, position, label).performClick();
        idle();
        // The application's shadow yields the next intent started; a null means the option started
        // nothing, and the test fails with its label.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(label + " opens nothing", next);
        return next;
    }

    /** The row (a child of one of the dialogs' row lists) that holds the text. */
    private static View filterRow(Dialog d, String label) {
        TextView t = find(d.getWindow().getDecorView(), label);
        assertNotNull("no " + label, t);
        // The containers whose direct children are the dialogs' rows.
        List<Integer> lists = java.util.Arrays.asList(R.id.linearLayoutOptions, R.id.linearLayoutMostUsedFilters,
                R.id.linearLayoutOtherFilters, R.id.linearLayoutAllManagers);
        View v = t;
        while (!lists.contains(((View) v.getParent()).getId())) v = (View) v.getParent();
        return v;
    }

    private static TextView find(View root, String text) {
        // Depth-first in child order; the first view whose whole text equals the string wins, so a
        // partial match is not found.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** Clicks the text, or its nearest ancestor that listens for clicks. */
    private static void clickText(View root, String text) {
        View v = find(root, text);
        assertNotNull("no " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static long zooms() {
        // Counts every dialog shown so far that contains the zoom image.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.imageViewZoom) != null).count();
    }

    private static String clipboard() {
        ClipboardManager c = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the first item of the primary clip.
        return c.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The token stored in preferences at login authorises the request.
        c.setRequestProperty("Authorization", "Bearer " + prefs().getString("accessToken", ""));
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies in 4096-byte chunks until read returns no more bytes, then decodes the whole
            // body as UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
