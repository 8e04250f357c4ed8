package pdf

data class PageData(
    val width: Int,
    val height: Int,
    val path: String
) {
    // Two entries are equal when they point at the same file.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as PageData
        // Width and height play no part, so renders of one file at any size compare equal.
        return path.contentEquals(other.path)
    }

    // Equal entries share a hash code: the path's.
    override fun hashCode(): Int = path.hashCode()

    override fun toString(): String = "Data(width=$width, height=$height, path=$path)"
}
