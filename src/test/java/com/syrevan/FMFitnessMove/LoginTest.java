/*
 * Drives the app's sign-in, session and account screens end to end under Robolectric, against the
 * stub server held in the inherited server field. Most tests log in through the base class's login
 * helper and reach sections through the drawer with openSection. They follow each started activity
 * and read results from the shared preferences, the server's tables and its call log. Server
 * replies arrive asynchronously, so checks go through waitFor, and the main looper is idled by
 * hand after clicks. Tests that touch static state, the security manager or a singleton reset or
 * restore it themselves.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.syrevan.FMFitnessMove.library.ovgSurveysUtilities.OVGSurveyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The login and session jobs, from the launcher against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    /**
     * Clicks the drawer row at position the way a tap would, passing the position as both the row
     * index and its id. The menu ListView must already have its adapter. The looper is idled so
     * that the section's fragment or started activity is in place on return.
     */
    private static void openSection(MainActivity main, int position) {
        ListView menu = main.findViewById(R.id.listViewMenu);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains Robolectric's queue of started activities and fails if any of them targets screen.
     * getNextStartedActivity removes each entry, so the queue is empty afterwards; call this only
     * where nothing else still needs to be followed.
     */
    private static void assertNotStarted(Class<?> screen) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            assertFalse(screen.getName().equals(i.getComponent().getClassName()));
    }

    @Test
    public void loginOpensTheMainScreenWithTheEmployeesGym() {
        // The first employee logs in. The stored employee number must be 1, the current gym must
        // be that employee's gym, and the main screen must show the first section's title.
        MainActivity main = login("ana", "ana123");
        assertEquals("1", prefs().getString("numFuncionario", ""));
        assertEquals("Ginásio Centro", prefs().getString("ginasioActual", ""));
        assertEquals(main.getString(R.string.title_section1), main.mTitle.toString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void wrongPasswordIsReportedAndNothingStarts() {
        // A wrong password must leave the form usable: the error dialog shows, no main screen is
        // started, and the connect button is enabled again for another try.
        VirtualGymLoginActivity form = openLoginForm();
        type(form, R.id.editTextUsername, "ana");
        type(form, R.id.editTextPassword, "wrong");
        click(form, R.id.bt_connect);
        waitFor("the error dialog", () -> form.getString(R.string.LoginUtilities_1).equals(dialogMessage()));
        assertNotStarted(MainActivity.class);
        assertTrue(form.findViewById(R.id.bt_connect).isEnabled());
    }

    @Test
    public void rememberedLoginStartsTheAppOnTheNextStart() {
        // The first login stores the credentials. automaticLoginDone is a static flag, so it is
        // cleared to let the freshly built launcher try its automatic login, which must open the
        // main screen for employee 2.
        login("rui", "rui123");
        VirtualGymMainLoginActivity.automaticLoginDone = false;
        Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup();
        assertEquals("2", follow(MainActivity.class).getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("numFuncionario", ""));
    }

    @Test
    public void expiredTokenIsRegeneratedAndTheCallGoesThrough() {
        MainActivity main = login("ana", "ana123");
        // The token is expired before it is read, so oldToken is the value the failing call sends.
        // The final comparison then proves that the stored token was replaced.
        server.expireTokens();
        String oldToken = prefs().getString("accessToken", "");
        openSection(main, MainActivity.SECTION_PROFILE);
        VirtualGymEditClientData profile = follow(VirtualGymEditClientData.class);
        type(profile, R.id.editTextNickname, "Aninhas");
        // The save handler is called directly, with null in place of the clicked view. It must
        // first regenerate the token through the server's endpoint and then retry, so the nickname
        // reaches the server.
        profile.editUser(null);
        waitFor("the saved nickname", () -> "Aninhas".equals(server.table("employees").get(0).get("nickname")));
        assertFalse(oldToken.equals(prefs().getString("accessToken", "")));
        assertTrue(server.calls().contains("apiUsers.php#generateTokenByEmployee"));
    }

    @Test
    public void failedRegenerationReturnsToTheLogin() {
        // When regeneration is refused too, the edit cannot go through. The app must then open the
        // launcher and finish the main screen.
        MainActivity main = login("ana", "ana123");
        server.expireTokens();
        server.refuseTokenRegeneration(true);
        openSection(main, MainActivity.SECTION_PROFILE);
        VirtualGymEditClientData profile = follow(VirtualGymEditClientData.class);
        profile.editUser(null);
        follow(VirtualGymMainLoginActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void versionBelowTheMinimumShowsTheUpdateDialogInsteadOfTheApp() {
        // The server's minimum version is set above the app's own, so a correct login must end in
        // the update dialog instead of the main screen.
        server.setVersaoMinima(321);
        VirtualGymLoginActivity form = openLoginForm();
        type(form, R.id.editTextUsername, "ana");
        type(form, R.id.editTextPassword, "ana123");
        click(form, R.id.bt_connect);
        waitFor("the update dialog", () -> form.getString(R.string.UpdateUtilities_1).equals(dialogMessage()));
        assertNotStarted(MainActivity.class);
    }

    @Test
    public void registerAnAccountThenLogInWithIt() {
        // Registering with a fresh code shows a success dialog. Its positive button logs the new
        // account in, and the account has employee number 3.
        VirtualGymMainLoginActivity start = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        click(start, R.id.buttonRegist);
        VirtualGymRegistActivity regist = follow(VirtualGymRegistActivity.class);
        type(regist, R.id.editTextUsername, "marta");
        type(regist, R.id.editTextPassword, "marta123");
        type(regist, R.id.editTextRepeatPassword, "marta123");
        type(regist, R.id.editTextCustomerRegistCode, "E5F6 G7");
        click(regist, R.id.bt_registUser);
        waitFor("the success dialog", () -> dialogMessage() != null);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals("3", follow(MainActivity.class).getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("numFuncionario", ""));
    }

    @Test
    public void registrationWithAUsedCodeShowsTheServersMessage() {
        // A code that already belongs to an account is refused with the server's own message, and
        // the first employee's row still carries the first username.
        VirtualGymMainLoginActivity start = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        click(start, R.id.buttonRegist);
        VirtualGymRegistActivity regist = follow(VirtualGymRegistActivity.class);
        type(regist, R.id.editTextUsername, "outro");
        type(regist, R.id.editTextPassword, "outro123");
        type(regist, R.id.editTextRepeatPassword, "outro123");
        type(regist, R.id.editTextCustomerRegistCode, "A1B2C3");
        click(regist, R.id.bt_registUser);
        waitFor("the refusal", () -> "Este funcionário já tem uma conta registada.".equals(dialogMessage()));
        assertEquals("ana", server.table("employees").get(0).get("username"));
    }

    @Test
    public void forgottenPasswordSendsTheRecoveryForTheEmployeeNumber() {
        // The recovery screen shows the employee's e-mail masked, as the field's hint. Once the
        // full address is typed and sent, the confirmation repeats it and the server records
        // exactly one recovery.
        VirtualGymLoginActivity form = openLoginForm();
        click(form, R.id.bt_forgotpassword);
        VirtualGymForgotPasswordActivity forgot = follow(VirtualGymForgotPasswordActivity.class);
        type(forgot, R.id.editTextCustomerNumber, "2");
        click(forgot, R.id.bt_sendForgotPassword);
        VirtualGymInsertEmail insert = follow(VirtualGymInsertEmail.class);
        assertEquals("r*******a@example.com", ((android.widget.EditText) insert.findViewById(R.id.editTextEmail)).getHint().toString());
        type(insert, R.id.editTextEmail, "rui.sousa@example.com");
        click(insert, R.id.bt_sendEmailForgotPassword);
        waitFor("the confirmation", () -> dialogMessage() != null && dialogMessage().contains("rui.sousa@example.com"));
        assertEquals(1, server.table("recoveries").size());
    }

    @Test
    public void forgottenPasswordOfAnUnknownNumberShowsTheServersMessage() {
        // Employee number 99 has no row on the server, so only the server's refusal message is
        // expected.
        VirtualGymLoginActivity form = openLoginForm();
        click(form, R.id.bt_forgotpassword);
        VirtualGymForgotPasswordActivity forgot = follow(VirtualGymForgotPasswordActivity.class);
        type(forgot, R.id.editTextCustomerNumber, "99");
        click(forgot, R.id.bt_sendForgotPassword);
        waitFor("the message", () -> "Não existe nenhum funcionário com esse número.".equals(dialogMessage()));
    }

    @Test
    public void logoutFromTheDrawerForgetsThePasswordAndShowsTheLauncher() {
        // Logging out from the drawer must clear the stored password, open the launcher and finish
        // the main screen, and must not start another main screen.
        MainActivity main = login("ana", "ana123");
        openSection(main, MainActivity.SECTION_LOGOUT);
        follow(VirtualGymMainLoginActivity.class);
        assertTrue(main.isFinishing());
        assertEquals("", prefs().getString("password", ""));
        assertNotStarted(MainActivity.class);
    }

    @Test
    public void ownProfileNicknameIsSavedAndShownInTheDrawer() {
        // Saving from the profile updates both the drawer's nickname and the server's row; the
        // birth date stored with that row is checked as well.
        MainActivity main = login("ana", "ana123");
        openSection(main, MainActivity.SECTION_PROFILE);
        VirtualGymEditClientData profile = follow(VirtualGymEditClientData.class);
        type(profile, R.id.editTextNickname, "Ana M.");
        clickText(profile, profile.getString(R.string.activity_virtual_gym_edit_client_data_save));
        waitFor("the drawer's nickname", () -> "Ana M.".equals(text(main, R.id.textViewNickname)));
        assertEquals("Ana M.", server.table("employees").get(0).get("nickname"));
        assertEquals("1985-03-14", server.table("employees").get(0).get("dataDeNascimento"));
    }

    @Test
    @Config(qualifiers = "pt-rPT")
    public void choosingEnglishRestartsTheAppInEnglishAndTheLanguageInUseIsRefused() {
        // The test's qualifiers start the app in European Portuguese, so the first section's title
        // is the Portuguese one.
        MainActivity main = login("ana", "ana123");
        assertEquals("Clientes", main.mTitle.toString());
        openSection(main, MainActivity.SECTION_LANGUAGE);
        LanguageSettingsActivity languages = follow(LanguageSettingsActivity.class);
        ListView list = languages.findViewById(R.id.listViewNotificatioSettings);
        // Row 0 is the language already in use. Choosing it only shows the dialog asking for
        // another language.
        list.getAdapter().getView(0, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(languages.getString(R.string.select_other_lang), dialogMessage());

        // Choosing another language ends the process. This security manager lets every other
        // permission through but turns System.exit into an exception, so the test survives the
        // exit and can still read the restart intent.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) { }

            @Override
            public void checkExit(int status) { throw new SecurityException("exit"); }
        });
        try {
            list.getAdapter().getView(1, null, list).performClick();
        } catch (SecurityException expected) {
            // the app ends its process to restart in the new language
        } finally {
            // Restored in finally so later tests run with the previous manager, even when the
            // click fails in some other way.
            System.setSecurityManager(before);
        }
        // The restart intent carries the chosen locale. Fed to a fresh launcher with automatic
        // login enabled again, it must bring up the main screen with the English title.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("en_GB", restart.getStringExtra("lang"));
        VirtualGymMainLoginActivity.automaticLoginDone = false;
        Robolectric.buildActivity(VirtualGymMainLoginActivity.class, restart).setup();
        MainActivity english = follow(MainActivity.class);
        assertEquals("Clients", english.mTitle.toString());
    }

    @Test
    public void usageIsLoggedOnceAndAPendingSurveyIsAnsweredAndSaved() {
        // Seeds one pending survey with two questions. In the saved answers the first question
        // gets the star rating and the second the free text, in that order.
        server.table("ovgSurveys").add(new java.util.LinkedHashMap<>(Map.of("idQuestionariosOVG", 7, "fk_idAberturaQuestionarioOVG", 1,
                "titulo", "A sua opinião", "perguntas", List.of(
                        Map.of("fk_idTipoPergunta", 1, "pergunta", "Como avalia a app?", "idQuestionariosPerguntasOVG", 71),
                        Map.of("fk_idTipoPergunta", 3, "pergunta", "Comentários", "idQuestionariosPerguntasOVG", 72)))));
        // Drops any survey dialog that an earlier test left as the singleton, so this login shows
        // a new one.
        OVGSurveyDialog.removeSingletonInstance();
        login("ana", "ana123");
        // The survey appears after a delay, so the clock is moved on four seconds before waiting
        // for a showing dialog with the seeded title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor("the survey", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.textViewtitulo) != null
                && "A sua opinião".equals(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewtitulo)).getText().toString()));
        android.app.Dialog survey = ShadowDialog.getLatestDialog();
        // Opening the main screen must have logged access to the clients section exactly once. The
        // constant is widened to long because equals between a Long and an Integer is always
        // false.
        long clients = server.table("userOperations").stream()
                .filter(o -> o.get("fk_idOperacoesUtilizador").equals((long) com.syrevan.FMFitnessMove.library.ConstantsNew.CLIENTS_MANAGMENT_ACCESS)).count();
        assertEquals(1, clients);
        // The fourth star gives the rating 4, read back as a Long, and the typed comment becomes
        // the second answer. Applying saves one answer row and then closes the dialog.
        survey.findViewById(R.id.imageView4Star).performClick();
        ((android.widget.EditText) survey.findViewById(R.id.editTextObs)).setText("Muito útil");
        survey.findViewById(R.id.buttonApply).performClick();
        waitFor("the saved answers", () -> server.table("ovgAnswers").size() == 1);
        List<?> answers = (List<?>) server.table("ovgAnswers").get(0).get("respostas");
        assertEquals(4L, ((Map<?, ?>) answers.get(0)).get("resposta"));
        assertEquals("Muito útil", ((Map<?, ?>) answers.get(1)).get("resposta"));
        waitFor("the survey to close", () -> !survey.isShowing());
    }

    @Test
    public void aCrashIsReportedWithTheEmployeeAndTheFailingMethod() {
        // Feeding an exception to the default uncaught handler installed after login must post a
        // crash report. The report's title names this test method, its message holds employee
        // number 1, and it carries labels.
        login("ana", "ana123");
        RuntimeException crash = new RuntimeException("boom");
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } catch (RuntimeException | Error handedOn) {
            // the report's handler hands the crash on to the handler installed before it
        }
        waitFor("the crash report", () -> !server.table("crashReports").isEmpty());
        Map<String, Object> report = server.table("crashReports").get(0);
        assertTrue(String.valueOf(report.get("title")).contains("aCrashIsReportedWithTheEmployeeAndTheFailingMethod"));
        assertTrue(String.valueOf(report.get("message")).contains("Número de funcionário: \n1"));
        assertNotNull(report.get("labels"));
    }
}
