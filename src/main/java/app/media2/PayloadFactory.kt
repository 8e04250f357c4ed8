package app.media2

import app.rtc.DeviceInfo
import app.rtc.DeviceDetails
import app.rtc.DeviceInfoAck
import app.rtc.AckReceipt
import app.rtc.EmptyPayload
import app.rtc.PacketType

/** Builds a received packet's payload from its "info" object, by the packet's category. */
object PayloadFactory {
    @JvmStatic
    fun create(category: Int, info: Map<String, Any>): Payload = when (category) {
        PacketType.DEVICE_INFO.value -> DeviceInfo(
            DeviceDetails(info["osVersion"] as Int, info["system"] as Int, info["isSupportMultipleCameraTask"] as Boolean)
        )
        PacketType.DEVICE_INFO_ACK.value -> DeviceInfoAck(AckReceipt(info["receive"] as Boolean))
        else -> EmptyPayload
    }
}
