/*
 * Turns a select argument into a Selectable, checking types in order so that an object that is
 * already a Selectable is returned as is.
 */
package app.config

import androidx.camera.camera2.internal.O_2
import com.google.firebase.firestore.u_2
import firestore.query.DocumentIdSelectable
import firestore.query.FieldPathFactory
import firestore.query.Selectable

internal fun toSelectable(o: Any): Selectable {
    var selectable: Selectable
    if (o is Selectable) {
        selectable = o
    } else if (o is String) {
        selectable = FieldPathFactory.field(o)
    } else if (o is u_2) {
        selectable = DocumentIdSelectable(o.internalPath)
    } else {
        // Any other type is rejected with IllegalArgumentException and is not converted.
        throw IllegalArgumentException(O_2.i(o, "Unknown Selectable type: "))
    }
    return selectable
}
