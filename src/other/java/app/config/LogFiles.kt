package app.config

import com.blackbox.plog.pLogs.PLog
import com.blackbox.plog.pLogs.events.EventTypes
import com.blackbox.plog.pLogs.events.LogEvents
import com.blackbox.plog.pLogs.impl.PLogImpl
import com.blackbox.plog.pLogs.structure.DirectoryStructure
import com.blackbox.plog.pLogs.utils.b
import com.blackbox.plog.pLogs.utils.d
import com.blackbox.plog.tests.PLogTestHelper
import com.blackbox.plog.utils.DateControl
import com.blackbox.plog.utils.PLogUtils
import java.io.File
import java.io.FileOutputStream

/**
 * Shared path and file helpers for the log writer; lastEventDirectory is the only state kept
 * between calls.
 */
object LogFiles {
    /**
     * Empty until buildLogFilePath first runs for FOR_EVENT, so the first event after start never
     * triggers a new-directory event.
     */
    var lastEventDirectory: String = ""


    /**
     * Appends content to an existing file; a missing file is only created, without the content
     * @param path path of the file to append content to
     * @param content content to append
     */
    fun appendToFile(path: String, content: String) {
        try {
            val file = File(path)
            // parentFile is null when the path has no directory part; then no directories are
            // created.
            file.parentFile?.let { parentDir ->
                if (!parentDir.exists()) {
                    parentDir.mkdirs()
                }
            }
            if (!file.exists()) {
                if (X3.a_2.b(PLogImpl.Companion)?.debugFileOperations!!) {
                    PLog.DEBUG_TAG
                }
                file.createNewFile()
                b4.f_2.a(
                    LogEvents(
                        EventTypes.NEW_EVENT_LOG_FILE_CREATED,
                        file.name
                    )
                )
                // The content is then written into the new file below.
            }
            
            // Open file in append mode and write content
            FileOutputStream(file, true).use { fos ->
                fos.write(content.toByteArray(Charsets.UTF_8))
            }
        } catch (e: Exception) {
            // Failures are printed and swallowed, so the caller cannot tell whether the content
            // was written.
            e.printStackTrace()
            if (X3.a_2.b(PLogImpl.Companion)?.debugFileOperations!!) {
                PLog.DEBUG_TAG
                e.message
            }
        }

    }

    /**
     * Creates missing parent directories and the file, and returns the File even when creating it
     * failed.
     */
    fun getOrCreateFile(path: String, isMultiSessionFile: Boolean): File {
        /* Creating directory if it is not available */
        val parent = File(path).parentFile
        val directory = File(parent.absolutePath)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        val file = File(path)
        try {
            if (!file.exists()) {
                if (X3.a_2.b(PLogImpl.Companion)?.debugFileOperations!!) {
                    PLog.DEBUG_TAG
                }
                file.createNewFile()
                markFileCreated(file, isMultiSessionFile)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A file that could not be created is not marked created.
            if (X3.a_2.b(PLogImpl.Companion)?.debugFileOperations!!) {
                PLog.DEBUG_TAG
                e.message
            }
        }
        return file
    }

    /**
     * Gets the appropriate log directory based on configuration
     * @param nameForEventDirectory Name of the event directory
     * @param singleFileForDay For the event structure, return only the date directory
     * @return Path to the log directory
     */
    fun getLogDirectory(
        nameForEventDirectory: String,
        singleFileForDay: Boolean
    ): String {
        // With logPath "/data/app/" this gives "/data/app/Logs/" plus the separator.
        val logsDir = "${PLog.logPath}Logs${File.separator}"
        
        // Use a when expression on the DirectoryStructure enum
        return when (X3.a_2.b(PLogImpl.Companion)?.directoryStructure!!) {
            DirectoryStructure.FOR_DATE -> {
                // Date-based directory structure
                "${logsDir}${DateControl.instance.today}${File.separator}"
            }
            DirectoryStructure.FOR_EVENT -> {
                // Event-based directory structure
                val datePath = "${logsDir}${DateControl.instance.today}"
                // In this mode the date directory comes back without a trailing separator, unlike
                // the other branches.
                if (singleFileForDay) {
                    datePath
                } else {
                    "$datePath${File.separator}$nameForEventDirectory${File.separator}"
                }
            }
            // No date subdirectory here; the result is the logs root followed by one more
            // separator.
            DirectoryStructure.SINGLE_FILE_FOR_DAY -> {
                "${logsDir}${File.separator}"
            }
        }
    }

    /**
     * Resets b for multi-session files and d for single-session files, but leaves both unchanged
     * for "_part" files. The creation event is always posted.
     */
    fun markFileCreated(file: File, isMultiSessionFile: Boolean) {

        if (X3.a_2.b(PLogImpl.Companion)?.debugFileOperations!!) {
            PLog.DEBUG_TAG
            file.path
        }
        if (isMultiSessionFile && !file.name.contains("_part")) {
            b = false
        } else if (!isMultiSessionFile && !file.name.contains("_part")) {
            d = false
        }
        b4.f_2.a(
            LogEvents(
                EventTypes.NEW_EVENT_LOG_FILE_CREATED,
                file.name
            )
        )
        if (X3.a_2.a(null)?.debugFileOperations!!) {
            PLog.DEBUG_TAG
            file.path
        }
    }

    /**
     * Builds a log file path based on the configured directory structure.
     *
     * @param fileName Optional file name; when empty the default name is used
     * @param useDate Whether to prefix the file name with the default hourly name
     * @return The full path to the log file
     */
    fun buildLogFilePath(
        fileName: String = "",
        useDate: Boolean = true
    ): String {
        // Create the base logs directory
        val logsDirectory = "${PLog.logPath}Logs${File.separator}"
        // Building a path also creates the logs, date and event directories as a side effect.
        PLogUtils.createDirIfNotExists(logsDirectory)
        val today = DateControl.instance.today

        return when (X3.a_2.b(PLogImpl.Companion)?.directoryStructure!!) {
            // Single file per day structure
            DirectoryStructure.SINGLE_FILE_FOR_DAY -> {
                val todayFileName = DateControl.instance.today
                when {
                    // useDate has no effect here: both non-empty branches build the same path. An
                    // empty name uses today's date as the file name.
                    fileName.isEmpty() -> "${logsDirectory}${File.separator}$todayFileName${X3.a_2.a(null)?.logFileExtension!!}"
                    useDate -> "${logsDirectory}${File.separator}$fileName${X3.a_2.a(null)?.logFileExtension!!}"
                    else -> "${logsDirectory}${File.separator}$fileName${X3.a_2.a(null)?.logFileExtension!!}"
                }
            }
            
            // Log files grouped by event
            DirectoryStructure.FOR_EVENT -> {
                // Create date directory first
                val dateDirectory = "${logsDirectory}${DateControl.instance.today}"
                PLogUtils.createDirIfNotExists(dateDirectory)
                
                // Create event directory inside date directory
                val nameForEventDirectory = X3.a_2.a(null)?.nameForEventDirectory!!
                // nameForEventDirectory is read from the current configuration on every call, so a
                // config change moves later files to a new directory.
                val eventDirectory = "${dateDirectory}${File.separator}$nameForEventDirectory"
                
                // If this is a new event, notify listeners
                if (PLogUtils.createDirIfNotExists(eventDirectory) && 
                    nameForEventDirectory.isNotEmpty() && 
                    lastEventDirectory.isNotEmpty() && 
                    nameForEventDirectory != lastEventDirectory
                ) {
                    // Only a switch from a known, non-empty previous event to a different one is
                    // announced.
                    b4.f_2.a(
                        LogEvents(
                            EventTypes.NEW_EVENT_DIRECTORY_CREATED,
                            nameForEventDirectory
                        )
                    )
                }
                // Must follow the check above, which compares against the previous value, and
                // hourFormatted below reads the updated value.
                lastEventDirectory = nameForEventDirectory
                
                // Build final file path with hour integration
                val hourFormatted = "${lastEventDirectory}_${DateControl.instance.hour}"
                // Example: if the event is "Login", the hour is "14", the file name is "err" and
                // the extension is ".txt", the name is "Login_14err.txt".
                when {
                    fileName.isEmpty() -> "$eventDirectory${File.separator}$hourFormatted${X3.a_2.a(null)?.logFileExtension!!}"
                    useDate -> "$eventDirectory${File.separator}$hourFormatted$fileName${X3.a_2.a(null)?.logFileExtension!!}"
                    else -> "$eventDirectory${File.separator}$fileName${X3.a_2.a(null)?.logFileExtension!!}"
                }
            }
            
            // Log files grouped by date
            DirectoryStructure.FOR_DATE -> {
                // Create date directory
                val dateDirectory = "${logsDirectory}$today"
                PLogUtils.createDirIfNotExists(dateDirectory)
                
                // Use the test helper's file name when testing hourly logs
                val hourFormatted = if (PLogTestHelper.isTestingHourlyLogs) {
                    // Test hook that replaces the date-and-hour name so tests can choose the
                    // hourly file.
                    PLogTestHelper.hourlyLogFileName
                } else {
                    "$today${DateControl.instance.hour}"
                }
                
                // Build final file path
                when {
                    // The default name is today's date followed directly by the hour, with nothing
                    // between them.
                    fileName.isEmpty() -> "$dateDirectory${File.separator}$hourFormatted${X3.a_2.a(null)?.logFileExtension!!}"
                    useDate -> "$dateDirectory${File.separator}$hourFormatted$fileName${X3.a_2.a(null)?.logFileExtension!!}"
                    else -> "$dateDirectory${File.separator}$fileName${X3.a_2.a(null)?.logFileExtension!!}"
                }
            }
        }
    }
}
