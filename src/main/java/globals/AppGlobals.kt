/*
 * Holds one process-wide, mutable loading configuration that stays null until something sets it.
 */
package globals

import loading.LoadingConfig

object AppGlobals {
    var loadingConfig: LoadingConfig? = null
}
