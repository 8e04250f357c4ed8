/*
 * Groups an open PdfRenderer with its file descriptor under one document id.
 */
package pdf

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

class PdfDocumentHandle(
    val documentId: String,
    val renderer: PdfRenderer,
    val fileDescriptor: ParcelFileDescriptor
)
