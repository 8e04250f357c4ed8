package app.menu

import com.example.im_camera.camera.activities.CameraActivity
import media.SoundPlayer

class TaggedHolder {

    // Selects which role this instance plays and how payload is interpreted.
    @JvmField
    var tag: Int = 0

    /**
     * Its type depends on the constructor and tag. Every method casts it unchecked, so calling a
     * method meant for another role throws ClassCastException.
     */
    @JvmField
    var payload: Any? = null

    constructor(activity: CameraActivity) {
        tag = 10
        payload = SoundPlayer(activity)
    }
}
