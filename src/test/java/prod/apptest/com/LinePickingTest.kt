/*
 * Robolectric tests of how the app chooses the URL its web view loads: from a route list whose
 * first line is down, from merchantUrl in single-line mode, from a last URL saved under a day ago,
 * or not at all when the route API and the backup both fail. Each test calls app() first, then
 * sets static AppTestApp settings and starts the activity with start(). idleUntil waits for the
 * asynchronous choice to finish. What the choice leaves in the app's prefs is checked, as is the
 * affiliate code that install data can supply.
 */
package prod.apptest.com

import com.fm.openinstall.OpenInstall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class LinePickingTest : AppTestSupport() {
    /**
     * Port 1 on the loopback address stands for a line that cannot be reached, so any request to
     * it fails.
     */
    private val dead = "http://127.0.0.1:1"

    @Test
    fun multiLinePicksTheFirstLiveLineAndKeepsListAndLastUrl() {
        app()
        // The served route list puts the dead line ahead of the live one, as the cached list below
        // shows, so the first line must fail before the second is chosen.
        val base = serveRoute(dead)
        val activity = start()
        idleUntil { loadedUrl(activity) != null }
        // The chosen line gets /m/index.html and the affiliate code appended; ab1_2 is the code
        // here whenever install data gives none.
        assertEquals("$base/m/index.html?affiliateCode=ab1_2", loadedUrl(activity))
        val prefs = app().prefs!!
        // The whole list is kept in order as a JSON array, dead line included, while the last URL
        // keeps only the bare base.
        assertEquals("[\"$dead\",\"$base\"]", prefs.getString(AppTestApp.cacheRouteKey, null))
        assertEquals(base, prefs.getString(AppTestApp.cacheLastUrlKey, null))
    }

    @Test
    fun singleLineLoadsMerchantUrlAsItIs() {
        app()
        val base = serve(mapOf("/site" to "site"))
        AppTestApp.singleLine = true
        AppTestApp.merchantUrl = "$base/site"
        val activity = start()
        idleUntil { loadedUrl(activity)!!.startsWith("http") }
        // In single-line mode merchantUrl is loaded as given, with only the affiliate code added
        // and no /m/index.html.
        assertEquals("$base/site?affiliateCode=ab1_2", loadedUrl(activity))
    }

    @Test
    fun routeApiDownGivesTheRetryDialog() {
        app()
        // The route API and the backup both point at the dead port, so every source of lines
        // fails.
        AppTestApp.merchantUrl = "$dead/route"
        AppTestApp.backupDomain = "$dead/backup"
        val activity = start()
        idleUntil { activity.dialogShown }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(null, loadedUrl(activity))
    }

    @Test
    fun lastUrlUsedUnderADayAgoLoadsAtOnce() {
        // The saved URL is the dead line, and loadedUrl is read straight after start() with no
        // idling, so the URL must come from storage without any reachability check.
        app().saveLastUrl(dead, true)
        AppTestApp.merchantUrl = null
        assertEquals("$dead/m/index.html?affiliateCode=ab1_2", loadedUrl(start()))
        AppTestApp.singleLine = true
        // The same saved URL in single-line mode gets only the affiliate code, with no page path.
        assertEquals("$dead?affiliateCode=ab1_2", loadedUrl(start()))
    }

    @Test
    fun installDataAffiliateCodeReachesTheLoadedUrl() {
        app()
        // With no affiliate code set and an install key given, the code can only come from the
        // install data, here inv9.
        AppTestApp.affiliateCode = null
        AppTestApp.openInstallKey = "key"
        OpenInstall.installData = mapOf("affiliateCode" to "inv9")
        val base = serveRoute()
        val activity = start()
        idleUntil { loadedUrl(activity) != null }
        assertEquals("$base/m/index.html?affiliateCode=inv9", loadedUrl(activity))
    }
}
