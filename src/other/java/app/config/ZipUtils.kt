/*
 * Builds zip archives from folders. zipSubdirectories collects each direct subdirectory of a
 * source folder and hands it to zipFilesInto, which makes one entry per file named folder/file and
 * streams its bytes through writeEntry. createZipTask makes sure the output file exists before
 * wrapping the path and file list in a ZipFlow. None of these functions closes the
 * ZipOutputStream; the caller owns it.
 */
package app.config

import com.blackbox.plog.pLogs.PLog
import com.blackbox.plog.pLogs.impl.PLogImpl
import flows.ZipFlow
import settings.ConfigProvider
import tasks.DelegatingContinuation
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipOutputStream

@Throws(IOException::class)
fun writeEntry(file: File, zos: ZipOutputStream, entry: ZipEntry) {
    // Files are copied through this 2048-byte buffer, so a 5000-byte file takes three writes of
    // 2048, 2048 and 904 bytes.
    val data = ByteArray(2048)
    FileInputStream(file).use { inputStream ->
        BufferedInputStream(inputStream).use { input ->
            try {
                // A ZipException from putNextEntry, such as one for a duplicate entry name, is
                // swallowed, and the file's bytes are still written.
                zos.putNextEntry(entry)
            } catch (e2: ZipException) {
                if (ConfigProvider.getLogsConfig(PLogImpl)?.debugFileOperations!!) {
                    e2.message
                }
            }
            if (ConfigProvider.getLogsConfig(PLogImpl)?.debugFileOperations!!) {
                PLog.DEBUG_TAG
                file.path
            }
            while (true) {
                val count = input.read(data)
                // read returns -1 only at end of stream, so a zero-length file writes no bytes but
                // still gets its entry.
                if (count == -1) break
                try {
                    zos.write(data, 0, count)
                } catch (e2: ZipException) {
                    if (ConfigProvider.getLogsConfig(PLogImpl)?.debugFileOperations!!) {
                        e2.message
                    }
                }
            }
        }
    }
}

fun createZipTask(outputPath: String, filesToSend: List<File>): ZipFlow {
    val file = File(outputPath)
    if (!file.exists()) {
        file.createNewFile()
    }

    return ZipFlow(DelegatingContinuation(10, outputPath, filesToSend), 0)
}

@Throws(IOException::class)
fun zipSubdirectories(zos: ZipOutputStream, sourceFile: File) {
    try {
        var list: MutableList<String?> = ArrayList<String?>()
        // listFiles returns null for a non-directory or on an I/O error. The resulting exception
        // is passed on below as an IOException, so the caller knows the archive is incomplete.
        for (f in sourceFile.listFiles()) {
            // Only direct subdirectories are collected, so plain files at the top level of
            // sourceFile never reach the archive.
            if (!f.isDirectory()) {
                continue
            }
            list.add(f.getPath())
        }

        for (folderName in list) {
            if (ConfigProvider.getLogsConfig(PLogImpl)?.debugFileOperations!!) {
                PLog.DEBUG_TAG
            }
            zipFilesInto(zos, File(folderName), File(folderName).getName())
        }
    } catch (e: Exception) {
        throw IOException("Zipping ${sourceFile.path} failed", e)
    }
}

@Throws(IOException::class)
fun zipFilesInto(zos: ZipOutputStream, sourceFile: File, folderName: String) {
    for (f in sourceFile.listFiles()) {
        // A zip file in the folder is left out; the archive stays open for the files after it.
        if (f.getName().endsWith(".zip", false)) {
            zos.closeEntry()
            continue
        }
        // The entry name joins the folder and file names with the platform separator, so folder a
        // and file b.txt give a/b.txt on Android.
        val filePath = StringBuilder(folderName).append(File.separator).append(f.getName()).toString()

        val zipEntry = ZipEntry(filePath)
        zipEntry.setTime(f.lastModified())
        zipEntry.setSize(f.length())

        writeEntry(f, zos, zipEntry)
    }
}
