/*
 * Persists app state in the Paper key-value store under fixed string keys: session values (user,
 * access token, device token, server URL), cached deal, activity and pipeline data, and the filter
 * choices for deals, activities, tasks and contacts. Every accessor is static and reads or writes
 * Paper directly on each call, so values survive restarts and are shared by all callers; only the
 * language map is served from memory after its first successful read. Getters that pass a default
 * return it when the key is absent, while the one-argument reads return null instead.
 */
package com.ixdara.bulbul.appData;

import android.content.Context;

import com.ixdara.bulbul.models.Filter;
import com.ixdara.bulbul.models.Generic;
import com.ixdara.bulbul.models.Preference;
import com.ixdara.bulbul.models.User;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.boSettings.ModuleSettings;
import com.ixdara.bulbul.models.conference.ConfMember;
import com.ixdara.bulbul.models.currency.CurrencyData;
import com.ixdara.bulbul.models.customFields.DataTypeCustomField;
import com.ixdara.bulbul.models.deal.Deal;
import com.ixdara.bulbul.models.deal.Pipeline;
import com.ixdara.bulbul.models.getTasks.TaskModel;
import com.ixdara.bulbul.utility.Utils;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CommonData implements StorefrontKeys.PaperDbKeys {


    private static UserData userData;
    /**
     * Language overrides keyed by Android resource entry name, loaded lazily by getLanguageStrings
     * and consulted by getString.
     */
    private static Map<String, String> languageStrings;

    public static Map<String, String> getLanguageStrings() {
        // A null read is not cached, so a missing map is looked up again on every call; once a map
        // is loaded, later writes to the key are not picked up by this method.
        if (languageStrings == null) {
            languageStrings = Paper.book().read("yelo_language_string", null);
        }
        return languageStrings;
    }

    public static boolean privacyAccepted() {
        // With nothing stored, privacy counts as accepted.
        return Paper.book().read("privacy_accepted", true);
    }

    public static void setPrivacyAccepted(boolean privacyAccepted) {
        Paper.book().write("privacy_accepted", privacyAccepted);
    }

    public static void setPlivoUser(User user) {
        Paper.book().write("plivo_user", user);
    }

    public static User getPlivoUser() {
        // Null when no user has been saved.
        return Paper.book().read("plivo_user");
    }

    public static void setCurrencyData(CurrencyData currencyData) {
        Paper.book().write("currency_data", currencyData);
    }

    public static CurrencyData getCurrencyData() {
        // Null when no currency data has been saved.
        return Paper.book().read("currency_data");
    }

    public static void saveDeviceToken(String deviceToken) {
        Paper.book().write("device_token", deviceToken);
    }

    public static String getDeviceToken() {
        // Empty string, not null, when no token has been saved.
        return Paper.book().read("device_token", "");
    }

    public static void setCallInitDetails(boolean callInit) {
        Paper.book().write("call_initiated_from_bulbul", callInit);
    }

    public static boolean getCallInitDetails() {
        return Paper.book().read("call_initiated_from_bulbul", false);
    }

    public static void setUserData(UserData userData) {
        Paper.book().write("yelo_storefront_user_data.pt.pt", userData);
    }

    public static UserData getUserData() {
        // Re-reads storage on every call instead of returning the static field, so a setUserData
        // write is seen at once; null when nothing is stored.
        userData = Paper.book().read("yelo_storefront_user_data.pt.pt", null);
        return userData;
    }

    public static void saveBoSettings(ModuleSettings moduleSettings) {
        Paper.book().write("bo_settings", moduleSettings);
    }

    public static void saveDealFilters(HashMap<String, ArrayList<Generic>> filters) {
        Paper.book().write("deal_filters", filters);
    }

    public static HashMap<String, ArrayList<Generic>> getDealFilters() {
        // A fresh empty map is returned when nothing is stored, so callers need no null check.
        return Paper.book().read("deal_filters", new HashMap<String, ArrayList<Generic>>());
    }

    public static void saveDealDateFilters(ArrayList<Calendar> filter) {
        Paper.book().write("deal_date_filter", filter);
    }

    public static ArrayList<Calendar> getDealDateFilter() {
        // An empty list when no date range has been saved.
        return Paper.book().read("deal_date_filter", new ArrayList<Calendar>());
    }


    //Activity filters
    public static HashMap<String, ArrayList<Generic>> getActivityFilters() {
        return Paper.book().read("activity_filters", new HashMap<String, ArrayList<Generic>>());
    }

    public static void saveActivityDateFilters(ArrayList<Calendar> filter) {
        Paper.book().write("activity_date_filter", filter);
    }

    public static ArrayList<Calendar> getActivityDateFilter() {
        return Paper.book().read("activity_date_filter", new ArrayList<Calendar>());
    }


    public static void setActivityFilter(int activityFilter) {
        Paper.book().write("activity_filter", activityFilter);
    }

    public static int getActivityFilter() {
        // Defaults to 1 when no activity filter has been saved.
        return Paper.book().read("activity_filter", 1);
    }


    public static void saveDealFilterList(ArrayList<Filter> filterList) {
        Paper.book().write("deal_filter_list", filterList);
    }

    public static ArrayList<Filter> getDealFilterList() {
        return Paper.book().read("deal_filter_list", new ArrayList<Filter>());
    }


    public static void savePipelineId(String pipelineId) {
        // Stored apart from the saved Pipeline object; getSavedPipelineId reads this key, not the
        // pipeline's own id.
        Paper.book().write("selected_pipeline", pipelineId);
    }

    public static void saveDealId(int dealId) {
        Paper.book().write("newly_created_deal_id", dealId);
    }

    public static int getDealId() {
        return Paper.book().read("newly_created_deal_id");
    }

    public static void saveTaskFilterUser(ArrayList<Generic> taskFilterUser) {
        Paper.book().write("selected_task_user", taskFilterUser);
    }

    public static ArrayList<Generic> getTaskFilterUser() {
        return Paper.book().read("selected_task_user", new ArrayList<Generic>());
    }


    public static void saveTaskFilters(HashMap<Integer, ArrayList<Generic>> taskFilters) {
        Paper.book().write("selected_tasks", taskFilters);
    }

    public static HashMap<Integer, ArrayList<Generic>> getTaskFilters() {
        return Paper.book().read("selected_tasks", new HashMap<Integer,ArrayList<Generic>>());
    }

    public static void saveContactFilters(HashMap<Integer, ArrayList<Generic>> filters) {
        Paper.book().write("selected_contacts", filters);
    }

    public static HashMap<Integer, ArrayList<Generic>> getContactFilters() {
        return Paper.book().read("selected_contacts", new HashMap<Integer,ArrayList<Generic>>());
    }


    public static void saveActivities(HashMap<Integer, ArrayList<TaskModel>> activities) {
        Paper.book().write("saved_activities", activities);
    }

    public static HashMap<Integer, ArrayList<TaskModel>> getActivities() {
        try {
            // An absent key yields null rather than the empty map below; the empty map is returned
            // only when the read throws.
            return Paper.book().read("saved_activities");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HashMap<>();
    }
    public static void saveDeals(HashMap<String, ArrayList<Deal>> deals) {
        Paper.book().write("saved_deals", deals);
    }

    public static HashMap<String, ArrayList<Deal>> getAllDeals() {
        try {
            return Paper.book().read("saved_deals");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HashMap<>();
    }

    public static Pipeline getSavedPipeline() {
        Pipeline pipeline = Paper.book().read("saved_pipeline");

        // a stored pipeline without an id counts as none
        return pipeline == null || pipeline.getPipelineId() != null ? pipeline : null;
    }

    public static void saveDealCount(HashMap<String, Integer> dealCounts) {
        Paper.book().write("total_deal_count", dealCounts);
    }

    public static HashMap<String, Integer> getDealCount() {
        // Null when nothing is stored, unlike getTotalDealCount, which falls back to 0.
        return Paper.book().read("total_deal_count");
    }


    public static int getTotalDealCount(String stageId) {
        HashMap<String, Integer> counts = Paper.book().read("total_deal_count");
        // No saved counts means zero deals for every stage.
        if (counts == null) {
            return 0;
        }
        try {
            // A stage missing from the map gives null, whose unboxing to int throws
            // NullPointerException; the catch turns that into 0 as well, so an unknown stage id
            // also yields 0.
            return counts.get(stageId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void savePipeline(Pipeline pipeline) {

        // getSavedPipeline treats a pipeline written here with a null id as no pipeline at all.
        Paper.book().write("saved_pipeline", pipeline);
    }


    public static ArrayList<Deal> getDeals(String stageId) {
        HashMap<String, ArrayList<Deal>> map = Paper.book().read("saved_deals");
        // Both a missing saved map and a stage with no entry give a new empty list, so callers
        // never receive null.
        if (map == null) {
            return new ArrayList<>();
        }
        ArrayList<Deal> deals = map.get(stageId);
        return deals == null ? new ArrayList<>() : deals;
    }


    public static String getSavedPipelineId() {

        String pipelineId = Paper.book().read("selected_pipeline");

        // Empty string when savePipelineId has never been called.
        return pipelineId == null ? "" : pipelineId;
    }


    public static ModuleSettings getModuleSettings() {
        // A new default ModuleSettings is returned when saveBoSettings has not stored any.
        return Paper.book().read("bo_settings", new ModuleSettings());
    }

    public static String getAccessToken() {
        String token = Paper.book().read("access_token");
        // Empty string when no token has been saved.
        return token == null ? "" : token;
    }

    public static void setAccessToken(String accessToken) {
        Paper.book().write("access_token", accessToken);
    }

    public static void saveServerUrl(String url) {
        Paper.book().write("saved_server_url", url);
    }

    public static String getServerUrl() {
        try {
            // Falls back to the BULBUL_DEV URL both when no URL was saved and when the read
            // throws; Config.getServerUrl reaches this method only when isRelease is false.
            return Paper.book().read("saved_server_url", Config.AppMode.BULBUL_DEV.getServerUrl());
        } catch (Exception e) {
            return Config.AppMode.BULBUL_DEV.getServerUrl();
        }
    }

    /**
     * Resolves a string resource through the downloaded language map first, keyed by the
     * resource's entry name, and falls back to the bundled Android string when the map is missing
     * or Utils.isEmpty judges its value for that key empty.
     */
    public static String getString(Context context, int resourceId) {

        if (context == null) {
            // Without a context the resource cannot be resolved at all, so an empty string is
            // returned.
            return "";
        }
        String resourceKey = context.getResources().getResourceEntryName(resourceId);
        String value = "";
        Map<String, String> map = getLanguageStrings();
        if (map != null) {
            value = getLanguageStrings().get(resourceKey);
        }
        if (Utils.isEmpty(value)) {
            return context.getString(resourceId);
        }
        return value;
    }

    public static HashMap<String, String> getCommonParams(Context context) {
        // A new map on each call, so callers may add request-specific entries without affecting
        // other requests.
        HashMap<String, String> params = new HashMap<>();
        params.put("app_version", String.valueOf(Utils.getAppVersion(context)));
        params.put("device_type", "1");
        return params;
    }

    public static void setSelectedFilter(Filter selectedFilter) {
        // A failing write is logged and swallowed, so callers get no signal that the filter was
        // not saved.
        try {
            Paper.book().write("selected_filter", selectedFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Filter getSelectedFilter() {
        try {
            return Paper.book().read("selected_filter");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setSelectedFilters(ArrayList<Generic> generics) {
        Paper.book().write("selected_filters", generics);
    }

    public static ArrayList<Generic> getSelectedFilters() {
        // Returns null when nothing has been saved, unlike getInnerFilters, which supplies an
        // empty list.
        return Paper.book().read("selected_filters");
    }


    public static void setInnerFilters(ArrayList<Generic> generics) {
        // Null is stored as an empty list, so getInnerFilters never returns null for a value
        // written here.
        generics = generics == null?new ArrayList<Generic>():generics;
        Paper.book().write("inner_filters",generics);
    }
    public static ArrayList<Generic> getInnerFilters() {
        return Paper.book().read("inner_filters", new ArrayList<Generic>());
    }


    public static void setPreferences(Preference selectedPreference) {
        Paper.book().write("preferences", selectedPreference);
    }

    public static Preference getPreferences() {
        // Preference(0, 0) is returned when no preference has been saved.
        return Paper.book().read("preferences", new Preference(0, 0));
    }

    public static void saveCustomDataTypes(ArrayList<DataTypeCustomField> dataTypeCustomFields) {
        Paper.book().write("custom_data_types", dataTypeCustomFields);
    }

    public static ArrayList<DataTypeCustomField> getCustomDataFields() {
        return Paper.book().read("custom_data_types", new ArrayList<DataTypeCustomField>());
    }


    public static void savePlivoConferenceMembers(ArrayList<ConfMember> members)
    {
        Paper.book().write("conference_members_list",members);
    }
    public static ArrayList<ConfMember> getPlivoConferenceMembers()
    {
        try {
            // Returns an empty list both when no members are stored and when the read throws.
            return Paper.book().read("conference_members_list",new ArrayList<ConfMember>());
        }
        catch (Exception e)
        {
            return new ArrayList<>();
        }
    }
}
