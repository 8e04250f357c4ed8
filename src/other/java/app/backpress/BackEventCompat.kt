package app.backpress

import android.os.Build
import android.window.BackEvent
import navigation.BackNavigationEvent

/**
 * State of a back gesture, built from a platform [BackEvent] or from a [BackNavigationEvent].
 */
public class BackEventCompat {
    /**
     * How far along the back gesture is.
     */
    public val progress: Float

    /**
     * X location of the touch point of this event.
     */
    public val touchX: Float

    /**
     * Y location of the touch point of this event.
     */
    public val touchY: Float

    /**
     * Indicates which edge the swipe is starting from.
     */
    public val swipeEdge: Int

    /**
     * Returns the frame time in milliseconds of the touch event, or 0 where it is not available.
     */
    public val frameTimeMillisLong: Long

    /**
     * Constructs a new back event compat instance.
     *
     * @param touchX    X location of the touch point of this event.
     * @param touchY    Y location of the touch point of this event.
     * @param progress     How far along the back gesture is.
     * @param swipeEdge    Indicates which edge the swipe starts from.
     * @param frameTimeMillis    Indicates the event time in milliseconds.
     */
    public constructor(
        touchX: Float,
        touchY: Float,
        progress: Float,
        swipeEdge: Int,
        frameTimeMillis: Long,
    ) {
        // Values are stored unchanged. Progress is not clamped and nothing is range-checked.
        this.touchX = touchX
        this.touchY = touchY
        this.progress = progress
        this.swipeEdge = swipeEdge
        this.frameTimeMillisLong = frameTimeMillis
    }

    /**
     * BackEvent.frameTimeMillis exists only from API 36, so older platforms report 0.
     */
    public constructor(backEvent: BackEvent) : this(
        backEvent.touchX,
        backEvent.touchY,
        backEvent.progress,
        backEvent.swipeEdge,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) backEvent.frameTimeMillis else 0L,
    )

    public constructor(navigationEvent: BackNavigationEvent) : this(
        navigationEvent.touchX,
        navigationEvent.touchY,
        navigationEvent.progress,
        navigationEvent.swipeEdge,
        navigationEvent.frameTimeMillis,
    )

    /**
     * Example output: BackEventCompat(touchX=1.0, touchY=2.0, progress=0.5, swipeEdge=0,
     * frameTimeMillis=0).
     */
    override fun toString(): String =
        ("BackEventCompat(touchX=" +
            touchX +
            ", touchY=" +
            touchY +
            ", progress=" +
            progress +
            ", swipeEdge=" +
            swipeEdge +
            ", frameTimeMillis=" +
            frameTimeMillisLong +
            ")")
}
