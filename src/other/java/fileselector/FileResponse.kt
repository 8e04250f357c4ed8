/*
 * Carries one natively picked file, with its bytes or an exception, and gives it field-based
 * equality. equals and hashCode both pass each of the same six fields to PigeonUtils, in the same
 * order.
 */
package fileselector

import common.PigeonUtils

/**
 * 原生选择的文件.
 *
 * @property path 文件路径
 * @property mimeType mime类型
 * @property name 文件名
 * @property size 文件大小
 * @property bytes 文件字节
 * @property fileSelectorNativeException 异常
 */
data class FileResponse(
    val path: String,
    val mimeType: String?,
    val name: String?,
    val size: Long,
    val bytes: ByteArray?,
    val fileSelectorNativeException: FileSelectorNativeException?
) {
    // 按内容比较各字段（包括字节数组）
    override fun equals(other: Any?): Boolean {
        // The exact class check rejects null and every other type before the identity shortcut is
        // tried.
        if (other == null || other.javaClass != FileResponse::class.java) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as FileResponse
        return PigeonUtils.deepEquals(path, that.path) &&
            PigeonUtils.deepEquals(mimeType, that.mimeType) &&
            PigeonUtils.deepEquals(name, that.name) &&
            PigeonUtils.deepEquals(size, that.size) &&
            PigeonUtils.deepEquals(bytes, that.bytes) &&
            PigeonUtils.deepEquals(fileSelectorNativeException, that.fileSelectorNativeException)
    }

    override fun hashCode(): Int {
        // The hash is seeded with the class hash, then each field that equals compares is folded
        // in with the usual 31 multiplier.
        var result = FileResponse::class.java.hashCode()
        result = 31 * result + PigeonUtils.deepHash(path)
        result = 31 * result + PigeonUtils.deepHash(mimeType)
        result = 31 * result + PigeonUtils.deepHash(name)
        result = 31 * result + PigeonUtils.deepHash(size)
        result = 31 * result + PigeonUtils.deepHash(bytes)
        result = 31 * result + PigeonUtils.deepHash(fileSelectorNativeException)
        return result
    }
}
