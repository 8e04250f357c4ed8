/*
 * Wraps an activity's result code and optional Intent as a Parcelable.
 */
package app.activityresult

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.media.i_2

class ActivityResult(val resultCode: Int, val data: Intent?) : Parcelable {

    /**
     * Known codes print by name, any other code as its number.
     */
    override fun toString(): String = "ActivityResult{" +
            "resultCode=" + when (resultCode) {
        RESULT_OK -> "RESULT_OK"
        RESULT_CANCELED -> "RESULT_CANCELED"
        else -> "$resultCode"
    } + ", " +
            "data=$data" + '}'

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resultCode)
        // A 0/1 flag precedes the Intent so a reader knows whether one follows; a null Intent
        // writes only the flag.
        dest.writeInt(if (data == null) 0 else 1)
        data?.writeToParcel(dest, flags)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR = i_2(25) as Parcelable.Creator<ActivityResult>
    }
}
