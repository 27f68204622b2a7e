/*
 * Drives MainActivity under Robolectric against BackendStub on loopback port 8089, checking what
 * the SPA in the main WebView receives: pages loaded, JavaScript evaluated, and answers on the
 * app_action, app_setting and app_store paths. Each test resets the shared AppState first and
 * stops the server after. start brings up server and activity, then waitUntil pumps the main
 * looper until the page URL appears. request and navigate call the main WebView's client directly,
 * the way WebView would, and results are read from the shadow WebView's last loaded URL and last
 * evaluated JavaScript.
 */
package jp.co.jallato.lab.uapp

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import backend.BackendStub
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Gives a test its own copy of the backend files to alter, deleted afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()
    private var server: HttpServer? = null
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Port 8089 must match BackendStub.PORT.
     */
    private val spaUrl = "http://127.0.0.1:8089/spa_contents/#/"

    @Before
    fun resetAppState() {
        // AppState outlives each activity; without this reset a loaded flag or held link from an
        // earlier test would change what this one sees.
        AppState.getInstance().apply { setPageLoaded(false); setPendingPushParams(null); setPendingScheme(""); setUid("") }
    }

    @After
    fun stopBackend() {
        // stop(0) waits for no open exchange, freeing port 8089 for the next test's server.
        server?.stop(0)
    }

    /** Starts the backend stand-in on [root] and MainActivity as Android does; waits for the SPA page when [load]. */
    private fun start(root: File = File("stubs/backend/www"), intent: Intent? = null, load: Boolean = true) {
        // Normalized because BackendStub checks each normalized file path with startsWith(root); a
        // root holding . or .. parts would match no file.
        server = BackendStub.start(root.toPath().toAbsolutePath().normalize())
        // setup runs create, start, postCreate, resume and visible, as a real launch does.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        // The page URL may be set only after later looper turns. Tests that expect no page pass
        // load = false.
        if (load) waitUntil { main.lastLoadedUrl != null }
    }

    private fun waitUntil(done: () -> Boolean) {
        // After 10 seconds check throws IllegalStateException, so a page that never loads fails
        // the test instead of hanging it.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Sleeping lets other threads progress; idling then runs what they posted to the main
            // looper.
            Thread.sleep(10)
            idle()
        }
    }

    /**
     * Getters rather than fields, so each use looks up the view in the activity set by the latest
     * start.
     */
    private val web get() = activity.findViewById<WebView>(R.id.web_view)
    private val main get() = shadowOf(web)
    private val sub get() = shadowOf(activity.findViewById<WebView>(R.id.sub_web_view))
    private val frame get() = activity.findViewById<View>(R.id.frame_layout)

    /** A request of /spa_contents/static/[path] on [host], as the main WebView hands it to its client; null when not answered. */
    @Suppress("DEPRECATION")
    private fun request(path: String, host: String = "http://127.0.0.1:8089"): String? {
        // Calls the client's String-URL overload, so the activity decides the answer without a
        // WebView network stack.
        val res = main.webViewClient.shouldInterceptRequest(web, "$host/spa_contents/static/$path")
        // Runs what the handler posted to the main thread, such as JavaScript for the SPA or view
        // changes, before the test checks.
        idle()
        // A null response yields null, while an answered empty body yields "". Tests use this to
        // tell an unknown handler from an unanswered host.
        return res?.data?.reader()?.readText()
    }

    @Suppress("DEPRECATION")
    private fun navigate(url: String) = main.webViewClient.shouldOverrideUrlLoading(web, url)

    /**
     * Runs the tasks now due on the main looper, which the test thread otherwise leaves waiting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The WebView reports its page finished to its client, as a real one does. */
    private fun finishPage(view: WebView) = shadowOf(view).webViewClient.onPageFinished(view, shadowOf(view).lastLoadedUrl)

    /**
     * Takes the newest dialog shown anywhere, so it must follow right after the dialog the test
     * means.
     */
    private fun clickPositive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun startLoadsTheSpaPageThatTheConfigNames() {
        start()
        assertEquals(spaUrl, main.lastLoadedUrl)
        // BackendStub sends API_VERSION as the api-version-name header with the SPA page, and the
        // activity is expected to keep it under api_version.
        val prefs = activity.getSharedPreferences("store", Context.MODE_PRIVATE)
        assertEquals(BackendStub.API_VERSION, prefs.getString("api_version", null))
        // Only the app's own part ends the agent, since resetAppState left the uid empty.
        assertTrue(web.settings.userAgentString.endsWith(" uapp-android"))
    }

    @Test
    fun failedConfigFallsBackToResourcesAndFailedWhitelistOffersRetry() {
        val root = tmp.newFolder()
        File("stubs/backend/www").copyRecursively(root)
        // Without config.json and whitelist.json the config falls back to resources, but the
        // whitelist failure brings up the retry dialog and no page loads.
        File(root, "config.json").delete()
        File(root, "whitelist.json").renameTo(File(root, "hidden.json"))
        start(root, load = false)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(null, main.lastLoadedUrl)

        // the config now lacks keys: all four come from the string resources
        File(root, "config.json").writeText("""{"base_url": "http://127.0.0.1:8089"}""")
        // Restoring the whitelist before the click lets the retry succeed.
        File(root, "hidden.json").renameTo(File(root, "whitelist.json"))
        clickPositive()
        waitUntil { main.lastLoadedUrl != null }
        assertEquals("http://localhost:8089/spa_contents/#/", main.lastLoadedUrl)
    }

    @Test
    fun pushExtrasReachTheSpaOnceThePageIsLoaded() {
        // Only id is expected to reach pushOpen; google.sent_time and gcm.n are left out, as the
        // JSON below shows.
        val extras = Intent().putExtra("id", "7").putExtra("google.sent_time", "1").putExtra("gcm.n", "x")
        start(intent = extras)
        // Before the page finishes, only the resume call has reached the SPA and the push is held
        // back.
        assertEquals("javascript:vue.appResume()", main.lastEvaluatedJavascript)
        finishPage(web)
        // pushOpen gets the params as a JSON string quoted again, hence the escaped inner quotes.
        assertEquals("""javascript:vue.pushOpen("{\"id\":\"7\"}")""", main.lastEvaluatedJavascript)

        // Once the page is loaded, a new intent's push goes out at once with no finishPage.
        controller.newIntent(Intent().putExtra("id", "8"))
        assertEquals("""javascript:vue.pushOpen("{\"id\":\"8\"}")""", main.lastEvaluatedJavascript)
    }

    @Test
    fun deepLinkIsHeldUntilThePageLoads() {
        start(intent = Intent(Intent.ACTION_VIEW, Uri.parse("uapp://open/item?id=3")))
        assertEquals("javascript:vue.appResume()", main.lastEvaluatedJavascript)
        finishPage(web)
        // The URL goes out escaped, with each / written as \/.
        assertEquals("""javascript:vue.scheme("uapp:\/\/open\/item?id=3")""", main.lastEvaluatedJavascript)
    }

    @Test
    fun backKeyReachesTheSpa() {
        start()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // Key down alone sends nothing new; backPress goes out on key up.
        assertEquals("javascript:vue.appResume()", main.lastEvaluatedJavascript)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals("javascript:vue.backPress()", main.lastEvaluatedJavascript)
    }

    @Test
    fun resumeReachesTheSpa() {
        start()
        request("app_action/scheme?url=x")
        controller.pause().resume()
        assertEquals("javascript:vue.appResume()", main.lastEvaluatedJavascript)
    }

    @Test
    fun actionsAnswerTheirHandlersText() {
        start()
        assertEquals("NOTHING", request("app_action/getLocationStatus"))
        // An unknown handler answers "", the same empty string JsBridge.call gives for a name with
        // no handler.
        assertEquals("", request("app_action/noSuchHandler?a=1"))
    }

    @Test
    fun settingsAnswerTheConfigOrAStringResource() {
        start()
        // base_url comes from BackendStub's config.json, user_agent from a string resource, and an
        // unknown name answers an empty body.
        assertEquals("http://127.0.0.1:8089", request("app_setting/base_url"))
        assertEquals("uapp-android", request("app_setting/user_agent"))
        assertEquals("", request("app_setting/no_such_setting"))
    }

    @Test
    fun storeKeepsValuesAndTheUidReachesTheUserAgent() {
        start()
        // push_receive starts as "1". A ?false or ?true query stores 0 or 1 and answers the new
        // value, and no query only reads it.
        assertEquals("1", request("app_store/push_receive"))
        assertEquals("0", request("app_store/push_receive?false"))
        assertEquals("0", request("app_store/push_receive"))
        assertEquals("1", request("app_store/push_receive?true"))
        assertEquals("", request("app_store/uid"))
        assertEquals("u42", request("app_store/uid?u42"))
        // On a host other than the backend nothing answers, and u43 is never stored, as the next
        // read shows.
        assertEquals(null, request("app_store/uid?u43", "http://other.test"))
        assertEquals("u42", request("app_store/uid"))
        // The stored uid follows the app's part in the "base uid" form that
        // AppState.buildUserAgent builds.
        assertTrue(web.settings.userAgentString.endsWith(" uapp-android u42"))
    }

    @Test
    fun navigationKeepsWhitelistedUrlsAndOpensOthersInTheSubWebView() {
        val root = tmp.newFolder()
        File("stubs/backend/www").copyRecursively(root)
        File(root, "config.json").apply { writeText(readText().replace("http://127.0.0.1:8089/images", "http://127.0.0.1")) }
        start(root)
        assertTrue(navigate("http://localhost/news/1"))
        assertEquals("http://127.0.0.1:8089/news/1", main.lastLoadedUrl)
        // false lets the main WebView load the URL itself, and the sub WebView frame stays hidden.
        assertFalse(navigate("http://127.0.0.1/a.png"))
        assertFalse(navigate("https://shop.example.com/a"))
        assertEquals(View.GONE, frame.visibility)
        assertTrue(navigate("http://127.0.0.10/a"))
        assertTrue(navigate("https://other.test/a"))
        assertEquals("https://other.test/a", sub.lastLoadedUrl)
        // A paypay path on the backend's own host still opens in the sub WebView.
        assertTrue(navigate("http://127.0.0.1:8089/paypay/checkout"))
        assertEquals("http://127.0.0.1:8089/paypay/checkout", sub.lastLoadedUrl)
        assertEquals(View.VISIBLE, frame.visibility)
    }

    @Test
    fun subWebViewShowsClosesAndReportsItsPages() {
        start()
        request("app_action/showSubWebView?url=https://other.test/a")
        assertEquals(View.VISIBLE, frame.visibility)
        assertEquals("https://other.test/a", sub.lastLoadedUrl)
        finishPage(activity.findViewById(R.id.sub_web_view))
        // The sub WebView's finished page is reported to the SPA with its escaped URL.
        assertEquals("""javascript:vue.changeSubWebViewUrl("https:\/\/other.test\/a")""", main.lastEvaluatedJavascript)
        request("app_action/closeSubWebView")
        assertEquals(View.GONE, frame.visibility)

        request("app_action/showSubWebView?url=https://other.test/b")
        // The cancel button hides the frame and also tells the SPA through cancelSubWebView.
        activity.findViewById<Button>(R.id.cancel_button).performClick()
        assertEquals(View.GONE, frame.visibility)
        assertEquals("javascript:vue.cancelSubWebView()", main.lastEvaluatedJavascript)
    }

    @Test
    fun shareOpensTheChooserWithTheText() {
        start()
        // The text arrives percent-encoded: fish%20%26%20chips decodes to "fish & chips", and %26
        // keeps the & from splitting the query.
        request("app_action/share?text=fish%20%26%20chips")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent in EXTRA_INTENT, whose EXTRA_TEXT carries the text.
        @Suppress("DEPRECATION")
        assertEquals("fish & chips", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun locationIsAskedForThenReported() {
        start()
        // The action answers "APP" and asks for fine and coarse location together.
        assertEquals("APP", request("app_action/requestLocation"))
        val asked = shadowOf(activity).lastRequestedPermission
        val both = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(both.toList(), asked.requestedPermissions.toList())
        // Robolectric answers no permission dialog, so the test grants both and delivers the
        // result itself with the activity's request code.
        shadowOf(activity.application).grantPermissions(*both)
        activity.onRequestPermissionsResult(asked.requestCode, both, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        assertEquals("javascript:vue.setAppLocationStatus('ALLOW')", main.lastEvaluatedJavascript)

        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        // Each move feeds a network-provider fix with longitude 139.5 through the shadow
        // LocationManager.
        fun move(lat: Double) = locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = lat; longitude = 139.5 })
        request("app_action/startUpdateLocation")
        move(35.5)
        idle()
        assertEquals("javascript:vue.setAppLocation(35.5, 139.5)", main.lastEvaluatedJavascript)
        request("app_action/stopUpdateLocation")
        // After stopUpdateLocation the fix at 36.5 goes unreported, so the last JavaScript still
        // holds 35.5.
        move(36.5)
        idle()
        assertEquals("javascript:vue.setAppLocation(35.5, 139.5)", main.lastEvaluatedJavascript)
    }

    @Test
    fun deniedLocationOffersTheSettings() {
        start()
        // With a rationale due for coarse location the status reads DENY, and the dialog's
        // positive button then opens this app's settings page.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true)
        assertEquals("DENY", request("app_action/getLocationStatus"))
        request("app_action/requestLocation")
        clickPositive()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:jp.co.jallato.lab.uapp", settings.dataString)
    }

    @Test
    fun mapsOpenAtTheGivenPlace() {
        start()
        request("app_action/openGoogleMapApp?latitude=35.6&longitude=139.7&zoom=15")
        val maps = shadowOf(activity).nextStartedActivity
        // Latitude 35.6, longitude 139.7 and zoom 15 become geo:35.6,139.7?z=15, sent to the
        // com.google.android.apps.maps package.
        assertEquals("geo:35.6,139.7?z=15", maps.dataString)
        assertEquals("com.google.android.apps.maps", maps.`package`)
    }

    @Test
    fun ga4EventLogsTheParamsAsBundles() {
        start()
        // Nested objects are expected as Bundles and arrays as arrays of Bundles, which the
        // FirebaseAnalytics here logs as lists. b stays boolean, i an integer and d a double.
        request("app_action/ga4Event?name=view&params={\"o\":{\"k\":\"v\"},\"a\":[{\"n\":1}],\"b\":true,\"i\":2,\"d\":1.5}")
        // single() fails unless exactly one event was logged.
        val logged = ShadowLog.getLogsForTag("FirebaseAnalytics").single().msg
        assertEquals("view {a=[Bundle[{n=1}]], b=true, d=1.5, i=2, o=Bundle[{k=v}]}", logged)
    }

    @Test
    fun reloadPageFetchesThePageAgain() {
        start()
        // Moves the main WebView off the SPA page, so reaching spaUrl again proves the reload.
        web.loadUrl("about:blank")
        assertEquals("SUCCESS", request("app_action/reloadPage"))
        assertEquals(1, main.reloadInvocations)
        waitUntil { main.lastLoadedUrl == spaUrl }
    }
}
