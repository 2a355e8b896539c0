package stubserver;

import static stubserver.CrmStubServer.SHOW_ERROR_MESSAGE;
import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import stubserver.CrmStubServer.ApiException;

/**
 * The account's settings: currencies, business settings (module names), and custom fields with
 * their data types and the values a record holds.
 */
final class SettingsRoutes {
    /** Custom field modules (the app's CustomFieldEntityModule) and where their records live. */
    private static final String[][] MODULES = {{"1", "deals", "deal_id"}, {"2", "contacts", "contact_id"},
            {"3", "activities", "activity_id"}};

    private SettingsRoutes() {
    }

    static void register(CrmStubServer server) {
        Store store = server.store;

        server.route("/get_currencies", r -> {
            JsonObject data = new JsonObject();
            data.add("currencies", store.list("currencies").deepCopy());
            return data;
        });

        // The module settings travel as a JSON text inside the JSON, as the app parses them.
        server.route("/get_bo_settings", r -> {
            JsonObject account = store.account(r.user);
            JsonObject settings = account.has("module_settings") ? account.getAsJsonObject("module_settings")
                    : store.object("defaults").getAsJsonObject("module_settings");
            JsonObject bo = new JsonObject();
            bo.addProperty("module_customization_settigs", CrmStubServer.GSON.toJson(settings));
            JsonArray data = new JsonArray();
            data.add(bo);
            return data;
        });

        server.route("/custom_field/get_custom_field", r -> {
            String entity = r.require("entity_id");
            JsonObject record = null;
            String valueId = r.get("entity_value_id");
            for (String[] module : MODULES) {
                if (module[0].equals(entity) && valueId != null) record = store.find(module[1], module[2], valueId);
            }
            String ownerId = str(r.user, "business_owner_id");
            if (valueId != null && (record == null || !ownerId.equals(str(record, "business_owner_id")))) {
                throw new ApiException(SHOW_ERROR_MESSAGE, "Record " + valueId + " was not found.");
            }
            JsonObject values = record != null && record.has("custom_fields") ? record.getAsJsonObject("custom_fields") : new JsonObject();
            JsonArray data = new JsonArray();
            for (JsonObject field : store.where("custom_fields", "business_owner_id", ownerId)) {
                if (!entity.equals(str(field, "entity_id"))) continue;
                JsonObject answer = Routes.pick(field, "id", "entity_id", "custom_field_label", "data_type_id",
                        "display_name", "is_editable", "is_hidden", "app_side", "is_required", "default_value",
                        "option_values", "description", "visible_in_add_module");
                answer.addProperty("custom_field_value", str(values, str(field, "id")));
                data.add(answer);
            }
            return data;
        });

        server.route("/custom_field/get_data_types", r -> {
            JsonObject data = new JsonObject();
            data.add("data_types", store.list("custom_field_types").deepCopy());
            return data;
        });
    }
}
