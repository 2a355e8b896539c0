package stubserver;

import static stubserver.CrmStubServer.SHOW_ERROR_MESSAGE;
import static stubserver.Store.num;
import static stubserver.Store.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubserver.CrmStubServer.ApiException;

/**
 * The global search: the account's deals (by name or id; a member's own only) or its contacts (by
 * name, email or phone), a page of each with the count of all found.
 */
final class SearchRoutes {
    /** search_type 0: deals, 1: contacts. */
    private static final int DEALS = 0;

    private SearchRoutes() {
    }

    static void register(CrmStubServer server) {
        Store store = server.store;

        server.route("/search_global", r -> {
            String text = r.require("search_string").trim().toLowerCase(Locale.ROOT);
            if (text.length() < 2) throw new ApiException(SHOW_ERROR_MESSAGE, "Please type at least 2 characters.");
            int skip = r.getInt("sf", 0), limit = r.getInt("ps", 30);
            List<JsonObject> found = new ArrayList<>();
            JsonObject data = new JsonObject();
            if (r.getInt("search_type", DEALS) == DEALS) {
                for (JsonObject deal : store.where("deals", "business_owner_id", str(r.user, "business_owner_id"))) {
                    if (num(deal, "deal_status") == 1) continue;
                    if (num(r.user, "role") == 3 && !str(deal, "assign_to").equals(str(r.user, "user_id"))) continue;
                    if (str(deal, "name").toLowerCase(Locale.ROOT).contains(text) || str(deal, "deal_id").equals(text)) {
                        found.add(Routes.pick(deal, "deal_id", "name"));
                    }
                }
                data.addProperty("deals_count", found.size());
                data.add("deals_info", Routes.page(found, skip, limit));
            } else {
                for (JsonObject contact : store.where("contacts", "business_owner_id", str(r.user, "business_owner_id"))) {
                    if (matches(contact, text)) found.add(ContactRoutes.view(store, contact));
                }
                data.addProperty("contact_count", found.size());
                data.add("contact_data", Routes.page(found, skip, limit));
            }
            return data;
        });
    }

    /** Whether the contact's name, an email or a phone (its digits, when the text has any) holds the text. */
    private static boolean matches(JsonObject contact, String text) {
        if (str(contact, "name").toLowerCase(Locale.ROOT).contains(text)) return true;
        String digits = text.replaceAll("[^0-9]", "");
        for (String key : new String[]{"email", "phone"}) {
            if (!contact.has(key) || !contact.get(key).isJsonArray()) continue;
            for (JsonElement entry : contact.getAsJsonArray(key)) {
                String value = str(entry.getAsJsonObject(), key).toLowerCase(Locale.ROOT);
                if (value.contains(text) || key.equals("phone") && !digits.isEmpty() && value.replaceAll("[^0-9]", "").contains(digits)) {
                    return true;
                }
            }
        }
        return false;
    }
}
