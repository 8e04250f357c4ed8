package app.trim

/**
 * Links run both ways; cost is carried alongside each entry.
 */
data class CacheNode(
    val key: Any?,
    var value: Any?,
    var cost: Int = 0,
    var prev: CacheNode? = null,
    var next: CacheNode? = null
) {
    override fun toString(): String =
        "Node(key=$key, value=$value, cost=$cost, prev=$prev, next=$next)"
}
