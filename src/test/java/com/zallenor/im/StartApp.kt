package com.zallenor.im

import com.google.gson.GsonBuilder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testing.Reply

/**
 * The start: brings MainActivity up under Robolectric (the Android host) and plays the Flutter UI's
 * calls, printing the replies and what the app sent towards Dart. Run it with the command in the
 * README; `-Dcalls="channel method {json arguments}; …"` sends other calls in order.
 */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [testing.FfmpegFrameRetriever::class])
class StartApp {
    // Numbers arrive as Flutter's codec gives them: Int when they fit, else Long, else Double.
    private val json = GsonBuilder().setObjectToNumberStrategy { reader ->
        reader.nextString().let { it.toIntOrNull() ?: it.toLongOrNull() ?: it.toDouble() }
    }.create()

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine.dartExecutor
        val calls = System.getProperty("calls")?.takeIf { it.isNotBlank() }
            ?: "maps_flutter getPlatformVersion; mini_app_data_core getPlatformVersion; " +
                "${MainActivity.CHANNEL} setWindowSecure {\"secure\": true}"
        for (line in calls.split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val parts = line.split(Regex("\\s+"), 3)
            val args = parts.getOrNull(2)?.let { json.fromJson(it, Any::class.java) }
            val reply = Reply()
            dart.send(parts[0], parts[1], args, reply)
            ShadowLooper.idleMainLooper()
            // A call that opens a screen for its result (the picture editor) replies when that screen closes.
            val opened = shadowOf(activity).nextStartedActivityForResult
            println("${parts[0]} ${parts[1]} -> " + if (reply.answered || opened == null) reply.await()
                else "opened ${opened.intent.component?.className} ${opened.intent.extras}; replies when it closes")
        }
        println("window FLAG_SECURE: ${activity.window.attributes.flags and 8192 != 0}")
        dart.sentToDart.forEach { println("to Dart: $it") }
    }
}
