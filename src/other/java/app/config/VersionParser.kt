/*
 * Parses a version string shaped as major.minor.patch with an optional hyphen prerelease into a
 * G2.j_2, or returns null for null, blank or non-matching input.
 */
package app.config

import java.util.regex.Pattern

object VersionParser {
    fun parseVersion(versionStr: String?): G2.j_2? {
        if (versionStr.isNullOrBlank()) return null
        
        // Use raw string with triple quotes to avoid escaping
        val pattern = """(\d+)(?:\.(\d+))(?:\.(\d+))(?:-(.+))?"""
        val matcher = Pattern.compile(pattern).matcher(versionStr)
        
        // matches() needs the whole string to fit, so "1.2.3-beta" yields 1, 2, 3, "beta", "1.2.3"
        // gets an empty prerelease, and "1.2" gives null.
        return if (matcher.matches()) {
            val major = matcher.group(1)?.toInt() ?: return null
            val minor = matcher.group(2)?.toInt() ?: return null
            val patch = matcher.group(3)?.toInt() ?: return null
            val prerelease = if (matcher.group(4) != null) matcher.group(4) ?: "" else ""
            
            G2.j_2(major, minor, patch, prerelease)
        } else {
            null
        }
    }
}
