/*
 * Keeps one setting, automatic login, in the app's default shared preferences. The constructor
 * loads it, the getter and setter change only the in-memory copy, and savePreferences writes it
 * back.
 */
package com.syrevan.FMFitnessMove.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesHelper {

    SharedPreferences settings;
    public static final String PREF_AUTOMATIC_LOGIN = "automatic_login";
    Boolean boolAutomaticLogin;

    public Boolean getBoolAutomaticLogin() {
        return boolAutomaticLogin;
    }

    public void setBoolAutomaticLogin(Boolean boolEnable) {
        this.boolAutomaticLogin = boolEnable;
    }

    int currentPlan;

    public PreferencesHelper(Context context) {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the value has never been saved.
        boolAutomaticLogin = settings.getBoolean(PREF_AUTOMATIC_LOGIN, true);
    }

    public void savePreferences() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_AUTOMATIC_LOGIN, boolAutomaticLogin);
        // commit writes synchronously, so the value is stored by the time savePreferences returns.
        editor.commit();
    }
}
