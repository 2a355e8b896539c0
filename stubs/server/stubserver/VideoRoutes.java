package stubserver;

import static stubserver.CrmStubServer.SHOW_ERROR_MESSAGE;
import static stubserver.Store.num;
import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubserver.CrmStubServer.ApiException;

/**
 * Video call links of contacts (a link names a room of the signalling server, see
 * {@link SignallingStubServer}; it stays open for 30 days and can be renewed) and the support
 * chat transcripts an activity of label 5 points at.
 */
final class VideoRoutes {
    static final String LINK_BASE = "https://meet.crm-api.example/room/";
    static final long OPEN_FOR = 30L * 24 * 60 * 60 * 1000;

    private VideoRoutes() {
    }

    static void register(CrmStubServer server) {
        Store store = server.store;

        server.route("/webrtc/make_video_url", r -> {
            JsonObject contact = ContactRoutes.contact(store, r.user, r.require("contact_id"));
            JsonObject link = new JsonObject();
            link.add("business_owner_id", r.user.get("business_owner_id"));
            link.add("contact_id", contact.get("contact_id"));
            store.list("video_links").add(link);
            return Routes.pick(open(link), "link");
        });

        server.route("/webrtc/check_call_url", r -> {
            JsonObject link = link(store, r.user, r.require("unique_id"));
            JsonObject data = new JsonObject();
            data.addProperty("is_room_availble", link != null && num(link, "expires_at") > System.currentTimeMillis() ? 1 : 0);
            return data;
        });

        // A new room for the link's contact, open for another 30 days; the old one closes.
        server.route("/webrtc/update_link", r -> {
            JsonObject link = link(store, r.user, r.require("unique_id"));
            if (link == null) throw new ApiException(SHOW_ERROR_MESSAGE, "This video link was not found.");
            return Routes.pick(open(link), "link");
        });

        // Messages page_start to page_end of the channel, when the chat's secret key matches.
        server.route("/get_hippo_msg", r -> {
            JsonObject chat = store.find("hippo_chats", "channel_id", r.require("channel_id"));
            if (chat == null || !r.require("app_secret_key").equals(str(chat, "app_secret_key"))
                    || !str(chat, "business_owner_id").equals(str(r.user, "business_owner_id"))) {
                throw new ApiException(SHOW_ERROR_MESSAGE, "This conversation is not available.");
            }
            JsonArray messages = chat.getAsJsonArray("messages");
            int start = r.getInt("page_start", 0);
            JsonObject data = new JsonObject();
            data.add("messages", Routes.page(objects(messages), start, r.getInt("page_end", 49) - start + 1));
            return data;
        });
    }

    /** The contact's video links, newest first, as the contact's details list them. */
    static JsonArray links(Store store, JsonObject contact) {
        JsonArray links = new JsonArray();
        List<JsonObject> found = store.where("video_links", "contact_id", str(contact, "contact_id"));
        for (int i = found.size() - 1; i >= 0; i--) links.add(found.get(i).get("link"));
        return links;
    }

    /** Gives the link a new room, open for 30 days from now. */
    private static JsonObject open(JsonObject link) {
        String room = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        link.addProperty("room_id", room);
        link.addProperty("link", LINK_BASE + room);
        link.addProperty("expires_at", System.currentTimeMillis() + OPEN_FOR);
        return link;
    }

    /** The link of the user's account whose room this is, or null. */
    private static JsonObject link(Store store, JsonObject user, String room) {
        JsonObject link = store.find("video_links", "room_id", room);
        return link != null && str(link, "business_owner_id").equals(str(user, "business_owner_id")) ? link : null;
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> objects = new ArrayList<>();
        for (JsonElement element : array) objects.add(element.getAsJsonObject());
        return objects;
    }
}
