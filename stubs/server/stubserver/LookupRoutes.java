package stubserver;

import static stubserver.Store.num;
import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lookups that many screens share: the account's users (all of them, or those the signed-in user
 * may assign work to), its teams, the deals and contacts found by name, and the tags, countries
 * and cities that the deal and contact forms offer.
 */
final class LookupRoutes {

    private LookupRoutes() {
    }

    static void register(CrmStubServer server) {
        Store store = server.store;

        // Everyone in the account, e.g. to @mention in a note.
        server.route("/get_all_users", r -> {
            JsonArray data = new JsonArray();
            for (JsonObject user : accountUsers(store, r.user)) data.add(user(store, user));
            return data;
        });

        // The users the signed-in user may assign to or filter by: an owner or admin sees the
        // whole account, a manager (role 4) their team, a member (role 3) only themselves.
        server.route("/get_sub_users", r -> {
            List<JsonObject> users = new ArrayList<>();
            for (JsonObject user : accountUsers(store, r.user)) {
                double role = num(r.user, "role");
                if (role == 3 && !str(user, "user_id").equals(str(r.user, "user_id"))) continue;
                if (role == 4 && num(user, "team_id") != num(r.user, "team_id")) continue;
                users.add(user(store, user));
            }
            JsonObject data = new JsonObject();
            data.add("users", Routes.page(users, r.getInt("skip", 0), r.getInt("limit", Integer.MAX_VALUE)));
            return data;
        });

        server.route("/teams/get_team_list", r -> {
            JsonArray teams = new JsonArray();
            for (JsonObject team : store.where("teams", "business_owner_id", str(r.user, "business_owner_id"))) {
                teams.add(Routes.pick(team, "team_id", "team_name"));
            }
            JsonObject data = new JsonObject();
            data.add("data", teams);
            return data;
        });

        // Open deals (a member's own only) and contacts whose name holds the search text.
        server.route("/get_all_deals", r -> {
            String search = r.get("search_string", "").toLowerCase(Locale.ROOT);
            JsonArray deals = new JsonArray();
            for (JsonObject deal : store.where("deals", "business_owner_id", str(r.user, "business_owner_id"))) {
                if (num(deal, "deal_status") != DealRoutes.OPEN || !str(deal, "name").toLowerCase(Locale.ROOT).contains(search)) continue;
                if (num(r.user, "role") == 3 && !str(deal, "assign_to").equals(str(r.user, "user_id"))) continue;
                deals.add(Routes.pick(deal, "deal_id", "name", "contact_id"));
            }
            JsonArray contacts = new JsonArray();
            for (JsonObject contact : store.where("contacts", "business_owner_id", str(r.user, "business_owner_id"))) {
                if (str(contact, "name").toLowerCase(Locale.ROOT).contains(search)) contacts.add(Routes.pick(contact, "contact_id", "name"));
            }
            JsonObject data = new JsonObject();
            data.add("deals", deals);
            data.add("contacts", contacts);
            return data;
        });

        // Contacts whose name (or, with is_email, an e-mail address) holds the text; a member
        // (role 3) finds only their own. email_exists tells whether anything was found.
        server.route("/search_contactsV2", r -> {
            String text = r.require("text").toLowerCase(Locale.ROOT);
            boolean byEmail = Boolean.parseBoolean(r.get("is_email"));
            JsonArray contacts = new JsonArray();
            for (JsonObject contact : store.where("contacts", "business_owner_id", str(r.user, "business_owner_id"))) {
                if (num(r.user, "role") == 3 && !str(contact, "user_id").equals(str(r.user, "user_id"))) continue;
                String haystack = byEmail ? String.valueOf(contact.get("email")) : str(contact, "name");
                if (haystack.toLowerCase(Locale.ROOT).contains(text)) contacts.add(ContactRoutes.view(store, contact));
            }
            JsonObject data = new JsonObject();
            data.addProperty("email_exists", contacts.size() > 0);
            data.add("contact", contacts);
            return data;
        });

        server.route("/get_tags_v2", r -> {
            String search = r.get("search_string", "").toLowerCase(Locale.ROOT);
            JsonArray tags = new JsonArray();
            for (JsonObject tag : store.where("tags", "business_owner_id", str(r.user, "business_owner_id"))) {
                if (str(tag, "tag_name").toLowerCase(Locale.ROOT).contains(search)) tags.add(Routes.pick(tag, "tag_id", "tag_name"));
            }
            return tags;
        });

        server.route("/get_country", r -> {
            JsonArray countries = new JsonArray();
            for (JsonElement country : store.list("countries")) countries.add(Routes.pick(country.getAsJsonObject(), "country_name"));
            return countries;
        });

        // The cities of the named country.
        server.route("/get_city", r -> {
            JsonArray cities = new JsonArray();
            for (JsonObject city : store.where("cities", "country_name", r.require("country").trim())) {
                cities.add(Routes.pick(city, "city_name"));
            }
            return cities;
        });
    }

    static List<JsonObject> accountUsers(Store store, JsonObject user) {
        return store.where("users", "business_owner_id", str(user, "business_owner_id"));
    }

    /** A user as the app's UserModel reads it. */
    static JsonObject user(Store store, JsonObject user) {
        JsonObject item = Routes.pick(user, "user_id", "name");
        item.addProperty("team_name", str(store.find("teams", "team_id", str(user, "team_id")), "team_name"));
        return item;
    }
}
