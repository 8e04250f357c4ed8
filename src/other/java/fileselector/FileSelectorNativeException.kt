/*
 * Holds a file selector error code and message, with equality and hashing built field by field
 * through PigeonUtils, as in FileResponse.
 */
package fileselector

import common.PigeonUtils

/**
 * 原生异常.
 *
 * @property fileSelectorExceptionCode 异常码
 * @property message 异常消息
 */
data class FileSelectorNativeException(
    val fileSelectorExceptionCode: FileSelectorExceptionCode,
    val message: String,
) {
    override fun equals(other: Any?): Boolean {
        // The exact class is checked first, so null and other types are never equal to this one.
        if (other == null || other.javaClass != FileSelectorNativeException::class.java) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as FileSelectorNativeException
        return PigeonUtils.deepEquals(fileSelectorExceptionCode, that.fileSelectorExceptionCode) &&
            PigeonUtils.deepEquals(message, that.message)
    }

    override fun hashCode(): Int {
        // The class hash is combined with both fields using the 31 multiplier, covering the same
        // fields that equals checks.
        var result = FileSelectorNativeException::class.java.hashCode()
        result = 31 * result + PigeonUtils.deepHash(fileSelectorExceptionCode)
        result = 31 * result + PigeonUtils.deepHash(message)
        return result
    }
}
