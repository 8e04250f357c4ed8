/*
 * Checks MainActivity's Flutter side under Robolectric: after setup its engine holds both plugins
 * and a method channel, the foreground flag follows pause, the plugins answer the platform call
 * and reject others, and the window-secure call toggles FLAG_SECURE. Every call goes through send,
 * which delivers a message as Dart would and idles the main looper so that the reply is in before
 * asserting.
 */
package com.zallenor.im

import android.os.Build
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import plugin.maps.MapsFlutterPlugin
import plugin.minidata.MiniAppDataCorePlugin
import testing.Reply

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun send(activity: MainActivity, channel: String, method: String, args: Any? = null): Reply {
        val reply = Reply()
        activity.flutterEngine.dartExecutor.send(channel, method, args, reply)
        // Without idling, handlers posted to the main looper would not have run, and the Reply
        // could still be empty.
        ShadowLooper.idleMainLooper()
        return reply
    }

    @Test
    fun startsRegistersPluginsAndTracksForeground() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(activity.flutterEngine.plugins.has(MapsFlutterPlugin::class.java))
        assertTrue(activity.flutterEngine.plugins.has(MiniAppDataCorePlugin::class.java))
        assertTrue(MainActivity.methodChannel != null)
        assertTrue(MainActivity.isInForeground)
        controller.pause()
        assertFalse(MainActivity.isInForeground)
    }

    @Test
    fun pluginsReportThePlatformAndRefuseUnknownMethods() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (channel in listOf("maps_flutter", "mini_app_data_core")) {
            assertEquals("Android ${Build.VERSION.RELEASE}", send(activity, channel, "getPlatformVersion").value)
            // getBatteryLevel is expected to be unknown to both plugins, so each must answer
            // notImplemented.
            assertTrue(send(activity, channel, "getBatteryLevel").notImplemented)
        }
    }

    @Test
    fun windowSecureCallSetsAndClearsFlagSecure() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val on = send(activity, MainActivity.CHANNEL, "setWindowSecure", mapOf("secure" to true))
        assertEquals(true, on.value)
        // Infix 'and' binds tighter than '!=', so this reads as (flags and FLAG_SECURE) != 0.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        send(activity, MainActivity.CHANNEL, "setWindowSecure", mapOf("secure" to false))
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }
}
