package stubserver;

import static stubserver.CrmStubServer.SHOW_ERROR_MESSAGE;
import static stubserver.Store.num;
import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stubserver.CrmStubServer.ApiException;
import stubserver.CrmStubServer.Request;

/**
 * Contacts: the A-Z list filtered by owners or teams, creating and editing a contact, its
 * profile with its deals and timeline, the SMS and calls of a contact (or a deal's contact), and
 * WhatsApp messages to a contact (the templates, and the message kept as an activity of label 7).
 */
final class ContactRoutes {
    /** Activity label (ActivityModel.activity_label) of a WhatsApp message. */
    static final int WHATSAPP = 7;
    private static final int PAGE_SIZE = 20;

    private ContactRoutes() {
    }

    static void register(CrmStubServer server) {
        Store store = server.store;

        // filter: {"user_ids": [...]} keeps the contacts those users own, {"team_ids": [...]} those
        // owned by members of the teams; a member (role 3) sees only their own.
        server.route("/get_alphabetical_contacts", r -> {
            JsonObject filter = Routes.object(r.get("filter"));
            List<String> userIds = Routes.values(filter.get("user_ids"));
            List<String> teamIds = Routes.values(filter.get("team_ids"));
            if (num(r.user, "role") == 3) {
                userIds = List.of(str(r.user, "user_id"));
                teamIds = List.of();
            }
            List<JsonObject> contacts = new ArrayList<>();
            for (JsonObject contact : store.where("contacts", "business_owner_id", str(r.user, "business_owner_id"))) {
                JsonObject owner = store.find("users", "user_id", str(contact, "user_id"));
                if (!userIds.isEmpty() && !Routes.contains(userIds, str(contact, "user_id"))) continue;
                if (!teamIds.isEmpty() && !Routes.contains(teamIds, str(owner, "team_id"))) continue;
                contacts.add(view(store, contact));
            }
            contacts.sort(Comparator.comparing((JsonObject contact) -> str(contact, "name"), String.CASE_INSENSITIVE_ORDER));
            JsonObject data = new JsonObject();
            data.addProperty("total_count", contacts.size());
            data.add("contact_data", Routes.page(contacts, r.getInt("sf", 0), r.getInt("ps", 50)));
            return data;
        });

        // email and phone come as JSON lists ([{"email", "primary"}], [{"phone", "primary",
        // "phone_type"}]); tags as [{"tag_name"}] and custom field values as field_arr.
        server.route("/add_contact", r -> {
            String name = r.require("name").trim();
            JsonObject contact = new JsonObject();
            contact.addProperty("contact_id", store.nextId("contacts", "contact_id"));
            contact.add("business_owner_id", r.user.get("business_owner_id"));
            contact.add("user_id", r.user.get("user_id"));
            contact.addProperty("name", name);
            contact.addProperty("contact_type", r.getInt("contact_type", 1));
            contact.add("email", entries(r.get("email"), "email"));
            contact.add("phone", entries(r.get("phone"), "phone"));
            contact.addProperty("contact_address", r.get("contact_address", ""));
            contact.addProperty("customer_latitude", r.get("customer_latitude"));
            contact.addProperty("customer_longitude", r.get("customer_longitude"));
            contact.addProperty("date_of_birth", r.get("date_of_birth", ""));
            contact.addProperty("created_at", System.currentTimeMillis());
            tagsAndFields(contact, r);
            store.list("contacts").add(contact);
            return Routes.pick(contact, "contact_id");
        });

        // data_to_update holds the changes as old/new pairs: the name, emails (an old one alone is
        // removed, a new one alone added), phones paired by position, the address and the birthday.
        // The tags and custom field values come as /add_contact takes them.
        server.route("/update_contact", r -> {
            JsonObject contact = contact(store, r.user, r.require("contact_id"));
            JsonObject changes = Routes.object(r.get("data_to_update"));
            if (changes.has("name")) {
                String name = str(changes.getAsJsonObject("name"), "new_name");
                if (name == null || name.trim().isEmpty()) throw new ApiException(SHOW_ERROR_MESSAGE, "Please enter a name.");
                contact.addProperty("name", name.trim());
            }
            JsonArray emails = contact.getAsJsonArray("email");
            for (JsonElement change : list(changes.get("email"))) {
                String old = str(change.getAsJsonObject(), "old_email"), now = str(change.getAsJsonObject(), "new_email");
                int at = old == null ? -1 : indexOf(emails, "email", old);
                if (at >= 0) emails.remove(at);
                if (now != null) emails.add(entry("email", now));
            }
            JsonArray phones = contact.getAsJsonArray("phone");
            for (JsonElement change : list(changes.get("phone"))) {
                String old = str(change.getAsJsonObject(), "old_phone"), now = str(change.getAsJsonObject(), "new_phone");
                int at = old == null ? -1 : indexOf(phones, "phone", old);
                if (now == null && at >= 0) phones.remove(at);
                else if (now != null && at >= 0) phones.set(at, entry("phone", now));
                else if (now != null) phones.add(entry("phone", now));
            }
            if (changes.has("contact_address")) {
                for (String key : new String[]{"contact_address", "customer_latitude", "customer_longitude"}) {
                    contact.addProperty(key, str(changes, key));
                }
            }
            if (changes.has("date_of_birth")) contact.addProperty("date_of_birth", str(changes, "date_of_birth"));
            tagsAndFields(contact, r);
            return null;
        });

        server.route("/view_contact_info_id", r -> {
            JsonArray contacts = new JsonArray();
            JsonObject contact = contact(store, r.user, r.require("contact_id"));
            contacts.add(view(store, contact));
            JsonObject data = new JsonObject();
            data.add("contact_data", contacts);
            data.add("video_call_link", VideoRoutes.links(store, contact));
            return data;
        });

        // The contact's deals that are not deleted, newest first, as the deals board lists them.
        server.route("/get_deals_from_contact", r -> {
            JsonObject contact = contact(store, r.user, r.require("contact_id"));
            List<JsonObject> deals = new ArrayList<>();
            for (JsonObject deal : store.where("deals", "contact_id", str(contact, "contact_id"))) {
                if (num(deal, "deal_status") != 1) deals.add(DealRoutes.listDeal(store, deal));
            }
            deals.sort(Comparator.comparingDouble((JsonObject deal) -> num(deal, "deal_id")).reversed());
            JsonObject data = new JsonObject();
            data.addProperty("count", deals.size());
            data.add("deals", Routes.page(deals, r.getInt("sf", 0), r.getInt("ps", 10)));
            return data;
        });

        // The contact's timeline, newest first, a page of those older than from_date (0: from the
        // newest): its activities (cancelled ones left out), notes, e-mails, and the calls and SMS
        // with its numbers.
        server.route("/get_contact_page_all_data", r -> {
            JsonObject contact = contact(store, r.user, r.require("contact_id"));
            String id = str(contact, "contact_id");
            List<JsonObject> entries = new ArrayList<>();
            for (JsonObject activity : store.where("activities", "contact_id", id)) {
                if (num(activity, "activity_status") == 2) continue;
                JsonObject entry = ActivityRoutes.view(store, activity);
                entry.add("title", activity.get("activity_title"));
                entries.add(entry(entry, 2, num(activity, "activity_date")));
            }
            for (JsonObject note : store.where("notes", "contact_id", id)) {
                JsonObject entry = new JsonObject();
                entry.add("title", note.get("notes"));
                entry.addProperty("description", str(store.find("users", "user_id", str(note, "created_by_id")), "name"));
                entries.add(entry(entry, 5, num(note, "created_at")));
            }
            for (JsonObject mail : store.where("emails", "contact_id", id)) {
                JsonObject entry = EmailRoutes.message(mail);
                entry.add("description", mail.get("snippet"));
                for (JsonElement header : mail.getAsJsonArray("headers")) {
                    if ("Subject".equals(str(header.getAsJsonObject(), "name"))) entry.add("title", header.getAsJsonObject().get("value"));
                }
                entries.add(entry(entry, 3, num(mail, "created_at")));
            }
            List<String> phones = phones(contact);
            for (JsonObject call : calls(store, r.user, phones)) {
                JsonObject entry = new JsonObject();
                entry.add("call_name", call.get("display_name"));
                entry.add("to_phone_number", call.get("to"));
                entry.addProperty("result", result(call));
                entry.addProperty("duration", num(call, "duration"));
                entry.add("uri", call.get("recording_url"));
                entries.add(entry(entry, 4, Instant.parse(str(call, "created_at")).toEpochMilli()));
            }
            for (JsonObject sms : sms(store, phones)) entries.add(entry(sms, 7, num(sms, "sorted_date")));
            long before = Long.parseLong(r.get("from_date", "0"));
            entries.removeIf(entry -> before != 0 && num(entry, "sorted_date") >= before);
            entries.sort(Comparator.comparingDouble((JsonObject entry) -> num(entry, "sorted_date")).reversed());
            return Routes.page(entries, 0, PAGE_SIZE);
        });

        // A deal's or a contact's conversations: the latest SMS of each, newest first.
        server.route("/plivo/fetch_SMS", r -> {
            List<JsonObject> latest = new ArrayList<>();
            List<String> channels = new ArrayList<>();
            for (JsonObject sms : sms(store, phones(about(store, r)))) {
                if (!channels.contains(str(sms, "channel_id"))) {
                    channels.add(str(sms, "channel_id"));
                    latest.add(sms);
                }
            }
            return Routes.page(latest, r.getInt("skip", 0), r.getInt("limit", 20));
        });

        // The calls with the numbers (phone_number: a JSON list), newest first, with their recording.
        server.route("/get_user_call_logs_db", r -> {
            List<JsonObject> calls = new ArrayList<>();
            for (JsonObject call : calls(store, r.user, Routes.values(new JsonPrimitive(r.require("phone_number"))))) {
                String user = str(store.find("users", "user_id", str(call, "user_id")), "name");
                boolean out = !"Inbound".equals(str(call, "direction"));
                JsonObject item = Routes.pick(call, "start_time", "duration");
                item.add("from", party(out ? user : str(call, "display_name"), str(call, "from")));
                item.add("to", party(out ? str(call, "display_name") : user, str(call, "to")));
                item.addProperty("result", result(call));
                if (call.has("recording_url")) {
                    JsonObject recording = new JsonObject();
                    recording.add("uri", call.get("recording_url"));
                    item.add("recording", recording);
                }
                calls.add(item);
            }
            JsonObject data = new JsonObject();
            data.addProperty("count", calls.size());
            data.add("data", Routes.page(calls, r.getInt("skip", 0), r.getInt("limit", 10)));
            return data;
        });

        server.route("/get_whatsapp_template", r -> {
            JsonArray templates = new JsonArray();
            for (JsonObject template : store.where("whatsapp_templates", "business_owner_id", str(r.user, "business_owner_id"))) {
                templates.add(Routes.pick(template, "wa_template"));
            }
            return templates;
        });

        // The message the user sent from WhatsApp, kept as a done activity of the contact.
        server.route("/add_whatsapp_activity", r -> {
            JsonObject contact = contact(store, r.user, r.require("contact_id"));
            String phone = r.require("phone_number");
            long now = System.currentTimeMillis();
            JsonObject activity = new JsonObject();
            activity.addProperty("activity_id", store.nextId("activities", "activity_id"));
            activity.add("business_owner_id", r.user.get("business_owner_id"));
            activity.addProperty("deal_id", 0);
            activity.add("contact_id", contact.get("contact_id"));
            activity.add("assign_to", r.user.get("user_id"));
            activity.addProperty("activity_label", WHATSAPP);
            activity.addProperty("activity_title", "WhatsApp message to " + phone);
            activity.addProperty("activity_notes", r.get("message", ""));
            activity.addProperty("activity_status", 1);
            activity.addProperty("activity_date", now);
            activity.addProperty("activity_time", now);
            store.list("activities").add(activity);
            return Routes.pick(activity, "activity_id");
        });
    }

    /** The contact of the user's account with that id, or the error the app shows. */
    static JsonObject contact(Store store, JsonObject user, String contactId) throws ApiException {
        JsonObject contact = store.find("contacts", "contact_id", contactId);
        if (contact == null || !str(contact, "business_owner_id").equals(str(user, "business_owner_id"))) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "This contact no longer exists.");
        }
        return contact;
    }

    /** The contact a request names by contact_id, or the one of the deal it names by deal_id. */
    private static JsonObject about(Store store, Request r) throws ApiException {
        if (r.get("deal_id") == null) return contact(store, r.user, r.require("contact_id"));
        JsonObject deal = store.find("deals", "deal_id", r.get("deal_id"));
        if (deal == null || !str(deal, "business_owner_id").equals(str(r.user, "business_owner_id"))) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "This deal no longer exists.");
        }
        return contact(store, r.user, str(deal, "contact_id"));
    }

    static List<String> phones(JsonObject contact) {
        return entryValues(contact, "phone");
    }

    /** The values of a contact's phone or email entries, in order. */
    private static List<String> entryValues(JsonObject contact, String key) {
        List<String> values = new ArrayList<>();
        for (JsonElement entry : contact.getAsJsonArray(key)) values.add(str(entry.getAsJsonObject(), key));
        return values;
    }

    /** The calls of the account's users from or to one of the numbers, newest first. */
    private static List<JsonObject> calls(Store store, JsonObject user, List<String> phones) {
        List<JsonObject> calls = new ArrayList<>();
        for (JsonElement element : store.list("call_logs")) {
            JsonObject call = element.getAsJsonObject();
            JsonObject caller = store.find("users", "user_id", str(call, "user_id"));
            if (caller == null || !str(caller, "business_owner_id").equals(str(user, "business_owner_id"))) continue;
            if (phones.contains(str(call, "from")) || phones.contains(str(call, "to"))) calls.add(call);
        }
        calls.sort(Comparator.comparing((JsonObject call) -> str(call, "created_at")).reversed());
        return calls;
    }

    static String result(JsonObject call) {
        return num(call, "is_missed_call") == 1 ? "Missed" : str(call, "direction");
    }

    /** A party of a call as the app's Contact reads it. */
    private static JsonObject party(String name, String phone) {
        JsonObject party = new JsonObject();
        party.addProperty("name", name);
        party.addProperty("phone_number", phone);
        return party;
    }

    /**
     * The SMS from or to one of the numbers as the app's DealSMS reads them, newest first; their
     * channel is their two numbers ("a,b"), as /plivo/get_message_by_channel_id takes it.
     */
    private static List<JsonObject> sms(Store store, List<String> phones) {
        List<JsonObject> messages = new ArrayList<>();
        for (JsonElement element : store.list("sms_messages")) {
            JsonObject message = element.getAsJsonObject();
            String from = str(message, "from_phone_number"), to = str(message, "to_phone_number");
            if (phones.contains(from) || phones.contains(to)) messages.add(DealDetailRoutes.sms(message));
        }
        messages.sort(Comparator.comparingDouble((JsonObject sms) -> num(sms, "sorted_date")).reversed());
        return messages;
    }

    /** The item as a timeline entry (the app's AllModel) of the type and date. */
    private static JsonObject entry(JsonObject item, int type, double date) {
        item.addProperty("type", type);
        item.addProperty("sorted_date", (long) date);
        return item;
    }

    /** A contact as the app's ContactModel reads it, with the count of its deals. */
    static JsonObject view(Store store, JsonObject contact) {
        JsonObject view = Routes.pick(contact, "contact_id", "name", "contact_type", "email", "phone",
                "contact_address", "customer_latitude", "customer_longitude", "date_of_birth");
        int deals = 0;
        for (JsonObject deal : store.where("deals", "contact_id", str(contact, "contact_id"))) {
            if (num(deal, "deal_status") != 1) deals++;
        }
        view.addProperty("totalConnectedDeals", deals);
        // Also as the single strings ContactModel maps, the entries joined with ",".
        for (String key : new String[]{"phone", "email"}) view.addProperty("contact_" + key, String.join(",", entryValues(contact, key)));
        return view;
    }

    /**
     * Adds the tags ([{"tag_name"}]) and sets the custom field values (field_arr) a request sends;
     * the edit form shows only the tags added in it.
     */
    private static void tagsAndFields(JsonObject contact, Request r) {
        JsonArray tags = contact.has("tags") ? contact.getAsJsonArray("tags") : new JsonArray();
        for (JsonElement tag : list(r.get("tags"))) tags.add(str(tag.getAsJsonObject(), "tag_name"));
        contact.add("tags", tags);
        JsonObject values = contact.has("custom_fields") ? contact.getAsJsonObject("custom_fields") : new JsonObject();
        contact.add("custom_fields", DealDetailRoutes.customValues(values, r.get("field_arr")));
    }

    /** A JSON list parameter; empty when it is missing. */
    private static JsonArray list(JsonElement element) {
        if (element == null || element.isJsonNull()) return new JsonArray();
        if (element.isJsonArray()) return element.getAsJsonArray();
        return list(element.getAsString());
    }

    private static JsonArray list(String json) {
        return json == null || json.trim().isEmpty() ? new JsonArray() : JsonParser.parseString(json).getAsJsonArray();
    }

    /** The entries of an email or phone list as stored: [{key: value}], blank ones left out. */
    private static JsonArray entries(String json, String key) {
        JsonArray entries = new JsonArray();
        for (JsonElement element : list(json)) {
            String value = str(element.getAsJsonObject(), key);
            if (value != null && !value.trim().isEmpty()) entries.add(entry(key, value.trim()));
        }
        return entries;
    }

    private static JsonObject entry(String key, String value) {
        JsonObject entry = new JsonObject();
        entry.addProperty(key, value);
        return entry;
    }

    /** The index of the first entry whose key field equals the value, or -1. */
    private static int indexOf(JsonArray entries, String key, String value) {
        for (int i = 0; i < entries.size(); i++) {
            if (value.trim().equalsIgnoreCase(str(entries.get(i).getAsJsonObject(), key))) return i;
        }
        return -1;
    }
}
