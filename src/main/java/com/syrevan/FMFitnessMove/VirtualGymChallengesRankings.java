/*
 * Loads a list of challenges from the REST API, lets the user pick one from a dialog, then loads
 * and shows that challenge's ranking in a list. The flow is onCreateView, then importarAssets,
 * then getAllChallengeWithRanking; its success path calls configButtons, and a pick in the dialog
 * triggers getRankingOfChallenge and setAdapter. The fields challenges and challengesDescs are
 * filled in the same order, and the ranking list is backed by challengePositions. When a response
 * body carries a status outside 200–299, the fragment registers itself as a token observer and
 * records in requestToReload which request to repeat. It then asks for a new token, and
 * onTokenChange either reruns that request or logs out.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that AccessTokenUtilities can call onTokenChange after a token
 * renewal that this fragment started.
 */
public class VirtualGymChallengesRankings extends Fragment implements TokenObserver {

    View rootView;
    SharedPreferences prefs;
    ProgressDialog progressDialog;
    Button buttonChooseChallenge;
    ListView listViewChallengeRanking;
    TextView textViewLabelWinner;
    TextView textViewWinCriteria;
    LinearLayout linearLayoutHeader;

    /**
     * Parallel lists: entry i of challengesDescs is the dialog label for entry i of challenges, so
     * the dialog's selected position indexes both lists directly.
     */
    ArrayList<Challenge> challenges;
    ArrayList<String> challengesDescs;

    /**
     * Stays -1 until the user picks from the dialog; getRankingOfChallenge uses it as a list
     * index, so it must hold a valid position before that request runs.
     */
    int chooseChallengeIndex;

    /**
     * Created once and then cleared and refilled, so any adapter already bound to the list sees
     * the same list object.
     */
    ArrayList<ChallengePosition> challengePositions;

    CustomListAdapter customListAdapter;

    /**
     * Records which request to repeat after a token renewal: 1 repeats the challenge list, 2
     * repeats the ranking, and null means nothing is pending.
     */
    private Integer requestToReload = null;
    private Subject mAccessTokenUtilities;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public VirtualGymChallengesRankings(){}

    /**
     * Binds the views from rootView, so it must run after the layout is inflated in onCreateView.
     * The callbacks later touch these views, so they must be bound before any request starts.
     */
    public void importarAssets(){
        String PREFS_KEY = "com.ovg_manager";

        prefs = getActivity().getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

        buttonChooseChallenge = (Button) rootView.findViewById(R.id.buttonChooseChallenge);
        textViewLabelWinner = (TextView) rootView.findViewById(R.id.textViewLabelWinner);
        textViewWinCriteria = (TextView) rootView.findViewById(R.id.textViewWinCriteria);

        listViewChallengeRanking = (ListView) rootView.findViewById(R.id.listViewChallengeRanking);

        linearLayoutHeader = (LinearLayout) rootView.findViewById(R.id.linearLayoutHeader);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.challenges_rankings, container, false);
        // Masks the screen-size bits from screenLayout. Large and extra-large screens are held in
        // sensor landscape, and all smaller sizes in portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setHasOptionsMenu(true);

        // Binding the views first matters because the success callback of the following request
        // calls configButtons, which uses buttonChooseChallenge.
        importarAssets();
        getAllChallengeWithRanking();

        return rootView;
    }

    /**
     * Opens a new dialog only when none exists yet or the last one is no longer showing, so
     * back-to-back requests do not stack dialogs. The field always refers to the dialog the
     * callbacks will dismiss.
     */
    public void showProgressDialog(){
        if(progressDialog == null){
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.wait_please_label));
        } else if(!progressDialog.isShowing()){
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.wait_please_label));
        }
    }

    public void getAllChallengeWithRanking(){
        showProgressDialog();

        // Fresh lists on each call, so a retry after a token renewal does not append duplicate
        // challenges.
        challenges = new ArrayList<Challenge>();
        challengesDescs = new ArrayList<String>();

        RequestParams params = new RequestParams();

        SharedPreferences sp = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // Reads the token from preferences on every call instead of reusing a cached one. If the
        // key is missing, the literal default "accessToken" is sent.
        RestClient.currentToken = sp.getString("accessToken", "accessToken");

        RestClient.get("api.php?method=getAllChallengeWithRanking", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();

                // If decoding fails, result stays "" and new JSONObject("") throws. The first
                // catch swallows that, and the second parse then shows the no-communication alert.
                String result = "";
                try {
                    result = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try{
                    JSONObject jsonObject = new JSONObject(result);

                    // A non-2xx status means the token was rejected: renew it and retry this request
                    if(jsonObject.has("status")) {
                        if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymChallengesRankings.this);
                            // Marks the challenge-list request for repetition. The return skips
                            // the parsing below, since this body holds no data.
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject success = new JSONObject(result);

                    // The flag must equal exactly 1. Any other value shows the server's title and
                    // message, and a missing key throws JSONException, which leads to the generic
                    // alert.
                    int success2 = Integer.valueOf(success.getInt("successGetAllChallengeWithRanking"));

                    if (success2 == 1) {
                        JSONArray getAllChallengeWithRanking = new JSONArray();

                        // A missing array is treated as empty, so the dialog then opens with no
                        // items.
                        if(success.has("getAllChallengeWithRanking"))
                            getAllChallengeWithRanking = success.getJSONArray("getAllChallengeWithRanking");

                        for(int i = 0; i<getAllChallengeWithRanking.length(); i++){
                            JSONObject challengeJson = getAllChallengeWithRanking.getJSONObject(i);

                            int idCriteriosClassificacaoDesafio = challengeJson.getInt("idCriteriosClassificacaoDesafio");
                            int idDesafiosPlanoTreino = challengeJson.getInt("idDesafiosPlanoTreino");
                            String descricao = challengeJson.getString("descricao");
                            int fk_idEvolucoesTreino = challengeJson.getInt("fk_idEvolucoesTreino");
                            String descricaoEvolucao = challengeJson.getString("descricaoEvolucao");

                            Challenge challenge = new Challenge(idCriteriosClassificacaoDesafio, idDesafiosPlanoTreino, descricao, fk_idEvolucoesTreino, descricaoEvolucao);
                            challenges.add(challenge);

                            // Example: descricao "A" and descricaoEvolucao "B" give the label "A -
                            // B".
                            challengesDescs.add(challengeJson.getString("descricao")+" - "+challengeJson.getString("descricaoEvolucao"));
                        }

                        // The choose button gets its click listener only here, after a successful
                        // list load; before that, tapping it does nothing from this code.
                        configButtons();
                    } else {
                        String title = success.getString("title");
                        String message = success.getString("message");
                        showAlertDialogMessage(title, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressDialog.dismiss();

                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    private void configButtons(){
        // Resets the selection and the button text, since the challenge list behind the dialog has
        // just been rebuilt.
        chooseChallengeIndex = -1;
        buttonChooseChallenge.setText(R.string.challenges_rankings_1);
        buttonChooseChallenge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.challenges_rankings_1)
                .setItems(challengesDescs.toArray(new CharSequence[challengesDescs.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The position of the tapped row is stored so that getRankingOfChallenge
                        // can look up the same challenge.
                        chooseChallengeIndex = which;
                        buttonChooseChallenge.setText(challengesDescs.get(chooseChallengeIndex));

                        linearLayoutHeader.setVisibility(View.VISIBLE);
                        // Shows the chosen challenge's descricaoEvolucao as the win criterion
                        // above the ranking.
                        textViewWinCriteria.setText(challenges.get(which).descricaoEvolucao);

                        listViewChallengeRanking.setVisibility(View.VISIBLE);

                        getRankingOfChallenge();
                    }
                });

                builder.create().show();
            }
        });
    }

    public void getRankingOfChallenge(){
        showProgressDialog();

        // On the first load the list is created. On later loads the old rows are cleared and the
        // adapter is notified, so the previous challenge's ranking disappears while the new one
        // loads.
        if(challengePositions == null)
            challengePositions = new ArrayList<ChallengePosition>();
        else {
            challengePositions.clear();
            if(customListAdapter != null)
                customListAdapter.notifyDataSetChanged();
        }

        RequestParams params = new RequestParams();
        // Only the criterion id of the selected challenge is sent. With chooseChallengeIndex still
        // at -1, challenges.get throws before any request is made.
        params.put("idCriteriosClassificacaoDesafio", challenges.get(chooseChallengeIndex).idCriteriosClassificacaoDesafio);

        SharedPreferences sp = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = sp.getString("accessToken", "accessToken");

        RestClient.get("api.php?method=getRankingOfChallenge", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();

                String result = "";
                try {
                    result = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try{
                    JSONObject jsonObject = new JSONObject(result);

                    // A non-2xx status means the token was rejected: renew it and retry this request
                    if(jsonObject.has("status")) {
                        if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymChallengesRankings.this);
                            // Marks the ranking request for repetition; the retry reuses the same
                            // chooseChallengeIndex.
                            requestToReload = 2;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject success = new JSONObject(result);

                    int success2 = Integer.valueOf(success.getInt("successGetRankingOfChallenge"));

                    if (success2 == 1) {
                        JSONArray getRankingOfChallenge = new JSONArray();

                        if(success.has("getRankingOfChallenge"))
                            getRankingOfChallenge = success.getJSONArray("getRankingOfChallenge");

                        // Rows are kept in the order the server returns them, and getView turns
                        // each row's list position into its displayed rank.
                        for(int i = 0; i<getRankingOfChallenge.length(); i++){
                            JSONObject rankingJson = getRankingOfChallenge.getJSONObject(i);

                            int fk_numSocio = rankingJson.getInt("fk_numSocio");
                            String nome = rankingJson.getString("nome");
                            int registo = rankingJson.getInt("registo");

                            ChallengePosition challengePosition = new ChallengePosition(fk_numSocio, nome, registo);
                            challengePositions.add(challengePosition);
                        }

                        // A new adapter is set on each successful load. It reads the shared
                        // challengePositions field directly.
                        setAdapter();
                    } else {
                        String title = success.getString("title");
                        String message = success.getString("message");
                        showAlertDialogMessage(title, message);
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable
                    e) {
                progressDialog.dismiss();

                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    public void setAdapter(){

        customListAdapter = new CustomListAdapter();
        listViewChallengeRanking.setAdapter(customListAdapter);
    }

    /**
     * The Ok button's listener is empty; pressing a positive button on an AlertDialog dismisses it
     * by default.
     */
    private void showAlertDialogMessage(String Title, String MessageString){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(Title);
        builder.setMessage(MessageString);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * TOKEN_GERADO reruns the recorded request and then clears the marker. Any other status logs
     * out through the hosting activity, which is cast to MainActivity and so must be one.
     */
    @Override
    public void onTokenChange(Integer status) {
        if (status == AccessTokenUtilities.TOKEN_GERADO) {
            if (requestToReload == 1)
                getAllChallengeWithRanking();
            else if (requestToReload == 2)
                getRankingOfChallenge();

            requestToReload = null;
        } else {

            ((MainActivity) getActivity()).logout();
        }
    }

    /**
     * Every method reads challengePositions directly, so clearing or filling that list followed by
     * notifyDataSetChanged updates the rows without a new adapter.
     */
    class CustomListAdapter extends BaseAdapter {
        public CustomListAdapter(){
        }

        @Override
        public int getCount() {
            return challengePositions.size();
        }

        @Override
        public ChallengePosition getItem(int i) {
            return challengePositions.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id, since the rows carry no separate key.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View rowView = convertView;
            ViewHolder viewHolder;

            ChallengePosition challengePosition = challengePositions.get(i);

            // A row is inflated and its four TextViews are cached in a ViewHolder tag only when no
            // recycled view is passed in. Recycled rows reuse the tag and skip the findViewById
            // lookups.
            if(convertView == null) {
                viewHolder = new ViewHolder();

                LayoutInflater inflater = getLayoutInflater();
                rowView = inflater.inflate(R.layout.challenges_rankings_item, viewGroup, false);

                viewHolder.textViewPosition = (TextView) rowView.findViewById(R.id.textViewPosition);
                viewHolder.textViewNumSocio = (TextView) rowView.findViewById(R.id.textViewNumSocio);
                viewHolder.textViewName = (TextView) rowView.findViewById(R.id.textViewName);
                viewHolder.textViewPoints = (TextView) rowView.findViewById(R.id.textViewPoints);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            // The displayed rank is the zero-based position plus one: row 0 shows "1" and row 4
            // shows "5".
            viewHolder.textViewPosition.setText(String.valueOf(i+1));
            viewHolder.textViewNumSocio.setText(String.valueOf(challengePosition.fk_numSocio));
            viewHolder.textViewName.setText(challengePosition.nome);
            viewHolder.textViewPoints.setText(String.valueOf(challengePosition.registo));

            return rowView;
        }
    }

    class ViewHolder{
        TextView textViewPosition;
        TextView textViewNumSocio;
        TextView textViewName;
        TextView textViewPoints;
    }

    /**
     * Holds one challenge from the list response. idCriteriosClassificacaoDesafio is the value
     * sent with the ranking request, and descricaoEvolucao is shown as the win criterion.
     */
    class Challenge{
        int idCriteriosClassificacaoDesafio;
        int idDesafiosPlanoTreino;
        String descricao;
        int fk_idEvolucoesTreino;
        String descricaoEvolucao;

        public Challenge(int idCriteriosClassificacaoDesafio, int idDesafiosPlanoTreino, String descricao, int fk_idEvolucoesTreino, String descricaoEvolucao) {
            this.idCriteriosClassificacaoDesafio = idCriteriosClassificacaoDesafio;
            this.idDesafiosPlanoTreino = idDesafiosPlanoTreino;
            this.descricao = descricao;
            this.fk_idEvolucoesTreino = fk_idEvolucoesTreino;
            this.descricaoEvolucao = descricaoEvolucao;
        }
    }

    /**
     * Holds one ranking row: fk_numSocio, nome and registo are shown in the number, name and
     * points columns.
     */
    class ChallengePosition{
        int fk_numSocio;
        String nome;
        int registo;

        /**
         * The constructor parameter registos is stored in the field registo.
         */
        public ChallengePosition(int fk_numSocio, String nome, int registos) {
            this.fk_numSocio = fk_numSocio;
            this.nome = nome;
            this.registo = registos;
        }
    }
}
