/*
 * Composes a notification (subject plus message) and posts it to the backend, either to one
 * recipient given through intent extras or to a list of client or employee numbers stored in
 * shared preferences. onCreate picks the mode. With extras it shows the single recipient and a
 * prefilled subject; without extras it loads the stored list and its CLIENT/EMPLOYEE type, and
 * lets the user edit recipients through a chooser screen whose result rewrites the same fields.
 * The send button passes through the isSending guard and typeOfRequest to one of three request
 * paths, and a client list above 25 entries goes instead to a server-side async operation after a
 * confirmation. When a response body carries an out-of-range status, the screen registers as a
 * token observer and records the path in requestToReload, then onTokenChange either replays that
 * path or returns to login.
 */
package com.syrevan.FMFitnessMove;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import com.syrevan.FMFitnessMove.library.ConstantsNew;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so the shared access-token utility can call onTokenChange once a token
 * renewal started from one of the response handlers has finished.
 */
public class VirtualGymNotificationSendNew extends Activity implements TokenObserver
{
	/**
	 * Assigned only when a response asks for token renewal; it holds the AccessTokenUtilities
	 * singleton this screen registers itself with.
	 */
	private Subject mAccessTokenUtilities;
	/**
	 * Send path to replay after a new token arrives: 1 is the single-recipient send, 2 the direct
	 * client-list post and 3 the employee-list post. It is null while nothing is pending and is
	 * reset to null after every successful renewal.
	 */
	private Integer requestToReload = null;
	private TextView textViewGestorCliente, textViewCharacterCount;
	private EditText editTextAssunto, editTextMensagem;
	private ImageView imageViewEdit;
	private String assunto;
	private String numFuncLogado;
	/**
	 * Sender number taken from the extras, used only by the single-recipient path; the list paths
	 * read the logged-in number from preferences instead.
	 */
	private String numFuncRemetente;
	/**
	 * When non-null, the single-recipient send addresses this employee; when null it addresses
	 * numSocioDestino as a client.
	 */
	private String numFuncDestino;
	private String numSocioRemetente;
	private String nomeSocioRemetente;
	private String numSocioDestino;
	private String nomeSocioDestino;
	private String nicknameDestino;
	private String cargoFuncionario;
	private String funcParaSocio;
    /**
     * Forced to "" when the extras lack it, so the single-recipient send can test its length and
     * leave the field out of the payload.
     */
    private String fk_idFuncionarioMensagensAssunto;
	/**
	 * Selected numbers joined with "; ", posted as the destination by both list paths.
	 */
	private String destinationNumbers;
	private String[] textNumClientOrEmployee;
	/**
	 * "CLIENT" or "EMPLOYEE" in list mode, or "" for a single recipient; sendNotification uses it
	 * to pick the request path.
	 */
	private String typeOfRequest;
	private ProgressDialog progressDialog;
	/**
	 * JSON string array of the current selection, handed to the chooser so it opens with that
	 * selection; it is rebuilt after every successful edit.
	 */
	String jsonText;
	/**
	 * Re-entry guard for the send button. It is cleared on a validation failure, when a response
	 * or failure arrives, or when the large-list confirmation is declined or cancelled.
	 */
	private Boolean isSending = false;
	/**
	 * Character limit read from a string resource; it is only shown in the counter label and does
	 * not block typing.
	 */
	int maxChar;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_send_new);
		LayoutUtilities.correctRotation(this);
		// maxChar has to be set before importarAssets runs, because that method writes it into the
		// counter label straight away.
		maxChar = Integer.parseInt(getString(R.string.message_max_char));
		// Preferences file shared across the flow; this screen reads numFuncionario,
		// arrayOfClientOrEmployee, TypeOfRequest and accessToken from it.
		SharedPreferences p1 = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		// Binds the views and the text watcher; this must happen before the focus request and the
		// header text below touch those fields.
		importarAssets();
		
		Bundle extras = getIntent().getExtras();
		final Gson gson = new Gson();
		String temp="";
		// Defaults to "" because the extras branch never sets it, so sendNotification then falls
		// past both list checks into the single-recipient request.
		typeOfRequest = "";
		numFuncLogado = "";
		numFuncRemetente = "";
		numFuncDestino = "";
		numSocioRemetente = "";
		numSocioDestino = "";
		nomeSocioDestino = "";
		nicknameDestino = "";
		nomeSocioRemetente = "";
		editTextMensagem.requestFocus();
		// Extras present means a single, fixed recipient; absent extras means the stored recipient
		// list is used.
		if(extras != null)
		{
			assunto = extras.getString("assunto");
			funcParaSocio = extras.getString("funcParaSocio");
			fk_idFuncionarioMensagensAssunto = extras.getString("fk_idFuncionarioMensagensAssunto");
			numSocioDestino = extras.getString("numSocioDestino");
			nomeSocioDestino = extras.getString("nomeSocioDestino");
			numFuncDestino = extras.getString("numFuncionarioDestino");
			nicknameDestino = extras.getString("nicknameDestino");
			numSocioRemetente = extras.getString("numSocioRemetente");
			nomeSocioRemetente = extras.getString("nomeSocioRemetente");
			numFuncLogado = p1.getString("numFuncionario", "");
			numFuncRemetente = extras.getString("numFuncionarioRemetente");
			// A missing subject id becomes "" so that the later length check works on a string.
			if(fk_idFuncionarioMensagensAssunto==null)
                fk_idFuncionarioMensagensAssunto = "";
			// The header shows the client name when one was passed and otherwise the nickname.
			if(nomeSocioDestino==null)
                textViewGestorCliente.setText(getString(R.string.VirtualGymNotificationSendNew_1)+nicknameDestino);
			else
                textViewGestorCliente.setText(getString(R.string.VirtualGymNotificationSendNew_1)+nomeSocioDestino);
			// The recipient cannot be changed in this mode, so the edit icon is hidden and no
			// click listener is attached to the header.
			imageViewEdit.setVisibility(View.GONE);
			// The incoming subject is decoded from the non-lossy ASCII form that every send path
			// encodes subject and message into.
			editTextAssunto.setText(LayoutUtilities.decodeFromNonLossyAscii(assunto));
		}
		else
		{
			// List mode: the previous screen stored the numbers as a JSON string array, and Gson
			// turns it into a String[].
			jsonText = p1.getString("arrayOfClientOrEmployee", null);
			textNumClientOrEmployee = gson.fromJson(jsonText, String[].class);
			typeOfRequest = p1.getString("TypeOfRequest", "");
			// Only "CLIENT" and "EMPLOYEE" set the header and destinationNumbers; any other stored
			// type leaves both untouched.
			if(typeOfRequest.equals("CLIENT"))
			{
				// Each number is appended and followed by "; " unless it is the last one, so
				// {"5","8"} gives "5; 8" and a single number gets no separator.
				for(int i=0; i<textNumClientOrEmployee.length; i++)
				{
					temp += textNumClientOrEmployee[i];
					if(textNumClientOrEmployee.length==1 || textNumClientOrEmployee.length==i+1)
						continue;
					temp += "; ";
				}
				destinationNumbers = temp;
				// The format string receives the recipient count first and then the joined list.
				textViewGestorCliente.setText(String.format(getString(R.string.VirtualGymNotificationSendNew_2), textNumClientOrEmployee.length, temp));

			}
			else if(typeOfRequest.equals("EMPLOYEE"))
			{
				for(int i=0; i<textNumClientOrEmployee.length; i++)
				{
					temp += textNumClientOrEmployee[i];
					if(textNumClientOrEmployee.length==1 || textNumClientOrEmployee.length==i+1)
						continue;
					temp += "; ";
				}
				destinationNumbers = temp;
				textViewGestorCliente.setText(String.format(getString(R.string.VirtualGymNotificationSendNew_3), textNumClientOrEmployee.length, temp));
			}

			// One listener is shared by the edit icon and the header text. It opens the chooser
			// with the current type and selection and waits for its result in onActivityResult.
			View.OnClickListener l = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(VirtualGymNotificationSendNew.this, VirtualGymChooseForWhoSendNotification.class);
					intent.putExtra("typeOfRequest", typeOfRequest);
					intent.putExtra("jsonText", jsonText);
					startActivityForResult(intent, ConstantsNew.EDIT_NOTIFICATION_PARTICIPANTS_REQUEST_CODE);
				}
			};
			imageViewEdit.setOnClickListener(l);
			textViewGestorCliente.setOnClickListener(l);
		}
	}
	
	/**
	 * Applies the chooser's new selection by rebuilding the array, jsonText, destinationNumbers
	 * and the header the same way onCreate built them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		String temp = "";
	  	// Only the chooser's success result is handled; a cancel or any other code keeps the
	  	// current recipients.
	  	if(requestCode==ConstantsNew.EDIT_NOTIFICATION_PARTICIPANTS_REQUEST_CODE && resultCode==ConstantsNew.EDIT_NOTIFICATION_PARTICIPANTS_REQUEST_CODE_SUCCESS)
	  	{
			try
			{
	  			SharedPreferences p1 = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
	  			int i;
				final Gson gson = new Gson();
	  	  		// The new selection comes back as a JSON string array in the "jsonText" extra,
	  	  		// while the type is read again from preferences rather than from the returned
	  	  		// intent.
	  	  		Bundle b = data.getExtras();
				textNumClientOrEmployee = gson.fromJson(b.getString("jsonText"), String[].class);
				typeOfRequest = p1.getString("TypeOfRequest", "");
				if(typeOfRequest.equals("CLIENT"))
				{
					// The numbers are joined for display and also serialised into a JSONArray, so
					// that opening the chooser again starts from this new selection.
					JSONArray arrayNumClients= new JSONArray();
					for(i=0; i<textNumClientOrEmployee.length; i++)
					{
						arrayNumClients.put(textNumClientOrEmployee[i]);
						temp += textNumClientOrEmployee[i];
						if(textNumClientOrEmployee.length==1 || textNumClientOrEmployee.length==i+1)
							continue;
						temp += "; ";
					}
					jsonText = arrayNumClients.toString();
					// destinationNumbers is the "; "-joined list that is posted as the
					// destination field and counted for the 25-recipient threshold.
					destinationNumbers = temp;
					textViewGestorCliente.setText(String.format(getString(R.string.VirtualGymNotificationSendNew_2), textNumClientOrEmployee.length, temp));
				}
				else if(typeOfRequest.equals("EMPLOYEE"))
				{
					JSONArray arrayNumClients= new JSONArray();
					for(i=0; i<textNumClientOrEmployee.length; i++)
					{
						arrayNumClients.put(textNumClientOrEmployee[i]);
						temp += textNumClientOrEmployee[i];
						if(textNumClientOrEmployee.length==1 || textNumClientOrEmployee.length==i+1)
							continue;
						temp += "; ";
					}
					jsonText = arrayNumClients.toString();
					destinationNumbers = temp;
					textViewGestorCliente.setText(String.format(getString(R.string.VirtualGymNotificationSendNew_3), textNumClientOrEmployee.length, temp));
				}
  	  		}
  	  		catch(Exception e)
  	  		{
  	  		}
  	  	}
     }
	
	/**
	 * Looks up the views, starts the counter at "0 | max" and attaches a watcher that keeps the
	 * counter in step with the message field.
	 */
	public void importarAssets()
	{
		textViewGestorCliente = (TextView) findViewById(R.id.textViewGestorCliente);
		textViewCharacterCount = (TextView) findViewById(R.id.textViewCharacterCount);
		textViewCharacterCount.setText("0 | " + maxChar);
		imageViewEdit = (ImageView) findViewById(R.id.imageViewEdit);
		editTextAssunto = (EditText) findViewById(R.id.editTextAssunto);
		editTextMensagem = (EditText) findViewById(R.id.editTextMensagem);
		editTextMensagem.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				// The counter is refreshed after every edit; for example, 42 typed characters with
				// a limit of 120 show "42 | 120".
				int length = s.length();
				textViewCharacterCount.setText(length + " | " + maxChar);
			}
		});
	}
	
	/**
	 * Asks before discarding the draft. The title names the recipient when a client name or
	 * nickname exists, and the client name wins when both are present.
	 */
	public void cancelSend(View v)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		if((nicknameDestino==null || nicknameDestino.isEmpty()) && (nomeSocioDestino==null || nomeSocioDestino.isEmpty()))
			alertDialogBuilder.setTitle(R.string.VirtualGymNotificationSendNew_4);
		else if(nomeSocioDestino==null || nomeSocioDestino.isEmpty())
			alertDialogBuilder.setTitle(getString(R.string.VirtualGymNotificationSendNew_4)+" - "+nicknameDestino);
		else
			alertDialogBuilder.setTitle(getString(R.string.VirtualGymNotificationSendNew_4)+" - "+nomeSocioDestino);
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        // setCancelable(false) means back and outside taps do not close the dialog. Yes finishes
        // the screen without setting a result, and Cancel only closes the dialog.
        alertDialogBuilder.setMessage(R.string.VirtualGymNotificationSendNew_5).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int id)
    		{
    			VirtualGymNotificationSendNew.this.finish();
			}
    	}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int id)
    		{
    			dialog.cancel();
    		}
    	});
    	AlertDialog alertDialog = alertDialogBuilder.create();
    	alertDialog.show();
	}

	/**
	 * Button entry point: while isSending is true, further taps are ignored, so one request or
	 * confirmation is in flight at a time.
	 */
	public void sendNotification(View v)
	{
		if(isSending)
			return;
		isSending = true;
		sendNotification();
	}

	/**
	 * Routes list sends to their own methods, which do their own validation, and otherwise
	 * performs the single-recipient send. The token replay calls this method directly, so it skips
	 * the isSending check in the button handler.
	 */
	public void sendNotification()
	{
		if(typeOfRequest.equals("CLIENT"))
		{
			sendNotificationToMultipleClient();
			return;
		}
		else if(typeOfRequest.equals("EMPLOYEE"))
		{
			sendNotificationToMultipleEmployee();
			return;
		}

		// An empty subject or message shows a toast and clears the guard, so the user can correct
		// the draft and tap send again.
		if(editTextAssunto.getText().toString().length()==0)
		{
			Toast.makeText(getBaseContext(), R.string.VirtualGymNotificationSendNew_6, Toast.LENGTH_SHORT).show();
			isSending = false;
			return;
		}
		if(editTextMensagem.getText().toString().length()==0)
		{
			Toast.makeText(getBaseContext(), R.string.VirtualGymNotificationSendNew_7, Toast.LENGTH_SHORT).show();
			isSending = false;
			return;
		}
		// The progress dialog is shown before the request and is later either dismissed here or
		// handed on to the token renewal.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymNotificationSendNew_8));
		JSONObject jsonParams = new JSONObject();
		StringEntity entity = null;
		try
		{
        	jsonParams.put("assunto", LayoutUtilities.encodeToNonLossyAscii(editTextAssunto.getText().toString()));
        	jsonParams.put("mensagem", LayoutUtilities.encodeToNonLossyAscii(editTextMensagem.getText().toString()));
	        // The subject id is sent only when the screen was opened with a non-empty one.
	        if(fk_idFuncionarioMensagensAssunto.length()!=0)
	       		jsonParams.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
	       		
	       	// Both branches send the sender number from the extras; the destination key depends on
	       	// whether an employee number was passed.
	       	if(numFuncDestino!=null)
	       	{
	        	jsonParams.put("numFuncionarioRemetente", numFuncRemetente);
	        	jsonParams.put("numFuncionarioDestino", numFuncDestino);
	        }
	       	else
	       	{
	       		jsonParams.put("numFuncionarioRemetente", numFuncRemetente);
	        	jsonParams.put("numSocioDestino", numSocioDestino);
	       	}
        	entity = new StringEntity(jsonParams.toString(), "UTF-8");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		SharedPreferences p1 = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		// The stored token is copied into RestClient's static field before each post; a fixed
		// placeholder string is used when none is stored.
		RestClient.currentToken = p1.getString("accessToken", "accessToken");

		// The same endpoint also serves the employee-list path, which sends the joined list under
		// numFuncionarioDestino.
		RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=sendNotificationToClientOrEmployee", entity, new AsyncHttpResponseHandler()
    	{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
    	  	{
				String str = "";
				try {
					str = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject jsonObject = new JSONObject(str);
					// A status field outside 200–299 in the body triggers token renewal instead of
					// result handling. Because the return comes before the guard reset at the end,
					// isSending stays true until the replayed send (code 1) finishes.
					if (jsonObject.has("status")) {
						if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(VirtualGymNotificationSendNew.this);
							requestToReload = 1;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationSendNew.this, getApplicationContext(), progressDialog);
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	  	try{
	    	  		JSONObject json = new JSONObject(str);
	    	  		// The success flag arrives as a string holding an integer. 0 shows the generic
	    	  		// error dialog, and any other value shows a toast, sets a result and closes
	    	  		// the screen. If the key is missing, the JSONException catch below shows the
	    	  		// same error dialog.
	    	  		int jsonLength = Integer.parseInt(json.getString("successSendNotificationToClientManager"));
	    	  		if(jsonLength==0)	    	  					    	  		
	    	  		{
						if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
							progressDialog.dismiss();
						}
	    	  			showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
	    	  		}
	    	  		else
	    	  		{
						if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
							progressDialog.dismiss();
						}
	        	  		Toast.makeText(getBaseContext(), R.string.VirtualGymNotificationSendNew_11, Toast.LENGTH_LONG).show();
						Intent returnIntent = new Intent();
						// Only the last setResult before finish() reaches the caller, so the
						// caller receives 9001 and the 1001 result is replaced; the callers with request
						// 1000 take 9001 as sent too.
						setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, returnIntent);
						Intent returnIntent2 = new Intent();
						setResult(ConstantsNew.NOTIFICATION_REQUEST_NOTIFICATION_SENT, returnIntent2);
						VirtualGymNotificationSendNew.this.finish();
	    	  		}
    	  		}
    	  		catch(JSONException e)
    			{
    				e.printStackTrace();
					if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
						progressDialog.dismiss();
					}
					showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
    			}
				// Reached after both success and error handling, but not after the token-renewal
				// return above.
				isSending = false;
    	  	}

    	  	@Override
    	  	public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable arg3)
    	  	{
				// A transport or HTTP failure dismisses the progress dialog and shows the error,
				// so the screen stays open with the draft.
				if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
					progressDialog.dismiss();
				}
        	  	showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
				isSending = false;
    	  	}
    	});
	}

	/**
	 * Validates the draft, then builds a payload whose sender is the logged-in employee from
	 * preferences and whose destination is the joined client list. No progress dialog is shown
	 * here; the direct and async branches each open their own.
	 */
	public void sendNotificationToMultipleClient()
	{
		SharedPreferences p1 = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		if(editTextAssunto.getText().toString().length()==0)
		{
			Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_6), Toast.LENGTH_SHORT).show();
			isSending = false;
			return;
		}
		if(editTextMensagem.getText().toString().length()==0)
		{
			Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_7), Toast.LENGTH_SHORT).show();
			isSending = false;
			return;
		}
		JSONObject jsonParams = new JSONObject();
		StringEntity entity = null;
		try
		{
        	jsonParams.put("assunto", LayoutUtilities.encodeToNonLossyAscii(editTextAssunto.getText().toString()));
        	jsonParams.put("mensagem", LayoutUtilities.encodeToNonLossyAscii(editTextMensagem.getText().toString()));
	        jsonParams.put("numFuncionarioRemetente", p1.getString("numFuncionario", ""));
        	jsonParams.put("numSocioDestino", this.destinationNumbers);
        	entity = new StringEntity(jsonParams.toString(), "UTF-8");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Recipient count is the number of ";"-separated entries in destinationNumbers, e.g.
		// "12; 40; 7" splits into 3. Up to 25 recipients are posted directly; more are handed to a
		// server-side async operation after a confirmation dialog.
		if(destinationNumbers.split(";").length <= 25)
			sendNotificationToMultipleClientSync(jsonParams);
		else
			sendNotificationToMultipleClientASync(jsonParams, true);
	}

	/**
	 * Posts the prepared client payload straight to sendNotificationToMultipleClients and reads
	 * the same success key as the single-recipient send.
	 */
	public void sendNotificationToMultipleClientSync(JSONObject jsonParams)
	{
		progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymNotificationSendNew_8));
		// The entity is built again from the JSON object, because the caller passes only the
		// object.
		StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
		SharedPreferences p1 = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		RestClient.currentToken = p1.getString("accessToken", "accessToken");

		RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=sendNotificationToMultipleClients", entity, new AsyncHttpResponseHandler()
    	{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
    	  	{
				// The guard is cleared first, so it is already false when the token-renewal branch
				// below returns.
				isSending = false;
				String str = "";
				try {
					str = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject jsonObject = new JSONObject(str);
					if (jsonObject.has("status")) {
						if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(VirtualGymNotificationSendNew.this);
							// Code 2 replays sendNotificationToMultipleClient, which validates the
							// text and splits the recipient list again before choosing a branch.
							requestToReload = 2;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationSendNew.this, getApplicationContext(), progressDialog);
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	  	try{
	    	  		JSONObject json = new JSONObject(str);
	    	  		int jsonLength = Integer.parseInt(json.getString("successSendNotificationToClientManager"));
	    	  		// A 0 flag, or a missing key through the catch, gives the generic error; any
	    	  		// other value reports success and closes the screen.
	    	  		if(jsonLength==0)
	    	  		{
						if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
							progressDialog.dismiss();
						}
	    	  			showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
	    	  		}
	    	  		else
	    	  		{
						if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
							progressDialog.dismiss();
						}
	        	  		Toast toast = Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_11), Toast.LENGTH_LONG);
	        	  		toast.show();
						Intent returnIntent = new Intent();
						setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, returnIntent);
						Intent returnIntent2 = new Intent();
						setResult(ConstantsNew.NOTIFICATION_REQUEST_NOTIFICATION_SENT, returnIntent2);
						VirtualGymNotificationSendNew.this.finish();
	    	  		}
    	  		}
    	  		catch(JSONException e)
    			{
    				e.printStackTrace();
					if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
						progressDialog.dismiss();
					}
					showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
    			}
    	  	}

    	  	@Override
    	  	public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable arg3)
    	  	{
				isSending = false;
				if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
					progressDialog.dismiss();
				}
        	  	showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
    	  	}
    	});
	}

	/**
	 * With check true this method only shows the confirmation and returns. The dialog's Yes button
	 * calls it again with false, which performs the post.
	 */
	public void sendNotificationToMultipleClientASync(JSONObject jsonParams, Boolean check)
	{
		if(check) //true --> check message before proceed || false --> skip this check
		{
			this.showAlertDialogMessageConfirm(getString(R.string.processo_pesado_title), getString(R.string.processo_pesado_mensagem), jsonParams);
			return;
		}
		SharedPreferences p1 = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		// The async request wraps the original payload as the nested operationInput object,
		// together with the assigning employee number and the server script path the operation is
		// given.
		JSONObject jsonParamsToSend = new JSONObject();
		try {
			jsonParamsToSend.put("fk_numFuncionarioAtribuidor", p1.getString("numFuncionario", ""));
			jsonParamsToSend.put("operationInput", jsonParams);
			jsonParamsToSend.put("scriptPath", "scriptSendNotifications.php");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymNotificationSendNew_8));
		StringEntity entity = new StringEntity(jsonParamsToSend.toString(), "UTF-8");
		p1 = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		RestClient.currentToken = p1.getString("accessToken", "accessToken");

		// This handler reads only the success flag; it has no status check or token-renewal branch
		// like the direct posts.
		RestClient.postJson(this, Constants.BASE_URL, "apiAutomatisms.php?method=createGlobalAsyncOperation", entity, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				// The guard and progress dialog are cleared before parsing, so every outcome below
				// leaves the screen ready for another attempt.
				isSending = false;
				if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
					progressDialog.dismiss();
				}
				String str = "";
				try {
					str = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try{
					JSONObject json = new JSONObject(str);
					int jsonLength = Integer.parseInt(json.getString("successCreateGlobalAsyncOperation"));
					// On a 0 flag the server's title and message are shown only if both are
					// present; otherwise nothing beyond the closed progress dialog is shown.
					if(jsonLength==0)
					{
						if (json.has("title") && json.has("message")) {
							showAlertDialogMessage(json.getString("title"), json.getString("message"));
						}
					}
					else
					{
						Toast toast;
						// The success toast uses the server's message when both title and message
						// were returned, and the generic sent text otherwise.
						if (json.has("title") && json.has("message"))
							toast = Toast.makeText(getBaseContext(), json.getString("message"), Toast.LENGTH_LONG);
						else
							toast = Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_11), Toast.LENGTH_LONG);
						toast.show();
						Intent returnIntent = new Intent();
						setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, returnIntent);
						Intent returnIntent2 = new Intent();
						setResult(ConstantsNew.NOTIFICATION_REQUEST_NOTIFICATION_SENT, returnIntent2);
						VirtualGymNotificationSendNew.this.finish();
					}
				}
				catch(JSONException e)
				{
					// A body that is not valid JSON or lacks the success key falls back to the
					// generic error dialog.
					showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable arg3)
			{
				isSending = false;
				if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
					progressDialog.dismiss();
				}
				showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
			}
		});
	}

	/**
	 * Confirmation before a large async send. Yes continues with the same payload, while No and a
	 * cancel by back or outside tap only clear isSending so send can be tapped again.
	 */
	private void showAlertDialogMessageConfirm(String title, String message, final JSONObject jsonParams)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				sendNotificationToMultipleClientASync(jsonParams, false);
			}
		});

		alertDialogBuilder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				isSending = false;
			}
		});
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				isSending = false;
			}
		});
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Same validation and payload shape as the client list, but always a direct post to the shared
	 * single-send endpoint, with the joined numbers under numFuncionarioDestino. The progress
	 * dialog appears only after validation passes.
	 */
	public void sendNotificationToMultipleEmployee()
	{
		SharedPreferences p1 = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		if(editTextAssunto.getText().toString().length()==0)
		{
			Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_6), Toast.LENGTH_SHORT).show();
			isSending = false;
			return;
		}
		if(editTextMensagem.getText().toString().length()==0)
		{
			Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_7), Toast.LENGTH_SHORT).show();
			isSending = false;
			return;
		}
		progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymNotificationSendNew_8));
		JSONObject jsonParams = new JSONObject();
		StringEntity entity = null;
		try
		{
        	jsonParams.put("assunto", LayoutUtilities.encodeToNonLossyAscii(editTextAssunto.getText().toString()));
        	jsonParams.put("mensagem", LayoutUtilities.encodeToNonLossyAscii(editTextMensagem.getText().toString()));
	        jsonParams.put("numFuncionarioRemetente", p1.getString("numFuncionario", ""));
        	jsonParams.put("numFuncionarioDestino", this.destinationNumbers);
        	entity = new StringEntity(jsonParams.toString(), "UTF-8");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		p1 = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		RestClient.currentToken = p1.getString("accessToken", "accessToken");

		RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=sendNotificationToClientOrEmployee", entity, new AsyncHttpResponseHandler()
    	{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
    	  	{
				// Cleared before the status check, so a token renewal (code 3) does not leave the
				// guard set.
				isSending = false;
				String str = "";
				try {
					str = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject jsonObject = new JSONObject(str);
					if (jsonObject.has("status")) {
						if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(VirtualGymNotificationSendNew.this);
							requestToReload = 3;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationSendNew.this, getApplicationContext(), progressDialog);
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	  	try{
	    	  		JSONObject json = new JSONObject(str);
		    	  	int jsonLength = Integer.parseInt(json.getString("successSendNotificationToClientManager"));
		    	  	// Same outcome handling as the other direct posts: 0 or an unreadable body
		    	  	// shows the error dialog, and anything else closes the screen with a result.
		    	  	if(jsonLength==0)
		    	  	{
						if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
							progressDialog.dismiss();
						}
		    	  		showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
		    	  	}
		    	  	else
		    	  	{
						if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
							progressDialog.dismiss();
						}
		        	  	Toast toast = Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_11), Toast.LENGTH_LONG);
		        	  	toast.show();
						Intent returnIntent = new Intent();
						setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, returnIntent);
						Intent returnIntent2 = new Intent();
						setResult(ConstantsNew.NOTIFICATION_REQUEST_NOTIFICATION_SENT, returnIntent2);
						VirtualGymNotificationSendNew.this.finish();
	    	  		}
    	  		}
    	  		catch(JSONException e)
    			{
    				e.printStackTrace();
					if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
						progressDialog.dismiss();
					}
					showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
    			}
    	  	}

    	  	@Override
    	  	public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable arg3)
    	  	{
				isSending = false;
				if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
					progressDialog.dismiss();
				}
        	  	showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
    	  	}
    	});
	}
	
	/**
	 * Info-style dialog whose Ok button also closes the screen.
	 */
	private void showAlertDialogMessageOk(String title, String message)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				VirtualGymNotificationSendNew.this.finish();
			}
		});
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Generic alert whose Ok button only closes the dialog, leaving the draft in place for another
	 * try.
	 */
	private void showAlertDialogMessage(String title, String message)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
		});
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Called by the token utility after a renewal this screen asked for.
	 */
	@Override
	public void onTokenChange(Integer stateOfRequest) {
		// On a new token the recorded path is replayed once, and requestToReload is then cleared
		// so a later renewal does not send the same notification again.
		if (stateOfRequest == AccessTokenUtilities.TOKEN_GERADO) {
			if (requestToReload != null) {
				if (requestToReload == 1)
					sendNotification();
				if (requestToReload == 2)
					sendNotificationToMultipleClient();
				if (requestToReload == 3)
					sendNotificationToMultipleEmployee();
			}
			requestToReload = null;
		} else {
			// Any other state clears the training-plan singleton, opens the login screen with
			// FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
			ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
			SharedPreferences p1 = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
			Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			this.finish();
		}
	}
}
