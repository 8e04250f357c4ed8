/*
 * Pairs an open output stream with the URI it writes to.
 */
package output

import android.net.Uri
import media2.MediaOutputBase
import java.io.OutputStream

data class OutputStreamMediaOutput(
    val outputStream: OutputStream,
    val uri: Uri
) : MediaOutputBase(), MediaOutput
