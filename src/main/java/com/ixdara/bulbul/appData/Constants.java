/*
 * Collects the app's fixed values in one interface: numeric codes for filters, tabs, roles and
 * statuses, request codes, string keys, date patterns, and a few enums that pair a number with a
 * label, a font path or a string resource. Every field of an interface is implicitly public,
 * static and final, and every nested interface or enum is implicitly static, so callers read them
 * as Constants.X or Constants.Group.X, or unqualified from a class that implements Constants.
 * Several groups reuse a name or a number with a different meaning, so the enclosing group decides
 * what a value stands for. Each enum with a lookup method scans values() in declaration order for
 * the first constant whose number matches and falls back to a fixed constant when none does.
 * StatusDescription alone holds mutable state: one message string per constant, shared by every
 * caller in the process.
 */
package com.ixdara.bulbul.appData;

import android.content.Context;

import com.ixdara.bulbul.R;

public interface Constants {



    String ANDROID = "1";

    String CHANNEL_NAME = "bulbul_notification_channel";

    String PLIVO_PASSWORD = "YOUR_PLIVO_PASSWORD";

    String AUTH_ID = "jungle_auth_id";

    /**
     * In a class that implements Constants, an unqualified INCOMING_CALL_FROM_PUSH resolves to
     * this field, not to the nested IntentCodes field of the same name.
     */
    String INCOMING_CALL_FROM_PUSH = "incoming_call";

    int REQUEST_CODE_DIAL_PERMISSIONS = 24;

    int SCHEDULED_STATUS = 25;

    int SEARCH_INTERVAL = 800;

    int FILTER_LIMIT = 30;



    String PHONE_NUMBER = "phone_number";

    String CARD_AMERICAN_EXPRESS = "American Express";
    String CARD_DINERS_CLUB = "Diners Club";
    String CARD_DISCOVER = "Discover";
    String CARD_JCB = "JCB";
    String CARD_MASTER = "MasterCard";
    String CARD_VISA = "Visa";

    /**
     * The ids skip 2 and 5, so they cannot index an array of filters directly.
     */
    interface FilterIds {
        int FILTER_SELECT_PERIOD = 1;
        int FILTER_PIPELINE = 3;
        int FILTER_STAGE = 4;
        int FILTER_COUNTRY = 6;
        int FILTER_CITY = 7;
        int FILTER_USERS = 8;
        int FILTER_FOLLOWERS = 9;
    }

    /**
     * Numbered apart from FilterIds: 1 is the period filter in both sets, but 3 means teams here
     * and pipeline there.
     */
    interface ActivityFilterIds {
        int ACTIVITY_FILTER_SELECT_PERIOD = 1;
        int ACTIVITY_FILTER_USERS = 2;
        int ACTIVITY_FILTER_TEAMS = 3;
    }

    interface UserSearchType {
        int SEARCH_TYPE_USERS = 1;
        int SEARCH_TYPE_TEAMS = 2;
    }

    interface Roles {
        int BO = 1;
        int ADMIN = 2;
        int MEMBER = 3;
        int MANAGER = 4;
    }

    /**
     * Codes run from 601 to 624 with no gaps or repeats, so a result handler can tell which screen
     * returned from the request code alone.
     */
    interface RequestCodes {
        int REQUEST_DEAL_DETAILS = 601;
        int REQUEST_FILTER_OPTIONS = 602;
        int REQUEST_EDIT_ABOUT_DEAL = 603;
        int REQUEST_NEW_DEAL = 604;
        int REQUEST_NEW_TASK = 605;
        int REQUEST_NEW_NOTE = 606;
        int REQUEST_NEW_EMAIL = 607;
        int REQUEST_THREAD_DETAILS = 608;
        int REQUEST_EDIT_PROFILE = 609;
        int REQUEST_CHANGE_PASSWORD = 610;
        int REQUEST_NEW_CONTACT = 611;
        int REQUEST_NEW_FILE = 612;
        int REQUEST_REGISTER = 613;
        int REQUEST_JOURNEY = 614;
        int REQUEST_EDIT_CONTACT = 615;
        int REQUEST_EDIT_ACTIVITY = 616;
        int REQUEST_DEAL = 617;
        int REQUEST_ACTIVITY_FILTERS = 618;
        int REQUEST_ASSIGNEE = 619;
        int REQUEST_MESSAGE_DETAILS = 620;
        int REQUEST_CONTACT_PHONE = 621;
        int REQUEST_PIPELINE = 622;
        int REQUEST_VIEW_CONTACT = 623;
        int REQUEST_CONTACT_FILTERS = 624;
    }

    /**
     * AF_CUSTOM takes 0 and the preset ranges follow from 1, so a zero value reads as the custom
     * range.
     */
    interface ActivityFilters {
        int AF_CUSTOM = 0;
        int AF_TODAY = 1;
        int AF_TOMORROW = 2;
        int AF_THIS_WEEK = 3;
        int AF_NEXT_WEEK = 4;
    }

    /**
     * Zero-based and contiguous from 0 to 3, the form a tab position takes.
     */
    interface DialerTabs {
        int TAB_CALL = 0;
        int TAB_CALL_LOGS = 1;
        int TAB_MESSAGE = 2;
        int TAB_CONTACTS = 3;
    }

    double MAP_UPDATED_LOCATION_DIFFERENCE = 5.0;
    double MAP_CURRENT_DISTANCE_CHECK = -1.0;


    String ACCESS_TOKEN = "access_token";
    /**
     * Same text as IntentCodes.USER_ID, so either name yields "user_id".
     */
    String USER_ID="user_id";
    String EMPTY_STRING = "";

    String Search_String="search_string";




    /**
     * Starts at 1 with TAB_ALL as 1, while ContactTabs starts at 0 and its TAB_ALL is 2; a value
     * from one set cannot stand in for the other.
     */
    interface Tabs {
        int TAB_ALL = 1;
        int TAB_NOTE = 2;
        int TAB_EMAIL = 3;
        int TAB_SMS = 4;
        int TAB_CALL = 5;
        int TAB_FILE = 6;
        int TAB_TIMELINE = 7;
        int TAB_ACTIVITY = 8;
    }

    interface ActivityNotificationStatus {
        int NOTSET = 0;
        int UNSENT = 1;
        int SENT = 2;
    }

    interface CustomFieldEntityModule {
        int DEAL = 1;
        int CONTACT = 2;
        int ACTIVITY = 3;
        int ORGANIZATION = 4;
    }

    /**
     * Dates come in plain, future-only and past-only forms, both with and without time, which
     * fills codes 2 to 7; the other codes are single kinds.
     */
    interface CustomFieldDataType {
        int CHECKBOX = 1;
        int DATE = 2;
        int DATE_FUTURE = 3;
        int DATE_PAST = 4;
        int DATE_TIME = 5;
        int DATE_TIME_FUTURE = 6;
        int DATE_TIME_PAST = 7;
        int DROPDOWN = 8;
        int EMAIL = 9;
        int NUMBER = 10;
        int TELEPHONE = 11;
        int TEXT = 12;
    }

    interface OnBoardingSteps {
        int STEP_SIGNUP = 1;
        int STEP_NEW_DEAL = 2;
        int STEP_NEW_ACTIVITY = 3;
    }

    String KEY_NAME = "name";
    String KEY_EMAIL = "email";
    String KEY_PHONE_COUNTRY_CODE = "phone_country_code";
    String KEY_PHONE = "phone";
    String KEY_PASSWORD = "password";
    String KEY_COMPANY_NAME = "company_name";
    String KEY_TIMEZONE = "timezone";
    String KEY_DOMAIN = "domain";
    String KEY_START_FROM = "sf";
    String KEY_PAGE_SIZE = "ps";
    String KEY_LIMIT = "limit";
    String KEY_SKIP = "skip";
    String KEY_UPDATED_BY = "updated_by";
    String KEY_CONTACT_ID = "contact_id";
    String KEY_WORKFLOW_ID = "workflow_id";
    String KEY_DEAL_ID = "deal_id";


    interface DealTypes {
        int DEAL_HISTORY = 1;
        int DEAL_ACTIVITY = 2;
        int DEAL_MAIL = 3;
        int DEAL_CALLS = 4;
        int DEAL_NOTES = 5;
        int DEAL_ATTACHMENT = 6;
        int DEAL_SMS = 7;
    }

    interface FilterSelectionType {
        int MULTI_SELECT = 1;
        int SINGLE_SELECT = 2;
        int RADIO_BUTTON = 3;
        int DATE = 4;
    }

    interface LocationPriority {
        int LOW = 0;
        int BALANCED = 1;
        int BEST = 2;
    }


    interface CallType {
        int MISSED = 0;
        int OUTBOUND = 1;
        int INBOUND = 2;
    }

    int ALARM_INTENT_REQUEST_CODE = 19;

    /**
     * Both pairs use 0 and 1, so a 1 means plugged or has-mic depending on which field it is
     * compared with.
     */
    interface ReceiverConstants {
        int STATE_UNPLUGGED = 0;
        int STATE_PLUGGED = 1;
        int HAS_NO_MIC = 0;
        int HAS_MIC = 1;
    }

    /**
     * Both this set and NotificationFlags start at 1 but name different events: 1 is a missed call
     * here and a job assignment there, so a flag must be read against the set that produced it.
     */
    interface NotificationFlag {
        int PLIVO_MISSED_CALL = 1;
        int PLIVO_MESSAGE = 2;
        int ADD_DEAL = 3;
        int ASSIGN_DEAL = 4;
        int NOTE_ADDED = 5;
        int TAG_NOTE = 6;
        int ADD_FOLLOWER = 7;
        int ACTIVITY_REMINDER = 8;
        int EMAIL = 9;
    }

    interface NotificationFlags {
        int JOB_ASSIGN = 1;
        int REASSIGN = 2;
        int TASK_REMINDER = 3;
        int JOB_DELETED = 4;
        int BUILD_UPDATE = 5;
        int TASK_UPDATE = 6;
        int FLEET_STATUS_CHANGED = 7;
        int SILENT_REFRESH = 8;
        int WAKEFUL_NOTIFICATION = 9;
        int RESTART_LOCATION_SERVICES = 10;
        int MARK_ONLINE = 11;
        int JOB_SUCCESS = 12;
    }

    /**
     * Several keys here share their text with top-level fields: DEAL_ID and KEY_DEAL_ID are both
     * "deal_id", CONTACT_ID and KEY_CONTACT_ID are both "contact_id", and EMAIL and KEY_EMAIL are
     * both "email", so a value stored under one name is found under the other.
     */
    interface IntentCodes {
        String ONBOARDING = "onboarding";
        String ACTIVITY = "activity";
        String IS_EMAIL = "is_email";

        String ATTACHMENT_TYPE = "attachment_type";


        String CREATED_DEAL = "created_deal";
        String CREATED_TASK = "created_task";

        String IS_USER = "is_user";

        String HIDE_DEALS="hide_deals";
        String USER_ID="user_id";

        String SELECTED_FILTER = "selected_filter";

        String SELECTED_FILTERS = "selected_filters";

        String SELECTED_TIME_OPTION = "selected_time_option";

        String FILTER_ID = "filter_id";

        String SELECTED_MILLISECONDS = "selected_milliseconds";

        String OPEN_PERIOD_SELECTION = "open_period_selection";

        String SAMPLE_ACTIVITY_DATA = "sample_activity_data";

        String THREAD_ID = "thread_id";

        /**
         * Camel case, unlike the neighbouring snake-case keys, so the writer and the reader must
         * both use this constant for the key to match.
         */
        String MESSAGE_ID = "messageId";



        String SELECTED_TAB = "selected_tab";

        String EMAIL_DETAILS = "email_details";

        String SELECT_PHONE = "select_phone_number";

        String RESPONSE_REQUIRED = "response_required";

        String DEAL = "deal";

        String CONTACT = "contact";

        String CONTACT_ID = "contact_id";

        String FILTERS = "_filters";

        String INNER_FILTERS = "inner_filters";

        String INSERT_UNSUBSCRIBE_LINK = "insert_unsubscribe_link";

        String RANDOM_COLOR = "random_color";

        String FILTER_NAME = "filter_name";

        String USER = "user";

        String STAGE_REASONS = "stage_reasons";

        String CURRENT_STAGE_NAME = "current_stage_name";

        String DEAL_DETAILS = "deal_details";

        String NOTE_DETAILS = "note_details";

        String CONTACT_DETAILS = "contact_details";

        String SELECTED_DEAL = "selected_deal";

        String HIPPO_CHAT_RESPONSE = "hippo_chat_response";

        String VIDEO_LINK = "video_link";

        String DEAL_ID = "deal_id";

        String DEAL_NAME = "deal_name";

        String VOICE_TO_TEXT_NOTE = "voice_to_text_note";

        String EMAIL = "email";

        String NOTIFICATION_ID = "notification_id";

        String VIEW_ACTIVITY = "view_activity";

        String SELECTION_PERIOD_1 = "selection_period_1";

        String SELECTION_PERIOD_2 = "selection_period_2";

        String SELECTED_TEMPLATE = "selected_template";

        String VIDEO_ROOM_ID = "video_room_id";

        /**
         * Its value differs from the top-level INCOMING_CALL_FROM_PUSH ("incoming_call"), so a key
         * written under one name is not found under the other.
         */
        String INCOMING_CALL_FROM_PUSH = "INCOMING_CALL_FROM_PUSH";

        String ONGOING_CALL_FROM_PUSH = "ONGOING_CALL_FROM_PUSH ";

        String SELECTED_JOURNEY = "selected_journey";

        String SELECTED_PIPELINE = "selected_pipeline";
        String BULBUL_USER_EXISTS = "bulbul_user_exists";

        String GOOGLE_SIGNIN = "google_signin";

    }



    String UTM_SOURCE = "bulbul_apps_signup";

    enum AppStatus {
        IN_FOREGROUND,
        IN_BACKGROUND,
    }


    String ACTION_ALARM_RECEIVED = "com.plivo.iocall.action.ALARM_RECEIVED";

    int JOB_CALL_RECORDING = 2;
    /**
     * 86399000 ms is 23 h 59 min 59 s, which is 86400000 less 1000.
     */
    long MILLIS_1_DAY = 86399000;

    /**
     * DEAL_OPEN is 0, so a zero status reads as open.
     */
    interface DealStatus {
        int DEAL_OPEN = 0;
        int DEAL_DELETED = 1;
        int DEAL_LOST = 2;
        int DEAL_WON = 3;
    }


    interface DealScore {
        int DEAL_ALL = 1;
        int DEAL_HOT = 2;
    }

    String DIR_NAME_FOR_RECORDINGS = "BulbulRecordings";

    String DOMAIN="domain";

    String ROLE="role";

    String BUSINESS_OWNER_ID="business_owner_id";

    int START_TIME_BUFFER = 3;
    int START_TIME_BUFFER_INSTANT=0;
    int END_TIME_BUFFER = 2;

    /**
     * Each UPDATE_ code below is used once, running from 1 to 18, so one int tells which contact,
     * organisation or deal field changed.
     */
    int UPDATE_CONTACT_EMAIL = 1;
    int UPDATE_CONTACT_PHONE = 2;
    int UPDATE_CONTACT_NAME=3;
    int UPDATE_ORGANISATION_NAME=4;
    int UPDATE_ORGANISATION_COUNTRY=5;

    int UPDATE_ORGANISATION_CITY=6;

    int UPDATE_FOLLOWER=7;

    int UPDATE_DEAL_TITLE=8;

    int UPDATE_DEAL_ESTIMATE_WORTH=9;

    int UPDATE_DEAL_CURRENCY=10;

    int UPDATE_DEAL_ASSIGN_TO=11;

    int UPDATE_DEAL_PIPELINE=12;


    int UPDATE_DEAL_DATE_OF_CLOSURE=13;

    int UPDATE_DEAL_MARK_AS=14;

    int UPDATE_DEAL_STAGE=15;

    int UPDATE_ORGANISATION_ADDRESS=16;

    int UPDATE_DEAL_TAG=17;

    int UPDATE_DEAL_CUSTOM_FIELD=18;


    String FOLLOWERS = "followers";

    String USERS = "users";

    String VISITOR_IP = "visitor_ip";
    String DEVICE_TYPE = "device_type";
    String DEVICE_TOKEN = "device_token";

    String HANGUP = "HANGUP";

    interface BusinessType {
        int PRODUCTS_BUSINESS_TYPE = 1;
        int SERVICES_BUSINESS_TYPE = 2;
    }

    /**
     * MULTI_PRODUCT is 1 and SINGLE_PRODUCT is 2, the reverse of the order in which they are
     * written.
     */
    interface ProductAddedInCart {
        int SINGLE_PRODUCT = 2;
        int MULTI_PRODUCT = 1;
    }


    interface MapPlanType {
        int STANDARD = 1;
        int PREMIUM = 2;
    }

    interface OnboardingBusinessType {
        int CATERING = 804;
        int LAUNDRY = 805;
    }

    interface PlivoDirection {
        String INBOUND = "Inbound";
        String OUTBOUND = "Outbound";
    }

    interface ServiceFlow {

        int PICKUP_DELIVERY = 1;
        int APPOINTMENT = 2;
    }

    interface TransactionStatus {
        int ORDER_COMPlETE = 1;
        int TRANSACTION_COMPLETE = 2;
        int INIT = 3;
        int PAYMENT_FAILED_REFUNDED = 4;
        int TRANSACTION_INCOMPLETE = 5;
        int TRANSACTION_REFUNDED = 6;
        int TRANSACTION_Failed = 7;
    }

    interface SelectedPickupMode {
        int NONE = 0;
        int HOME_DELIVERY = 1;
        int SELF_PICKUP = 2;
    }

    interface TipType {
        int PERCENTAGE=1;
        int AMOUNT=2;
    }

    interface ActivityStatus {
        int INCOMPLETE = 0;
        int COMPLETE = 1;
    }


    /**
     * No status takes 7; ACKNOWLEDGMENT_PENDING jumps to 8.
     */
    interface RegistrationStatus {
        int VERIFIED = 1;
        int OTP_PENDING = 2;
        int OTP_VERIFIED = 3;
        int VERIFICATION_PENDING = 4;
        int REJECTED = 5;
        int RESUBMIT_VERIFICATION = 6;
        int ACKNOWLEDGMENT_PENDING = 8;
    }

    /**
     * Patterns use SimpleDateFormat letters: hh is the 12-hour clock with aa as the AM/PM marker,
     * HH is the 24-hour clock, MMM is the short month name and MMMM the full one. For 14:05:09 in
     * an English locale, TIME_FORMAT_12 gives 02:05 PM, TIME_FORMAT_24 gives 14:05:09 and
     * TIME_FORMAT_24_no_seconds gives 14:05.
     */
    interface DateFormat {
        String END_USER_DATE_FORMAT = "dd MMM yyyy, hh:mm aa";
        /**
         * The same pattern text as END_USER_DATE_FORMAT.
         */
        String END_USER_DATE_FORMAT2 = "dd MMM yyyy, hh:mm aa";
        /**
         * The | is not a pattern letter, so it is printed as written between the date and the
         * time.
         */
        String END_USER_DATE_FORMAT3 = "MMM dd, yyyy | hh:mm aa";
        String END_USER_DATE_FORMAT4 = "MMMM dd, yyyy | hh:mm aa";

        /**
         * Matches the layout of java.util.Date.toString(), where z is the zone abbreviation.
         */
        String CALENDER_FORMAT_DATE = "EEE MMM dd HH:mm:ss z yyyy";
        String BACKEND_PICKUP_TIME = "MM/dd/yyyy hh:mm aa";


        String DATE_FORMAT = "dd MMM";
        String STANDARD_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        String TIME_FORMAT_12 = "hh:mm aa";
        String TIME_FORMAT_24 = "HH:mm:ss";
        String TIME_FORMAT_24_no_seconds = "HH:mm";
        String TIME_FORMAT_12_without_ampm = "hh:mm";
        String ONLY_DATE = "yyyy-MM-dd";
        String ONLY_DATE_mm_dd_yy = "MM/dd/yyyy";


        String CHECKOUT_DATE_FORMAT = "dd MMM yyyy";


        String STANDARD_DATE_FORMAT_12 = "yyyy-MM-dd hh:mm aa";
        /**
         * The quoted 'T' and 'Z' are literal letters and SSS gives milliseconds; because the Z is
         * not a zone field, the text only marks UTC when the formatter's time zone is set to UTC.
         */
        String STANDARD_DATE_FORMAT_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

        String STANDARD_DATE_FORMAT_NO_SEC = "yyyy-MM-dd HH:mm";


        String DOB_DATE_FORMAT = "MMM dd, yyyy";

        String DOB_DATE_FORMAT_WITH_TIME = "MMM dd, yyyy hh:mm aa";

        String HISTORY_DATE_FORMAT_WITH_TIME = "MMM dd, yyyy HH:mm";
    }

    /**
     * The same names carry different numbers in ServiceFlow: PICKUP_DELIVERY is 0 here and 1
     * there, and APPOINTMENT is 1 here and 2 there.
     */
    interface LayoutType {
        int PICKUP_DELIVERY = 0;
        int APPOINTMENT = 1;
        int FOS = 2;
        int PICKUP = 3;
        int DELIVERY = 4;
    }

    interface TimeRange {
        long LOCATION_REFRESH_INTERVAL = 5 * 1000;
        /**
         * 5000 * .6 is 3000.0 as a double, and the cast to long truncates it to 3000.
         */
        long LOCATION_FASTEST_INTERVAL = (long) (LOCATION_REFRESH_INTERVAL * .6);
        long LOCATION_FETCH_INTERVAL = 1 * 1000;
    }

    enum FileType {
        LOG_FILE("logs",".log"),
        IMAGE_FILE("snapshots",""),
        GENERAL_FILE("public",".txt"),
        PRIVATE_FILE("system",".sys");

        public final String extension;
        public final String directory;

        /**
         * The constructor takes the directory first and the extension second, the reverse of the
         * field order, so LOG_FILE("logs", ".log") gets directory "logs" and extension ".log".
         */
        FileType(String directory ,String extension) {
            this.extension = extension;
            this.directory = directory;
        }
    }

    interface ImageType {
        int BOTH = 0;
        int CAMERA_ONLY = 1;
        int GALLERY_ONLY = 2;
    }

    /**
     * Each constant maps an error case to a string resource id; CUSTOM uses -1 in place of an id
     * and carries text set at run time.
     */
    enum StatusDescription {

        /**
         * Custom message description, set through setMessage
         */
        CUSTOM(-1),

        HTTP_ERROR(R.string.http_error),

        CONNECTION_REFUSED(R.string.connection_refused_error),


        /**
         * If SSL Handshake fails
         */
        SSL_HANDSHAKE_FAILED(R.string.ssl_handshake_error),


        /**
         * If phone doesn't have an active internet connection
         */
        NO_INTERNET(R.string.not_connected_to_internet_text),

        /**
         * Socket Timed out
         */
        SOCKET_TIMED_OUT(R.string.remote_server_failed_error),


        /**
         * Connection Timed out
         */
        CONNECTION_TIMED_OUT(R.string.connection_timed_out_error),


        /**
         * If the remote server could not respond back
         */
        NO_HTTP_RESPONSE(R.string.remote_server_could_not_respond),

        /**
         * Parsing error in local system
         */
        PARSING_ERROR(R.string.an_error_was_procured_while_parsing),

        /**
         * Exception in local system
         */
        RUNTIME_ERROR(R.string.an_unexpected_error_occurred),

        /**
         * Exception in local system
         */
        UNKNOWN_ERROR_OCCURRED(R.string.an_unexpected_error_occurred),

        /**
         * If the connection is reset by the peer
         */
        CONNECTION_RESET_BY_PEER(R.string.connection_reset_error),

        /**
         * If the stream ends unexpectedly
         */
        UNEXPECTED_END_OF_STREAM(R.string.unexpected_end_stream);

        private final int resourceId;
        /**
         * Each enum constant exists once per process, so a message set through setMessage stays on
         * that constant for every later caller until it is replaced.
         */
        private String message;

        StatusDescription(int resourceId) {
            this.resourceId = resourceId;
        }

        /**
         * Any constant accepts a message, but getMessage returns the stored text only for CUSTOM,
         * because no other constant has -1 as its resource id.
         */
        public void setMessage(String message) {this.message = message;}

        public String getMessage(final Context context) {
            // Without a Context, every constant, CUSTOM included, yields the fixed text "Parsing
            // Error".
            if(context == null){
                return "Parsing Error";
            }
            // CUSTOM returns the stored message, which is null until setMessage has run; every
            // other constant resolves its resource id through CommonData.getString with the given
            // context.
            return this.resourceId == -1 ? this.message : CommonData.getString(context, this.resourceId);
        }
    }


    enum NLevelAppStyles {
        LIGHT(1, "fonts/OpenSans-Light.ttf"),
        REGULAR(2, "fonts/OpenSans-Regular.ttf"),
        BOLD(3, "fonts/OpenSans-Bold.ttf"),
        SEMIBOLD(4, "fonts/OpenSans-Semibold.ttf");

        public final int appStyleValue;
        public final String appStyleFont;

        NLevelAppStyles(final int appStyleValue, final String appStyleFont) {
            this.appStyleValue = appStyleValue;
            this.appStyleFont = appStyleFont;
        }

        /**
         * Maps the number pertaining to an app style to the font of that style.
         *
         * @param value Number to check for app styles.
         * @return Font pertaining to input value, or the regular font if none matches
         */
        public static String getAppFontByValue(final Context context, final int value) {
            // The scan stops at the first match. Values 1 to 4 map to LIGHT, REGULAR, BOLD and
            // SEMIBOLD, so 3 gives the bold font path, while anything else, such as 0 or 5, falls
            // back to REGULAR's path.
            NLevelAppStyles appStyle = null;
            for (NLevelAppStyles buttonType : NLevelAppStyles.values()) {
                if (buttonType.appStyleValue == value) {
                    appStyle = buttonType;
                    break;
                }
            }
            return appStyle == null ? NLevelAppStyles.REGULAR.appStyleFont : appStyle.appStyleFont;
        }
    }

    enum NLevelImageStyles {
        SMALL(1, ""),
        MEDIUM(2, ""),
        LARGE(3, ""),
        NONE(4, "");

        public final int appStyleValue;
        public final String appStyleFont;

        NLevelImageStyles(final int appStyleValue, final String appStyleFont) {
            this.appStyleValue = appStyleValue;
            this.appStyleFont = appStyleFont;
        }


    /**
     * Maps the number pertaining to an image style to the font string of that style.
     *
     * @param value Number to check for image styles.
     * @return String pertaining to input value
     */
    public static String getAppFontByValue(final Context context, final int value) {
        // Same scan as the app style lookup; a value outside 1 to 4 falls back to NONE's string.
        NLevelImageStyles appStyle = null;
        for (NLevelImageStyles buttonType : NLevelImageStyles.values()) {
            if (buttonType.appStyleValue == value) {
                appStyle = buttonType;
                break;
            }
        }
        return appStyle == null ? NLevelImageStyles.NONE.appStyleFont : appStyle.appStyleFont;
    }
}

    enum NLevelButtonType {
        SELECT_TEXT_BUTTON(1),
        ADD_AND_REMOVE_BUTTON(2),
        NEXT_ARROW_BUTTON(3),
        HIDDEN_BUTTON(4);

        public final int buttonValue;

        NLevelButtonType(final int buttonValue) {
            this.buttonValue = buttonValue;
        }

        /**
         * Maps the number pertaining to button type to one of the enum constants.
         *
         * @param value Number to check for button styles.
         * @return Button id pertaining to input value
         */
        public static int getButtonIdByValue(final Context context, final int value) {
            // Returns a number, not the constant: 1 to 4 come back unchanged, and any other value,
            // for example 7, becomes 4, the value of HIDDEN_BUTTON.
            NLevelButtonType buttonStyle = null;
            for (NLevelButtonType buttonType : NLevelButtonType.values()) {
                if (buttonType.buttonValue == value) {
                    buttonStyle = buttonType;
                    break;
                }
            }
            return buttonStyle == null ? NLevelButtonType.HIDDEN_BUTTON.buttonValue : buttonStyle.buttonValue;
        }
    }

    /**
     * Starts at 0, while UserSearchType starts at 1.
     */
    interface SearchType {
        int SEARCH_TYPE_DEALS = 0;
        int SEARCH_TYPE_CONTACTS = 1;
        int SEARCH_TYPE_USER = 2;
    }

    enum ActionType {
        ADDED(0, "Added by"),
        EDITED(1, "Edited by"),
        APPROVED(2, "Approved by"),
        REJECTED(3, "Rejected by");

        public final int appActionValue;
        public final String appActionString;

        ActionType(final int appActionValue, final String appActionString) {
            this.appActionValue = appActionValue;
            this.appActionString = appActionString;
        }

        /**
         * Maps the number pertaining to an action type to the text of that action.
         *
         * @param value Number to check for action types.
         * @return String pertaining to input value, or an empty string if none matches
         */
        public static String getActionByValue(final Context context, final int value) {
            // The first constant whose number matches wins; for example, 2 gives "Approved by".
            ActionType appStyle = null;
            for (ActionType buttonType : ActionType.values()) {
                if (buttonType.appActionValue == value) {
                    appStyle = buttonType;
                    break;
                }
            }
            return appStyle == null ? "" : appStyle.appActionString;
        }
    }


    /**
     * Zero-based and contiguous from 0 to 8, unlike Tabs, which starts at 1.
     */
    interface ContactTabs {

        int TAB_ABOUT = 0;
        int TAB_DEALS = 1;
        int TAB_ALL = 2;

        int TAB_ACTIVITY = 3;

        int TAB_NOTE = 4;

        int TAB_EMAIL = 5;

        int TAB_SMS = 6;

        int TAB_CALL = 7;

        int TAB_TIMELINE=8;




    }

    /**
     * Starts at 1, with no tab at 0.
     */
    interface TaskTabs {

        int TAB_TODAY = 1;
        int TAB_SCHEDULED = 2;
        int TAB_OVERDUE = 3;
        int TAB_COMPLETED = 4;

    }

    /**
     * Pairs a number from 1 to 14 with an event name string. The lone semicolon ends the constant
     * list, so a new constant goes before it, followed by a comma.
     */
    enum GoogleAnalyticsValues {
        SIGN_IN_SUCCESS(1, "sign_in_success"),
        SIGN_IN_FAILURE(2, "sign_in_failure"),

        SIGN_UP_SUCCESS(3, "signup_success"),
        SIGN_UP_FAILURE(4, "signup_failure"),

        ADD_QUANTITY(5, "add_quantity"),
        REMOVE_QUANTITY(6, "remove_quantity"),

        GO_TO_CHECKOUT(7, "go_to_checkout"),
        GO_TO_PAYMENT(8, "go_to_payment"),

        CATEGORY_CLICK(9, "category_click"),
        ADD_ADDRESS(10, "add_address"),

        ORDER_CREATED_SUCCESS(11, "order_created_success"),
        ORDER_CREATED_FAILURE(12, "order_created_failure"),

        RESTAURANT_ORDER_ONLINE(13, "restaurant_detail_order_online"),

        RESTAURANT_CLICK(14, "restaurant_click"),

        ;


        public final int gaId;
        public final String gaString;

        GoogleAnalyticsValues(final int gaId, final String gaString) {
            this.gaId = gaId;
            this.gaString = gaString;
        }


    }

}
