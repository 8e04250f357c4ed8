package app.media2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import resources.ResourceManager;

public abstract class ResourceDrawables {

    public static Drawable loadDrawable(Context context, int drawableId) {
        // Delegates to ResourceManager.get(); drawableId must be a drawable resource id.
        return ResourceManager.get().getDrawable(context, drawableId);
    }
}
