package jp.co.jallato.lab.uapp

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import backend.BackendStub
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val www = File("stubs/backend/www")
    private var server: HttpServer? = null
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun resetAppState() {
        AppState.getInstance().apply { setPageLoaded(false); setPendingPushParams(null); setPendingScheme(""); setUid("") }
    }

    @After
    fun stopBackend() {
        server?.stop(0)
    }

    private fun start(root: File = www, intent: Intent? = null): MainActivity {
        server = BackendStub.start(root.toPath().toAbsolutePath().normalize())
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return controller.get()
    }

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun MainActivity.main() = shadowOf(findViewById<WebView>(R.id.web_view))

    @Test
    fun startLoadsTheSpaPageThatTheConfigNames() {
        val activity = start()
        waitUntil { activity.main().lastLoadedUrl != null }
        assertEquals("http://127.0.0.1:8089/spa_contents/#/", activity.main().lastLoadedUrl)
        val prefs = activity.getSharedPreferences("store", Context.MODE_PRIVATE)
        assertEquals(BackendStub.API_VERSION, prefs.getString("api_version", null))
    }
}
