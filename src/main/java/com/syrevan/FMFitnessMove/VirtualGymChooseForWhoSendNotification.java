/*
 * Lets the user pick which employees or clients should receive a notification, then hands the
 * selected ids onward. onCreate shows a progress dialog and calls getAllEmployees; only when that
 * response reports success does getAllClients run, so the employee list is filled before the
 * client list. The two toggle buttons swap the list adapter between the employee and client lists.
 * Send stores the chosen ids in the shared preferences and opens VirtualGymNotificationSendNew for
 * a result, while edit returns them to the caller in an extra. A rejected token while loading
 * clients triggers regeneration, and onTokenChange repeats the request.
 */
package com.syrevan.FMFitnessMove;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomListViewNotificationsSendAdapter;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import com.syrevan.FMFitnessMove.library.ConstantsNew;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that AccessTokenUtilities can call onTokenChange once getAllClients
 * has asked it to generate a new access token.
 */
public class VirtualGymChooseForWhoSendNotification extends CustomAppCompatActivity implements TokenObserver {

	//botoes
	private Button botaoFunc;
	private Button botaoClientes;
	private LinearLayout enviarNot;
	private LinearLayout editNot;
	private ProgressDialog progressDialog;
	private Button buttonRefresh;
	private LinearLayout linearLayoutAllClients;
	//relativelayout
	private RelativeLayout relativeLayoutPesquisa;
	private LinearLayout linearLayoutInformacao;

	//Listview
	private ListView listViewSendNotification;

	/**
	 * Holds client rows, appended by getAllClients. items below holds employee rows from
	 * getAllEmployees. onCreate recreates both before any request starts.
	 */
	private ArrayList<ListViewItemClient> itemsClient = new ArrayList<ListViewItemClient>();
	private ArrayList<ListViewItem> items = new ArrayList<ListViewItem>();
	/**
	 * Non-null only when both extras are present. getAllClients then switches the screen into edit
	 * mode, and this value picks which list is opened.
	 */
	String typeOfRequest = null;
	private CustomListViewNotificationsSendAdapter adapter;
	private EditText inputSearch;
	private TextView textViewNumFuncSocio;
	private ImageView imageViewCancelSearch;
	private TextView textViewNomeFuncSocio;
	/**
	 * Passed unchanged to the adapter each time a toggle button rebuilds the list. The adapters
	 * built in getAllClients receive null instead.
	 */
	String jsonText = null;
	private TextView textViewSelecionarClientes;
	/**
	 * Written only by the global layout listener and read by toogleEnableCancelar. It lets the
	 * refresh button stay enabled while the keyboard is up, even with an empty search box.
	 */
	Boolean keyboardOpen = false;
	/**
	 * Selected ids gathered by the send and edit handlers. They are cleared only at the start of
	 * onActivityResult.
	 */
	private ArrayList<Integer> arrayOfClientToSend;
	private ArrayList<Integer> arrayOfEmployeeToSend;
	/**
	 * Set by the select-all control. When true, back or up shows a confirmation dialog instead of
	 * closing at once.
	 */
	public Boolean exitDialogFlag = false;
	//observer
	private Subject mAccessTokenUtilities;
	/**
	 * Records which load to repeat after a token refresh: 1 repeats employees and 2 repeats
	 * clients. Only getAllClients assigns it, and it sets 2.
	 */
	private Integer requestToReload = null;



	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.choose_for_who_send_notification);
		LayoutUtilities.correctRotation(this);

		//retirar extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// If only one of the two keys is present, neither value is read and the screen stays
			// in send mode.
			if (extras.containsKey("typeOfRequest") && extras.containsKey("jsonText")) {
				typeOfRequest = extras.getString("typeOfRequest");
				jsonText = extras.getString("jsonText");
			}
		}


		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.choose_notification_type);

		//BOTOES
		botaoFunc = (Button) findViewById(R.id.botaoFuncionarios);
		botaoClientes = (Button) findViewById(R.id.botaoClientes);

		//LISTVIEW
		listViewSendNotification = (ListView) findViewById(R.id.listViewSendNotification);

		//textview
		textViewNomeFuncSocio = (TextView) findViewById(R.id.textViewNomeFuncSocio);
		textViewNumFuncSocio = (TextView) findViewById(R.id.textViewNumFuncSocio);

		//relativleLAyout
		relativeLayoutPesquisa = (RelativeLayout) findViewById(R.id.relativeLayoutPesquisa);

		//edittext
		inputSearch = (EditText) findViewById(R.id.inputSearch);
		linearLayoutInformacao = (LinearLayout) findViewById(R.id.linearLayoutInformacao);

		buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
		imageViewCancelSearch = (ImageView) findViewById(R.id.imageViewCancelSearch);
		linearLayoutAllClients = (LinearLayout) findViewById(R.id.linearLayoutAllClients);
		textViewSelecionarClientes = (TextView) findViewById(R.id.textViewSelecionarClientes);
		enviarNot = (LinearLayout) findViewById(R.id.enviarNot);
		editNot = (LinearLayout) findViewById(R.id.editNot);

		final LinearLayout choose_for_who_send_notification = (LinearLayout) findViewById(R.id.choose_for_who_send_notification);
		choose_for_who_send_notification.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				//r will be populated with the coordinates of your view that area still visible.
				choose_for_who_send_notification.getWindowVisibleDisplayFrame(r);

				// The visible frame's bottom edge rises when the soft keyboard covers the window.
				// For example, a root height of 2000 and r.bottom of 1200 give a difference of
				// 800, above the 300 threshold, so the keyboard counts as open. The keyboardOpen
				// checks make the toggle run only on a change of state, not on every layout pass.
				int heightDiff = choose_for_who_send_notification.getRootView().getHeight() - r.bottom;
				if (heightDiff > choose_for_who_send_notification.getRootView().getHeight() * 0.15 && !keyboardOpen) { // if more than 15% of the screen, its probably a keyboard...
					keyboardOpen = true;
					toogleEnableCancelar();
				} else if (heightDiff < choose_for_who_send_notification.getRootView().getHeight() * 0.15 && keyboardOpen) {

					keyboardOpen = false;
					toogleEnableCancelar();

				}
			}
		});

		// The same preference file name is used by every method here, so values written in one
		// handler are seen by the others and by other screens that use that name.
		final SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

		//progress dialog
		if (typeOfRequest != null && typeOfRequest.equals("CLIENT")) {
			progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymChooseForWhoSendNotification_19));
		} else {
			progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymChooseForWhoSendNotification_1));
		}
		items = new ArrayList<ListViewItem>();
		itemsClient = new ArrayList<ListViewItemClient>();

		arrayOfClientToSend = new ArrayList<Integer>();
		arrayOfEmployeeToSend = new ArrayList<Integer>();

		textViewNumFuncSocio.setText(R.string.VirtualGymChooseForWhoSendNotification_2);
		relativeLayoutPesquisa.setVisibility(View.VISIBLE);
		linearLayoutInformacao.setVisibility(View.VISIBLE);
		// The toggle listeners show their warning only while this key exists, and they remove it
		// when they do. Each warning therefore appears at most once per write of the key.
		prefs.edit().remove("mostrarMEnsagem").commit();
		// Starts the load chain. The client request is made only from inside a successful employee
		// response.
		getAllEmployees();


		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged, which resets the adapter filter and hides
				// the cancel icon before the keyboard is hidden.
				inputSearch.setText("");

				InputMethodManager mgr = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// If nothing has focus, getCurrentFocus returns null. The resulting exception is
				// caught and logged, so the text still gets cleared.
				try {
					mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		});


		//BUTAO OPTAR POR FUNCIONARIOS
		botaoFunc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				botaoClientes.setBackgroundResource(R.color.blackColor);
				botaoFunc.setBackgroundResource(R.color.gymColor);

				if (prefs.contains("mostrarMEnsagem")) {
					prefs.edit().remove("mostrarMEnsagem").commit();
					showAlertDialogMessage(getString(R.string.warning), getString(R.string.VirtualGymChooseForWhoSendNotification_3));

				}

				try {
					// Clears any search text before the adapter is replaced, so a filter typed in
					// client mode does not carry over.
					if (inputSearch.length() > 0) {
						inputSearch.setText("");
					}
				} catch (Exception ex) {

				}

				textViewNumFuncSocio.setText(R.string.VirtualGymChooseForWhoSendNotification_5);
				relativeLayoutPesquisa.setVisibility(View.GONE);
				// The visibility of linearLayoutInformacao is what the send and edit handlers read
				// to tell employee mode (GONE) from client mode (VISIBLE).
				linearLayoutInformacao.setVisibility(View.GONE);
				linearLayoutAllClients.setVisibility(View.GONE);

				//esconder teclado
				hideKeyboard();

				// A weight of 7.6 here, against 5.5 in client mode, lets the list take the space
				// left by the hidden search and select-all panels.
				listViewSendNotification.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						0,
						(float) 7.6
				));

				//reload list adapter
				adapter = new CustomListViewNotificationsSendAdapter(VirtualGymChooseForWhoSendNotification.this, getBaseContext(), items, jsonText);
				listViewSendNotification.setAdapter(adapter);

			}
		});


		//BUTAO OPTAR POR CLIENTES
		botaoClientes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				botaoClientes.setBackgroundResource(R.color.gymColor);
				botaoFunc.setBackgroundResource(R.color.blackColor);
				if (prefs.contains("mostrarMEnsagem")) {
					prefs.edit().remove("mostrarMEnsagem").commit();
					showAlertDialogMessage(getString(R.string.warning), getString(R.string.VirtualGymChooseForWhoSendNotification_4));

				}

				textViewNumFuncSocio.setText(R.string.VirtualGymChooseForWhoSendNotification_2);
				relativeLayoutPesquisa.setVisibility(View.VISIBLE);
				linearLayoutInformacao.setVisibility(View.VISIBLE);
				linearLayoutAllClients.setVisibility(View.VISIBLE);


				listViewSendNotification.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						0,
						(float) 5.5
				));


				//reload list adapter
				adapter = new CustomListViewNotificationsSendAdapter(VirtualGymChooseForWhoSendNotification.this, getBaseContext(), itemsClient, itemsClient.size(), textViewSelecionarClientes, jsonText);
				listViewSendNotification.setAdapter(adapter);
			}
		});

		//ENVIAR NOTIFICACAO
		enviarNot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//selecionar clientes
				if (linearLayoutInformacao.getVisibility() == View.VISIBLE) {
					HashMap<Integer, Integer> hashMap = new HashMap<Integer, Integer>();
					hashMap = adapter.getArrayOfCLientsOrEmployee(1);

					for (Map.Entry<Integer, Integer> entry : hashMap.entrySet()) {
						if (Integer.parseInt(entry.getValue().toString()) == 1) {
							arrayOfClientToSend.add(Integer.parseInt(entry.getKey().toString()));
						}
					}

				} else {

					HashMap<Integer, Integer> hashMap = new HashMap<Integer, Integer>();
					hashMap = adapter.getArrayOfCLientsOrEmployee(0);

					for (Map.Entry<Integer, Integer> entry : hashMap.entrySet()) {
						if (Integer.parseInt(entry.getValue().toString()) == 1) {
							arrayOfEmployeeToSend.add(Integer.parseInt(entry.getKey().toString()));
						}
					}
				}

				//se nao houver ninguem selecionado apresentar mensagem
				if (arrayOfClientToSend.size() == 0 && arrayOfEmployeeToSend.size() == 0) {
					showAlertDialogMessage(getString(R.string.warning), getString(R.string.VirtualGymChooseForWhoSendNotification_6));
				} else {

					/*  GSON Start */
					// Serializing the array list into a JSONArray
					Gson gsonobj = new Gson();
					String jsonArrayList;
					// When both lists hold ids, clients win. TypeOfRequest records which list was
					// serialized. Gson writes ids 12 and 20 as the string [12,20].
					if (arrayOfClientToSend.size() != 0) {
						jsonArrayList = gsonobj.toJson(arrayOfClientToSend);
						prefs.edit().putString("TypeOfRequest", "CLIENT").commit();
					} else {
						jsonArrayList = gsonobj.toJson(arrayOfEmployeeToSend);
						prefs.edit().putString("TypeOfRequest", "EMPLOYEE").commit();
					}

					/*  GSON End */
					prefs.edit().putString("arrayOfClientOrEmployee", jsonArrayList).commit();

					Intent intent = new Intent(getApplicationContext(), VirtualGymNotificationSendNew.class);
					startActivityForResult(intent, ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE);
				}
			}
		});

		// The edit-mode twin of the send handler. It gathers ids the same way but writes nothing
		// to the preferences. It returns the JSON array in the jsonText extra with the
		// participants success code, then closes.
		editNot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//selecionar clientes
				if (linearLayoutInformacao.getVisibility() == View.VISIBLE) {
					HashMap<Integer, Integer> hashMap = new HashMap<Integer, Integer>();
					hashMap = adapter.getArrayOfCLientsOrEmployee(1);

					for (Map.Entry<Integer, Integer> entry : hashMap.entrySet()) {
						if (Integer.parseInt(entry.getValue().toString()) == 1) {
							arrayOfClientToSend.add(Integer.parseInt(entry.getKey().toString()));
						}
					}

				} else {

					HashMap<Integer, Integer> hashMap = new HashMap<Integer, Integer>();
					hashMap = adapter.getArrayOfCLientsOrEmployee(0);
					for (Map.Entry<Integer, Integer> entry : hashMap.entrySet()) {
						if (Integer.parseInt(entry.getValue().toString()) == 1) {
							arrayOfEmployeeToSend.add(Integer.parseInt(entry.getKey().toString()));
						}
					}
				}

				//se nao houver ninguem selecionado apresentar mensagem
				if (arrayOfClientToSend.size() == 0 && arrayOfEmployeeToSend.size() == 0) {
					showAlertDialogMessage(getString(R.string.warning), getString(R.string.VirtualGymChooseForWhoSendNotification_6));
				} else {


					/*  GSON Start */
					// Serializing the array list into a JSONArray
					Gson gsonobj = new Gson();
					String jsonArrayList;
					if (arrayOfClientToSend.size() != 0) {
						jsonArrayList = gsonobj.toJson(arrayOfClientToSend);
					} else {
						jsonArrayList = gsonobj.toJson(arrayOfEmployeeToSend);
					}


					/*  GSON End */
					Intent data = new Intent();
					data.putExtra("jsonText", jsonArrayList);
					setResult(ConstantsNew.EDIT_NOTIFICATION_PARTICIPANTS_REQUEST_CODE_SUCCESS, data);
					finish();

				}

			}
		});

		//selecionar todos os clientes
		linearLayoutAllClients.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the selection as changed, so leaving the screen now asks for confirmation.
				exitDialogFlag = true;
				adapter.updateCheckBoxOfClient(textViewSelecionarClientes);
			}
		});


		//CAIXA DE PESQUISA
		inputSearch.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable arg0) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {


				if (s.length() == 0) {
					imageViewCancelSearch.setVisibility(View.GONE);
				} else {
					imageViewCancelSearch.setVisibility(View.VISIBLE);
				}


				// The adapter is null until a load has built one, so text typed earlier only
				// toggles the cancel icon.
				if (adapter != null) {
					// Text that parses as an int filters with mode 0, and any other text filters
					// with mode 1. For example, "123" and "-5" use mode 0, while "ana" and "12a"
					// use mode 1. The text is lower-cased with the default locale before
					// filtering.
					if (isValidInteger(inputSearch.getText().toString())) {
						String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
						adapter.filter(text, 0);
					} else {
						String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
						adapter.filter(text, 1);
					}
				}
				toogleEnableCancelar();

			}

		});

		imageViewCancelSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				inputSearch.setText("");
			}
		});


	}


	/**
	 * Enables refresh when there is search text or the keyboard is open, and greys it out
	 * otherwise.
	 */
	private void toogleEnableCancelar() {

		buttonRefresh.setEnabled(inputSearch.getText().length() > 0 || keyboardOpen ? true : false);
		buttonRefresh.setTextColor(Color.parseColor((inputSearch.getText().length() > 0 || keyboardOpen) ? "#FFFFFF" : "#a0a0a0"));

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Runs for every result, so the next send or edit starts with empty id lists.
		arrayOfClientToSend.clear();
		arrayOfEmployeeToSend.clear();


		//NOTIFICATION TYPE CHOOSE AND EDIT
		if (requestCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE) {
			// Either success code from the send screen is passed up as
			// SEND_NOTIFICATION_REQUEST_SUCCESS, and this screen closes. Other result codes for
			// that request leave it open with the lists cleared.
			if (resultCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS || resultCode == ConstantsNew.NOTIFICATION_REQUEST_NOTIFICATION_SENT) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result_selected_item_Notifications", getString(R.string.title_Notifications));
				setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, returnIntent);
				finish();
			}
		}

		//RESET AND NO CHANGES
		else {

			// For any other request code, the realodNot flag is set and the stored type and ids
			// are removed before the screen closes.
			SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
			prefs.edit().putString("realodNot", "SIM").commit();

			//reset values
			prefs.edit().remove("TypeOfRequest").commit();
			prefs.edit().remove("arrayOfClientOrEmployee").commit();
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		exitDialog();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			exitDialog();
			return true;

		} else {

			return super.onOptionsItemSelected(item);
		}


	}


	/**
	 * Closes at once unless exitDialogFlag is set. In that case the neutral button closes the
	 * screen and the positive button only dismisses the dialog.
	 */
	public void exitDialog() {
		if (exitDialogFlag == false) {
			finish();
		} else {
			//ALERT DIALOG
			AlertDialog.Builder exitDialogBox = new AlertDialog.Builder(this);
			exitDialogBox.setMessage(R.string.leave_widhout_save_choose_destination);
			exitDialogBox.setNeutralButton(R.string.leave_widhout_save_choose_ignorar, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}

			});
			exitDialogBox.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			exitDialogBox.setIcon(android.R.drawable.ic_dialog_alert);

			AlertDialog alertExit = exitDialogBox.create();
			alertExit.show();

		}
	}

	/**
	 * Uses the framework AlertDialog rather than the support one. The button's empty listener
	 * relies on the default dismissal.
	 */
	public void showAlertDialogMessage(String header, String Mensagem) {
		android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(VirtualGymChooseForWhoSendNotification.this);
		alertDialog.setTitle(header);
		alertDialog.setMessage(Mensagem);


		alertDialog.setPositiveButton(R.string.VirtualGymCheckPtAvailability_2, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});


		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.create().show();

	}

	/**
	 * Does nothing when no view has focus. Any exception from the input service is logged, not
	 * thrown.
	 */
	private void hideKeyboard() {

		try {

			View view = this.getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Integer.valueOf either returns a non-null value or throws, so this is true exactly when the
	 * string parses as an int. For example, "99999999999" overflows and gives false, and so does
	 * null, since parsing null throws NumberFormatException.
	 */
	public static Boolean isValidInteger(String value) {
		try {
			Integer val = Integer.valueOf(value);
			// is an integer!
			return val != null;
		} catch (NumberFormatException e) {
			// not an integer!
		}
		return false;
	}

	// CLASS LIST VIEW
	public class ListViewItem {
		public String numero;
		public String nome;

		public ListViewItem(String numero, String nome) {
			this.numero = numero;
			this.nome = nome;
		}
	}

	/**
	 * A client row. getAllClients fills it from the numSocio and nome JSON fields.
	 */
	public class ListViewItemClient {
		public String numero;
		public String nome;

		public ListViewItemClient(String numero, String nome) {
			this.numero = numero;
			this.nome = nome;
		}
	}

	/**
	 * Requests apiUsers.php for the gym stored under ginasioActual. A flag of 0 closes the screen.
	 * A flag of 1 appends one row per array element and moves on to getAllClients. Any other value
	 * leaves the dialog showing. A network failure or malformed JSON dismisses the dialog and
	 * finishes.
	 */
	public void getAllEmployees() {
		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

		RequestParams params = new RequestParams();
		params.put("method", "getAllEmployeesDataByGym");
		params.put("gymName", prefs.getString("ginasioActual", ""));
		// RestClient.currentToken is static, so it is refreshed from the preferences before every
		// request.
		RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.get("apiUsers.php", params,
				new AsyncHttpResponseHandler() {


					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

						String response = "";
						try {
							response = new String(binaryData, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							//fechar progressdialog
							if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
								progressDialog.dismiss();
							}
							finish();
						}
						JSONObject obj = null;

						try {
							obj = new JSONObject(response);
							// The flag arrives as a string and is parsed. A non-numeric value
							// throws NumberFormatException, which this catch does not handle.
							if (Integer.parseInt(obj.getString("successGetAllEmployeesDataByGym")) == 0) {
								//fechar progressdialog
								if (progressDialog != null && progressDialog.isShowing() && !isFinishing() && !isDestroyed()) {
									progressDialog.dismiss();
								}
								finish();

							} else if (Integer.parseInt(obj.getString("successGetAllEmployeesDataByGym")) == 1) {
								//get object
								JSONObject obj1 = new JSONObject(response);
								JSONArray jarray = obj1.getJSONArray("getAllEmployeesDataByGym");

								for (int i = 0; i < jarray.length(); i++) {
									JSONObject jobject = jarray.getJSONObject(i);
									items.add(new ListViewItem(jobject.getString("numFuncionario"), jobject.getString("nickname")));

								}

								getAllClients();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							//fechar progressdialog
							if (progressDialog != null && progressDialog.isShowing() && !isFinishing() && !isDestroyed()) {
								progressDialog.dismiss();
							}
							finish();

						}


					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
						//fechar progressdialog
						if (progressDialog != null && progressDialog.isShowing() && !isFinishing() && !isDestroyed()) {
							progressDialog.dismiss();
						}
						finish();

					}
				});
	}

	/**
	 * Requests apiTasks.php for the current employee and gym. The response is parsed twice: first
	 * for a token problem, then for the client data.
	 */
	public void getAllClients() {
		//User Personal data
		final SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

		RequestParams params = new RequestParams();
		params.put("method", "getAllClientsOfClientManagerWithAppByGymAndRole");
		params.put("numFuncionario", prefs.getString("numFuncionario", " - "));
		// An empty cod_cargo falls back to the cargo value as the role.
		if (prefs.getString("cod_cargo", "").equals("")) {
			params.put("role", prefs.getString("cargo", ""));
		} else {
			params.put("role", prefs.getString("cod_cargo", ""));
		}
		params.put("gymName", prefs.getString("ginasioActual", ""));
		RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.get("apiTasks.php", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				String responseJSON = "";
				try {
					responseJSON = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					//fechar progressdialog
					if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
						progressDialog.dismiss();
					}
				}
				try {
					JSONObject obj = new JSONObject(responseJSON);
					// A status outside 200–299, for example 401, registers this screen as an
					// observer, marks the client load for repeating, and hands the progress dialog
					// to the token generator. The method then returns without touching the list.
					// JSON errors in this first pass are only logged, and the second pass still
					// runs.
					if (obj.has("status")) {
						if (obj.getInt("status") < 200 || obj.getInt("status") > 299) {
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							// Register to the subject/publisher
							mAccessTokenUtilities.registerObserver(VirtualGymChooseForWhoSendNotification.this);
							//refazer request
							requestToReload = 2;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymChooseForWhoSendNotification.this, getApplicationContext(), progressDialog);
							return;
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				try {

					JSONObject obj = new JSONObject(responseJSON);
					// A flag of 0 still builds an adapter over the current client list, so the
					// screen stays open and shows whatever rows it holds.
					if (Integer.parseInt(obj.getString("successGetAllClientsOfClientManagerWithAppByGymAndRole")) == 0) {
						//fechar progressdialog
						LayoutUtilities.dismissProgressDialog(VirtualGymChooseForWhoSendNotification.this, progressDialog);
						adapter = new CustomListViewNotificationsSendAdapter(VirtualGymChooseForWhoSendNotification.this, getBaseContext(), itemsClient, itemsClient.size(), textViewSelecionarClientes, null);
						listViewSendNotification.setAdapter(adapter);
					} else if (Integer.parseInt(obj.getString("successGetAllClientsOfClientManagerWithAppByGymAndRole")) == 1) {
						//get json object
						JSONObject obj1 = new JSONObject(responseJSON);
						//get object
						JSONArray jarray = obj1.getJSONArray("getAllClientsOfClientManagerWithAppByGymAndRole");
						for (int i = 0; i < jarray.length(); i++) {
							JSONObject jobject = jarray.getJSONObject(i);
							itemsClient.add(new ListViewItemClient(jobject.getString("numSocio"), jobject.getString("nome")));
						}
						//fechar progressdialog
						LayoutUtilities.dismissProgressDialog(VirtualGymChooseForWhoSendNotification.this, progressDialog);

						adapter = new CustomListViewNotificationsSendAdapter(VirtualGymChooseForWhoSendNotification.this, getBaseContext(), itemsClient, itemsClient.size(), textViewSelecionarClientes, null);
						listViewSendNotification.setAdapter(adapter);


						// In edit mode the type chooser row and the send button are hidden and
						// edit is shown. performClick then rebuilds the matching list with
						// jsonText, replacing the adapter just created with null.
						if (typeOfRequest != null) {
							findViewById(R.id.linearLayoutFuncClientes).setVisibility(View.GONE);
							enviarNot.setVisibility(View.GONE);
							editNot.setVisibility(View.VISIBLE);

							if (typeOfRequest.equals("CLIENT")) {
								botaoClientes.performClick();
							} else if (typeOfRequest.equals("EMPLOYEE")) {
								botaoFunc.performClick();
							}
						} else {
							findViewById(R.id.linearLayoutFuncClientes).setVisibility(View.VISIBLE);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
					//fechar progressdialog
					LayoutUtilities.dismissProgressDialog(VirtualGymChooseForWhoSendNotification.this, progressDialog);

					finish();
				}

			}


			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				//fechar progressdialog
				LayoutUtilities.dismissProgressDialog(VirtualGymChooseForWhoSendNotification.this, progressDialog);
				finish();

			}
		});
	}

    /**
     * A generated token repeats the pending load and clears the marker. Any other result removes
     * the ListaPlanoTreino singleton, opens the login screen with CLEAR_TOP and closes this one.
     */
    @Override
    public void onTokenChange(Integer result) {
        if (result == AccessTokenUtilities.TOKEN_GERADO) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getAllEmployees();
                }
                if (requestToReload == 2) {
					getAllClients();
                }
            }
            requestToReload = null;
        } else {
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

        }
    }

}
