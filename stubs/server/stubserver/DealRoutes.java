package stubserver;

import static stubserver.CrmStubServer.SHOW_ERROR_MESSAGE;
import static stubserver.Store.num;
import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.CrmStubServer.ApiException;
import stubserver.CrmStubServer.Request;

/**
 * Pipelines and the deals board: the account's pipelines with their stages, per stage its open
 * deals, filtered and paged as the app asks, the filters the board offers, and a new deal. The
 * deal screen's paths are in {@link DealDetailRoutes}.
 */
final class DealRoutes {
    /** Deal status (DealData.deal_status): 0 open, 1 deleted, 2 lost, 3 won. */
    static final int OPEN = 0;
    private static final int PAGE_SIZE = 20;

    private DealRoutes() {
    }

    static void register(CrmStubServer server) {
        Store store = server.store;

        server.route("/view_pipeline", r -> {
            JsonArray data = new JsonArray();
            for (JsonObject pipeline : store.where("pipelines", "business_owner_id", str(r.user, "business_owner_id"))) {
                data.add(Routes.pick(pipeline, "pipeline_id", "title", "stages"));
            }
            return data;
        });

        server.route("/view_deals", r -> {
            JsonObject pipeline = pipeline(store, r.user, r.require("workflow_id"));
            // One entry per stage asked for (deal_stage: deal_stage_id with its own sf/ps), or
            // every stage of the pipeline with the top-level sf/ps.
            JsonArray asked = r.get("deal_stage") == null ? new JsonArray() : JsonParser.parseString(r.get("deal_stage")).getAsJsonArray();
            if (asked.size() == 0) {
                for (JsonElement stage : pipeline.getAsJsonArray("stages")) {
                    JsonObject entry = new JsonObject();
                    entry.add("deal_stage_id", stage.getAsJsonObject().get("stage_id"));
                    asked.add(entry);
                }
            }
            List<JsonObject> deals = filteredDeals(store, r, str(pipeline, "pipeline_id"));
            JsonArray data = new JsonArray();
            for (JsonElement element : asked) {
                JsonObject entry = element.getAsJsonObject();
                String stageId = str(entry, "deal_stage_id");
                JsonObject stage = null;
                for (JsonElement s : pipeline.getAsJsonArray("stages")) {
                    if (stageId != null && stageId.equals(str(s.getAsJsonObject(), "stage_id"))) stage = s.getAsJsonObject();
                }
                if (stage == null) throw new ApiException(SHOW_ERROR_MESSAGE, "Stage " + stageId + " is not in this pipeline.");
                List<JsonObject> inStage = new ArrayList<>();
                for (JsonObject deal : deals) {
                    if (stageId.equals(str(deal, "deal_stage"))) inStage.add(listDeal(store, deal));
                }
                int skip = entry.has("sf") ? (int) num(entry, "sf") : r.getInt("sf", 0);
                int limit = entry.has("ps") ? (int) num(entry, "ps") : r.getInt("ps", PAGE_SIZE);
                JsonObject viewDeal = new JsonObject();
                viewDeal.addProperty("stage_id", stageId);
                viewDeal.add("title", stage.get("title"));
                viewDeal.addProperty("deal_count", inStage.size());
                viewDeal.add("deals", Routes.page(inStage, skip, limit));
                data.add(viewDeal);
            }
            return data;
        });

        // Without filter_id the filters of the deals board with their first options; with it,
        // that filter's options holding search_string (for the cities, those of the countries
        // named in country), limit of them from skip.
        server.route("/deal_filters_list", r -> {
            JsonArray filters = new JsonArray();
            for (JsonObject filter : filters(store, r)) {
                if (r.get("filter_id") == null || str(filter, "filer_id").equals(r.get("filter_id"))) filters.add(filter);
            }
            JsonObject data = new JsonObject();
            data.add("filters", filters);
            return data;
        });

        // The deal is named by "name" (the form sends its contact's name there). A contact picked
        // in search comes as contact_id, else contact_person becomes a new contact; tags come as
        // [{"tag_name"}], new names becoming the account's tags, custom field values as field_arr.
        server.route("/add_deal", r -> {
            JsonObject pipeline = pipeline(store, r.user, r.require("workflow"));
            JsonObject stage = stage(pipeline, r.require("deal_stage"));
            JsonObject assignee = member(store, r.user, r.require("assign_to"));
            JsonObject contact = r.get("contact_id") == null ? newContact(store, r.user, Routes.object(r.get("contact_person")))
                    : ContactRoutes.contact(store, r.user, r.get("contact_id"));
            String name = r.get("name", "").trim();
            JsonObject deal = new JsonObject();
            deal.addProperty("deal_id", store.nextId("deals", "deal_id"));
            deal.add("business_owner_id", r.user.get("business_owner_id"));
            deal.add("workflow_id", pipeline.get("pipeline_id"));
            deal.add("deal_stage", stage.get("stage_id"));
            deal.addProperty("deal_status", OPEN);
            deal.addProperty("name", name.isEmpty() ? str(contact, "name") : name);
            deal.add("owner_id", r.user.get("user_id"));
            deal.add("assign_to", assignee.get("user_id"));
            deal.add("contact_id", contact.get("contact_id"));
            deal.addProperty("estimated_worth", Double.parseDouble(r.get("estimated_worth", "0")));
            deal.addProperty("currency_id", r.getInt("currency", 1));
            deal.addProperty("deal_score", 1);
            deal.addProperty("created_at", System.currentTimeMillis());
            deal.addProperty("estimated_date_of_closure", Long.parseLong("0" + r.get("estimated_date_of_closure", "")));
            JsonArray tags = new JsonArray();
            for (JsonElement tag : JsonParser.parseString(r.get("tags", "[]")).getAsJsonArray()) {
                tags.add(tagId(store, r.user, str(tag.getAsJsonObject(), "tag_name")));
            }
            deal.add("tags", tags);
            deal.add("followers", new JsonArray());
            JsonObject organization = new JsonObject();
            organization.addProperty("name", str(Routes.object(r.get("organization")), "name"));
            organization.addProperty("address", "");
            organization.addProperty("city", r.get("city", ""));
            organization.addProperty("country", r.get("country", ""));
            deal.add("organization", organization);
            deal.add("custom_fields", DealDetailRoutes.customValues(new JsonObject(), r.get("field_arr")));
            store.list("deals").add(deal);
            DealDetailRoutes.history(store, r.user, deal, "Deal created in " + str(stage, "title"));
            return Routes.pick(deal, "deal_id");
        });

        DealDetailRoutes.register(server);
    }

    /** The filters the deals board offers (the app's Filter), with the options the request asks for. */
    private static List<JsonObject> filters(Store store, Request r) {
        String search = r.get("search_string", "").toLowerCase(Locale.ROOT);
        boolean byTeam = "2".equals(r.get("search_type"));
        List<JsonObject> people = new ArrayList<>(), countries = new ArrayList<>(), cities = new ArrayList<>();
        for (JsonObject user : LookupRoutes.accountUsers(store, r.user)) {
            JsonObject person = LookupRoutes.user(store, user);
            if (String.valueOf(str(person, byTeam ? "team_name" : "name")).toLowerCase(Locale.ROOT).contains(search)) {
                people.add(option(str(person, "user_id"), str(person, "name"), str(person, "team_name")));
            }
        }
        for (JsonElement country : store.list("countries")) {
            String name = str(country.getAsJsonObject(), "country_name");
            if (name.toLowerCase(Locale.ROOT).contains(search)) countries.add(option(null, name, null));
        }
        List<String> inCountries = List.of(r.get("country", "").split(","));
        for (JsonElement city : store.list("cities")) {
            String name = str(city.getAsJsonObject(), "city_name");
            if (inCountries.contains(str(city.getAsJsonObject(), "country_name")) && name.toLowerCase(Locale.ROOT).contains(search)) {
                cities.add(option(null, name, null));
            }
        }
        List<JsonObject> scores = List.of(option("0", "All", null), option("2", "Hot", null), option("1", "Not hot", null));
        JsonObject me = option(str(r.user, "user_id"), str(r.user, "name"), null);
        int skip = r.getInt("skip", 0), limit = r.getInt("limit", 30);
        return List.of(filter(1, "range_filter", "Period", 0, 0, List.of(), 0, 0, null),
                filter(2, "deal_score", "Hot deals", 0, 0, scores, skip, limit, scores.get(0)),
                filter(6, "country", "Country", 1, 1, countries, skip, limit, null),
                filter(7, "city", "City", 1, 1, cities, skip, limit, null),
                filter(8, "user_ids", "Users", 1, 1, people, skip, limit, me),
                filter(9, "user_ids", "Followers", 1, 1, people, skip, limit, null));
    }

    private static JsonObject filter(int id, String key, String name, int searchable, int multiple, List<JsonObject> options,
                                     int skip, int limit, JsonObject byDefault) {
        JsonObject filter = new JsonObject();
        filter.addProperty("filer_id", id);
        filter.addProperty("filter_key", key);
        filter.addProperty("display_name", name);
        filter.addProperty("is_active", 1);
        filter.addProperty("isSearchEnable", searchable);
        filter.addProperty("selection_type", multiple);
        filter.addProperty("count", options.size());
        filter.add("data", Routes.page(options, skip, limit));
        JsonArray defaults = new JsonArray();
        if (byDefault != null) defaults.add(byDefault);
        filter.add("defaultCheck", defaults);
        return filter;
    }

    /** A filter option (the app's Generic); one without an id is sent and matched by its name. */
    private static JsonObject option(String id, String name, String teamName) {
        JsonObject option = new JsonObject();
        if (id != null) option.addProperty("id", id);
        option.addProperty("name", name);
        if (teamName != null) option.addProperty("team_name", teamName);
        return option;
    }

    /** The stage of the pipeline with that id, or the error the app shows. */
    static JsonObject stage(JsonObject pipeline, String stageId) throws ApiException {
        for (JsonElement stage : pipeline.getAsJsonArray("stages")) {
            if (Routes.contains(List.of(stageId), str(stage.getAsJsonObject(), "stage_id"))) return stage.getAsJsonObject();
        }
        throw new ApiException(SHOW_ERROR_MESSAGE, "Please choose a stage of this pipeline.");
    }

    /** A user of the signed-in user's account, or the error the app shows. */
    static JsonObject member(Store store, JsonObject user, String userId) throws ApiException {
        JsonObject member = store.find("users", "user_id", userId);
        if (member == null || !str(user, "business_owner_id").equals(str(member, "business_owner_id"))) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "Please choose a user of your company.");
        }
        return member;
    }

    /** The id of the account's tag with that name, made when there is none. */
    static JsonElement tagId(Store store, JsonObject user, String name) {
        for (JsonObject tag : store.where("tags", "business_owner_id", str(user, "business_owner_id"))) {
            if (str(tag, "tag_name").equalsIgnoreCase(name.trim())) return tag.get("tag_id");
        }
        JsonObject tag = new JsonObject();
        tag.addProperty("tag_id", store.nextId("tags", "tag_id"));
        tag.add("business_owner_id", user.get("business_owner_id"));
        tag.addProperty("tag_name", name.trim());
        store.list("tags").add(tag);
        return tag.get("tag_id");
    }

    /** The contact the form typed ({"name", "email": [{"email"}], "phone": [{"phone"}]}), stored. */
    private static JsonObject newContact(Store store, JsonObject user, JsonObject person) throws ApiException {
        JsonArray emails = person.has("email") ? person.getAsJsonArray("email") : new JsonArray();
        String name = str(person, "name") == null ? "" : str(person, "name").trim();
        if (name.isEmpty() && emails.size() > 0) name = str(emails.get(0).getAsJsonObject(), "email");
        if (name == null || name.isEmpty()) throw new ApiException(CrmStubServer.PARAMETER_MISSING, "Please enter the contact's name or email.");
        JsonObject contact = new JsonObject();
        contact.addProperty("contact_id", store.nextId("contacts", "contact_id"));
        contact.add("business_owner_id", user.get("business_owner_id"));
        contact.add("user_id", user.get("user_id"));
        contact.addProperty("name", name);
        contact.addProperty("contact_type", 1);
        contact.add("email", emails);
        contact.add("phone", person.has("phone") ? person.getAsJsonArray("phone") : new JsonArray());
        contact.addProperty("created_at", System.currentTimeMillis());
        contact.add("custom_fields", new JsonObject());
        store.list("contacts").add(contact);
        return contact;
    }

    /** The pipeline of the user's account with that id, or the error the app shows. */
    static JsonObject pipeline(Store store, JsonObject user, String pipelineId) throws ApiException {
        JsonObject pipeline = store.find("pipelines", "pipeline_id", pipelineId);
        if (pipeline == null || !str(pipeline, "business_owner_id").equals(str(user, "business_owner_id"))) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "This pipeline no longer exists.");
        }
        return pipeline;
    }

    /**
     * The account's open deals of the pipeline that pass the request's filters, newest first.
     * filters is a JSON object of lists: user_ids are the owners (or, with getFollowersData=1, the
     * followers) unless filter_everyone=1 (a member, role 3, still sees only their own deals);
     * deal_score "0" means any score; any other key is matched against the deal's field of that
     * name or its organization's (country, city, ...). range_filter {start, end} bounds the
     * creation time.
     */
    private static List<JsonObject> filteredDeals(Store store, Request r, String pipelineId) {
        JsonObject filters = Routes.object(r.get("filters"));
        JsonObject range = Routes.object(r.get("range_filter"));
        boolean everyone = "1".equals(r.get("filter_everyone"));
        boolean followers = "1".equals(r.get("getFollowersData"));
        List<String> userIds = Routes.values(filters.get("user_ids"));
        if (num(r.user, "role") == 3) {
            everyone = false;
            followers = false;
            userIds = List.of(str(r.user, "user_id"));
        }
        List<JsonObject> deals = new ArrayList<>();
        for (JsonObject deal : store.where("deals", "business_owner_id", str(r.user, "business_owner_id"))) {
            if (!pipelineId.equals(str(deal, "workflow_id")) || num(deal, "deal_status") != OPEN) continue;
            if (!everyone && !userIds.isEmpty()) {
                List<String> people = followers ? Routes.values(deal.get("followers")) : List.of(String.valueOf(str(deal, "assign_to")));
                boolean any = false;
                for (String person : people) any |= Routes.contains(userIds, person);
                if (!any) continue;
            }
            if (range.has("start") && num(deal, "created_at") < num(range, "start")) continue;
            if (range.has("end") && num(deal, "created_at") > num(range, "end")) continue;
            if (matches(deal, filters)) deals.add(deal);
        }
        deals.sort(Comparator.comparingDouble((JsonObject deal) -> num(deal, "created_at"))
                .thenComparingDouble(deal -> num(deal, "deal_id")).reversed());
        return deals;
    }

    private static boolean matches(JsonObject deal, JsonObject filters) {
        for (Map.Entry<String, JsonElement> filter : filters.entrySet()) {
            String key = filter.getKey();
            List<String> wanted = Routes.values(filter.getValue());
            if (key.equals("user_ids") || wanted.isEmpty()) continue;
            if (key.equals("deal_score") && Routes.contains(wanted, "0")) continue;
            JsonElement value = deal.has(key) ? deal.get(key)
                    : deal.has("organization") ? deal.getAsJsonObject("organization").get(key) : null;
            boolean any = false;
            for (String have : Routes.values(value)) any |= Routes.contains(wanted, have);
            if (!any) return false;
        }
        return true;
    }

    /**
     * A deal as the board lists it (the app's Deal): its contact's name, first email and phone,
     * and the date of its next open activity.
     */
    static JsonObject listDeal(Store store, JsonObject deal) {
        JsonObject item = Routes.pick(deal, "deal_id", "name", "currency_id", "deal_score");
        item.addProperty("estimated_worth", str(deal, "estimated_worth"));
        JsonObject contact = store.find("contacts", "contact_id", str(deal, "contact_id"));
        item.addProperty("contact_name", str(contact, "name"));
        item.addProperty("email", first(contact, "email"));
        item.addProperty("phone", first(contact, "phone"));
        long next = 0;
        for (JsonObject activity : store.where("activities", "deal_id", str(deal, "deal_id"))) {
            long date = (long) num(activity, "activity_date");
            if (num(activity, "activity_status") == 0 && (next == 0 || date < next)) next = date;
        }
        item.addProperty("activity_date", next);
        return item;
    }

    /** The first entry of a contact's email or phone list ([{"email": ...}]), or "". */
    private static String first(JsonObject contact, String key) {
        if (contact == null || !contact.has(key) || !contact.get(key).isJsonArray() || contact.getAsJsonArray(key).size() == 0) {
            return "";
        }
        return str(contact.getAsJsonArray(key).get(0).getAsJsonObject(), key);
    }
}
