package app.media2;

import camera.Kind;
import camera.KindValue;

import java.util.List;

public abstract class PairDecoder {
    /**
     * The list must hold at least two elements. A null first element stays null.
     */
    public static KindValue toPair(List list) {
        Long l;
        Object obj = list.get(0);
        // An Integer is widened to Long. Any other non-null type fails the cast.
        if (obj instanceof Integer) {
            l = Long.valueOf((long) ((Integer) obj).intValue());
        } else {
            l = (Long) obj;
        }
        Integer code = (Integer) list.get(1);
        // The kind stays null when the code is null or matches no Kind.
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
        return new KindValue(l, kind);
    }
}
