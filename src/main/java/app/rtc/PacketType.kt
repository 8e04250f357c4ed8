package app.rtc

/** The categories of the call's data-stream packets; value is the packet's "category". */
enum class PacketType(val value: Int) {
    DEVICE_INFO(1),
    DEVICE_INFO_ACK(2)
}
