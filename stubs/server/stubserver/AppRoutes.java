package stubserver;

import static stubserver.CrmStubServer.SHOW_ERROR_MESSAGE;
import static stubserver.Store.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stubserver.CrmStubServer.ApiException;

/**
 * App-wide paths: the version check, diagnostic logs, the country guess at sign-up, the
 * onboarding step, and what Home checks on opening (unseen notifications, e-mail sync).
 */
final class AppRoutes {

    private AppRoutes() {
    }

    static void register(CrmStubServer server) {
        Store store = server.store;

        // An update is forced only below the oldest version the server still serves.
        server.openRoute("/app_version", r -> {
            JsonObject version = store.object("app_version");
            JsonObject data = Routes.pick(version, "latest_version", "update_link");
            data.addProperty("force_update", r.getInt("app_version", 0) < Store.num(version, "min_version") ? 1 : 0);
            return data;
        });

        // Also sent before login; then no user is known.
        server.openRoute("/app_logs", r -> {
            JsonObject user = store.userByToken(r.get("access_token"));
            JsonObject log = new JsonObject();
            log.addProperty("user_id", str(user, "user_id"));
            log.addProperty("logs", r.require("logs"));
            log.addProperty("app_version", r.get("app_version"));
            log.addProperty("logged_at", System.currentTimeMillis());
            store.list("app_logs").add(log);
            return null;
        });

        // No geo-IP here: every caller is on this machine, so the answer is the country of the
        // server's home account (the first one).
        server.openRoute("/requestCountryCodeGeoIP2", r -> {
            JsonElement home = store.list("accounts").size() == 0 ? null : store.list("accounts").get(0);
            JsonObject country = home == null ? null
                    : store.find("countries", "country_name", str(home.getAsJsonObject(), "default_country"));
            if (country == null) throw new ApiException(SHOW_ERROR_MESSAGE, "Your country could not be found.");
            return Routes.pick(country, "country_code", "continent_code");
        });

        server.route("/onboarding_step", r -> {
            r.user.addProperty("onboarding_step", Integer.parseInt(r.require("onboarding_step")));
            return Routes.pick(r.user, "onboarding_step");
        });

        server.route("/notification_unseen_count", r -> {
            JsonObject data = new JsonObject();
            data.addProperty("unseen_count", unseenCount(store, r.user));
            return data;
        });

        server.route("/is_user_email_synced", r -> {
            JsonObject data = new JsonObject();
            data.addProperty("is_gmail_synced", (int) Store.num(r.user, "is_gmail_synced"));
            data.addProperty("email", str(r.user, "synced_email"));
            data.addProperty("is_calendar_sync", (int) Store.num(r.user, "is_calendar_sync"));
            return data;
        });
    }

    static int unseenCount(Store store, JsonObject user) {
        int count = 0;
        for (JsonObject notification : store.where("notifications", "user_id", str(user, "user_id"))) {
            if (Store.num(notification, "seen") == 0) count++;
        }
        return count;
    }
}
