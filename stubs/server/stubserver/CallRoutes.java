package stubserver;

import static stubserver.CrmStubServer.OK;
import static stubserver.CrmStubServer.SHOW_ERROR_MESSAGE;
import static stubserver.Store.num;
import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import stubserver.CrmStubServer.ApiException;
import stubserver.CrmStubServer.Request;

/**
 * In-app calling: whether the signed-in user may place a call now, from their stored calling
 * state (a Plivo user name and a call balance); the call log that allowed calls join; conferences
 * grown from a call; the recording switch; and uploaded call recordings.
 */
final class CallRoutes {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter START = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    private CallRoutes() {
    }

    static void register(CrmStubServer server) {
        Store store = server.store;

        // An allowed call is placed at once, so it joins the caller's call log.
        server.route("/plivo/allow_call", r -> {
            String phone = r.require("phone_number").replaceAll("[^0-9+]", "");
            String refusal = null;
            if (str(r.user, "plivo_username") == null || str(r.user, "plivo_username").isEmpty()) {
                refusal = "Calling is not enabled for your account.";
            } else if (num(r.user, "call_balance") <= 0) {
                refusal = "Insufficient balance to place the call. Please recharge.";
            } else if (phone.replace("+", "").length() < 5) {
                refusal = "Please enter a valid phone number.";
            }
            if (refusal == null) {
                Instant now = Instant.now();
                JsonObject log = new JsonObject();
                log.addProperty("call_id", store.nextId("call_logs", "call_id"));
                log.add("user_id", r.user.get("user_id"));
                log.addProperty("direction", "Outbound");
                log.addProperty("from", str(r.user, "plivo_phone_number"));
                log.addProperty("to", phone);
                log.addProperty("display_name", contactName(store, r.user, phone));
                log.addProperty("created_at", ISO.format(now));
                log.addProperty("start_time", START.format(now));
                log.addProperty("is_missed_call", 0);
                store.list("call_logs").add(log);
            }
            JsonObject data = new JsonObject();
            data.addProperty("allowCall", refusal == null ? 1 : 0);
            return CrmStubServer.envelope(OK, refusal == null ? "Call allowed" : refusal, data);
        });

        // The user's calls, newest first.
        server.route("/plivo/get_call_logs", r -> {
            List<JsonObject> logs = new ArrayList<>(store.where("call_logs", "user_id", str(r.user, "user_id")));
            logs.sort((a, b) -> str(b, "created_at").compareTo(str(a, "created_at")));
            JsonObject data = new JsonObject();
            data.addProperty("count", logs.size());
            data.add("call_logs", Routes.page(logs, r.getInt("skip", 0), r.getInt("limit", 100)));
            return data;
        });

        // A conference grows from the caller's live call: its first member is the number added.
        server.route("/plivo/initiate_conf", r -> {
            String name = r.require("X-PH-confName");
            String to = number(r.require("X-PH-to"));
            String callUuid = r.require("X-PH-callUUID");
            if (str(r.user, "plivo_username") == null || str(r.user, "plivo_username").isEmpty()) {
                throw new ApiException(SHOW_ERROR_MESSAGE, "Calling is not enabled for your account.");
            }
            if (store.find("conferences", "conf_name", name) != null) {
                throw new ApiException(SHOW_ERROR_MESSAGE, "The conference " + name + " already exists.");
            }
            JsonObject conference = new JsonObject();
            conference.addProperty("conf_name", name);
            conference.add("user_id", r.user.get("user_id"));
            conference.addProperty("call_uuid", callUuid);
            conference.addProperty("from", r.get("X-PH-from"));
            conference.addProperty("deal_id", r.get("X-PH-dealId"));
            conference.addProperty("live", 1);
            JsonArray members = new JsonArray();
            members.add(to);
            conference.add("members", members);
            store.list("conferences").add(conference);
            return null;
        });

        server.route("/plivo/add_new_member_to_conf", r -> {
            JsonObject conference = liveConference(store, r);
            String to = number(r.require("X-PH-to"));
            if (Routes.contains(Routes.values(conference.get("members")), to)) {
                throw new ApiException(SHOW_ERROR_MESSAGE, to + " is already in the conference.");
            }
            conference.getAsJsonArray("members").add(to);
            return null;
        });

        server.route("/plivo/hang_up_conf", r -> {
            liveConference(store, r).addProperty("live", 0);
            return null;
        });

        server.route("/update_recording_permissions", r -> {
            String value = r.require("new_value");
            if (!value.equals("0") && !value.equals("1")) {
                throw new ApiException(SHOW_ERROR_MESSAGE, "new_value must be 0 or 1.");
            }
            r.user.addProperty("is_recording_permitted", Integer.parseInt(value));
            return null;
        });

        // A recording made on the phone, with the call it belongs to; the file is kept by name.
        server.route("/add_call_recording_url", r -> {
            CrmStubServer.Upload file = r.files.isEmpty() ? null : r.files.get(0);
            if ("1".equals(r.get("is_recording")) && (file == null || file.bytes.length == 0)) {
                throw new ApiException(SHOW_ERROR_MESSAGE, "The recording file is missing.");
            }
            JsonObject recording = new JsonObject();
            recording.addProperty("recording_id", store.nextId("call_recordings", "recording_id"));
            recording.add("user_id", r.user.get("user_id"));
            recording.addProperty("file_name", r.get("file_name", file == null ? null : file.fileName));
            recording.addProperty("size", file == null ? 0 : file.bytes.length);
            recording.addProperty("from", r.get("from_phone_number"));
            recording.addProperty("to", number(r.require("to_phone_number")));
            recording.addProperty("contact_name", contactName(store, r.user, number(r.get("to_phone_number"))));
            recording.addProperty("start_time", r.get("start_time"));
            recording.addProperty("duration", r.get("duration"));
            recording.addProperty("call_result", r.get("call_result"));
            store.list("call_recordings").add(recording);
            return null;
        });
    }

    /** The live conference of the caller's account that the request names. */
    private static JsonObject liveConference(Store store, Request r) throws ApiException {
        String name = r.require("X-PH-confName");
        JsonObject conference = store.find("conferences", "conf_name", name);
        JsonObject owner = conference == null ? null : store.find("users", "user_id", str(conference, "user_id"));
        if (owner == null || !str(owner, "business_owner_id").equals(str(r.user, "business_owner_id"))
                || num(conference, "live") != 1) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "The conference " + name + " is not running.");
        }
        return conference;
    }

    /** The number as dialled: its digits, with the leading '+'. */
    static String number(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9+]", "");
    }

    /** The name of the account's contact who has this number, or "" for an unknown number. */
    static String contactName(Store store, JsonObject user, String phone) {
        for (JsonObject contact : store.where("contacts", "business_owner_id", str(user, "business_owner_id"))) {
            JsonElement phones = contact.get("phone");
            if (phones == null || !phones.isJsonArray()) continue;
            for (JsonElement entry : phones.getAsJsonArray()) {
                String number = entry.isJsonObject() ? str(entry.getAsJsonObject(), "phone") : entry.getAsString();
                if (number != null && number(number).equals(phone)) return str(contact, "name");
            }
        }
        return "";
    }

    /** The time now as the app's models read created_at. */
    static String now() {
        return ISO.format(Instant.now());
    }
}
