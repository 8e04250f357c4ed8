package app.rtc

import app.media2.Payload

/** A data-stream packet as it goes out in JSON: {hash, version, from, category, data}. */
class DataStreamPacket(var hash: Int, val category: Int, val from: Int, val data: Payload) {
    val version = 1
}
