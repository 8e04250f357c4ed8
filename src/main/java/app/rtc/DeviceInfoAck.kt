package app.rtc

import app.media2.Payload

/** The DEVICE_INFO_ACK payload: {info: {receive}}. */
class DeviceInfoAck(val info: AckReceipt) : Payload

class AckReceipt(val receive: Boolean)
