package stubserver;

import static stubserver.CrmStubServer.SHOW_ERROR_MESSAGE;
import static stubserver.Store.num;
import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubserver.CrmStubServer.ApiException;
import stubserver.CrmStubServer.Request;
import stubserver.CrmStubServer.Upload;

/**
 * Email: the user's sending aliases with their signatures, sending (new mail or a reply in a
 * thread, with attachments, a journey and the unsubscribe link), the mails of a deal or contact,
 * reading a thread, attachment links, and the journeys and templates a mail can take. Mails live
 * in "emails" as Gmail-like messages: id, message_id, thread_id, headers, the HTML body and the
 * attachments with their bytes; the app gets the body base64-encoded under "html".
 */
final class EmailRoutes {

    private EmailRoutes() {
    }

    static void register(CrmStubServer server) {
        Store store = server.store;

        // A signature page is the signature itself, as a data: URL the WebView can load.
        server.route("/get_email_alias", r -> {
            synced(r.user);
            JsonArray data = new JsonArray();
            for (JsonObject alias : store.where("email_aliases", "user_id", str(r.user, "user_id"))) {
                JsonObject item = Routes.pick(alias, "email", "signature");
                item.addProperty("signature_url", "data:text/html;charset=utf-8;base64," + base64(str(alias, "signature").getBytes(StandardCharsets.UTF_8)));
                data.add(item);
            }
            return data;
        });

        server.route("/send_emails_google", r -> send(store, r));

        server.route("/view_message_by_thread_id", r -> {
            List<JsonObject> thread = thread(store, r.user, r.require("thread_id"));
            JsonArray messages = new JsonArray();
            for (JsonObject message : thread) messages.add(message(message));
            JsonObject data = new JsonObject();
            data.addProperty("count", messages.size());
            data.add("messages", messages);
            return data;
        });

        // The mails of a deal, or of a contact, newest first.
        server.route("/get_emails_by_deal_DB", r -> {
            String dealId = r.get("deal_id");
            List<String> wanted = List.of(dealId != null ? dealId : r.require("contact_id"));
            List<JsonObject> mails = new ArrayList<>();
            for (JsonObject message : store.where("emails", "business_owner_id", str(r.user, "business_owner_id"))) {
                if (Routes.contains(wanted, str(message, dealId != null ? "deal_id" : "contact_id"))) mails.add(0, message(message));
            }
            JsonObject data = new JsonObject();
            data.addProperty("count", mails.size());
            data.add("messages", Routes.page(mails, r.getInt("skip", 0), r.getInt("limit", 20)));
            return data;
        });

        // The link carries the file itself, as a data: URL a viewer opens.
        server.route("/get_attachment", r -> {
            JsonObject message = store.find("emails", "id", r.require("message_id"));
            List<String> ids = Routes.values(new JsonPrimitive(r.require("attachment_ids")));
            if (message != null && str(message, "business_owner_id").equals(str(r.user, "business_owner_id"))) {
                for (JsonElement element : message.getAsJsonArray("attachments")) {
                    JsonObject attachment = element.getAsJsonObject();
                    if (Routes.contains(ids, str(attachment, "attachment_id"))) {
                        JsonObject data = new JsonObject();
                        data.addProperty("link", "data:" + str(attachment, "mime_type") + ";base64," + str(attachment, "data"));
                        return data;
                    }
                }
            }
            throw new ApiException(SHOW_ERROR_MESSAGE, "This attachment no longer exists.");
        });

        // Only sequences are kept (get_sequence_only is what the app asks).
        server.route("/getSequencesAndBumps", r -> {
            JsonArray data = new JsonArray();
            for (JsonObject journey : store.where("journeys", "business_owner_id", str(r.user, "business_owner_id"))) {
                data.add(Routes.pick(journey, "sequence_id", "name"));
            }
            return data;
        });

        server.route("/get_template", r -> {
            List<JsonObject> templates = new ArrayList<>();
            for (JsonObject template : store.where("templates", "business_owner_id", str(r.user, "business_owner_id"))) {
                templates.add(Routes.pick(template, "template_id", "name", "subject", "body"));
            }
            JsonObject data = new JsonObject();
            data.addProperty("count", templates.size());
            data.add("templates", Routes.page(templates, r.getInt("skip", 0), r.getInt("limit", 100)));
            return data;
        });
    }

    private static void synced(JsonObject user) throws ApiException {
        if (num(user, "is_gmail_synced") != 1) throw new ApiException(SHOW_ERROR_MESSAGE, "Kindly sync your email first.");
    }

    /**
     * Sends email_data (to, cc, bcc, subject, text, sending_alias_email, compose) from one of the
     * user's aliases, in a new thread or the thread_id given, tied to the deal (and its contact),
     * or to contact_id, or to the thread's deal or contact, or else to the account's contact the
     * mail goes to.
     */
    private static JsonElement send(Store store, Request r) throws ApiException {
        synced(r.user);
        String owner = str(r.user, "business_owner_id");
        JsonObject mail = Routes.object(r.require("email_data"));
        String to = str(mail, "to");
        if (to == null || to.trim().isEmpty()) throw new ApiException(CrmStubServer.PARAMETER_MISSING, "Parameter missing: to");
        String from = str(mail, "sending_alias_email");
        JsonObject alias = null;
        for (JsonObject item : store.where("email_aliases", "user_id", str(r.user, "user_id"))) {
            if (item.get("email").getAsString().equalsIgnoreCase(from)) alias = item;
        }
        if (alias == null) throw new ApiException(SHOW_ERROR_MESSAGE, "You can't send email from " + from + ".");

        String threadId = r.get("thread_id");
        String dealId = r.get("deal_id");
        String contactId = r.get("contact_id");
        if (threadId == null) {
            threadId = "t" + (store.list("emails").size() + 1);
        } else if (dealId == null && contactId == null) {
            JsonObject first = thread(store, r.user, threadId).get(0);
            dealId = num(first, "deal_id") == 0 ? null : str(first, "deal_id");
            contactId = str(first, "contact_id");
        } else {
            thread(store, r.user, threadId);
        }
        if (dealId != null) {
            JsonObject deal = store.find("deals", "deal_id", dealId);
            if (deal == null || !owner.equals(str(deal, "business_owner_id"))) {
                throw new ApiException(SHOW_ERROR_MESSAGE, "This deal no longer exists.");
            }
            contactId = str(deal, "contact_id");
        } else if (contactId == null) {
            List<String> addresses = new ArrayList<>();
            for (String address : to.split(",")) addresses.add(address.trim());
            for (JsonObject contact : store.where("contacts", "business_owner_id", owner)) {
                for (JsonElement email : contact.has("email") ? contact.getAsJsonArray("email") : new JsonArray()) {
                    if (contactId == null && Routes.contains(addresses, str(email.getAsJsonObject(), "email"))) contactId = str(contact, "contact_id");
                }
            }
        }
        String sequenceId = "1".equals(r.get("enable_whistle")) ? r.get("sequence_id") : null;
        if (sequenceId != null) {
            JsonObject journey = store.find("journeys", "sequence_id", sequenceId);
            if (journey == null || !owner.equals(str(journey, "business_owner_id"))) {
                throw new ApiException(SHOW_ERROR_MESSAGE, "This journey no longer exists.");
            }
        }

        int number = store.list("emails").size() + 1;
        JsonObject message = new JsonObject();
        message.addProperty("id", "m" + number);
        message.addProperty("message_id", "<m" + number + "@mail." + str(store.account(r.user), "domain") + ">");
        message.addProperty("thread_id", threadId);
        message.add("user_id", r.user.get("user_id"));
        message.add("business_owner_id", r.user.get("business_owner_id"));
        message.addProperty("deal_id", dealId == null ? 0 : Integer.parseInt(dealId));
        message.addProperty("contact_id", contactId);
        message.addProperty("sequence_id", sequenceId);
        message.addProperty("enable_unsubscribe_link", r.getInt("enable_unsubscribe_link", 0));
        JsonArray headers = new JsonArray();
        header(headers, "From", str(r.user, "name") + " <" + from + ">");
        header(headers, "To", to);
        header(headers, "Cc", str(mail, "cc"));
        header(headers, "Bcc", str(mail, "bcc"));
        header(headers, "Subject", str(mail, "subject"));
        header(headers, "Date", new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()));
        message.add("headers", headers);
        String body = str(mail, "text");
        message.addProperty("body", body);
        String text = body.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        message.addProperty("snippet", text.length() > 100 ? text.substring(0, 100) : text);
        JsonArray attachments = new JsonArray();
        for (Upload file : r.files) {
            JsonObject attachment = new JsonObject();
            attachment.addProperty("attachment_id", "m" + number + "-" + file.name);
            attachment.addProperty("filename", file.fileName);
            String type = URLConnection.guessContentTypeFromName(file.fileName);
            attachment.addProperty("mime_type", type == null ? "application/octet-stream" : type);
            attachment.addProperty("data", base64(file.bytes));
            attachments.add(attachment);
        }
        message.add("attachments", attachments);
        message.addProperty("created_at", System.currentTimeMillis());
        store.list("emails").add(message);
        return null;
    }

    private static void header(JsonArray headers, String name, String value) {
        if (value == null || value.trim().isEmpty()) return;
        JsonObject header = new JsonObject();
        header.addProperty("name", name);
        header.addProperty("value", value.trim());
        headers.add(header);
    }

    /** The messages of the account's thread, oldest first, or the error the app shows. */
    static List<JsonObject> thread(Store store, JsonObject user, String threadId) throws ApiException {
        List<JsonObject> thread = new ArrayList<>();
        for (JsonObject message : store.where("emails", "thread_id", threadId)) {
            if (str(message, "business_owner_id").equals(str(user, "business_owner_id"))) thread.add(message);
        }
        if (thread.isEmpty()) throw new ApiException(SHOW_ERROR_MESSAGE, "This email thread no longer exists.");
        return thread;
    }

    /** A stored mail as the app's MessageModel reads it: the body base64 under "html". */
    static JsonObject message(JsonObject message) {
        JsonObject item = Routes.pick(message, "id", "message_id", "user_id", "thread_id", "snippet", "headers");
        item.addProperty("html", base64(str(message, "body").getBytes(StandardCharsets.UTF_8)));
        JsonArray attachments = new JsonArray();
        for (JsonElement attachment : message.getAsJsonArray("attachments")) {
            attachments.add(Routes.pick(attachment.getAsJsonObject(), "attachment_id", "filename", "mime_type"));
        }
        item.add("attachments", attachments);
        return item;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
