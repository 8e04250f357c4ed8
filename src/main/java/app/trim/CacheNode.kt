package app.trim

/**
 * Links run both ways; cost is carried alongside each entry. The links are left out of toString,
 * equals and hashCode, which would otherwise follow them back and forth without end.
 */
data class CacheNode(
    val key: Any?,
    var value: Any?,
    var cost: Int = 0,
    var prev: CacheNode? = null,
    var next: CacheNode? = null
) {
    override fun toString(): String =
        "Node(key=$key, value=$value, cost=$cost)"

    override fun equals(other: Any?): Boolean =
        other is CacheNode && key == other.key && value == other.value && cost == other.cost

    override fun hashCode(): Int = (key.hashCode() * 31 + value.hashCode()) * 31 + cost
}
