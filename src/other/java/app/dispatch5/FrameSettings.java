/*
 * Immutable holder of frame values copied once from a FrameSettingsBuilder. The constructor casts
 * each builder field to its declared type.
 */
package app.dispatch5;

public final class FrameSettings {
    public final Integer width;
    public final Integer height;
    public final Integer format;
    public final Integer rotation;
    public final Long timestamp;
    public final ConfigHolder config;
    public final StateHolder state;

    /**
     * A builder field holding another type throws ClassCastException here. Null values pass the
     * casts and stay null.
     */
    public FrameSettings(settings.FrameSettingsBuilder builder) {
        this.timestamp = (Long) builder.timestamp;
        this.state = (StateHolder) builder.state;
        this.config = (ConfigHolder) builder.config;
        this.width = (Integer) builder.width;
        this.height = (Integer) builder.height;
        this.format = (Integer) builder.format;
        this.rotation = (Integer) builder.rotation;
    }
}
