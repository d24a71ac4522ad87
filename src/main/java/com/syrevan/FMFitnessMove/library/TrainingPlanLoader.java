/*
 * Fetches one member's training plan from the API in a single GET request and fills the shared
 * ListaPlanoTreino model and the "com.ovg_manager" preferences from the JSON reply.
 * loadTrainingPlan discards the previous model instance, sends the request, and passes the same
 * response text through three steps in order: exercises and evolution types, plan details, then
 * plan letters, open plans and default plan. Only the last step reports success to the Observer; a
 * failed step, an unsuccessful flag, a JSON error or an HTTP failure reports false with plan 'A'.
 * A reply whose "status" is outside 200–299 instead saves the ids, registers this loader with
 * AccessTokenUtilities and asks for a new token, and onTokenChange then repeats the load or sends
 * the user to login.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymMainLoginActivity;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carrega um plano de treino a partir da API e popula o modelo de dados local (ListaPlanoTreino).
 *
 * A class NÃO é uma activity — não desenha nada. Devolve o resultado via Observer.
 *
 * Recebe o Context da Activity que a chama para aceder às preferências e aos recursos,
 * e para abrir a activity de login em caso de sessão expirada.
 */
public class TrainingPlanLoader implements TokenObserver {

    /**
     * Receives exactly one initPlan call per completed load, except when the reply triggers a
     * token renewal; then the call comes from the retried load.
     */
    private Observer observer;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Points at the current model singleton; loadTrainingPlan replaces it with a fresh instance
     * before each request, so exercises from an earlier plan are not mixed in.
     */
    private ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    private Subject mAccessTokenUtilities;

    /**
     * Set from the reply's "numEsquema" and also written to preferences as text.
     */
    private Integer numEsquemaInt;

    /** Estado para re-tentativa após renovação de token. */
    private Integer requestToReload = null;
    /**
     * Together with requestToReload, these hold the arguments of a rejected request so that
     * onTokenChange can repeat it; all three must be non-null for the retry to run.
     */
    private Integer numSocioToReload = null;
    private Integer id_planoTreinoToReload = null;

    /** Link do vídeo por defeito devolvido pela API. */
    public static String defaultVideoLink = "";

    /** Lista com os nomes dos planos abertos. */
    public static ArrayList<String> openPlans;

    /**
     * Recebe o resultado (ou falha) de uma tentativa de carregar um plano.
     */
    public interface Observer {
        /**
         * Chamado quando o plano foi carregado (success=true) ou falhou (success=false).
         * Em caso de sucesso, o plano está em ListaPlanoTreino.getSingletonInstance() —
         * o caller pode aceder-lhe depois via mesma instância.
         *
         * @param success true se o plano foi carregado e populado.
         * @param defaultPlan letra do plano por defeito ('A', 'B', ...).
         */
        void initPlan(Boolean success, char defaultPlan);
    }

    /**
     * The context must be an Activity, because the token renewal and the logout path cast it to
     * Activity.
     */
    public TrainingPlanLoader(Observer observer, Context context) {
        // Held for its whole lifetime because the callbacks run later and need it for preferences,
        // string resources, starting the login activity and the Activity cast.
        this.observer = observer;
        this.context = context;
        // All reads and writes in this class go to this one private preferences file.
        this.prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
    }

    /** Carrega o plano de treino pedido. Resultado chega via Observer.initPlan(). */
    public void loadTrainingPlan(final Integer numSocio, final Integer id_planoTreino) {
        // Removing and re-fetching the singleton yields an empty model for this load; any other
        // holder of the old instance keeps stale data.
        planoTreino.removeSingletonInstance();
        planoTreino = ListaPlanoTreino.getSingletonInstance();
        // numSocio is sent as text while id_planoTreino is sent as given; numFuncionario falls
        // back to an empty string when it is absent from preferences.
        RequestParams params = new RequestParams();
        params.put("numSocio", String.valueOf(numSocio));
        params.put("id_planoTreino", id_planoTreino);
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));
        // The token is read again on every call, so a retry after renewal picks up the token saved
        // by the renewal; when none is stored, the literal "accessToken" is sent.
        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getTrainingPlanInformationById", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // If UTF-8 decoding fails the text stays empty, so both JSON parses below throw
                // and the observer gets a failure from the second catch.
                String strResponse = "";
                try {
                    strResponse = new String(response, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject responseObject = new JSONObject(strResponse);
                    // An in-body "status" outside 200–299 counts as a rejected token even when the
                    // HTTP call itself succeeded; a reply without "status" goes straight to the
                    // data parse.
                    if (responseObject.has("status") && (responseObject.getInt("status") < 200 || responseObject.getInt("status") > 299)) {
                        //renovar o token de acesso e repetir o pedido
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        // Registration happens on every rejection; the subject holds this loader
                        // once, and only until it has told it of the renewal.
                        mAccessTokenUtilities.registerObserver(TrainingPlanLoader.this);
                        // The value 1 marks a pending retry; onTokenChange checks it before
                        // reloading with the two saved ids.
                        requestToReload = 1;
                        numSocioToReload = numSocio;
                        id_planoTreinoToReload = id_planoTreino;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(((Activity) context), context, null);
                        // No observer call is made here; the result comes later from the reload
                        // started in onTokenChange, or never if renewal fails and the activity is
                        // finished.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject responseObject = new JSONObject(strResponse);
                    // A missing flag throws JSONException and is reported as failure; any value
                    // other than 1 is reported as failure too.
                    int successGetTrainingPlanInformationById = Integer.valueOf(responseObject.getInt("successGetTrainingPlanInformationById"));
                    if (successGetTrainingPlanInformationById == 1) {

                        // The scheme number and plan id are saved before the parse steps run, so
                        // they stay in preferences even if a later step fails.
                        numEsquemaInt = responseObject.getInt("numEsquema");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("numEsquema", String.valueOf(numEsquemaInt));
                        editor.putString("id_planoTreino", String.valueOf(id_planoTreino));
                        editor.apply();
                        // Each step runs only if the one before it returned true; the chain stops
                        // at the first false.
                        boolean sucesso = preencherExerciciosPlanoTreino(strResponse);
                        if (sucesso) {
                            sucesso = preencherDadosPlanoTreino(strResponse);
                        }
                        if (sucesso) {
                            sucesso = getTrainingPlans(strResponse);
                        }
                        // No success call is made here: getTrainingPlans calls initPlan(true, ...)
                        // itself just before returning true, so only failure needs handling at
                        // this point.
                        if (!sucesso) {
                            observer.initPlan(false, 'A');
                        }
                    } else {
                        //apresentar mensagem de erro
                        observer.initPlan(false, 'A');
                        // Failure is always reported with 'A' as the plan letter, since no default
                        // plan was read.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    observer.initPlan(false, 'A');
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network and HTTP errors get the same failure call as a bad reply, with no retry
                // or token renewal.
                observer.initPlan(false, 'A');
            }
        });
    }

    /**
     * Turns "planExercises" into SubPlanoTreino objects in the model, then reads the required
     * "evolutionsTypes" and the optional "planEvolutionsTypes"; returns false on any
     * JSONException, including a missing "defaultVideoLink". The response text is parsed again for
     * each top-level key it needs.
     */
    private boolean preencherExerciciosPlanoTreino(String JSONString){
        /** Extrair dados do videoDefault */
        try{
            // Stored in a static field, so it is shared by every loader and overwritten by each
            // load.
            defaultVideoLink = new JSONObject(JSONString).getString("defaultVideoLink");
        }catch(JSONException e){
            e.printStackTrace();
            return false;
        }

        try{
            // A missing "planExercises" array throws and the method returns false; an empty array
            // inserts no exercises.
            JSONArray exercises = new JSONObject(JSONString).getJSONArray("planExercises");
            for(int i = 0; i < exercises.length(); i++){
                JSONObject exercicio = exercises.getJSONObject(i);
                SubPlanoTreino s = null;
                // The type arrives as text and picks the subclass: 1 TreinoFuncional, 2
                // CardioFitness, 3 Musculacao, 4 Alongamentos, 5 AulasGrupo; any other value
                // leaves s null and nothing is inserted.
                int typePlan = Integer.parseInt(exercicio.getString("typePlan"));

                switch (typePlan){
                    case 1:

                        // Only the first character of "plano" is kept as the plan letter, e.g. "B"
                        // gives 'B'; every getString here throws if its key is missing, which
                        // fails the whole method.
                        char plano = exercicio.getString("plano").charAt(0);
                        String nome = exercicio.getString("nome");
                        String sequencia = exercicio.getString("sequencia");
                        String series = exercicio.getString("series");
                        String carga = exercicio.getString("carga");
                        String repeticoes = exercicio.getString("repeticoes");
                        String intervalo = exercicio.getString("intervalo");
                        String especificacao = exercicio.getString("especificacao");
                        String id = exercicio.getString("id");
                        String descricao = exercicio.getString("descricao");
                        String tempo = exercicio.getString("tempo");
                        String observacoes = exercicio.getString("observacoes");
                        String regCarga = exercicio.getString("regCarga");
                        String regRepeticoes = exercicio.getString("regRepeticoes");
                        // Week day stays empty for this type; only type 5 reads it from the reply.
                        String dia_semana = "";
                        /*Esta proprieade fica por definir neste objecto. Os treinos funcionais não têm
                         * este campo associado*/
                        s = new TreinoFuncional(plano, nome, sequencia, series, carga, repeticoes, intervalo,
                                dia_semana, especificacao, id, descricao, tempo, observacoes, regCarga, regRepeticoes);

                        // Types 1 to 4 fall back to a category equal to their type number when the
                        // key is absent, e.g. a type 3 exercise without it gets 3.
                        if (exercicio.has("exerciseMainCategory")) {
                            s.exerciseMainCategory = exercicio.getInt("exerciseMainCategory");
                        } else { //não vem no payload - usa a categoria por defeito
                            s.exerciseMainCategory = 1;
                        }
                        if (exercicio.has("imageUrl")) {
                            s.imageUrl = exercicio.getString("imageUrl");
                        }
                        // Each entry must carry "tag", "parametro" and "valorPrescrito"; a missing
                        // one throws and the whole parse fails.
                        if (exercicio.has("prescriptionValues")) {
                            JSONArray prescriptionValues = exercicio.getJSONArray("prescriptionValues");
                            for (int k = 0; k < prescriptionValues.length(); k++) {
                                JSONObject prescriptionValuesObject = prescriptionValues.getJSONObject(k);
                                String tag = prescriptionValuesObject.getString("tag");
                                String parametro = prescriptionValuesObject.getString("parametro");
                                String valorPrescrito = prescriptionValuesObject.getString("valorPrescrito");
                                s.addPrescriptionValues(new SubPlanoTreino.PrescriptionValue(tag, parametro, valorPrescrito));
                            }
                        }
                        //Inserir no modelo
                        planoTreino.insereExercicio(s);
                        break;

                    // Local variables declared in case 1 are reused here, which Java allows
                    // because all cases share one switch scope.
                    case 2:
                        plano = exercicio.getString("plano").charAt(0);
                        nome = exercicio.getString("nome");
                        sequencia = exercicio.getString("sequencia");
                        tempo = exercicio.getString("tempo");
                        String velocidade = exercicio.getString("velocidade");
                        String inclinacaoNivel = exercicio.getString("inclinacaoNivel");
                        String FCT = exercicio.getString("FCT");
                        especificacao = exercicio.getString("especificacao");
                        id = exercicio.getString("id");
                        observacoes = exercicio.getString("observacoes");
                        String regDistancia = exercicio.getString("regDistancia");
                        String regCalorias = exercicio.getString("regCalorias");
                        String regFC = exercicio.getString("regFC");
                        dia_semana = "";
                        /*Esta proprieade fica por definir neste objecto. Os treinos cardio fitness não têm
                         * este campo associado*/
                        s = new CardioFitness(plano, nome, sequencia, tempo, velocidade, inclinacaoNivel,
                                FCT, dia_semana, especificacao, id, observacoes, regDistancia, regCalorias, regFC);
                        // Same category fallback as type 1, here defaulting to 2.
                        if (exercicio.has("exerciseMainCategory")) {
                            s.exerciseMainCategory = exercicio.getInt("exerciseMainCategory");
                        } else { //não vem no payload - usa a categoria por defeito
                            s.exerciseMainCategory = 2;
                        }
                        if (exercicio.has("imageUrl")) {
                            s.imageUrl = exercicio.getString("imageUrl");
                        }
                        if (exercicio.has("prescriptionValues")) {
                            JSONArray prescriptionValues = exercicio.getJSONArray("prescriptionValues");
                            for (int k = 0; k < prescriptionValues.length(); k++) {
                                JSONObject prescriptionValuesObject = prescriptionValues.getJSONObject(k);
                                String tag = prescriptionValuesObject.getString("tag");
                                String parametro = prescriptionValuesObject.getString("parametro");
                                String valorPrescrito = prescriptionValuesObject.getString("valorPrescrito");
                                s.addPrescriptionValues(new SubPlanoTreino.PrescriptionValue(tag, parametro, valorPrescrito));
                            }
                        }
                        planoTreino.insereExercicio(s);
                        break;

                    case 3:
                        plano = exercicio.getString("plano").charAt(0);
                        nome = exercicio.getString("nome");
                        sequencia = exercicio.getString("sequencia");
                        series = exercicio.getString("series");
                        carga = exercicio.getString("carga");
                        repeticoes = exercicio.getString("repeticoes");
                        intervalo = exercicio.getString("intervalo");
                        especificacao = exercicio.getString("especificacao");
                        id = exercicio.getString("id");
                        descricao = exercicio.getString("descricao");
                        // Stretch reference and machine number are read only for this type and
                        // passed to the Musculacao constructor.
                        String id_along = exercicio.getString("id_along");
                        String numeroMaq = exercicio.getString("numeroMaq");
                        observacoes = exercicio.getString("observacoes");
                        regCarga = exercicio.getString("regCarga");
                        String regCargaRM = exercicio.getString("regCargaRM");
                        dia_semana = "";
                       /* Esta propriedade fica por definir neste objecto. Os treinos de musculação não têm
                         * este campo associado*/
                        s = new Musculacao(plano, nome, sequencia, series, carga, repeticoes, intervalo,
                                dia_semana, especificacao, id, descricao, id_along, numeroMaq, observacoes, regCarga, regCargaRM);

                        // Same category fallback, defaulting to 3.
                        if (exercicio.has("exerciseMainCategory")) {
                            s.exerciseMainCategory = exercicio.getInt("exerciseMainCategory");
                        } else { //não vem no payload - usa a categoria por defeito
                            s.exerciseMainCategory = 3;
                        }
                        if (exercicio.has("imageUrl")) {
                            s.imageUrl = exercicio.getString("imageUrl");
                        }
                        if (exercicio.has("prescriptionValues")) {
                            JSONArray prescriptionValues = exercicio.getJSONArray("prescriptionValues");
                            for (int k = 0; k < prescriptionValues.length(); k++) {
                                JSONObject prescriptionValuesObject = prescriptionValues.getJSONObject(k);
                                String tag = prescriptionValuesObject.getString("tag");
                                String parametro = prescriptionValuesObject.getString("parametro");
                                String valorPrescrito = prescriptionValuesObject.getString("valorPrescrito");
                                s.addPrescriptionValues(new SubPlanoTreino.PrescriptionValue(tag, parametro, valorPrescrito));
                            }
                        }
                        planoTreino.insereExercicio(s);
                        break;

                    case 4:
                        plano = exercicio.getString("plano").charAt(0);
                        nome = exercicio.getString("nome");
                        sequencia = exercicio.getString("sequencia");
                        series  = exercicio.getString("series");
                        tempo = exercicio.getString("tempo");
                        // The stretch type is not read from the reply; it is always passed as an
                        // empty string.
                        String tipoAlongamento = "";
                        especificacao = exercicio.getString("especificacao");
                        id = exercicio.getString("id");
                        descricao = exercicio.getString("descricao");
                        observacoes = exercicio.getString("observacoes");

                        s = new Alongamentos(plano, nome, sequencia, series, tempo, tipoAlongamento,
                                especificacao, id, descricao, observacoes);

                        // Same category fallback, defaulting to 4.
                        if (exercicio.has("exerciseMainCategory")) {
                            s.exerciseMainCategory = exercicio.getInt("exerciseMainCategory");
                        } else { //não vem no payload - usa a categoria por defeito
                            s.exerciseMainCategory = 4;
                        }
                        if (exercicio.has("imageUrl")) {
                            s.imageUrl = exercicio.getString("imageUrl");
                        }
                        if (exercicio.has("prescriptionValues")) {
                            JSONArray prescriptionValues = exercicio.getJSONArray("prescriptionValues");
                            for (int k = 0; k < prescriptionValues.length(); k++) {
                                JSONObject prescriptionValuesObject = prescriptionValues.getJSONObject(k);
                                String tag = prescriptionValuesObject.getString("tag");
                                String parametro = prescriptionValuesObject.getString("parametro");
                                String valorPrescrito = prescriptionValuesObject.getString("valorPrescrito");
                                s.addPrescriptionValues(new SubPlanoTreino.PrescriptionValue(tag, parametro, valorPrescrito));
                            }
                        }
                        planoTreino.insereExercicio(s);
                        break;
                    // Group classes carry no category, image or prescription values, and their
                    // week day comes from the reply.
                    case 5:
                        nome = exercicio.getString("nome");
                        sequencia = exercicio.getString("sequencia");
                        dia_semana = exercicio.getString("dia_semana");
                        String hora = exercicio.getString("hora");
                        String duracao = exercicio.getString("duracao");
                        String gasto_calorico = exercicio.getString("gasto_calorico");
                        String localAtividade = exercicio.getString("localAtividade");
                        String nickname = exercicio.getString("nickname");
                        String numFuncionario = exercicio.getString("numFuncionario");
                        String nome_imagem = exercicio.getString("nome_imagem");
                        String descricao_breve = exercicio.getString("descricao_breve");
                        String code = exercicio.getString("code");
                        String lotacaoTotal = exercicio.getString("lotacaoTotal");
                        especificacao = exercicio.getString("especificacao");
                        id = exercicio.getString("id");
                        observacoes = exercicio.getString("observacoes");

                        // Group classes get the fixed plan letter 'Z' instead of one read from the
                        // reply.
                        s = new AulasGrupo('Z', nome, sequencia, dia_semana, hora, duracao, gasto_calorico, localAtividade, nickname, numFuncionario, nome_imagem,
                                descricao_breve, code, lotacaoTotal, especificacao, id, observacoes);
                        planoTreino.insereExercicio(s);
                        break;
                }
                /**
                 * Carregar o array de Objectos*/
                JSONArray lastRecords = exercicio.getJSONArray("lastRecords");
                // "lastRecords" is read for every exercise before the null check, so even an
                // exercise of unknown type must have this array or the whole parse fails.
                Integer id;
                Integer fkIdRelacaoEvolucaoGruposTreino;
                String registo;
                Integer idEvolucoesTreino;
                String descricao;
                String iconName;
                String abreviatura;
                // Records, video flag, finished flag and exercise id are set after the object has
                // already been passed to insereExercicio.
                if (s != null) {
                    for(int k = 0; k < lastRecords.length(); k++){
                        JSONObject o = (JSONObject)lastRecords.get(k);
                        id = o.getInt("id");
                        fkIdRelacaoEvolucaoGruposTreino = o.getInt("fk_idRelacaoEvolucaoGruposTreino");
                        registo = o.getString("registo");
                        idEvolucoesTreino = o.getInt("idEvolucoesTreino");
                        descricao = o.getString("descricao");
                        iconName = o.getString("iconName");
                        abreviatura = o.getString("abreviatura");
                        s.addLastRecord(new SubPlanoTreino.Record(id, fkIdRelacaoEvolucaoGruposTreino, registo, idEvolucoesTreino, descricao, iconName, abreviatura));
                    }
                    // The video flag is passed on as the raw string from the reply.
                    s.setVideo(exercicio.getString("hasVideo"));
                    // Only the exact text "1" counts as finished; "0", "true" or any other value
                    // gives false.
                    s.setFinalizado(exercicio.getString("finalizado").equals("1")? true : false);
                    // Parsed from text; this is a NumberFormatException rather than a
                    // JSONException if the value is not numeric.
                    s.setId_planoExercicio(Integer.parseInt(exercicio.getString("id_planoExercicio")));
                }
            }
            /*Processar um json-array com os tipos de evolução*/
            JSONArray evolucoesPlanoTreino = new JSONObject(JSONString).getJSONArray("evolutionsTypes");
            // Groups the evolution types by training group id, keeping the order they arrive in,
            // e.g. entries with group ids 7, 7, 9 give {7: [first, second], 9: [third]}.
            HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> grupos = new HashMap<>();
            for(int i = 0; i < evolucoesPlanoTreino.length(); i++){
                JSONObject o = evolucoesPlanoTreino.getJSONObject(i);
                Integer idGruposPlanoTreino = o.getInt("idGruposPlanoTreino");
                Integer idRelacaoEvolucaoGruposTreino = o.getInt("idRelacaoEvolucaoGruposTreino");
                String descricaoGrupoTreino = o.getString("descricaoGrupoTreino");
                String chartIndex = o.getString("chartIndex");
                Integer idEvolucoesTreino = o.getInt("idEvolucoesTreino");
                String descricao = o.getString("descricao");
                String iconName = o.getString("iconName");
                String abreviatura = o.getString("abreviatura");
                String tipoResposta = o.getString("tipoResposta");
                String regex = o.getString("regex");
                EvolucaosPlanoTreino evolucoes = new EvolucaosPlanoTreino(idRelacaoEvolucaoGruposTreino,
                        idGruposPlanoTreino, descricaoGrupoTreino, chartIndex, idEvolucoesTreino, descricao, iconName,
                        abreviatura, tipoResposta, regex);
                // The first entry of a group creates its list; later entries with the same id are
                // appended to it.
                if ( grupos.containsKey(idGruposPlanoTreino)){
                    grupos.get(idGruposPlanoTreino).add(evolucoes);
                }else{
                    grupos.put(idGruposPlanoTreino, new ArrayList<EvolucaosPlanoTreino>());
                    grupos.get(idGruposPlanoTreino).add(evolucoes);
                }
            }
            // The grouped map is handed to the model as a whole, replacing rather than merging.
            planoTreino.setEvolucoesPlanoTreino(grupos);

            // The end-of-plan evolution list is optional; without it the method succeeds after
            // setting the grouped types.
            if (!new JSONObject(JSONString).has("planEvolutionsTypes")) {
                return true;
            }
            // Each entry uses the shorter EvolucaosPlanoTreino constructor and is appended to the
            // model's end-of-plan list.
            JSONArray fichaFinalTreino = new JSONObject(JSONString).getJSONArray("planEvolutionsTypes");
            for(int i = 0; i < fichaFinalTreino.length(); i++){
                JSONObject o = fichaFinalTreino.getJSONObject(i);
                Integer idEvolucoesTreino = o.getInt("idEvolucoesTreino");
                String descricao = o.getString("descricao");
                String abreviatura = o.getString("abreviatura");
                String tipoResposta = o.getString("tipoResposta");
                String regex = o.getString("regex");
                EvolucaosPlanoTreino ep = new EvolucaosPlanoTreino(idEvolucoesTreino, descricao, abreviatura, tipoResposta, regex);
                planoTreino.addEvolucoesFinalizarPlanoTreino(ep);
            }
            return true;

        }catch(JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies the plan's descriptive data (goal, trainer, body measures, pathologies, dates) into
     * preferences as display-ready strings. An absent "getDataTrainingPlan" array leaves nothing
     * to write and still returns true; a missing field inside an entry returns false.
     */
    private boolean preencherDadosPlanoTreino(String JSONString){
        try{
            // Starts with an empty array so the loop below simply does nothing when the key is
            // absent.
            JSONArray array = new JSONArray();
            if (new JSONObject(JSONString).has("getDataTrainingPlan")) {
                array = new JSONObject(JSONString).getJSONArray("getDataTrainingPlan");
            }
            for(int i = 0; i < array.length(); i++){
                JSONObject plano = array.getJSONObject(i);
                String massa_gorda;
                // A JSON null comes back from getString as the text "null", which is shown as
                // "---" instead.
                if (plano.getString("massa_gorda") == null ||
                        plano.getString("massa_gorda").equalsIgnoreCase("null")) {

                    massa_gorda = "---";
                } else {
                    massa_gorda = plano.getString("massa_gorda");
                }
                /*Construir a string das patologias*/
                String patologias;
                // Builds the pathology text from resource strings: a fixed prefix, then one piece
                // for each flag equal to 1 in this fixed order, then a final full stop. For
                // example cifose=1 and all others 0 gives TrainingPlanLoader_1 +
                // TrainingPlanLoader_2 + ".".
                try{
                    patologias = context.getString(R.string.TrainingPlanLoader_1);
                    // Each flag is parsed from text, so a missing key or a non-numeric value
                    // throws and is caught below.
                    int check = Integer.parseInt(plano.getString("cifose"));
                    if(check == 1) {
                        patologias += context.getString(R.string.TrainingPlanLoader_2);
                    }else;
                    check = Integer.parseInt(plano.getString("hiperlordose"));
                    if(check == 1) {
                        patologias += context.getString(R.string.TrainingPlanLoader_3);
                    }else;
                    check = Integer.parseInt(plano.getString("escleose"));
                    if(check == 1) {
                        patologias += context.getString(R.string.TrainingPlanLoader_4);
                    }else;
                    check = Integer.parseInt(plano.getString("costa_plana"));
                    if(check == 1) {
                        patologias += context.getString(R.string.TrainingPlanLoader_5);
                    }else;
                    check = Integer.parseInt(plano.getString("genorecurvado"));
                    if(check == 1) {
                        patologias += context.getString(R.string.TrainingPlanLoader_6);
                    }else;
                    check = Integer.parseInt(plano.getString("genoflexo"));
                    if(check == 1) {
                        patologias += context.getString(R.string.TrainingPlanLoader_7);
                    }else;
                    check = Integer.parseInt(plano.getString("genovalgo"));
                    if(check == 1) {
                        patologias += context.getString(R.string.TrainingPlanLoader_8);
                    }else;
                    check = Integer.parseInt(plano.getString("genovaro"));
                    if(check == 1) {
                        patologias += context.getString(R.string.TrainingPlanLoader_9);
                    }else;
                    check = Integer.parseInt(plano.getString("pe_plano"));
                    if(check == 1) {
                        patologias += context.getString(R.string.TrainingPlanLoader_10);
                    }else;
                    check = Integer.parseInt(plano.getString("pe_cavo"));
                    if(check == 1) {
                        patologias += context.getString(R.string.TrainingPlanLoader_11);
                    }else;
                    check = Integer.parseInt(plano.getString("pe_supinado"));
                    if(check == 1) {
                        patologias += context.getString(R.string.TrainingPlanLoader_12);
                    }else;
                    check = Integer.parseInt(plano.getString("pe_pronado"));
                    if(check == 1) {
                        patologias += context.getString(R.string.TrainingPlanLoader_13);
                    }else;
                    check = Integer.parseInt(plano.getString("pe_abduto"));
                    if(check == 1) {
                        patologias += context.getString(R.string.TrainingPlanLoader_14);
                    }else;
                    check = Integer.parseInt(plano.getString("pe_convergente"));
                    if(check == 1) {
                        patologias += context.getString(R.string.TrainingPlanLoader_15);
                    }
                    // The full stop is appended even when no flag is 1, giving just the prefix
                    // followed by ".".
                    patologias += ".";
                }catch(Exception e){
                    // Any failure while building the text discards the partial result and uses the
                    // no-pathologies string.
                    patologias = context.getString(R.string.no_pathologies);
                }
                // With several entries in the array, each one overwrites the same keys, so the
                // last entry's values remain.
                SharedPreferences.Editor editor = prefs.edit();
                // Values are stored formatted for display, most with a leading space and some with
                // units, e.g. altura "175" is saved as " 175cm" and frequencia "3" as " 3x p/
                // semana".
                editor.putString("programaTreino", "Programa de "+plano.getString("Objectivo"));
                editor.putString("emailProf", plano.getString("email"));
                editor.putString("metodoTreino", " " + plano.getString("metodoTreino"));
                editor.putString("modoAplicacao", " " +plano.getString("modoAplicacao"));
                editor.putString("tipoTrabalhoMuscular", " " + plano.getString("tipoTrabalhoMuscular"));
                editor.putString("intensidade", " " + plano.getString("intensidade"));
                editor.putString("altura", " " + plano.getString("altura") + "cm");
                editor.putString("peso", " " + plano.getString("peso") + "Kg");
                editor.putString("massa_gorda", massa_gorda);
                editor.putString("frequenciaTreino", " " + plano.getString("frequencia") + "x p/ semana");
                editor.putString("observacoesTreino", " " + plano.getString("observacoes"));
                editor.putString("professor", " " + plano.getString("Professor"));
                // The plan type is always stored as this fixed label, whatever the reply contains.
                editor.putString("tipoPlanoTreino", "MUSCULAÇÃO");
                editor.putString("inicioPlano", plano.getString("inicio"));
                editor.putString("fimPlano", plano.getString("fim"));
                editor.putString("patologias", patologias);
                editor.putString("idade", plano.getString("idade"));
                editor.putString("sexo", plano.getString("sexo"));
                editor.apply();
            }
            return true;

        }catch(JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Actualiza o menu de planos de treino com os planos disponíveis.
     */
    private boolean getTrainingPlans(String JSONString){
        // Collects the plan letters as "A;B;C;" so they can be split later to find the plan after
        // the last one used.
        String letrasPlanos = "";
        try{
            // A missing "getNumberTrainingPlans" array throws, fails the step and leads to a
            // failure report from onSuccess.
            JSONArray numberTrainingPlans = new JSONObject(JSONString).getJSONArray("getNumberTrainingPlans");
            StringBuilder valuesBuilder = new StringBuilder();
            for (int i = 0; i < numberTrainingPlans.length(); i++){
                JSONObject obj = numberTrainingPlans.getJSONObject(i);
                // Each menu entry is the localized label, a space and the letter, each followed by
                // ";", e.g. three plans give "label A;label B;label C;".
                valuesBuilder.append(context.getString(R.string.training_plan_list_exercicses_label) + " " + obj.getString("plano"));
                valuesBuilder.append(";");
                letrasPlanos +=  (obj.getString("plano")+";");
            }
            // The editor is kept and reused for the date and rotation writes below.
            SharedPreferences.Editor spEditor = prefs.edit();
            spEditor.putString("listOfPlans", valuesBuilder.toString());
            spEditor.apply();
            // Dates are compared as "dd-MM-yyyy" text, so the rotation below runs at most once per
            // calendar day unless LastTrainingPlan is absent.
            String currentDateString = (String) DateFormat.format("dd-MM-yyyy", new Date().getTime());

            // On the very first run no date is stored yet; today's date is saved and used so this
            // case is not treated as a day change.
            String lastDateString = prefs.getString("LastTrainingPlanDate", "");
            if(lastDateString.length() == 0){
                spEditor.putString("LastTrainingPlanDate", currentDateString);
                spEditor.commit();
                lastDateString = currentDateString;
            }
            // Runs on a new day, or on any day while no LastTrainingPlan key exists, and advances
            // the plan to train next.
            if(!lastDateString.equalsIgnoreCase(currentDateString) || !prefs.contains("LastTrainingPlan")){
                spEditor.putString("LastTrainingPlanDate", currentDateString);
                // A missing or empty last plan sets the menu plan to "A" and leaves
                // LastTrainingPlan itself unwritten.
                String lastPlano = prefs.getString("LastTrainingPlan", "");
                if(lastPlano.length() == 0){
                    spEditor.putString("planoTreinoMenu", "A");
                    spEditor.commit();
                }else{
                    //restorar o plano a seguir.
                    String letrasPlanosArray[] = letrasPlanos.split(";");
                    // Moves LastTrainingPlan to the letter after the stored one, wrapping from
                    // last to first; with "A;B;C;" split into [A, B, C], "B" becomes "C" and "C"
                    // becomes "A". split drops the trailing empty piece, so the wrap lands on a
                    // real letter.
                    for(int i= 0; i < letrasPlanosArray.length; i++){
                        // Comparison ignores case and uses the value read before the loop, since
                        // the editor change is not yet visible through prefs; a letter not in the
                        // list leaves the key unchanged.
                        if(letrasPlanosArray[i].equalsIgnoreCase(lastPlano)){
                            if(i==letrasPlanosArray.length-1){
                                spEditor.putString("LastTrainingPlan", letrasPlanosArray[0]);
                            }else{
                                spEditor.putString("LastTrainingPlan", letrasPlanosArray[i+1]);
                            }
                        }
                    }

                }
                spEditor.commit();
            }


            // "getOpenPlans" is required; a missing array throws and the success call below is
            // never made.
            JSONArray openPlansString = new JSONObject(JSONString).getJSONArray("getOpenPlans");

            // The static list is replaced on each load, so readers see only the open plan names
            // from the latest successful reply.
            openPlans = new ArrayList<>();

            for (int i = 0; i < openPlansString.length(); i++){
                String planOpen = openPlansString.getJSONObject(i).getString("nome");
                openPlans.add(planOpen);
            }

            // The default plan is the first character of "defaultPlan" when present, otherwise
            // 'A'.
            char planoToOpen = 'A';
            if (new JSONObject(JSONString).has("defaultPlan")) {
                planoToOpen = new JSONObject(JSONString).getString("defaultPlan").charAt(0);
            }

            // This is the only place success is reported, and only after every parse step has
            // finished.
            observer.initPlan(true, planoToOpen);

            return true;
        }catch(JSONException e){
            e.printStackTrace();
            return false;
        }
    }

    /** Implementação de TokenObserver — re-tenta carregar após renovação de token. */
    @Override
    public void onTokenChange(Integer token) {
        // Called by the token subject; a generated token repeats the saved request, and any other
        // value means renewal failed and the session is closed.
        if(token == AccessTokenUtilities.TOKEN_GERADO){
            // The retry needs the marker and both saved ids; otherwise the notification only
            // clears the marker.
            if(requestToReload != null && (requestToReload == 1) && (numSocioToReload != null) && (id_planoTreinoToReload != null)){
                loadTrainingPlan(numSocioToReload, id_planoTreinoToReload);
                // The saved ids are cleared after the retry is issued, so a later renewal
                // notification does not repeat it; a new rejection stores them again.
                numSocioToReload = null;
                id_planoTreinoToReload = null;
            }
            // The marker is cleared in both cases so that a later token notification, with no
            // rejection in between, does nothing.
            requestToReload = null;

        }else{
            //abrir actividade de login
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            context.getSharedPreferences(
                    "com.ovg_manager", Context.MODE_PRIVATE);
            // The user is sent to the login screen after the plan model has been cleared.
            Intent intent = new Intent(context, VirtualGymMainLoginActivity.class);
            // CLEAR_TOP removes activities above an existing login activity, and the calling
            // Activity is finished, which needs the Activity cast.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            ((Activity)context).finish();
        }
    }
}
