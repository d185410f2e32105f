/*
 * Checks text for emptiness in a way that tolerates null, so null and "" both count as empty.
 */
package text

object TextChecks {
    /** True for null or empty text. */
    fun isEmpty(text: CharSequence?): Boolean = text.isNullOrEmpty()

    fun isNotEmpty(text: CharSequence?): Boolean = !isEmpty(text)
}
