package stubserver;

import static stubserver.CrmStubServer.SHOW_ERROR_MESSAGE;
import static stubserver.Store.num;
import static stubserver.Store.str;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.CrmStubServer.ApiException;

/**
 * SMS through the user's Plivo number: the conversations (one per other number, its latest
 * message and how many inbound ones are unseen), a conversation's messages, and sending.
 */
final class SmsRoutes {

    private SmsRoutes() {
    }

    static void register(CrmStubServer server) {
        Store store = server.store;

        server.route("/plivo/get_message_list", r -> {
            Map<String, JsonObject> threads = new LinkedHashMap<>();
            for (JsonObject message : messages(store, r.user)) {
                String other = other(message);
                JsonObject thread = threads.get(other);
                if (thread == null) {
                    thread = message.deepCopy();
                    thread.addProperty("unseen_count", 0);
                    thread.addProperty("name_to_display", CallRoutes.contactName(store, r.user, other));
                    threads.put(other, thread);
                }
                if (unseen(message)) thread.addProperty("unseen_count", num(thread, "unseen_count") + 1);
            }
            JsonObject data = new JsonObject();
            data.addProperty("count", threads.size());
            data.add("messages", Routes.page(new ArrayList<>(threads.values()), r.getInt("skip", 0), r.getInt("limit", 20)));
            return data;
        });

        // Newest first; asking to clear the unseen count marks the conversation's inbound messages seen.
        server.route("/plivo/get_thread_message", r -> {
            String phone = CallRoutes.number(r.require("phone_number"));
            List<JsonObject> thread = new ArrayList<>();
            for (JsonObject message : messages(store, r.user)) {
                if (other(message).equals(phone)) thread.add(message);
            }
            boolean clear = "1".equals(r.get("clear_unseen_count"));
            for (JsonObject message : thread) {
                if (clear && unseen(message)) message.addProperty("seen", 1);
            }
            JsonObject data = new JsonObject();
            data.addProperty("count", thread.size());
            data.add("messages", Routes.page(thread, r.getInt("skip", 0), r.getInt("limit", 100)));
            return data;
        });

        server.route("/plivo/send_sms", r -> {
            String from = str(r.user, "plivo_phone_number");
            if (from == null || from.isEmpty() || !from.equals(r.get("from"))) {
                throw new ApiException(SHOW_ERROR_MESSAGE, "You have no SMS number.");
            }
            String to = r.require("to").trim();
            if (!to.matches("^[+][0-9]{8,20}$")) {
                throw new ApiException(SHOW_ERROR_MESSAGE, "Please enter a valid phone number.");
            }
            JsonObject message = new JsonObject();
            message.addProperty("message_body", r.require("message"));
            message.addProperty("direction", "Outbound");
            message.addProperty("from_phone_number", from);
            message.addProperty("to_phone_number", to);
            message.addProperty("created_at", CallRoutes.now());
            message.addProperty("updated_at", CallRoutes.now());
            store.list("sms_messages").add(message);
            return null;
        });
    }

    /** The messages sent from or to the user's Plivo number, newest first. */
    private static List<JsonObject> messages(Store store, JsonObject user) {
        String number = str(user, "plivo_phone_number");
        List<JsonObject> messages = new ArrayList<>();
        if (number == null || number.isEmpty()) return messages;
        messages.addAll(store.where("sms_messages", "from_phone_number", number));
        messages.addAll(store.where("sms_messages", "to_phone_number", number));
        messages.sort((a, b) -> str(b, "created_at").compareTo(str(a, "created_at")));
        return messages;
    }

    /** The number at the other end of a message. */
    private static String other(JsonObject message) {
        return "Inbound".equals(str(message, "direction")) ? str(message, "from_phone_number") : str(message, "to_phone_number");
    }

    private static boolean unseen(JsonObject message) {
        return "Inbound".equals(str(message, "direction")) && num(message, "seen") != 1;
    }
}
