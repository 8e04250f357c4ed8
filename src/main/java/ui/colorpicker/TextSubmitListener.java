package ui.colorpicker;

import app.draw.PathSettings;

/**
 * Called per submit with the text, its color and the filled flag.
 */
public interface TextSubmitListener {
   void onSubmit(PathSettings settings);
}
