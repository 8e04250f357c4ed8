/*
 * Hosts a participant's video TextureView and avatar layout inside a Flutter platform view. The
 * constructor reads the label, sizes the outer container, places both views through updateSurface
 * and sends the label to the given Handler. updateSurface can be called again later to swap the
 * views or force them to be reattached. On dispose the inner container is emptied, and the label
 * and this object's hash code go to updateCallback.
 */
package app.rtc.view

import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.zallenor.im.R
import io.flutter.plugin.platform.PlatformView

class RtcPlatformView(
    texture: TextureView,
    layout: ConstraintLayout?,
    val context: Context,
    cacheConfig: Handler?,
    val updateCallback: (String, Int) -> Unit,
    val joinUsersProvider: JoinUsersReference,
    dict: Map<String, Any?>?
) : PlatformView {

    /**
     * Last views placed here; updateSurface compares their hash codes to skip needless
     * reattaching.
     */
    var textureView: TextureView? = null
    var constraintLayout: ConstraintLayout? = null

    val container: FrameLayout = FrameLayout(context)
    val surfaceContainer: FrameLayout = FrameLayout(context)
    
    var nativeViewLabel: String = ""

    init {
        if (dict != null) {
             this.nativeViewLabel = dict["nativeViewLabel"] as? String ?: ""
        }

        container.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        updateSurface(texture, layout, false)
        container.setBackgroundColor(context.getColor(R.color._1B1D23))

        container.addView(surfaceContainer)

        val message = Message().apply {
            // resource id used as the message code
            what = 2131296951
            obj = nativeViewLabel 
        }
        cacheConfig?.sendMessage(message)
    }

    fun updateSurface(textureView: TextureView, constraintLayout: ConstraintLayout?, forced: Boolean) {
        var needUpdate = false
        // On the first call both fields are null, and null differs from any Int, so the views are
        // always placed. Later calls reattach only when a hash changes or forced is true.
        if (this.constraintLayout?.hashCode() != constraintLayout.hashCode() || forced) {
            this.constraintLayout = constraintLayout
            needUpdate = true
        }
        if (this.textureView?.hashCode() != textureView.hashCode() || forced) {
            this.textureView = textureView
            needUpdate = true
        }

        if (needUpdate) {
            val color = context.getColor(R.color._1B1D23)
            surfaceContainer.setBackgroundColor(color)
            surfaceContainer.removeAllViews()

            (textureView.parent as? ViewGroup)?.removeView(textureView)
            constraintLayout?.let {
                (it.parent as? ViewGroup)?.removeView(it)
            }

            surfaceContainer.addView(textureView)
            surfaceContainer.addView(constraintLayout)

            // After every reattach the video is shown and the avatar stays hidden.
            textureView.visibility = View.VISIBLE
            constraintLayout?.visibility = View.GONE
        }
    }

    override fun dispose() {
        surfaceContainer.removeAllViews()
        // RtcPlatformView does not override hashCode, so this is the identity hash of this
        // instance.
        val currentIdentityHashCode = this.hashCode()
        updateCallback(nativeViewLabel, currentIdentityHashCode)
    }

    override fun getView(): View {
        return container
    }
}
