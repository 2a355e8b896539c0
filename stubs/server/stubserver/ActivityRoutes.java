package stubserver;

import static stubserver.CrmStubServer.SHOW_ERROR_MESSAGE;
import static stubserver.Store.num;
import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stubserver.CrmStubServer.ApiException;
import stubserver.CrmStubServer.Request;

/**
 * Activities (calls, emails, meetings, tasks) and notes: the task lists and the day calendar
 * filtered by schedule, time, users and teams; creating, editing, completing and cancelling an
 * activity; the activities and notes of a deal or a contact, and adding a note that tells the
 * users it mentions.
 */
final class ActivityRoutes {
    /** activity_status: 0 open, 1 completed, 2 cancelled. */
    static final int OPEN = 0, COMPLETED = 1, CANCELLED = 2;
    /** The filter's schedule: open and still ahead, open and past its time, completed. */
    private static final int SCHEDULED = 2, OVERDUE = 3, DONE = 4;
    /** Notification type of a mention in a note (the app's list shows it with the note icon). */
    private static final int MENTION = 5;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private ActivityRoutes() {
    }

    static void register(CrmStubServer server) {
        Store store = server.store;

        // filter: schedule, start and end (activity_date bounds), user_ids or team_ids (none
        // means everyone the user may see), label. activity_count counts the whole list,
        // overdue_count the open ones already past their time.
        server.route("/list_activity", r -> {
            JsonObject filter = Routes.object(r.get("filter"));
            int schedule = filter.has("schedule") ? (int) num(filter, "schedule") : SCHEDULED;
            long now = System.currentTimeMillis();
            List<JsonObject> found = new ArrayList<>();
            int overdue = 0;
            for (JsonObject activity : visible(store, r.user, filter)) {
                long date = (long) num(activity, "activity_date");
                if (bounded(filter, "start") && date < num(filter, "start")) continue;
                if (bounded(filter, "end") && date > num(filter, "end")) continue;
                boolean open = num(activity, "activity_status") == OPEN;
                if (open && date < now) overdue++;
                if (schedule == SCHEDULED ? open && date >= now
                        : schedule == OVERDUE ? open && date < now
                        : schedule == DONE && num(activity, "activity_status") == COMPLETED) found.add(activity);
            }
            Comparator<JsonObject> byDate = Comparator.comparingDouble(a -> num(a, "activity_date"));
            found.sort(schedule == SCHEDULED ? byDate : byDate.reversed());
            List<JsonObject> views = new ArrayList<>();
            for (JsonObject activity : found) views.add(view(store, activity));
            JsonObject data = new JsonObject();
            data.addProperty("activity_count", found.size());
            data.addProperty("overdue_count", overdue);
            data.add("activities", Routes.page(views, r.getInt("skip", 0), r.getInt("limit", 20)));
            return data;
        });

        server.route("/create_activity", r -> {
            JsonObject activity = new JsonObject();
            activity.addProperty("activity_id", store.nextId("activities", "activity_id"));
            activity.addProperty("business_owner_id", num(r.user, "business_owner_id"));
            activity.add("created_by", r.user.get("user_id"));
            activity.addProperty("activity_status", OPEN);
            activity.addProperty("activity_notes", r.get("activity_notes", ""));
            edit(store, r, activity);
            store.list("activities").add(activity);
            return view(store, activity);
        });

        // activity_status 1 completes the activity, 2 cancels it; 0 saves the edited fields.
        server.route("/update_activity", r -> {
            JsonObject activity = activity(store, r.user, r.require("activity_id"));
            if (num(activity, "activity_status") != OPEN) {
                throw new ApiException(SHOW_ERROR_MESSAGE, "This activity is already closed.");
            }
            int status = r.getInt("activity_status", OPEN);
            if (r.get("notes") != null) activity.addProperty("activity_notes", r.get("notes"));
            if (status == OPEN) {
                edit(store, r, activity);
            } else {
                activity.addProperty("activity_status", status);
                activity.addProperty("closed_at", Long.parseLong(r.get("date", String.valueOf(System.currentTimeMillis()))));
                activity.addProperty("closed_by", str(r.user, "user_id"));
            }
            return view(store, activity);
        });

        // The open and completed activities of a deal or a contact, newest first.
        server.route("/get_activities", r -> {
            List<JsonObject> found = new ArrayList<>();
            String key = r.get("deal_id") != null ? "deal_id" : "contact_id";
            for (JsonObject activity : store.where("activities", key, r.require(key))) {
                if (sameAccount(activity, r.user) && num(activity, "activity_status") != CANCELLED) found.add(view(store, activity));
            }
            found.sort(Comparator.comparingDouble((JsonObject a) -> num(a, "activity_date")).reversed());
            JsonObject data = new JsonObject();
            data.addProperty("count", found.size());
            data.add("data", Routes.page(found, r.getInt("skip", 0), r.getInt("limit", 20)));
            return data;
        });

        server.route("/add_notes", r -> {
            String text = r.require("notes");
            JsonObject deal = r.get("deal_id") == null ? null : inAccount(store, "deals", "deal_id", r.get("deal_id"), r.user);
            JsonObject contact = deal != null || r.get("contact_id") == null ? null
                    : inAccount(store, "contacts", "contact_id", r.get("contact_id"), r.user);
            if (deal == null && contact == null) throw new ApiException(SHOW_ERROR_MESSAGE, "This record no longer exists.");
            long now = System.currentTimeMillis();
            JsonObject note = new JsonObject();
            note.addProperty("note_id", store.nextId("notes", "note_id"));
            note.addProperty("business_owner_id", num(r.user, "business_owner_id"));
            note.add("deal_id", deal == null ? null : deal.get("deal_id"));
            note.add("contact_id", contact == null ? null : contact.get("contact_id"));
            note.addProperty("notes", text);
            note.add("created_by_id", r.user.get("user_id"));
            note.addProperty("created_at", now);
            store.list("notes").add(note);
            String about = str(deal != null ? deal : contact, "name");
            for (JsonElement tag : JsonParser.parseString(r.get("tag_arr", "[]")).getAsJsonArray()) {
                JsonObject user = inAccount(store, "users", "user_id", str(tag.getAsJsonObject(), "id"), r.user);
                if (user == null || str(user, "user_id").equals(str(r.user, "user_id"))) continue;
                JsonObject notification = new JsonObject();
                notification.addProperty("notification_id", store.nextId("notifications", "notification_id"));
                notification.add("user_id", user.get("user_id"));
                notification.addProperty("type", MENTION);
                notification.addProperty("title", "Mentioned in a note");
                notification.addProperty("message", str(r.user, "name") + " mentioned you in a note on " + about);
                notification.addProperty("seen", 0);
                notification.addProperty("deal_id", deal == null ? 0 : (int) num(deal, "deal_id"));
                notification.addProperty("contact_id", contact == null ? "" : str(contact, "contact_id"));
                notification.addProperty("from_phone_number", "");
                notification.addProperty("created_at", ISO.format(Instant.ofEpochMilli(now)));
                store.list("notifications").add(notification);
            }
            return null;
        });

        // The notes of a deal or a contact, newest first, with their author's name.
        server.route("/get_notes", r -> {
            String key = r.get("deal_id") != null ? "deal_id" : "contact_id";
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject note : store.where("notes", key, r.require(key))) {
                if (!sameAccount(note, r.user)) continue;
                JsonObject item = Routes.pick(note, "notes", "created_at");
                item.addProperty("created_by", str(store.find("users", "user_id", str(note, "created_by_id")), "name"));
                found.add(item);
            }
            found.sort(Comparator.comparingDouble((JsonObject n) -> num(n, "created_at")).reversed());
            JsonObject data = new JsonObject();
            data.addProperty("count", found.size());
            data.add("data", Routes.page(found, r.getInt("skip", 0), r.getInt("limit", 20)));
            return data;
        });
    }

    /**
     * The account's activities the user may see and the filter names: a member (role 3) sees only
     * their own; user_ids and team_ids name assignees or their teams, label the activity type.
     */
    private static List<JsonObject> visible(Store store, JsonObject user, JsonObject filter) {
        List<String> users = Routes.values(filter.get("user_ids"));
        List<String> teams = Routes.values(filter.get("team_ids"));
        List<String> labels = Routes.values(filter.get("label"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject activity : store.where("activities", "business_owner_id", str(user, "business_owner_id"))) {
            String assignee = str(activity, "assign_to");
            if (num(user, "role") == 3 && !str(user, "user_id").equals(assignee)) continue;
            if (!users.isEmpty() && !Routes.contains(users, assignee)) continue;
            if (!teams.isEmpty() && !Routes.contains(teams, str(store.find("users", "user_id", assignee), "team_id"))) continue;
            if (!labels.isEmpty() && !Routes.contains(labels, str(activity, "activity_label"))) continue;
            found.add(activity);
        }
        return found;
    }

    /**
     * Sets the fields the activity form sends: title, type, assignee, date and time, address,
     * deal and contact, reminder.
     */
    private static void edit(Store store, Request r, JsonObject activity) throws ApiException {
        JsonObject assignee = inAccount(store, "users", "user_id", r.require("assign_to"), r.user);
        if (assignee == null) throw new ApiException(SHOW_ERROR_MESSAGE, "Please choose a user of your company to assign this to.");
        long date = Long.parseLong(r.require("date"));
        activity.addProperty("activity_title", r.require("activity_title"));
        activity.addProperty("activity_label", r.getInt("activity_label", 4));
        activity.add("assign_to", assignee.get("user_id"));
        activity.addProperty("activity_date", date);
        activity.addProperty("activity_time", Long.parseLong(r.get("time", String.valueOf(date))));
        String address = str(Routes.object(r.get("customFields")), "address");
        if (address == null) activity.remove("activity_address");
        else activity.addProperty("activity_address", address);
        JsonObject deal = r.get("deal_id") == null || r.get("deal_id").equals("0") ? null
                : inAccount(store, "deals", "deal_id", r.get("deal_id"), r.user);
        if (r.get("deal_id") != null && !r.get("deal_id").equals("0") && deal == null) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "This deal no longer exists.");
        }
        JsonObject contact = inAccount(store, "contacts", "contact_id", r.get("contact_id"), r.user);
        if (deal != null) activity.add("deal_id", deal.get("deal_id"));
        if (contact == null && deal != null) contact = store.find("contacts", "contact_id", str(deal, "contact_id"));
        if (contact != null) activity.add("contact_id", contact.get("contact_id"));
        boolean remind = Boolean.parseBoolean(r.get("send_notification"));
        activity.addProperty("notification_sent", remind ? 1 : 0);
        activity.addProperty("notification_time_set", remind ? r.getInt("notification_time", 0) : 0);
        activity.addProperty("notification_type", remind ? r.getInt("notification_type", 1) : 0);
    }

    private static boolean bounded(JsonObject filter, String key) {
        return str(filter, key) != null && !str(filter, key).isEmpty();
    }

    /** An activity as the app's ActivityModel and TaskModel read it, with its contact. */
    static JsonObject view(Store store, JsonObject activity) {
        JsonObject item = Routes.pick(activity, "activity_id", "activity_label", "activity_title", "activity_notes",
                "activity_status", "activity_date", "activity_time", "assign_to", "deal_id", "contact_id",
                "activity_address", "notification_type", "notification_sent", "notification_time_set", "calender_event_id");
        item.addProperty("assign_to_name", str(store.find("users", "user_id", str(activity, "assign_to")), "name"));
        item.addProperty("deal_name", str(store.find("deals", "deal_id", str(activity, "deal_id")), "name"));
        JsonObject contact = store.find("contacts", "contact_id", str(activity, "contact_id"));
        JsonArray contacts = new JsonArray();
        if (contact != null) {
            contacts.add(Routes.pick(contact, "contact_id", "name", "email", "phone"));
            item.add("contact_phone", firstOf(contact, "phone"));
            item.add("contact_email", firstOf(contact, "email"));
        }
        item.add("contacts", contacts);
        return item;
    }

    private static JsonElement firstOf(JsonObject contact, String key) {
        JsonArray list = contact.has(key) && contact.get(key).isJsonArray() ? contact.getAsJsonArray(key) : new JsonArray();
        return list.size() == 0 ? null : list.get(0).getAsJsonObject().get(key);
    }

    /** The activity of the user's account with that id, or the error the app shows. */
    private static JsonObject activity(Store store, JsonObject user, String id) throws ApiException {
        JsonObject activity = inAccount(store, "activities", "activity_id", id, user);
        if (activity == null) throw new ApiException(SHOW_ERROR_MESSAGE, "This activity no longer exists.");
        return activity;
    }

    /** The element of the collection with that key, if it belongs to the user's account. */
    private static JsonObject inAccount(Store store, String name, String key, String value, JsonObject user) {
        JsonObject item = store.find(name, key, value);
        return item != null && sameAccount(item, user) ? item : null;
    }

    private static boolean sameAccount(JsonObject item, JsonObject user) {
        return num(item, "business_owner_id") == num(user, "business_owner_id");
    }
}
