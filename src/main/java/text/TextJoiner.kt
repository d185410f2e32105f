/*
 * Joins up to three strings and treats null as empty, so join(null, "b") gives "b".
 */
package text

/** The strings one after another. */
object TextJoiner {
    fun join(a: String?, b: String?): String = a.orEmpty() + b.orEmpty()

    fun joinThree(a: String?, b: String?, c: String?): String = join(join(a, b), c)

    fun concat(a: String?, b: String?): String = join(a, b)
}
