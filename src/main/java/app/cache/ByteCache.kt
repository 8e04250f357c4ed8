package app.cache

import app.trim.CacheNode

/**
 * The thumbnail holder's cache of encoded bytes: entries are kept up to [maxCost] in all, each
 * costing what its writer says, and the least recently used go first.
 */
class ByteCache(private val maxCost: Int = (Runtime.getRuntime().maxMemory() / 8).toInt()) {
    private val nodes = LinkedHashMap<String, CacheNode>(16, 0.75f, true)
    private var totalCost = 0

    @Synchronized
    fun get(key: String): Any? = nodes[key]?.value

    @Synchronized
    fun put(cost: Int, key: String, value: ByteArray) {
        nodes.put(key, CacheNode(key, value, cost))?.let { totalCost -= it.cost }
        totalCost += cost
        val oldest = nodes.values.iterator()
        while (totalCost > maxCost && oldest.hasNext()) {
            totalCost -= oldest.next().cost
            oldest.remove()
        }
    }
}
