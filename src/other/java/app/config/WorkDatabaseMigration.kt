package app.config

import android.content.Context
import java.io.File

object WorkDatabaseMigration {

    /**
     * Moves the WorkManager database and its extra files from the default database
     * location into the no-backup files directory.
     *
     * @param context Application context
     */
    fun migrateWorkDatabase(context: Context) {
        // An absent source database makes this a no-op, so calls after a successful move do
        // nothing.
        val oldDbFile = context.getDatabasePath("androidx.work.workdb")
        if (!oldDbFile.exists()) {
            // No database to migrate
            return
        }
        
        androidx.work.p_2.a()
        
        val dbName = "androidx.work.workdb"
        // The target keeps the same file name inside the no-backup directory.
        val newDbFile = File(P2.a_2.a.a(context), dbName)
        
        // Extra database files that move along with the database
        val suffixes = P2.l.a
        
        (suffixes.associate { suffix ->
            File(oldDbFile.path + suffix) to File(newDbFile.path + suffix)
        } + (oldDbFile to newDbFile)).forEach { (oldFile, newFile) ->
            if (oldFile.exists()) {
                if (newFile.exists()) {
                    androidx.work.p_2.a()
                    newFile.toString()
                }
                
                // A failed rename leaves the old file in place, and the loop still goes on to the
                // remaining files.
                val moved = oldFile.renameTo(newFile)
                
                if (moved) {
                    oldFile.toString()
                    newFile.toString()
                } else {
                    oldFile.toString()
                    newFile.toString()
                }
                androidx.work.p_2.a()
            }
        }
    }
}
