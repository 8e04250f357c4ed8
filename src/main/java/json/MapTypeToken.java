package json;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/** Gson type of the stored chat list: each chat id (and "encryption_language") to its fields. */
public final class MapTypeToken extends TypeToken<Map<String, Map<String, Object>>> {
}
