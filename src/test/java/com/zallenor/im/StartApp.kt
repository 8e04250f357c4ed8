package com.zallenor.im

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Vibrator
import android.view.WindowManager
import com.google.gson.GsonBuilder
import com.huawei.hms.push.RemoteMessage
import com.zallenor.im.push_services.HCMService
import com.zallenor.im.push_services.NotificationService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import server.RtcTokenServer
import testing.Reply
import java.net.URL

/**
 * The start: brings MainActivity up under Robolectric (the Android host) and plays the Flutter UI's
 * calls, printing the replies and what the app sent towards Dart. Run it with the command in the
 * README; `-Dcalls="channel method {json arguments}; …"` sends other calls in order, and
 * `-Dpush='{json map}'` then hands that push to HCMService with the app in the background.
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
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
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
        println("window FLAG_SECURE: ${activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0}")
        dart.sentToDart.forEach { println("to Dart: $it") }
        System.getProperty("push")?.takeIf { it.isNotBlank() }?.let { controller.pause().stop(); push(it) }
    }

    /** As the push host would: the map to HCMService, then the services it started; prints what shows. */
    private fun push(map: String) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val server = RtcTokenServer(URL(app.resources.getStringArray(R.array.service_urls)[0]).port)
        val data = (json.fromJson(map, Map::class.java) as Map<*, *>).entries.associate { "${it.key}" to "${it.value}" }
        Robolectric.buildService(HCMService::class.java).create().get().onMessageReceived(RemoteMessage(data))
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val service = Robolectric.buildService(NotificationService::class.java, intent).create().startCommand(0, 1).get()
            service.feedback?.soundPool?.let { shadowOf(it).notifyResourceLoaded(R.raw.ringtone, true) }
            val ringing = service.feedback?.soundPool?.let { shadowOf(it).wasResourcePlayed(R.raw.ringtone) } == true
            val shown = shadowOf(service).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TITLE)
            println("NotificationService ${intent.action}: foreground notification $shown, ringing $ringing, " +
                "vibrating ${shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating}")
        }
        Thread.sleep(500)
        server.requests.forEach { println("call-token server got $it") }
        server.stop()
        for (n in app.getSystemService(NotificationManager::class.java).activeNotifications) {
            val e = n.notification.extras
            println("notification tag=${n.tag} channel=${n.notification.channelId}: " +
                "${e.getCharSequence(Notification.EXTRA_TITLE)} | ${e.getCharSequence(Notification.EXTRA_TEXT)}")
        }
    }
}
