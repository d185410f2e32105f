/*
 * Plain mutable settings for a loading display; each starts off, zero or null.
 */
package loading

class LoadingConfig {
    var enabled = false
    var mode = 0
    var width = 0
    var height = 0
    var duration = 0L
    var autoDismiss = false
    var loadingText: String? = null
    var successText: String? = null
}
