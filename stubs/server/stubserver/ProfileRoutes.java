package stubserver;

import static stubserver.CrmStubServer.SHOW_ERROR_MESSAGE;
import static stubserver.Store.str;

import com.google.gson.JsonObject;

import java.util.UUID;

import stubserver.CrmStubServer.ApiException;

/**
 * The signed-in user's own settings: profile, password, and the Gmail and Google Calendar sync of
 * the account. Google's consent page is not rebuilt: the authorisation URL points at this server's
 * /gmail_auth, which stands in for it and connects the user's own email with the syncs asked for,
 * as the page would once the user allows.
 */
final class ProfileRoutes {
    private static final String AUTH_PAGE = "https://prod-api.crm-api.example/gmail_auth?state=";

    private ProfileRoutes() {
    }

    static void register(CrmStubServer server) {
        Store store = server.store;

        // Only the owner may rename the company; the others send it back unchanged.
        server.route("/update_profile", r -> {
            r.user.addProperty("name", r.require("name"));
            r.user.addProperty("phone", r.require("phone"));
            r.user.addProperty("phone_country_code", r.require("phone_country_code"));
            JsonObject account = store.account(r.user);
            String company = r.get("company_name", "").trim();
            if (Store.num(r.user, "role") == 1 && !company.isEmpty()) account.addProperty("company", company);
            return null;
        });

        // A new password ends the other sessions: the user gets a new access token.
        server.route("/update_password", r -> {
            if (!r.require("old_password").equals(str(r.user, "password"))) {
                throw new ApiException(SHOW_ERROR_MESSAGE, "Your current password is incorrect.");
            }
            r.user.addProperty("password", r.require("new_password"));
            JsonObject data = new JsonObject();
            data.addProperty("access_token", store.newToken(r.user));
            return data;
        });

        server.route("/update_gmail_settings", r -> {
            if (str(r.user, "synced_email") == null) {
                throw new ApiException(SHOW_ERROR_MESSAGE, "Please connect your Google account first.");
            }
            r.user.addProperty("is_gmail_synced", r.getInt("email_sync", 0));
            r.user.addProperty("is_calendar_sync", r.getInt("calendar_sync", 0));
            return null;
        });

        server.route("/disconnect_email_sync", r -> {
            r.user.addProperty("is_gmail_synced", 0);
            r.user.addProperty("is_calendar_sync", 0);
            r.user.remove("synced_email");
            return null;
        });

        server.route("/get_url_for_gmail_auth", r -> {
            String state = UUID.randomUUID().toString();
            JsonObject request = new JsonObject();
            request.addProperty("state", state);
            request.addProperty("user_id", str(r.user, "user_id"));
            request.addProperty("email_sync", r.getInt("email_sync", 0));
            request.addProperty("calendar_sync", r.getInt("calendar_sync", 0));
            store.list("gmail_auth_requests").add(request);
            JsonObject data = new JsonObject();
            data.addProperty("url", AUTH_PAGE + state);
            return data;
        });

        // The consent page, opened by the browser: the user allows, and the syncs asked for are
        // turned on beside those already on.
        server.openRoute("/gmail_auth", r -> {
            JsonObject request = store.find("gmail_auth_requests", "state", r.require("state"));
            if (request == null) throw new ApiException(SHOW_ERROR_MESSAGE, "This authorisation link has expired.");
            store.list("gmail_auth_requests").remove(request);
            JsonObject user = store.find("users", "user_id", str(request, "user_id"));
            user.addProperty("synced_email", str(user, "email"));
            if (Store.num(request, "email_sync") == 1) user.addProperty("is_gmail_synced", 1);
            if (Store.num(request, "calendar_sync") == 1) user.addProperty("is_calendar_sync", 1);
            return null;
        });
    }
}
