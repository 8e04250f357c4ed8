package ui.colorpicker;

import app.draw.PathSettings;

/**
 * Called per submit with the text in name, the color in count and the filled flag in enabled.
 */
public interface TextSubmitListener {
   void onSubmit(PathSettings settings);
}
