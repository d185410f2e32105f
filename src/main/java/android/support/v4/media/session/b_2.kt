package android.support.v4.media.session

object b_2 {
    /** True for null or empty text. */
    fun o(text: CharSequence?): Boolean = text.isNullOrEmpty()

    fun q(text: CharSequence?): Boolean = !o(text)
}
