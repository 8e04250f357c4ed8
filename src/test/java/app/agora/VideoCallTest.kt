/*
 * Drives two MainActivity instances through their Flutter method channel and checks what each side
 * reports to Dart and to its AgoraVideoManager. Every call goes through send, which hands a method
 * and arguments to the activity's dartExecutor, requires an answered reply, and by default idles
 * the main looper so posted work has run before assertions. Calls made to Dart are read back from
 * sentToDart by method name. The usual setup is call(), where B joins first and A then joins with
 * B's RTC uid, and leave() ends any open connection after each test.
 */
package app.agora

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zallenor.im.MainActivity
import io.agora.rtc2.RtcEngineEx
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testing.Reply
import java.time.Duration

/** Two MainActivities in one process are the two ends of a call; their Dart sides call as the app does. */
@RunWith(RobolectricTestRunner::class)
class VideoCallTest {
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The nanoTime suffix makes the channel name differ between test instances, and JUnit creates
     * one instance per test.
     */
    private val room = "room-" + System.nanoTime()

    /**
     * Passing idle = false leaves the main-looper work posted by the call pending, for tests that
     * step through it themselves.
     */
    private fun send(activity: MainActivity, method: String, args: Map<String, Any?>? = null, idle: Boolean = true) {
        val reply = Reply()
        activity.flutterEngine.dartExecutor.send(MainActivity.CHANNEL, method, args, reply)
        assertTrue(reply.answered)
        if (idle) ShadowLooper.idleMainLooper()
    }

    private fun join(activity: MainActivity, uid: Int, idle: Boolean = true) {
        send(activity, "joinChannel", mapOf("uid" to uid, "appId" to "app", "channelName" to room, "token" to "t"), idle)
        Thread.sleep(2) // the next join takes another millisecond, so another RTC uid
    }

    /**
     * Returns the arguments of every call to Dart with this method name, in sentToDart's order, or
     * an empty list if there were none.
     */
    private fun toDart(activity: MainActivity, method: String) =
        activity.flutterEngine.dartExecutor.sentToDart.filter { it.call.method == method }.map { it.call.arguments }

    private fun manager(activity: MainActivity) = activity.agoraVideoManager!!

    /** The RTC uid an end joined under, as the call's server tells it to the other end. */
    private fun rtcUid(activity: MainActivity) = manager(activity).connection!!.localUid

    /** B is in the call; A joins it to watch B. */
    private fun call(): Int {
        // B's RTC uid is read back from its connection instead of being taken from the 1001 it
        // asked for, and A passes it as its own join uid.
        join(b, 1001)
        val peer = rtcUid(b)
        join(a, peer)
        return peer
    }

    /**
     * Builds the platform view A's Flutter side would create for a remote user: view id 7,
     * labelled qx_ plus the uid, which is the key userStates uses.
     */
    private fun tile(uid: Int) = a.flutterEngine.platformViewsController.registry
        .createView(MainActivity.RTC_VIEW_TYPE, a, 7, mapOf("uid" to uid, "nativeViewLabel" to "qx_$uid"))

    @After
    fun leave() {
        // A manager whose connection is null, as after leaveAndReset, is skipped.
        for (m in listOf(manager(a), manager(b))) m.connection?.let { (m.rtcEngine as RtcEngineEx).leaveChannelEx(it) }
    }

    @Test
    fun joinSeesThePeerJoinAndMakesItsTile() {
        val peer = call()
        // onUserJoined carries the uid as a string, while onQxFirstRemoteVideoFrame carries it as
        // a number.
        assertEquals(listOf(mapOf("uid" to "$peer")), toDart(a, "onUserJoined"))
        assertEquals(listOf(mapOf("uid" to "${rtcUid(a)}")), toDart(b, "onUserJoined"))
        assertEquals(peer, (toDart(a, "onQxFirstRemoteVideoFrame").single() as Map<*, *>)["uid"])

        val tile = tile(peer)
        val user = manager(a).viewStates[peer]!!
        // The tile's view must be the grandparent of both the texture view and the avatar view.
        assertTrue(user.isSetupAgoraVideo)
        assertSame(tile.view, user.textureView!!.parent.parent)
        assertSame(tile.view, user.avatarCL!!.parent.parent)
        assertSame(tile, manager(a).userStates["qx_$peer"]!!.platformView)
        // A surface that another view took is put back into its tile.
        (user.textureView!!.parent as ViewGroup).removeView(user.textureView)
        send(a, "updateCameraMuted", mapOf("uid" to peer, "muted" to true))
        assertSame(tile.view, user.textureView!!.parent.parent)
        // Disposing the tile clears the platformView link but keeps the userStates entry, or the
        // !! would fail.
        tile.dispose()
        assertNull(manager(a).userStates["qx_$peer"]!!.platformView)
    }

    @Test
    fun deviceInfoIsAcknowledgedAndResentUntilThen() {
        join(b, 1001)
        val peer = rtcUid(b)
        // A's join does not idle, so the looper is stepped one task at a time until A's device
        // info is queued and before B can answer it.
        join(a, peer, idle = false)
        val pending = manager(a).streamMessenger.pendingEntries
        while (pending.isEmpty()) shadowOf(Looper.getMainLooper()).runOneTask()
        // The entry waits on one ack, from the peer, which has not come yet.
        assertEquals(mapOf(peer to false), pending.values.single().ackMap)
        val json = pending.values.single().json
        // The queued JSON has category 1 and names A's RTC uid as the sender.
        assertTrue(json.contains("\"category\":1") && json.contains("\"from\":${rtcUid(a)}"))
        ShadowLooper.idleMainLooper()
        assertTrue(pending.isEmpty()) // B answered DEVICE_INFO_ACK

        // B's DEVICE_INFO told A about B's device; B also waits for user 1001, not in the call, so it sends again.
        val user = manager(a).viewStates[peer]!!
        assertEquals(1, user.devicesSystem)
        assertTrue(user.osVersion > 0)
        // Setting devicesSystem to 0 lets the assertion below see B's resent device info set it
        // back to 1.
        send(a, "setViewStateField", mapOf("uid" to peer, "fieldName" to "devicesSystem", "value" to 0))
        // The real sleep runs 500 ms past StreamMessenger's resend timeout before the looper is
        // idled.
        Thread.sleep(StreamMessenger.MESSAGE_RESEND_TIMEOUT + 500)
        ShadowLooper.idleMainLooper()
        assertEquals(1, user.devicesSystem)
        assertEquals(mapOf(1001 to false, rtcUid(a) to true), manager(b).streamMessenger.pendingEntries.values.single().ackMap)
    }

    @Test
    fun peerTurningItsCameraOffShowsItsAvatarWithTheNicknamesFirstCharacter() {
        val peer = call()
        val tile = tile(peer)
        // The nickname is set in lowercase, but the avatar shows its first character in uppercase.
        send(a, "setViewStateField", mapOf("uid" to peer, "fieldName" to "nickname", "value" to "bob"))
        send(b, "setLocalVideoEnabled", mapOf("enable" to false, "syncDart" to false))

        assertEquals(listOf(mapOf("uid" to "$peer", "cameraMuted" to true)), toDart(a, "onRemoteVideoStateChanged"))
        val avatar = manager(a).viewStates[peer]!!.avatarCL!!
        assertEquals(View.VISIBLE, avatar.visibility)
        assertSame(tile.view, avatar.parent.parent)
        assertEquals("B", avatar.findViewById<TextView>(com.zallenor.im.R.id.avatar_nickname_char).text.toString())
    }

    @Test
    fun aUidAbove2To31MakesItsAvatarTooAndABadStreamMessageIsDropped() {
        join(a, -5) // 2^32 - 5, as Dart's int comes in an Int
        // No nickname was set for -5, and its avatar shows a dash.
        assertEquals("-", manager(a).viewStates[-5]!!.avatarCL!!.findViewById<TextView>(com.zallenor.im.R.id.avatar_nickname_char).text.toString())
        call()
        // A gets these on its main looper, which send runs: an exception there fails the test.
        send(b, "sendStreamMessage", mapOf("message" to "not json"))
        // This message is valid JSON but has only a hash field.
        send(b, "sendStreamMessage", mapOf("message" to "{\"hash\": 1}"))
    }

    @Test
    fun localVideoOffAndOn() {
        call()
        val me = rtcUid(a)
        val audio = a.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Turning video off sends no cameraIsInit and leaves the speakerphone off; turning it on
        // again sends one and turns the speakerphone on.
        send(a, "setLocalVideoEnabled", mapOf("enable" to false, "syncDart" to true))
        assertTrue(toDart(a, "cameraIsInit").isEmpty())
        assertFalse(audio.isSpeakerphoneOn)
        send(a, "setLocalVideoEnabled", mapOf("enable" to true, "syncDart" to true))
        assertEquals(1, toDart(a, "cameraIsInit").size)
        assertTrue(audio.isSpeakerphoneOn)
        // B sees both changes in order, with A's uid as a string.
        assertEquals(listOf(mapOf("uid" to "$me", "cameraMuted" to true), mapOf("uid" to "$me", "cameraMuted" to false)),
            toDart(b, "onRemoteVideoStateChanged"))
        assertEquals(2, toDart(b, "onQxFirstRemoteVideoFrame").size) // at the join and when the camera came back
    }

    @Test
    fun leaveAndResetThenRejoin() {
        val peer = call()
        val first = rtcUid(a)
        send(a, "leaveAndReset")
        // Here the uid comes as a number, with reason 0.
        assertEquals(listOf(mapOf("uid" to first, "reason" to 0)), toDart(b, "onQxRemoteUserOffline"))
        assertNull(manager(a).connection)
        assertTrue(manager(a).viewStates.containsKey(peer)) // the watched user's tile stays

        // 200 ms of main-looper time is enough for A to join again with no further send, so each
        // end then has two onUserJoined.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf(mapOf("uid" to "$first"), mapOf("uid" to "${rtcUid(a)}")), toDart(b, "onUserJoined"))
        assertEquals(2, toDart(a, "onUserJoined").size)
    }

    @Test
    fun localAudioFailsTwiceThenReportsOnce() {
        call()
        send(a, "enableLocalAudioWithRetry", mapOf("retryCount" to 0))
        assertEquals(1, toDart(a, "enableAudioFailed").size) // no microphone permission: two tries

        // Once RECORD_AUDIO is granted the call reports no new failure, and B hears that A is
        // unmuted.
        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        send(a, "enableLocalAudioWithRetry", mapOf("retryCount" to 0))
        assertEquals(1, toDart(a, "enableAudioFailed").size)
        assertEquals(listOf(mapOf("uid" to rtcUid(a), "muted" to false)), toDart(b, "audioMuted"))
    }
}
