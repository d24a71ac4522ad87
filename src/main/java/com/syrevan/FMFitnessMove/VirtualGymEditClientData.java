/*
 * Lets a signed-in employee edit their profile. Fields are prefilled from the com.ovg_manager
 * shared preferences and from an image passed in the starting intent, a new photo can come from
 * the camera or the gallery, and the edits are posted as JSON to the updateEmployeeMobile
 * endpoint. A successful update then uploads the saved photo file as multipart data, and the
 * success dialog writes the new values back to preferences and finishes with RESULT_OK. If either
 * request answers with a status outside 200-299, requestToReload records which request to rerun
 * and AccessTokenUtilities is asked for a new token; onTokenChange then reruns that request or
 * sends the user to login. existeFoto, fileSavedNotRedimention and bitmapNotRedimention carry the
 * picked photo between the picker result, the two requests and onDestroy.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Becomes a TokenObserver of AccessTokenUtilities inside the two response handlers, when a reply
 * carries a status outside 200-299.
 */
public class VirtualGymEditClientData extends CustomAppCompatActivity implements TokenObserver {
    /**
     * Names the request to rerun once a new token arrives: 1 reruns the photo upload, 2 reruns the
     * data update, and null means none. onTokenChange clears it after use.
     */
    private Integer requestToReload = null;
    /**
     * Request codes passed to startActivityForResult and compared in onActivityResult to tell a
     * camera result from a gallery result, so the two values must differ.
     */
    private int CAMERA_PIC_REQUEST = 1;
    private int RESULT_LOAD_IMAGE = 2;
    /**
     * Set false as soon as a new photo is picked and back to true after a successful request.
     * While it is false, onDestroy deletes the temp JPEG written by savebitmap.
     */
    private boolean existeFoto = true;
    private String textViewPhotoPath;
    /**
     * Created by updateUserData and dismissed by whichever path ends the flow: an error branch,
     * the success dialog's OK button, or onDestroy.
     */
    ProgressDialog progressDialog;
    private Bitmap imgBitmapUser;
    private File fileImage;
    SharedPreferences prefs;
    private Subject mAccessTokenUtilities;
    public NavigationDrawerFragment.MenuListAdapter mAdapter;
    /**
     * Mirrors the checkbox. When true, editU also validates the login and password fields, and
     * updateUserData adds username and password to the JSON.
     */
    private boolean editAccessCredentials = false;
    /**
     * Set once the data update returns 1. The success dialog saves the fields and finishes the
     * screen when it is true.
     */
    private boolean clientUpdated = false;
    private Pattern pattern;
    private Matcher matcher;
    private Date dataNasc;
    /**
     * Birth date reformatted to yyyy-MM-dd for the JSON body. When the field cannot be parsed it
     * keeps its previous value, which is null before the first successful parse.
     */
    private String DN;
    /**
     * Dash-separated day 1 to 31 and month 1 to 12, each with an optional leading zero, and a
     * four-digit year from 1900 to 2099. Group 1 is the day, group 2 the month and group 3 the
     * year; for example 5-3-1990 and 05-03-1990 match, while 05-03-2100 does not.
     */
    private static final String DATE_PATTERN =
            "(0?[1-9]|[12][0-9]|3[01])-(0?[1-9]|1[012])-((19|20)\\d\\d)";

    private ImageView imageViewPhoto;
    private EditText editTextUserPhone;
    private EditText editTextName;
    private EditText editTextEmail;
    private EditText editTextUserBirth;
    private EditText editTextNickname;
    private EditText editTextLoginName;
    private EditText editTextNewPassword;
    private EditText editTextOldPassword;
    private EditText editTextConfirmPassword;
    private CheckBox checkBoxAlterarDadosAcesso;


    /**
     * JPEG of the last picked photo, or null when nothing was picked or savebitmap failed.
     * makeHttpRequest uploads this file and skips the upload when it is null.
     */
    private File fileSavedNotRedimention;
    /**
     * Bitmap behind that file, written out again by savebitmap after each successful request.
     */
    Bitmap bitmapNotRedimention;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // importarAssets looks the views up with findViewById, so it must run after setContentView
        // and before the fields are filled below.
        setContentView(R.layout.activity_virtual_gym_edit_client_data);
        LayoutUtilities.correctRotation(VirtualGymEditClientData.this);

        importarAssets();

        // Every read and write on this screen goes to this same preferences file; a key that was
        // never stored prefills its field as empty.
        prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        //preencher campos com informação preenchida


        editTextUserPhone.setText(prefs.getString("numeroTelemovel", ""));

        editTextName.setText(prefs.getString("nome", ""));
        editTextEmail.setText(prefs.getString("email", ""));
        editTextUserBirth.setText(prefs.getString("dataNascimentoCompleta", ""));
        editTextNickname.setText(prefs.getString("nickname", ""));
        editTextLoginName.setText(prefs.getString("username", ""));

        Bitmap bitmap = null;
        // getByteArrayExtra returns null when the extra is absent, so byteArray.length throws and
        // the catch leaves the photo empty. An undecodable array gives a null bitmap from
        // decodeByteArray, which clears the view as well.
        try {
            byte[] byteArray = getIntent().getByteArrayExtra("imagemBitMap");
            bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            imageViewPhoto.setImageBitmap(bitmap);

        } catch (Exception e) {
            imageViewPhoto.setImageBitmap(null);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_activity_virtual_gym_edit);

    }

    /**
     * Returns a new bitmap drawn through a rotation matrix. createBitmap sizes the output to the
     * rotated bounds, so 90 degrees turns a 400x300 source into 300x400; the true flag filters the
     * result for smoother edges.
     */
    public static Bitmap rotate(Bitmap bitmapSrc, int degrees) {
        int w = bitmapSrc.getWidth();
        int h = bitmapSrc.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap bitmapNew = Bitmap.createBitmap(bitmapSrc, 0, 0, w, h, matrix, true);
        return bitmapNew;
    }

    /**
     * Importar nomes dos campos
     */
    public void importarAssets() {
        // Caches the views used later. The four access-credential rows start hidden, and the
        // checkbox listener shows or hides all of them together while updating
        // editAccessCredentials.
        imageViewPhoto = (ImageView) findViewById(R.id.imageViewPhotoOfUser);

        editTextUserPhone = (EditText) findViewById(R.id.editTextNumberOfUserPhone);
        editTextName = (EditText) findViewById(R.id.editTextNameUser);
        editTextEmail = (EditText) findViewById(R.id.editTextUserEmail);
        editTextUserBirth = (EditText) findViewById(R.id.editTextUserBirthDate);
        editTextNickname = (EditText) findViewById(R.id.editTextNickname);
        editTextLoginName = (EditText) findViewById(R.id.editTextLoginName);
        editTextNewPassword = (EditText) findViewById(R.id.editTextNewPassword);
        editTextOldPassword = (EditText) findViewById(R.id.editTextOldPassword);
        editTextConfirmPassword = (EditText) findViewById(R.id.editTextConfirmPassword);

        //mudar icone para preto - LayoutUtilities
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextName, R.drawable.text_field_icon_username_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));

        // Each field gets a left icon 20dp wide, converted to pixels for the current screen
        // density.
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextNickname, R.drawable.text_field_icon_username_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextLoginName, R.drawable.text_field_icon_username_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextUserBirth, R.drawable.text_field_icon_calendar_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextUserPhone, R.drawable.text_field_icon_telephone_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextEmail, R.drawable.text_field_icon_email_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextEmail, R.drawable.text_field_icon_email_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextOldPassword, R.drawable.text_field_icon_password_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextNewPassword, R.drawable.text_field_icon_password_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextConfirmPassword, R.drawable.text_field_icon_password_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));


        //camposDadosDeAcesso
        final LinearLayout linearLayoutLoginName = (LinearLayout) findViewById(R.id.linearLayoutLoginName);
        final LinearLayout linearLayoutOldPassword = (LinearLayout) findViewById(R.id.linearLayoutOldPassword);
        final LinearLayout linearLayoutNewPassword = (LinearLayout) findViewById(R.id.linearLayoutNewPassword);
        final LinearLayout linearLayoutConfirmPassword = (LinearLayout) findViewById(R.id.linearLayoutConfirmPassword);
        // GONE rather than INVISIBLE, so the rows take no space until the checkbox is ticked.
        linearLayoutLoginName.setVisibility(View.GONE);
        linearLayoutOldPassword.setVisibility(View.GONE);
        linearLayoutNewPassword.setVisibility(View.GONE);
        linearLayoutConfirmPassword.setVisibility(View.GONE);

        checkBoxAlterarDadosAcesso = (CheckBox) findViewById(R.id.checkBoxAlterarDadosAcesso);

        // The state is set before the listener is attached, so this initial value does not trigger
        // onCheckedChanged.
        checkBoxAlterarDadosAcesso.setChecked(editAccessCredentials);
        checkBoxAlterarDadosAcesso.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                editAccessCredentials = isChecked;
                if (isChecked) {
                    linearLayoutLoginName.setVisibility(View.VISIBLE);
                    linearLayoutOldPassword.setVisibility(View.VISIBLE);
                    linearLayoutNewPassword.setVisibility(View.VISIBLE);
                    linearLayoutConfirmPassword.setVisibility(View.VISIBLE);
                } else {
                    linearLayoutLoginName.setVisibility(View.GONE);
                    linearLayoutOldPassword.setVisibility(View.GONE);
                    linearLayoutNewPassword.setVisibility(View.GONE);
                    linearLayoutConfirmPassword.setVisibility(View.GONE);
                }
            }
        });
    }

    public void onDestroy() {
        super.onDestroy();

        System.gc();
        Runtime.getRuntime().gc();

        // existeFoto is false when a photo was picked but no request succeeded afterwards. In that
        // case the temp JPEG named after numFuncionario in the app's external pictures directory
        // is removed.
        if (!existeFoto) {
            File myFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    , prefs.getString("numFuncionario", "") + "_temp.jpg");

            deleteRecursive(myFile);
        }

        // The dialog can still be showing if the screen closes while a request is running;
        // dismissing it here keeps its window from outliving the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Marks ultimaAcitividadeEditar as SIM before closing without saving the edits, the same
        // as the menu's fallback branch. commit writes synchronously, so the flag is stored before
        // finish runs.
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ultimaAcitividadeEditar", "SIM");
        editor.commit();
        finish();
    }

    /**
     * Menu de opções com a função de editar cliente e tirar fotografia
     *
     * @param menu
     * @return
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_client_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Camera opens the photo source chooser and editClient runs validation and submit. Any
        // other id, including the home button, closes the screen.
        if (id == R.id.camera) {
            editPhotoUser();
        } else if (id == R.id.editClient) {
            editU();
        } else {
            // any other item (e.g. home) closes the screen
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ultimaAcitividadeEditar", "SIM");
            editor.commit();
            finish();
        }
        return true;
    }

    /**
     * Checks the text against DATE_PATTERN and then rejects impossible day and month pairs: 31 in
     * April, June, September or November; 30 or 31 in February; and 29 in February when the year
     * is not divisible by 4. For example, 29-02-2023 fails because 2023 % 4 is 3, while 29-2-2024
     * passes.
     */
    public boolean validateDate(String text) {
        // Compiles the given regular expression into a pattern.
        pattern = Pattern.compile(DATE_PATTERN);

        // Match the given input against this pattern
        matcher = pattern.matcher(text);

        if (matcher.matches()) {

            // reset followed by find reruns the search from the start, so group() reads the
            // captures of this same match.
            matcher.reset();

            if (matcher.find()) {
                String day = matcher.group(1);
                String month = matcher.group(2);
                // Group 3 is the whole four-digit year; group 4 holds only its 19 or 20 prefix.
                int year = Integer.parseInt(matcher.group(3));

                // Both padded and unpadded month spellings are compared because the pattern
                // accepts an optional leading zero.
                if (day.equals("31") && (month.equals("4") || month.equals("6") || month.equals("9") ||
                        month.equals("11") || month.equals("04") || month.equals("06") || month.equals("09"))) {
                    return false; // only 1,3,5,7,8,10,12 has 31 days
                } else if (month.equals("2") || month.equals("02")) {
                    //leap year
                    if (year % 4 == 0) {
                        if (day.equals("30") || day.equals("31"))
                            return false;
                        else
                            return true;
                    } else {
                        if (day.equals("29") || day.equals("30") || day.equals("31"))
                            return false;
                        else
                            return true;
                    }
                } else {
                    return true;
                }

            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Writes bmp as a quality-100 JPEG to numFuncionario_temp.jpg in the app's external pictures
     * directory, creating the directory first, and returns that file. On any exception, a null bmp
     * included since compress is called on it, the stream is closed and null is returned.
     */
    private File savebitmap(Bitmap bmp) {
        String storage = Environment.DIRECTORY_PICTURES;
        String filePath = getExternalFilesDir(storage).toString();

        File fDirectory = new File(filePath);
        fDirectory.mkdirs();

        // One file name per employee, so each new pick or download overwrites the previous temp
        // file; onDestroy deletes this same path.
        File outFile = new File(fDirectory, prefs.getString("numFuncionario", "") + "_temp.jpg");

        OutputStream outStream = null;
        try {
            outStream = new FileOutputStream(outFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
            return outFile;
        } catch (Exception e) {
            e.printStackTrace();
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Intent dirigir para a câmara do equipamento
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // The camera branch reads the bitmap from the result's data extra. When there is none, the
        // exception is caught and printed after existeFoto has already been set to false.
        if (requestCode == CAMERA_PIC_REQUEST) {
            try {

                existeFoto = false;

                // Without EXTRA_OUTPUT, ACTION_IMAGE_CAPTURE returns only a small thumbnail in the
                // data extra.
                Bitmap image = (Bitmap) data.getExtras().get("data");

                // The preview is scaled so its longer side is 512 and then cut to a circle, while
                // the unscaled capture is the one saved and kept for upload.
                Bitmap newImage = getResizedBitmap(image, 512);

                Bitmap rImg = getRoundedShape(newImage);
                imageViewPhoto.setImageBitmap(rImg);
                fileSavedNotRedimention = savebitmap(image);

                bitmapNotRedimention = image;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
                && null != data) {
            try {
                Uri uri = data.getData();
                existeFoto = false;
                // Gallery picks are first rotated by their EXIF orientation. The 512-scaled copy
                // is saved and kept for upload, and the preview circle is cut from the rotated
                // full-size bitmap.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                Bitmap newImage = rotate(bitmap, getRotationVariables(uri));

                Bitmap scale = getResizedBitmap(newImage, 512);

                Bitmap rImg = getRoundedShape(newImage);
                fileSavedNotRedimention = savebitmap(scale);

                bitmapNotRedimention = scale;
                imageViewPhoto.setImageBitmap(rImg);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Resolves the URI to a file, copying the content into the cache when no path can be queried,
     * and reads its EXIF rotation. A URI that cannot be resolved gives a null file and therefore 0
     * degrees.
     */
    private int getRotationVariables(Uri photoUri) {
        File photo = ImageOrientationUtil.getFromMediaUri(this, getContentResolver(), photoUri);
        int rotationDegrees = ImageOrientationUtil.getExifRotation(photo);
        return rotationDegrees;
    }

    /**
     * Static helpers that turn a media URI into a readable File and read its EXIF orientation in
     * degrees.
     */
    public static class ImageOrientationUtil {
        private static final String SCHEME_FILE = "file";
        private static final String SCHEME_CONTENT = "content";

        /**
         * Returns exif orientation as degrees of the given image file.
         *
         * @param imageFile the path of the photo whose orientation is requested
         * @return orientation in degrees
         */
        public static int getExifRotation(File imageFile) {
            // A null file means the URI could not be resolved, so no rotation is applied.
            if (imageFile == null) return 0;
            try {
                // We only recognize a subset of orientation tag values
                switch (new ExifInterface(imageFile.getAbsolutePath())
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED)) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;

                    default:
                        // Flipped and transposed orientation values end up here.
                        // ORIENTATION_UNDEFINED is 0, so they also mean no rotation.
                        return ExifInterface.ORIENTATION_UNDEFINED;
                }
            } catch (IOException e) {
                // An image whose EXIF block cannot be read is treated as upright.
                return 0;
            }
        }

        /**
         * Returns a File for the image at given {@code uri} from the media database.
         */
        public static File getFromMediaUri(Context context, ContentResolver resolver, Uri uri) {
            // file URIs map straight to their path. content URIs are queried for the DATA column,
            // or for DISPLAY_NAME when the URI comes from the gallery3d provider. Any other
            // scheme, an empty cursor, a missing column or an empty value ends at the final null.
            if (uri == null) return null;

            if (SCHEME_FILE.equals(uri.getScheme())) {
                return new File(uri.getPath());
            } else if (SCHEME_CONTENT.equals(uri.getScheme())) {
                final String[] filePathColumn = {
                        MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns.DISPLAY_NAME
                };

                Cursor cursor = null;
                final File file;
                try {
                    // The cursor is closed in finally on every path, including the early return
                    // and the fallback copy.
                    cursor = resolver.query(uri, filePathColumn, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        final int columnIndex = uri.toString().startsWith("content://com.google.android.gallery3d") ?
                                cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME) :
                                cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        if (columnIndex != -1) {
                            String filePath = cursor.getString(columnIndex);
                            if (!TextUtils.isEmpty(filePath)) {
                                file = new File(filePath);
                                return file;
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // The path could not be queried; copy the content via a ParcelFileDescriptor
                    return getFromMediaUriPfd(context, resolver, uri);
                } catch (SecurityException ignored) {
                    // Assume we don't have access to it
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
            return null;
        }

        /**
         * Creates an empty, uniquely named file in the app cache directory with prefix image and
         * suffix tmp (no dot), and returns its absolute path.
         */
        private static String getTempFilename(Context context) throws IOException {
            File outputDir = context.getCacheDir();
            File outputFile = File.createTempFile("image", "tmp", outputDir);
            return outputFile.getAbsolutePath();
        }

        /**
         * Copies the content at the given URI into a temporary file in the cache
         * directory and returns that file, or <code>null</code> if the content
         * could not be read.
         *
         * @param context  The application context.
         * @param resolver Instance of the {@link ContentResolver} used to open the
         *                 content.
         * @param uri      The URI that points to the file.
         * @return A temporary file with the copied content, or <code>null</code>.
         */
        private static File getFromMediaUriPfd(Context context, ContentResolver resolver, Uri uri) {
            // Copies the content through a 4096-byte buffer until read returns -1. Both streams
            // are closed in finally, and closing the AutoCloseInputStream also closes the file
            // descriptor it wraps.
            if (uri == null) return null;

            FileInputStream input = null;
            FileOutputStream output = null;
            try {
                // Opens the content read-only. A missing document raises FileNotFoundException,
                // which is an IOException, so the method returns null.
                input = new ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(uri, "r"));
                String tempFilename = getTempFilename(context);
                output = new FileOutputStream(tempFilename);

                int read;
                byte[] bytes = new byte[4096];
                while ((read = input.read(bytes)) != -1) {
                    output.write(bytes, 0, read);
                }
                return new File(tempFilename);
            } catch (IOException ignored) {
                // Nothing we can do
            } finally {
                closeSilently(input);
                closeSilently(output);
            }
            return null;
        }

        /**
         * Closes c and swallows every Throwable, so cleanup in a finally block never replaces the
         * outcome of the try; a null argument is ignored.
         */
        public static void closeSilently(Closeable c) {
            if (c == null) return;
            try {
                c.close();
            } catch (Throwable t) {
                // do nothing
            }
        }
    }

    /**
     * Scales the image so its longer side is 220 pixels, keeping the aspect ratio, and clips it to
     * a circle whose diameter is the shorter side, leaving the corners transparent in an ARGB_8888
     * bitmap. A 400x300 input has a ratio of about 1.333, so it becomes 220x165 with a circle of
     * radius 82.5 centred at (109.5, 82); a 300x400 input gives 165x220.
     */
    public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        int targetWidth = 220;
        int targetHeight = 220;

        float originalWidth = scaleBitmapImage.getWidth();
        float originalHeight = scaleBitmapImage.getHeight();

        float scaleWidth = 0.0f;

        float newWidth = 0.0f;
        float newHeight = 0.0f;

        Bitmap targetBitmap;


        // Width over height, so a value above 1 means landscape. A square image takes the else
        // branch and comes out 220x220.
        scaleWidth = originalWidth / originalHeight;

        if (scaleWidth > 1) {
            newWidth = targetHeight;
            newHeight = (int) (newWidth / scaleWidth);
        } else {
            newHeight = targetWidth;
            newWidth = (int) (scaleWidth * newHeight);
        }
        targetBitmap = Bitmap.createBitmap((int) newWidth, (int) newHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        path.addCircle((newWidth - 1) / 2
                        ,
                (newHeight - 1) / 2

                ,
                Math.min(newWidth, newHeight) / 2

                , Path.Direction.CCW);

        // The clip is applied before drawing, so only the circle is painted. The source rect
        // covers the whole input and the destination rect the whole target, which makes drawBitmap
        // do the scaling.
        canvas.clipPath(path);
        Bitmap sourceBitmap = scaleBitmapImage;
        canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(),
                        sourceBitmap.getHeight())
                ,
                new Rect(0, 0, (int) newWidth,
                        (int) newHeight)

                , null);
        return targetBitmap;
    }

    /**
     * Scales so the longer side equals maxSize and the other side keeps the ratio, truncated to
     * int; smaller images are scaled up too. For 2000x1500 and 512 the ratio is 1.333, giving
     * 512x384; a square image gives 512x512.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * The View parameter suits a click handler; it runs the same validation and submit as the
     * editClient menu item.
     */
    public void editUser(View view) {
        editU();
    }

    /**
     * Action to edit user - fields
     * Erros que vão ser mostrados aqui:
     * Check Name has a valid value
     * Check Birth Date has a valid value
     * Check Nickname has a valid value
     */
    public void editU() {

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        // Every check runs even after an earlier one fails, so all invalid fields show their
        // errors at once; cancel then decides whether the request is sent.
        Boolean cancel = false;

        //check Name has a valid value
        if (TextUtils.isEmpty(editTextName.getText())) {
            editTextName.setError(getString(R.string.VirtualGymManageNewUserActivity_3));
            cancel = true;
        }

        // Only the length is checked: more than 9 characters is rejected, and an empty number
        // passes.
        if (editTextUserPhone.getText().toString().length() > 9) {
            editTextUserPhone.setError("Número de telemóvel inválido");
            cancel = true;
        }

        // An empty birth date does not match DATE_PATTERN, so the field is effectively required.
        if (!validateDate(editTextUserBirth.getText().toString())) {
            editTextUserBirth.setError("Data inválida.");
            cancel = true;
        }

        //check Nickname has a valid value
        if (TextUtils.isEmpty(editTextNickname.getText())) {
            editTextNickname.setError(getString(R.string.VirtualGymManageNewUserActivity_3));
            cancel = true;
        }

        if (editAccessCredentials) {

            if (TextUtils.isEmpty(editTextLoginName.getText())) {
                editTextLoginName.setError(getString(R.string.VirtualGymManageNewUserActivity_3));
                cancel = true;
            }

            // The old password is compared with the password stored in preferences, with no call
            // to the server.
            if (!editTextOldPassword.getText().toString().equals(prefs.getString("password", ""))) {
                editTextOldPassword.setError("A sua palavra-passe está errada.");
                cancel = true;
            }

            // An empty new password and an empty confirmation are equal, which means the current
            // password is kept.
            if (!editTextNewPassword.getText().toString().equals(editTextConfirmPassword.getText().toString())) {
                editTextConfirmPassword.setError("As palavras-passe não coincidem.");
                cancel = true;
            }

            // isPasswordValid runs only when a new password has been typed; it accepts 4 or more
            // characters from its allowed set.
            if (!isPasswordValid(editTextNewPassword.getText().toString()) && !TextUtils.isEmpty(editTextNewPassword.getText())) {
                editTextNewPassword.setError("A sua palavra-passe tem de conter pelo menos 8 caracteres.\n\n\nApenas são permitidos os seguintes caracteres:\n\nLetras minúsculas/maiúsculas (a-z);\nNúmeros (0-9);\nCaracteres de pontuação comuns.");
                cancel = true;
            }

        }

        // The request goes out only when every check above passed.
        if (!cancel) {
            try {
                updateUserData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private boolean validateEmailAddress() {
        if (editTextEmail.getText().equals(""))
            return true;

        Editable addr = editTextEmail.getText();
        Pattern pattern = Pattern.compile("^[\\w\\-]([\\.\\w])+[\\w]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);

        return pattern.matcher(addr).matches();
    }

    /**
     * Accepts 4 or more characters drawn from ASCII letters, digits, space and the listed
     * punctuation. Any other character, such as é, fails the whole string; for example abc1 passes
     * and abc fails.
     */
    public static boolean isPasswordValid(String password) {
        String passwordRegex = "^[A-Za-z\\d@$!%*#?\\-&_.,;=()/~^ºª+ ]{4,}$";
        Pattern pattern = Pattern.compile(passwordRegex, Pattern.CASE_INSENSITIVE);
        return pattern.matcher(password).matches();
    }

    /**
     * request updateEmployeeMobile
     *
     * @throws JSONException
     */
    public void updateUserData() throws JSONException {

        // The dialog is kept in a field because both response handlers, the token refresh and the
        // success dialog all dismiss it.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.wait_please_label));

        JSONObject jsonParams = new JSONObject();


        // Converts the field from dd-MM-yyyy to yyyy-MM-dd, so 05-03-1990 becomes 1990-03-05. A
        // parse failure is ignored and DN keeps its previous value.
        String tempData = editTextUserBirth.getText().toString();

        SimpleDateFormat fromFormat = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat toformat = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date d = fromFormat.parse(tempData);
            DN = toformat.format(d);
        } catch (ParseException e) {

        }

        // The employee is identified by numFuncionario from preferences; when it is absent, an
        // empty string is sent.
        jsonParams.put("numFuncionario", getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("numFuncionario", ""));
        jsonParams.put("email", editTextEmail.getText().toString());
        jsonParams.put("numeroTelemovel", editTextUserPhone.getText().toString());
        jsonParams.put("dataDeNascimento", DN);
        jsonParams.put("nome", editTextName.getText().toString());
        jsonParams.put("nickname", editTextNickname.getText().toString());

        // Credentials are sent only while the checkbox is ticked. When no new password was typed,
        // the old one is sent as the password value.
        if (editAccessCredentials) {
            jsonParams.put("username", editTextLoginName.getText().toString());

            if(TextUtils.isEmpty(editTextNewPassword.getText())){
                jsonParams.put("password", editTextOldPassword.getText().toString());
            }else{
                jsonParams.put("password", editTextNewPassword.getText().toString());
            }
        }

        // The body is encoded as UTF-8 so accented names reach the server intact.
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        // Read from the stored accessToken, or the literal accessToken when none is stored, right
        // before the post, so a rerun after onTokenChange reads the value stored at that moment.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");

        // The callbacks run once the request completes. In onSuccess, the numbered results in the
        // switch below come from the successUpdateEmployeeMobile key.
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiUsers.php?method=updateEmployeeMobile", entity, new AsyncHttpResponseHandler() {

            /*
                   0 -> Não foi possível alterar os dados necessários.
                   1 -> Dados alterados com sucesso.
                */
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                try {
                    JSONObject obj = new JSONObject(responseString);
                    // A status outside 200 to 299 is treated as a rejected token: the screen
                    // registers as observer, marks request 2 for rerun, hands over the progress
                    // dialog and returns without processing the reply further. A body with no
                    // status, or one that is not JSON, falls through to the parsing below.
                    if (obj.has("status")) {
                        if (obj.getInt("status") < 200 || obj.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditClientData.this);

                            requestToReload = 2;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditClientData.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject resposta = new JSONObject(responseString);
                    String message = "";
                    SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    // The result arrives as a string and is parsed to int. A missing key or a
                    // non-numeric value throws, and the final catch shows the generic error
                    // dialog.
                    switch (Integer.parseInt(resposta.getString("successUpdateEmployeeMobile"))) {
                        case 0:
                            //mostrar mensagem de erro
                            if (resposta.has("errorMessage")) {
                                message = resposta.getString("errorMessage");
                                showAlertDialogMessageError(getString(R.string.update_client_title), message);
                            } else {
                                showAlertDialogMessageError(getString(R.string.update_client_title), getString(R.string.update_client_error_message));
                            }

                            progressDialog.dismiss();

                            break;
                        // On success the drawer's nickname is refreshed immediately, before the
                        // photo step runs.
                        case 1:
                            //atualizar nickname na navigation drawer
                            NavigationDrawerFragment.navigationDrawerFragment.updateNickname(editTextNickname.getText().toString());

                            // Credentials are stored here, before the upload, so they are kept
                            // even if the photo upload fails. The other fields wait for the
                            // success dialog.
                            if (editAccessCredentials) {
                                editor.putString("username", editTextLoginName.getText().toString());
                                if (!TextUtils.isEmpty(editTextNewPassword.getText())) {
                                    editor.putString("password", editTextNewPassword.getText().toString());
                                }
                                editor.apply();
                            }
                            // clientUpdated lets the success dialog, shown later from
                            // makeHttpRequest, save the fields and finish the screen.
                            clientUpdated = true;

                            //se tiver uma foto para enviar... enviar
                            existeFoto = true;
                            // existeFoto is already back to true, so onDestroy keeps the app temp
                            // file. This deletes the file in the shared SampleTrainer -
                            // SampleClub/Users folder on external storage, and savebitmap then
                            // writes the bitmap to the app temp path again.
                            File myFile = new File(Environment.getExternalStorageDirectory() + "/SampleTrainer - SampleClub/Users"
                                    , prefs.getString("numFuncionario", "") + "_temp.jpg");

                            deleteRecursive(myFile);

                            // The return value is ignored, so fileSavedNotRedimention keeps the
                            // file from the picker, and that field decides whether makeHttpRequest
                            // uploads anything.
                            savebitmap(bitmapNotRedimention);

                            // The progress dialog stays up across this chained call and is
                            // dismissed by the upload handlers or by the success dialog.
                            makeHttpRequest();

                            break;
                        default:
                            //mostrar mensagem de erro
                            if (resposta.has("errorMessage")) {
                                message = resposta.getString("errorMessage");
                                showAlertDialogMessageError(getString(R.string.update_client_title), message);
                            } else {
                                showAlertDialogMessageError(getString(R.string.update_client_title), getString(R.string.update_client_error_message));
                            }

                            progressDialog.dismiss();

                            break;
                    }

                } catch (Exception e) {
                    showAlertDialogMessageError(getString(R.string.update_client_title), getString(R.string.update_client_error_message));
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {

                // A network or HTTP failure shows only a toast; the form keeps what was typed so
                // the user can try again.
                progressDialog.dismiss();
                Toast.makeText(getBaseContext(), getString(R.string.update_client_error_message), Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * request update images
     *
     */
    public void makeHttpRequest() {
        // With no saved photo there is nothing to upload, so success is shown at once; that
        // dialog's OK button dismisses the progress dialog when clientUpdated is set.
        if (fileSavedNotRedimention == null) {
            showAlertDialogMessageSuccess(getString(R.string.update_client_title), getString(R.string.update_client_success));
            return;
        }

        String url = Constants.BASE_URL + "aws_sdk/aws-php-sample/sample_update_user_mobile_photo.php";

        RequestParams requestParams = new RequestParams();
        try {
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

            // If the file is missing, put throws FileNotFoundException before tipo and
            // numFuncionario are added. The exception is printed and the post still goes out
            // without those params.
            requestParams.put("image_source", fileSavedNotRedimention);
            requestParams.put("tipo", "employee");
            requestParams.put("numFuncionario", prefs.getString("numFuncionario", ""));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // A new AsyncHttpClient, separate from RestClient, with a Bearer header read from
        // preferences at call time.
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.addHeader("Authorization", "Bearer " + getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken"));

        asyncHttpClient.post(url, requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                try {
                    JSONObject obj = new JSONObject(responseString);
                    if (obj.has("status")) {
                        // The same token check as the data update, but it marks request 1, so
                        // after a new token only the photo upload is rerun.
                        if (obj.getInt("status") < 200 || obj.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditClientData.this);

                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditClientData.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject resposta = new JSONObject(responseString);
                    String message = "";
                    SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

                    switch (Integer.parseInt(resposta.getString("success"))) {
                        case 0:
                            //mostrar mensagem de erro
                            if (resposta.has("errorMessage")) {
                                message = resposta.getString("errorMessage");
                                showAlertDialogMessageError(getString(R.string.update_client_title), message);
                            } else {
                                showAlertDialogMessageError(getString(R.string.update_client_title), getString(R.string.update_client_error_message_2));
                            }
                            progressDialog.dismiss();

                            break;
                        // On success the file in the shared folder is removed, the bitmap is
                        // rewritten to the app temp path, and the success dialog then saves the
                        // form and closes the screen.
                        case 1:
                            progressDialog.dismiss();
                            existeFoto = true;
                            File myFile = new File(Environment.getExternalStorageDirectory() + "/SampleTrainer - SampleClub/Users"
                                    , prefs.getString("numFuncionario", "") + "_temp.jpg");

                            deleteRecursive(myFile);
                            savebitmap(bitmapNotRedimention);

                            //mostrar mensagem de sucesso
                            showAlertDialogMessageSuccess(getString(R.string.update_client_title), getString(R.string.update_client_success));

                            break;
                        default:
                            //mostrar mensagem de erro
                            if (resposta.has("errorMessage")) {
                                message = resposta.getString("errorMessage");
                                showAlertDialogMessageError(getString(R.string.update_client_title), message);
                            } else {
                                showAlertDialogMessageError(getString(R.string.update_client_title), getString(R.string.update_client_error_message_2));
                            }
                            progressDialog.dismiss();

                            break;
                    }

                } catch (Exception e) {
                    showAlertDialogMessageError(getString(R.string.update_client_title), getString(R.string.update_client_error_message_2));
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                // An upload failure shows an error dialog but leaves clientUpdated true and keeps
                // the credentials already stored by the data update.
                progressDialog.dismiss();
                showAlertDialogMessageError(getString(R.string.update_client_title), getString(R.string.update_client_error_message_2));
            }
        });
    }

    /**
     * Deletes children before the directory itself because File.delete fails on a non-empty
     * directory. For a path that does not exist, isDirectory is false and delete just returns
     * false.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Click-handler form of editPhotoUser, taking the View argument.
     */
    public void addNewPhototoUser(View view) {
        editPhotoUser();
    }

    /**
     * Opções para editar foto
     */
    public void editPhotoUser() {
        // The item order matters: onClick treats index 0 as the gallery and any other index as the
        // camera, matching the order the items are added here.
        ArrayList<CharSequence> list = new ArrayList<CharSequence>();

        list.add(getString(R.string.choose_gallery));
        list.add(getString(R.string.choose_foto));

        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymEditClientData.this);

        builder.setTitle(R.string.update_foto)
                .setItems(list.toArray(new CharSequence[list.size()]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (which == 0) {
                                    updateNewPhotoFromGallery();
                                } else {
                                    updateNewPhotoFromCamera();
                                }
                            }
                        });
        builder.create().show();
    }

    public void updateNewPhotoFromCamera() {
        try {
            // startActivityForResult throws ActivityNotFoundException when no app handles the
            // intent, and the catch shows an error dialog instead.
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
        } catch (Exception anfe) {
            showAlertDialogMessageError(getString(R.string.update_client_title), getString(R.string.update_client_error_message_2));
        }
    }

    public void updateNewPhotoFromGallery() {
        try {
            // ACTION_PICK on the external images collection returns a content URI, which
            // onActivityResult decodes, rotates and scales.
            Intent i = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, RESULT_LOAD_IMAGE);
        } catch (Exception anfe) {
            showAlertDialogMessageError(getString(R.string.update_client_title), getString(R.string.update_client_error_message_2));
        }
    }

    /**
     * OK only closes the dialog, leaving the form open for corrections.
     */
    private void showAlertDialogMessageError(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymEditClientData.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();
    }

    private void showAlertDialogMessageSuccess(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymEditClientData.this);
        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so the user must press OK, and the save-and-finish step below cannot be
        // skipped with back or an outside touch.
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // This step runs only after the data update succeeded. Every form field is written
                // back to preferences, username included whether or not credentials were edited;
                // the caller receives RESULT_OK and the screen closes. Otherwise OK just closes
                // the dialog.
                if (clientUpdated) {
                    editor.putString("email", editTextEmail.getText().toString());
                    editor.putString("nome", editTextName.getText().toString());
                    editor.putString("numeroTelemovel", editTextUserPhone.getText().toString());
                    editor.putString("dataNascimentoCompleta", editTextUserBirth.getText().toString());
                    editor.putString("nickname", editTextNickname.getText().toString());
                    editor.putString("ultimaAcitividadeEditar", "SIM");

                    editor.putString("username", editTextLoginName.getText().toString());
                    if (!TextUtils.isEmpty(editTextNewPassword.getText())) {
                        editor.putString("password", editTextNewPassword.getText().toString());
                    }
                    editor.apply();
                    Intent resultIntent = new Intent();
                    setResult(RESULT_OK, resultIntent);
                    progressDialog.dismiss();

                    finish();


                }
            }
        });
        builder.create().show();
    }

    /**
     * Builder-style helper that writes or reads a bitmap file in the SampleTrainer -
     * SampleClub/Users folder on external storage; each setter returns this for chaining.
     */
    public class ImageSaver {
        private String directoryName = Environment.getExternalStorageDirectory()
                + "/SampleTrainer - SampleClub/Users";
        private String fileName = "image.jpg";
        private Context context;
        private boolean external;

        public ImageSaver(Context context) {
            this.context = context;
        }

        public ImageSaver setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public ImageSaver setExternal(boolean external) {
            this.external = external;
            return this;
        }

        public ImageSaver setDirectoryName(String directoryName) {
            this.directoryName = directoryName;
            return this;
        }

        public void save(Bitmap bitmapImage) {
            FileOutputStream fos = null;
            try {
                // external is forced to true, so save always goes through getAlbumStorageDir,
                // which creates the folder first.
                external = true;
                fos = new FileOutputStream(createFile());
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Both branches end in the same SampleTrainer - SampleClub/Users folder, but only the
         * external branch creates it.
         */
        private File createFile() {
            File directory;
            if (external) {
                directory = getAlbumStorageDir(directoryName);
            } else {
                directory = new File(Environment.getExternalStorageDirectory(),
                        "SampleTrainer - SampleClub/Users");
            }
            return new File(directory, fileName);
        }

        private File getAlbumStorageDir(String directoryName) {
            File file = new File(Environment.getExternalStorageDirectory(), "SampleTrainer - SampleClub/Users");
            // mkdirs returns false when the folder already exists or cannot be made; mkdir then
            // tries to create the last level alone.
            if (!file.mkdirs()) {
                file.mkdir();
            }

            return file;
        }

        /**
         * Writable only in MEDIA_MOUNTED; read-only media counts as readable in the next method
         * but not as writable here.
         */
        public boolean isExternalStorageWritable() {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
            }
            return false;
        }

        public boolean isExternalStorageReadable() {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                return true;
            }
            return false;
        }

        /**
         * Reads from the file that createFile picks, which depends on the current external flag. A
         * missing or undecodable file gives null.
         */
        public Bitmap load() {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(createFile());
                Bitmap b = BitmapFactory.decodeStream(fis);
                return b;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
    }

    @Override
    public void onTokenChange(Integer e) {
        // TOKEN_GERADO reruns whichever request requestToReload names and then clears it, so a
        // later token event does not repeat the request. Any other event clears the
        // ListaPlanoTreino singleton, opens the login screen with CLEAR_TOP and closes this one.
        switch (e) {
            case AccessTokenUtilities.TOKEN_GERADO:
                if (requestToReload != null) {
                    if (requestToReload == 1) {
                        // The upload is rerun with the same fileSavedNotRedimention as before.
                        makeHttpRequest();
                    }
                    // updateUserData is called directly, skipping editU's checks; it sends
                    // whatever the fields hold now and shows a new progress dialog.
                    if (requestToReload == 2) {
                        try {
                            updateUserData();
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                requestToReload = null;
                break;
            default:
                ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
                SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
                Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Fetches the employee's photo from a fixed image URL built from numFuncionario on a
     * background thread. On the UI thread it then shows the photo as a circle and writes it to the
     * temp JPEG through savebitmap.
     */
    private class DownloadFilesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL("https://cdn.sampletrainer.example/images/sampleclub/users/employees/" +
                        prefs.getString("numFuncionario", "") + ".jpg");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = urlConnection.getInputStream();
                // decodeStream returns null for a body it cannot decode, and onPostExecute then
                // leaves the view unchanged.
                imgBitmapUser = BitmapFactory.decodeStream(in);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // imgBitmapUser is written in doInBackground and read here; AsyncTask runs
            // onPostExecute only after doInBackground has returned.
            if (imgBitmapUser != null) {
                imageViewPhoto.setImageBitmap(getRoundedShape(imgBitmapUser));

                // The return value is ignored, so this download does not set
                // fileSavedNotRedimention.
                savebitmap(imgBitmapUser);
            }
        }
    }
}
