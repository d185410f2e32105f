/*
 * Sets up the host side for each test class. Before every test it sets the ANDROID_ID and clears
 * the state a new process would start without. It serves pages from local HTTP servers that count
 * their hits, starts X5_Activity and lets background line requests finish before looking at
 * results. After every test it settles pending work and stops the servers.
 */
package prod.apptest.com

import android.os.Looper
import android.provider.Settings
import com.fm.openinstall.OpenInstall
import deviceid.DeviceIdHolder
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prod.apptest.com.activity.X5_Activity
import tasks.TaskExecutors
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor

/** The host's part for every test class: an ANDROID_ID before the app starts, local servers, a settled looper. */
abstract class AppTestSupport {
    /**
     * The server threads write hit counts while test threads read them, hence a concurrent map.
     */
    val hits = ConcurrentHashMap<String, Int>()
    private val servers = mutableListOf<HttpServer>()

    @Before
    fun host() {
        // This must be set before app() first creates the application, which then reads it.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // what a new process starts without
        DeviceIdHolder.uuid = null
        OpenInstall.installData = null
    }

    /** Waits for the line requests still running and hands their answers to the screen. */
    fun settle() {
        // This busy-waits until no thread in the shared pool is active, then idles the main looper
        // so the callbacks those threads posted run. It needs the shared executor to be a
        // ThreadPoolExecutor.
        while ((TaskExecutors.shared as ThreadPoolExecutor).activeCount > 0) Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun stop() {
        // Settling first lets requests still in flight finish before their servers stop.
        settle()
        servers.forEach { it.stop(0) }
    }

    fun app(): AppTestApp = RuntimeEnvironment.getApplication() as AppTestApp

    /** Serves [pages] by path on loopback, with no-store headers, counting hits; gives the base URL. */
    fun serve(pages: Map<String, String>): String {
        // Port 0 lets the system choose a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            hits.merge(path, 1, Int::plus)
            val body = pages[path]?.toByteArray()
            // no-store keeps OkHttp's cache from answering later requests, so each request reaches
            // the server and is counted.
            exchange.responseHeaders.add("Cache-Control", "no-store")
            // Length -1 sends a 404 with no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        servers += server
        return "http://127.0.0.1:${server.address.port}"
    }

    /** A route API at <base>/route whose list holds [lines] and then its own base, whose page answers. */
    fun serveRoute(vararg lines: String): String {
        val pages = ConcurrentHashMap(mapOf("/m/index.html" to "site"))
        val base = serve(pages)
        pages["/route"] = (lines.toList() + base).joinToString(",", "[", "]") { "\"$it\"" }
        AppTestApp.merchantUrl = "$base/route"
        return base
    }

    fun start(): X5_Activity = Robolectric.buildActivity(X5_Activity::class.java).setup().get()

    fun loadedUrl(activity: X5_Activity): String? = shadowOf(activity.webView).lastLoadedUrl

    /** Runs the main looper until [done] holds (bounded). */
    fun idleUntil(done: () -> Boolean) {
        // At most 200 rounds of 25 ms, about 5 seconds; on timeout it returns quietly, and the
        // caller's assertion reports the failure.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
    }
}
