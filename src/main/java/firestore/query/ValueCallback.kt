package firestore.query

/** Takes the one value a task ends with: for a trim, the output path, or null when it failed. */
fun interface ValueCallback {
    fun invoke(value: String?)
}
