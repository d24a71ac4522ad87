/*
 * Shows one day's group classes for the employee's current gym, with previous/next day navigation,
 * a filter dialog and links to detail, edit, clone and chart screens. onCreateView binds the views
 * once, onResume calls getAllClasses while no adapter exists, and getAllClasses requests the day,
 * files the parsed ClassesItem lists by day in aulasDaSemana, extends the filter lists, queues
 * image loads, compares the device clock with the server time and then builds the adapter. Day
 * navigation either fetches or reuses that cache. The gym choice is shared through the
 * "ginasioActual" preference, and setFilter reads spinnerArray, so onCreateOptionsMenu must run
 * before the first successful response for the gym filter to have entries.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.lazyImages.ImageLoaderImageGroupClass;
import com.syrevan.FMFitnessMove.library.CustomListViewClassesAdapter;
import com.syrevan.FMFitnessMove.library.DinamicFilterDialog;
import com.syrevan.FMFitnessMove.library.Filtro;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.TipoFiltros;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymListClassesActivity extends Fragment {

    /**
     * Key format for aulasDaSemana and loadedPosition and the value sent as selectedDate:
     * four-digit year, month and day joined by hyphens. Every cache lookup must use this same
     * format, or cached days are never found.
     */
    SimpleDateFormat mainDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat DATE_FORMAT_MES = new SimpleDateFormat("EEEE','");
    SimpleDateFormat DATE_FORMAT_ANO = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
    SimpleDateFormat DATE_FORMAT_DISPLAY =  new SimpleDateFormat("EEEE',' dd 'de' MMMM 'de' yyyy");
    SimpleDateFormat DATE_FORMAT_DISPLAY1 = new SimpleDateFormat("EEEE");
    SimpleDateFormat DATE_FORMAT_DISPLAY2 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
    /**
     * Day keys that already have an entry in aulasDaSemana. Together with that map it decides
     * whether moving to a day needs a fetch with the progress dialog.
     */
    ArrayList<String> loadedPosition = new ArrayList<>();
    /**
     * Stays null until the first getAllClasses call sets it to the current device date.
     */
    Date choosenDate;
    /**
     * Kept so that onCreateView can return the same view once an adapter exists, which preserves
     * the list and its listeners.
     */
    View rootView = null;
    public CustomListViewClassesAdapter adapter;
    private LinearLayout BarraPrincipal;
    private ListView listViewHistory;
    private RelativeLayout relativeLayoutNoData;
    private TextView textViewData;
    private ImageView nextButton, previousButton, imageViewFilterList;
    /**
     * Maps a day key to that day's classes. It is created lazily in getAllClasses, and insertion
     * order is kept because it is a LinkedHashMap.
     */
    private LinkedHashMap<String, ArrayList<ClassesItem>> aulasDaSemana;
    /**
     * arrayImagens holds the distinct image names of the latest response. spinnerArray holds the
     * gym names split from the "listOfGyms" preference.
     */
    private ArrayList<String> arrayImagens, spinnerArray = new ArrayList<>();
    public ImageLoaderImageGroupClass imageLoaderGroupClasses;
    /**
     * Static, so the value from the most recent response that carried "modoPreReserva" is seen by
     * every instance.
     */
    public static int modoPreReserva;
    /**
     * Static flag set from each successful response. It controls whether the calendar_add menu
     * item is shown after invalidateOptionsMenu.
     */
    public static Boolean canUpdateGroupClassesMap = false;
    SharedPreferences prefs;
    private ProgressBuilder progressDialog;
    /**
     * Both are read once in onCreateView. role takes "cod_cargo" when it is non-empty and falls
     * back to "cargo" otherwise.
     */
    private String numFunc, role;
    /**
     * Holds the activity names already seen in any response, so that each name adds one
     * class filter. It is created on the first request and kept afterwards.
     */
    private ArrayList<String> nomesAtividadesList;

    /**
     * Index into spinnerArray picked in the gym dialog.
     */
    private int currentGymIndex = 0;
    /**
     * Gym name captured on the first request. confirm compares the selected gym with it to decide
     * whether the filter icon shows a selection.
     */
    String defaultGym = null;

    /**
     * Maps a filter key ("ginasios", "formato", "classes") to id-to-selected flags. It is built
     * once in setFilter and handed to DinamicFilterDialog.
     */
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    /**
     * Maps the same keys to the Filtro lists whose active flags confirm reads after the dialog
     * closes.
     */
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    private ArrayList<TipoFiltros> allFilters;

    /**
     * Callback from DinamicFilterDialog. Going back does nothing; confirming applies the
     * selection, or switches gym and refetches.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
        @Override
        public void goBack() {

        }

        @Override
        public void confirm() {

            // 0 means no format is chosen. If several format entries were active, the last one in
            // list order would win.
            Integer formatoId = 0;
            if (formatoType.active) {
                for (Filtro f : dynamicFilterKeys.get("formato")) {
                    if (f.active) {
                        formatoId = f.id;
                    }
                }

            }

            // Collects the ids of every active class entry, so any number of classes can be
            // filtered at once.
            ArrayList<Integer> classesId = new ArrayList<>();
            if (classesType.active) {
                for (Filtro f : dynamicFilterKeys.get("classes")) {
                    if (f.active) {
                        classesId.add(f.id);
                    }
                }
            }
            // Only the first active gym is compared with defaultGym; the break stops at it whether
            // or not it differs.
            Boolean unmactchedGymSelection = false;
            for (Filtro f : dynamicFilterKeys.get("ginasios")) {
                if (f.active) {
                    if (!defaultGym.equals(f.desc)) {
                        unmactchedGymSelection = true;
                        // Quer dizer que ele quando trocar de ginasio, querendo ver outro ginasio, entao
                        // ele ja nao vai ver aquilo que esta nas preferencia salvas
                        // iremos mudar para este novo ginasio
                    }
                    break;
                }
            }

            // For example, formatoId 0, an empty classesId list and the same gym give false, so
            // the icon stays on the dark circle with the plain filter image.
            Boolean filtroSelected = formatoId != 0 || classesId.size() != 0 || unmactchedGymSelection;
            imageViewFilterList.setBackgroundResource(!filtroSelected ? R.drawable.circle_dark_grey : R.drawable.circle_white);
            imageViewFilterList.setImageResource(!filtroSelected ? R.drawable.filtros_branco : R.drawable.filtros_selec_18);

            // When the active gym differs from the stored one, the new gym is saved, both caches
            // are cleared and the day is refetched with progress. The return skips adapter.filter,
            // so any format or class choice is not applied until the next confirm.
            for (Filtro f : dynamicFilterKeys.get("ginasios")) {
                if (f.active) {
                    if (!prefs.getString("ginasioActual", "").equals(f.desc)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ginasioActual", f.desc);
                        editor.apply(); // This line is IMPORTANT !!!
                        // lastOpenReservesGym comes from a preference keyed by the gym name,
                        // defaulting to "2"; a stored value that is not an integer throws
                        // NumberFormatException here.
                        prefs.edit().putInt("lastOpenReservesGym", Integer.parseInt(prefs.getString(f.desc, "2"))).apply();
                        loadedPosition.clear();
                        aulasDaSemana.clear();
                        getAllClasses(true);
                        return;
                    }
                    break;
                }
            }

            // Reached only when the gym is unchanged. The current adapter narrows its rows by
            // format id and class ids.
            if (adapter != null) {
                adapter.filter(formatoId, classesId);
            }
        }
    };

    /**
     * Created in setFilter. confirm reads their active flags, which is possible because the dialog
     * that triggers confirm is only wired up inside setFilter.
     */
    TipoFiltros ginasiosType;
    TipoFiltros formatoType;
    TipoFiltros classesType;

    /**
     * Inflates a new view on every call, but wires it up only while adapter is null. Later calls
     * return the earlier rootView and drop the fresh inflate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.list_classes, container, false);

        // A null adapter stands for "not yet loaded". The adapter is only set after a successful
        // response, so a view recreated before then is wired again from scratch.
        if (adapter == null) {
            importarAssets(view);
            imageLoaderGroupClasses = new ImageLoaderImageGroupClass(getActivity().getApplicationContext());
            // This local shadows the prefs field that importarAssets has just assigned; both are
            // opened with the same name and mode.
            SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            prefs.edit().remove("UpdateView").commit();

            numFunc = prefs.getString("numFuncionario", "");
            if (prefs.getString("cod_cargo", "").equals("")) {
                role = prefs.getString("cargo", "");
            } else {
                role = prefs.getString("cod_cargo", "");
            }

            // Both arrows change choosenDate by one day and then fetch or reuse the cache, so
            // choosenDate must already be set; getAllClasses from onResume does that.
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previousButton();
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextButton();
                }
            });

            // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
            // fragment.
            setHasOptionsMenu(true);

            rootView = view;

            return view;

        }

        return rootView;
    }


    /**
     * Splits "listOfGyms" on ";". For example "A;B" gives [A, B], and an unset preference gives
     * one empty name, so get(0) always has an element. If no gym is stored yet, the first name is
     * saved as "ginasioActual".
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.users_menu, menu);
        // Reflects the static flag from the latest response; getAllClasses calls
        // invalidateOptionsMenu so that this line runs again.
        menu.findItem(R.id.calendar_add).setVisible(canUpdateGroupClassesMap);
        ArrayList<String> listOfGyms = new ArrayList<>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));
        menu.findItem(R.id.calendartype_filter).setVisible(listOfGyms.size() > 1);
        menu.findItem(R.id.calendartype_filter).setVisible(false);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getString("ginasioActual", "").equals("")) {
            editor.putString("ginasioActual", listOfGyms.get(0));
            editor.apply(); // This line is IMPORTANT !!!
        }
        // spinnerArray feeds both the gym dialog below and the gym filter built in setFilter.
        spinnerArray = listOfGyms;
    }

    /**
     * Handles three items: adding a class for choosenDate, choosing a gym, and refreshing.
     * Everything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.calendar_add:
                Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymEditGroupClassConfiguration.class);
                intent.putExtra("idFuncionariosAtividadesGrupo", "0");
                // The new class is preset to the day shown, in the same format as the cache keys.
                intent.putExtra("data_atividade", mainDateFormat.format(choosenDate));
                startActivity(intent);
                return true;
            case R.id.calendartype_filter:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Lists spinnerArray as dialog items, so the index received in onClick matches a
                // position in spinnerArray.
                builder.setTitle(getString(R.string.choose_gym_group_classes)).setItems(spinnerArray.toArray(new CharSequence[spinnerArray.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The 'which' argument contains the index position
                        // of the selected item

                        currentGymIndex = which;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("ginasioActual", spinnerArray.get(currentGymIndex));
                        editor.apply(); // This line is IMPORTANT !!!
                        // Same bookkeeping as confirm: save the gym name, then store its numeric
                        // preference, with "2" as the default.
                        prefs.edit().putInt("lastOpenReservesGym", Integer.parseInt(prefs.getString(spinnerArray.get(currentGymIndex), "2"))).apply();

                        // Reloading is left to the host activity rather than clearing this
                        // fragment's caches, which needs the host to be a MainActivity.
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).reloadOnlineReservs();
                        }
                    }
                });
                builder.create().show();
                return true;
            case R.id.refreshItem:
                // Refetches the shown day without the progress dialog.
                reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Fetches only while no adapter exists, so coming back to a loaded list keeps what is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter == null) {
            getAllClasses(true);
        }
    }

    /**
     * Empties both caches so that the response rebuilds the shown day, with no progress dialog.
     */
    private void reload() {
        loadedPosition.clear();
        aulasDaSemana.clear();
        getAllClasses(false);
    }

    /**
     * Must run before any view, preference or progress-dialog use; onCreateView calls it first.
     */
    public void importarAssets(View view) {

        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        progressDialog = new ProgressBuilder(getActivity(), getString(R.string.VirtualGymTaskEditorActivity_21));

        BarraPrincipal = (LinearLayout) view.findViewById(R.id.BarraPrincipal);

        listViewHistory = (ListView) view.findViewById(R.id.listHistory);
        previousButton = (ImageView) view.findViewById(R.id.previousButton);
        relativeLayoutNoData = (RelativeLayout) view.findViewById(R.id.relativeLayoutNoData);

        nextButton = (ImageView) view.findViewById(R.id.nextButton);
        imageViewFilterList = (ImageView) view.findViewById(R.id.imageViewFilterList);
        textViewData = (TextView) view.findViewById(R.id.textViewData);
    }

    /**
     * Moves back one day. It also sets the default Locale from RestClient.lang split on "_", for
     * example "en_GB" gives language en and country GB; a value without "_" throws and falls back
     * to pt/PT.
     */
    private void previousButton() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(choosenDate);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        choosenDate = calendar.getTime();
        try {
            Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
        } catch (Exception exa) {
            Locale.setDefault(new Locale("pt", "PT"));
        }
        setDate(choosenDate);
        // A day never requested and absent from the map is fetched with progress. Otherwise the
        // cached day is shown at once through filterArray, and then refetched silently so the data
        // is refreshed.
        if (!loadedPosition.contains(mainDateFormat.format(choosenDate)) && aulasDaSemana.get(mainDateFormat.format(choosenDate)) == null) {
            getAllClasses(true);
        } else {
            filterArray(mainDateFormat.format(choosenDate));
            getAllClasses(false);
        }
    }

    /**
     * Rebuilds the display formats with LayoutUtilities.getLocale() when it returns a locale, then
     * writes the abbreviated label.
     */
    private void setDate(Date choosenDate) {

        try {
            if (LayoutUtilities.getLocale() != null) {
                DATE_FORMAT_DISPLAY = new SimpleDateFormat("EEEE',' dd 'de' MMMM 'de' yyyy", LayoutUtilities.getLocale());
                DATE_FORMAT_DISPLAY1 = new SimpleDateFormat("EEEE", LayoutUtilities.getLocale());
                DATE_FORMAT_DISPLAY2 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", LayoutUtilities.getLocale());
            }

            // Capitalises the first letter of the weekday and keeps the next two letters, for
            // example "segunda-feira" gives "Seg., " followed by the lower-cased day, month and
            // year. A weekday name shorter than three letters throws, and the catch shows the full
            // display format instead.
            textViewData.setText(DATE_FORMAT_DISPLAY1.format(choosenDate).substring(0, 1).toUpperCase() + DATE_FORMAT_DISPLAY1.format(choosenDate).substring(1, 3).toLowerCase() + "., " + DATE_FORMAT_DISPLAY2.format(choosenDate).toLowerCase());
        } catch (Exception e) {
            textViewData.setText(DATE_FORMAT_DISPLAY.format(choosenDate));
        }
    }

    /**
     * Same as previousButton, one day forward, but without resetting the default Locale.
     */
    private void nextButton() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(choosenDate);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        choosenDate = calendar.getTime();
        setDate(choosenDate);
        // Same choice as going back: fetch with progress for an unknown day, or show the cache and
        // refresh silently.
        if (!loadedPosition.contains(mainDateFormat.format(choosenDate)) && aulasDaSemana.get(mainDateFormat.format(choosenDate)) == null) {
            getAllClasses(true);
        } else {
            filterArray(mainDateFormat.format(choosenDate));
            getAllClasses(false);
        }
    }

    /**
     * Copies only the entry whose key equals query, so the new adapter sees a single day. If no
     * entry matches, the list is hidden and the old adapter stays attached.
     */
    public void filterArray(String query) {
        LinkedHashMap<String, ArrayList<ClassesItem>> tempArray = new LinkedHashMap<>();
        for (Map.Entry<String, ArrayList<ClassesItem>> entry : aulasDaSemana.entrySet()) {
            String key = entry.getKey();
            if (key.equals(query)) {
                tempArray.put(key, entry.getValue());
            }
        }
        if (tempArray.size() > 0) {
            listViewHistory.setVisibility(ListView.VISIBLE);
            adapter = new CustomListViewClassesAdapter(getContext(), tempArray, query, this);
            setAdapter();
            adapter.notifyDataSetChanged();
        } else {
            listViewHistory.setVisibility(View.INVISIBLE);
        }
    }

    //Método que define o adapter para a listView e liga a view do "sem serviços" ao recipiente do corpo
    public void setAdapter() {

        // Returns early so that listViewHistory keeps its previous adapter when none has been
        // built yet.
        if (adapter == null) {
            return;
        }
        listViewHistory.setAdapter(adapter);
        // Mostra view 'Não existem serviços marcados' se lista nao tiver items
        relativeLayoutNoData.setVisibility(adapter != null && adapter.items != null && adapter.items.size() > 0 ? View.GONE : View.VISIBLE);
    }


    /**
     * Inner class rather than static, so setImagem can reach the fragment's current adapter. All
     * fields keep the server's strings unconverted.
     */
    public class ClassesItem {

        public ArrayList<String> liveLinks = new ArrayList<>();
        public ArrayList<String> liveDescs = new ArrayList<>();
        public String message = "";

        public String id_funcionariosAtividadesGrupo, dia_semana, hora, localAtividade, professorResponsavel, numFuncionario, nomeAtividade, duracao, nome_imagem, gasto_calorico, intensidadeAula, code, lotacao, totalPreReservasLevantadas, totalPreReservasEfetuadas, totalReservas, dia, data_atividade, dataRegistoReserva;
        public String favoritos, lotacaoTotalPreReservas, lotacaoTotal, lotacaoTotalOnline, totalPreReservas, totalReservasOnline;
        public Bitmap imagem;
        public int id_AtividadesGrupo;

        /**
         * lotacaoTotal copies lotacao, and the three unset fields get the literal string "null",
         * "null" and "0". getAllClasses passes the JSON "lotacaoTotal" as lotacao and
         * "lotacaoPreReservas" as lotacaoTotalPreReservas.
         */
        public ClassesItem(String id_funcionariosAtividadesGrupo, String dia_semana, String hora, String localAtividade, String professorResponsavel, String numFuncionario, String nomeAtividade, String duracao, String nome_imagem, String gasto_calorico, String intensidadeAula, String code, String lotacao, String totalPreReservasLevantadas, String totalPreReservasEfetuadas, String totalReservas, String dia, Bitmap imagem, String lotacaoTotalPreReservas, String lotacaoTotalOnline, String totalPreReservas, String totalReservasOnline) {
            this.id_funcionariosAtividadesGrupo = id_funcionariosAtividadesGrupo;
            this.dia_semana = dia_semana;
            this.hora = hora;
            this.localAtividade = localAtividade;
            this.professorResponsavel = professorResponsavel;
            this.numFuncionario = numFuncionario;
            this.nomeAtividade = nomeAtividade;
            this.duracao = duracao;
            this.nome_imagem = nome_imagem;
            this.gasto_calorico = gasto_calorico;
            this.intensidadeAula = intensidadeAula;
            this.code = code;
            this.lotacao = lotacao;
            this.totalPreReservasLevantadas = totalPreReservasLevantadas;
            this.totalPreReservasEfetuadas = totalPreReservasEfetuadas;
            this.totalReservas = totalReservas;
            this.dia = dia;
            this.imagem = imagem;
            data_atividade = "null";
            dataRegistoReserva = "null";
            favoritos = "0";
            this.lotacaoTotalPreReservas = lotacaoTotalPreReservas;
            lotacaoTotal = lotacao;
            this.lotacaoTotalOnline = lotacaoTotalOnline;
            this.totalPreReservas = totalPreReservas;
            this.totalReservasOnline = totalReservasOnline;
        }

        /**
         * liveDescs and liveLinks are parallel lists: the description and link at the same index
         * belong together.
         */
        public void addLink(String desc, String link) {
            liveDescs.add(desc);
            liveLinks.add(link);
        }

        /**
         * Stores the bitmap and redraws through whichever adapter is current, so a bitmap that
         * arrives late still shows.
         */
        public void setImagem(Bitmap imagem) {
            this.imagem = imagem;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        public Bitmap getImagem() {
            return imagem;
        }
    }

    /**
     * Requests the classes of choosenDate for the stored gym. showProgress only decides whether
     * the progress dialog is shown; the response handling is the same either way.
     */
    private void getAllClasses(final Boolean showProgress) {

        // The first call defaults to today and sets the label, which the navigation buttons then
        // build on.
        if (choosenDate == null) {
            choosenDate = new Date();
            setDate(choosenDate);
        }

        if (aulasDaSemana == null) {
            aulasDaSemana = new LinkedHashMap<>();
        }

        // The image list is reset for each request, so image de-duplication applies within one
        // response only; class-name de-duplication spans all responses, like the classes list.
        arrayImagens = new ArrayList<>();
        if (nomesAtividadesList == null) {
            nomesAtividadesList = new ArrayList<>();
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // Without a stored gym, nothing is sent and no progress dialog is opened.
        if (prefs.getString("ginasioActual", "").equals("")) {
            return;
        }

        prefs.getString("ginasioActual", "");

        RequestParams params = new RequestParams();
        params.put("role", role);
        params.put("numFuncionario", numFunc);
        params.put("gymName", prefs.getString("ginasioActual", ""));
        // Captured only once, so later gym switches do not change the gym that confirm compares
        // against.
        if (defaultGym == null) {
            defaultGym = prefs.getString("ginasioActual", "");
        }

        // Final copy of the requested day, so the callback files and labels the response by the
        // day asked for even if choosenDate changes before it arrives.
        final String selectedDateString = mainDateFormat.format(choosenDate);
        params.put("selectedDate", selectedDateString);

        if (showProgress) {
            progressDialog.showProgressDialog();
        }

        // The token comes from preferences, with the literal "accessToken" used when none is
        // stored.
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiGroupClasses.php?method=getAllGroupClassesMapByEmployee", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // A response that arrives after the fragment is detached is dropped without
                // touching views or the progress dialog.
                if (getActivity() == null) {
                    return;
                }

                // If decoding fails, temp stays empty, parsing it throws JSONException and the
                // catch below clears the list.
                String temp = "";
                try {
                    temp = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject jsonObject2 = new JSONObject(temp);
                    // A success flag of 0 clears the list, shows the optional server message keyed
                    // to the day, closes the progress dialog and stops.
                    if (Integer.parseInt(jsonObject2.getString("successGetAllGroupClassesMapByEmployee")) == 0) {
                        listViewHistory.setAdapter(null);
                        if (getActivity() != null) {
                            if (jsonObject2.has("message")) {
                                LayoutUtilities.showAlertDialogMessageOneTime(getActivity(), selectedDateString
                                        , jsonObject2.has("title") ? jsonObject2.getString("title") : "", jsonObject2.getString("message"));
                            }
                        }
                        progressDialog.dismissProgressDialog();
                        return;
                    }

                    if (new JSONObject(temp).has("canUpdateGroupClassesMap")) {
                        canUpdateGroupClassesMap = new JSONObject(temp).getBoolean("canUpdateGroupClassesMap");
                    }
                    if (getActivity() != null) {
                        // Rebuilds the menu so that calendar_add follows the flag just read.
                        getActivity().invalidateOptionsMenu();
                    }
                    if (new JSONObject(temp).has("modoPreReserva")) {
                        modoPreReserva = new JSONObject(temp).getInt("modoPreReserva");
                    }

                    JSONArray jsonArray = new JSONObject(temp).getJSONArray("getAllGroupClassesMapByEmployee");
                    String mapDate = "";
                    // Marks the day as loaded even when the response has no classes, so later
                    // visits to that day take the cache path.
                    if (!aulasDaSemana.containsKey(selectedDateString)) {
                        loadedPosition.add(selectedDateString);
                        aulasDaSemana.put(selectedDateString, new ArrayList<>());
                    }
                    ArrayList<ClassesItem> arrayList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        mapDate = jsonObject.getString("dia");
                        // A new activity name adds one unselected Filtro, keyed by its
                        // id_AtividadesGrupo, to the shared classes filter list.
                        if (!nomesAtividadesList.contains(jsonObject.getString("nomeAtividade"))) {
                            nomesAtividadesList.add(jsonObject.getString("nomeAtividade"));
                            Filtro filtro = new Filtro(jsonObject.getInt("id_AtividadesGrupo"), jsonObject.getString("nomeAtividade"), false);
                            classes.add(filtro);
                            classesAux.put(jsonObject.getInt("id_AtividadesGrupo"), false);
                        }

                        // Every field uses getString, so a missing key throws JSONException, which
                        // abandons the whole response and clears the list.
                        ClassesItem classesItem = new ClassesItem(jsonObject.getString("id_funcionariosAtividadesGrupo"), jsonObject.getString("dia_semana"), jsonObject.getString("hora"), jsonObject.getString("localAtividade"), jsonObject.getString("professorResponsavel"), jsonObject.getString("numFuncionario"), jsonObject.getString("nomeAtividade"), jsonObject.getString("duracao"), jsonObject.getString("nome_imagem"), jsonObject.getString("gasto_calorico"), jsonObject.getString("intensidadeAula"), jsonObject.getString("code"), jsonObject.getString("lotacaoTotal"), jsonObject.getString("totalPreReservasLevantadas"), jsonObject.getString("totalPreReservasEfetuadas"), jsonObject.getString("totalReservas"), jsonObject.getString("dia"), null, jsonObject.getString("lotacaoPreReservas"), jsonObject.getString("lotacaoTotalOnline"), jsonObject.getString("totalPreReservas"), jsonObject.getString("totalReservasOnline"));
                        classesItem.id_AtividadesGrupo = jsonObject.getInt("id_AtividadesGrupo");
                        if (jsonObject.has("message")) {
                            classesItem.message = jsonObject.getString("message");
                        }
                        // Keys containing "platform##" become live links with that text removed;
                        // for example key "platform##X" with a non-empty value adds description
                        // "X" and the value as the link, while empty values are skipped.
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String stream = jsonObject.getString(key);
                            if (key.contains("platform##")) {
                                if (!stream.equals("")) {
                                    classesItem.addLink(key.replace("platform##", ""), stream);
                                }
                            }
                        }
                        arrayList.add(classesItem);

                        //descarregar imagem
                        if (!(arrayImagens.size() > 0)) {
                            arrayImagens.add(jsonObject.getString("nome_imagem"));
                        } else {
                            boolean found = false;
                            for (String dado : arrayImagens) {
                                if (dado.equals(jsonObject.getString("nome_imagem"))) {
                                    found = true;
                                }
                            }
                            if (!found) {
                                arrayImagens.add(jsonObject.getString("nome_imagem"));
                            }
                        }
                    }
                    // The list is filed under the requested day, replacing any cached entry.
                    aulasDaSemana.put(selectedDateString, arrayList);

                    // Exceptions from building the filters are ignored so that the list is still
                    // shown. Only the first successful run builds the filters; later responses
                    // only extend the shared classes list.
                    try {
                        setFilter();
                    } catch (Exception e) {

                    }

                    // A top-level server message is shown on success as well, labelled with the
                    // requested day.
                    if (getActivity() != null) {
                        if (jsonObject2.has("message")) {
                            LayoutUtilities.showAlertDialogMessageOneTime(getActivity(), selectedDateString
                                    , jsonObject2.has("title") ? jsonObject2.getString("title") : "", jsonObject2.getString("message"));
                        }
                    }

                    // The loader receives the whole map with each name, so it can attach the
                    // bitmap to the matching items.
                    for (String nome_imagem : arrayImagens) {
                        String urlFoto = "https://cdn.gym-app.example/images/group_classes/mobile/" + nome_imagem + ".jpg";

                        imageLoaderGroupClasses.DisplayImage(urlFoto, aulasDaSemana, nome_imagem);
                    }
                    // Data
                    String data_horas = jsonObject2.getString("currDateTime");
                    // Definir formato de data
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    // Compares the server time with the device clock to the minute, allowing five
                    // minutes either way. For example, a server time of 10:00 with a device at
                    // 10:07 gives a window of 10:02 to 10:12; 10:00 falls before it, so a warning
                    // is shown and no adapter is built. A parse failure skips the check.
                    Date date_some = null;
                    Date date_start = null;
                    Date date_end = null;
                    try {
                        Calendar calendarAux = Calendar.getInstance();
                        Calendar calendarAux2 = Calendar.getInstance();
                        calendarAux.add(Calendar.MINUTE, -5);
                        calendarAux2.add(Calendar.MINUTE, 5);
                        String dataSome = formatter.format(calendarAux.getTime());
                        String dataSomeFuture = formatter.format(calendarAux2.getTime());
                        date_some = formatter.parse(data_horas);
                        date_start = formatter.parse(dataSome);
                        date_end = formatter.parse(dataSomeFuture);
                        boolean after = date_some.before(date_start);
                        boolean before = date_some.after(date_end);
                        if (after || before) {
                            if (getActivity() != null) {
                                showAlertDialogMessage(getString(R.string.VirtualGymListClassesActivity_8), getString(R.string.VirtualGymListClassesActivity_9) + "\n\n" + getString(R.string.VirtualGymListClassesActivity_10));
                            }
                            progressDialog.dismissProgressDialog();
                            return;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Todas as condições cumpridas
                    BarraPrincipal.setVisibility(View.VISIBLE);
                    // Unlike filterArray, this adapter gets the full map plus the key of the shown
                    // day.
                    listViewHistory.setVisibility(ListView.VISIBLE);
                    adapter = new CustomListViewClassesAdapter(getContext(), aulasDaSemana, mainDateFormat.format(choosenDate), VirtualGymListClassesActivity.this);
                    setAdapter();
                    // Mostra view 'Não existem serviços marcados' se lista nao tiver items
                    relativeLayoutNoData.setVisibility(adapter != null && adapter.items != null && adapter.items.size() > 0 ? View.GONE : View.VISIBLE);
                    // Refreshes the label with the locale-aware formats once the data is shown.
                    setDate(choosenDate);
                } catch (JSONException e) {
                    // Any JSON error leaves an empty list, and the progress dialog is still closed
                    // below.
                    listViewHistory.setAdapter(null);
                    e.printStackTrace();
                }
                // The progress dialog is closed only while the activity is alive and not
                // finishing.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                progressDialog.dismissProgressDialog();
            }

            // Closes the progress dialog and shows a retry message. Any exception thrown while
            // doing so is ignored, so a failed request never crashes the screen.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                try {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        progressDialog.dismissProgressDialog();
                    }
                    if (getActivity() != null) {
                        showAlertDialogMessage(getString(R.string.warning), getString(R.string.no_comunication_message_try_again));
                    }
                } catch (Exception ec) {
                    // we are losing this exeception so be it
                }
            }
        });
    }

    /**
     * Builds a one-button alert; the Ok handler does nothing because the dialog closes itself on
     * click.
     */
    private void showAlertDialogMessage(String title, String message) {
        // Construir alerta e atribuir mensagem, Título e butão positivo para fechar alerta
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title); // Definir o título do alerta
        builder.setMessage(message); // Definr a mensagem
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // No caso de clicar no botão positivo, o alerta é cancelado
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert); // Imagem mudada para ícon de alerta
        builder.create().show(); // Mostrar o erro criado
    }


    /**
     * Passes the item's fields to the detail screen. "dataLabel" comes from parsing "dia" as
     * year-month-day and formatting it with the localized of_label word, for example "dd 'de' MMMM
     * 'de' yyyy" when that word is "de".
     */
    public void startInfo(ClassesItem classesItem, String horario) {
        Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymDetailsGroupClasses_ClassesSector.class);
        intent.putExtra("fk_idFuncionariosAtividadesGrupo", classesItem.id_funcionariosAtividadesGrupo);
        intent.putExtra("lotacao", classesItem.lotacao);
        intent.putExtra("totalReservas", classesItem.totalReservas);
        intent.putExtra("prereserves", classesItem.totalPreReservas);
        intent.putExtra("local", classesItem.localAtividade);
        intent.putExtra("duracao", classesItem.duracao);
        intent.putExtra("horario", horario);
        intent.putExtra("nome", classesItem.nomeAtividade);
        intent.putExtra("nome_imagem", classesItem.nome_imagem);
        intent.putExtra("code", classesItem.code);
        intent.putExtra("intensidadeAula", classesItem.intensidadeAula);
        intent.putExtra("gasto_calorico", classesItem.gasto_calorico);
        intent.putExtra("professor", classesItem.professorResponsavel);
        intent.putExtra("dia", classesItem.dia);
        intent.putExtra("nomeAtividade", classesItem.nomeAtividade);
        intent.putExtra("numFuncionario", classesItem.numFuncionario);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd '" + getString(R.string.of_label) + "' MMMM '" + getString(R.string.of_label) + "' yyyy");
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
        if (LayoutUtilities.getLocale() != null) {
            simpleDateFormat = new SimpleDateFormat("dd '" + getString(R.string.of_label) + "' MMMM '" + getString(R.string.of_label) + "' yyyy", LayoutUtilities.getLocale());
        }
        Date date = null;
        try {
            date = simpleDateFormat1.parse(classesItem.dia);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        intent.putExtra("data", classesItem.dia);
        intent.putExtra("dataLabel", simpleDateFormat.format(date));
        startActivity(intent);
    }

    /**
     * Opens the editor for an existing class on its own day, unlike the menu action, which passes
     * id "0" and the shown day.
     */
    public void startEditClass(ClassesItem classesItem) {
        Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymEditGroupClassConfiguration.class);
        intent.putExtra("idFuncionariosAtividadesGrupo", classesItem.id_funcionariosAtividadesGrupo);
        intent.putExtra("data_atividade", classesItem.dia);
        startActivity(intent);
    }

    /**
     * Shows a two-button dialog. The four lists are index-aligned, so entry 0 is the clone button
     * and entry 1 is cancel.
     */
    public void startCloneClass(final ClassesItem classesItem) {

        final Dialog customDialog = LayoutUtilities.getCustomDialog(getActivity());

        ArrayList<String> messageBoard = new ArrayList<>();
        ArrayList<Integer> messageBoardTextColor = new ArrayList<>();
        ArrayList<String> messageBoardHexColor = new ArrayList<>();
        ArrayList<View.OnClickListener> messageBoardListeners = new ArrayList<>();

        messageBoard.add(getString(R.string.clonar_aula));
        messageBoardTextColor.add(R.drawable.dialog_button_white_background);
        messageBoardHexColor.add("#121212");
        messageBoardListeners.add(new View.OnClickListener() {
            public void onClick(View v) {
                // Same extras as startEditClass plus cloneClass true, so the editor starts from
                // the existing class.
                Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymEditGroupClassConfiguration.class);
                intent.putExtra("idFuncionariosAtividadesGrupo", classesItem.id_funcionariosAtividadesGrupo);
                intent.putExtra("data_atividade", classesItem.dia);
                intent.putExtra("cloneClass", true);
                startActivity(intent);
                customDialog.dismiss();
            }
        });

        messageBoard.add(getString(R.string.cancel));
        messageBoardTextColor.add(R.drawable.dialog_button_red_background);
        messageBoardHexColor.add("#ffffff");
        messageBoardListeners.add(new View.OnClickListener() {
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });

        // call dialog

        LayoutUtilities.showMessageDialog(LayoutInflater.from(getActivity()), getActivity().getString(R.string.clonar_aula), getString(R.string.clone_class_message), "#b4b4b4", messageBoard, messageBoardTextColor, messageBoardHexColor, messageBoardListeners);
    }

    /**
     * Opens the evolution chart for the class. "dia_semana" is the weekday name of "dia" followed
     * by a comma, formatted in the default locale.
     */
    public void startHistoryChartsDetails(ClassesItem classesItem) {
        Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymChartsEvolutionGroupClassesActivity.class);
        intent.putExtra("fk_idFuncionariosAtividadesGrupo", classesItem.id_funcionariosAtividadesGrupo);
        intent.putExtra("horas", classesItem.hora);
        intent.putExtra("nome", classesItem.nomeAtividade);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE','");
        DateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = simpleDateFormat1.parse(classesItem.dia);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        intent.putExtra("dia_semana", simpleDateFormat.format(date));
        startActivity(intent);
    }

    /**
     * Builds the three filter groups, gyms, format and classes, on the first call only. Gym ids
     * are positions in spinnerArray, and only the stored gym starts active.
     */
    private void setFilter() {
        if (firstTimeFilter) {

            allFilters = new ArrayList<>();
            dynamicFilterKeys = new HashMap<>();
            dynamicFilter = new HashMap<>();

            ginasiosType = new TipoFiltros(1, getString(R.string.ginasios), "ginasios");
            ginasiosType.active = true;
            ginasiosType.onlySelection = true;
            allFilters.add(ginasiosType);

            List<Filtro> filtroArrayList = new ArrayList<>();
            HashMap<Integer, Boolean> ginasiosSelection = new HashMap<>();

            for (int i = 0; i < spinnerArray.size(); i++) {
                String gym = spinnerArray.get(i);
                Boolean active = prefs.getString("ginasioActual", "").equals(gym);
                filtroArrayList.add(new Filtro(i, gym, active));
                ginasiosSelection.put(i, active);
            }

            dynamicFilterKeys.put("ginasios", filtroArrayList);
            dynamicFilter.put("ginasios", ginasiosSelection);

            formatoType = new TipoFiltros(2, getString(R.string.formato), "formato");
            formatoType.onlySelection = true;
            allFilters.add(formatoType);

            filtroArrayList = new ArrayList<>();
            HashMap<Integer, Boolean> formatoSelection = new HashMap<>();

            // The first format option's Filtro starts active while its selection map entry starts
            // false, so the two structures begin out of step for id 0.
            filtroArrayList.add(new Filtro(0, getString(R.string.VirtualGymListClassesActivity_3), true));
            formatoSelection.put(0, false);

            filtroArrayList.add(new Filtro(1, getString(R.string.VirtualGymListClassesActivity_4), false));
            formatoSelection.put(1, false);

            filtroArrayList.add(new Filtro(2, getString(R.string.VirtualGymListClassesActivity_5), false));
            formatoSelection.put(2, false);

            dynamicFilterKeys.put("formato", filtroArrayList);
            dynamicFilter.put("formato", formatoSelection);

            classesType = new TipoFiltros(3, getString(R.string.aula), "classes");
            allFilters.add(classesType);

            // Shares the classes list and classesAux by reference, so classes added by later
            // responses appear in the dialog without rebuilding it.
            dynamicFilterKeys.put("classes", classes);
            dynamicFilter.put("classes", classesAux);

            // The dialog is created fresh on each click but reuses the same maps and lists, so
            // selections carry over between openings.
            imageViewFilterList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
                }
            });

        }
        // Not reached if building the filters throws, so a failed first build is retried on the
        // next response.
        firstTimeFilter = false;
    }

    private boolean firstTimeFilter = true;

    /**
     * Accumulate across days, reloads and gym switches; nothing in this class clears them.
     */
    List<Filtro> classes = new ArrayList<>();
    HashMap<Integer, Boolean> classesAux = new HashMap<>();

    /**
     * Orders dates newest first: for two dates a day apart, the later one compares as -1 and sorts
     * ahead, and equal dates give 0.
     */
    public class MyDateCompator implements Comparator<Date> {

        @Override
        public int compare(Date date1, Date date2) {
            if (date1.after(date2)) {
                return -1;
            } else if (date2.after(date1)) {
                return 1;
            } else {
                return 0;
            }
        }

    }
}
