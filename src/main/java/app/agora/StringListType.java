/*
 * Gson TypeToken subclass that captures List<? extends String> as a runtime generic type.
 */
package app.agora;

import java.util.List;

import com.google.gson.reflect.TypeToken;

public final class StringListType extends TypeToken<List<? extends String>> {
}
