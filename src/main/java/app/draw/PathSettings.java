package app.draw;

/**
 * What the text tool submits: the text in name, its color in count, and in enabled whether it is drawn
 * filled (on a box of that color).
 */
public class PathSettings {
    public String name;
    public int count;
    public boolean enabled;
}
