package text

/**
 * Stateless; each function depends only on its arguments.
 */
object TextHelper {
    /** The analytics detail for [field]: the prefix followed by the text. */
    fun combine(prefix: String, text: String, field: String): String = prefix + text
}
