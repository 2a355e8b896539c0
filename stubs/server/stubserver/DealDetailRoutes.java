package stubserver;

import static stubserver.CrmStubServer.SHOW_ERROR_MESSAGE;
import static stubserver.Store.num;
import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stubserver.CrmStubServer.ApiException;
import stubserver.CrmStubServer.Request;

/**
 * The deal screen: one deal with its pipeline, followers, history and files; its edits (inline or
 * in the full form, with the stage reasons of its pipeline), status, hot flag, and its timeline of
 * activities, history, notes, files, emails, calls and SMS. Every change is kept in the deal's
 * history.
 */
final class DealDetailRoutes {
    /** The timeline's entry types (the app's AllModel.type) and the info_to_send flag of each. */
    private static final String[] KINDS = {"", "DEAL_HISTORY", "ACTIVITY", "EMAILS", "CALL_LOGS", "NOTES", "ATTACHMENT", "SMS"};
    /** The fields data_to_update names by type, as the history tells of their changes. */
    private static final String[] FIELDS = {null, null, null, null, "Organization", "Country", "City", null, "Title",
            "Estimated worth", "Currency", "Owner", "Pipeline", "Expected closing date", null, "Stage", "Address"};
    private static final String[] STATUSES = {"reopened", "deleted", "marked as lost", "marked as won"};

    private DealDetailRoutes() {
    }

    static void register(CrmStubServer server) {
        Store store = server.store;

        server.route("/view_deal_by_id", r -> {
            JsonObject deal = deal(store, r);
            JsonObject data = new JsonObject();
            data.add("deal", view(store, deal));
            data.add("pipelines", Routes.pick(DealRoutes.pipeline(store, r.user, str(deal, "workflow_id")), "pipeline_id", "title", "stages"));
            JsonArray followers = new JsonArray();
            for (String id : Routes.values(deal.get("followers"))) {
                JsonObject follower = new JsonObject();
                follower.addProperty("user_id", id);
                follower.addProperty("user_name", str(store.find("users", "user_id", id), "name"));
                followers.add(follower);
            }
            data.add("followers", followers);
            JsonArray history = new JsonArray();
            for (JsonObject entry : newestFirst(store.where("deal_history", "deal_id", str(deal, "deal_id")), "created_at")) {
                history.add(Routes.pick(entry, "type_info", "changed_by", "created_at"));
            }
            data.add("deal_history", history);
            JsonArray files = new JsonArray();
            for (JsonObject file : newestFirst(store.where("deal_files", "deal_id", str(deal, "deal_id")), "created_at")) {
                files.add(Routes.pick(file, "link", "filename", "file_name", "file_label", "created_by", "created_at", "size"));
            }
            data.add("deal_attachment", files);
            return data;
        });

        // pipeline_id, stage_id and assign_to are the deal's now; data_to_update lists the changes
        // as {"type", "data"}: 4 organization name, 16 address, 5 country, 6 city, 8 title, 9 worth,
        // 10 currency, 13 closing date (new_value; 11 owner, 12 pipeline and 15 stage by name, for
        // the history), 7 a follower added or removed, 17 the whole tag list (one entry a tag), 18
        // the custom field values. A stage reason picked in the full form comes as stage_reason.
        server.route("/update_deal_info", r -> {
            JsonObject deal = deal(store, r);
            JsonObject pipeline = DealRoutes.pipeline(store, r.user, r.require("pipeline_id"));
            JsonObject stage = DealRoutes.stage(pipeline, r.require("stage_id"));
            JsonObject assignee = DealRoutes.member(store, r.user, r.require("assign_to"));
            if (r.get("stage_reason") != null) deal.addProperty("deal_stage_reason", r.get("stage_reason"));
            deal.add("workflow_id", pipeline.get("pipeline_id"));
            deal.add("deal_stage", stage.get("stage_id"));
            deal.add("assign_to", assignee.get("user_id"));
            JsonObject organization = deal.getAsJsonObject("organization");
            JsonArray tags = null;
            for (JsonElement element : JsonParser.parseString(r.get("data_to_update", "[]")).getAsJsonArray()) {
                int type = (int) num(element.getAsJsonObject(), "type");
                JsonElement data = element.getAsJsonObject().get("data");
                JsonObject change = data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
                String value = str(change, "new_value");
                switch (type) {
                    case 4: organization.addProperty("name", value); break;
                    case 16: organization.addProperty("address", value); break;
                    case 5: organization.addProperty("country", value); break;
                    case 6: organization.addProperty("city", value); break;
                    case 9: deal.addProperty("estimated_worth", Double.parseDouble(value)); break;
                    case 10: deal.addProperty("currency_id", Integer.parseInt(value)); break;
                    case 13: deal.addProperty("estimated_date_of_closure", Long.parseLong(value)); break;
                    case 8: deal.addProperty("name", value.trim()); break;
                    case 7:
                        JsonArray followers = new JsonArray();
                        for (String id : Routes.values(deal.get("followers"))) {
                            if (!id.equals(str(change, "user_id"))) followers.add(Integer.parseInt(id));
                        }
                        if (num(change, "is_added") == 1) followers.add(DealRoutes.member(store, r.user, str(change, "user_id")).get("user_id"));
                        deal.add("followers", followers);
                        break;
                    case 17:
                        if (tags == null) tags = new JsonArray();
                        tags.add(DealRoutes.tagId(store, r.user, str(change, "tag_name")));
                        break;
                    case 18:
                        customValues(deal.getAsJsonObject("custom_fields"), data.toString());
                        break;
                    default:
                        break;
                }
                if (type < FIELDS.length && FIELDS[type] != null) {
                    history(store, r.user, deal, FIELDS[type] + " changed from \"" + str(change, "old_value") + "\" to \"" + value + "\"");
                }
            }
            if (tags != null) deal.add("tags", tags);
            return null;
        });

        // The stage reasons of a pipeline; one kept for the whole pipeline counts for each stage.
        server.route("/get_pipeline_with_reason", r -> {
            JsonObject pipeline = DealRoutes.pipeline(store, r.user, r.require("pipeline_id"));
            JsonArray reasons = new JsonArray();
            for (JsonObject reason : store.where("lost_reasons", "pipeline_id", str(pipeline, "pipeline_id"))) {
                for (JsonElement stage : pipeline.getAsJsonArray("stages")) {
                    String stageId = str(stage.getAsJsonObject(), "stage_id");
                    if (reason.has("stage_id") && !stageId.equals(str(reason, "stage_id"))) continue;
                    JsonObject item = Routes.pick(reason, "reason_id", "reason");
                    item.addProperty("stage_id", Integer.parseInt(stageId));
                    item.addProperty("deal_stage_id", stageId);
                    reasons.add(item);
                }
            }
            return reasons;
        });

        // deal_status for each of deal_ids: 0 open again, 1 deleted, 2 lost (description is the
        // reason), 3 won.
        server.route("/modify_multiple_deals", r -> {
            int status = Integer.parseInt(r.require("deal_status"));
            if (status < 0 || status > 3) throw new ApiException(SHOW_ERROR_MESSAGE, "Unknown deal status.");
            for (String id : Routes.values(JsonParser.parseString(r.require("deal_ids")))) {
                JsonObject deal = deal(store, r.user, id);
                deal.addProperty("deal_status", status);
                deal.addProperty("description", status == 2 ? r.get("description", "") : "");
                deal.addProperty("closure_date", status >= 2 ? System.currentTimeMillis() : 0);
                history(store, r.user, deal, "Deal " + STATUSES[status]);
            }
            return null;
        });

        // deal_score 2 marks the deal hot, 1 not hot.
        server.route("/update_deal_hot", r -> {
            JsonObject deal = deal(store, r);
            int score = Integer.parseInt(r.require("deal_score"));
            if (score != 1 && score != 2) throw new ApiException(SHOW_ERROR_MESSAGE, "Unknown deal score.");
            deal.addProperty("deal_score", score);
            history(store, r.user, deal, score == 2 ? "Marked as hot" : "Marked as not hot");
            return null;
        });

        // The deal's entries of the kinds info_to_send asks for (and filter_ids, when it names
        // any), newest first, limit of them older than from_date (0: from the newest).
        server.route("/get_deal_history_all", r -> {
            JsonObject deal = deal(store, r);
            JsonObject asked = Routes.object(r.get("info_to_send"));
            List<String> only = Routes.values(JsonParser.parseString(r.get("filter_ids", "[]")));
            long before = Long.parseLong(r.get("from_date", "0"));
            List<JsonObject> all = new ArrayList<>();
            for (JsonObject entry : timeline(store, deal)) {
                int type = (int) num(entry, "type");
                if (!"true".equals(str(asked, KINDS[type])) || (!only.isEmpty() && !Routes.contains(only, String.valueOf(type)))) continue;
                if (before == 0 || num(entry, "sorted_date") < before) all.add(entry);
            }
            return Routes.page(newestFirst(all, "sorted_date"), 0, r.getInt("limit", 20));
        });

        // The SMS of one conversation (channel_id: the two numbers, "a,b"), newest first.
        server.route("/plivo/get_message_by_channel_id", r -> {
            List<String> ends = List.of(r.require("channel_id").split(","));
            List<JsonObject> messages = new ArrayList<>();
            for (JsonElement element : store.list("sms_messages")) {
                JsonObject sms = element.getAsJsonObject();
                if (ends.contains(str(sms, "from_phone_number")) && ends.contains(str(sms, "to_phone_number"))) messages.add(sms(sms));
            }
            JsonArray data = new JsonArray();
            for (JsonObject sms : newestFirst(messages, "sorted_date")) data.add(Routes.pick(sms, "id", "body", "channel_id",
                    "direction", "to_phone_number", "from_phone_number", "created_at"));
            return data;
        });
    }

    /** The deal the request names by deal_id. */
    private static JsonObject deal(Store store, Request r) throws ApiException {
        return deal(store, r.user, r.require("deal_id"));
    }

    /** The deal of the user's account with that id, deleted ones gone, or the error the app shows. */
    private static JsonObject deal(Store store, JsonObject user, String dealId) throws ApiException {
        JsonObject deal = store.find("deals", "deal_id", dealId);
        if (deal == null || num(deal, "deal_status") == 1 || !str(deal, "business_owner_id").equals(str(user, "business_owner_id"))) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "This deal no longer exists.");
        }
        return deal;
    }

    /** A deal as the app's DealData reads it: tags as JSON text, its contact and organization. */
    private static JsonObject view(Store store, JsonObject deal) {
        JsonObject item = Routes.pick(deal, "deal_id", "name", "owner_id", "deal_status", "deal_stage", "workflow_id",
                "created_at", "estimated_worth", "currency_id", "source", "medium", "deal_stage_reason", "closure_date",
                "estimated_date_of_closure", "description", "deal_score", "assign_to");
        JsonObject owner = store.find("users", "user_id", str(deal, "assign_to"));
        item.addProperty("assign_to_name", str(owner, "name"));
        item.addProperty("team_name", str(store.find("teams", "team_id", str(owner, "team_id")), "team_name"));
        JsonArray tags = new JsonArray();
        for (String id : Routes.values(deal.get("tags"))) tags.add(Routes.pick(store.find("tags", "tag_id", id), "tag_id", "tag_name"));
        item.addProperty("tags_data", tags.toString());
        JsonObject contact = store.find("contacts", "contact_id", str(deal, "contact_id"));
        item.add("contact", contact == null ? null : ContactRoutes.view(store, contact));
        item.add("organization", deal.get("organization").deepCopy());
        return item;
    }

    /** Keeps a line of the deal's history, by the signed-in user, now. */
    static void history(Store store, JsonObject user, JsonObject deal, String text) {
        JsonObject entry = new JsonObject();
        entry.add("deal_id", deal.get("deal_id"));
        entry.addProperty("type_info", text);
        entry.add("changed_by", user.get("name"));
        entry.addProperty("created_at", System.currentTimeMillis());
        store.list("deal_history").add(entry);
    }

    /** Stores the field_arr values ([{"custom_field_id", "value"}]) into a record's values. */
    static JsonObject customValues(JsonObject values, String fieldArr) {
        if (fieldArr == null || fieldArr.trim().isEmpty()) return values;
        for (JsonElement field : JsonParser.parseString(fieldArr).getAsJsonArray()) {
            values.addProperty(str(field.getAsJsonObject(), "custom_field_id"), str(field.getAsJsonObject(), "value"));
        }
        return values;
    }

    /**
     * Every entry of the deal as the app's AllModel reads it: its history, activities (cancelled
     * ones left out), notes, files, e-mails, and the calls and SMS with its contact's numbers.
     */
    private static List<JsonObject> timeline(Store store, JsonObject deal) {
        String dealId = str(deal, "deal_id");
        List<JsonObject> entries = new ArrayList<>();
        for (JsonObject history : store.where("deal_history", "deal_id", dealId)) {
            entries.add(entry(1, num(history, "created_at"), history, "type_info", "title", "changed_by", "changed_by"));
        }
        for (JsonObject activity : store.where("activities", "deal_id", dealId)) {
            if (num(activity, "activity_status") == 2) continue;
            JsonObject entry = ActivityRoutes.view(store, activity);
            entry.add("title", activity.get("activity_title"));
            entry.addProperty("type", 2);
            entry.addProperty("sorted_date", num(activity, "activity_date"));
            entries.add(entry);
        }
        for (JsonObject note : store.where("notes", "deal_id", dealId)) {
            JsonObject entry = entry(5, num(note, "created_at"), note, "notes", "title");
            entry.addProperty("description", str(store.find("users", "user_id", str(note, "created_by_id")), "name"));
            entries.add(entry);
        }
        for (JsonObject file : store.where("deal_files", "deal_id", dealId)) {
            entries.add(entry(6, num(file, "created_at"), file, "link", "attachment_link", "filename", "filename", "file_name",
                    "file_name", "file_label", "file_label", "size", "size", "created_by", "changed_by"));
        }
        for (JsonObject mail : store.where("emails", "deal_id", dealId)) {
            JsonObject entry = entry(3, num(mail, "created_at"), EmailRoutes.message(mail), "id", "message_id", "thread_id",
                    "thread_id", "user_id", "user_id", "snippet", "description", "attachments", "attachments");
            for (JsonElement header : mail.getAsJsonArray("headers")) {
                if ("Subject".equals(str(header.getAsJsonObject(), "name"))) entry.add("title", header.getAsJsonObject().get("value"));
            }
            entries.add(entry);
        }
        JsonObject contact = store.find("contacts", "contact_id", str(deal, "contact_id"));
        List<String> phones = contact == null ? new ArrayList<>() : ContactRoutes.phones(contact);
        for (JsonElement element : store.list("call_logs")) {
            JsonObject call = element.getAsJsonObject();
            if (!phones.contains(str(call, "from")) && !phones.contains(str(call, "to"))) continue;
            JsonObject entry = entry(4, Instant.parse(str(call, "created_at")).toEpochMilli(), call, "display_name", "call_name",
                    "to", "to_phone_number", "duration", "duration", "recording_url", "uri");
            entry.addProperty("result", ContactRoutes.result(call));
            entries.add(entry);
        }
        for (JsonElement element : store.list("sms_messages")) {
            JsonObject sms = sms(element.getAsJsonObject());
            if (phones.contains(str(sms, "from_phone_number")) || phones.contains(str(sms, "to_phone_number"))) {
                sms.addProperty("type", 7);
                entries.add(sms);
            }
        }
        return entries;
    }

    /** An SMS as the app's DealSMS reads it; its channel is its two numbers. */
    static JsonObject sms(JsonObject message) {
        JsonObject sms = Routes.pick(message, "direction", "from_phone_number", "to_phone_number", "created_at");
        String from = str(message, "from_phone_number"), to = str(message, "to_phone_number");
        sms.addProperty("id", from + to + str(message, "created_at"));
        sms.add("body", message.get("message_body"));
        sms.addProperty("channel_id", from.compareTo(to) < 0 ? from + "," + to : to + "," + from);
        sms.addProperty("sorted_date", Instant.parse(str(message, "created_at")).toEpochMilli());
        return sms;
    }

    /** A timeline entry of the type and date: the source's fields under the keys the app reads (pairs of from, to). */
    private static JsonObject entry(int type, double date, JsonObject source, String... pairs) {
        JsonObject entry = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (source.has(pairs[i])) entry.add(pairs[i + 1], source.get(pairs[i]));
        }
        entry.addProperty("type", type);
        entry.addProperty("sorted_date", (long) date);
        return entry;
    }

    private static List<JsonObject> newestFirst(List<JsonObject> items, String dateKey) {
        items.sort(Comparator.comparingDouble((JsonObject item) -> num(item, dateKey)).reversed());
        return items;
    }
}
