/*
 * Confirms a user's email before asking the server for a password-recovery token. The employee
 * number, username and a masked email come in through intent extras, and the masked email is shown
 * as the input hint. On send, the typed address is masked the same way and compared with the
 * received one before any request is made. The request is asynchronous: both buttons stay disabled
 * until the success or failure callback re-enables them and shows a dialog, using either the
 * server's own title and message or a generic communication error.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymInsertEmail extends CustomAppCompatActivity {
	private Button bt_sendForgotPassword, bt_cancelEmailForgotPassword;
	private EditText editTextEmail;
	private ProgressBar progressBar;
	/**
	 * email holds the extras value, which sendEmailForgotPassword compares case-insensitively
	 * against the typed address masked as first letter, asterisks and last letter before the @, so
	 * it is expected to arrive in that masked form.
	 */
	private String email, numFuncionario, username, gymName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insert_email);
		LayoutUtilities.correctRotation(this);
		importarAssets();
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The Bundle is used without a null check, so the launching intent must carry these extras
		// or onCreate throws.
		Bundle b = getIntent().getExtras();
		numFuncionario = b.getString("numFuncionario");
		username = b.getString("username");
		email = b.getString("email");

		// Showing the masked address as the hint tells the user which full address they must type
		// to pass the comparison.
		editTextEmail.setHint(email);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void importarAssets() {
		editTextEmail = (EditText) findViewById(R.id.editTextEmail);
		bt_sendForgotPassword = (Button) findViewById(R.id.bt_sendEmailForgotPassword);
		bt_cancelEmailForgotPassword = (Button) findViewById(R.id.bt_cancelEmailForgotPassword);
		progressBar = (ProgressBar) findViewById(R.id.progressBarForgotPassword);
	}

	public void sendEmailForgotPassword(View v) {
		hideKeyboard();
		if (isEmailValid(editTextEmail.getText().toString())) {
			String emailEditText = editTextEmail.getText().toString();
			String emailField;
			// * constroi a versao mascarada do email (primeira letra, asteriscos, ultima letra) para comparar com a recebida
			Integer length = emailEditText.split("@")[0].length();
			String firstLetter = String.valueOf(emailEditText.charAt(0));
			String lastLetter = String.valueOf(emailEditText.charAt(length - 1));
			char[] array = new char[Math.max(length - 2, 0)];
			// A new char array is filled with '\0' by default, and replacing each with '*' gives
			// length - 2 asterisks.
			String allAsterisk = new String(array).replace('\0', '*');
			emailField = firstLetter + allAsterisk + lastLetter + "@" + emailEditText.split("@")[1];
			if (email.toUpperCase().equals(emailField.toUpperCase())) {
				try {
					// The request is asynchronous, so the progress bar becomes visible only after
					// the call returns and stays visible while waiting. The buttons are disabled
					// to block repeat submissions until a callback re-enables them.
					progressBar.setVisibility(View.GONE);
					bt_sendForgotPassword.setEnabled(false);
					bt_cancelEmailForgotPassword.setEnabled(false);
					sendEmailForgotPasswordRequest();
					progressBar.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				showAlertDialogMessage(getString(R.string.wrong_email_dialog_title), getString(R.string.wrong_email_dialog_message));
			}
		} else {
			showAlertDialogMessage(getString(R.string.invalida_email_dialog_title), getString(R.string.invalida_email_dialog_message));
		}
	}

	/**
	 * The body carries the full typed address, not the masked one, together with the
	 * numFuncionario and username taken from the extras.
	 */
	public void sendEmailForgotPasswordRequest() throws JSONException {

		JSONObject json = new JSONObject();
		json.put("numFuncionario", numFuncionario);
		json.put("username", username);
		json.put("email", editTextEmail.getText().toString());
		StringEntity jsonStringEntity = new StringEntity(json.toString(), "UTF-8");
		// currentToken is a static field on RestClient, so clearing it here also affects any later
		// RestClient call that reads it.
		RestClient.currentToken = "";
		RestClient.postJson(VirtualGymInsertEmail.this, Constants.BASE_URL, "apiUsers.php?method=generateTokenToRecoverPasswordWithEmail", jsonStringEntity, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				String response = "";
				try {
					// If decoding fails, response stays empty, the JSON parse below throws, and
					// the generic communication error is shown.
					response = new String(body, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				progressBar.setVisibility(View.GONE);
				bt_sendForgotPassword.setEnabled(true);
				bt_cancelEmailForgotPassword.setEnabled(true);
				try {
					// The flag is read as a string and parsed as an int. Both 0 and 1 show the
					// server-supplied title and message. Any other value leaves the UI restored
					// but shows no dialog.
					String successGenerateTokenToRecoverPasswordWithEmail = new JSONObject(response).getString("successGenerateTokenToRecoverPasswordWithEmail");
					JSONObject jsonReponse = new JSONObject(response);
					if (Integer.parseInt(successGenerateTokenToRecoverPasswordWithEmail) == 0) {
						showAlertDialogMessage(jsonReponse.getString("title"), jsonReponse.getString("message"));
						return;
					} else if (Integer.parseInt(successGenerateTokenToRecoverPasswordWithEmail) == 1) {
						showAlertDialogMessage(jsonReponse.getString("title"), jsonReponse.getString("message"));
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.server_comunication_error_message));
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				progressBar.setVisibility(View.GONE);
				bt_sendForgotPassword.setEnabled(true);
				bt_cancelEmailForgotPassword.setEnabled(true);
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.server_comunication_error_message));
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}

	public static boolean isEmailValid(String email) {
		boolean isValid = false;
		String expression = "^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		CharSequence inputStr = email;
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	public void finishActivity(View v) {
		finish();
	}

	private void hideKeyboard() {
		InputMethodManager inputms = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		try {
			// getCurrentFocus can be null when no view has focus; the broad catch absorbs the
			// resulting exception, and the keyboard is simply left as is.
			inputms.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a warning dialog whose Ok button only dismisses it.
	 */
	private void showAlertDialogMessage(String title, String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymInsertEmail.this);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {

			}
		});
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Unlike showAlertDialogMessage, this dialog's Ok button opens the login screen and closes
	 * this one.
	 */
	private void showAlertDialogMessageOk(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymInsertEmail.this);
		alertDialogBuilder.setTitle(getString(R.string.pass_renew_dialog_title));
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				Intent loginIntent = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
				startActivity(loginIntent);
				finish();
			}
		});
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
