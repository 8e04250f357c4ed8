package app.media2

/** The data part of a call's data-stream packet. */
interface Payload
