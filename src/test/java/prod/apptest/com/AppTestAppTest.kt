/*
 * Checks the application's start-up against the test manifest: settings and key names, the user
 * agent, a stable stored device id, resets of saved routes on a new version, tracker registration,
 * URL deduplication and repair of the WebView lock. restartWith changes one meta-data value and
 * runs onCreate again on the same application.
 */
package prod.apptest.com

import android.app.Application
import android.content.Context
import android.os.Build
import android.provider.Settings
import deviceid.DeviceIdHolder
import network.UrlCleaner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import tracking.LifecycleCallbacks
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppTestAppTest : AppTestSupport() {
    /** Starts the app again with one meta-data value changed. */
    private fun restartWith(key: String, value: String) {
        val app = app()
        // Editing the package manager's stored info lets onCreate read the new value as if the
        // manifest said it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString(key, value)
        app.onCreate()
    }

    @Test
    fun readsSettingsAndBuildsKeysAndUserAgent() {
        // The first app() call creates the application, because the test class loads it lazily.
        app()
        assertEquals("ab1_2", AppTestApp.affiliateCode)
        assertEquals("http://127.0.0.1:8090/route", AppTestApp.merchantUrl)
        assertEquals(false, AppTestApp.singleLine)
        assertEquals("cache_apptest_domainRoute", AppTestApp.cacheRouteKey)
        assertEquals("access_apptest_lastUrl", AppTestApp.accessLastUrlKey)
        val suffix = "/${Build.BRAND} AppShellVer:1.0.0 UUID/${DeviceIdHolder.uuid}"
        // The user agent must end with the brand, the shell version and the device UUID, and must
        // not carry the WebView "; wv" marker.
        assertTrue(UrlCleaner.userAgent, UrlCleaner.userAgent!!.endsWith(suffix) && !UrlCleaner.userAgent!!.contains("; wv"))
        restartWith("affiliateCode", "0")
        // An affiliate code of "0" in the manifest becomes an empty code.
        assertEquals("", AppTestApp.affiliateCode)
    }

    @Test
    fun deviceIdIsStableAcrossStartsAndStored() {
        val app = app()
        // The expected id is the name-based UUID of the ANDROID_ID bytes that AppTestSupport.host
        // set before start.
        val id = UUID.nameUUIDFromBytes("0123456789abcdef".toByteArray())
        assertEquals(id, DeviceIdHolder.uuid)
        assertEquals(id.toString(), app.getSharedPreferences("device_stats.xml", Context.MODE_PRIVATE).getString("device_id", null))
        DeviceIdHolder.uuid = null
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "fedcba9876543210")
        app.onCreate()
        // Even after the in-memory id is cleared and ANDROID_ID is changed, a restart still yields
        // the first id, so the stored value wins over a new derivation.
        assertEquals(id, DeviceIdHolder.uuid)
    }

    @Test
    fun newVersionClearsSavedRoutesAndSavesStoreJsonAndTimes() {
        val app = app()
        val prefs = app.prefs!!
        app.saveList(listOf("http://a", "http://b"))
        assertEquals("[\"http://a\",\"http://b\"]", prefs.getString(AppTestApp.cacheRouteKey, null))
        // Saving the list also stamps the route access time, and the check allows a minute of
        // slack.
        assertTrue(System.currentTimeMillis() - prefs.getLong(AppTestApp.accessRouteKey, 0) < 60_000)
        app.saveLastUrl("http://a", true)
        assertTrue(System.currentTimeMillis() - prefs.getLong(AppTestApp.accessLastUrlKey, 0) < 60_000)
        // A restart on the same version keeps the last URL.
        app.onCreate()
        assertEquals("http://a", prefs.getString(AppTestApp.cacheLastUrlKey, null))
        restartWith("version", "1.0.1")
        // A different version resets the saved routes to "[]", the last URL to "" and its access
        // time to -1.
        assertEquals("[]", prefs.getString(AppTestApp.cacheRouteKey, null))
        assertEquals("", prefs.getString(AppTestApp.cacheLastUrlKey, null))
        assertEquals(-1L, prefs.getLong(AppTestApp.accessLastUrlKey, 0))
    }

    @Test
    fun startsTrackersOnlyForKeysOtherThanZero() {
        // Robolectric runs on the JVM, so the application's private callback list can be read by
        // reflection to count LifecycleCallbacks instances.
        val field = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks").apply { isAccessible = true }
        val adjustCallbacks = { (field[app()] as List<*>).count { it is LifecycleCallbacks } }
        assertEquals(0, adjustCallbacks())
        restartWith("ADJUST_APP_TOKEN", "abcdefghijkl")
        // Only a token other than the manifest's zero registers the Adjust callbacks.
        assertEquals(1, adjustCallbacks())
    }

    @Test
    fun addCleanUrlKeepsOneEntryPerCleanedUrl() {
        // cleanUrls is shared static state, so it is cleared first.
        AppTestApp.cleanUrls.clear()
        AppTestApp.addCleanUrl("http://a/b?x=1#top")
        AppTestApp.addCleanUrl("http://a/b#end")
        AppTestApp.addCleanUrl("http://a/c")
        assertEquals(setOf("http://a/b", "http://a/c"), AppTestApp.cleanUrls)
    }

    @Test
    fun repairsAWebViewLockThatIsHeld() {
        val app = app()
        val lockFile = File(app.dataDir, "app_webview/webview_data.lock")
        lockFile.parentFile!!.mkdirs()
        lockFile.writeText("held")
        // The lock is held by this process while the check runs, and the check must leave the file
        // in place but empty.
        RandomAccessFile(lockFile, "rw").use { holder ->
            holder.channel.lock()
            app.checkWebViewLock(app, "")
        }
        assertTrue(lockFile.exists())
        assertEquals(0L, lockFile.length())
    }
}
