/*
 * Dispatches line requests by id as a Callable and, as an OpenInstall listener, takes the
 * affiliate code from install data.
 */
package web

import com.fm.openinstall.OpenInstall
import prod.apptest.com.AppTestApp
import request.MultiLineRequest
import request.SingleLineRequest
import java.util.concurrent.Callable

/** Ids 4 and 3 run the single and multi-line request; id 1 takes the install data. */
class DispatchAction(val target: Any, val id: Int) : Callable<String?>, OpenInstall.InstallListener {
    /**
     * target must be of the type its id expects, or the cast throws; any other id yields null.
     */
    override fun call(): String? = when (id) {
        4 -> (target as SingleLineRequest).request()
        3 -> (target as MultiLineRequest).request()
        else -> null
    }

    override fun onInstall(data: Map<String, String>?) {
        val code = data?.get("affiliateCode")
        // Install data only fills an empty affiliate code. Example: with "ab1_2" already set, an
        // install code of "x9" is ignored.
        if (AppTestApp.affiliateCode.isNullOrEmpty() && !code.isNullOrEmpty()) {
            AppTestApp.affiliateCode = code
        }
    }
}
