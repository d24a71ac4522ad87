/*
 * Serves as the app's entry screen: it restores the gym name and interface language from the
 * shared preferences store and applies the chosen locale to the resources before inflating the
 * layout. It then either starts an automatic login with stored credentials or waits for the user
 * to pick login or registration. The static automaticLoginDone flag limits the automatic attempt
 * to the first creation of this screen in the process. While a login runs, the buttons are
 * disabled and a progress bar is shown, and loginError, the LoginUtilities.LoginClass callback,
 * restores them. A connectivity receiver toggles the login button and warns when the network
 * drops.
 */
package com.syrevan.FMFitnessMove;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.LoginUtilities;
import com.syrevan.FMFitnessMove.library.RestClient;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class VirtualGymMainLoginActivity extends Activity implements LoginUtilities.LoginClass{
	
	/**
	 * Static, so it survives activity recreation for the life of the process; it is set to true at
	 * the end of the first onCreate whether or not a login was attempted.
	 */
	static Boolean automaticLoginDone=false;
	
	protected final ConnectionDetector mConnectionDetector = new ConnectionDetector();
	
    private Button buttonLogin,buttonRegist;
    private ProgressBar progressBar;

	@Override 
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle); 

		ConstantsNew.setWEEKDAYS(this);
		
		// Same preferences file that holds the stored credentials, the autoLogin switch and the
		// language choice read below.
		SharedPreferences settings = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		
		// The gym name is only refreshed when all three keys are present; otherwise updateGymName
		// is not called.
		if (settings.contains("clubCode")&&settings.contains("GYM_NAME")&&settings.contains("GYM_NAME_LONG")){
			Constants.updateGymName(getApplicationContext(),settings.getString("clubCode", ""), settings.getString("GYM_NAME", ""), settings.getString("GYM_NAME_LONG", ""));
		}
		
		Bundle extras = getIntent().getExtras();
		if (extras!=null){
			// A language passed in the launching intent is persisted, so it overrides the computed
			// default below, here and on later launches.
			if (extras.containsKey("lang"))
				settings.edit().putString("choosenLang", extras.getString("lang")).apply();
		}
		
        Date today = new Date();
        
        Calendar cal17Jan = Calendar.getInstance();
        cal17Jan.set(Calendar.YEAR, 2022);
        cal17Jan.set(Calendar.MONTH, 0);
        cal17Jan.set(Calendar.DAY_OF_MONTH, 17);
        Date date17Jan = cal17Jan.getTime();
        
		String locale = Locale.getDefault().toString();
        
		String defaultLang="pt_PT";
		// Portuguese is the fallback: it is chosen before a fixed cutoff date, for Portuguese
		// device locales, and for any locale matching none of the tests, since defaultLang starts
		// as pt_PT; a locale such as en_US maps to en_GB.
		if (today.before(date17Jan)||locale.contains("pt"))
			defaultLang="pt_PT";
		else if (locale.contains("en"))
			defaultLang="en_GB";
		else if (locale.contains("es"))
			defaultLang="es_ES";
		
		// A stored choice always wins over the computed default.
		RestClient.lang = settings.getString("choosenLang", defaultLang);
		
		// A code such as en_GB splits into language en and country GB; a code without an
		// underscore, e.g. pt, yields a language-only Locale.
		String[] langSplit = RestClient.lang.split("_");
		Locale mLang=null;
		if (langSplit.length==2)
			mLang = new Locale(langSplit[0],langSplit[1]);
		else
			mLang = new Locale(langSplit[0]);
		
		// Runs before setContentView so the layout and the strings fetched afterwards resolve in
		// the chosen language; any failure here is silently ignored.
		try {
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.setLocale(mLang);
			Locale.setDefault(mLang);
			res.updateConfiguration(conf, dm);
		}
		catch (Exception e) {}

        setContentView(R.layout.main_login);
        
        LayoutUtilities.correctRotation(this);
    
        // Reads the developer option that destroys each activity as soon as the user leaves it;
        // the default 0 covers devices where it is unset.
        int status =  Integer.valueOf(Settings.System.getInt(getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES,0));
        if (status == 1) {
            //Activities are destroyed if a new activity is started
        	showAlertDialogMessage(getString(R.string.warning), getString(R.string.VirtualGymMainLoginActivity_1)+"\n"+getString(R.string.VirtualGymMainLoginActivity_2));
        }

	    buttonLogin = (Button)findViewById(R.id.buttonLogin);
	    buttonRegist = (Button)findViewById(R.id.buttonRegist);
	    progressBar = (ProgressBar)findViewById(R.id.progressBarLogin);

	    buttonRegist.setVisibility(View.VISIBLE);
	    buttonLogin.setVisibility(View.VISIBLE);
	    
	    // Automatic login runs only when the autoLogin preference is 1 (the default when absent),
	    // it has not run yet in this process, and both the stored username and password are
	    // non-empty.
	    if (settings.getInt("autoLogin", 1)==1&&!automaticLoginDone){
		    //Login automático
	    	if (settings.getString("password", "").length()>0&&settings.getString("username", "").length()>0){
		    	try {
		    		// Controls are locked before the request so the user cannot start a second
		    		// login meanwhile; loginError unlocks them.
		    		progressBar.setVisibility(View.VISIBLE);
		    		buttonLogin.setEnabled(false);
		    		buttonRegist.setEnabled(false);
		    		LoginUtilities lu = new LoginUtilities(VirtualGymMainLoginActivity.this);
					lu.loginEmployee(settings.getString("username",""), settings.getString("password",""),null);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
		    }
	    }
	    automaticLoginDone=true;
	    
	    
	    
	    // Each button replaces this screen: finish removes it from the back stack once the target
	    // activity is started.
	    buttonLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(),VirtualGymLoginActivity.class);
				
				startActivity(intent);
				finish();
			}
		});
	    
	    buttonRegist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(),VirtualGymRegistActivity.class);
				
				startActivity(intent);
				finish();
			}
		});
	    
	    
	    System.gc();
	    Runtime.getRuntime().gc();
    }
	
	

    @Override
    public void onResume() {
        super.onResume();
    } 
    
    /**
     * unregisterReceiver throws if the receiver is not currently registered; the exception is
     * swallowed so pausing always completes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try{
        	unregisterReceiver(mConnectionDetector);
        }
        catch (Exception e){}
    }
    
    /**
     * EXTRA_NO_CONNECTIVITY true means no network, which shows a warning and disables the login
     * button; a broadcast without it (read as false) re-enables the button.
     */
    protected class ConnectionDetector extends BroadcastReceiver{
    	@Override
    	public void onReceive(Context context, Intent intent) {
            boolean noConnectivity =
              intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (noConnectivity) {
                Log.i("Test","No connection");
                showAlertDialogMessage(getString(R.string.VirtualGymMainLoginActivity_3), getString(R.string.VirtualGymMainLoginActivity_4));
                
                buttonLogin.setEnabled(false);
               

            } else {
                    buttonLogin.setEnabled(true);
            }
        }
    }
    
    /**
     * Builds a single-button alert whose Ok handler does nothing beyond the default dismissal.
     */
    private void showAlertDialogMessage(String title, String message){
    	AlertDialog.Builder alert = new AlertDialog.Builder(VirtualGymMainLoginActivity.this);

        alert.setTitle(title);
        
        alert.setMessage(message);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        
        alert.create().show();
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	
    	System.gc();
		Runtime.getRuntime().gc();
    }

	@Override
	public void loginError() {
		progressBar.setVisibility(View.GONE);
		buttonLogin.setEnabled(true);
		buttonRegist.setEnabled(true);
	}
}
