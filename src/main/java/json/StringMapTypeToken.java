package json;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/** Gson type of a stored string map (chat or workspace id to icon file). */
public final class StringMapTypeToken extends TypeToken<Map<String, String>> {
}
