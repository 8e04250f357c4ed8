/*
 * True only when the text is non-null and has characters.
 */
package app.text

object StringExtensions {
    @JvmStatic
    fun isNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()
}
