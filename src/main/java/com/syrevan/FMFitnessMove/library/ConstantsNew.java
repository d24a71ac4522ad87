/*
 * Collects values shared across the app. These are relative server method paths, which start with
 * no slash and are meant to be joined to a base URL ending in one; media URLs; integer codes
 * grouped by base value; weekday lists and name-to-id maps; string resource id lists for
 * repetition options; and numbered access ids. Most members are final, but several static fields
 * (the base and media URLs, the two Boolean flags and the access ids) are plain mutable statics,
 * so any class can change them for the whole process. setWEEKDAYS rewrites WEEK_DAYS in place,
 * while WEEK_DAYS_ID keeps its fixed keys.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Activity;

import com.syrevan.FMFitnessMove.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Has only static members and no instance state, so nothing here needs an object of the class.
 */
public class ConstantsNew {
    /**
     * Boxed Boolean that starts as true; it can be reassigned anywhere, and assigning null would
     * make any unboxing read such as an if test throw NullPointerException.
     */
    public static Boolean canMediaFullScreenOpen = true;

    public static String BASE_URL_HTTP = System.getProperty("baseUrl", "https://" + "DemoClub".toLowerCase() + ".platform.example/");

    /**
     * Keeps the club name's original case and has no trailing slash, unlike the message and body
     * image URLs below, so a file name appended here needs its own leading slash.
     */
    public static String IMAGE_EXERCISES_URL = "https://cdn.platform.example/media/images/"+ "DemoClub";

    /**
     * Each path already carries "?method=...", so any further query parameters must be joined with
     * "&", not a second "?".
     */
    public static final String ADD_RESERVATION_OF_CLIENT =  "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClasses";
    public static final String ADD_RESERVATION_OF_CLIENT_GUEST =  "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesGuestMember";
    public static final String ADD_MULTIPLE_RESERVATION =  "apiImportInfo.php?method=addMultipleReservations";

    public static final String GET_RESERV_CONFIGS = "apiCalendarAndSchedule.php?method=getAllCalendarConfigurationsForClientApp";

    public static final String CONFIRM_RESERVATION =  "apiCalendarAndSchedule.php?method=updateConfirmationStatusOfReservation";
    public static final String CONFIRM_RESERV =  "apiGroupClasses.php?method=updateConfirmationStatusOfReserv";
    public static final String ADD_GENERIC_RESERVATION =  "apiCalendarAndSchedule.php?method=addGenericReservation";
    public static final String REMOVE_GENERIC_RESERVATION =  "apiCalendarAndSchedule.php?method=deleteRoomReservation";

    public static final String GET_TRAIN_PLAN = "api.php?method=getTraininPlanMobileByID";
    public static final String GET_TRAINING_PLAN_NEW = "api.php?method=getTrainingPlanInformationById";
    public static final String CREATE_TRAIN_PLAN_WITH_EXERCICES =  "api.php?method=createTrainingPlan";
    public static final String ADD_NEW_PLAN = "api.php?method=addNewTrainingPlan";
    public static final String UPDATE_PLAN =  "api.php?method=updateTrainingPlan";
    public static final String GET_ALL_EXERCISES =  "api.php?method=getExercisesMobile";
    public static final String UPDATE_TRAIN_PLAN_WITH_EXERCICES =  "api.php?method=updateTrainingPlanAndExercises";
    public static final String GET_ALL_TRAIN_PLAN_HISTORY =  "api.php?method=getHistoricalOfTrainingPlan";
    public static final String ADD_EXE_TO_PLAN =  "api.php?method=addAllExercisesToTrainingPlan";
    public static final String DELETE_PLAN = "api.php?method=deleteTrainingPlan";


    public static final String URL_GROUP_CLASSES_MAKE_PRERESERVE = "apiGroupClasses.php?method=addPreReservationOfClientToActivityGroupClasses";
    public static final String URL_GROUP_CLASSES_REMOVE_WAIT_LIST = "apiGroupClasses.php?method=removeClientFromWaitingListOfGroupClass";
    public static final String URL_GROUP_CLASSES_REMOVE_BLOCK_CLIENT = "apiGroupClasses.php?method=removeBlockClientMakePreReservationsToGroupClasses";
    /**
     * Same string as URL_GROUP_CLASSES_REMOVE_BLOCK_CLIENT, so both names reach the same server
     * method.
     */
    public static final String REMOVE_BLOCK = "apiGroupClasses.php?method=removeBlockClientMakePreReservationsToGroupClasses";
    public static final String URL_GET_DETAILS_GROUP_CLASSES = "apiGroupClassesCalendar.php?method=getWeeklyGroupClassReservations";

    public static final String GET_CALENDAR_AND_SCHEDULE = "apiCalendarAndSchedule.php?method=getCalendarAndSchedulesMobileNew";
    /**
     * Differs from GET_CALENDAR_AND_SCHEDULE only in the method name, which lacks the "MobileNew"
     * suffix.
     */
    public static final String GET_CALENDAR_AND_SCHEDULE2 = "apiCalendarAndSchedule.php?method=getCalendarAndSchedules";

    /**
     * A base code followed by two codes one and two above it (2000, 2001, 2002); the same pattern
     * recurs in several groups below.
     */
    public static final int ADD_RESERVATION = 2000;
    public static final int ADD_RESERVATION_RELOAD = 2001;
    public static final int ADD_RESERVATION_NO_RELOAD = 2002;


    public static final String REGIST = "apiUsers.php?method=createEmployeeAccount";
    public static final String FORGOT_PASSWORD_URL = "apiUsers.php?method=generateTokenToRecoverPassword";
    public static final String FORGOT_PASSWORD_WITH_EMAIL_URL = "apiUsers.php?method=generateTokenToRecoverPasswordWithEmail";
    public static final String URL_GET_ALL_NOTIFICATIONS_PAGED = "apiPushNotifications.php?method=getAllEmployeeNotificationsWithFilters";
    public static final String GENERATE_ACCESS_TOKEN = "apiUsers.php?method=generateTokenByEmployee";
    public static final String GET_ALL_REF_CARGOS = "apiUsers.php?method=getREF_Cargos";
    public static final String GET_ALL_REF_TIPO_HORARIO = "apiCalendarAndSchedule.php?method=getScheduleTypeByRole";

    public static final String SAVE_HORARIO_FUNCIONARIO = "apiCalendarAndSchedule.php?method=saveHorarioFuncionario";


    /**
     * Built with an anonymous ArrayList subclass whose instance initializer adds the items. Only
     * the reference is final, so the contents can still be changed. Index i holds the day whose id
     * in NEW_WEEK_DAYS_ID is i, e.g. index 2 "Quarta" maps to 2.
     */
    public static final ArrayList<String> NEW_WEEK_DAYS = new ArrayList<String>() {{
        add("Segunda");
        add("Terça");
        add("Quarta");
        add("Quinta");
        add("Sexta");
        add("Sabado");
        add("Domingo");
    }};
    public static final ArrayList<String> WEEK_DAYS = new ArrayList<String>() {{
        add("Todos");
        add("Segunda");
        add("Terça");
        add("Quarta");
        add("Quinta");
        add("Sexta");
        add("Sabado");
        add("Domingo");
    }};

    /**
     * Keyed by the original names. After setWEEKDAYS puts localized names into WEEK_DAYS, a lookup
     * with a name not among these keys returns null, and unboxing that null to int throws.
     */
    public static final HashMap<String, Integer> WEEK_DAYS_ID = new HashMap<String, Integer>() {{
        put("Todos", -1);
        put("Segunda", 0);
        put("Terça", 1);
        put("Quarta", 2);
        put("Quinta", 3);
        put("Sexta", 4);
        put("Sabado", 5);
        put("Domingo", 6);
    }};

    public static final HashMap<String, Integer> NEW_WEEK_DAYS_ID = new HashMap<String, Integer>() {{
        put("Segunda", 0);
        put("Terça", 1);
        put("Quarta", 2);
        put("Quinta", 3);
        put("Sexta", 4);
        put("Sabado", 5);
        put("Domingo", 6);
    }};

    /**
     * Holds one entry; contains on this list compares with String.equals, so a name must match
     * exactly, including case.
     */
    public static final ArrayList<String> HIDE_NEXT_EVALUDATION_DATE = new ArrayList<String>() {{
        add("VilaFit");
    }};


    public static final String CHANGE_READED_STATUS = "apiPushNotifications.php?method=setNotificationAsReaded";
    public static final String ARCHIVE_MESSAGE = "apiPushNotifications.php?method=updateArchiveStatus";


    /**
     * The only media URL here that is final; it ends with a slash, so a file name can be appended
     * directly.
     */
    public static final String AMAZON_USER_IMAGES_URL_MESSAGES_SERVER_THUMB = "https://www.platform.example/Tests/Media/Thumb/";
    /**
     * Mutable, unlike the thumb URL above, and ends with a slash so a file name can be appended
     * directly.
     */
    public static  String AMAZON_USER_IMAGES_URL_MESSAGEES = "https://cdn.platform.example/media/images/"+ "DemoClub" + "/message_media/";

    public static  String AMAZON_BODY_IMAGES_URL = "https://cdn.platform.example/media/images/" + "DemoClub" + "/users/body_images/";

    /**
     * MIME type string for JPEG images.
     */
    public static final String CONTENT_TYPE_IMAGE = "image/jpeg";

    /**
     * Script paths rather than "?method=" endpoints, so the first parameter added to them would
     * need "?".
     */
    public static final String ADD_CORPORAL_IMAGES = "aws_sdk/aws-php-sample/sample.php";

    public static final String ADD_IMAGE_TO_NOTIFICATION = "aws_sdk/aws-php-sample/addImageToNotification.php";

    /**
     * Named in lower camel case but still a final constant holding a relative path with a method
     * query.
     */
    public static final String getTasksByPage = "apiTasks.php?method=getTasksByPage";
    public static final String GET_ALL_MOBILE_FILTERS = "apiDynamicFilters.php?method=getAllMobileFilters";
    public static final String GET_ALL_TASK_TYPES = "apiTasks.php?method=getAllTaskTypeByEmployee";
    public static final String GET_AVAILABILITY = "apiTaskSugestions.php?method=getEmployeeAvailabilityForTaskForEmployee";
    public static final String ADD_TASK = "apiTasks.php?method=addTaskToEmployee";
    public static final String GET_ALL_CONFIRMATION_STATUS = "apiTasks.php?method=getConfirmationStatus";
    public static final String TASK_OPERATION = "apiTasks.php?method=tasksOperation";
    public static final String UPDATE_TASKS_ARCHIVED_STATUS = "apiTasks.php?method=updateTasksArchivedStatus";
    public static final String EDIT_TASK = "apiTasks.php?method=updateDateTimeOfTask";
    public static final String UPDATE_TASK = "apiTasks.php?method=updateTask";
    public static final String TASKS_UPDATE_OBSERVATIONS_NEW = "apiTasks.php?method=addTaskObservation";
    public static final String MANAGE_TASL_REMINDER = "apiCalendarAndSchedule.php?method=manageTaskReminder";

    public static final String CANCEL_SUGESTIONS = "apiTaskSugestions.php?method=cancelMultipleSugestions";
    public static final String ADD_SUGESTION = "apiTaskSugestions.php?method=addClientTaskSugestion";
    public static final String CONFIRM_SUGESTION = "apiTaskSugestions.php?method=confirmSugestion";
    public static final String GET_CALENDAR_AVAILABILITY_CONFIGS = "apiTaskSugestions.php?method=getCalendarAvailabilityConfigurationsForEmployees";

    public static final String CANCEL_PRE_RESERVATION_PT = "apiPTServices.php?method=cancelMultiplePreReservations";
    public static final String CONFIRM_PRE_RESERVATION_PT = "apiPTServices.php?method=confirmClientReservation";
    public static final String ADD_PRE_RESERVATION_PT = "apiPTServices.php?method=addPreReservationOfPtByEmployee";
    public static final String GET_AVAILABILITY_PT = "apiPTServices.php?method=getPtAvailabilityOfEmployee";
    public static final String GET_ALL_CHALLENGES_WITH_RANKING = "api.php?method=getAllChallengeWithRanking";
    public static final String GET_BLOCKS_OF_TIME = "apiCalendarAndSchedule.php?method=getRoomBlocks";
    public static final String GET_BLOCKS_DETAILS = "apiCalendarAndSchedule.php?method=getRoomBlockDetails";
    public static final String GET_BLOCK_RESERVATION_TYPES = "apiCalendarAndSchedule.php?method=getBlocksReservationTypes";
    public static final String GET_LIVE_LOTATIO = "apiCalendarAndSchedule.php?method=getLiveGymLotation";
    public static final String GET_GROUP_CLASSES = "apiGroupClasses.php?method=getAllGroupClassesTypeOnTrainPlan";
    public static final String GET_RANKING_OF_CHALLENGE = "api.php?method=getRankingOfChallenge";
    public static final String START_TRAINING_PLAN = "api.php?method=startTrainningPlan";


    public static final String SAVE_TRAIN_DAYS = "api.php?method=updateTrainningDaysOfClient";
    public static final String GET_ALL_TRAIN_DAYS = "api.php?method=getAllTrainningDaysOfClient";


    /**
     * Codes spaced 10000 apart, so each lies in a separate range; EXERCISE_SUCCESS sits one above
     * EDIT_GENERAL_INFO.
     */
    public static final int EDIT_GENERAL_INFO = 10000;
    public static final int EDIT_EXERCISE = 20000;
    public static final int ADD_EXERCISE = 30000;
    public static final int EDIT_VALUES = 40000;

    public static final int EXERCISE_SUCCESS = 10001;

    /**
     * WEB_CLOSE_TASK is 600 with replies 601 and 602, and WEB_GENERIC is 700, but its replies
     * reuse 601 and 602. A switch over these int constants therefore cannot list a close-task
     * reply and a generic reply as separate cases.
     */
    public static final int WEB_CLOSE_TASK = 600;
    public static final int WEB_CLOSE_TASK_RESPONSE_UPDATE = 601;
    public static final int WEB_CLOSE_TASK_RESPONSE_NO_UPDATE = 602;
    public static final int WEB_GENERIC = 700;
    public static final int WEB_GENERIC_UPDATE = 601;
    public static final int WEB_GENERIC_NO_UPDATE = 602;

    /**
     * The success code is the request code plus one (8000 to 8001, 8100 to 8101).
     */
    public static final int OPEN_FULL_SCREEN = 8000;
    public static final int OPEN_FULL_SCREEN_SUCESS = 8001;

    public static final int OPEN_MEDIA_DETAILS = 8100;
    public static final int OPEN_MEDIA_DETAILS_SUCESS = 8101;

    /**
     * Add and edit codes step by 100 (200 to 500), and codes 501 to 504 are extra variants beside
     * EDIT_TASK_REQUEST_CODE.
     */
    public static final int ADD_EVENT_REQUEST_CODE = 200;
    public static final int EDIT_EVENT_REQUEST_CODE = 300;
    public static final int ADD_TASK_REQUEST_CODE = 400;
    public static final int EDIT_TASK_REQUEST_CODE = 500;
    public static final int EDIT_TASK_REQUEST_OTHER_MEMBERS = 502;
    public static final int EDIT_TASK_REQUEST_REPETITION = 501;
    public static final int EDIT_TASK_REQUEST_DISP = 503;
    public static final int EDIT_TASK_REQUEST_GABINETE = 504;
    /**
     * Boxed Integer constants: Integer caching only covers -128..127, so comparing two of these
     * Integer objects with == is unreliable for values such as 3000. Use equals, or compare
     * against an int so the value is unboxed.
     */
    public static final Integer PRE_RESERVES_REQUEST_CODE = 3000;
    public static final Integer PRE_RESERVES_REQUEST_SUCCESS = 3001;
    public static final Integer PRE_RESERVES_REQUEST_NO_SUCCESS = 30012;
    public static final Integer REQUEST_CODE_TRAINING_PLAN = 5001;
    public static final Integer CHANGE_VALUES_PLAN_TRAINNING = 5002;
    /**
     * Mutable boxed flag that starts as false; like canMediaFullScreenOpen, a null assignment
     * would make unboxing reads throw.
     */
    public static Boolean canUpdateClubPreDefinedPlans = false;

    /**
     * Follows the base, plus-one, plus-two pattern (4000, 4001, 4002) and is boxed, so the ==
     * caveat above applies.
     */
    public static final Integer OPEN_BLOCK_DETAILS_REQUEST_CODE = 4000;
    public static final Integer OPEN_BLOCK_DETAILS_RELOAD = 4001;
    public static final Integer OPEN_BLOCK_DETAILS_NO_RELOAD = 4002;

    /**
     * Holds 2002, the same value as ADD_RESERVATION_NO_RELOAD, so the two cannot be separate cases
     * in one switch.
     */
    public static final int ADD_WAIT_LIST_RELOAD = 2002;
    /**
     * Request code 9000 with replies 9001 and 9002.
     */
    public static final int NOTIFICATION_REQUEST = 9000;
    public static final int NOTIFICATION_REQUEST_NOTIFICATION_SENT = 9001;
    public static final int NOTIFICATION_REQUEST_NOTIFICATION_NOT_SENT = 9002;

    /**
     * Request code 1000 with replies 1001 to 1005; the two participant constants below both hold
     * 1006.
     */
    public static final int SEND_NOTIFICATION_REQUEST_CODE = 1000;
    public static final int SEND_NOTIFICATION_REQUEST_SUCCESS = 1001;
    public static final int SEND_NOTIFICATION_REQUEST_NO_SUCCESS = 1002;
    public static final int SEND_NOTIFICATION_REQUEST_DELETE_NOTIFICATION = 1003;
    public static final int SEND_NOTIFICATION_REQUEST_ARCHIVE_NOTIFICATION = 1004;
    public static final int EDIT_NOTIFICATION_PARTICIPANTS_REQUEST_CODE = 1006;
    public static final int EDIT_NOTIFICATION_PARTICIPANTS_REQUEST_CODE_SUCCESS = 1006;
    public static final int SEND_NOTIFICATION_REQUEST_MARK_UNREADED_NOTIFICATION = 1005;

    /**
     * Request code 100 with replies 101 and 102.
     */
    public static final int REQUEST_TASK_EDITOR = 100;
    public static final int SUCCESS_TASK_EDITOR = 101;
    public static final int NO_SUCCESS_TASK_EDITOR = 102;

    public static final String GET_ALL_STRAT_ANSWERS = "apiAnamnese.php?method=getRiskStratificationData";
    public static final String GET_ALL_ANAMNESE_ANSWERS = "apiAnamnese.php?method=getAnamneseAnswersClient";
    public static final String CREATE_ANAMNESE_ANSWERS = "apiAnamnese.php?method=createAnamneseInquiry";
    public static final String UPDATE_ANAMNESE_ANSWERS = "apiAnamnese.php?method=updateAnamneseInquiry";
    public static final String GET_PHY_EVALUATIONS_TO_CREATE = "apiPhysicalEvaluation.php?method=getPhysicalEvaluationToCreateMobile";
    public static final String GET_PHY_EVALUATIONS_TO_UPDATE = "apiPhysicalEvaluation.php?method=getPhysicalEvaluationToUpdateMobile";
    public static final String UPDATE_PHY_EVAL = "apiPhysicalEvaluation.php?method=updatePhysicalEvaluation";

    public static final String GET_ALL_PHYSICAL_EVALUATIONS = "apiPhysicalEvaluation.php?method=getPhysicalEvaluationsEmployeesApp";

    public static final String GET_DATA_BASE_DATA = "api.php?method=getDatabaseData";
    public static final String GET_PLAN_FINALIZATION_PREVIEW = "api.php?method=getPlanFinalizationPreview";
    public static final String UPDATE_EXERCISE_STATE = "api.php?method=updateExerciseFinalizedState";

    public static final String GET_EVATUALION_INQUIRY = "apiInquiries.php?method=getEvaluationInquiries";
    public static final String DELETE_INQUIRY = "apiInquiries.php?method=deleteClientInquiry";


    public static final String GET_ALL_TRAIN_PRE_DEF_PLAN = "api.php?method=getNamesOfPreDefinedTrainingPlansOfEmployee";
    public static final String GET_TRAIN_PRE_DEF_PLAN = "api.php?method=getPreDefinedTrainingPlanOfEmployeeOrGym";

    public static final String URL_UPDATE_EVOLUTIONS = "api.php?method=updateEvolutions";
    public static final String URL_ADD_EVOLUTIONS = "api.php?method=addEvolutions";
    public static final String URL_DELETE_EVOLUTIONS = "api.php?method=deleteEvolutions";
    public static final String URL_GET_HISTORIC_OF_EVOLUTIONS_BY_PARAMETER = "api.php?method=getHistoricOfEvolutionsByParameterNew";

    /**
     * Ends with "?", so the parameters appended to it start directly with key=value and join each
     * other with "&". It is relative, so it is joined to a base URL like the method paths, and it
     * is not final.
     */
    public static String EVALUATION_GOALS_BASE_URL = "charts/lineChart/indexGoalRealValueMobile.php?";
    public final static String GET_CLIENT_EVALUATION_GOALS = "apiGoals.php?method=getClientPhysicalEvaluationGoalsMobile";

    public final static String CREATE_PHY_EVAL = "apiPhysicalEvaluation.php?method=createPhysicalEvaluation";
    public final static String DELETE_PHY_EVAL = "apiPhysicalEvaluation.php?method=deletePhysicalEvaluation";

    public final static String GET_ALL_PHY_EVAL = "apiPhysicalEvaluation.php?method=getAllPhysicalEvaluations";
    public final static String GET_ALL_PHY_EVALUATIONS_VARS = "apiPhysicalEvaluation.php?method=getAllPhysicalEvaluationActiveVariables";
    public final static String GET_ALL_PHY_EVALUATIONS_ANS = "apiPhysicalEvaluation.php?method=getAllPhysicalEvaluationAnswers";

    public static final String SAVE_CORPORAL_IMAGES = "apiUsers.php?method=addClientImagesOfBody";
    public static final String GET_ALL_CLIENT_BODY_IMAGES = "apiUsers.php?method=getAllClientImagesOfBody";
    public static final String EDIT_USER_INFORMATION = "apiUsers.php?method=updateEmployeeMobile";
    public static final String GET_ALL_EMPLOYEES_GYM = "apiUsers.php?method=getAllEmployeesOfGym";
    public static final String CHANGE_MANAGER = "apiUsers.php?method=updateClientsResponsables";
    public static final String GET_ALL_OPEN_TRAINING_PLAN_AND_CHALLENGES = "api.php?method=getAllTrainingPlanThatProfCanOpen";
    public static  final String CREATE_STANDARD_TRAINING_PLAN = "api.php?method=createStandardTrainingPlan";
    public static final String UPDATE_SCHEDULE_RESTRICTIONS = "apiCalendarAndSchedule.php?method=updateScheduleRestrictions";

    /**
     * A plain string value, not a URL path, unlike most constants here.
     */
    public static final String CLASS_PLANO_AULAS_GRUPO = "AulasGrupo";


    public static void setWEEKDAYS(Activity activity){
        WEEK_DAYS.clear();

        WEEK_DAYS.add("Todos");
        WEEK_DAYS.add(activity.getString(R.string.monday_ext));
        WEEK_DAYS.add(activity.getString(R.string.tuesday_ext));
        WEEK_DAYS.add(activity.getString(R.string.wednesday_ext));
        WEEK_DAYS.add(activity.getString(R.string.thursday_ext));
        WEEK_DAYS.add(activity.getString(R.string.friday_ext));
        WEEK_DAYS.add(activity.getString(R.string.saturday_ext));
        WEEK_DAYS.add(activity.getString(R.string.sunday_ext));
    }

    /**
     * Each list holds string resource ids whose position is the option index, e.g. index 1 is
     * R.string.weekly. Each list is built through the raw ArrayList constructor from
     * Arrays.asList, so it can be resized unlike the fixed-size list asList returns.
     */
    public static ArrayList<Integer> allReps = new ArrayList(Arrays.asList(R.string.daily, R.string.weekly, R.string.monthly, R.string.yearly, R.string.periodically,R.string.custom));
    /**
     * Monday to Sunday, matching the 0..6 order of NEW_WEEK_DAYS_ID.
     */
    public static ArrayList<Integer> allWeekDays = new ArrayList(Arrays.asList(R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday,R.string.saturday,R.string.sunday));
    /**
     * Ordinal positions 0 to 4, ending with "last" at index 4.
     */
    public static ArrayList<Integer> allWeekDaysMonthlyRep = new ArrayList(Arrays.asList(R.string.first, R.string.second, R.string.third, R.string.fourth, R.string.last));
    /**
     * Two unit choices: index 0 is weeks and index 1 is months.
     */
    public static ArrayList<Integer> allCustomTypes = new ArrayList(Arrays.asList(R.string.weeks, R.string.months));


    /**
     * Consecutive ids 11 to 20, stored as mutable boxed Integers. These values fall inside the
     * Integer cache, so == between them currently works, but reassigning one to a value outside
     * -128..127 would break == comparisons.
     */
    public static Integer LOGIN_ACCESS = 11;
    public static Integer CLIENTS_MANAGMENT_ACCESS = 12;
    public static Integer TASKS_MANAGMENT_ACCESS = 13;
    public static Integer GROUP_CLASSES_ACCESS = 14;
    public static Integer OTHER_RESERVES_ACCESS = 15;
    public static Integer TRAINING_PLAN_ACCESS = 16;
    public static Integer PHYS_EVAL_ACCESS = 17;
    public static Integer SCHEDULE_ACCESS = 18;
    public static Integer NOTIFICATION_ACCESS = 19;
    public static Integer GERAL_ACCESS = 20;

}
