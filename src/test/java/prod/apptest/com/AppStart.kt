/*
 * Starts the app's launcher activity under Robolectric as a device would. It then drives the main
 * looper until a web page loads or a dialog shows, and prints the title, the loaded URL, the
 * latest toast and any dialog that is still showing.
 */
package prod.apptest.com

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import web.BaseWebActivity

/** The start: runs the app under Robolectric as a device would and prints its screen. mvn -q test -Dtest=AppStart */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppStart {
    @Test
    fun start() {
        // Log output goes to the console so the app's own logging is visible.
        ShadowLog.stream = System.out
        // A fixed ANDROID_ID makes the derived device id the same on every run.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5a1e0c7d2b9f4e36")
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get() as BaseWebActivity
        var url: String? = null
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            url = shadowOf(activity.webView).lastLoadedUrl
            if (url?.startsWith("http") == true || ShadowDialog.getLatestDialog()?.isShowing == true) break
            Thread.sleep(50)
        }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
        println("title: ${activity.title}")
        println("loaded URL: $url")
        println("last toast: ${(ShadowToast.getLatestToast()?.view as TextView?)?.text}")
        // A dialog that was dismissed prints as none.
        println("dialog: ${dialog?.takeIf { it.isShowing }?.let { "${shadowOf(it).title} / ${shadowOf(it).message}" } ?: "none"}")
    }
}
