package app.media2;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Formatting methods similar to {@code com.google.common.base.Strings#lenientFormat}.
 */
public abstract class LenientFormatter {

    /**
     * Formats a message in a lenient manner. Any {@link Exception}s thrown from {@code toString()}
     * will be caught and logged.
     */
    public static String lenientFormat(
            String template, Object... args) {
        // Arguments are replaced with their strings in place, so an explicitly passed array is
        // altered.
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            try {
                args[i] = arg == null ? "null" : arg.toString();
            } catch (Exception e) {
                // Default toString() behavior - see Object.toString()
                String objectToString =
                        arg.getClass().getName()
                                + "@"
                                + Integer.toHexString(System.identityHashCode(arg));
                Logger.getLogger("com.google.common.base.Strings")
                        .logp(
                                Level.WARNING,
                                "com.google.common.base.Strings",
                                "lenientToString",
                                "Exception during lenientFormat for " + objectToString,
                                e);
                // For example "<com.example.Item@1b6d3586 threw java.lang.IllegalStateException>".
                args[i] = "<" + objectToString + " threw " + e.getClass().getName() + ">";
            }
        }

        // start substituting the arguments into the '%s' placeholders
        StringBuilder builder = new StringBuilder(template.length() + (16 * args.length));
        int templateStart = 0;
        int i = 0;
        // Placeholders are filled left to right: "a%sb%s" with 1, 2, 3 gives "a1b2 [3]".
        while (i < args.length) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[i++]);
            templateStart = placeholderStart + 2 /* length of "%s" */;
        }
        // Unfilled placeholders stay literal: "%s-%s" with the single argument "x" gives "x-%s".
        builder.append(template, templateStart, template.length());

        // if we run out of placeholders, append the extra args in brackets
        if (i < args.length) {
            builder.append(" [");
            builder.append(args[i++]);
            while (i < args.length) {
                builder.append(", ");
                builder.append(args[i++]);
            }
            builder.append(']');
        }

        return builder.toString();
    }
}
