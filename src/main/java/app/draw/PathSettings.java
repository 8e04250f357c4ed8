package app.draw;

/**
 * What the text tool submits: the text, its color, and whether it is drawn filled (on a box of that
 * color).
 */
public class PathSettings {
    public String text;
    public int color;
    public boolean filled;
}
