package app.ids

/** Labels of the call's video tiles. */
object IdGenerator {
    @JvmStatic
    fun generate(uid: Int, prefix: String): String = prefix + uid
}
