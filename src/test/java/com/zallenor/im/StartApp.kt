package com.zallenor.im

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import testing.Reply

/**
 * The start: brings MainActivity up under Robolectric (the Android host) and plays the Flutter UI's
 * first calls, printing the replies. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine.dartExecutor
        fun call(channel: String, method: String, args: Any? = null) {
            val reply = Reply()
            dart.send(channel, method, args, reply)
            ShadowLooper.idleMainLooper()
            println("$channel $method -> $reply")
        }
        call("maps_flutter", "getPlatformVersion")
        call("mini_app_data_core", "getPlatformVersion")
        call(MainActivity.CHANNEL, "setWindowSecure", mapOf("secure" to true))
        println("window FLAG_SECURE: ${activity.window.attributes.flags and 8192 != 0}")
    }
}
