/*
 * Shows two of a member's stored body-image records side by side, each as a frontal and a profile
 * photo with its notes. Each onResume calls getAllImages, which fetches every record for numSocio
 * and fills a list of labels plus a map from label to {frontal path, profile path, observations}.
 * configSpinners then wires both selector buttons to dialogs built from that list, and a choice
 * loads the two photos of that slot with Picasso. Tapping a photo zooms it and tapping a notes
 * area shows the observations. A response whose status falls outside 200 to 299 asks
 * AccessTokenUtilities for a new token, and onTokenChange then reruns the fetch or returns to
 * login.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Classe responsável por mostrar os registos corporais do utilizador
 *
 */
public class VirtualGymCompareImages extends CustomAppCompatActivity implements TokenObserver {

    // Ligaçoes com o webservice
    private Integer requestToReload = null;
    /**
     * Set only when the server reports a bad status. The activity then registers itself on it, and
     * requestToReload = 1 records which request onTokenChange has to repeat.
     */
    private Subject mAccessTokenUtilities;

    // assets
    private Button buttonSelectImage1,buttonSelectImage2;
    /**
     * Created in importarAssets, which onCreate runs before onResume calls getAllImages.
     * getAllImages uses it without a null check, so that order must hold.
     */
    private ProgressDialog progressDialog;
    /**
     * Labels in server order, which feed the selection dialogs. Each label is also the key into
     * data, and because it holds the 1-based position, two records with the same date still get
     * different keys.
     */
    private ArrayList<String> dates;
    private HashMap<String,String[]> data;
    private ImageView imageViewFrontal1,imageViewProfile1,imageViewFrontal2,imageViewProfile2;
    private LinearLayout linearLayoutObs1,linearLayoutObs2;

    // input
    private int numSocio;

    /**
     * currentUrl1/2 are the frontal and profile photos of slot 1, and 3/4 those of slot 2. They
     * stay null until a record is picked, and zoomPic does nothing for null.
     */
    private String currentUrl1 = null, currentUrl2 = null , currentUrl3 = null , currentUrl4 = null;
    /**
     * Null until a record is picked for that slot. The notes listeners then show the placeholder
     * string instead.
     */
    private String obs1,obs2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before importarAssets, since its findViewById calls need these
        // views.
        setContentView(R.layout.compare_images);
        importarAssets();
        LayoutUtilities.correctRotation(this);
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras. A missing numSocio key makes getInt return 0.
        numSocio = bundle.getInt("numSocio");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.imagens_corporais);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a still-visible progress dialog before the window goes away, and ignores any
        // exception from doing so.
        try{
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }catch (Exception e){}
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Runs on every resume, including the return from VirtualGymAddImages, so newly added
        // images appear in the lists.
        super.onResume();
        // Obter todos os registos corporais
        getAllImages();
    }

    //
    // end of life cycle
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.compare_images_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar home button simply finishes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.itemAddImage) {
            // Abrir janela para adicionar novas imagens corporais
            Intent intent = new Intent(getApplicationContext(), VirtualGymAddImages.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The add screen gets the same member number. When it closes, onResume reloads the
            // records.
            intent.putExtra("numSocio", numSocio);
            startActivity(intent);
        }
        // The add item also ends here, so its result comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    //
    // end of menu
    //

    public void getAllImages(){
        progressDialog.setMessage(getString(R.string.VirtualGymCompareImages_1));
        progressDialog.show();

        // Fresh collections on each call keep a reload from duplicating entries. The button
        // listeners read these fields at click time, so they always see the latest list.
        dates = new ArrayList<>();
        data = new HashMap<>();

        RequestParams requestParams = new RequestParams();
        requestParams.put("numSocio", numSocio);
        SharedPreferences pref = getSharedPreferences("com.ovg_manager",
                Context.MODE_PRIVATE);
        // The token comes from private preferences, with a literal default when none is stored. It
        // goes into RestClient's static field, which later requests use.
        RestClient.currentToken = pref.getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=getAllClientImagesOfBody", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // hide the progress dialog animation
                if(progressDialog != null && progressDialog.isShowing() && !isFinishing()){
                    // Dismissed only when it is still showing and the activity is not finishing.
                    progressDialog.dismiss();
                }
                // If decoding fails the string stays empty. Both JSON parses below then throw, and
                // the second catch shows the error dialog.
                String responseString = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Verificar se o status indica um Token inválido, nesse caso devemos proceder à sua alteração
                try {
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // A body without "status" skips this check. A status such as 401, being
                    // outside 200 to 299, starts token renewal.
                    if (jsonResponse.has("status")) {
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            // Procedemos à geração de um novo Token
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymCompareImages.this);
                            // Tells onTokenChange to call getAllImages again once a new token
                            // exists.
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymCompareImages.this, getApplicationContext(), progressDialog);
                            // Stops here so the rejected body is not parsed as image data.
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // A missing key throws JSONException, which is caught below and shown as a
                    // communication error.
                    Integer success = jsonObject.getInt("successGetAllClientImagesOfBody");
                    if (success == 1) {

                        // An empty default means a missing list key gives zero records. The
                        // buttons are still set up, and their dialogs then list nothing.
                        JSONArray jsonArray = new JSONArray();
                        if(jsonObject.has("getAllClientImagesOfBody")){
                            jsonArray = jsonObject.getJSONArray("getAllClientImagesOfBody");
                        }

                        for(int i=0;i<jsonArray.length();i++) {

                            JSONObject jsonObjectWithImageProperties = (JSONObject) jsonArray.get(i);
                            Integer index = i+1;
                            // Example: for i = 1, index is 2, so the label is the registo string,
                            // a space, "2", a newline, then the record's data_registo.
                            String mData = getString(R.string.registo)+" "+index+"\n"+jsonObjectWithImageProperties.getString("data_registo");
                            dates.add(mData);
                            // The array order is fixed as frontal path, profile path,
                            // observations, and the dialog handlers read indices 0, 1 and 2.
                            data.put(mData,new String[]{
                                    jsonObjectWithImageProperties.getString("path_imagemFrontal"),
                                    jsonObjectWithImageProperties.getString("path_imagemPerfil"),
                                    jsonObjectWithImageProperties.getString("observacoes")});
                        }

                        // spinners list
                        configSpinners();

                    }else {
                        // Any success value other than 1 is treated as a failed request.
                        showAlertDialogErrorMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogErrorMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // hide the progress dialog animation
                if(progressDialog.isShowing()){
                    // Unlike onSuccess, this dismiss does not check for a null dialog or a
                    // finishing activity.
                    progressDialog.dismiss();
                }
                // Confirming the error dialog calls onBackPressed, so a failed load leaves this
                // screen.
                showAlertDialogErrorMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });

    }

    public void configSpinners(){
        buttonSelectImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Items are taken from dates when the button is tapped, so they match the most
                // recent load.
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymCompareImages.this);
                builder.setTitle(R.string.VirtualGymCompareImages_2)
                        .setItems(dates.toArray(new CharSequence[dates.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the position in the array built from dates, so it
                                // indexes dates directly.
                                String mData = dates.get(which);
                                buttonSelectImage1.setText(mData);
                                String [] urls = data.get(mData);

                                // urls = {imagem frontal, imagem de perfil, observações}
                                currentUrl1 = ConstantsNew.AMAZON_BODY_IMAGES_URL + urls[0]+ ".jpg";
                                currentUrl2 = ConstantsNew.AMAZON_BODY_IMAGES_URL + urls[1]+ ".jpg";

                                // Picasso shows the animation while loading and the
                                // body_evaluation drawable if loading fails. Any exception thrown
                                // while starting the load is ignored.
                                try{
                                    Picasso
                                            .get()
                                            .load(currentUrl1)
                                            .error(R.drawable.body_evaluation)
                                            .placeholder(R.drawable.progress_animation)
                                            .into(imageViewFrontal1);
                                    Picasso
                                            .get()
                                            .load(currentUrl2)
                                            .error(R.drawable.body_evaluation)
                                            .placeholder(R.drawable.progress_animation)
                                            .into(imageViewProfile1);
                                }catch (Exception e){
                                }
                                // The observations are stored for the slot 1 notes listener, which
                                // reads them when tapped.
                                obs1 = urls[2];
                            }
                        });
                builder.create().show();
            }
        });

        // Mirrors the first button but fills slot 2: currentUrl3, currentUrl4, the second pair of
        // image views and obs2.
        buttonSelectImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymCompareImages.this);
                builder.setTitle(R.string.VirtualGymCompareImages_2)
                        .setItems(dates.toArray(new CharSequence[dates.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String mData = dates.get(which);
                                buttonSelectImage2.setText(mData);
                                String [] urls = data.get(mData);

                                // urls = {imagem frontal, imagem de perfil, observações}

                                currentUrl3 = ConstantsNew.AMAZON_BODY_IMAGES_URL + urls[0]+ ".jpg";
                                currentUrl4 = ConstantsNew.AMAZON_BODY_IMAGES_URL + urls[1]+ ".jpg";

                                try{
                                    Picasso
                                            .get()
                                            .load(currentUrl3)
                                            .error(R.drawable.body_evaluation)
                                            .placeholder(R.drawable.progress_animation)
                                            .into(imageViewFrontal2);
                                    Picasso
                                            .get()
                                            .load(currentUrl4)
                                            .error(R.drawable.body_evaluation)
                                            .placeholder(R.drawable.progress_animation)
                                            .into(imageViewProfile2);
                                }catch (Exception e){}
                                // The slot 2 notes listener reads this value.
                                obs2 = urls[2];
                            }
                        });
                builder.create().show();
            }
        });
    }

    private void importarAssets() {
        buttonSelectImage1 = (Button) findViewById(R.id.buttonSelectImage1);
        // Both buttons start with the same VirtualGymCompareImages_3 text that the notes listeners
        // use as a fallback.
        buttonSelectImage1.setText(R.string.VirtualGymCompareImages_3);
        buttonSelectImage2 = (Button) findViewById(R.id.buttonSelectImage2);
        buttonSelectImage2.setText(R.string.VirtualGymCompareImages_3);
        imageViewFrontal1 = (ImageView) findViewById(R.id.imageViewFrontal1);
        imageViewProfile1 = (ImageView) findViewById(R.id.imageViewProfile1);
        imageViewFrontal2 = (ImageView) findViewById(R.id.imageViewFrontal2);
        imageViewProfile2 = (ImageView) findViewById(R.id.imageViewProfile2);

        linearLayoutObs1 = (LinearLayout) findViewById(R.id.linearLayoutObs1);
        linearLayoutObs2 = (LinearLayout) findViewById(R.id.linearLayoutObs2);

        // Built before any request can run, because getAllImages shows it without a null check.
        progressDialog = new ProgressDialog(VirtualGymCompareImages.this);

        linearLayoutObs1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no record picked, the notes dialog shows the placeholder string instead of
                // null.
                if(obs1 == null){
                    showTextDialogNotes(getString(R.string.VirtualGymCompareImages_3));
                } else {
                    showTextDialogNotes(obs1);
                }

            }
        });

        linearLayoutObs2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(obs2 == null){
                    showTextDialogNotes(getString(R.string.VirtualGymCompareImages_3));
                } else {
                    showTextDialogNotes(obs2);
                }
            }
        });

        // Each listener reads its URL field at click time, so it zooms whatever record is
        // currently chosen for that slot.
        imageViewFrontal1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomPic(currentUrl1);
            }
        });

        imageViewProfile1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomPic(currentUrl2);
            }
        });

        imageViewFrontal2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomPic(currentUrl3);
            }
        });

        imageViewProfile2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomPic(currentUrl4);
            }
        });
    }


    /**
     * Opens a title-less dialog holding one enlarged image. It is shown only when a URL exists, so
     * taps before any selection do nothing.
     */
    public void zoomPic(String url) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.zoom_pic_dialog);

        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageViewZoom);
        TextView textView = (TextView) dialog.findViewById(R.id.textViewZoom);

        // The zoom layout also has a text view, which is hidden here because only the image is
        // used.
        imageView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
        if (url != null) {
            try {
                Picasso
                        .get()
                        .load(url)
                        .error(R.drawable.body_evaluation)
                        .placeholder(R.drawable.progress_animation)
                        .into(imageView);
            }catch (Exception e){}
            // Only reached for a non-null URL. Even if the image load throws, the dialog still
            // opens.
            dialog.show();
        }
    }

    //
    // Alert dialogs
    //

    private void showAlertDialogErrorMessage(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // The dialog cannot be dismissed by back or an outside tap. OK is the only way out, and it
        // leaves the screen.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Shows the given text in a dialog with the notes icon and a title from label_observacoes.
     */
    public void showTextDialogNotes(String message) {
        final Dialog dialog = new Dialog(VirtualGymCompareImages.this);
        dialog.setContentView(R.layout.text_dialog);
        dialog.setTitle(getString(R.string.label_observacoes));

        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        image.setImageResource(R.drawable.icon_notas);

        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText(message);
        // White text, which can scroll so long observations are not cut off.
        text.setTextColor(Color.parseColor("#ffffff"));
        text.setMovementMethod(new ScrollingMovementMethod());

        dialog.show();
    }

    //
    // Observer
    //
    @Override
    public void onTokenChange(Integer success) {
        if (success == AccessTokenUtilities.TOKEN_GERADO) {
            // Caso sejam necessario reinvocar os pedidos Web Services
            if (requestToReload != null && requestToReload == 1) {
                getAllImages();
            }
            requestToReload = null;
        } else {
            // When renewal did not succeed, the ListaPlanoTreino singleton is cleared. The login
            // screen then opens with CLEAR_TOP and this activity finishes.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

            // Finalizar a atividade
            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

}
