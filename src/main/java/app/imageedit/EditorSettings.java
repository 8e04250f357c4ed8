package app.imageedit;

/**
 * The editor's settings, one for the app.
 */
public final class EditorSettings {
    private static final EditorSettings INSTANCE = new EditorSettings();

    public static EditorSettings getInstance() {
        return INSTANCE;
    }
}
