package stubserver;

import static stubserver.CrmStubServer.OK;
import static stubserver.CrmStubServer.SHOW_ERROR_MESSAGE;
import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.UUID;

import stubserver.CrmStubServer.ApiException;
import stubserver.CrmStubServer.Request;

/**
 * Sign-in, sign-up and session paths: email and password or a Google id token (the sign-in
 * stand-in's "stub-id-token:&lt;email&gt;") are checked against the stored users, and a login
 * hands out the access token that every later call must carry.
 */
final class AuthRoutes {
    private static final String GOOGLE_TOKEN_PREFIX = "stub-id-token:";

    private AuthRoutes() {
    }

    static void register(CrmStubServer server) {
        Store store = server.store;

        server.openRoute("/login", r -> {
            JsonObject user = workspaceUser(store, r.require("email"));
            if (!r.require("password").equals(str(user, "password"))) {
                throw new ApiException(SHOW_ERROR_MESSAGE, "The password you entered is incorrect.");
            }
            return signIn(store, user, r);
        });

        server.route("/login_via_access_token", r -> {
            if (r.get("device_token") != null) r.user.addProperty("device_token", r.get("device_token"));
            return userData(store, r.user);
        });

        server.openRoute("/check_email_exist", r -> {
            JsonObject user = store.find("users", "email", r.require("email"));
            JsonObject data = new JsonObject();
            data.addProperty("is_email_exists", user == null ? 0 : 1);
            data.addProperty("is_bulbul_user", store.account(user) == null ? 0 : 1);
            return data;
        });

        server.openRoute("/login_with_google", r -> {
            JsonObject user = workspaceUser(store, googleEmail(r));
            user.addProperty("google_id", r.get("google_id"));
            return signIn(store, user, r);
        });

        server.openRoute("/register", r -> register(store, r, r.require("email"), r.require("password")));

        server.openRoute("/register_with_google", r -> register(store, r, googleEmail(r), null));

        server.openRoute("/send_password_reset_link", r -> {
            String email = r.require("email");
            JsonObject user = store.find("users", "email", email);
            if (user == null || str(user, "password") == null && str(user, "google_id") == null) {
                throw new ApiException(SHOW_ERROR_MESSAGE, "No account is registered with " + email + ".");
            }
            String token = UUID.randomUUID().toString();
            user.addProperty("password_reset_token", token);
            JsonObject mail = new JsonObject();
            mail.addProperty("to", str(user, "email"));
            mail.addProperty("subject", "Reset your password");
            mail.addProperty("link", "https://prod-api.crm-api.example/reset_password?token=" + token);
            store.list("sent_mails").add(mail);
            return CrmStubServer.envelope(OK, "A password reset link has been sent to " + email + ".", null);
        });

        server.route("/app_log_out", r -> {
            r.user.remove("access_token");
            r.user.remove("device_token");
            return null;
        });
    }

    /** The user of that email who belongs to a workspace, or the error the app shows. */
    private static JsonObject workspaceUser(Store store, String email) throws ApiException {
        JsonObject user = store.find("users", "email", email);
        if (user == null) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "No account is registered with " + email + ". Please sign up.");
        }
        if (store.account(user) == null) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "You have no workspace yet. Please enter a company name to create one.");
        }
        return user;
    }

    /** The email inside the Google id token, which must be the one the app names, if it names one. */
    private static String googleEmail(Request r) throws ApiException {
        String token = r.require("google_token");
        String email = token.startsWith(GOOGLE_TOKEN_PREFIX) ? token.substring(GOOGLE_TOKEN_PREFIX.length()).trim() : "";
        String named = r.get("email");
        if (email.isEmpty() || named != null && !named.trim().isEmpty() && !named.trim().equalsIgnoreCase(email)) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "Google sign-in failed. Please try again.");
        }
        return email;
    }

    private static JsonObject signIn(Store store, JsonObject user, Request r) {
        store.newToken(user);
        if (r.get("device_token") != null) user.addProperty("device_token", r.get("device_token"));
        return userData(store, user);
    }

    /**
     * A new workspace (account) for the company, with the default settings, pipeline and lost
     * reasons, and its owner: a new user, or one who is known but has no workspace yet.
     */
    private static JsonObject register(Store store, Request r, String email, String password) throws ApiException {
        String domain = r.require("domain");
        String company = r.require("company_name");
        if (store.find("accounts", "domain", domain) != null) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "The workspace " + domain + " is taken. Please choose another company name.");
        }
        JsonObject user = store.find("users", "email", email);
        if (store.account(user) != null) {
            throw new ApiException(SHOW_ERROR_MESSAGE, "This email already has an account. Please log in.");
        }
        JsonObject defaults = store.object("defaults");
        JsonObject account = defaults.getAsJsonObject("bo_setting").deepCopy();
        int ownerId = store.nextId("accounts", "business_owner_id");
        account.addProperty("business_owner_id", ownerId);
        account.addProperty("company", company);
        account.addProperty("domain", domain);
        account.addProperty("timezone", r.get("timezone"));
        account.add("ip_config", Routes.object(r.get("ip_config")));
        JsonObject country = store.find("countries", "country_name", r.get("country"));
        if (country != null) {
            account.addProperty("default_country", str(country, "country_name"));
            if (store.find("currencies", "code", str(country, "currency")) != null) {
                account.addProperty("default_currency", str(country, "currency"));
            }
        }
        store.list("accounts").add(account);
        addDefaultPipeline(store, ownerId, defaults);

        if (user == null) {
            user = new JsonObject();
            user.addProperty("user_id", store.nextId("users", "user_id"));
            user.addProperty("email", email);
            String name = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
            user.addProperty("name", name.isEmpty() ? email : name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1));
            user.addProperty("jungle_auth_id", "ja-" + UUID.randomUUID());
            store.list("users").add(user);
        }
        user.addProperty("business_owner_id", ownerId);
        user.addProperty("role", 1);
        user.addProperty("onboarding_step", 0);
        if (password != null) user.addProperty("password", password);
        if (r.get("google_id") != null) user.addProperty("google_id", r.get("google_id"));
        return signIn(store, user, r);
    }

    private static void addDefaultPipeline(Store store, int ownerId, JsonObject defaults) {
        JsonObject template = defaults.getAsJsonObject("pipeline");
        int pipelineId = store.nextId("pipelines", "pipeline_id");
        int stageId = 0;
        for (JsonElement pipeline : store.list("pipelines")) {
            for (JsonElement stage : pipeline.getAsJsonObject().getAsJsonArray("stages")) {
                stageId = Math.max(stageId, stage.getAsJsonObject().get("stage_id").getAsInt());
            }
        }
        JsonArray stages = new JsonArray();
        for (JsonElement title : template.getAsJsonArray("stages")) {
            JsonObject stage = new JsonObject();
            stage.addProperty("stage_id", ++stageId);
            stage.add("title", title);
            stage.addProperty("is_active", 1);
            stages.add(stage);
        }
        JsonObject pipeline = new JsonObject();
        pipeline.addProperty("pipeline_id", pipelineId);
        pipeline.addProperty("business_owner_id", ownerId);
        pipeline.add("title", template.get("title"));
        pipeline.add("stages", stages);
        store.list("pipelines").add(pipeline);
        for (JsonElement text : defaults.getAsJsonArray("lost_reasons")) {
            JsonObject reason = new JsonObject();
            reason.addProperty("reason_id", store.nextId("lost_reasons", "reason_id"));
            reason.addProperty("pipeline_id", pipelineId);
            reason.add("reason", text);
            store.list("lost_reasons").add(reason);
        }
    }

    /**
     * The signed-in user as the app's UserData reads it: the user, its details and its account's
     * settings (bo_setting).
     */
    static JsonObject userData(Store store, JsonObject user) {
        JsonObject account = store.account(user);
        JsonObject team = store.find("teams", "team_id", str(user, "team_id"));
        JsonObject data = Routes.pick(user, "user_id", "name", "role", "access_token", "plivo_username",
                "plivo_phone_number", "jungle_auth_id", "is_recording_permitted");
        data.addProperty("team_name", str(team, "team_name"));
        data.addProperty("domain", str(account, "domain"));
        data.addProperty("mailSynced", (int) Store.num(user, "is_gmail_synced"));
        data.addProperty("unseen_count", AppRoutes.unseenCount(store, user));

        JsonObject details = Routes.pick(user, "name", "email", "phone", "phone_country_code", "business_owner_id");
        details.addProperty("domain", str(account, "domain"));
        details.addProperty("company", str(account, "company"));
        data.add("user_details", details);

        JsonArray boSetting = new JsonArray();
        boSetting.add(Routes.pick(account, "is_teams_enabled", "is_exotel_enabled", "is_knowlarity_enable",
                "is_whatsapp_enable", "webrtc_enable", "default_country", "default_currency"));
        data.add("bo_setting", boSetting);
        return data;
    }
}
