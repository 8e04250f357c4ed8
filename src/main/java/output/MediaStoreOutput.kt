/*
 * Names a MediaStore destination by its content URI and the column values to write there.
 */
package output

import android.content.ContentValues
import android.net.Uri
import media2.MediaOutputBase

data class MediaStoreOutput(
    val contentUri: Uri,
    val contentValues: ContentValues
) : MediaOutputBase(), MediaOutput {

    /**
     * equals is still generated from both properties, and this hash agrees with it by multiplying
     * the values hash by 31 and adding the URI hash.
     */
    override fun hashCode(): Int {
        return contentValues.hashCode() * 31 + contentUri.hashCode()
    }

    override fun toString(): String {
        return "MediaStoreOutput(contentValues=$contentValues, contentUri=$contentUri)"
    }
}
