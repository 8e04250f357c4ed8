package app.rtc

import app.media2.Payload

/** The DEVICE_INFO payload: {info: {osVersion, system, isSupportMultipleCameraTask}}. */
class DeviceInfo(val info: DeviceDetails) : Payload

class DeviceDetails(val osVersion: Int, val system: Int, val isSupportMultipleCameraTask: Boolean)
