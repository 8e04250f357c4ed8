/*
 * Builds a KindValue from a two-element list: the first element, an Integer or a Long, becomes a
 * Long value, and the second, an Integer code, selects the matching Kind.
 */
package app.media2;

import camera.Kind;
import camera.KindValue;

import java.util.List;

public abstract class PairDecoder {
    public static KindValue toPair(List list) {
        Long value;
        Object first = list.get(0);
        if (first instanceof Integer) {
            // An Integer is widened, so 7 becomes 7L; any other non-null type fails the Long cast.
            value = Long.valueOf(((Integer) first).intValue());
        } else {
            value = (Long) first;
        }
        Integer code = (Integer) list.get(1);
        // Stays null when the code is null or no Kind has that code.
        Kind kind = null;
        if (code != null) {
            // Looks up the kind whose code matches the second element.
            for (Kind candidate : Kind.values()) {
                if (candidate.getCode() == code.intValue()) {
                    kind = candidate;
                    break;
                }
            }
        }
        return new KindValue(value, kind);
    }
}
