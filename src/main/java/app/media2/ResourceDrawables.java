/*
 * Resolves a drawable resource id for the given context through AppCompat's resource helper and
 * returns its result unchanged.
 */
package app.media2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.appcompat.content.res.AppCompatResources;

public abstract class ResourceDrawables {

    public static Drawable loadDrawable(Context context, int drawableId) {
        return AppCompatResources.getDrawable(context, drawableId);
    }
}
