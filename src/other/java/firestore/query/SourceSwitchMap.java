/*
 * Maps each q_2 constant's ordinal to a fixed case number from 1 to 3 for switches; a constant
 * missing at run time is skipped through NoSuchFieldError, leaving its slot 0.
 */
package firestore.query;

import com.google.firebase.firestore.q_2;

public abstract class SourceSwitchMap {
    public static final int[] $SwitchMap$com$google$firebase$firestore$q_2;

    static {
        int[] ordinals = new int[q_2.values().length];
        try {
            ordinals[q_2.NONE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[q_2.ESTIMATE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[q_2.PREVIOUS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$google$firebase$firestore$q_2 = ordinals;
    }
}
