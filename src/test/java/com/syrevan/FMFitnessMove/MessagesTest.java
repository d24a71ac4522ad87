/*
 * Exercises the messaging screens with the first employee logged in: the conversations list, a
 * conversation's thread, composing to employees or clients, push notifications from the messaging
 * service, and attachment download and upload. Lists are read from their laid-out child views, so
 * layout() first measures the window at 800 by 1280 pixels. swipe, tapButton and touch drive row
 * gestures with raw touch events. Results are checked on screen and in the stub server's tables,
 * mostly through field(), which reads one message by id. Activities are chained by hand: started()
 * peeks at an intent, follow() takes the new screen, and finishInto() returns a finished child's
 * result to the main screen.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.syrevan.FMFitnessMove.fcm.FcmMessageService;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.UploudMessageMediaToServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Notifications and messages: the conversations section, a conversation, a new message, push notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class MessagesTest extends AppTestBase {

    /**
     * Each row reads as title and subject. A search by number or by name must keep only the
     * matching conversation, and a subject search must do the same.
     */
    @Test
    public void notificationsSectionListsConversationsAndSearchesByNameAndSubject() {
        Fragment list = openNotifications();
        RecyclerView rv = list.getView().findViewById(R.id.listNotifications);
        assertEquals("[Carla Mendes: Dúvida sobre a aula, Marta: Horário de férias, Rui (3): Plano da Carla]", rows(rv).toString());

        search(list, R.id.inputSearch, "2");
        assertEquals("[Rui (3): Plano da Carla]", rows(rv).toString());
        search(list, R.id.inputSearch, "carla");
        assertEquals("[Carla Mendes: Dúvida sobre a aula]", rows(rv).toString());
        // The name field is emptied first, so the subject search below is not narrowed by the
        // earlier name.
        search(list, R.id.inputSearch, "");
        search(list, R.id.inputSearchSubject, "férias");
        assertEquals("[Marta: Horário de férias]", rows(rv).toString());
    }

    @Test
    public void swipeMarksUnreadArchivesAndDeletesAConversation() {
        Fragment list = openNotifications();
        RecyclerView rv = list.getView().findViewById(R.id.listNotifications);
        // Row 0 starts out read, so its title is not bold.
        assertFalse(bold(rv, 0));

        // the buttons behind a row: archive, delete, mark unread
        swipe(rv, 0);
        // Button 2 of the three marks the conversation unread: its title turns bold and message 5
        // goes back to status 0 on the server.
        tapButton(rv, 0, 2, 3);
        waitFor("the unread mark", () -> bold(rv, 0));
        assertEquals("0", field(5, "statusLeitura"));

        swipe(rv, 0);
        // Button 0 archives the conversation. The conversation leaves the list and the archive
        // table ends with two rows.
        tapButton(rv, 0, 0, 3);
        waitFor("the archive", () -> rv.getAdapter().getItemCount() == 2);
        assertEquals("[Marta: Horário de férias, Rui (3): Plano da Carla]", rows(rv).toString());
        assertEquals(2, server.table("messageArchive").size());

        swipe(rv, 1);
        // Button 1 deletes, after the confirmation's positive button. The checks expect message 1
        // flagged as deleted by its recipient and message 2 as deleted by its sender.
        tapButton(rv, 1, 1, 3);
        dialogButton(android.R.id.button1);
        waitFor("the delete", () -> rv.getAdapter().getItemCount() == 1);
        assertEquals("1", field(1, "deletedByDestino"));
        assertEquals("1", field(2, "deletedByRemetente"));
    }

    @Test
    public void conversationsComeInPagesOf25AsTheListScrolls() {
        // Adds 30 conversations, each with its own subject and one message from employee 2 to
        // employee 1. With the three already seeded, that makes 33 in all.
        for (int i = 0; i < 30; i++) {
            server.table("messageSubjects").add(new HashMap<>(Map.of("idFuncionarioMensagensAssunto", 100L + i, "assunto", "Turno " + i, "type", 1L)));
            Map<String, Object> m = new HashMap<>(Map.of("id_funcionarios_mensagens", 100L + i, "fk_idFuncionarioMensagensAssunto", 100L + i,
                    "data_registo", String.format("2026-11-%02d 12:00:00", i % 28 + 1), "mensagem", "Turno " + i, "numFuncionarioRemetente", 2L,
                    "numFuncionarioDestino", 1L, "statusLeitura", 1L, "deletedByRemetente", 0L, "deletedByDestino", 0L, "mediaType", 0L));
            server.table("messages").add(m);
        }
        Fragment list = openNotifications();
        RecyclerView rv = list.getView().findViewById(R.id.listNotifications);
        // The first page holds 25 conversations. Scrolling to the end loads the other 8, for 33 in
        // all, and makes the second call to the filtered list endpoint.
        assertEquals(25, rv.getAdapter().getItemCount());
        layout(rv);
        rv.scrollBy(0, 100000);
        waitFor("the next page", () -> rv.getAdapter().getItemCount() == 33);
        assertEquals(2, server.calls().stream().filter("apiPushNotifications.php#getAllEmployeeNotificationsWithFilters"::equals).count());
        // With all 33 loaded, scrolling to the end again must not request another page, so the
        // call count stays at 2.
        layout(rv);
        rv.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, server.calls().stream().filter("apiPushNotifications.php#getAllEmployeeNotificationsWithFilters"::equals).count());
    }

    @Test
    public void archivedFilterShowsArchivedConversationsWhichSwipeUnarchives() {
        Fragment list = openNotifications();
        RecyclerView rv = list.getView().findViewById(R.id.listNotifications);
        MainActivity main = (MainActivity) list.getActivity();
        // The filter dialog: the tab at index 2 is picked, relativeLayoutNFiltrado is clicked, and
        // the first two checkboxes are ticked. Confirming reloads the list.
        shadowOf(main).clickMenuItem(R.id.notifications_filter);
        Dialog filters = ShadowDialog.getLatestDialog();
        RecyclerView tabs = filters.findViewById(R.id.listViewFilterTypes);
        layout(tabs);
        tabs.getChildAt(2).performClick();
        filters.findViewById(R.id.relativeLayoutNFiltrado).performClick();
        ListView options = filters.findViewById(R.id.listViewFilters);
        layout(options);
        options.getChildAt(0).findViewById(R.id.checkboxFilter).performClick();
        options.getChildAt(1).findViewById(R.id.checkboxFilter).performClick();
        // The old adapter is kept so the wait can detect the reload by the adapter being replaced.
        RecyclerView.Adapter<?> old = rv.getAdapter();
        filters.findViewById(R.id.textViewConfirm).performClick();
        waitFor("the archived conversations", () -> rv.getAdapter() != old);
        assertEquals("[Carla Mendes: Pagamento de dezembro]", rows(rv).toString());

        // In this filtered view, button 0 of the three unarchives, which empties both the list and
        // the archive table.
        swipe(rv, 0);
        tapButton(rv, 0, 0, 3);
        waitFor("the unarchive", () -> rv.getAdapter().getItemCount() == 0);
        assertEquals(0, server.table("messageArchive").size());
    }

    @Test
    public void conversationShowsItsMessagesAndTakesAReply() {
        Fragment list = openNotifications();
        RecyclerView rv = list.getView().findViewById(R.id.listNotifications);
        // Opening the conversation in row 2 must mark its message 3 as read on the server.
        VirtualGymNotificationDetails details = openConversation(list, 2);
        assertEquals("1", field(3, "statusLeitura"));
        assertEquals("Plano da Carla", text(details, R.id.textViewAssunto));
        RecyclerView thread = details.findViewById(R.id.listNotifications);
        String me = details.getString(R.string.me_label);
        // The thread lists each message as sender and text, and labels the employee's own messages
        // with the me_label string.
        assertEquals("[Rui: Olá Ana, pode rever o plano da Carla?, " + me + ": Revejo hoje à tarde., Rui: Obrigado! Já falei com ela.]", messages(thread).toString());

        // Reply opens the composer with the subject already filled in. Once the composer's result
        // is back, the thread shows the reply as its fourth message, stored as message 7 to
        // employee 2 under subject 1.
        Intent reply = started(() -> click(details, R.id.textviewFinalizarTreino));
        VirtualGymNotificationSendNew send = follow(VirtualGymNotificationSendNew.class);
        assertEquals("Plano da Carla", text(send, R.id.editTextAssunto));
        type(send, R.id.editTextMensagem, "Ótimo, obrigada.");
        clickText(send, R.string.notification_send_new_send);
        waitFor("the send", send::isFinishing);
        // Robolectric does not pass a finished activity's result to its caller by itself, so the
        // result is handed over here.
        shadowOf(details).receiveResult(reply, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
        waitFor("the reply in the thread", () -> thread.getAdapter().getItemCount() == 4);
        assertEquals(me + ": Ótimo, obrigada.", messages(thread).get(3));
        assertEquals("2", field(7, "numFuncionarioDestino"));
        assertEquals("1", field(7, "fk_idFuncionarioMensagensAssunto"));
    }

    @Test
    public void conversationSwipeDeletesAMessageAndItsMenuActsOnTheConversation() {
        Fragment list = openNotifications();
        RecyclerView rv = list.getView().findViewById(R.id.listNotifications);
        MainActivity main = (MainActivity) list.getActivity();

        VirtualGymNotificationDetails details = openConversation(list, 2);
        RecyclerView thread = details.findViewById(R.id.listNotifications);
        // Thread rows have a single button behind them. Deleting message 1 this way sets only its
        // recipient's flag.
        swipe(thread, 0);
        tapButton(thread, 0, 0, 1);
        dialogButton(android.R.id.button1);
        waitFor("the message deleted", () -> thread.getAdapter().getItemCount() == 2);
        assertEquals("1", field(1, "deletedByDestino"));
        assertEquals("0", field(1, "deletedByRemetente"));

        // mark unread: the list marks the conversation it opened
        shadowOf(details).clickMenuItem(R.id.itemMarkUnReaded);
        // Each menu action asks for confirmation; the conversation then finishes, and the list
        // applies the action once the result reaches the main screen. Here row 2 turns bold and
        // message 3 is unread again.
        dialogButton(android.R.id.button1);
        finishInto(main, details);
        waitFor("the unread mark", () -> bold(rv, 2));
        assertEquals("0", field(3, "statusLeitura"));

        // Row 1 is archived, then the new row 1 is deleted. That leaves one conversation, with
        // message 3 flagged as deleted by its recipient.
        details = openConversation(list, 1);
        shadowOf(details).clickMenuItem(R.id.itemArchive);
        dialogButton(android.R.id.button1);
        finishInto(main, details);
        waitFor("the archive", () -> rv.getAdapter().getItemCount() == 2);

        details = openConversation(list, 1);
        shadowOf(details).clickMenuItem(R.id.itemDelete);
        dialogButton(android.R.id.button1);
        finishInto(main, details);
        waitFor("the delete", () -> rv.getAdapter().getItemCount() == 1);
        assertEquals("[Carla Mendes: Dúvida sobre a aula]", rows(rv).toString());
        assertEquals("1", field(3, "deletedByDestino"));
    }

    @Test
    public void refusalsOfTheServerKeepTheUserInformed() {
        Fragment list = openNotifications();
        // the reply's recipient has left meanwhile: the send is refused and may be tried again
        VirtualGymNotificationDetails details = openConversation(list, 2);
        started(() -> click(details, R.id.textviewFinalizarTreino));
        VirtualGymNotificationSendNew send = follow(VirtualGymNotificationSendNew.class);
        // The recipient is removed from the server after the composer opened. The send is refused
        // with a dialog, the composer stays open, and a second tap must reach the server again.
        server.table("employees").removeIf(e -> "2".equals(String.valueOf(e.get("numFuncionario"))));
        type(send, R.id.editTextMensagem, "Ainda está aí?");
        clickText(send, R.string.notification_send_new_send);
        waitFor("the refusal", () -> send.getString(R.string.VirtualGymNotificationSendNew_10).equals(dialogMessage()));
        assertFalse(send.isFinishing());
        int calls = server.calls().size();
        clickText(send, R.string.notification_send_new_send);
        waitFor("the second try", () -> server.calls().size() > calls);

        // a conversation deleted elsewhere meanwhile: opening it tells so and closes
        for (Map<String, Object> m : server.table("messages")) if ("2".equals(String.valueOf(m.get("fk_idFuncionarioMensagensAssunto")))) m.put("deletedByRemetente", 1);
        // The NoWait variant is used because this thread never gets messages to wait for. The
        // screen must show the no-communication message and finish.
        VirtualGymNotificationDetails gone = openConversationNoWait(list, 1);
        waitFor("the closing", gone::isFinishing);
        assertEquals(gone.getString(R.string.no_comunication_message), dialogMessage());
    }

    @Test
    public void newMessageToTwoEmployeesAfterAnEmptyOneIsRefused() {
        Fragment list = openNotifications();
        RecyclerView rv = list.getView().findViewById(R.id.listNotifications);
        MainActivity main = (MainActivity) list.getActivity();
        // Stored in lastRequest so that finishInto can later deliver the chooser's result to the
        // main screen.
        lastRequest = started(() -> shadowOf(main).clickMenuItem(R.id.notifications_add));
        VirtualGymChooseForWhoSendNotification choose = follow(VirtualGymChooseForWhoSendNotification.class);
        ListView people = choose.findViewById(R.id.listViewSendNotification);
        waitFor("the recipients", () -> people.getAdapter() != null);
        // The chooser starts on clients. The employees button switches to employees, and rows 1
        // and 2 are ticked.
        assertEquals("[101 Carla Mendes]", choices(people).toString());

        click(choose, R.id.botaoFuncionarios);
        assertEquals("[1 Ana, 2 Rui, 3 Marta]", choices(people).toString());
        check(people, 1);
        check(people, 2);
        Intent compose = started(() -> click(choose, R.id.enviarNot));
        VirtualGymNotificationSendNew send = follow(VirtualGymNotificationSendNew.class);
        // The header gives the number of recipients and their numbers, here 2 and "2; 3".
        assertEquals(send.getString(R.string.VirtualGymNotificationSendNew_3, 2, "2; 3"), text(send, R.id.textViewGestorCliente));
        type(send, R.id.editTextAssunto, "Reunião de equipa");
        int calls = server.calls().size();
        // With a subject but no text, a toast stops the send before any server call, so the call
        // count is unchanged.
        clickText(send, R.string.notification_send_new_send);
        assertEquals(send.getString(R.string.VirtualGymNotificationSendNew_7), ShadowToast.getTextOfLatestToast());
        assertEquals(calls, server.calls().size());

        type(send, R.id.editTextMensagem, "Segunda às 9h, na sala 2.");
        clickText(send, R.string.notification_send_new_send);
        waitFor("the send", send::isFinishing);
        // The composer's result goes to the chooser and the chooser's result to the main screen.
        // Its list then holds one new conversation per recipient, 5 in all, and message 8 goes
        // from employee 1 to employee 3.
        shadowOf(choose).receiveResult(compose, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
        finishInto(main, choose);
        waitFor("the new conversations", () -> rv.getAdapter().getItemCount() == 5);
        assertTrue(rows(rv).containsAll(Arrays.asList("Rui: Reunião de equipa", "Marta: Reunião de equipa")));
        assertEquals("3", field(8, "numFuncionarioDestino"));
        assertEquals("1", field(8, "numFuncionarioRemetente"));
    }

    @Test
    public void newMessageToClientsGoesOneByOneUpTo25AndAsAnOperationBeyond() {
        Fragment list = openNotifications();
        MainActivity main = (MainActivity) list.getActivity();
        started(() -> shadowOf(main).clickMenuItem(R.id.notifications_add));
        VirtualGymChooseForWhoSendNotification choose = follow(VirtualGymChooseForWhoSendNotification.class);
        ListView people = choose.findViewById(R.id.listViewSendNotification);
        waitFor("the recipients", () -> people.getAdapter() != null);
        // Row 0 is the only client. The send goes through the endpoint for several clients and
        // stores message 7 for client 101.
        check(people, 0);
        started(() -> click(choose, R.id.enviarNot));
        VirtualGymNotificationSendNew send = follow(VirtualGymNotificationSendNew.class);
        type(send, R.id.editTextAssunto, "Aula de sábado");
        type(send, R.id.editTextMensagem, "Mantém-se às 10h.");
        clickText(send, R.string.notification_send_new_send);
        waitFor("the send", send::isFinishing);
        assertTrue(server.calls().contains("apiUsers.php#sendNotificationToMultipleClients"));
        assertEquals("101", field(7, "numSocioDestino"));

        // 26 recipients: the send asks first, then hands the list to a server operation
        List<String> many = new ArrayList<>();
        // Client numbers 101 to 126 are written to the preferences that the chooser fills, and the
        // composer is built straight from them.
        for (int i = 0; i < 26; i++) many.add(String.valueOf(101 + i));
        prefs().edit().putString("arrayOfClientOrEmployee", new Gson().toJson(many)).putString("TypeOfRequest", "CLIENT").commit();
        VirtualGymNotificationSendNew bulk = Robolectric.buildActivity(VirtualGymNotificationSendNew.class).setup().get();
        type(bulk, R.id.editTextAssunto, "Aviso");
        type(bulk, R.id.editTextMensagem, "O ginásio fecha no dia 25.");
        clickText(bulk, R.string.notification_send_new_send);
        // With 26 recipients the send asks for confirmation first; confirming queues one server
        // operation and finishes the composer.
        assertEquals(bulk.getString(R.string.processo_pesado_mensagem), dialogMessage());
        dialogButton(android.R.id.button1);
        waitFor("the operation", bulk::isFinishing);
        assertEquals(1, server.table("asyncOperations").size());
        // field returns null only when no message has that id, so these two checks fix message 10
        // for client 103 as the last one stored.
        assertEquals("103", field(10, "numSocioDestino"));
        assertEquals(null, field(11, "numSocioDestino"));
    }

    @Test
    public void pushMessageShowsANotificationWhoseTapOpensTheAppAtThatMessage() {
        // Firebase's part: a data message reaches the service
        Notification n = push("Type", "2", "Title", "Plano da Carla", "Message", "Obrigado! J\\u00e1 falei com ela.", "Professor", "Rui",
                "IdFuncionariosMensagens", "3");
        // The title is the app-name string. The big text is the message with its escaped character
        // shown as the plain one.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.FcmMessageService_4, "FMFitnessMove"), shadowOf(n).getContentTitle());
        assertEquals("Obrigado! Já falei com ela.", shadowOf(n).getBigText());

        // The tap opens the login form, carrying the message. After login, the main screen must
        // open on the notifications section, open that conversation and clear messageToRead.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(VirtualGymLoginActivity.class.getName(), tap.getComponent().getClassName());
        VirtualGymLoginActivity form = Robolectric.buildActivity(VirtualGymLoginActivity.class, tap).setup().get();
        type(form, R.id.editTextUsername, "ana");
        type(form, R.id.editTextPassword, "ana123");
        click(form, R.id.bt_connect);
        MainActivity main = follow(MainActivity.class);
        assertTrue(main.getCurrentFragment() instanceof VirtualGymListNotificationsActivity);
        VirtualGymNotificationDetails details = follow(VirtualGymNotificationDetails.class);
        assertEquals("Plano da Carla", text(details, R.id.textViewAssunto));
        assertEquals(null, main.messageToRead);
    }

    @Test
    public void pushTypesChooseTheNotificationAndWhatItsTapOpens() {
        // A message with a link makes a notification whose tap is a view intent for that link.
        Notification url = push("Type", "1", "Title", "Novidades", "Message", "Veja o novo horário.", "Professor", "Ana", "Url", "https://club.example/horario");
        Intent view = shadowOf(url.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://club.example/horario", view.getDataString());

        // The pre-reservation message names the requester in its text. Its tap carries the
        // session's start time and an openPreReserve extra.
        Notification pre = push("Type", "7", "Title", "Pré-reserva", "Message", "A Carla pediu uma sessão.", "Professor", "Carla Mendes",
                "inicio", "2026-12-20 10:00", "duracao", "60", "idTipoTarefa", "4", "messageDialog", "Aceitar a sessão?");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.FcmMessageService_8, "Carla Mendes"), shadowOf(pre).getContentText());
        Intent tap = shadowOf(pre.contentIntent).getSavedIntent();
        assertEquals("2026-12-20 10:00", tap.getStringExtra("inicio"));
        assertTrue(tap.hasExtra("openPreReserve"));

        // high priority, with the app closed: the tap opens the login screen
        Notification closed = push("Type", "0", "Title", "Aviso", "Message", "Amanhã não há aulas.", "Professor", "Ana");
        assertEquals(VirtualGymLoginActivity.class.getName(), shadowOf(closed.contentIntent).getSavedIntent().getComponent().getClassName());

        // high priority, with the app open: the tap shows the message in the main screen; the action blocks
        MainActivity main = login("ana", "ana123");
        // A fake running task with the main screen on top makes the service see the app as open.
        // The task list is emptied in finally, so later pushes see the app closed again.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(main, MainActivity.class);
        ActivityManager am = main.getSystemService(ActivityManager.class);
        shadowOf(am).setTasks(Collections.singletonList(task));
        try {
            Notification high = push("Type", "0", "Title", "Aviso", "Message", "O ginásio fecha às 18h.", "Professor", "Ana");
            assertEquals("Bloquear Notificação", high.actions[0].title);
            assertEquals("2", shadowOf(high.actions[0].actionIntent).getSavedIntent().getStringExtra("messageToReadType0"));
            // Handing the tap's intent to the open main screen shows the sender and the message in
            // a dialog.
            main.onNewIntent(shadowOf(high.contentIntent).getSavedIntent());
            assertEquals("Ana: O ginásio fecha às 18h.", dialogMessage());
        } finally {
            shadowOf(am).setTasks(new ArrayList<>());
        }
    }

    @Test
    public void receivedAttachmentIsDownloadedThenOpened() throws Exception {
        // The static media address is swapped for the stub's and restored in finally, because a
        // static change would outlive this test.
        String address = ConstantsNew.AMAZON_USER_IMAGES_URL_MESSAGEES;
        // the media address is a setting of the club; here it points at this machine
        ConstantsNew.AMAZON_USER_IMAGES_URL_MESSAGEES = server.baseUrl() + "message_media/";
        try {
            VirtualGymNotificationDetails details = openConversation(openNotifications(), 0);
            RecyclerView thread = details.findViewById(R.id.listNotifications);
            layout(thread);
            View row = thread.getChildAt(0);
            View button = row.findViewById(R.id.imageViewStartDownload);
            assertEquals(View.VISIBLE, button.getVisibility());
            File file = new File(Environment.getExternalStorageDirectory(), "StudioApp - Club/MessageMedia/7.jpg");
            // The file is deleted first, so the existence check can pass only through this
            // download.
            file.delete();

            button.performClick();
            // The download is complete once the row's progress bar is gone and the file exists;
            // the file must then hold the stub's content.
            waitFor("the download", () -> row.findViewById(R.id.progressBarMedia).getVisibility() == View.GONE && file.exists());
            assertEquals("JPEG da aula de sabado", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

            // Tapping the same button again, with the file present, opens it full screen as a file
            // URI with type 1.
            Intent open = started(button::performClick);
            assertEquals(MediaFullScreen.class.getName(), open.getComponent().getClassName());
            assertEquals(Uri.fromFile(file).toString(), open.getStringExtra("webViewDirectLink"));
            assertEquals(1, open.getIntExtra("webViewDirectLinkType", 0));
        } finally {
            ConstantsNew.AMAZON_USER_IMAGES_URL_MESSAGEES = address;
        }
    }

    @Test
    public void attachmentUploadEndsInANotificationThatOpensItsConversation() throws Exception {
        // A temporary file stands in for the picked photo. The upload service is started directly
        // with the message id, the media type and the path.
        File photo = File.createTempFile("anexo", ".jpg");
        Files.write(photo.toPath(), "JPEG do plano".getBytes(StandardCharsets.UTF_8));
        Intent upload = new Intent(RuntimeEnvironment.getApplication(), UploudMessageMediaToServer.class)
                .putExtra("fk_idFuncionarioMensagens", "3").putExtra("mediaType", "1").putExtra("uri", photo.getPath()).putExtra("nextRequest", "0");
        Robolectric.buildService(UploudMessageMediaToServer.class, upload).create().startCommand(0, 1);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The service posts under notification id 100000. The wait ends when that notification
        // reports the finished upload, and message 3 must then point at media 8 of type 1.
        waitFor("the upload", () -> shadowOf(nm).getNotification(100000) != null
                && "O anexo foi carregado!".equals(String.valueOf(shadowOf(shadowOf(nm).getNotification(100000)).getContentText())));
        assertEquals("8", field(3, "media"));
        assertEquals("1", field(3, "mediaType"));

        // Tapping that notification must lead through login to the conversation of message 3.
        Intent tap = shadowOf(shadowOf(nm).getNotification(100000).contentIntent).getSavedIntent();
        VirtualGymLoginActivity form = Robolectric.buildActivity(VirtualGymLoginActivity.class, tap).setup().get();
        type(form, R.id.editTextUsername, "ana");
        type(form, R.id.editTextPassword, "ana123");
        click(form, R.id.bt_connect);
        follow(MainActivity.class);
        VirtualGymNotificationDetails details = follow(VirtualGymNotificationDetails.class);
        assertEquals("Plano da Carla", text(details, R.id.textViewAssunto));
    }

    // ---- helpers

    /** Hands the service a data message as Firebase does and returns the notification it posts. */
    private static Notification push(String... kv) {
        // Pairs the varargs up as key and value; an odd count throws on the missing value.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The notifications already posted are kept so that only the new one is picked out below.
        List<Notification> before = shadowOf(nm).getAllNotifications();
        // each message gets its id from the clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        // A fresh service is created for each push and handed the data as a RemoteMessage.
        Robolectric.setupService(FcmMessageService.class).onMessageReceived(new RemoteMessage(data));
        List<Notification> added = new ArrayList<>(shadowOf(nm).getAllNotifications());
        added.removeAll(before);
        assertEquals(1, added.size());
        return added.get(0);
    }

    /** The rows of the recipients list: "number name". */
    private static List<String> choices(ListView lv) {
        // Only rows laid out inside the 1280-pixel window are read, so a long list yields just its
        // visible part.
        layout(lv);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View v = lv.getChildAt(i);
            l.add(((CheckBox) v.findViewById(R.id.checkBoxNum)).getText() + " " + ((TextView) v.findViewById(R.id.textViewNome)).getText());
        }
        return l;
    }

    /**
     * Ticks the row's number checkbox. row counts children on screen, not adapter positions.
     */
    private static void check(ListView lv, int row) {
        layout(lv);
        lv.getChildAt(row).findViewById(R.id.checkBoxNum).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Intent of the last activity opened from the list or the menu, kept so finishInto can return
     * the child's result against it.
     */
    private Intent lastRequest;

    /** Taps the row of the list and follows to the conversation it opens, once its messages are in. */
    private VirtualGymNotificationDetails openConversation(Fragment list, int row) {
        // Waits until the thread has an adapter with at least one message, so rows can be read
        // right away.
        VirtualGymNotificationDetails d = openConversationNoWait(list, row);
        RecyclerView thread = d.findViewById(R.id.listNotifications);
        waitFor("the messages", () -> thread.getAdapter() != null && thread.getAdapter().getItemCount() > 0);
        return d;
    }

    private VirtualGymNotificationDetails openConversationNoWait(Fragment list, int row) {
        // row is a child index of the laid-out list, which matches the adapter position only while
        // the list is not scrolled.
        RecyclerView rv = list.getView().findViewById(R.id.listNotifications);
        layout(rv);
        View v = rv.getChildAt(row);
        // The intent is recorded in lastRequest before follow() takes the started screen.
        lastRequest = started(v::performClick);
        return follow(VirtualGymNotificationDetails.class);
    }

    /** The conversation closed itself: its result goes back to the list in the main screen. */
    private void finishInto(MainActivity main, Activity child) {
        // The child must already have finished itself. Its result code and intent go to the main
        // screen against lastRequest, and the looper then runs the list's reaction.
        assertTrue(child.isFinishing());
        shadowOf(main).receiveResult(lastRequest, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent of the activity that the action starts (left to follow()). */
    private static Intent started(Runnable action) {
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        // Peeking leaves the intent queued, so the next follow() still finds it; a null here means
        // the action started nothing.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertNotNull("nothing started", i);
        return i;
    }

    private static void clickText(Activity a, int text) {
        List<View> found = new ArrayList<>();
        // Matches every view whose text contains the string, ignoring case, and taps the first
        // one; it fails when no view has that text.
        a.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no " + a.getString(text), !found.isEmpty());
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages of a conversation: "sender: text". */
    private static List<String> messages(RecyclerView rv) {
        layout(rv);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            l.add(((TextView) v.findViewById(R.id.itemTextViewTitle)).getText() + ": " + ((TextView) v.findViewById(R.id.itemTextViewMensagem)).getText());
        }
        return l;
    }

    /** A field of a message in the server's store. */
    private static String field(long id, String key) {
        // Ids are compared as text, so Long and Integer values in the store match alike. A missing
        // id gives null, while a message without the key gives the text "null".
        for (Map<String, Object> m : server.table("messages"))
            if (String.valueOf(id).equals(String.valueOf(m.get("id_funcionarios_mensagens")))) return String.valueOf(m.get(key));
        return null;
    }

    private static boolean bold(RecyclerView rv, int row) {
        layout(rv);
        // Bold is judged by identity with Typeface.DEFAULT_BOLD, so a bold typeface made any other
        // way reads as not bold.
        return ((TextView) rv.getChildAt(row).findViewById(R.id.itemTextViewTitle)).getTypeface() == Typeface.DEFAULT_BOLD;
    }

    private static void touch(RecyclerView rv, long down, long t, int action, float x, float y) {
        // Each event is recycled after dispatch. Drawing the list into an 800 by 1280 bitmap
        // afterwards runs its drawing pass, so anything updated while drawing, such as item
        // decorations, keeps up with the gesture.
        MotionEvent e = MotionEvent.obtain(down, t, action, x, y, 0);
        rv.dispatchTouchEvent(e);
        e.recycle();
        rv.draw(new Canvas(Bitmap.createBitmap(800, 1280, Bitmap.Config.ARGB_8888)));
    }

    /** Drags a row to the left, as a finger does, and lets it settle open. */
    private static void swipe(RecyclerView rv, int row) {
        layout(rv);
        View v = rv.getChildAt(row);
        // Starts 10 pixels inside the row's right edge, at half its height. For a row whose right
        // edge is at 800, x starts at 790 and steps 60 pixels every 10 ms, down to 190 after ten
        // moves. The finger lifts at 190 after 110 ms, and a second of idle lets the row settle
        // open.
        float y = v.getTop() + v.getHeight() / 2f, x = v.getRight() - 10;
        long t = SystemClock.uptimeMillis();
        touch(rv, t, t, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) touch(rv, t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 60, y);
        touch(rv, t, t + 110, MotionEvent.ACTION_UP, x - 600, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps button index of the count buttons (150 px each) that the open row shows at its right. */
    private static void tapButton(RecyclerView rv, int row, int index, int count) {
        View v = rv.getChildAt(row);
        // Aims at the centre of the chosen button. With the right edge at 800 and three 150-pixel
        // buttons, index 2 gives 800 - 450 + 300 + 75 = 725 and index 0 gives 425.
        float x = v.getRight() - 150 * count + 150 * index + 75, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(rv, t, t, MotionEvent.ACTION_DOWN, x, y);
        // A press and release 50 ms apart, with no movement, reads as a tap.
        touch(rv, t, t + 50, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment openNotifications() {
        // Selects the section directly instead of through the drawer row, then waits for the first
        // page of conversations.
        MainActivity main = login("ana", "ana123");
        main.onNavigationDrawerItemSelected(MainActivity.SECTION_NOTIFICATIONS);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = main.getCurrentFragment();
        RecyclerView rv = f.getView().findViewById(R.id.listNotifications);
        waitFor("the conversations", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        return f;
    }

    /** Types into a search field and presses Enter, then waits for the list to load again. */
    private void search(Fragment list, int field, String text) {
        RecyclerView rv = list.getView().findViewById(R.id.listNotifications);
        // The list gets a new adapter each time it reloads, so the wait compares against the
        // adapter held before the search.
        RecyclerView.Adapter<?> old = rv.getAdapter();
        EditText e = list.getView().findViewById(field);
        e.setText(text);
        // A single Enter key-down is what sets the search going here.
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor("the search", () -> rv.getAdapter() != old);
    }

    /** The rows the list shows: "title: subject". */
    private static List<String> rows(RecyclerView rv) {
        layout(rv);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            l.add(((TextView) v.findViewById(R.id.itemTextViewTitle)).getText() + ": " + ((TextView) v.findViewById(R.id.itemTextViewAssunto)).getText());
        }
        return l;
    }

    private static void layout(View v) {
        // Idles first so pending adapter updates land. Measuring and laying out the whole window
        // at exactly 800 by 1280 pixels makes the lists create their children. A last idle runs
        // work posted during layout.
        shadowOf(Looper.getMainLooper()).idle();
        View root = v.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 1280);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
