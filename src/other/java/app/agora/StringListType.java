package app.agora;

import java.util.List;

import app.reflect.TypeCapture;

/**
 * Subclassing captures the generic type List<? extends String> so it is available at runtime.
 */
public final class StringListType extends TypeCapture<List<? extends String>> {
}
