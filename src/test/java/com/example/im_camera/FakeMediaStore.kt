/*
 * Keeps inserted entries in a list where the position plus one is the row id. The URI returned by
 * insert therefore leads back to the same file in openFile and query.
 */
package com.example.im_camera

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * MediaStore for the tests: each insert is a file in the cache folder, its path in the _data column.
 */
class FakeMediaStore : ContentProvider() {
    private val files = mutableListOf<File>()

    /**
     * Only a numeric last segment is looked up, and any other segment gives null. An id of 0 or
     * one past the list size throws.
     */
    private fun file(uri: Uri) = uri.lastPathSegment?.toIntOrNull()?.let { files[it - 1] }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The file is only named here, not created. Opening it in a mode that creates, such as w,
        // makes it.
        files += File(context!!.cacheDir, values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + ".jpg")
        return ContentUris.withAppendedId(uri, files.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri)!!, ParcelFileDescriptor.parseMode(mode))

    /**
     * Returns a one-row cursor with the path in the DATA column, or null when the URI has no file.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        file(uri)?.let { MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(it.path)) } }

    override fun getType(uri: Uri) = "image/jpeg"
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
