package app.rtc

import app.media2.Payload

/** The DEVICE_INFO payload: {info: {osVersion, system, isSupportMultipleCameraTask}}. */
class DeviceInfo(val info: DeviceInfo2) : Payload

class DeviceInfo2(val osVersion: Int, val system: Int, val isSupportMultipleCameraTask: Boolean)
