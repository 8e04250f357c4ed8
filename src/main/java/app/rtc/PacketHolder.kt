package app.rtc

import app.rtc.view.RtcPlatformView

/** The platform view that currently shows one label's surface, if any. */
class PacketHolder {
    var platformView: RtcPlatformView? = null
}
