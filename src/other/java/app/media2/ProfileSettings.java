/*
 * Copies eleven values from a profile settings builder into public final fields. Each value is
 * cast from the builder's field to a String, a ProfileAction, an Integer or a Boolean.
 */
package app.media2;

/**
 * Immutable copy of the values collected in a {@link profile.ProfileSettingsBuilder}.
 */
public final class ProfileSettings {
    public final String title;
    public final String summary;
    public final String subtitle;
    public final String footer;
    public final String link;
    public final ProfileAction action;
    public final Integer priority;
    public final Integer limit;
    public final Boolean enabled;
    public final Boolean selected;
    public final Boolean visible;

    /**
     * Each cast throws ClassCastException if the builder holds a value of another type. A null
     * builder field passes its cast and leaves the matching field null.
     */
    public ProfileSettings(profile.ProfileSettingsBuilder builder) {
        title = (String) builder.title;
        subtitle = (String) builder.subtitle;
        summary = (String) builder.summary;
        footer = (String) builder.footer;
        action = (ProfileAction) builder.action;
        link = (String) builder.link;
        enabled = (Boolean) builder.enabled;
        visible = (Boolean) builder.visible;
        selected = (Boolean) builder.selected;
        priority = (Integer) builder.priority;
        limit = (Integer) builder.limit;
    }
}
