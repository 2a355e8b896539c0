/*
 * A central table of endpoint paths that ApiInterface places in its request annotations. Interface
 * fields are implicitly public static final, and because each is set from a string literal it is a
 * compile-time constant, which annotation values require. All but one are relative paths starting
 * with a slash. The remaining one is a full URL that sends its request to another host.
 */
package com.ixdara.bulbul.retrofit2;

/**
 * Suppresses the inspection that would suggest narrowing the access of these constants.
 */
@SuppressWarnings("WeakerAccess")
public interface ApiInventory {

    /**
     * A leading slash makes Retrofit resolve the path from the host root of the base URL, dropping
     * any path segment the base URL carries.
     */
    String LOGIN = "/login";
    String LOGOUT = "/app_log_out";
    String GET_DEALS_FILTERS = "/deal_filters_list";
    String VIEW_PIPELINE = "/view_pipeline";
    String ONBOARDING_DASHBOARD = "/get_deal_and_activity";
    String VIEW_DEALS = "/view_deals";
    String GET_ALL_DEALS = "/get_all_deals";
    String SEND_SMS = "/plivo/send_sms";
    String GET_MESSAGE_LIST = "/plivo/get_message_list";
    String GET_THREAD_MESSAGE = "/plivo/get_thread_message";
    String GET_THREAD_DETAILS = "/view_message_by_thread_id";
    /**
     * The server matches paths exactly, case and suffix included, so editing a value changes the
     * route, while renaming a constant changes nothing on the wire.
     */
    String SEARCH_CONTACTS = "/search_contactsV2";
    String GET_CONTACTS = "/get_alphabetical_contacts";
    String ADD_CONTACT = "/add_contact";
    String ADD_DEAL = "/add_deal";
    String GET_ALL_USERS = "/get_all_users";
    String GET_TEMPLATES = "/get_template";
    String GET_COUNTRIES = "/get_country";
    String APP_LOGS = "/app_logs";
    String APP_VERSION = "/app_version";
    String UPDATE_PROFILE = "/update_profile";
    String GET_BO_SETTINGS = "/get_bo_settings";
    String ADD_NOTES = "/add_notes";
    String GET_DEAL_NOTES = "/get_notes";
    String GET_ATTACHMENT = "/get_attachment";
    String ADD_FILE = "/set_deal_attachment";
    String CHANGE_DEAL_STAGE = "/change_deal_stage";
    String FORGOT_PASSWORD = "/send_password_reset_link";
    //REGISTRATION RELATED APIS
    String CHECK_IF_REGISTERED = "/check_email_exist";
    String SIGNUP = "/register";
    String UPDATE_ONBOARDING_STEP = "/onboarding_step";
    String GET_CURRENCY = "/get_currencies";
    String GET_DEAL_HISTORY_ALL = "/get_deal_history_all";
    String GET_CONTACT_ALL_DATA = "/get_contact_page_all_data";
    String GET_TEAMS = "/teams/get_team_list";
    String DISCONNECT_EMAIL_SYNC = "/disconnect_email_sync";
    String CHECK_EMAIL_SYNC = "/is_user_email_synced";
    String GET_PIPELINES_WITH_REASONS = "/get_pipeline_with_reason";
    String UPDATE_DEAL = "/update_deal_info";
    String GET_CONTACT_DEALS = "/get_deals_from_contact";
    String CHECK_DOMAIN = "/is_domain_available";
    String LOGIN_ACCESS_TOKEN = "/login_via_access_token";
    String GOOGLE_SIGNUP = "/register_with_google";
    String GOOGLE_LOGIN = "/login_with_google";
    String GET_CUSTOM_FIELDS = "/custom_field/get_custom_field";
    String SEND_EMAIL = "/send_emails_google";
    String GET_EMAIL_ALIAS = "/get_email_alias";
    String GET_DEAL_ACTIVITIES = "/get_activities";
    String GET_DEAL_DETAILS = "/view_deal_by_id";
    String GET_TASKS = "/list_activity";
    /**
     * CHANGE_TASK_STATUS and UPDATE_ACTIVITY hold the same path, so changing one without the other
     * splits two callers that now reach one route.
     */
    String CHANGE_TASK_STATUS = "/update_activity";
    String UPDATE_ACTIVITY = "/update_activity";
    String CREATE_ACTIVITY = "/create_activity";
    String SEARCH_GLOBAL = "/search_global";
    String FETCH_CONTACT = "/view_contact_info_id";
    String GET_DEAL_EMAILS = "/get_emails_by_deal_DB";
    String ADD_MEMBER_TO_CONFERENCE = "/plivo/add_new_member_to_conf";
    String PLIVO_ALLOW_CALL = "/plivo/allow_call";
    String PLIVO_INIT_CONFERENCE = "/plivo/initiate_conf";
    String END_CONFERENCE = "/plivo/hang_up_conf";
    /**
     * Used by two ApiInterface methods, one form-encoded and one multipart, so a change here moves
     * both uploads.
     */
    String UPLOAD_CALL_RECORDING = "/add_call_recording_url";
    String GET_CITY = "/get_city";
    String GET_TAG_LIST = "/get_tags_v2";
    String GET_SAMPLE_DATA = "/sample_data";
    String KNOWLARITY_CALLING = "/knowlarity/outgoing_call";
    String EXOTEL_CALLING = "/exotel/outgoing_call_to_connect_two_numbers";
    String FETCH_DEAL_SMS = "/plivo/fetch_SMS";
    String FETCH_SMS_DETAILS = "/plivo/get_message_by_channel_id";
    String GET_HIPPO_CHAT = "/get_hippo_msg";
    /**
     * An absolute URL, for which Retrofit ignores the base URL; this is the only entry whose host
     * is fixed here rather than by the base URL.
     */
    String GET_IP_DETAILS = "https://jsonip.com/";
    String UPDATE_CALL_SETTINGS = "/update_recording_permissions";
    String GET_COUNTRY_CODE = "/requestCountryCodeGeoIP2";
    String GET_CALL_LOGS = "/plivo/get_call_logs";
    String GET_DATA_TYPE = "/custom_field/get_data_types";
    String UPDATE_PASSWORD = "/update_password";
    String UPDATE_GMAIL_SETTINGS = "/update_gmail_settings";
    String GET_DEAL_CALLS = "/get_user_call_logs_db";
    String WHATSAPP_ACTIVITY = "/add_whatsapp_activity";
    String GET_WHATSAPP_TEMPLATE = "/get_whatsapp_template";
    String UPDATE_DEAL_SCORE = "/update_deal_hot";
    String UPDATE_CONTACT = "/update_contact";
    String MODIFY_DEALS = "/modify_multiple_deals";
    String FETCH_NOTIFICATIONS = "/fetch_sent_notification";
    String GET_SUB_USERS = "/get_sub_users";
    String UPDATE_NOTIFICATION_STATUS = "/update_notification";
    String GET_UNSEEN_NOTIFICATION_COUNT = "/notification_unseen_count";
    String SEARCH_USER = "/user_search";
    /**
     * A camelCase path among snake_case ones, sent exactly as written.
     */
    String GET_JOURNEYS = "/getSequencesAndBumps";
    String GENERATE_VIDEO_URL = "/webrtc/make_video_url";
    String VALIDATE_URL = "/webrtc/check_call_url";
    String UPDATE_VIDEO_URL = "/webrtc/update_link";
    /**
     * Field order in this interface has no effect on requests; each constant is looked up by name
     * from the annotations.
     */
    String GET_GOOGLE_AUTH_URL = "/get_url_for_gmail_auth";
}
