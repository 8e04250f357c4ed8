package app.rtc

import java.util.TimerTask

/** Each tick: a packet that every peer has acknowledged is discarded, any other is sent again. */
class RetryTimerTask(
    val entry: DataStreamEntry,
    val onDiscard: (DataStreamEntry) -> Unit,
    val onResend: (DataStreamEntry) -> Unit
) : TimerTask() {
    override fun run() {
        if (entry.ackMap.all { it.value }) onDiscard(entry) else onResend(entry)
    }
}
