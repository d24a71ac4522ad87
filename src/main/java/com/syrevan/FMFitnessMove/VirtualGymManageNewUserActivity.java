/*
 * Shows a form that registers a new user or, when opened in update mode, edits an existing one,
 * and posts the form to a server. onCreate binds the views through importarAssets and, in update
 * mode, fills them from the launching intent's extras. A camera capture returns to
 * onActivityResult, which shows a circular preview and saves a resized PNG into fileSaved.
 * registUser copies the form into fields, checks the required ones and calls makeHttpRequest.
 * makeHttpRequest picks the endpoint from the title text and acts on the numeric success code in
 * the JSON reply, finishing with RESULT_OK for some codes.
 */
package com.syrevan.FMFitnessMove;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymManageNewUserActivity extends CustomAppCompatActivity {
	private EditText editTextNumSocio, editTextNome, editTextEmail, editTextDataNascimento, editTextDataInscricao;
	/**
	 * Form values are copied here by registUser just before makeHttpRequest reads them, so they
	 * always hold the latest submitted text rather than live view contents.
	 */
	private String numSocio, nome, email, dataNascimento, dataInscricao, sexo;
	private TextView textViewManageUser, textViewPhotoPath, textViewCurrentDate;
	private ImageView imageViewPhoto;
	private ProgressBar progressBar;
	private RadioGroup radioGroupGenre;
	/**
	 * Set only by the camera branch of onActivityResult and sent as the image_source upload; it
	 * stays null until a capture has been saved.
	 */
	private File fileSaved;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_user);

		// **********************************************************correct layout's orientation for tablets
		LayoutUtilities.correctRotation(this);

		// Must run after setContentView and before the update-mode block below, which writes into
		// the views this binds.
		importarAssets();

		Bundle extras = getIntent().getExtras();
		String bundleStringValue = extras.getString("OpenInMode");

		// Any mode other than update leaves the blank registration form. The title set at the end
		// of this block later decides, in makeHttpRequest, which endpoint is posted to.
		if(bundleStringValue.equalsIgnoreCase("update")) {
			Bitmap bmpFotoUser 	 = extras.getParcelable("photoUser");
			if(bmpFotoUser == null) {
				imageViewPhoto.setImageResource(R.drawable.userphoto);

			}else {
				imageViewPhoto.setImageBitmap(bmpFotoUser);
			}

			editTextNumSocio.setText(extras.getString("numSocio"));
			editTextNome.setText(extras.getString("nome"));
			editTextDataInscricao.setText(extras.getString("dataInscricao"));
			editTextEmail.setText(extras.getString("email"));
			editTextDataNascimento.setText(extras.getString("dataNascimento"));
			String gender = extras.getString("sexo");
			// Any value other than M, in either case, selects the female button.
			if(gender.equalsIgnoreCase("M")) {
				radioGroupGenre.check(R.id.radioButtonMale);
			}else {
				radioGroupGenre.check(R.id.radioButtonFemale);
			}
			textViewManageUser.setText(R.string.VirtualGymManageNewUserActivity_1);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}



	public void importarAssets() {
		textViewManageUser = (TextView) findViewById(R.id.textViewManageUser);
		textViewCurrentDate = (TextView) findViewById(R.id.textViewCurrentDate);
		imageViewPhoto = (ImageView) findViewById(R.id.imageViewPhotoOfUser);
		radioGroupGenre = (RadioGroup) findViewById(R.id.radioGroupGenre);
		editTextNumSocio		= (EditText) findViewById(R.id.editTextNumSocio);
		editTextNome 			= (EditText) findViewById(R.id.editTextNameUser);
		editTextEmail			= (EditText) findViewById(R.id.editTextEmailUser);
		editTextDataNascimento	= (EditText) findViewById(R.id.editTextBirthDate);
		editTextDataInscricao	= (EditText) findViewById(R.id.editTextEntryDate);
		textViewPhotoPath  = (TextView) findViewById(R.id.textViewPhotoPath);
		Date now = new Date();
		// The label text is followed by today's date in day-month-year order with dashes.
		textViewCurrentDate.setText(getString(R.string.VirtualGymManageNewUserActivity_2)+ DateFormat.format("dd-MM-yyyy", now.getTime()));
		progressBar 	= (ProgressBar) findViewById(R.id.progressBarRegistUser);
		// Hidden until a request is in flight; makeHttpRequest shows it and each response path
		// hides it again.
		progressBar.setVisibility(View.GONE);
	}



	@Override public void onDestroy() {
		super.onDestroy();
		System.gc();
		Runtime.getRuntime().gc();
	}



	public void onBackPressed() {
		// Finishes without calling setResult, so the caller receives the default cancelled result.
		finish();
	}



	// *************************************************************************************************************
	// ************************ Handle when you clicked on the home button. This is the icon on the actionbar
	// *************************************************************************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item closes the screen, not only the home icon, and no result is set.
		finish();
		return true;
	}


	//function to convert bitmap to file. 
	private File savebitmap(Bitmap bmp) { 
		String extStorageDirectory = Environment.getExternalStorageDirectory().toString(); 
		File outFile = null;

		String fileName = "temp.png"; 

		// The file sits at the root of external storage and is overwritten on each capture, so
		// only the latest photo is kept.
		File file = new File(extStorageDirectory, fileName); 
		if(file.exists()){ 
			file.delete(); 
			file = new File(extStorageDirectory, fileName);
		}

		OutputStream outStream = null;
		try { 
			outStream = new FileOutputStream(file); 
			bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream); 
			outStream.flush(); 
			outStream.close(); 
			outFile = file;
		} catch (Exception e) { 
			e.printStackTrace(); 
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Exception closeError) {
					closeError.printStackTrace();
				}
			}
		} 
		// Null when writing failed, because outFile is assigned only after the stream closes
		// without error.
		return outFile;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 
		if (resultCode == RESULT_OK) { 
			// Request code 1 is the camera launch in addNewPhototoUser; the captured file is found
			// by name in the external storage root.
			if (requestCode == 1) { 
				String fileName = "temp.jpg"; 
				File out = new File(Environment.getExternalStorageDirectory().toString());
				for (File temp : out.listFiles()) { 
					if (temp.getName().equals(fileName)) { 
						out = temp; 
						break;
					} 
				}
				// If temp.jpg was not found, out still points at the directory, decoding yields
				// null and the resulting exception is caught below, leaving the preview unchanged.
				try { 
					BitmapFactory.Options options = new BitmapFactory.Options(); 
					Bitmap bitmap = BitmapFactory.decodeFile(out.getAbsolutePath(), options); 
					//need to resize the orignal bitmap. 
					Bitmap realbmp = getResizedBitmap(bitmap, 512);
					//create a rounded bitmap. 
					Bitmap circleBmp = getRoundedShape(bitmap); 
					imageViewPhoto.setImageBitmap(circleBmp); 
					// The preview is cut from the full-size capture, while the saved upload file
					// is the copy scaled to a 512 px long side. A null return from savebitmap
					// makes the next line throw, and the catch absorbs it.
					fileSaved = savebitmap(realbmp);
					textViewPhotoPath.setText(fileSaved.getPath());
				} catch (Exception e) { 
					e.printStackTrace(); 
				} 
			} else if (requestCode == 2) {
				// This branch reads the file path of the picked image through the media store's
				// data column. It updates only the preview and the path label; fileSaved keeps its
				// earlier value.
				Uri selectedImage = data.getData(); 
				String[] filePath = { MediaStore.Images.Media.DATA }; 
				Cursor c = getContentResolver().query(selectedImage,filePath, null, null, null); 
				c.moveToFirst(); int columnIndex = c.getColumnIndex(filePath[0]); 
				String picturePath = c.getString(columnIndex); 
				c.close(); 
				Bitmap circleBmp = getRoundedShape(BitmapFactory.decodeFile(picturePath)); 
				Log.w("path of image from gallery......******************.........", picturePath+""); 
				imageViewPhoto.setImageBitmap(circleBmp); 
				textViewPhotoPath.setText(picturePath);
			} 
		} 
	}

	// Scales the bitmap to a 220 px side keeping its ratio and clips it to a circle. 
	public Bitmap getRoundedShape(Bitmap squareBmp) { 
		int shapeWidth = 220; 
		int shapeHeight = 220; 
		// For a 1024x768 source the ratio is about 1.33, so the output is 220x165 and the circle
		// is centred at 109.5, 82 with a radius of 82.5, which trims the left and right edges.
		float ratio = (float) squareBmp.getWidth() / squareBmp.getHeight(); 
		if(ratio > 1) { 
			shapeHeight = (int)(shapeWidth/ratio); 
		}else { 
			shapeWidth = (int)(shapeHeight*ratio); 
		} 
		Bitmap output = Bitmap.createBitmap(shapeWidth, shapeHeight, Bitmap.Config.ARGB_8888); 

		Canvas canvas = new Canvas(output); 
		final Path path = new Path(); 
		path.addCircle(
				((float) shapeWidth - 1)/ 2,((float) shapeHeight - 1) / 2, 
				(Math.min(((float) shapeWidth), ((float) shapeHeight)) / 2), 
				Path.Direction.CCW); 
		canvas.clipPath(path); 

		canvas.drawBitmap(
				squareBmp, 
				new Rect(0, 0, squareBmp.getWidth(), squareBmp.getHeight()), 
				new Rect(0, 0, shapeWidth, shapeHeight), 
				null); 
		return output; 
	}



	// setting image width and height. 
	// This method is used to resize bitmap. 
	public Bitmap getResizedBitmap(Bitmap squareBmp, int longSide) { 
		float ratio = (float) squareBmp.getWidth() / squareBmp.getHeight();
		int shapeWidth = 0; 
		int shapeHeight = 0;
		// A square source has ratio 1 and takes the else branch, giving longSide on both sides.
		if(ratio > 1) { 
			// The long side becomes the width here. With 512 and a 1024x768 source the result is
			// 512x384.
			shapeHeight = (int) (longSide / ratio); 
			shapeWidth = longSide; 
		}else { 
			// With 512 and a 768x1024 portrait source, the ratio 0.75 gives 384x512.
			shapeHeight = longSide; 
			shapeWidth = (int) (longSide * ratio); 
		} 
		return  Bitmap.createScaledBitmap(squareBmp, shapeWidth, shapeHeight, true); 
	}



	public void registUser(View v) {
		nome				= editTextNome.getText().toString();
		numSocio			= editTextNumSocio.getText().toString();
		dataNascimento		= editTextDataNascimento.getText().toString();
		dataInscricao 		= editTextDataInscricao.getText().toString();
		email 				= editTextEmail.getText().toString();

		// With no button checked the value falls to F.
		if(radioGroupGenre.getCheckedRadioButtonId() == R.id.radioButtonMale) {
			sexo = "M";
		}else {
			sexo = "F";
		}

		Boolean isEmpty = false;
		// Check for empty data in the form   
		if (TextUtils.isEmpty(numSocio)) {
			isEmpty = true;
			editTextNumSocio.setError(getString(R.string.VirtualGymManageNewUserActivity_3));
		}
		if (TextUtils.isEmpty(nome)) {
			isEmpty = true;
			editTextNome.setError(getString(R.string.VirtualGymManageNewUserActivity_3));
		}
		if (TextUtils.isEmpty(dataInscricao)) {
			isEmpty = true;
			editTextDataInscricao.setError(getString(R.string.VirtualGymManageNewUserActivity_3));
		}

		if (isEmpty == false) {
			makeHttpRequest();
		}
	}


	public void makeHttpRequest() {
		RequestParams params = new RequestParams();
		try {
			// RequestParams.put with a File throws FileNotFoundException when there is no photo, so
			// the photo goes last and the text fields are sent either way.
			params.put("tipo", "user");
			params.put("num", numSocio);
			params.put("nome", nome);
			params.put("email", email);
			params.put("data_inscricao", dataInscricao);
			params.put("data_nascimento", dataNascimento);
			params.put("sexo", sexo);
			params.put("image_source", fileSaved);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		progressBar.setVisibility(View.VISIBLE);
		final String url;
		// The title is the only mode switch here. It must equal the registration label to reach
		// the upload script, and any other title posts to the update script.
		final String titulo = textViewManageUser.getText().toString();
		if(titulo.equalsIgnoreCase(getResources().getString(R.string.label_regist_user))) {
			url = Constants.BASE_URL + "aws_sdk/aws-php-sample/sample_upload_mobile.php";
		}else {
			url = Constants.BASE_URL + "aws_sdk/aws-php-sample/sample_update_user_mobile.php";
		}
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		asyncHttpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override 
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				// If decoding fails the string stays empty, the JSON parse below throws and the
				// generic error toast is shown.
				String s = "";
				try {
					s = new String(body, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(s);

					// Reached only when the body parses as JSON. A body that does not parse is
					// handled in the catch below.
					progressBar.setVisibility(View.GONE);
					Log.i("", textViewPhotoPath.getText().toString());
					String success = jsonObj.getString("success");
					boolean callActivityFinish = false;
					// Codes 1, 2, 5 and 6 close the screen with a result, while 0, 3 and 4 only
					// show a message and leave the form open for another try. Any other number
					// shows nothing and keeps the screen.
					switch(Integer.parseInt(success)) {
					case 0: {
						Toast.makeText(VirtualGymManageNewUserActivity.this, R.string.VirtualGymManageNewUserActivity_4, Toast.LENGTH_LONG).show();
						break;
					}
					case 1: {
						Toast.makeText(VirtualGymManageNewUserActivity.this, 
								String.format(getString(R.string.VirtualGymManageNewUserActivity_5), editTextNumSocio.getText().toString()), 
								Toast.LENGTH_LONG).show();
						callActivityFinish = true;
						break;
					}
					case 2: {
						// Codes 2 and 6 choose their message by whether a photo path is shown,
						// which is empty until a camera or gallery image was chosen.
						if(textViewPhotoPath.getText().toString().length() == 0) {
							Toast.makeText(VirtualGymManageNewUserActivity.this, 
									String.format(getString(R.string.VirtualGymManageNewUserActivity_6), editTextNumSocio.getText().toString()), 
									Toast.LENGTH_LONG).show();
							callActivityFinish = true;
						}else {
							Toast.makeText(VirtualGymManageNewUserActivity.this, 
									String.format(getString(R.string.VirtualGymManageNewUserActivity_7), editTextNumSocio.getText().toString()), 
									Toast.LENGTH_LONG).show();
							callActivityFinish = true;
						}
						break;
					}
					case 3: {
						Toast.makeText(VirtualGymManageNewUserActivity.this, 
								String.format(getString(R.string.VirtualGymManageNewUserActivity_8), editTextNumSocio.getText().toString()), 
								Toast.LENGTH_LONG).show();
						break;
					}
					case 4: {
						Toast.makeText(VirtualGymManageNewUserActivity.this, R.string.VirtualGymManageNewUserActivity_9, Toast.LENGTH_LONG).show();
						break;
					}
					case 5: {
						Toast.makeText(VirtualGymManageNewUserActivity.this, 
								String.format(getString(R.string.VirtualGymManageNewUserActivity_12), editTextNumSocio.getText().toString()), 
								Toast.LENGTH_LONG).show();
						callActivityFinish = true;
						break;
					}
					case 6: {
						if(textViewPhotoPath.getText().toString().length() == 0) {
							Toast.makeText(VirtualGymManageNewUserActivity.this, 
									String.format(getString(R.string.VirtualGymManageNewUserActivity_10), editTextNumSocio.getText().toString()), 
									Toast.LENGTH_LONG).show();
							callActivityFinish = true;
						}else {
							Toast.makeText(VirtualGymManageNewUserActivity.this, 
									String.format(getString(R.string.VirtualGymManageNewUserActivity_11), editTextNumSocio.getText().toString()), 
									Toast.LENGTH_LONG).show();
							callActivityFinish = true;
						}
						break;
					}
					}
					if(callActivityFinish) {
						//prepare the return result
						Intent i = new Intent();
						// The caller receives RESULT_OK with this extra set to 1 whatever the
						// specific success code was.
						i.putExtra("resultFromManageUser", 1);
						setResult(RESULT_OK, i);

						//call finish
						VirtualGymManageNewUserActivity.this.finish();
					}						
				} catch (JSONException e) {
					e.printStackTrace();
					progressBar.setVisibility(View.GONE);
					Toast.makeText(VirtualGymManageNewUserActivity.this, "Ocorreu um erro.\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.e("Post Response Error", "");
				// Network or HTTP errors end here with the same generic message used for an
				// unparsable reply; the form keeps its contents.
				progressBar.setVisibility(View.GONE);
				Toast.makeText(VirtualGymManageNewUserActivity.this, "Ocorreu um erro.\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
			}
		});
	}

	// Launches the camera; the photo is written to temp.jpg on external storage.
	public void addNewPhototoUser(View view) {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg"); 
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		intent.putExtra("android.intent.extra.videoQuality", 0);
		// Request code 1 routes the result to the camera branch of onActivityResult, which reads
		// temp.jpg back.
		startActivityForResult(intent, 1);
	} 
}
