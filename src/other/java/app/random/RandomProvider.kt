/*
 * Gives each thread its own Random, created on that thread's first getRandom call.
 */
package app.random

import java.util.Random

class RandomProvider : RandomSource() {
    val randomPool = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override fun getRandom(): Random {
        return randomPool.get()
    }
}
