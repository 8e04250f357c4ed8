/*
 * Tracks data-stream packets sent over the video session and resends them until every remote uid
 * acknowledges them. send builds a packet for the category, turns it into JSON with Gson and, for
 * anything but an ack, files a pending entry under its hash. The entry's ackMap lists the
 * non-local uids, and a repeating Timer runs RetryTimerTask with onDiscard and onResend as
 * callbacks. onAcknowledged marks uids as done and drops the entry once all are true.
 */
package app.agora

import android.os.Build
import app.rtc.AckReceipt
import app.rtc.DataStreamEntry
import app.rtc.DataStreamPacket
import app.rtc.DeviceDetails
import app.rtc.DeviceInfo
import app.rtc.DeviceInfoAck
import app.rtc.PacketType
import app.rtc.RetryTimerTask
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import java.util.Timer

class StreamMessenger(
    val session: AgoraVideoManager
) {
    val pendingEntries = LinkedHashMap<Int, DataStreamEntry>()

    /**
     * Acks for unknown hashes are ignored. An ack from a uid missing from ackMap adds that uid as
     * true. With {7:true, 9:false} the entry and its timer stay.
     */
    fun onAcknowledged(hash: Int, uid: Int) {
        val entry = pendingEntries[hash] ?: return
        entry.ackMap[uid] = true
        val allAcked = entry.ackMap.all { it.value }
        if (!allAcked) return
        entry.timer?.cancel()
        entry.timer = null
        pendingEntries.remove(hash)
    }

    /** The packet needs no more resends: its timer stops and it leaves the pending list. */
    fun onDiscard(entry: DataStreamEntry) {
        entry.timer?.cancel()
        entry.timer = null
        // Entries match on equal hash codes alone, not on equals.
        pendingEntries.entries.removeIf { it.value.hashCode() == entry.hashCode() }
    }

    /** Sends the unacknowledged packet again. */
    fun onResend(entry: DataStreamEntry) {
        session.sendStreamMessage(entry.json)
    }

    /**
     * A DEVICE_INFO packet takes its own hashCode as hash, while an ack carries lastHash, the hash
     * it confirms. Other categories yield null and send nothing.
     */
    fun send(category: PacketType, lastHash: Int) {
        val packet: DataStreamPacket? = when (category) {
            PacketType.DEVICE_INFO -> {
                var osVersion = Build.VERSION.RELEASE ?: "0"
                // "13.1" becomes "13" and then 13, and a non-numeric major version becomes 0.
                osVersion = osVersion.split(".").firstOrNull() ?: "0"

                val osVersionInt = osVersion.toIntOrNull() ?: 0
                val payload = DeviceInfo(DeviceDetails(osVersionInt, 1, false))
                DataStreamPacket(0, category.value, session.localUid, payload).also {
                    it.hash = it.hashCode()
                }
            }
            PacketType.DEVICE_INFO_ACK -> {
                val payload = DeviceInfoAck(AckReceipt(true))
                DataStreamPacket(lastHash, category.value, session.localUid, payload)
            }
            else -> {
                null
            }
        }

        val jsonAndHash = if (packet != null) {
            Pair(Gson().toJson(packet), packet.hash)
        } else {
            Pair(null, 0)
        }

        val json = jsonAndHash.first
        val hash = jsonAndHash.second

        if (json != null) {
            // Acks are sent once and never tracked or resent.
            if (category !== PacketType.DEVICE_INFO_ACK) {
                // A nonzero lastHash reuses an existing entry, so sending again restarts its timer
                // rather than adding a second entry.
                val entryKey = if (lastHash == 0) hash else lastHash
                val entry = pendingEntries.getOrPut(entryKey) {
                    // Only runs for a new key, so the uids to wait for are those in viewStates at
                    // first send.
                    val ackMap = session.viewStates.keys
                        .filter { it != session.localUid }
                        .associateWithTo(LinkedHashMap()) { false }
                    DataStreamEntry(ackMap, json)
                }
                // Cancelling first keeps one retry timer per entry.
                entry.timer?.cancel()
                entry.timer = null
                entry.timer = Timer().also {
                    // The task first fires after 5000 ms, then every 5000 ms.
                    it.schedule(
                        RetryTimerTask(entry,
                            ::onDiscard,
                            ::onResend),
                        MESSAGE_RESEND_TIMEOUT,
                        MESSAGE_RESEND_TIMEOUT
                    )
                }
            }
            session.sendStreamMessage(json)
        }
    }

    companion object {
        const val MESSAGE_RESEND_TIMEOUT = 5000L

        // Converts a JSONObject into nested maps and lists
        @JvmStatic
        fun jsonToMap(jsonObject: JSONObject): LinkedHashMap<String, Any> {
            // Nested objects become maps recursively, and arrays become ArrayLists whose object
            // elements are converted. Key order follows keys().
            val map = LinkedHashMap<String, Any>()
            val keys: Iterator<*> = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next() as String
                var value: Any = jsonObject.get(key)
                if (value is JSONObject) {
                    value = jsonToMap(value)
                } else if (value is JSONArray) {
                    val list = ArrayList<Any>()
                    var i = 0
                    val size: Int = value.length()
                    while (i < size) {
                        var arrayValue: Any = value.get(i)
                        if (arrayValue is JSONObject) arrayValue = jsonToMap(arrayValue)
                        list.add(arrayValue)
                        i++
                    }
                    value = list
                }
                map[key] = value
            }
            return map
        }
    }
}
