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
import java.util.Map;

import stubserver.CrmStubServer.ApiException;
import stubserver.CrmStubServer.Request;

/**
 * Pipelines and the deals board: the account's pipelines with their stages, and per stage its
 * open deals, filtered and paged as the app asks.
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
