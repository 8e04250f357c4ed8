/*
 * Turns RTC engine callbacks into changes to the session's per-user view states and into UI
 * events, each sent through session.invokeOnUi as a tag and an argument map. It keeps the
 * session's shared callInBackground flag in step with remote video state and stats, reporting each
 * change under "iosCallInBackground". On each join it opens an ordered data stream and sends a
 * DEVICE_INFO packet through session.streamMessenger. Incoming stream messages are parsed as JSON
 * packets: DEVICE_INFO updates the sender's JoinUser and is answered with DEVICE_INFO_ACK, and
 * acks go back to the messenger. The local uid stored on join success lets later callbacks tell
 * the local user from remote ones.
 */
package app.agora

import app.media2.Payload
import app.media2.PayloadFactory
import app.rtc.DeviceInfo
import app.rtc.DeviceDetails
import app.rtc.DeviceInfoAck
import app.rtc.AckReceipt
import app.rtc.EmptyPayload
import app.rtc.PacketType
import io.agora.rtc2.Constants
import io.agora.rtc2.DataStreamConfig
import io.agora.rtc2.IRtcEngineEventHandler
import org.json.JSONObject

class EngineEventHandler(val session: AgoraVideoManager) : IRtcEngineEventHandler() {

    /**
     * Sends "onFirstLocalVideoFrame" with no arguments; source, size and elapsed time are not
     * passed on.
     */
    override fun onFirstLocalVideoFrame(source: Constants.VideoSourceType?, width: Int, height: Int, elapsed: Int) {
        val tag = "onFirstLocalVideoFrame"
        val payload = null
        session.invokeOnUi(tag, payload)
    }

    override fun onFirstLocalVideoFramePublished(
        source: Constants.VideoSourceType?,
        elapsed: Int
    ) {
        super.onFirstLocalVideoFramePublished(source, elapsed)
    }

    override fun onFirstRemoteAudioFrame(uid: Int, elapsed: Int) {
        super.onFirstRemoteAudioFrame(uid, elapsed)

        val tag = "firstRemoteAudioReceived"
        // Here uid goes out as an Int, while onUserJoined sends it as a String.
        val payload = hashMapOf(
            "uid" to uid
        )

        session.invokeOnUi(tag, payload)
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        // Stored before anything else so that onRemoteVideoStateChanged and onUserJoined can skip
        // or single out the local uid.
        session.localUid = uid
        session.setViewStateField(uid, "isJoin", true)
        super.onJoinChannelSuccess(channel, uid, elapsed)
    }

    override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {

        val tag = "onNetworkQuality"
        // Both quality values are forwarded unchanged; the user's networkQuality field is not
        // updated here.
        val payload = hashMapOf(
            "uid" to uid,
            "txQuality" to txQuality,
            "rxQuality" to rxQuality,
        )

        session.invokeOnUi(tag, payload)
    }

    override fun onRemoteVideoStateChanged(
        uid: Int,
        state: Int,
        reason: Int,
        elapsed: Int
    ) {
        super.onRemoteVideoStateChanged(uid, state, reason, elapsed)
        // Callbacks about the local user's own stream change no state and send no events.
        if (uid == session.localUid) {
            return
        }
        // The remote side froze because its app went to the background. The flag is raised only
        // when that user's JoinUser, filled from its DEVICE_INFO packet, does not report
        // multiple-camera support. An unknown uid (null) counts as no support.
        if (state == Constants.REMOTE_VIDEO_STATE_FROZEN &&
            reason == Constants.REMOTE_VIDEO_STATE_REASON_SDK_IN_BACKGROUND
        ) {
            var isSupportMultipleCameraTask = false
            if (reason == Constants.REMOTE_VIDEO_STATE_REASON_SDK_IN_BACKGROUND) {
                val joinUser = session.viewStates[uid]
                isSupportMultipleCameraTask = (joinUser != null && joinUser.isSupportMultipleCameraTask)
            }

            if (!isSupportMultipleCameraTask) {
                session.callInBackground = true


                val tag = "iosCallInBackground"
                val payload = hashMapOf(
                    "isIosCallInBackground" to true
                )

                session.invokeOnUi(tag, payload)
            }
        } else if (state == Constants.REMOTE_VIDEO_STATE_STARTING) {
            // STARTING marks the first frame as received. When the main activity's state is null
            // or not active, it also calls updateCameraMuted with false.
            session.setViewStateField(uid, "isReceiveFirstVideoFrame", true)
            if (session.mainActivity.activityState?.active != true) {
                session.updateCameraMuted("onFirstRemoteVideoFrame", false)
            }

            val tag = "onFirstRemoteVideoFrame"
            val payload = hashMapOf(
                "uid" to uid
            )

            session.invokeOnUi(tag, payload)

        } else if (state == Constants.REMOTE_VIDEO_STATE_DECODING) {
            // DECODING clears the flag and sends false whatever the flag held before, so the UI
            // can receive the same false more than once.
            session.callInBackground = false
            val tag = "iosCallInBackground"
            val payload = hashMapOf(
                "isIosCallInBackground" to false
            )

            session.invokeOnUi(tag, payload)
        }
        // These reason checks run after the state branch, not instead of it, so one callback can
        // send events from both parts. Only REMOTE_MUTED raises the background flag here;
        // REMOTE_UNMUTED leaves clearing it to DECODING or the stats callback.
        if (reason == Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_UNMUTED) {
            val uidString = uid.toString()
            session.onRemoteVideoMuted(uidString, false)
        } else if (reason == Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_MUTED) {
            val uidString = uid.toString()
            session.onRemoteVideoMuted(uidString, true)
            session.callInBackground = true

            val tag = "iosCallInBackground"
            val payload = hashMapOf(
                "isIosCallInBackground" to true
            )

            session.invokeOnUi(tag, payload)
        }
    }

    override fun onRemoteVideoStats(stats: IRtcEngineEventHandler.RemoteVideoStats?) {
        super.onRemoteVideoStats(stats)
        // Clears the flag only while it is set and data is arriving. Stats come repeatedly, so
        // this check sends a single false event rather than one per report. A bitrate of 0 keeps
        // the flag set.
        if (stats != null && stats.receivedBitrate > 0 && session.callInBackground) {
            session.callInBackground = false
            val tag = "iosCallInBackground"
            val payload = hashMapOf(
                "isIosCallInBackground" to false
            )

            session.invokeOnUi(tag, payload)
        }
    }

    override fun onStreamMessage(uid: Int, streamId: Int, data: ByteArray?) {
        val messenger = session.streamMessenger
        super.onStreamMessage(uid, streamId, data)

        // Everything below runs in this try, so a message that fails to decode, parse or cast is
        // dropped without affecting call state.
        if (data != null) try {
            val dataString = String(data, charset = Charsets.UTF_8)
            val json: JSONObject = JSONObject(dataString)
            val hash = json.getInt("hash")
            val version = json.getInt("version")
            // Reading version and from with getInt means a packet missing either key is dropped,
            // even though neither value is used afterwards.
            val from = json.getInt("from")
            val category = json.getInt("category")

            val dataJson: JSONObject = json.getJSONObject("data")

            // PayloadFactory.create casts each map value (for example osVersion to Int). A value
            // of the wrong type or a missing key throws, and the outer catch drops the message.
            val payload: Payload =
                if (category == PacketType.DEVICE_INFO.value) {
                    val jsonInfo = dataJson.getJSONObject("info")
                    val map = StreamMessenger.jsonToMap(jsonInfo)
                    val info = PayloadFactory.create(category, map) as DeviceInfo
                    DeviceInfo(
                        DeviceDetails(
                            osVersion = info.info.osVersion,
                            system = info.info.system,
                            isSupportMultipleCameraTask = info.info.isSupportMultipleCameraTask
                        )
                    )
                } else if (category == PacketType.DEVICE_INFO_ACK.value) {
                    val jsonInfo = dataJson.getJSONObject("info")
                    val map = StreamMessenger.jsonToMap(jsonInfo)
                    val info = PayloadFactory.create(category, map) as DeviceInfoAck
                    DeviceInfoAck(
                        AckReceipt(
                            receive = info.info.receive
                        )
                    )
                } else {
                    // An unknown category produces EmptyPayload, and neither branch below acts on
                    // it.
                    EmptyPayload
                }

            if (category == PacketType.DEVICE_INFO.value) {
                val deviceInfo = payload as DeviceInfo

                val user = session.viewStates[uid]
                // If the sender has no view state yet, its device details are discarded, but the
                // ack below is still sent.
                if (user != null) {
                    user.devicesSystem = deviceInfo.info.system
                    user.isSupportMultipleCameraTask = deviceInfo.info.isSupportMultipleCameraTask
                    user.osVersion = deviceInfo.info.osVersion
                }
                // Echoes the received hash so the sender can match this ack to its pending packet.
                messenger.send(PacketType.DEVICE_INFO_ACK, hash)
            } else if (category == PacketType.DEVICE_INFO_ACK.value) {
                try {
                    // The ack is matched by the packet's hash together with the sender's uid.
                    messenger.onAcknowledged(hash, uid)
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
            // A message that is not JSON or lacks an expected key is dropped.
        }
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        val tag = "onUserJoined"
        val payload = hashMapOf(
            "uid" to uid.toString()
        )

        // For a remote uid, the latest joiner replaces any earlier remoteUid. Its view is set up
        // and its video stream unmuted.
        if (uid != session.localUid) {
            session.remoteUid = uid
            session.setupRemoteView(uid, false)
            session.rtcEngine?.muteRemoteVideoStream(uid, false)
        }

        // The joined flag and the join sound stop apply to every uid, local included.
        session.setViewStateField(uid, "isJoin", true)
        session.stopJoinSound()
        val streamConfig = DataStreamConfig()
        streamConfig.ordered = true
        val streamId = session.rtcEngine?.createDataStream(streamConfig)
        // Only a positive stream id replaces session.streamId, so a zero or negative result keeps
        // whichever stream was created before.
        if (streamId != null && streamId > 0) {
            session.streamId = streamId
        }

        // Announces this device's details to the channel after every join, so a newly joined peer
        // receives them.
        session.streamMessenger.send(PacketType.DEVICE_INFO, 0)

        session.invokeOnUi(tag, payload)
    }

    override fun onUserMuteAudio(uid: Int, muted: Boolean) {
        super.onUserMuteAudio(uid, muted)
        // The view state changes before the UI is told, so a UI reading the state on this event
        // sees the new value.
        session.setViewStateField(uid, "isAudioMuted", muted)

        val methodName = "audioMuted"
        val arguments = hashMapOf(
            "uid" to uid,
            "muted" to muted
        )
        session.invokeOnUi(methodName, arguments)
    }

    override fun onUserMuteVideo(uid: Int, muted: Boolean) {
    }
}
