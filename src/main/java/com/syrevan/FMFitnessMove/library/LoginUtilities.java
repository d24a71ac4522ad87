/*
 * Performs the employee login against the backend and, on success, fetches the employee's gyms
 * before opening the main screen. loginEmployee posts the credentials as JSON. Its success handler
 * stores the access token, the tiposSocio and statusSocio sets, version and feature flags, the
 * employee profile and the active module ids in the "com.ovg_manager" preferences. It then sends a
 * second, token-authorized request for the gyms. Only when that second response parses does
 * control reach the version check, which either shows the update message or calls startApp. The
 * hosting Activity must implement LoginClass, whose loginError is called on the failure paths.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;
import android.content.Context;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.MainActivity;
import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtilities  {
	/**
	 * Host screen, used to read preferences and package data, build dialogs and start the next
	 * activity.
	 */
	Activity activity;
	private String numFuncionario, nickname, cargo, email, dataNascimento, numeroTelemovel, cod_cargo="", nome;
	LoginClass loginClass;
	/**
	 * Ids of active gym modules, filled from getModulesOfGym and saved to preferences as a Gson
	 * JSON string.
	 */
	private ArrayList<String> arrayModulos;
	/**
	 * errorTitle doubles as a failure flag: null means the login response parsed, and the success
	 * handler checks it before starting the gym request.
	 */
	private String errorTitle, errorMsg;
	private String messageToRead;
	/**
	 * version is this install's versionCode and minVersion the server's versaoMinima; both stay 0
	 * unless versaoMinima parses, so the default comparison 0 < 0 lets the app start.
	 */
	private int version=0, minVersion=0;
	/**
	 * Static and public, so it is shared by every instance; this class only ever sets it to true.
	 */
	public static boolean newInquiry=true;

	/**
	 * Callback the hosting Activity implements to react to a failed login.
	 */
	public interface LoginClass {
		void loginError();
	}

	//construtor
	public LoginUtilities(Activity activity) {
		this.activity = activity;
		// The cast throws ClassCastException unless the given Activity implements LoginClass, so
		// only such activities can host a login.
		loginClass = (LoginClass)activity;
		arrayModulos = new ArrayList<>();
	}

	/**
	 * Credentials are sent as JSON; messageToRead is kept so startApp can forward it to
	 * MainActivity.
	 */
	public void loginEmployee(final String username, final String password, String messageToRead) throws JSONException {

		// Resets the shared maxRequest counter of AccessTokenUtilities to 0 at the start of each
		// login attempt, and clears error state left by an earlier attempt on this instance.
		AccessTokenUtilities.maxRequest=0;
		errorTitle = null;
		errorMsg=null;
		this.messageToRead=messageToRead;
		JSONObject params = new JSONObject();
		params.put("username", username);
		params.put("password", password);
		params.put("typeOS", 8);
		// The app's own package name is sent as appNameID.
		params.put("appNameID", activity.getPackageName());

		StringEntity entity = new StringEntity(params.toString(), "UTF-8");

		String link2Post="apiUsers.php?method=loginUserEmployee";

		RestClient.postJson(activity, Constants.BASE_URL, link2Post, entity, new AsyncHttpResponseHandler() {
			String stringResponse = "";

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// called when response HTTP status is "200 OK"
				try {
					stringResponse = new String(response, "UTF-8");
				}catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				SharedPreferences sharedPref = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

				try {
					// The token is stored before any other check, so it is saved even when the
					// response turns out to be an update notice or fails to parse later; a missing
					// token only logs a stack trace.
					sharedPref.edit().putString("accessToken", new JSONObject(stringResponse).getString("token")).apply();
					Log.d("RESTCLIENT", "Access token stored");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					// successLoginUserEmployee 0 together with message and newPackageName shows a
					// non-cancelable dialog that offers the new package's store page. The handler
					// then returns without storing the profile, calling loginError or starting the
					// app.
					if(new JSONObject(stringResponse).getInt("successLoginUserEmployee")==0 && new JSONObject(stringResponse).has("message") && new JSONObject(stringResponse).has("newPackageName")){

						AlertDialog.Builder builder= new AlertDialog.Builder(activity);
						builder.setTitle(R.string.warning);
						builder.setMessage(new JSONObject(stringResponse).getString("message"));


						builder.setPositiveButton(R.string.open_label, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String link2GooglePlay=null;
								// The market: scheme is tried first; if starting it throws, for
								// example when no app handles it, the same package is opened
								// through the https store page instead.
								try {
									link2GooglePlay = "market://details?id=" + new JSONObject(stringResponse).getString("newPackageName");
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link2GooglePlay));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
											Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
									activity.startActivity(intent);
								}catch (Exception e){
									try {
										link2GooglePlay = "https://play.google.com/store/apps/details?id=" + new JSONObject(stringResponse).getString("newPackageName");
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link2GooglePlay));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
											Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
									activity.startActivity(intent);
								}

								dialog.dismiss();
							}
						});
						builder.setCancelable(false);


						builder.show();
						return;
					}

					// Both the string "null" and the number 1 set the flag to true; any other
					// value leaves the static flag unchanged.
					if(new JSONObject(stringResponse).has("newInquiry")) {
						if (new JSONObject(stringResponse).getString("newInquiry").equals("null"))
							newInquiry = true;
						else if (new JSONObject(stringResponse).getInt("newInquiry")==1)
							newInquiry = true;
					}

					// Absent lists are stored as empty sets, so sets from an earlier login are
					// overwritten. Each entry joins idTipoSocio, descricao and activeFilter twice
					// with "##".
					if(!new JSONObject(stringResponse).has("tiposSocio")){
						sharedPref.edit().putStringSet("tiposSocio",new HashSet<String>()).apply();
					}
					else{
						// Put a set in the SharedPreferences
						Set<String> set = new HashSet<String>();
						JSONObject object = new JSONObject(stringResponse);
						JSONArray jsonArray = object.getJSONArray("tiposSocio");
						for(int i=0; i<jsonArray.length(); i++){
							object = jsonArray.getJSONObject(i);
							set.add(object.getString("idTipoSocio")+"##"+object.getString("descricao")+"##"+object.getString("activeFilter")+"##"+object.getString("activeFilter"));
						}

						sharedPref.edit().putStringSet("tiposSocio",set).apply();
					}

					// Same encoding as tiposSocio, with idStatusClientes as the first field.
					if(!new JSONObject(stringResponse).has("statusSocio")){
						sharedPref.edit().putStringSet("statusSocio",new HashSet<String>()).apply();
					}
					else{
						// Put a set in the SharedPreferences
						Set<String> set = new HashSet<String>();
						JSONObject object = new JSONObject(stringResponse);
						JSONArray jsonArray = object.getJSONArray("statusSocio");
						for(int i=0; i<jsonArray.length(); i++){
							object = jsonArray.getJSONObject(i);
							set.add(object.getString("idStatusClientes")+"##"+object.getString("descricao")+"##"+object.getString("activeFilter")+"##"+object.getString("activeFilter"));
						}

						sharedPref.edit().putStringSet("statusSocio",set).apply();
					}

					// A non-numeric versaoMinima is ignored, leaving both version numbers as they
					// were. Example: versionCode 41 and versaoMinima "42" later lead to the update
					// message instead of startApp.
					if(new JSONObject(stringResponse).has("versaoMinima")) {
						try {
							minVersion = Integer.parseInt(new JSONObject(stringResponse).getString("versaoMinima"));
							try {
								PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
								version = pInfo.versionCode;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
						} catch (NumberFormatException ignored) {
						}
					}

					// Optional values copied into static fields; a value that is present but of
					// the wrong type throws and takes the login error path.
					if(new JSONObject(stringResponse).has("languageProduction")) {
						LayoutUtilities.languageProduction = new JSONObject(stringResponse).getInt("languageProduction");
					}

					if(new JSONObject(stringResponse).has("canUpdateClubPreDefinedPlans")) {
						ConstantsNew.canUpdateClubPreDefinedPlans = new JSONObject(stringResponse).getBoolean("canUpdateClubPreDefinedPlans");
					}


					// loginUserEmployee is required: if it is missing, getJSONArray throws and the
					// login fails. With several entries, the last entry's values win.
					JSONObject object = new JSONObject(stringResponse);
					JSONArray jsonArray = object.getJSONArray("loginUserEmployee");
					for(int i=0; i<jsonArray.length(); i++){
						object = jsonArray.getJSONObject(i);

						numFuncionario = object.getString("numFuncionario");
						nickname = object.getString("nickname");
						cargo = object.getString("descricao");

						// cod_cargo is optional and stays "" when absent, which makes the gym
						// request send the role description instead.
						if(object.has("cod_cargo"))
							cod_cargo = object.getString("cod_cargo");
						email = object.getString("email");
						dataNascimento = object.getString("dataDeNascimentoCompleta");
						numeroTelemovel = object.getString("numeroTelemovel");
						nome = object.getString("nome");

						SharedPreferences.Editor editor = sharedPref.edit();

						// A stored registration_id that differs from the server's gcm_reg_id is
						// removed; gcm_reg_id itself is mandatory, since getString throws when it
						// is absent.
						if(!sharedPref.getString("registration_id","").equals(object.getString("gcm_reg_id")))
							editor.remove("registration_id").apply();

						// Only a singleton that already exists is checked against the logged-in
						// employee number; none is created here.
						TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstanceButNotCreate();
						if (trainingPlanConfigSingleton != null) {
							trainingPlanConfigSingleton.checkAndClearData(activity,numFuncionario);
						}
					}

					// getModulesOfGym is also required, and only modules whose active value is the
					// string "1" are kept.
					jsonArray = new JSONObject(stringResponse).getJSONArray("getModulesOfGym");
					for(int i=0; i<jsonArray.length(); i++){
						object = jsonArray.getJSONObject(i);

						if (object.getString("active").equals("1"))
							arrayModulos.add(object.getString("idModulos"));
					}

					Gson gson = new Gson();
					String json = gson.toJson(arrayModulos);
					// commit writes synchronously, so the module list is on disk before the gym
					// request starts.
					sharedPref.edit().putString("arrayModulos", json).commit();

				} catch (JSONException e) {
					e.printStackTrace();
					errorTitle = "Erro no login";
					errorMsg = "A tua identificação está incorreta.\nPor favor, tenta novamente.";
					loginClass.loginError();
				}

				// Proceeds only when parsing succeeded and the profile loop set the fields; an
				// empty loginUserEmployee array leaves nickname null on a new instance, so the
				// login fails.
				if (errorTitle == null && numFuncionario != null && nickname != null) {

					SharedPreferences.Editor editor = sharedPref.edit();

					editor.putString("username", username);
					editor.putString("password", password);
					editor.putString("numFuncionario", numFuncionario);
					editor.putString("nickname", nickname);
					// ginasioActual is cleared until the gym response names the first gym.
					editor.putString("ginasioActual", "");
					editor.putString("cargo", cargo);
					editor.putString("cod_cargo", cod_cargo);
					editor.putString("email", email);
					editor.putString("nome", nome);
					editor.putString("numeroTelemovel", numeroTelemovel);
					editor.putString("dataNascimentoCompleta", dataNascimento);
					editor.commit();

					RequestParams params = new RequestParams();

					params.put("method", "getAllGymsOfEmployees");
					// The role is cod_cargo when the server supplied one, otherwise the role
					// description.
					if (cod_cargo.equals(""))
						params.put("role", cargo);
					else {
						params.put("role", cod_cargo);
					}
					params.put("numFuncionario", numFuncionario);

					AsyncHttpClient client = new AsyncHttpClient();
					SharedPreferences sharedPref2 = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
					// Uses the bearer token saved from the login response; if none was stored, the
					// literal "accessToken" is sent.
					client.addHeader("Authorization","Bearer "+sharedPref2.getString("accessToken","accessToken"));
					client.addHeader("Content-type","application/json");


					// Clearing listOfGyms before the request keeps an older list from surviving a
					// failed or unparseable gym response.
					editor.remove("listOfGyms").commit();

					client.get(Constants.BASE_URL + "apiUsers.php", params, new AsyncHttpResponseHandler() {
						String stringResponse = "";

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] response) {
							// called when response HTTP status is "200 OK"
							try {
								stringResponse = new String(response, "UTF-8");
							}catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							try {
								JSONObject object = new JSONObject(stringResponse);
								JSONArray jsonArray = object.getJSONArray("getAllGymsOfEmployees");

								StringBuilder list = new StringBuilder();
                                SharedPreferences sharedPref = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();
								Set<String> set = new HashSet<String>();

								// Example: gyms A (id 3) and B (id 7) give listOfGyms "A;B;",
								// ginasioActual "A", preference keys A→3 and B→7, and set entries
								// "3##A##0##0" and "7##B##0##0".
								for (int i = 0; i < jsonArray.length(); i++) {
									object = jsonArray.getJSONObject(i);
									list.append(object.getString("descricao"));
									list.append(";");

									if(i == 0){
										editor.putString("ginasioActual",object.getString("descricao"));
									}

									set.add(object.getString("idGinasio") + "##" + object.getString("descricao") + "##0" + "##0");

									editor.putString(object.getString("descricao"),object.getString("idGinasio"));
								}

								// Existing gym filters are kept; the new set is saved only when no
								// allGymFilters key exists yet.
								if(!sharedPref.contains("allGymFilters")){
									// Put a set in the SharedPreferences
									sharedPref.edit().putStringSet("allGymFilters",set).apply();
								}

								editor.putString("listOfGyms",list.toString());
								editor.apply();
							} catch (JSONException e) {
								// A gym response that fails to parse ends the login here without
								// opening the app.
								e.printStackTrace();
								loginClass.loginError();
								return;
							}

							// Compares the installed versionCode with the versaoMinima read from
							// the login response.
							if (version < minVersion) {
								//existe versao nova

								UpdateUtilities update = new UpdateUtilities(activity);
								update.showUpdateMessage();
							}
							else
								startApp();

						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
							// called when response HTTP status is "4XX" (eg. 401, 403, 404)
							loginClass.loginError();
						}
					});
				} else if (errorTitle != null || nickname == null){
					// Reached when the login response failed to parse or carried no profile; the
					// generic resource messages replace any texts set in the catch.
					errorTitle = activity.getString(R.string.erro_no_login);
					errorMsg = activity.getString(R.string.LoginUtilities_1);
					loginClass.loginError();
				}


				// errorMsg is set only by the error paths above, so a successful login shows no
				// dialog.
				if (errorMsg != null)
					showAlertDialogMessage(errorTitle, errorMsg);


			}

			// Network or HTTP errors show a toast and report the failure, without a dialog.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
				// called when response HTTP status is "4XX" (eg. 401, 403, 404)
				Toast.makeText(activity, activity.getString(R.string.no_comunication_message), Toast.LENGTH_LONG).show();

				loginClass.loginError();
			}
		});
	}


	/**
	 * Opens MainActivity, forwarding messageToRead when present, and finishes the login screen so
	 * Back does not return to it.
	 */
	public void startApp(){
			// start the app - session goes directly in.
			Intent i = new Intent(activity.getApplicationContext(), MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
			if(messageToRead!=null) {
				i.putExtra("messageToRead", messageToRead);
			}

			activity.startActivity(i);

			activity.finish();
	}


	/**
	 * The Ok button has no action of its own. Any exception from show is swallowed, so a dialog
	 * that cannot be displayed fails silently.
	 */
	private void showAlertDialogMessage(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		AlertDialog alert = builder.create();
		try{
			alert.show();
		}catch(Exception ignored){
			
		}
	}

}
