/*
 * Central table of the app's backend addresses and fixed values. It holds relative API paths,
 * chart and image URLs that are absolute, training-plan labels and class-name strings, numeric
 * limit tables and colour ids, plus two static helpers that show a blocking dialog.
 * WEB_SERVICES_GYM_NAME must come before BASE_URL, and BASE_URL before the URLs derived from it,
 * because static fields are set in textual order when the class loads.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Constantes necessarias para o funcionamento da app, varios url necessarios
 * para fazer toda a comunicacao entre app e API
 */
public class Constants {

    public static final String WEB_SERVICES_GYM_NAME = "FMFitnessMove";
    /**
     * The backend's address; the system property "baseUrl" points it elsewhere (tests, the stub server).
     * Declared first, so that the URLs below that are built from it read it set.
     */
    public static final String BASE_URL = System.getProperty("baseUrl", "https://" + WEB_SERVICES_GYM_NAME.toLowerCase() + ".gymplatform.example/");

    // variavel publica e estatica usada para fazer queries de trainning plans
    public static final String TRAINING_PLAN_URL = "api.php";
    /**
     * A relative path with its query string and no host, unlike the absolute chart and image URLs
     * further down.
     */
    public static final String REGIST_URL = "apiUsers.php?method=insertUser";



    //responsavel por enviar o registration id do GCM
    public static final String GCM_ADD_REGID_URL = "apiPushNotifications.php?method=addEmployeeGCM";
    public static final String CREATE_USER_URL = "aws_sdk/aws-php-sample/sample_upload_mobile.php";
    public static final String LOGIN_URL = "apiUsers.php?method=loginUserEmployee";
    /**
     * The same script as PRINT_API_TRAINING_PLAN_URL with the method query already added; both
     * begin with a slash, unlike the other relative paths.
     */
    public static final String PRINT_TRAINING_PLAN_URL = "/pdf.php?method=generateTrainingPlanInPDF";
    public static final String PRINT_API_TRAINING_PLAN_URL = "/pdf.php";
    public static final String TASKS_URL = "apiTasks.php";
    public static final String USERS_URL = "apiUsers.php";
    public static final String CLOSE_TASK = "apiTasks.php?method=closeTask";
    public static final String CANCEL_TASK = "apiTasks.php?method=forceToCloseTask";
    public static final String TASKS_UPDATE_OBSERVATIONS = "apiTasks.php?method=updateObservationOfTask";
    public static final String UPDATE_RESPONSIBLE_OF_TASK = "apiTasks.php?method=updateResponsibleOfTask";
    public static final String GETALLGYMSOFEMPLOYEES = "apiUsers.php?method=getAllGymsOfEmployees";

    /**
     * Concatenated at compile time to "api.php?method=finishTrainingPlanOfClient", so renaming
     * TRAINING_PLAN_URL moves every URL built from it.
     */
    public static final String URL_FINALIZE_TRAINING_PLAN = TRAINING_PLAN_URL + "?method=finishTrainingPlanOfClient";

    /**
     * The three evolution endpoints share the api.php script and differ only in the method named
     * in the query.
     */
    public static final String EVOLUTION_BODYBUILDING_URL = TRAINING_PLAN_URL + "?method=addBodyBuildingEvolutions";
    public static final String EVOLUTION_CARDIO_URL = TRAINING_PLAN_URL + "?method=addCardioEvolutions";
    public static final String EVOLUTION_FUNCTIONALTRAINING_URL = TRAINING_PLAN_URL + "?method=addFunctionalTrainingEvolutions";

    //url que atualiza a foto do user
    public static final String UPDATE_USER_PHOTO_URL = "aws_sdk/aws-php-sample/sample_update_user_mobile_photo.php";
    //url que atualiza os dados do user
    public static final String UPDATE_USER_URL = "aws_sdk/aws-php-sample/sample_update_user_mobile.php";
    public static final String URL_GERAL_CHARTS = Constants.BASE_URL + "charts/index.php";
    /**
     * Fixed absolute http addresses that do not use BASE_URL, so the baseUrl property does not
     * redirect these three chart pages.
     */
    public static final String URL_CARDIO_CHARTS = "http://www.gymplatform.example/examplegym/charts/areaChart/indexCardio.php";
    public static final String URL_MUSCULACAO_CHARTS = "http://www.gymplatform.example/examplegym/charts/areaChart/indexMusculacao.php";
    public static final String URL_TREINOFUNCIONAL_CHARTS = "http://www.gymplatform.example/examplegym/charts/areaChart/indexTreinoFuncional.php";
    /**
     * These spell out "api.php" or "apiUsers.php" literally rather than reusing TRAINING_PLAN_URL
     * or USERS_URL, so changing those fields does not change these.
     */
    public static final String URL_GET_LAST_PHYSICALCONDICTION = "apiUsers.php?method=getLastPhysicConditionEvaluation";
    public static final String URL_GET_HISTORIC_OF_EVOLUTIONS_BY_PARAMETER = "api.php?method=getHistoricOfEvolutionsByParameter";
    public static final String URL_UPDATE_REGIST_IN_HISTORIC_OF_EVOLUTIONS = "api.php?method=updateRegistInHistoricOfEvolutions";

    /**
     * Notification endpoints, all methods on the users script, covering send, list, detail, delete
     * and read-state calls.
     */
    public static final String URL_POST_SEND_NOTIFICATION= "apiUsers.php?method=sendNotificationToClientOrEmployee";
    public static final String URL_POST_SEND_MULTIPLE_NOTIFICATION= "apiUsers.php?method=sendNotificationToMultipleClients";
    public static final String URL_GET_ALL_NOTIFICATIONS = "apiUsers.php?method=getAllNotificationsOfEmployee";
    public static final String URL_GET_DETAILS_NOTIFICATIONS = "apiUsers.php?method=getAllNotificationDetails";
    public static final String URL_GET_DETAILS_NOTIFICATIONS_OF_CLIENT_BY_SUBJECT = "apiUsers.php?method=getAllNotificationDetailsOfEmployeeBySubject";
    public static final String URL_NOTIFICATION_DELETE_NOTIFICATION_MESSAGE = "apiUsers.php?method=deleteNotificationOfClientOrEmployee";
    public static final String URL_NOTIFICATION_DELETE_ALL_NOTIFICATION_CONVERSATION = "apiUsers.php?method=deleteAllNotificationOfClientOrEmployeeBySubject";
    public static final String URL_NOTIFICATION_READED = "apiUsers.php?method=setNotificationAsReaded";
    public static final String URL_GET_NUMBER_OF_NOTIFICATIONS = "apiUsers.php?method=getNumberOfUnreadNotificationsOfEmployee";

    /**
     * Group-class endpoints: listing and details by employee, then reservation history for one
     * class.
     */
    public static final String URL_GET_ALL_GROUP_CLASSES_FUNC = "apiGroupClasses.php?method=getAllGroupClassesMapByEmployee";
    public static final String URL_GET_DETAILS_GROUP_CLASSES = "apiGroupClasses.php?method=getDetailsGroupClassFromEmployee";
    public static final String URL_GET_HISTORY_ALL_GROUP_CLASSES_FROM_ID = "apiGroupClasses.php?method=getHistoricOfReservationsByGroupClass";

    /**
     * Actions on a client's bookings: blocking pre-reservations and removing a pre-reservation or
     * a reservation.
     */
    public static final String URL_GROUP_CLASSES_BLOCK_CLIENT = "apiGroupClasses.php?method=blockClientMakePreReservationsToGroupClasses";
    public static final String URL_GROUP_CLASSES_REMOVE_PRE_RESERVE = "apiGroupClasses.php?method=removePreReservationOfClientToActivityGroupClasses";
    public static final String URL_GROUP_CLASSES_REMOVE_RESERVE = "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses";
    /**
     * Like URL_GERAL_CHARTS, this follows BASE_URL and so moves with the baseUrl property.
     */
    public static final String URL_GROUP_CLASSES_HISTORY_CHARTS = Constants.BASE_URL + "charts/groupClasses/historyAssiduityMobile.php";

    // Plano de treino
    public static final String TIPO_PLANO_TREINO_FUNCIONAL = "TREINO FUNCIONAL";
    /**
     * Plan-type labels in upper case; the musculação label contains non-ASCII characters, so
     * string matches against it depend on the same encoding.
     */
    public static final String TIPO_PLANO_MUSCULACAO = "MUSCULAÇÃO";
    public static final String TIPO_PLANO_CARDIO = "CARDIO FITNESS";
    public static final String TIPO_PLANO_ALONGAMENTOS = "ALONGAMENTOS";

    /**
     * Plain class-name strings; CardioFitness and Alongamentos match the simple names of the
     * SubPlanoTreino subclasses of the same name.
     */
    public static final String CLASS_PLANO_TREINO_FUNCIONAL = "TreinoFuncional";
    public static final String CLASS_PLANO_MUSCULACAO = "Musculacao";
    public static final String CLASS_PLANO_CARDIO = "CardioFitness";
    public static final String CLASS_PLANO_ALONGAMENTOS = "Alongamentos";

    /**
     * MIME types for PDF and JSON content.
     */
    public static final String CONTENT_TYPE_PDF = "application/pdf";
    public static final String CONTENT_TYPE_JSON = "application/json";

    //para o verify
    //o nome da academia de onde o user é, para enviar para a API a informacao
    // a API retorna ao user apenas a informacao necessaria para esta academia
    public static final String GYM_NAME_SHORT = "FMFitnessMove";

    // nome completo da academia de onde o user é, para ao pedir os dados a
    // API, para verificar se é do centro!
    public static final String GYM_NAME = "FProjeto Base OvgM Fitness Move";
    /**
     * Image folder addresses that end in a slash, so a file name can be appended directly.
     */
    public static final String AMAZON_IMAGES_URL = "https://cdn.gymplatform.example/images/examplegym/exercises/";
    public static final String AMAZON_GYM_NAME = "FMFitnessMove";
    public static final String AMAZON_USER_IMAGES_URL = "https://cdn.gymplatform.example/images/examplegym/users/";
    public static final String AMAZON_USER_IMAGES_URL_GROUP_CLASSES= "https://cdn.gymplatform.example/images/examplegym/group_classes/mobile/";
    public static final String AMAZON_USER_IMAGES_URL_PROF = "https://cdn.gymplatform.example/images/examplegym/users/employees/";
    // Nome para as SharedPreferences
    public static final String PREFS_NAME = "com.ovg_manager";

    /**
     * Each letter group holds five values keyed by the suffixes 25 to 65 in steps of 10, and
     * within every group the values never decrease as the suffix grows.
     */
    public static final int MAX_W_MG_25 = 20;
    public static final int MAX_W_MG_35 = 22;
    public static final int MAX_W_MG_45 = 25;
    public static final int MAX_W_MG_55 = 27;
    public static final int MAX_W_MG_65 = 27;

    public static final int MAX_E_MG_25 = 10;
    public static final int MAX_E_MG_35 = 15;
    public static final int MAX_E_MG_45 = 18;
    public static final int MAX_E_MG_55 = 20;
    public static final int MAX_E_MG_65 = 21;

    public static final int MAX_G_MG_25 = 16;
    public static final int MAX_G_MG_35 = 20;
    public static final int MAX_G_MG_45 = 23;
    public static final int MAX_G_MG_55 = 25;
    public static final int MAX_G_MG_65 = 25;

    public static final int MAX_B_MG_25 = 24;
    public static final int MAX_B_MG_35 = 24;
    public static final int MAX_B_MG_45 = 29;
    public static final int MAX_B_MG_55 = 30;
    public static final int MAX_B_MG_65 = 30;

    /**
     * The W_-prefixed tables repeat the same layout, and every value is larger than its
     * counterpart without the prefix, for example W_MAX_E_MG_25 is 19 against MAX_E_MG_25 at 10.
     */
    public static final int W_MAX_W_MG_25 = 28;
    public static final int W_MAX_W_MG_35 = 29;
    public static final int W_MAX_W_MG_45 = 32;
    public static final int W_MAX_W_MG_55 = 34;
    public static final int W_MAX_W_MG_65 = 35;

    public static final int W_MAX_E_MG_25 = 19;
    public static final int W_MAX_E_MG_35 = 20;
    public static final int W_MAX_E_MG_45 = 23;
    public static final int W_MAX_E_MG_55 = 25;
    public static final int W_MAX_E_MG_65 = 26;

    public static final int W_MAX_G_MG_25 = 25;
    public static final int W_MAX_G_MG_35 = 25;
    public static final int W_MAX_G_MG_45 = 29;
    public static final int W_MAX_G_MG_55 = 31;
    public static final int W_MAX_G_MG_65 = 32;

    public static final int W_MAX_B_MG_25 = 31;
    public static final int W_MAX_B_MG_35 = 33;
    public static final int W_MAX_B_MG_45 = 36;
    public static final int W_MAX_B_MG_55 = 38;
    public static final int W_MAX_B_MG_65 = 38;

    //id para as cores
    public static final int BLUE_COLOR = 73;
    public static final int GREEN_COLOR = 180;
    public static final int RED_COLOR = 53;


    /**
     * The only non-final field here, holding a single entry; Java allows the trailing comma after
     * it.
     */
    public static String[] VERIFY_GYM_GROUP_CLASSES_PRESENCE = new String[]{
            "Arena",
    };

    /**
     * Stores nothing, since the gym-name fields are final; it only shows the two given names in a
     * dialog that tells the user to restart the app.
     */
    public static void updateGymName(Context context, String adminAppGymNameShort, String adminAppWebServicesGymName) {

        showAlertDialogMessage(context, "Update DONE", "Please close this app and turn it on again\n\n" +
                "GymNameShort : " + adminAppGymNameShort +
                "\nWebServiceGymName : " + adminAppWebServicesGymName);
    }

    /**
     * The same as the overload above, with the full gym name added as the first line of the
     * message.
     */
    public static void updateGymName(Context context, String adminAppGymName, String adminAppGymNameShort, String adminAppWebServicesGymName) {

        showAlertDialogMessage(context, "Update DONE", "Please close this app and turn it on again\n\n" +
                "GymName : " + adminAppGymName +
                "\nGymNameShort : " + adminAppGymNameShort +
                "\nWebServiceGymName : " + adminAppWebServicesGymName);
    }
    /**
     * Builds, creates and shows the dialog in one call and keeps no reference to it, so callers
     * cannot dismiss it themselves.
     */
    private static void showAlertDialogMessage(Context context, String title, String message) {


        // The context must be able to host a window, normally an Activity, and the dialog has to
        // be shown from the UI thread.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // set dialog message
        alertDialog
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false);

        // Because setCancelable(false) blocks the back key and outside touches, this button is the
        // only way to close the dialog.
        alertDialog.setPositiveButton("OK!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // cancel() dismisses the dialog; no cancel listener is registered, so nothing else
                // runs.
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialogReal = alertDialog.create();

        // show it
        alertDialogReal.show();

    }

}
