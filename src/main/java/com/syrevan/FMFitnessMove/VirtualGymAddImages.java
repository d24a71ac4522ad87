package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Novo registo de imagens corporais de um cliente: imagem frontal e de perfil (galeria ou câmara)
 * e observações. Cada imagem é enviada para o servidor, e o registo guarda os dois caminhos.
 */
public class VirtualGymAddImages extends ClientRecordsActivity {

    private static final int CAMERA_PIC_REQUEST = 1;
    private static final int RESULT_LOAD_IMAGE = 2;

    // assets
    private ImageView imageViewFrontal, imageViewPerfil;
    private EditText editTextObservacoes;
    private Button buttonGuardar;

    // input
    private int numSocio;

    /**
     * 1 while the frontal image is being chosen, 2 for the profile image.
     */
    private int currentImage = 1;
    private byte[] imageFrontal = null, imagePerfil = null;
    private String pathFrontal = null, pathPerfil = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_images);
        LayoutUtilities.correctRotation(this);
        importarAssets();

        Bundle bundle = getIntent().getExtras();
        numSocio = bundle.getInt("numSocio");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.imagens_corporais);
    }

    private void importarAssets() {
        imageViewFrontal = (ImageView) findViewById(R.id.imageViewFrontal);
        imageViewPerfil = (ImageView) findViewById(R.id.imageViewPerfil);
        editTextObservacoes = (EditText) findViewById(R.id.editTextObservacoes);
        buttonGuardar = (Button) findViewById(R.id.buttonGuardar);

        progressDialog = new ProgressDialog(VirtualGymAddImages.this);
        progressDialog.setCancelable(false);

        imageViewFrontal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentImage = 1;
                chooseImage();
            }
        });
        imageViewPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentImage = 2;
                chooseImage();
            }
        });
        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imageFrontal == null || imagePerfil == null) {
                    showAlertDialogMessage(getString(R.string.imagens_corporais), getString(R.string.add_images_missing), false);
                    return;
                }
                save();
            }
        });
    }

    //
    // choose the images
    //

    private void chooseImage() {
        CharSequence[] list = {getString(R.string.choose_gallery), getString(R.string.choose_foto)};
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymAddImages.this);
        builder.setTitle(currentImage == 1 ? R.string.add_images_frontal : R.string.add_images_perfil)
                .setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (which == 0) {
                                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(i, RESULT_LOAD_IMAGE);
                            } else {
                                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showAlertDialogMessage(getString(R.string.imagens_corporais), getString(R.string.add_images_error), false);
                        }
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null)
            return;

        Bitmap bitmap = null;
        try {
            if (requestCode == CAMERA_PIC_REQUEST) {
                bitmap = (Bitmap) data.getExtras().get("data");
            } else if (requestCode == RESULT_LOAD_IMAGE) {
                Uri uri = data.getData();
                InputStream inputStream = getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap == null)
            return;

        bitmap = getResizedBitmap(bitmap, 1024);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);

        if (currentImage == 1) {
            imageFrontal = outputStream.toByteArray();
            imageViewFrontal.setImageBitmap(bitmap);
        } else {
            imagePerfil = outputStream.toByteArray();
            imageViewPerfil.setImageBitmap(bitmap);
        }
    }

    /**
     * Scales the image down so that its longest side is at most maxSize.
     */
    private Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (width <= maxSize && height <= maxSize)
            return image;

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

    //
    // web services
    //

    /**
     * Sends the frontal image, then the profile image, then the record with both paths.
     */
    private void save() {
        progressDialog.setMessage(getString(R.string.wait_please_label));
        progressDialog.show();
        pathFrontal = null;
        pathPerfil = null;
        uploadImage(imageFrontal, "frontal");
    }

    private void uploadImage(byte[] image, final String tipo) {
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postImage(this, ConstantsNew.ADD_CORPORAL_IMAGES + "?numSocio=" + numSocio + "&tipo=" + tipo,
                new ByteArrayEntity(image), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String responseString = "";
                        try {
                            responseString = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonResponse = new JSONObject(responseString);
                            if (tokenRefused(jsonResponse, new Runnable() {
                                public void run() {
                                    save();
                                }
                            })) {
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            if (Integer.parseInt(jsonObject.getString("success")) == 1) {
                                if (tipo.equals("frontal")) {
                                    pathFrontal = jsonObject.getString("path");
                                    uploadImage(imagePerfil, "perfil");
                                } else {
                                    pathPerfil = jsonObject.getString("path");
                                    addClientImagesOfBody();
                                }
                            } else {
                                dismissProgressDialog();
                                showAlertDialogMessage(getString(R.string.imagens_corporais), getString(R.string.add_images_error), false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissProgressDialog();
                            showAlertDialogMessage(getString(R.string.imagens_corporais), getString(R.string.add_images_error), false);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        dismissProgressDialog();
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                    }
                });
    }

    private void addClientImagesOfBody() {
        JSONObject params = new JSONObject();
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        try {
            params.put("numSocio", numSocio);
            params.put("numFuncionario", prefs.getString("numFuncionario", ""));
            params.put("path_imagemFrontal", pathFrontal);
            params.put("path_imagemPerfil", pathPerfil);
            params.put("observacoes", editTextObservacoes.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entityParams = new StringEntity(params.toString(), "UTF-8");
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(this, Constants.BASE_URL, ConstantsNew.SAVE_CORPORAL_IMAGES, entityParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                dismissProgressDialog();
                String responseString = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(responseString);
                    if (tokenRefused(jsonResponse, new Runnable() {
                        public void run() {
                            progressDialog.show();
                            addClientImagesOfBody();
                        }
                    })) {
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.getInt("successAddClientImagesOfBody") == 1) {
                        showAlertDialogMessage(getString(R.string.imagens_corporais), getString(R.string.add_images_success), true);
                    } else if (jsonObject.has("message")) {
                        showAlertDialogMessage(getString(R.string.imagens_corporais), jsonObject.getString("message"), false);
                    } else {
                        showAlertDialogMessage(getString(R.string.imagens_corporais), getString(R.string.add_images_error), false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.imagens_corporais), getString(R.string.add_images_error), false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                dismissProgressDialog();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
            }
        });
    }

    //
    // Alert dialogs
    //

    /**
     * With close true, Ok closes the screen (VirtualGymCompareImages reloads on resume).
     */
    private void showAlertDialogMessage(String title, String message, final boolean close) {
        if (isFinishing())
            return;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (close) {
                    finish();
                }
            }
        });
        alertDialog.create().show();
    }
}
