/*
 * Drives HCMService as the push host would, feeding RemoteMessage maps to a newly built service,
 * and checks what NotificationManager shows, which service gets started and what that service
 * plays. setUp writes the Flutter preferences the service reads (user id, language, app name, chat
 * 7's key rounds, type labels) and resets static flags that outlive each test. Most message fields
 * go AES-encrypted into cipher_data. Call pushes go in plain, then the started NotificationService
 * is run by hand against a local RtcTokenServer.
 */
package com.zallenor.im.push_services

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Vibrator
import android.util.Base64
import com.huawei.hms.push.RemoteMessage
import com.zallenor.im.MainActivity
import com.zallenor.im.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.RtcTokenServer
import java.net.URL
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** Push messages as the push host hands them to HCMService, and the call ring they start. */
@RunWith(RobolectricTestRunner::class)
class HCMServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifier = app.getSystemService(NotificationManager::class.java)
    /**
     * Keys carry the 'flutter.' prefix; per-user keys also include user id 1 from setUp, e.g.
     * flutter.1_FORCE_LOCK_SCREEN.
     */
    private val flutterPrefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val activeKey = "the chat's active key of round 2"
    /**
     * Set only by ring(), so it is null in tests that never ring, which is why tearDown uses a
     * safe call.
     */
    private var server: RtcTokenServer? = null

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // These companion fields keep their values across tests, so the foreground flag, badge
        // count and silenced flag are reset to keep an earlier test's ring or count from leaking
        // in.
        MainActivity.isInForeground = false
        NotificationService.badgeCount = 0
        NotificationService.silenced = false
        flutterPrefs.edit().putLong("flutter.CURRENT_USER_ID", 1L).putString("flutter.default_lang", "en")
            .putString("flutter.APP_NAME", "IM").putString("flutter.ANDROID_CHAT_LIST_KEY", JSONObject(mapOf(
                "7" to mapOf("isSingle" to false, "round" to 3, "activeRound" to 2, "activeKey" to activeKey),
                "encryption_language" to mapOf("image" to "[Image]", "voice" to "[Voice]", "file" to "[File]",
                    "album" to "[%1 items]", "album_onlyVideo" to "[%1 videos]", "album_onlyImage" to "[%1 photos]",
                    "all" to "all"))).toString()).apply()
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    /**
     * Encrypts the map's JSON with AES/ECB/PKCS5Padding under the key string's raw bytes, then
     * Base64-encodes it without line breaks; the key must be 16, 24 or 32 bytes long, e.g. a
     * 32-character MD5 hex string gives AES-256.
     */
    private fun encrypt(key: String, json: Map<String, Any>): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
        return Base64.encodeToString(cipher.doFinal(JSONObject(json).toString().toByteArray()), Base64.NO_WRAP)
    }

    /**
     * Lowercase two-digit hex per byte, so the 16-byte MD5 digest becomes 32 characters.
     */
    private fun md5Hex(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Builds and creates a new HCMService for each call and hands it the map directly, without any
     * push transport in between.
     */
    private fun push(data: Map<String, String>) =
        Robolectric.buildService(HCMService::class.java).create().get().onMessageReceived(RemoteMessage(data))

    /**
     * The fields become the single entry cipher_data, encrypted with the app's cipher_key string
     * resource.
     */
    private fun pushEncrypted(vararg fields: Pair<String, Any>) =
        push(mapOf("cipher_data" to encrypt(app.getString(R.string.cipher_key), mapOf(*fields))))

    /**
     * singleOrNull gives null both when no active notification has the tag and when more than one
     * does.
     */
    private fun shown(tag: String): Notification? = notifier.activeNotifications.singleOrNull { it.tag == tag }?.notification
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun encryptedMessageShowsItsTitleAndTextOnItsSoundChannel() {
        pushEncrypted("title" to "Alice", "body" to "Hello", "tag" to "a-7-b", "chat_id" to "7",
            "notification_sound" to "f970414c3e2d6583afefecd166e3471b.mp3")
        val n = shown("a-7-b")!!
        assertEquals("Alice", n.title())
        assertEquals("Hello", n.text())
        // With this notification_sound the message is expected on DEFAULT_NOTIFICATION1, a channel
        // that must carry a sound.
        assertEquals("DEFAULT_NOTIFICATION1", n.channelId)
        assertNotNull(notifier.getNotificationChannel("DEFAULT_NOTIFICATION1").sound)
        assertNotNull("letter avatar", n.getLargeIcon())
        // setUp set the badge count to 0, so one shown message makes it 1.
        assertEquals(1, NotificationService.badgeCount)
        // while a call rings, messages go to the silent channel
        NotificationService.silenced = true
        pushEncrypted("title" to "Alice", "body" to "Again", "tag" to "a-7-c", "chat_id" to "7")
        assertEquals("SILENCE_NOTIFICATION", shown("a-7-c")!!.channelId)
        assertNull(notifier.getNotificationChannel("SILENCE_NOTIFICATION").sound)
    }

    @Test
    fun endToEndMessagesShowTheLabelOfTheirType() {
        val roundKey = md5Hex(activeKey) // round 3 is one step past the active round 2
        // Each case holds msg_typ, the data to encrypt and the expected text, which starts with
        // the sender_name 'Bob: '. The album counts fill %1 in the labels: count 3 with type 1
        // gives '[3 photos]', and two video items give '[2 videos]'. The mention markers are
        // expected to become @Carol through at_user and @all through the 'all' label.
        val cases = listOf(
            Triple("2", mapOf<String, Any>(), "Bob: [Image]"),
            Triple("3", mapOf(), "Bob: [Voice]"),
            Triple("6", mapOf("file_name" to "a.pdf"), "Bob: ❄⃖[File]⚓a.pdf"),
            Triple("8", mapOf("count" to 3, "type" to 1), "Bob: [3 photos]"),
            Triple("8", mapOf("albumList" to listOf(mapOf("mimeType" to "video"), mapOf("mimeType" to "video"))), "Bob: [2 videos]"),
            Triple("1", mapOf("text" to "hi \u214f\u29839@jx\u2766\u2984 and \u214f\u29830@jx\u2766\u2984"), "Bob: hi @Carol and @all"),
        )
        // The e2e object names round 3 and carries the data encrypted with roundKey; the plain
        // body 'fallback' must not be what shows.
        cases.forEachIndexed { i, (type, data, expected) ->
            val e2e = JSONObject(mapOf("round" to 3, "data" to encrypt(roundKey, data))).toString()
            // the first case uses the nested layout, the others the outer one
            val layout = if (i == 0) arrayOf("e2e" to JSONObject(mapOf("ref_typ" to 1, "content" to e2e)).toString())
            else arrayOf("ref_typ" to "1", "e2e" to e2e)
            // Tags t0 to t5 keep each case's notification apart. ref_typ is a number inside the
            // nested JSON but a string in the outer layout.
            pushEncrypted(*layout, "msg_typ" to type, "chat_id" to "7", "sender_name" to "Bob", "tag" to "t$i",
                "at_user" to """{"9":"Carol"}""", "body" to "fallback")
            assertEquals(expected, shown("t$i")!!.text())
        }
    }

    @Test
    fun lockedAppOrChatMasksTheMessage() {
        // With the forced lock on for user 1, the sender stays in the title but the body is
        // replaced.
        flutterPrefs.edit().putBoolean("flutter.1_FORCE_LOCK_SCREEN", true).apply()
        pushEncrypted("title" to "Alice", "body" to "secret", "tag" to "a-8-b", "chat_id" to "8")
        assertEquals("Alice", shown("a-8-b")!!.title())
        assertEquals("You have a new message", shown("a-8-b")!!.text())

        // A locked chat hides more than the forced lock does: the title also becomes the APP_NAME
        // 'IM'.
        flutterPrefs.edit().putBoolean("flutter.1_FORCE_LOCK_SCREEN", false)
            .putString("flutter.1_CHAT_NOTIFICATION_KEY", """{"7":{"isChatLocked":1}}""").apply()
        pushEncrypted("title" to "Alice", "body" to "secret", "tag" to "a-7-b", "chat_id" to "7")
        assertEquals("IM", shown("a-7-b")!!.title())
        assertEquals("You have a new message", shown("a-7-b")!!.text())
        // a locked chat with its notifications off shows nothing
        flutterPrefs.edit().putBoolean("flutter.1_NOTIFICATION_ENABLED", false).apply()
        pushEncrypted("title" to "Alice", "body" to "secret", "tag" to "a-7-c", "chat_id" to "7")
        assertNull(shown("a-7-c"))
    }

    @Test
    fun eachNotificationOpensItsOwnChatThoughTheyShareAnId() {
        pushEncrypted("title" to "Alice", "body" to "Hello", "tag" to "a-7-b", "chat_id" to "7")
        pushEncrypted("title" to "Carol", "body" to "Hi", "tag" to "a-8-b", "chat_id" to "8")
        // The later notification's content PendingIntent must carry its own chat_id, '8', rather
        // than the first one's '7'.
        assertEquals("8", shadowOf(shown("a-8-b")!!.contentIntent).savedIntent.getStringExtra("chat_id"))
    }

    @Test
    fun editIdReplacesTheEarlierNotification() {
        pushEncrypted("title" to "Alice", "body" to "first", "tag" to "a-7-b", "chat_id" to "7", "delete_id" to "m1")
        // edit_id equals the first push's tag, so this push replaces that notification: one stays,
        // showing the edited text.
        pushEncrypted("title" to "Alice", "body" to "edited", "edit_id" to "a-7-b", "chat_id" to "7", "delete_id" to "m2")
        assertEquals(1, notifier.activeNotifications.size)
        assertEquals("edited", shown("a-7-b")!!.text())
    }

    @Test
    fun toDeleteAndToDeleteChatRemoveNotifications() {
        for (tag in listOf("x1", "a-7-b", "a-8-b", "a-9-b")) {
            // All four pushes name chat 5, yet '[7 9]' below removes a-7-b and a-9-b, so chats are
            // matched by the middle part of the tag.
            pushEncrypted("body" to tag, "tag" to tag, "chat_id" to "5", "delete_id" to "d$tag")
        }
        // The lists are bracketed and space-separated; x1 goes by its tag alone.
        push(mapOf("to_delete" to "[x1]"))
        assertEquals(listOf("a-7-b", "a-8-b", "a-9-b"), notifier.activeNotifications.map { it.tag }.sorted())
        push(mapOf("to_delete_chat" to "[7 9]"))
        assertEquals(listOf("a-8-b"), notifier.activeNotifications.map { it.tag })
    }

    /** Plays the call push, then runs the service start it asked for, as Android would. */
    private fun ring(): NotificationService {
        // Listens on the port of the first service URL, where the call token is expected to be
        // requested.
        server = RtcTokenServer(URL(app.resources.getStringArray(R.array.service_urls)[0]).port)
        push(mapOf("notification_type" to "5", "chat_id" to "7", "rtc_channel_id" to "call-42", "title" to "Bob",
            "body" to "Incoming video call", "caller" to "Bob"))
        // Robolectric records a started service instead of running it; this intent must be
        // NotificationService with action 'start'.
        val start = shadowOf(app).nextStartedService
        assertEquals(NotificationService::class.java.name, start.component!!.className)
        assertEquals("start", start.action)
        // The test builds the service from that recorded intent and runs onStartCommand with start
        // id 1, as Android would.
        val service = Robolectric.buildService(NotificationService::class.java, start).create().startCommand(0, 1).get()
        val pool = service.feedback!!.soundPool!!
        // The pool has nothing to play until the ringtone is reported loaded; the ringing checks
        // come after this.
        shadowOf(pool).notifyResourceLoaded(R.raw.ringtone, true)
        return service
    }

    @Test
    fun callPushRequestsTheTokenAndRingsInTheForeground() {
        val service = ring()
        val end = System.currentTimeMillis() + 10_000
        // The token request may arrive after the push returns, so the server is polled for up to
        // 10 s in 20 ms steps.
        while (server!!.requests.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        // chat_id went in as the string '7' and must reach the server as the number 7.
        assertEquals("""{"chat_id":7,"rtc_channel_id":"call-42"}""", server!!.requests.single().toString())
        val shadow = shadowOf(service)
        assertEquals("Bob", shadow.lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertFalse(shadow.isForegroundStopped)
        assertTrue(shadowOf(service.feedback!!.soundPool).wasResourcePlayed(R.raw.ringtone))
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        // silenced stays set while the call rings, which sends other messages to the silent
        // channel.
        assertTrue(NotificationService.silenced)
    }

    @Test
    fun missedCallStopsTheRingAndPostsTheNotice() {
        val service = ring()
        // The missed-call push asks the same service to stop; the test hands that intent to the
        // running instance with start id 2.
        push(mapOf("is_missed_call" to "true", "title" to "Missed call", "body" to "Bob"))
        val stop = shadowOf(app).nextStartedService
        assertEquals("stop", stop.action)
        service.onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isCancelled)
        // After stopping, feedback is released and silenced is cleared, so later messages get
        // sound again.
        assertNull(service.feedback)
        assertFalse(NotificationService.silenced)
        // The notice must be the only notification on DEFAULT_NOTIFICATION, a channel other than
        // the message sound channel DEFAULT_NOTIFICATION1.
        val notice = notifier.activeNotifications.single { it.notification.channelId == "DEFAULT_NOTIFICATION" }
        assertEquals("Missed call", notice.notification.title())
    }

    @Test
    fun disabledPushShowsNothing() {
        // DISABLE_PUSH lives in its own notificationPreferences file, not in the Flutter
        // preferences.
        app.getSharedPreferences("notificationPreferences", Context.MODE_PRIVATE).edit().putBoolean("DISABLE_PUSH", true).apply()
        pushEncrypted("title" to "Alice", "body" to "Hello", "tag" to "a-7-b", "chat_id" to "7")
        push(mapOf("notification_type" to "5", "chat_id" to "7", "rtc_channel_id" to "call-42"))
        assertEquals(0, notifier.activeNotifications.size)
        // Even the call push must start no service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun appResourcesAreLoaded() {
        val resources = app.resources
        assertEquals("IM", resources.getString(R.string.app_name))
        // public.xml keeps the numeric id that HCMService uses for the company icon
        assertEquals(2131230894, R.drawable.company_icon)
        assertEquals("company_icon", resources.getResourceEntryName(2131230894))
    }
}
