package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The stub server's in-memory state: named collections of JSON objects (users, pipelines, deals,
 * contacts, ...), first read from initial-state.json beside this file. Handlers read and change
 * it under the server's lock.
 */
public class Store {
    static final String DATA_FILE = "stubs/server/initial-state.json";

    private JsonObject data;
    /** Every request served since the last reset, oldest first: path and fields. */
    public final List<CrmStubServer.Request> requests = new ArrayList<>();

    private Store(JsonObject data) {
        this.data = data;
    }

    public static Store load() throws IOException {
        return new Store(read());
    }

    private static JsonObject read() throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject();
    }

    public synchronized void reset() throws IOException {
        data = read();
        requests.clear();
    }

    void log(CrmStubServer.Request request) {
        requests.add(request);
    }

    /** The last request served on this path, or null. */
    public synchronized CrmStubServer.Request last(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) return requests.get(i);
        }
        return null;
    }

    public JsonObject object(String name) {
        if (!data.has(name)) data.add(name, new JsonObject());
        return data.getAsJsonObject(name);
    }

    public JsonArray list(String name) {
        if (!data.has(name)) data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    /** Adds an item given as JSON text, as tests do: their Gson classes are not the server's. */
    public synchronized void add(String name, String json) {
        list(name).add(JsonParser.parseString(json));
    }

    /** A field, as text, of the item whose key field equals the value; null when none. As tests read the state. */
    public synchronized String field(String name, String key, String value, String field) {
        return str(find(name, key, value), field);
    }

    /** Sets a field, given as JSON text, of the item whose key field equals the value, as tests do. */
    public synchronized void set(String name, String key, String value, String field, String json) {
        find(name, key, value).add(field, JsonParser.parseString(json));
    }

    /** The element of the collection whose key field equals the value, or null. */
    public JsonObject find(String name, String key, String value) {
        if (value == null) return null;
        for (JsonElement element : list(name)) {
            JsonObject item = element.getAsJsonObject();
            if (item.has(key) && !item.get(key).isJsonNull() && same(item.get(key).getAsString(), value)) {
                return item;
            }
        }
        return null;
    }

    private static boolean same(String a, String b) {
        if (a.equalsIgnoreCase(b)) return true;
        try {
            return Double.parseDouble(a) == Double.parseDouble(b);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The next free id of a collection, one above the largest id so far. */
    public int nextId(String name, String key) {
        int max = 0;
        for (JsonElement element : list(name)) {
            JsonObject item = element.getAsJsonObject();
            if (item.has(key)) max = Math.max(max, item.get(key).getAsInt());
        }
        return max + 1;
    }

    /** Every element of the collection whose key field equals the value, in stored order. */
    public List<JsonObject> where(String name, String key, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : list(name)) {
            JsonObject item = element.getAsJsonObject();
            if (value != null && str(item, key) != null && same(str(item, key), value)) found.add(item);
        }
        return found;
    }

    /** The business owner account a user works in, or null for one who has none yet. */
    public JsonObject account(JsonObject user) {
        return find("accounts", "business_owner_id", str(user, "business_owner_id"));
    }

    /** A field as text; null when it is missing or JSON null. */
    public static String str(JsonObject item, String key) {
        JsonElement value = item == null ? null : item.get(key);
        return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** A number field; 0 when it is missing or JSON null. */
    public static double num(JsonObject item, String key) {
        String value = str(item, key);
        return value == null || value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    public JsonObject userByToken(String token) {
        return token == null || token.isEmpty() ? null : find("users", "access_token", token);
    }

    /** Hands the user a new access token, which ends the session of the old one. */
    public String newToken(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        user.addProperty("access_token", token);
        return token;
    }
}
