package json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * The app's JSON mapper: reads server answers (text, or the JsonObject inside an envelope) into model
 * classes and writes request bodies. Gson does the work; Gson is final, so this wraps one instance.
 * The callers name the element-to-model step in several ways (fromObject, fromJsonTree, convert,
 * convertValue, fromJsonObject); all of them are the same conversion.
 */
public class JsonMapper {

    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public <T> T fromJson(JsonElement json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    /** Same as {@link #fromJson(String, Class)}. */
    public <T> T parse(String json, Class<T> type) {
        return fromJson(json, type);
    }

    public <T> T fromObject(JsonElement json, Class<T> type) {
        return fromJson(json, type);
    }

    public <T> T fromJsonTree(JsonElement json, Class<T> type) {
        return fromJson(json, type);
    }

    public <T> T fromJsonObject(JsonElement json, Class<T> type) {
        return fromJson(json, type);
    }

    public <T> T convert(JsonElement json, Class<T> type) {
        return fromJson(json, type);
    }

    public <T> T convertValue(JsonElement json, Class<T> type) {
        return fromJson(json, type);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
