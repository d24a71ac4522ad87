package com.syrevan.FMFitnessMove;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.library.AutoCompleteSetup;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomAutoCompleteAdapter;
import com.syrevan.FMFitnessMove.library.CustomHorizontalTabsAdapter;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTaskEditorActivity extends CustomAppCompatActivity implements TokenObserver, CustomAutoCompleteAdapter.AutoCompleteInterface,
CustomHorizontalTabsAdapter.TabsInterface
{
    private EditText editTextNumSocio;


    private ListView listViewAutoCorrect;
    private ProgressBar progressBarAddMoreItems;
    private TextView textViewNoClientFound;
    private LinearLayout linearLayoutAutoCorrect;
    private ImageView imageViewFilter, imageViewCancelSearch;


    private TextView textViewData, textViewHora;

    private Integer idTarefa;
    private Integer numSocio;
    private CustomAutoCompleteAdapter.AutoCompleteItem numSocioPrincipal;
    private String type;

    private Integer idTipoTarefa;

    private Integer requestToReload = null;
    private String nomeGinasioToReload = null;
    private Integer typeToReload = null;

    private ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> numSocioSecundarios = new ArrayList<>();

    AutoCompleteSetup autoCompleteSetup;

    @Override
    public void onTokenChange(Integer status)
    {
        // Status 1 means the token is usable again; any other value ends the session and returns
        // to the login screen.
        if (status == 1)
        {
            // A deferred request is replayed only when all three saved values are present and the
            // request code is 1, the only code handled here.
            if (requestToReload != null)
            {
                if (nomeGinasioToReload != null)
                {
                    if (typeToReload != null)
                    {
                        if (requestToReload == 1)
                        {
                            getFunc(nomeGinasioToReload, typeToReload);
                        }
                    }
                }
            }

            // The saved request is cleared after any status of 1, whether or not it was replayed,
            // so it can run at most once.
            requestToReload = null;
            nomeGinasioToReload = null;
            typeToReload = null;
        }
        else
        {
            // Drops the cached training-plan singleton before leaving, so the next login does not
            // see this session's data.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

            getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings the login activity forward and removes any activities
            // above it if it is already in the task, and finish() then closes this editor.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Binds the member-number field to the shared autocomplete helper; this activity receives its
     * callbacks as both the context and the listener.
     */
    private void setEditTextNumSocioTextChangedAdapter()
    {
        autoCompleteSetup = new AutoCompleteSetup(this, editTextNumSocio, listViewAutoCorrect, linearLayoutAutoCorrect, progressBarAddMoreItems, textViewNoClientFound, this);
        // With waitForResponse set to false, the helper is not told to hold off while a lookup is
        // still pending.
        autoCompleteSetup.waitForResponse = false;

        // The filter icon is passed in a list because setUpFilter accepts several icons.
        ArrayList<ImageView> imageViews = new ArrayList<>();
        imageViews.add(imageViewFilter);

        autoCompleteSetup.setUpFilter(imageViews, this);

    }

    /**
     * getCurrentFocus() returns null when no view has focus, and the catch below absorbs the
     * resulting exception, so calling this with nothing focused does nothing.
     */
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        try
        {
            //Hide keyboard
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.SHOW_FORCED);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard and collapses the suggestion panel without changing the chosen member.
     */
    private void clearEditTextFocus()
    {
        hideKeyboard();

        linearLayoutAutoCorrect.setVisibility(View.GONE);
    }

    @Override
    public void filterClosed()
    {

    }

    /**
     * Runs when a suggestion is picked. It marks the task as changed and makes the chosen member
     * the principal one.
     */
    @Override
    public void itemChoosed(CustomAutoCompleteAdapter.AutoCompleteItem currentItem)
    {
        changed = true;

        // If the picked member is already a secondary member, a warning is shown, but the
        // selection still goes ahead.
        for (CustomAutoCompleteAdapter.AutoCompleteItem item : numSocioSecundarios)
        {
            if (item.numSocio == currentItem.numSocio)
            {
                showAlertMessage("", getString(R.string.warning_sec_members_1));
                break;
            }
        }

        // This tells the helper that the next text change comes from the selection and not from
        // typing.
        autoCompleteSetup.fromAutoCompleteSelected = true;

        numSocio = currentItem.numSocio;
        numSocioPrincipal = currentItem;
        setNumSocio();

        linearLayoutAutoCorrect.setVisibility(View.GONE);

        hideKeyboard();

    }

    /**
     * Builds a single-button close dialog. The title argument is not used, and the dialog is shown
     * with an empty title.
     */
    private void showAlertMessage(String title, String message)
    {
        try
        {
            Dialog customDialog = LayoutUtilities.getCustomDialog(this);

            ArrayList<String> buttonsTitle = new ArrayList<>();
            ArrayList<Integer> background = new ArrayList<>();
            ArrayList<String> textColor = new ArrayList<>();
            ArrayList<View.OnClickListener> onClickListeners = new ArrayList<>();

            buttonsTitle.add(getString(R.string.fechar));
            background.add(R.drawable.dialog_button_white_background);
            textColor.add("#121212");
            onClickListeners.add(new View.OnClickListener()
                                 {
                                     @Override
                                     public void onClick(View v)
                                     {
                                         customDialog.dismiss();
                                     }
                                 }
            );

            LayoutUtilities.showMessageDialog(LayoutInflater.from(this), "", message, "#b4b4b4", buttonsTitle, background, textColor, onClickListeners);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The cancel-search icon is shown only while the field has text. An empty string hides it.
     */
    @Override
    public void textChanged(String newText)
    {
        if (newText.length() > 0)
        {
            imageViewCancelSearch.setVisibility(View.VISIBLE);
        }
        else
        {
            imageViewCancelSearch.setVisibility(View.GONE);
        }
    }

    /**
     * Deletes an observation optimistically. The row is removed from the local list and the view
     * is refreshed before the server replies. Any failure reloads the task from the server so the
     * list matches it again.
     */
    private void deleteObs(int idLogTarefas, int position)
    {
        JSONObject jsonDeleteObs = new JSONObject();
        try
        {
            // The task id and the log entry id identify the observation on the server; position
            // only selects the local row.
            jsonDeleteObs.put("fk_idTarefas", idTarefa);
            jsonDeleteObs.put("idLogTarefas", idLogTarefas);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        JSONArray jArray = new JSONArray();

        // A new array is built that omits index position. Every other entry keeps its order, so
        // later rows shift down by one, e.g. deleting position 1 of [a, b, c] leaves [a, c].
        for (int i = 0; i < observations.length(); i++)
        {

            try
            {
                JSONObject jsonObject = observations.getJSONObject(i);

                if (position != i)
                    jArray.put(jsonObject);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }

        observations = jArray;

        adapterOBS.notifyDataSetChanged();

        // The observation total is recomputed after the removal so the counter matches the
        // shortened list.
        setObsTotal();

        StringEntity entity = null;
        entity = new StringEntity(jsonDeleteObs.toString(), "UTF-8");

        // The access token is read from preferences on every call, so a token refreshed since the
        // screen opened is used. The stored default is sent if no token has been saved.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTasks.php?method=deleteTaskObservation", entity, (new AsyncHttpResponseHandler()
        {



            @Override
            public void onSuccess(int i, Header[] headers, byte[] response)
            {
                String str = "";

                try
                {
                    str = new String(response, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    JSONObject jsonRespSQL = new JSONObject(str);
                    // The server sends the flag as a string, so it is parsed to an int. A missing
                    // key or a non-numeric value throws and falls into the no-communication branch
                    // below.
                    int successDeleteTaskObservation = Integer.parseInt(jsonRespSQL.getString("successDeleteTaskObservation"));

                    // Any value other than 1 counts as refused. The server's own title and message
                    // are shown, and the task is reloaded to restore the removed row.
                    if (successDeleteTaskObservation != 1)
                    {
                        showAlertDialogMessage(jsonRespSQL.getString("title"), jsonRespSQL.getString("message"));
                        getTaskInformationOptimized();
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication));
                    getTaskInformationOptimized();
                    return;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable)
            {
                // A network or HTTP failure is handled like a refusal, so the locally removed row
                // comes back on reload.
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication));
                getTaskInformationOptimized();
                return;
            }

        }));



    }

    @Override
    public Activity getActivity()
    {
        return this;
    }

    CustomAdapter adapterOBS;
    SimpleDateFormat dateFormat;
    JSONArray observations = new JSONArray(), notifications = new JSONArray();

    /**
     * One adapter class serves two lists. Type 0 binds observations and type 1 binds
     * notifications, and any other type shows no rows.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder>
    {
        int type = 0;

        public CustomAdapter(int type)
        {
            this.type = type;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int i)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_editor_obs_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i)
        {
            if (type == 0)
                setObs(viewHolder, i);
            else if (type == 1)
                setNotifications(viewHolder, i);
        }

        private void setNotifications(final ViewHolder viewHolder, final int position)
        {
            try
            {
                // The row reads the shared notifications array at bind time, so replacing that
                // array needs notifyDataSetChanged to keep counts and rows in step.
                final JSONObject item = notifications.getJSONObject(position);

                // org.json returns the text "null" for a JSON null, so the sender nickname is
                // checked against that text and the member name is used in its place.
                if (!item.getString("nicknameRemetente").equals("null"))
                {
                    viewHolder.textViewFunc.setText(item.getString("nicknameRemetente"));
                }
                else
                {
                    viewHolder.textViewFunc.setText(item.getString("nomeSocioRemetente"));
                }

                viewHolder.textViewObs.setText(item.getString("mensagem"));

                String pattern = getString(R.string.dataformat1);
                // The date uses the app locale and the localized pattern resource, while the time
                // is always shown as 24-hour HH:mm:ss.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, LayoutUtilities.getLocale());

                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("HH:mm:ss");

                try
                {
                    // dateFormat parses the server timestamp and must be assigned before any row
                    // binds. A timestamp it cannot parse leaves the date and time fields as they
                    // were.
                    viewHolder.textViewData.setText(simpleDateFormat.format(dateFormat.parse(item.getString("data_registo"))));
                    viewHolder.textViewHora.setText(simpleDateFormat1.format(dateFormat.parse(item.getString("data_registo"))));
                }
                catch (ParseException e)
                {
                }


                viewHolder.imageViewCopyObs.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // Gets a handle to the clipboard service.
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            // Copies the raw message text with an empty clip label. Any failure is
                            // ignored and no toast is shown.
                            ClipData clip = ClipData.newPlainText("", item.getString("mensagem"));
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(VirtualGymTaskEditorActivity.this, R.string.texto_copiado, Toast.LENGTH_SHORT).show();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                });

                // Notifications cannot be deleted from here, so their delete icon is hidden.
                viewHolder.imageViewDeleteObs.setVisibility(View.GONE);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        private void setObs(final ViewHolder viewHolder, final int position)
        {
            try
            {
                final JSONObject item = observations.getJSONObject(position);
                viewHolder.textViewFunc.setText(item.getString("nickname"));
                viewHolder.textViewObs.setText(item.getString("observacoes"));

                // Observations use this fixed pattern, not the localized resource used for
                // notifications. Month names still follow the app locale.
                String pattern = "dd 'de' MMM. 'de' yyyy";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, LayoutUtilities.getLocale());

                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("HH:mm:ss");
                try
                {
                    viewHolder.textViewData.setText(simpleDateFormat.format(dateFormat.parse(item.getString("dataRegisto"))));
                    viewHolder.textViewHora.setText(simpleDateFormat1.format(dateFormat.parse(item.getString("dataRegisto"))));
                }
                catch (ParseException e)
                {
                }


                viewHolder.imageViewCopyObs.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // Gets a handle to the clipboard service.
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("", item.getString("observacoes"));
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(VirtualGymTaskEditorActivity.this, R.string.texto_copiado, Toast.LENGTH_SHORT).show();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                });

                // Deletion asks for confirmation first. Only the "yes" button calls deleteObs, and
                // both buttons close the dialog.
                viewHolder.imageViewDeleteObs.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            final Dialog customDialog = LayoutUtilities.getCustomDialog(getActivity());

                            ArrayList<String> buttonsTitle = new ArrayList<>();
                            ArrayList<Integer> background = new ArrayList<>();
                            ArrayList<String> textColor = new ArrayList<>();
                            ArrayList<View.OnClickListener> onClickListeners = new ArrayList<>();

                            buttonsTitle.add(getActivity().getString(R.string.yes));
                            background.add(R.drawable.dialog_button_white_background);
                            textColor.add("#121212");
                            onClickListeners.add(new View.OnClickListener()
                                                 {
                                                     @Override
                                                     public void onClick(View v)
                                                     {
                                                         try
                                                         {
                                                             // item and position are captured when the row is
                                                             // bound, and the log entry id is read from that
                                                             // item.
                                                             deleteObs(item.getInt("idLogTarefas"), position);
                                                         }
                                                         catch (JSONException e)
                                                         {
                                                             e.printStackTrace();
                                                         }

                                                         customDialog.dismiss();
                                                     }
                                                 }
                            );

                            buttonsTitle.add(getActivity().getString(R.string.no));
                            background.add(R.drawable.dialog_button_red_background);
                            textColor.add("#ffffff");
                            onClickListeners.add(new View.OnClickListener()
                                                 {
                                                     @Override
                                                     public void onClick(View v)
                                                     {
                                                         customDialog.dismiss();
                                                     }
                                                 }
                            );

                            LayoutUtilities.showMessageDialog(LayoutInflater.from(getActivity()), getString(R.string.eliminar_observacao), getString(R.string.eliminar_obs_message), "#b4b4b4", buttonsTitle, background, textColor, onClickListeners);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * These counts must match the arrays that onBindViewHolder reads, so both use the same
         * type switch.
         */
        @Override
        public int getItemCount()
        {
            if (type == 0)
                return observations.length();
            else if (type == 1)
                return notifications.length();
            else
                return 0;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        View vi;
        TextView textViewFunc, textViewData, textViewHora, textViewObs;
        ImageView imageViewCopyObs, imageViewDeleteObs;

        public ViewHolder(View itemView)
        {
            super(itemView);
            vi = vi;
            textViewFunc = (TextView) itemView.findViewById(R.id.textViewFunc);
            textViewObs = (TextView) itemView.findViewById(R.id.textViewObs);
            textViewData = (TextView) itemView.findViewById(R.id.textViewData);
            textViewHora = (TextView) itemView.findViewById(R.id.textViewHora);
            imageViewCopyObs = (ImageView) itemView.findViewById(R.id.imageViewCopyObs);
            imageViewDeleteObs = (ImageView) itemView.findViewById(R.id.imageViewDeleteObs);
        }
    }

    /**
     * Describes a task type and what the current user may do with it. The int and Integer flags
     * are set by the server values passed to the constructor.
     */
    public static class TipoTarefa
    {
        int idTipoTarefa;
        String descricao;
        int showDateTime;
        int podeCriar;
        int podeEditar;
        int podeEditarResponsavel;
        int podeCancelar;
        ArrayList<Integer> duracoes;
        String cor;

        /**
         * The default of 0 is replaced by the constructor, which assigns every field, including
         * any null passed for these Integer fields.
         */
        public Integer podeAlternar = 0;

        public Integer isWorkflowTask = 0;

        public Integer hasSubTasks = 0;

        public Integer isRepeatable = 0;

        public ArrayList<String> allowedSchedules = new ArrayList<>();

        public Integer hasTaskSpaceConfig = 0;

        public TipoTarefa(int idTipoTarefa, String descricao, int showDateTime, int podeCriar, int podeEditar, int podeEditarResponsavel, int podeCancelar, ArrayList<Integer> duracoes, String cor, ArrayList<String> allowedSchedules, Integer hasTaskSpaceConfig, Integer podeAlternar, Integer isWorkflowTask, Integer hasSubTasks, Integer isRepeatable)
        {
            this.idTipoTarefa = idTipoTarefa;
            this.descricao = descricao;
            this.showDateTime = showDateTime;
            this.podeCriar = podeCriar;
            this.podeEditar = podeEditar;
            this.podeEditarResponsavel = podeEditarResponsavel;
            this.podeCancelar = podeCancelar;
            this.duracoes = duracoes;
            this.cor = cor;
            this.allowedSchedules = allowedSchedules;
            this.hasTaskSpaceConfig = hasTaskSpaceConfig;
            this.podeAlternar = podeAlternar;
            this.isWorkflowTask = isWorkflowTask;
            this.hasSubTasks = hasSubTasks;
            this.isRepeatable = isRepeatable;

        }


    }

    /**
     * Set when the user changes the task, such as choosing a principal member, so later code can
     * tell whether there are unsaved edits.
     */
    boolean changed = false;
}
