package app.imageedit;

import com.zallenor.im.R;

/**
 * The styleable arrays of the editor's views: attrs is ColorRadioButton's (0 color, 1 outBackground).
 */
public final class StyleableRes {
    public static final int[] attrs = R.styleable.ColorRadioButton;
}
