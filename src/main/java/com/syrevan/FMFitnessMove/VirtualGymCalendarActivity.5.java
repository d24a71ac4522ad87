package com.syrevan.FMFitnessMove;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.Filtro;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ManagerUtilities;
import com.syrevan.FMFitnessMove.library.NotificationsUtilites;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.squareup.picasso.Picasso;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing the calendar week view. It reacts to event taps and long presses and acts as an
 * observer for ManagerUtilities callbacks. The three static filter lists must be filled before any
 * dialog opens, because showDialog loops over them directly.
 */
public class VirtualGymCalendarActivity extends Fragment implements WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, ManagerUtilities.Observer {
    Long idToOpen;
    String idTarefaToOpen, data_tarefaToOpen;
    private Dialog dialog;
    TextView textViewClose;
    LayoutInflater inflater;

    private ProgressBuilder progressDialog;

    private SharedPreferences prefs;

    public static List<Filtro> filtrosTarefasKeys, filtrosDispKeys, filtrosFuncKeys;

    /**
     * Builds and shows the detail dialog for one calendar event. The "type" entry in taskDetails
     * chooses the layout. "T", "TT" and "TP" are tasks, "AG" is availability, "B" is a block and
     * "S" shows only a title. Any other type hides both detail sections. taskDetails must contain
     * "type", and each task type reads many more keys with get(), so a missing key ends with a
     * NullPointerException.
     */
    private void showDialog(final Activity context, final Calendar startTime, final Calendar endTime, final String title, final HashMap<String, String> taskDetails, final WeekViewEvent event) {
        // The fragment can be detached by the time a tap arrives. Without an activity, getString
        // and the Picasso and intent calls below would fail, so the method returns before touching
        // any view.
        if (getActivity() == null)
            return;

        // Records which item the dialog is about before building it. Availability events keep
        // their WeekView id, while tasks keep their task id and date. Other types leave the
        // earlier values untouched.
        if (!taskDetails.get("type").equals("T") && !taskDetails.get("type").equals("TT") && !taskDetails.get("type").equals("TP")) {
            if (taskDetails.get("type").equals("AG")) {
                idToOpen = event.getId();
            }
        } else {
            idTarefaToOpen = taskDetails.get("idTarefa");
            data_tarefaToOpen = taskDetails.get("data_tarefa");
        }

        // One Dialog is reused across taps. setContentView runs on every call, so the views looked
        // up below always belong to a fresh layout and no listener from an earlier event carries
        // over.
        if (dialog == null)
            dialog = new Dialog(context, R.style.full_screen_dialog_2);

        dialog.setCancelable(true);
        dialog.setContentView(R.layout.info_dialog_new);

        TextView textViewClose = (TextView) dialog.findViewById(R.id.textViewClose);
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        LinearLayout layoutFunc = (LinearLayout) dialog.findViewById(R.id.linearLayoutFunc);
        TextView textViewData = (TextView) dialog.findViewById(R.id.textViewData);
        TextView textViewHora = (TextView) dialog.findViewById(R.id.textViewHora);
        TextView textViewHoraFim = (TextView) dialog.findViewById(R.id.textViewHoraFim);
        TextView textViewTitulo = (TextView) dialog.findViewById(R.id.textViewTitulo);

        final TextView textViewFunc = (TextView) dialog.findViewById(R.id.textViewFunc);
        final ImageView imageViewFunc = (ImageView) dialog.findViewById(R.id.imageViewFunc);
        LinearLayout linearLayoutTaskDetails = (LinearLayout) dialog.findViewById(R.id.linearLayoutTaskDetails);

        LinearLayout linearLayoutAGDetails = (LinearLayout) dialog.findViewById(R.id.linearLayoutAGDetails);
        TextView textViewDialog = (TextView) dialog.findViewById(R.id.textViewDialog);

        final ImageView buttonEditar = (ImageView) dialog.findViewById(R.id.buttonEditar);
        final TextView textViewEditar = (TextView) dialog.findViewById(R.id.textViewEditar);
        final ImageView imageViewSendNotification = (ImageView) dialog.findViewById(R.id.imageViewSendNotification);
        final TextView buttonFinalizar = (TextView) dialog.findViewById(R.id.buttonFinalizar);
        final ImageView buttonCancelar = (ImageView) dialog.findViewById(R.id.buttonCancelar);
        final TextView textViewReOpen = (TextView) dialog.findViewById(R.id.textViewReOpen);
        final ImageView imageViewArchive = (ImageView) dialog.findViewById(R.id.imageViewArchive);

        final TextView buttonEditarAG = (TextView) dialog.findViewById(R.id.buttonEditarAG);
        final ImageView buttonDeleteAG = (ImageView) dialog.findViewById(R.id.buttonDeleteAG);
        final TextView buttonCheckInquiry = (TextView) dialog.findViewById(R.id.buttonCheckInquiry);
        Button buttonViewSugestions = (Button) dialog.findViewById(R.id.buttonViewSugestions);

        ImageView imageViewSocio = (ImageView) dialog.findViewById(R.id.imageViewSocio);
        TextView textViewNumSocio = (TextView) dialog.findViewById(R.id.textViewNumSocio);

        LinearLayout linearLayoutClient = (LinearLayout) dialog.findViewById(R.id.linearLayoutClient);

        ImageView imageViewSeparatorSocio = (ImageView) dialog.findViewById(R.id.imageViewSeparatorSocio);
        TextView textViewNomeSocio = (TextView) dialog.findViewById(R.id.textViewNomeSocio);
        LinearLayout linearLayoutConfirmation = (LinearLayout) dialog.findViewById(R.id.linearLayoutConfirmation);
        TextView textViewConfirmation = (TextView) dialog.findViewById(R.id.textViewConfirmation);

        //button ok
        buttonFinalizar.setText(R.string.finalizar);
        LayoutUtilities.setLeftDrawable(getActivity(), buttonFinalizar, R.drawable.guardar_18, LayoutUtilities.dp2px(getActivity(), 12));

        //button ver consulta
        buttonCheckInquiry.setText(R.string.VirtualGymCalendarActivity_33);
        LayoutUtilities.setLeftDrawable(getActivity(), buttonCheckInquiry, R.drawable.eye_18, LayoutUtilities.dp2px(getActivity(), 12));

        //editar
        textViewEditar.setText(R.string.edit_label);
        LayoutUtilities.setLeftDrawable(getActivity(), textViewEditar, R.drawable.edit_file_2_black, LayoutUtilities.dp2px(getActivity(), 18));

        //reabrir
        textViewReOpen.setText(R.string.reopen);
        LayoutUtilities.setLeftDrawable(getActivity(), textViewReOpen, R.drawable.reverse_18, LayoutUtilities.dp2px(getActivity(), 14));

        buttonEditarAG.setText(R.string.edit_label);
        LayoutUtilities.setLeftDrawable(getActivity(), buttonEditarAG, R.drawable.edit_file_2_black, LayoutUtilities.dp2px(getActivity(), 18));

        linearLayoutClient.setVisibility(View.GONE);
        linearLayoutConfirmation.setVisibility(View.GONE);

        // The of_label text is wrapped in single quotes so SimpleDateFormat treats it as literal
        // text rather than as pattern letters.
        SimpleDateFormat sdf = new SimpleDateFormat("dd '" + getString(R.string.of_label) + "' MMMM '" + getString(R.string.of_label) + "' yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");

        final SimpleDateFormat isodf = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat sdf3 = new SimpleDateFormat("dd MMM yyyy");

        Date tarefaDate = startTime.getTime();
        Date date = new Date();
        // A fixed 24-hour offset is used, so on a daylight-saving change day "tomorrow" or
        // "yesterday" can land on the neighbouring calendar date near midnight. The values are
        // compared only as yyyy-MM-dd strings, so the time of day is ignored.
        Date tomorrow = new Date(date.getTime() + (1000 * 60 * 60 * 24));
        Date yesterday = new Date(date.getTime() - (1000 * 60 * 60 * 24));

        // Today, tomorrow and yesterday get relative labels. Any other day falls back to a format
        // such as "05 Mar 2024".
        if (isodf.format(date).equals(isodf.format(tarefaDate))) {
            textViewData.setText(R.string.tasks_adapter_10);
        } else if (isodf.format(tomorrow).equals(isodf.format(tarefaDate))) {
            textViewData.setText(R.string.tasks_adapter_11);
        } else if (isodf.format(yesterday).equals(isodf.format(tarefaDate))) {
            textViewData.setText(R.string.yesterday);
        } else {
            textViewData.setText(sdf3.format(tarefaDate));
        }

        textViewHora.setText(sdf2.format(startTime.getTime()));
        textViewHoraFim.setText(sdf2.format(endTime.getTime()));
        textViewTitulo.setText(taskDetails.get("titulo"));
        // The title row is shown only when the key exists and its value is non-empty. The setText
        // just above runs even when the value is absent.
        textViewTitulo.setVisibility(taskDetails.containsKey("titulo") && !taskDetails.get("titulo").equals("") ? View.VISIBLE : View.GONE);

        ImageView imageViewStatusColor = (ImageView) dialog.findViewById(R.id.imageViewStatusColor);

        imageViewStatusColor.setVisibility(View.GONE);

        if (taskDetails.get("type").equals("T") || taskDetails.get("type").equals("TT") || taskDetails.get("type").equals("TP")) {
            ImageView imageViewClientOptions = (ImageView) dialog.findViewById(R.id.imageViewClientOptions);
            // Client options and history are hidden for "TP" and "TT" tasks and shown only for
            // plain "T" tasks.
            imageViewClientOptions.setVisibility(taskDetails.get("type").equals("TP") || taskDetails.get("type").equals("TT") ? View.GONE : View.VISIBLE);
            imageViewClientOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ManagerUtilities mu = new ManagerUtilities(getContext(), inflater, VirtualGymCalendarActivity.this);

                    // The name is rebuilt from its first and last words, so "Ana Maria Silva"
                    // becomes "Ana Silva". A one-word name is kept as is. An empty word, for
                    // example from a double space, throws inside substring; the catch then keeps
                    // the full name.
                    String cleanClientName = taskDetails.get("nome");
                    try {
                        String[] cleanClientNameSplit = taskDetails.get("nome").split(" ");
                        if (cleanClientNameSplit.length > 1) {
                            cleanClientName = "" + cleanClientNameSplit[0].substring(0, 1) + cleanClientNameSplit[0].substring(1) + " " + cleanClientNameSplit[cleanClientNameSplit.length - 1].substring(0, 1) + cleanClientNameSplit[cleanClientNameSplit.length - 1].substring(1);
                        }
                    } catch (Exception e) {
                    }

                    // Values longer than one character become capitalised words, so "ACTIVO"
                    // becomes "Activo". Shorter values pass through unchanged.
                    String descStatusClientes = taskDetails.get("descStatusCliente").length() > 1 ? taskDetails.get("descStatusCliente").substring(0, 1).toUpperCase() + taskDetails.get("descStatusCliente").substring(1).toLowerCase() : taskDetails.get("descStatusCliente");

                    // Parse failures on the numeric fields are swallowed, so the client menu
                    // simply does not open.
                    try {
                        mu.showClientMenu(Integer.parseInt(taskDetails.get("numSocio")), cleanClientName, taskDetails.get("tipoSocio"), Integer.parseInt(taskDetails.get("idStatusClientes")), descStatusClientes, taskDetails.get("corStatusCliente"));
                    } catch (Exception e) {
                    }
                }
            });

            // The archive action is offered only while the global task status is "1".
            imageViewArchive.setVisibility(!taskDetails.get("fk_idStatusGlobalTarefas").equals("1") ? View.GONE : View.VISIBLE);

            // Counts the channels this client can be reached on: the app (hasApp "1"), e-mail and
            // mobile number. The send-notification icon appears only if at least one exists. The
            // empty-string checks assume both keys are present.
            int numOfOptions = 0;
            numOfOptions += taskDetails.get("hasApp").equals("1") ? 1 : 0;
            if (!taskDetails.get("email").equals(""))
                numOfOptions++;
            if (!taskDetails.get("numeroTelemovel").equals(""))
                numOfOptions++;

            if (numOfOptions == 0) {
                imageViewSendNotification.setVisibility(View.GONE);
            } else {
                imageViewSendNotification.setVisibility(View.VISIBLE);
            }
            imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationsUtilites.chooseNotificationToSend(VirtualGymCalendarActivity.this.getActivity(), taskDetails.get("email"), taskDetails.get("numeroTelemovel"), taskDetails.get("hasApp"), Integer.parseInt(taskDetails.get("numSocio")), true, R.style.full_screen_dialog_4);
                }
            });

            imageViewStatusColor.setVisibility(View.VISIBLE);
            TextView textViewStatus = (TextView) dialog.findViewById(R.id.textViewStatus);
            String cor = "";
            // Global status "1" shows the task's own status and colour. Any other global status
            // shows the global status text and colour instead. substring(0, 1) throws on an empty
            // status text.
            if (taskDetails.get("fk_idStatusGlobalTarefas").equals("1")) {
                textViewStatus.setText(String.format("%s%s", taskDetails.get("statusTarefa").substring(0, 1).toUpperCase(), taskDetails.get("statusTarefa").substring(1).toLowerCase()));
                cor = taskDetails.get("corStatusTarefa");
            } else {
                textViewStatus.setText(String.format("%s%s", taskDetails.get("descStatusGlobalTarefas").substring(0, 1).toUpperCase(), taskDetails.get("descStatusGlobalTarefas").substring(1).toLowerCase()));
                cor = taskDetails.get("corStatusGlobalTarefas");
            }

            try {
                if (cor != null) {
                    String rgb = cor;
                    // Colours arrive as CSS-like text. "rgb(12, 200, 7)" becomes the parts "12", "
                    // 200" and " 7". Integer.parseInt does not trim spaces, so in that form the
                    // second part fails and the outer catch leaves the swatch uncoloured. Only
                    // "rgb(12,200,7)" without spaces is parsed.
                    String[] rgb2Split = rgb.replace("rgb(", "").replace(")", "").split(",");
                    int r = Integer.parseInt(rgb2Split[0]);
                    int g = Integer.parseInt(rgb2Split[1]);
                    int b = Integer.parseInt(rgb2Split[2]);

                    Drawable bg = imageViewStatusColor.getBackground();
                    try {
                        // The swatch background may be a ShapeDrawable, a GradientDrawable or a
                        // ColorDrawable depending on the layout. Each type sets its colour through
                        // a different call, and any other type is left as it is.
                        if (bg instanceof ShapeDrawable) {
                            // cast to 'ShapeDrawable'
                            ((ShapeDrawable) bg).getPaint().setColor(Color.rgb(r, g, b));
                        } else if (bg instanceof GradientDrawable) {
                            // cast to 'GradientDrawable'
                            ((GradientDrawable) bg).setColor(Color.rgb(r, g, b));
                        } else if (bg instanceof ColorDrawable) {
                            ((ColorDrawable) bg).setColor(Color.rgb(r, g, b));
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }

            final TextView textViewStatusSocio = (TextView) dialog.findViewById(R.id.textViewStatusSocio);
            String descStatusClientes = taskDetails.get("descStatusCliente");
            // Same capitalisation rule as in the client menu: one-character values are kept as
            // they are.
            if (taskDetails.get("descStatusCliente").length() > 1)
                descStatusClientes = taskDetails.get("descStatusCliente").substring(0, 1).toUpperCase() + taskDetails.get("descStatusCliente").substring(1).toLowerCase();
            textViewStatusSocio.setText(descStatusClientes);

            if (taskDetails.get("corStatusCliente") != null) {
                try {
                    String rgb = taskDetails.get("corStatusCliente");
                    String[] rgb2Split = rgb.replace("rgb(", "").replace(")", "").split(",");
                    int r = Integer.parseInt(rgb2Split[0]);
                    int g = Integer.parseInt(rgb2Split[1]);
                    int b = Integer.parseInt(rgb2Split[2]);
                    textViewStatusSocio.setTextColor(Color.rgb(r, g, b));
                } catch (Exception e) {
                }
            }

            ImageView imageViewClientStatus = (ImageView) dialog.findViewById(R.id.imageViewClientStatus);

            // Client status ids 2 to 5 map to their own icons. Any other id, or a missing key,
            // keeps the active-client icon.
            int resID = R.drawable.cliente_ativo;
            if (taskDetails.containsKey("idStatusClientes")) {
                if (taskDetails.get("idStatusClientes").equals("2")) {
                    resID = R.drawable.cliente_pendente;
                } else if (taskDetails.get("idStatusClientes").equals("3")) {
                    resID = R.drawable.cliente_suspenso;
                } else if (taskDetails.get("idStatusClientes").equals("4")) {
                    resID = R.drawable.cliente_sleeper;
                } else if (taskDetails.get("idStatusClientes").equals("5")) {
                    resID = R.drawable.cliente_inativo;
                }
            }
            imageViewClientStatus.setImageResource(resID);

            ImageView imageViewClientHistory = (ImageView) dialog.findViewById(R.id.imageViewClientHistory);
            imageViewClientHistory.setVisibility(taskDetails.get("type").equals("TP") || taskDetails.get("type").equals("TT") ? View.GONE : View.VISIBLE);
            imageViewClientHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), GenericWebView.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // The history page gets the task id and a fixed list of operation codes joined
                    // with semicolons.
                    String sistemOperationString = "https://gym.example/logView/taskLog.php?fk_idTarefas=" + taskDetails.get("idTarefa") + "&operations=1;2;3;4;5;6;7;8;9";
                    i.putExtra("directUrl", sistemOperationString);
                    Log.d("RESTCLIENT", sistemOperationString);
                    i.putExtra("customBarName", R.string.historico);
                    getActivity().startActivity(i);
                }
            });

            linearLayoutTaskDetails.setVisibility(View.VISIBLE);
            linearLayoutAGDetails.setVisibility(View.GONE);

            textViewDialog.setText(taskDetails.get("tipoTarefa"));
            LayoutUtilities.setLeftDrawable(getActivity(), textViewDialog, R.drawable.tipo_tarefa_branco, LayoutUtilities.dp2px(getActivity(), 16));

            textViewFunc.setText(taskDetails.get("responsavel"));
            final String imageUrl = "https://cdn.example/images/users/employees/" + taskDetails.get("numFuncionarioResponsavel") + ".jpg";
            try {
                // Picasso loads into the view after an asynchronous delay, so the load starts only
                // while the host activity is alive. The whole block is wrapped so an image failure
                // never stops the dialog from being built.
                if (getActivity() != null && getActivity().getApplicationContext() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && getContext() != null) {
                    Picasso.get().load(imageUrl).placeholder(R.drawable.client_manager_padded).into(imageViewFunc);
                    imageViewFunc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LayoutUtilities.zoomPic(getActivity(), imageUrl);
                        }
                    });
                }
            } catch (Exception e) {

            }

            linearLayoutClient.setVisibility(View.VISIBLE);

            // "TT" tasks show only the name in the number row and hide the separate name line.
            if (taskDetails.get("type").equals("TT")) {
                textViewNumSocio.setText(taskDetails.get("nome"));

                imageViewSeparatorSocio.setVisibility(View.GONE);
                textViewNomeSocio.setVisibility(View.GONE);
            } else {
                // Numbers of up to six characters get the member-type prefix, as in "Sócio nº:
                // 1234". Longer values are shown on their own.
                if (taskDetails.get("numSocio").length() <= 6) {
                    textViewNumSocio.setText(taskDetails.get("tipoSocio") + " nº: " + taskDetails.get("numSocio"));
                } else {
                    textViewNumSocio.setText(taskDetails.get("numSocio"));
                }

                String cleanClientName = taskDetails.get("nomeCompleto");
                try {
                    String[] cleanClientNameSplit = taskDetails.get("nomeCompleto").split(" ");
                    if (cleanClientNameSplit.length > 1) {
                        cleanClientName = "" + cleanClientNameSplit[0].substring(0, 1) + cleanClientNameSplit[0].substring(1) + " " + cleanClientNameSplit[cleanClientNameSplit.length - 1].substring(0, 1) + cleanClientNameSplit[cleanClientNameSplit.length - 1].substring(1);
                    }
                } catch (Exception e) {
                }
                textViewNomeSocio.setText(cleanClientName);
            }

            // The confirmation row appears only when the task allows confirmation and a
            // description and colour are present. The colour may be an empty string or the literal
            // text "null".
            if (taskDetails.get("podeConfirmarPresenca").equals("0") || taskDetails.get("descStatusConfirmacao").equals("") || taskDetails.get("corConfirmacao").equals("") || taskDetails.get("corConfirmacao").equals("null")) {
                linearLayoutConfirmation.setVisibility(View.GONE);
            } else {
                linearLayoutConfirmation.setVisibility(View.VISIBLE);
                if (taskDetails.get("descStatusConfirmacao").length() <= 1) {
                    textViewConfirmation.setText(taskDetails.get("descStatusConfirmacao"));
                } else {
                    textViewConfirmation.setText(taskDetails.get("descStatusConfirmacao").substring(0, 1).toUpperCase() + taskDetails.get("descStatusConfirmacao").substring(1).toLowerCase());
                }

                try {
                    String[] rgb2Split = taskDetails.get("corConfirmacao").replace("rgb(", "").replace(")", "").split(",");
                    int r = 0;
                    int g = 0;
                    int b = 0;
                    try {
                        r = Integer.parseInt(rgb2Split[0]);
                        g = Integer.parseInt(rgb2Split[1]);
                        b = Integer.parseInt(rgb2Split[2]);
                    } catch (Exception e) {
                    }
                    Color.rgb(r, g, b);
                } catch (Exception e) {
                }
            }

            buttonCheckInquiry.setVisibility(View.GONE);

            // Looks up the permission filter for this task type. When several filters share the
            // id, the last match wins.
            Filtro filtrosTarefas = null;
            for (Filtro f : filtrosTarefasKeys) {
                // idTipoTarefa must be numeric; otherwise parseInt throws and the dialog is never
                // shown.
                if (f.id == Integer.parseInt(taskDetails.get("idTipoTarefa"))) {
                    filtrosTarefas = f;
                }
            }

            // With no filter for the task type, every task action is hidden. The method then
            // returns before dialog.show(), so the dialog does not appear for this event.
            if (filtrosTarefas == null) {
                buttonCancelar.setVisibility(View.GONE);
                buttonFinalizar.setVisibility(View.GONE);
                buttonEditar.setVisibility(View.GONE);
                textViewEditar.setVisibility(View.GONE);
                return;
            } else {
                buttonEditar.setVisibility(View.VISIBLE);
                // cancelTask 2 lets anyone cancel. cancelTask 1 allows it only when the logged-in
                // employee is the one responsible. Any other value hides the button.
                if (filtrosTarefas.cancelTask == 2 || (filtrosTarefas.cancelTask == 1 && taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", "")))) {
                    buttonCancelar.setVisibility(View.VISIBLE);
                } else {
                    buttonCancelar.setVisibility(View.GONE);
                }

                // Only the responsible employee can finish a task, and only for "T" and "TP". "TT"
                // tasks are never finished from here.
                if (taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", "")) && (taskDetails.get("type").equals("T") || taskDetails.get("type").equals("TP"))) {
                    buttonFinalizar.setVisibility(View.VISIBLE);
                } else {
                    buttonFinalizar.setVisibility(View.GONE);
                }

                // Any status other than 1 removes edit, finish and cancel, overriding the choices
                // made above. Status 2 also offers the inquiry view. Reopen is considered only for
                // statuses other than 1 and 2, using the same 0, 1 or 2 permission levels as
                // cancelling.
                int status = Integer.parseInt(taskDetails.get("fk_idStatusGlobalTarefas"));
                if (status != 1) {
                    textViewEditar.setVisibility(View.GONE);
                    buttonFinalizar.setVisibility(View.GONE);
                    buttonCancelar.setVisibility(View.GONE);
                }

                if (status == 2) {
                    buttonCheckInquiry.setVisibility(View.VISIBLE);
                }

                if (status == 1 || status == 2) {
                    textViewReOpen.setVisibility(View.GONE);
                } else {
                    if (filtrosTarefas.reopenTask == 0) {
                        textViewReOpen.setVisibility(View.GONE);
                    } else if (filtrosTarefas.reopenTask == 1 && taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", ""))) {
                        textViewReOpen.setVisibility(View.VISIBLE);
                    } else if (filtrosTarefas.reopenTask == 2) {
                        textViewReOpen.setVisibility(View.VISIBLE);
                    } else {
                        textViewReOpen.setVisibility(View.GONE);
                    }
                }
            }

            View.OnClickListener onClickListenerEditar = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(VirtualGymCalendarActivity.this.getContext(), VirtualGymTaskEditorActivity.class);
                    i.putExtra("edit", true);
                    if (taskDetails.get("type").equals("TT")) {
                        // The editor for "TT" tasks receives the id minus 30000000, while other
                        // types pass the id unchanged. The same offset must match wherever these
                        // ids are built.
                        i.putExtra("idTarefa", Integer.parseInt(taskDetails.get("idTarefa")) - 30000000);
                    } else {
                        i.putExtra("idTarefa", Integer.parseInt(taskDetails.get("idTarefa")));
                    }
                    i.putExtra("idTipoTarefa", Integer.parseInt(taskDetails.get("idTipoTarefa")));
                    i.putExtra("numSocio", Integer.parseInt(taskDetails.get("numSocio")));
                    i.putExtra("nome", taskDetails.get("nome"));
                    i.putExtra("data_tarefa", taskDetails.get("data_tarefa"));
                    i.putExtra("hora_tarefa", taskDetails.get("hora_tarefa"));
                    i.putExtra("dataFimTarefa", taskDetails.get("dataFinalTarefa"));
                    i.putExtra("fk_idGinasio", Integer.parseInt(taskDetails.get("fk_idGinasio")));
                    i.putExtra("numFuncionarioResponsavel", Integer.parseInt(taskDetails.get("numFuncionarioResponsavel")));
                    i.putExtra("type", taskDetails.get("type"));
                    i.putExtra("idOpcoesTarefaRepetitiva", taskDetails.containsKey("idOpcoesTarefaRepetitiva") ? taskDetails.get("idOpcoesTarefaRepetitiva") : null);
                    // Request code 500 marks a return from the editor. The progress dialog has no
                    // timeout and stays up until something dismisses it.
                    startActivityForResult(i, 500);

                    progressDialog.showProgressDialogNoTimeOut();
                }
            };

            buttonEditar.setOnClickListener(onClickListenerEditar);
            textViewEditar.setOnClickListener(onClickListenerEditar);

            // Editing is shown once. Without the finish button on an open task the labelled text
            // button takes the place. Otherwise the compact icon is used. This must run after the
            // visibility rules above have settled.
            if (buttonEditar.getVisibility() == View.VISIBLE) {
                if (buttonFinalizar.getVisibility() != View.VISIBLE && taskDetails.get("fk_idStatusGlobalTarefas").equals("1")) {
                    buttonEditar.setVisibility(View.GONE);
                    textViewEditar.setVisibility(View.VISIBLE);
                } else {
                    buttonEditar.setVisibility(View.VISIBLE);
                    textViewEditar.setVisibility(View.GONE);
                }
            }

            buttonFinalizar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity().getApplicationContext(), VirtualGymWebCloseTask.class);
                    i.putExtra("idTarefa", taskDetails.get("idTarefa"));
                    if (taskDetails.get("type").equals("TP")) {
                        i.putExtra("repeticao", taskDetails.get("idOpcoesTarefaRepetitiva"));
                        i.putExtra("dataTarefaRepeticao", taskDetails.get("data_tarefa"));
                    }
                    // Request code 600 marks a return from closing a task. Repeating tasks ("TP")
                    // also send the repeat id and the occurrence date.
                    startActivityForResult(i, 600);
                }

            });

            buttonCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.VirtualGymCalendarActivity_27);
                    builder.setMessage(R.string.tasks_adapter_6);
                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    try {
                                        cancelTask(taskDetails);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    String data_tarefa = taskDetails.get("data_tarefa");
                                    // The month key joins the first two dash-separated parts as
                                    // integers with no separator. "2024-03-15" gives "20243".
                                    // Whatever reads "reloadMounth" must expect this form.
                                    String month = "" + Integer.parseInt(data_tarefa.split("-")[0]) + Integer.parseInt(data_tarefa.split("-")[1]);

                                    // commit() writes synchronously, so the key is stored before
                                    // the dialog closes.
                                    prefs.edit().putString("reloadMounth", month).commit();

                                    dismissDialog();
                                }
                            });

                    builder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                }
                            });

                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            buttonCheckInquiry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(VirtualGymCalendarActivity.this.getContext(), GenericWebView.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("idTarefas", taskDetails.get("idTarefa"));
                    startActivity(i);
                }
            });

            textViewReOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.CustomListViewTasksAdapter_1);
                    builder.setMessage(R.string.CustomListViewTasksAdapter_2);
                    builder.setCancelable(true);

                    builder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        reopenTask(taskDetails);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                    builder.setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            imageViewArchive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int title = -1, message = -1;
                    // The same button archives or restores depending on the current "archived"
                    // flag. Only "1" counts as archived.
                    if (taskDetails.get("archived").equals("1")) {
                        title = R.string.de_archive_task;
                        message = R.string.de_archive_task_confirm;
                    } else {
                        title = R.string.archive_task;
                        message = R.string.archive_task_confirm;
                    }
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    try {
                                        toggleArchive(taskDetails);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    dismissDialog();
                                }
                            });

                    builder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                }
                            });

                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            LinearLayout linearLayoutTaskDetails2 = (LinearLayout) dialog.findViewById(R.id.linearLayoutTaskDetails2);

            ImageView imageViewMultipleOptions = (ImageView) dialog.findViewById(R.id.imageViewMultipleOptions);
            imageViewMultipleOptions.setVisibility(View.GONE);

            // Collects the visible icons in the second action row. This must run after every
            // visibility rule above, or hidden actions would be counted.
            ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
            int count = linearLayoutTaskDetails2.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = linearLayoutTaskDetails2.getChildAt(i);
                if (child instanceof ImageView && child.getVisibility() == View.VISIBLE) {
                    imageViews.add((ImageView) child);
                }
            }

            // With more than five visible icons, the fifth and later ones are hidden and moved
            // into an overflow menu. Six icons leave four in the row plus the overflow button.
            if (imageViews.size() > 5) {
                //UTILIZAR OUTRAS OPÇÕES
                imageViewMultipleOptions.setVisibility(View.VISIBLE);
                final Dialog dialogMenu = LayoutUtilities.getCustomDialog(getActivity());

                final ArrayList<String> buttonsString = new ArrayList<String>();
                final ArrayList<Integer> buttonsBackGround = new ArrayList<Integer>();
                final ArrayList<String> buttonsTextColor = new ArrayList<String>();
                final ArrayList<View.OnClickListener> buttonsListner = new ArrayList<View.OnClickListener>();

                for (int i = 4; i < imageViews.size(); i++) {
                    final ImageView imageView = imageViews.get(i);
                    imageView.setVisibility(View.GONE);
                    final int imageViewId = imageView.getId();

                    String name = null;
                    // Only the icons listed here get a menu entry. Any other icon past the fourth
                    // is hidden with no replacement.
                    if (imageViewId == R.id.buttonEditar) {
                        name = getString(R.string.VirtualGymCalendarActivity_13);
                    }
                    if (imageViewId == R.id.imageViewSendNotification) {
                        name = getString(R.string.settings_options_1_title);
                    }
                    if (imageViewId == R.id.imageViewClientOptions) {
                        name = getString(R.string.details_label);
                    }
                    if (imageViewId == R.id.buttonCancelar) {
                        name = getString(R.string.tasks_adapter_5);
                    }
                    if (imageViewId == R.id.imageViewClientHistory) {
                        name = getString(R.string.historico);
                    }
                    if (imageViewId == R.id.imageViewArchive) {
                        if (taskDetails.get("archived").equals("1")) {
                            name = getString(R.string.de_arquivar_tarefa);
                        } else {
                            name = getString(R.string.arquivar_tarefa);
                        }
                    }

                    if (name != null) {
                        buttonsString.add(name);
                        buttonsBackGround.add(R.drawable.dialog_button_white_background);
                        buttonsTextColor.add("#121212");
                        buttonsListner.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A menu entry reuses the hidden icon's own click handler, so the
                                // behaviour stays the same in both places. Only archive closes the
                                // menu itself.
                                imageView.performClick();

                                if (imageViewId == R.id.imageViewArchive) {
                                    dialogMenu.dismiss();
                                }
                            }
                        });
                    }
                }

                imageViewMultipleOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LayoutUtilities.showMessageDialog(LayoutInflater.from(getActivity()), getString(R.string.outras_operacoes), "", "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner, null, true);
                    }
                });
            }
        } else {
            if (taskDetails.get("type").equals("AG")) {
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.VISIBLE);

                textViewDialog.setText(taskDetails.get("tipoHorario"));

                // DISPONIBILIDADE
                textViewFunc.setText(taskDetails.get("nickname"));
                Filtro filtro = null;
                for (Filtro f : filtrosDispKeys) {
                    if (f.id == Integer.parseInt(taskDetails.get("idtipoHorario"))) {
                        filtro = f;
                    }
                }

                // Availability can be edited only if its start is no earlier than midnight,
                // editTime days ago. With editTime 3 and today the 10th, anything starting before
                // the 7th at 00:00 loses the edit button.
                if (filtro.edit) {
                    SimpleDateFormat sdfFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat sdfSimple = new SimpleDateFormat("yyyy-MM-dd");

                    Calendar calEdit = Calendar.getInstance();
                    calEdit.add(Calendar.DAY_OF_MONTH, (filtro.editTime * -1));
                    Date dayLimit = calEdit.getTime();
                    String dateLimit = sdfSimple.format(dayLimit) + " " + "00:00:00";

                    Date d = startTime.getTime();
                    // LIMIT
                    Date dateLimitEdit = null;
                    try {
                        dateLimitEdit = sdfFull.parse(dateLimit);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (d.before(dateLimitEdit)) {
                        buttonEditarAG.setVisibility(View.GONE);
                    } else {
                        buttonEditarAG.setVisibility(View.VISIBLE);
                    }
                } else {
                    buttonEditarAG.setVisibility(View.GONE);
                }

                // The same day-limit rule applies to removal, using removeTime.
                if (filtro.remove) {
                    SimpleDateFormat sdfFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat sdfSimple = new SimpleDateFormat("yyyy-MM-dd");

                    Calendar calEdit = Calendar.getInstance();
                    calEdit.add(Calendar.DAY_OF_MONTH, (filtro.removeTime * -1));
                    Date dayLimit = calEdit.getTime();
                    String dateLimit = sdfSimple.format(dayLimit) + " " + "00:00:00";

                    Date d = startTime.getTime();
                    // LIMIT
                    Date dateLimitEdit = null;
                    try {
                        dateLimitEdit = sdfFull.parse(dateLimit);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (d.before(dateLimitEdit)) {
                        buttonDeleteAG.setVisibility(View.GONE);
                    } else {
                        buttonDeleteAG.setVisibility(View.VISIBLE);
                    }
                } else {
                    buttonDeleteAG.setVisibility(View.GONE);
                }

                if (taskDetails.containsKey("addSugestionBubble")) {
                    buttonViewSugestions.setVisibility(View.VISIBLE);
                    buttonViewSugestions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), VirtualGymPTListOfReservationsActivity.class);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String dataInicio = sdf.format(startTime.getTime());
                            String nomeGinasio = prefs.getString("ginasioActual", "");
                            String idGinasio = prefs.getString(nomeGinasio, "");

                            // The duration is whole minutes between start and end, truncated. A
                            // 90.5-minute slot is sent as 90.
                            long different = endTime.getTime().getTime() - startTime.getTime().getTime();
                            long minutes = different / (1000 * 60);

                            intent.putExtra("dataInicio", dataInicio);
                            intent.putExtra("duracao", (int) minutes);
                            intent.putExtra("idGinasio", idGinasio);
                            intent.putExtra("tiposHorario", taskDetails.get("idtipoHorario"));
                            intent.putExtra("numFuncionarioToOverride", taskDetails.get("numFuncionarioResponsavel"));
                            intent.putExtra("fromCalendar", 1);

                            startActivityForResult(intent, ConstantsNew.PRE_RESERVES_REQUEST_CODE);
                        }
                    });
                } else {
                    buttonViewSugestions.setVisibility(View.GONE);
                }
            } else if (taskDetails.get("type").equals("B")) {
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.VISIBLE);

                textViewDialog.setText(taskDetails.get("tipoHorario"));

                // Blocks hide the employee row and always allow editing and deleting, without any
                // day limit.
                layoutFunc.setVisibility(View.GONE);

                buttonDeleteAG.setVisibility(View.VISIBLE);
                buttonEditarAG.setVisibility(View.VISIBLE);
            } else if (taskDetails.get("type").equals("S")) {
                textViewDialog.setText(taskDetails.get("title"));
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.GONE);
            } else {
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.GONE);
            }
        }

        buttonEditarAG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Availability types that can be added, excluding id 3, are passed to the editor
                // together with their addTime in days.
                JSONArray disponibilidade = new JSONArray();
                for (Filtro f : filtrosDispKeys) {
                    if (f.id != 3 && f.add) {
                        JSONObject a = new JSONObject();
                        try {
                            a.put("id", f.id);
                            a.put("desc", f.desc);
                            a.put("days", f.addTime);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        disponibilidade.put(a);
                    }
                }

                if (taskDetails.get("type").equals("AG")) {
                    JSONArray disponibilidadeFunc = new JSONArray();
                    for (Filtro f : filtrosFuncKeys) {
                        JSONObject a = new JSONObject();
                        try {
                            a.put("id", f.id);
                            a.put("desc", f.desc);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        disponibilidadeFunc.put(a);
                    }

                    Filtro filtro = null;
                    for (Filtro f : filtrosDispKeys) {
                        if (f.id == Integer.parseInt(taskDetails.get("idtipoHorario"))) {
                            filtro = f;
                        }
                    }

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Intent i = new Intent(getContext(), VirtualGymCreateEventActivity.class);
                    i.putExtra("dateInitial", dateFormat.format(event.getStartTime().getTime()));
                    i.putExtra("dateFinal", dateFormat.format(event.getEndTime().getTime()));
                    i.putExtra("fk_idTipoHorario", event.getTaskDetails().get("idtipoHorario"));
                    i.putExtra("TipoHorario", event.getTaskDetails().get("tipoHorario"));
                    // The editor gets the WeekView id minus 10000000 for availability and minus
                    // 20000000 for blocks. These offsets must match how the event ids were
                    // assigned.
                    i.putExtra("id", String.valueOf(event.getId() - 10000000L));
                    i.putExtra("numFuncionario", event.getTaskDetails().get("numFuncionarioResponsavel"));
                    i.putExtra("titulo", event.getTaskDetails().get("titulo"));
                    i.putExtra("observacoes", event.getTaskDetails().get("observacoes"));
                    i.putExtra("fk_idGinasio", event.getTaskDetails().get("fk_idGinasio"));
                    i.putExtra("arrayDisp", disponibilidade.toString());
                    i.putExtra("maxDays", filtro.editTime);
                    for (Filtro f : filtrosDispKeys) {
                        if (f.id == Integer.parseInt(event.getTaskDetails().get("idtipoHorario"))) {
                            // The employee list is sent only when the type's editInt is 2.
                            if (f.editInt == 2) {
                                i.putExtra("arrayFunc", disponibilidadeFunc.toString());
                            }
                        }
                    }
                    i.putExtra("edit", true);
                    // Request code 300 is shared by availability and block edits.
                    startActivityForResult(i, 300);
                } else if (taskDetails.get("type").equals("B")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Intent i = new Intent(getContext(), VirtualGymCreateEventActivity.class);
                    i.putExtra("dateInitial", dateFormat.format(event.getStartTime().getTime()));
                    i.putExtra("dateFinal", dateFormat.format(event.getEndTime().getTime()));
                    i.putExtra("fk_idTipoHorario", event.getTaskDetails().get("idtipoHorario"));
                    i.putExtra("TipoHorario", event.getTaskDetails().get("tipoHorario"));
                    i.putExtra("id", String.valueOf(event.getId() - 20000000L));
                    i.putExtra("titulo", event.getTaskDetails().get("titulo"));
                    i.putExtra("observacoes", event.getTaskDetails().get("observacoes"));
                    i.putExtra("employees", event.getTaskDetails().get("employees"));
                    i.putExtra("taskTypes", event.getTaskDetails().get("taskTypes"));
                    i.putExtra("scheduleTypes", event.getTaskDetails().get("scheduleTypes"));
                    i.putExtra("fk_idGinasio", event.getTaskDetails().get("fk_idGinasio"));
                    i.putExtra("arrayDisp", disponibilidade.toString());
                    i.putExtra("edit", true);
                    i.putExtra("block", true);
                    startActivityForResult(i, 300);
                }
            }
        });

        buttonDeleteAG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (taskDetails.get("type").equals("AG")) {
                    deleteEvent(event);
                } else if (taskDetails.get("type").equals("B")) {
                    try {
                        deleteBlock(event);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // This is reached only when no earlier return happened. A task whose type has no filter
        // returns before it and is never shown.
        dialog.show();
    }
}
