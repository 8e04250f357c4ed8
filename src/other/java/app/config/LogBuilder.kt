/*
 * Builds log entries as strings for the PLog library. formatLog picks an entry type from the log
 * level and fills it with context blocks gathered by the helper methods, and each helper reads
 * AppSettings.settings at call time. Info and warning entries carry the message, class and
 * function. Error and severe entries also carry the collected stack frames and an error message.
 * The entry object is passed to PLogImpl.gson.g, and the toString() of that result is returned.
 */
package app.config

import app.logging.AppSettings
import app.logging.entry.ErrorLogEntry
import app.logging.entry.InfoLogEntry
import app.logging.entry.WarningLogEntry
import app.logging.model.AppInfo
import app.logging.model.DeviceDetails
import app.logging.model.DeviceState
import app.logging.model.ErrorSource
import app.logging.model.LocationInfo
import app.logging.model.UserInfo
import com.blackbox.plog.pLogs.impl.PLogImpl
import com.blackbox.plog.pLogs.models.LogData
import com.blackbox.plog.pLogs.models.LogLevel

object LogBuilder {
    fun getSettingsJson(): String = PLogImpl.gson.g(AppSettings.settings.customSettings).toString()
    fun getAppInfo(): AppInfo {
        val settings = AppSettings.settings
        return AppInfo(
            appName = settings.appName,
            appVersion = settings.appVersion,
            appBuild = settings.appBuild,
            appPackage = settings.appPackage,
            appInstaller = settings.appInstaller,
            appInstallTime = settings.appInstallTime
        )
    }

    /**
     * Returns an empty string for any level other than info, warning, error or severe. For the
     * handled levels, logText, className and functionName must be non-null, or the !! assertions
     * throw.
     */
    fun formatLog(data: LogData, exception: Exception?, throwable: Throwable?): String {
        return when (data.logType) {
            LogLevel.INFO.level -> {
                PLogImpl.gson.g(
                    InfoLogEntry(
                        settings = getSettingsJson(),
                        out = data.logText!!,
                        className = data.className!!,
                        functionName = data.functionName!!,
                        location = getLocationJson(),
                        userInfo = getUserInfo(),
                        deviceState = DeviceState(AppSettings.settings.batteryLevel, AppSettings.settings.ramUsage, AppSettings.settings.storageUsage),
                        deviceDetails = getDeviceInfo(),
                        appInfo = getAppInfo()
                    )
                ).toString()
            }
            LogLevel.WARNING.level -> {
                PLogImpl.gson.g(
                    WarningLogEntry(
                        settings = getSettingsJson(),
                        out = data.logText!!,
                        className = data.className!!,
                        functionName = data.functionName!!,
                        location = getLocationJson(),
                        userInfo = getUserInfo(),
                        deviceState = DeviceState(AppSettings.settings.batteryLevel, AppSettings.settings.ramUsage, AppSettings.settings.storageUsage),
                        deviceDetails = getDeviceInfo(),
                        appInfo = getAppInfo()
                    )
                ).toString()
            }
            LogLevel.ERROR.level, LogLevel.SEVERE.level -> {
                // Frames from exception are added before frames from throwable. For example, an
                // exception with 3 frames and a throwable with 2 frames give a 5-item errorStack.
                val errorList = ArrayList<String>()
                var message = ""

                exception?.let {
                    it.stackTrace.forEach { stack -> errorList.add(stack.toString()) }
                    // The message keeps its previous value when this one is null. Since throwable
                    // is checked second, a non-null throwable message wins. For example, exception
                    // "a" with throwable null gives "a", and when both messages are present the
                    // throwable's is kept.
                    message = it.message ?: message
                }

                throwable?.let {
                    it.stackTrace.forEach { stack -> errorList.add(stack.toString()) }
                    message = it.message ?: message
                }

                PLogImpl.gson.g(
                    ErrorLogEntry(
                        settings = getSettingsJson(),
                        out = data.logText!!,
                        methodName = data.functionName!!,
                        errorSource = ErrorSource(data.className!!, data.functionName!!),
                        errorMessage = message,
                        errorStack = errorList,
                        location = getLocationJson(),
                        userInfo = getUserInfo(),
                        deviceState = DeviceState(AppSettings.settings.batteryLevel, AppSettings.settings.ramUsage, AppSettings.settings.storageUsage),
                        deviceDetails = getDeviceInfo(),
                        appInfo = getAppInfo()
                    )
                ).toString()
            }

            else -> ""
        }
    }

    /**
     * Builds the location text by string interpolation, longitude first. A longitude of 12.5 and a
     * latitude of 48.1 give { "lon": 12.5, "lat": 48.1 }.
     */
    fun getLocationJson(): LocationInfo {
        val settings = AppSettings.settings
        return LocationInfo(
            location = "{ \"lon\": ${settings.longitude}, \"lat\": ${settings.latitude} }"
        )
    }

    /**
     * Copies the current user fields one to one. It is rebuilt for every entry, so a change to
     * AppSettings.settings appears in the next log.
     */
    fun getUserInfo(): UserInfo {
        val settings = AppSettings.settings
        return UserInfo(
            userId = settings.userId,
            username = settings.username,
            email = settings.email,
            fullName = settings.fullName,
            address = settings.address,
            avatarUrl = settings.avatarUrl,
            createdAt = settings.createdAt
        )
    }

    /**
     * Copies device fields from the current settings for each entry.
     */
    fun getDeviceInfo(): DeviceDetails {
        val settings = AppSettings.settings
        return DeviceDetails(
            deviceModel = settings.deviceModel,
            deviceName = settings.deviceManufacturer,
            osVersion = settings.osVersion,
            deviceBrand = settings.deviceBrand,
            deviceManufacturer = settings.deviceManufacturer
        )
    }
}
