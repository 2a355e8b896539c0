/*
 * Groups string constants under one nested interface so callers read and write persisted app data
 * through a shared key name instead of repeating literals; the values are the actual keys, so each
 * must stay distinct and unchanged.
 */
package com.ixdara.bulbul.appData;

/**
 * Fields declared in an interface are implicitly public, static and final, so these keys need no
 * modifiers and cannot be reassigned.
 */
public interface StorefrontKeys {
    /*Paper DB storage keys*/
    interface PaperDbKeys {
        /*storefront*/
        String STOREFRONT_USER_DATA = "yelo_storefront_user_data.pt.pt";
        String ACCESS_TOKEN = "access_token";

        String LANGUAGE_CODE = "yelo_language_code";
        String LANGUAGE_STRINGS = "yelo_language_string";

        String PRIVACY_ACCEPTED = "privacy_accepted";

        String BO_SETTINGS = "bo_settings";
        String APP_CONFIG_TERMINOLOGY = "app_config_terminology";

        String ACTIVITY_FILTER = "activity_filter";

        /**
         * Filter, pipeline and deal keys follow, each naming a separate stored entry.
         */
        String INNER_FILTERS = "inner_filters";
        String SAVED_PIPELINE = "saved_pipeline";
        String NEWLY_CREATED_DEAL_ID = "newly_created_deal_id";
        String SELECTED_PIPELINE = "selected_pipeline";
        String SAVED_DEALS = "saved_deals";
        String SAVED_ACTIVITIES = "saved_activities";
        String SELECTED_FILTER = "selected_filter";
        String ACTIVITY_DATE_FILTER = "activity_date_filter";
        String SELECTED_FILTERS = "selected_filters";
        String DEAL_FILTERS = "deal_filters";
        String DEAL_FILTER_LIST = "deal_filter_list";
        String DEAL_DATE_FILTER = "deal_date_filter";
        String CUSTOM_DATA_TYPES = "custom_data_types";
        String APP_CONFIGURATION_DATA = "app_configuration_data";
        String TOTAL_DEAL_COUNT = "total_deal_count";

        String GET_COUNTRY_CODE = "get_country_code";
        String SELECTED_TASK_USER = "selected_task_user";
        String SELECTED_TASKS = "selected_tasks";
        String SELECTED_CONTACTS = "selected_contacts";
        String CURRENCY_DATA = "currency_data";
        String PREFERENCES = "preferences";

        /**
         * Two constants sharing one value would read and overwrite the same entry.
         */
        String LAST_PAYMENT_METHOD = "last_payment_method";
        String PLIVO_USER = "plivo_user";
        String CART_DATA = "cart_data";
        String CONFERENCE_MEMBERS_LIST = "conference_members_list";
        String SAVED_SERVER_URL = "saved_server_url";
        String DEVICE_TOKEN = "device_token";
        String CALL_INITIATED_FROM_BULBUL = "call_initiated_from_bulbul";
    }
}
