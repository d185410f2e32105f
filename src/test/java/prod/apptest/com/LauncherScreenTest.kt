/*
 * Drives X5_Activity under Robolectric against local servers. Covers the single retry dialog when
 * there is no network, full screen following orientation, the loading indicator and toast on each
 * open, and back going through the WebView history.
 */
package prod.apptest.com

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import prod.apptest.com.activity.X5_Activity

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class LauncherScreenTest : AppTestSupport() {
    @Test
    fun noNetworkShowsOneRetryDialogWhoseButtonLoadsTheSite() {
        val connectivity = app().getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetworkInfo
        // With no active network, the activity sees no connection when it starts.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Port 1 on loopback refuses connections, and there is no backup, so no line can be found.
        AppTestApp.merchantUrl = "http://127.0.0.1:1/route"
        AppTestApp.backupDomain = null
        val activity = start()
        settle()
        // Exactly one retry dialog is shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(null, loadedUrl(activity))
        val base = serveRoute()
        // The route server is started and the network restored before the click, so the retry can
        // succeed.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { loadedUrl(activity) != null }
        // The loaded URL is the only line (the server's own base) plus /m/index.html and the
        // affiliate code from the test manifest.
        assertEquals("$base/m/index.html?affiliateCode=ab1_2", loadedUrl(activity))
    }

    @Test
    fun landscapeSetsFullScreenAndPortraitClearsIt() {
        // With no merchant URL, the screen opens without a working line.
        AppTestApp.merchantUrl = null
        val controller = Robolectric.buildActivity(X5_Activity::class.java).setup()
        // The lambda reads the window flags at each call, so each assertion sees the state after
        // its change.
        val fullScreen = { controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0 }
        val config = Configuration(controller.get().resources.configuration)
        controller.configurationChange(config.apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertTrue(fullScreen())
        controller.configurationChange(Configuration(config).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertFalse(fullScreen())
    }

    @Test
    fun loadingShowsTheIndicatorMessageAndTheRunningToastEachTimeTheScreenOpens() {
        AppTestApp.merchantUrl = null
        // Two rounds check that the indicator, its message and the toast appear each time the
        // screen opens.
        for (i in 1..2) {
            val controller = Robolectric.buildActivity(X5_Activity::class.java).setup()
            val activity = controller.get()
            val message = activity.loadingIndicator.messageView
            assertEquals(View.VISIBLE, message.visibility)
            assertEquals("加载中...", message.text.toString())
            assertEquals(View.VISIBLE, activity.loadingIndicator.progressView.visibility)
            assertEquals(activity.getString(R.string.runing), (ShadowToast.getLatestToast().view as TextView).text.toString())
            // Full teardown before the next round, so the second screen starts fresh.
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun backGoesBackInTheWebViewHistory() {
        AppTestApp.merchantUrl = null
        val activity = start()
        shadowOf(activity.webView).pushEntryToHistory("http://127.0.0.1:1/a")
        // Two history entries make canGoBack true.
        shadowOf(activity.webView).pushEntryToHistory("http://127.0.0.1:1/b")
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        // Back must go back once in the WebView and not finish the screen.
        assertFalse(activity.isFinishing)
    }
}
