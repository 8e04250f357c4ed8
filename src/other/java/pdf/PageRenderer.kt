/*
 * Renders one PDF page into a newly allocated ARGB bitmap, optionally cuts out a sub-rectangle,
 * saves the result through BitmapSaver, and returns the saved width, height and absolute path as
 * PageData.
 */
package pdf

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import app.config.BitmapSaver
import java.io.File
import java.io.IOException

class PageRenderer(
    val id: String,
    documentId: String,
    val page: PdfRenderer.Page
) {
    @Throws(IOException::class)
    fun renderToFile(
        outputFile: File,
        width: Int,
        height: Int,
        backgroundColor: Int,
        format: Int,
        crop: Boolean,
        cropX: Int,
        cropY: Int,
        cropWidth: Int,
        cropHeight: Int,
        quality: Int,
        printing: Boolean
    ): PageData {
        val fullBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The background color is painted first, so areas the page leaves unpainted show this
        // color rather than transparency.
        fullBitmap.eraseColor(backgroundColor)

        val renderMode =
            if (printing) PdfRenderer.Page.RENDER_MODE_FOR_PRINT else PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
        page.render(fullBitmap, null, null, renderMode)

        val finalBitmap: Bitmap
        val finalWidth: Int
        val finalHeight: Int

        // The crop is applied only when it is enabled and its size differs from the full size; for
        // example, a width of 800 and a height of 600 with an 800 by 600 crop keeps the full
        // bitmap.
        if (crop && (cropWidth != width || cropHeight != height)) {
            finalBitmap = Bitmap.createBitmap(fullBitmap, cropX, cropY, cropWidth, cropHeight)
            finalWidth = cropWidth
            finalHeight = cropHeight
        } else {
            finalBitmap = fullBitmap
            finalWidth = width
            finalHeight = height
        }

        BitmapSaver.save(finalBitmap, outputFile, format, quality)
        return PageData(
            width = finalWidth,
            height = finalHeight,
            path = outputFile.absolutePath
        )
    }
}
