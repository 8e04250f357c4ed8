package app.rtc

import app.media2.Payload

/** The DEVICE_INFO_ACK payload: {info: {receive}}. */
class DeviceInfoAck(val info: DeviceInfoAck2) : Payload

class DeviceInfoAck2(val receive: Boolean)
