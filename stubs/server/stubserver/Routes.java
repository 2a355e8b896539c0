package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the stub server's paths, one class per area of the app, and holds the small helpers
 * they share.
 */
final class Routes {

    private Routes() {
    }

    static void register(CrmStubServer server) {
        AuthRoutes.register(server);
        AppRoutes.register(server);
        SettingsRoutes.register(server);
        DealRoutes.register(server);
        CallRoutes.register(server);
        SmsRoutes.register(server);
        EmailRoutes.register(server);
        LookupRoutes.register(server);
        ActivityRoutes.register(server);
        ContactRoutes.register(server);
        SearchRoutes.register(server);
        HomeRoutes.register(server);
        VideoRoutes.register(server);
        ProfileRoutes.register(server);
    }

    /** The items from skip on, at most limit of them. */
    static JsonArray page(List<JsonObject> items, int skip, int limit) {
        JsonArray page = new JsonArray();
        for (int i = Math.max(skip, 0); i < items.size() && page.size() < limit; i++) page.add(items.get(i));
        return page;
    }

    /** A copy of the given fields only: the keys the app's model reads. */
    static JsonObject pick(JsonObject from, String... keys) {
        JsonObject picked = new JsonObject();
        for (String key : keys) {
            if (from.has(key)) picked.add(key, from.get(key).deepCopy());
        }
        return picked;
    }

    /**
     * The values of a list parameter, which the app sends as a JSON array, as a JSON array inside
     * a string, or as one plain value.
     */
    static List<String> values(JsonElement element) {
        List<String> values = new ArrayList<>();
        if (element == null || element.isJsonNull()) return values;
        if (element.isJsonPrimitive()) {
            String text = element.getAsString().trim();
            if (!text.startsWith("[")) {
                if (!text.isEmpty()) values.add(text);
                return values;
            }
            element = JsonParser.parseString(text);
        }
        if (element.isJsonArray()) {
            for (JsonElement value : element.getAsJsonArray()) values.addAll(values(value));
        } else {
            values.add(element.toString());
        }
        return values;
    }

    /** A JSON object parameter, or an empty one when it is missing or blank. */
    static JsonObject object(String json) {
        return json == null || json.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
    }

    /** Whether the text equals one of the values, numbers compared by value ("2" and "2.0"). */
    static boolean contains(List<String> values, String text) {
        if (text == null) return false;
        for (String value : values) {
            if (value.equalsIgnoreCase(text)) return true;
            try {
                if (Double.parseDouble(value) == Double.parseDouble(text)) return true;
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }
}
