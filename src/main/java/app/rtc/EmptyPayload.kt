package app.rtc

import app.media2.Payload

/** The payload of a packet category this side does not know. */
object EmptyPayload : Payload
