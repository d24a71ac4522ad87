package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;

import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.ovgSurveysUtilities.OVGSurveyDialog;

import java.util.Observable;

/**
 * Ecra principal depois do login: a gaveta de navegacao (NavigationDrawerFragment) escolhe a seccao,
 * cujo fragment e mostrado em R.id.container.
 */
public class MainActivity extends CustomAppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    public static final int SECTION_CLIENTS = 0, SECTION_TASKS = 1, SECTION_RESERVES = 2, SECTION_SCHEDULE = 3,
            SECTION_NOTIFICATIONS = 4, SECTION_CHALLENGES = 5, SECTION_PT_AVAILABILITY = 6, SECTION_PROFILE = 7,
            SECTION_LANGUAGE = 8, SECTION_LOGOUT = 9;

    public static MainActivity instance;

    // titulo da seccao (title_section*), com que o CustomAppCompatActivity identifica a area usada
    public CharSequence mTitle;

    // id da conversa a abrir na seccao de notificacoes
    public String messageToRead;

    public MessageSubject ms = new MessageSubject();

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private SharedPreferences prefs;

    /**
     * Avisa os fragments registados (NameObserver) de uma mudanca, por exemplo do ginasio.
     */
    public static class MessageSubject extends Observable {
        public String s;

        public void setS(String s) {
            this.s = s;
            setChanged();
            notifyObservers(s);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawerToggle.syncState();

        Bundle extras = getIntent().getExtras();
        int section = SECTION_CLIENTS;
        if (extras != null && extras.containsKey("messageToRead")) {
            messageToRead = extras.getString("messageToRead");
            section = SECTION_NOTIFICATIONS;
        }
        // anexo carregado (UploudMessageMediaToServer): abre a conversa a que pertence
        if (prefs.getBoolean("anexo", false)) {
            messageToRead = prefs.getString("fk_idFuncionarioMensagens", null);
            prefs.edit().remove("anexo").remove("fk_idFuncionarioMensagens").apply();
            section = SECTION_NOTIFICATIONS;
        }
        // pre-reserva de PT vinda de uma notificacao: abre a disponibilidade com esses valores
        if (prefs.contains("openPreReserve")) {
            VirtualGymCheckPtAvailability.inicioNotificacao = prefs.getString("inicio", null);
            VirtualGymCheckPtAvailability.duracaoNotificacao = prefs.getString("duracao", null);
            VirtualGymCheckPtAvailability.idTipoTarefa = prefs.getString("idTipoTarefa", null);
            VirtualGymCheckPtAvailability.messageDialog = prefs.getString("messageDialog", null);
            prefs.edit().remove("openPreReserve").remove("inicio").remove("duracao").remove("idTipoTarefa").remove("messageDialog").apply();
            section = SECTION_PT_AVAILABILITY;
        }
        if (savedInstanceState == null)
            onNavigationDrawerItemSelected(section);

        showHighPriorityMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showHighPriorityMessage(intent);
    }

    // notificacao de prioridade alta (Type 0): mostra a mensagem recebida
    private void showHighPriorityMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey("messageToReadType0") || extras.getString("messageNot") == null)
            return;
        new AlertDialog.Builder(this)
                .setTitle(extras.getString("titleNot"))
                .setMessage(extras.getString("profNot") + ": " + extras.getString("messageNot"))
                .setPositiveButton("Ok", null)
                .create().show();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Fragment fragment = null;
        switch (position) {
            case SECTION_CLIENTS:
                fragment = new VirtualGymListUsersActivity();
                mTitle = getString(R.string.title_section1);
                break;
            case SECTION_TASKS:
                fragment = new VirtualGymListTasksActivity();
                mTitle = getString(R.string.title_section2);
                break;
            case SECTION_RESERVES:
                fragment = new VirtualGymOnlineReservActivity();
                mTitle = getString(R.string.title_section3);
                break;
            case SECTION_SCHEDULE:
                fragment = new VirtualGymCalendarActivity();
                mTitle = getString(R.string.title_section4);
                break;
            case SECTION_NOTIFICATIONS:
                fragment = new VirtualGymListNotificationsActivity();
                mTitle = getString(R.string.title_Notifications);
                break;
            case SECTION_CHALLENGES:
                fragment = new VirtualGymChallengesRankings();
                mTitle = getString(R.string.title_challenges);
                break;
            case SECTION_PT_AVAILABILITY:
                fragment = new VirtualGymCheckPtAvailability();
                mTitle = getString(R.string.title_pt_availability);
                break;
            case SECTION_PROFILE:
                startActivity(new Intent(this, VirtualGymEditClientData.class));
                break;
            case SECTION_LANGUAGE:
                startActivity(new Intent(this, LanguageSettingsActivity.class));
                break;
            case SECTION_LOGOUT:
                logout();
                break;
        }
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawers();
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            setActionBarTitle(mTitle.toString());
        }
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    // volta a criar o fragment das reservas, que le de novo o ginasio e o tipo de reserva guardados
    public void reloadOnlineReservs() {
        onNavigationDrawerItemSelected(SECTION_RESERVES);
    }

    public void logout() {
        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
        OVGSurveyDialog.removeSingletonInstance();
        prefs.edit().remove("password").remove("accessToken").apply();
        RestClient.currentToken = "";
        instance = null;

        Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this)
            instance = null;
    }
}
