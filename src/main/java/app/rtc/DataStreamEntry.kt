package app.rtc

import java.util.Timer

/** A sent packet awaiting acknowledgement: who has acked it (uid to acked), its JSON, its resend timer. */
class DataStreamEntry(val ackMap: LinkedHashMap<Int, Boolean>, val json: String) {
    var timer: Timer? = null
}
