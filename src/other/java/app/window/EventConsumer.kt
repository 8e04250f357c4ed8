/*
 * Forwards window layout updates to one of two receivers, chosen by kind: kind 0 offers each
 * LayoutInfo to a ChannelProducer, and kind 1 passes it to a FlutterView as display features. Any
 * other kind ignores the event.
 */
package app.window

import android.content.SharedPreferences
import android.view.View
import android.widget.Toast
import app.channels.ChannelProducer
import app.media2.ViewUtils
import app.util.Consumer
import io.flutter.embedding.android.FlutterView
import java.util.Locale
import java.util.concurrent.TimeUnit

internal class EventConsumer(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) : Consumer<Any?> {
    override fun accept(event: Any?) {
        when (kind) {
            0 -> {
                target as ChannelProducer
                target.offer(event as LayoutInfo)
            }
            1 -> {
                target as FlutterView
                target.setWindowInfoListenerDisplayFeatures(event as LayoutInfo)
            }
        }
    }
}
