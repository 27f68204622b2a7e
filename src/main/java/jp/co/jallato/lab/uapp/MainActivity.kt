/*
 * Hosts the app's web front end in a main WebView and connects it to native features. onCreate
 * handles push extras, reads the URLs from resources and registers named JsBridge handlers. It
 * then calls fetchConfig, which fetches the remote config, then the domain whitelist, and only
 * when both succeed does loadSpaPage put the SPA into the main WebView; a failure shows a retry
 * dialog that starts again at fetchConfig. The page calls native code by requesting URLs under
 * baseUrl that carry the action, setting or store prefixes, which shouldInterceptRequest answers
 * with plain-text bodies. Native code answers by evaluating vue.* JavaScript, and links off the
 * whitelist open in an overlay sub WebView.
 */
package jp.co.jallato.lab.uapp

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.github.kittinunf.fuel.httpGet
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import common.BaseActivity
import common.JsBridge
import common.RetryDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import util.ResumeHandler

/**
 * Also acts as the LocationListener for network-provider fixes, passing each fix to the page.
 */
class MainActivity : BaseActivity(), LocationListener {

    // --- フィールド ---

    private var mainWebView: WebView? = null
    /**
     * Overlay container whose visibility shows or hides the sub WebView; subWebView holds the page
     * shown inside it.
     */
    private var subWebViewFrame: View? = null
    private var subWebView: WebView? = null

    /**
     * Path prefixes matched against intercepted request paths under baseUrl; the last path segment
     * after the prefix names the action, the setting or the stored key.
     */
    private val actionPrefix = "/spa_contents/static/app_action/"
    private val settingPrefix = "/spa_contents/static/app_setting/"
    private val storePrefix = "/spa_contents/static/app_store/"
    /**
     * Links starting with this are rewritten onto baseUrl in shouldOverrideUrlLoading, keeping the
     * rest of the path.
     */
    private val localhostUrl = "http://localhost/"

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        runOnUiThread {
            // The per-permission result map is ignored and the status is read again, so the page
            // always receives the current ALLOW, DENY or NOTHING value.
            evaluateScript("javascript:vue.setAppLocationStatus('${locationStatusValue()}')")
            // Starts updates only if the page had already asked for them and the permission is now
            // granted.
            startLocationIfAllowed()
        }
    }

    private lateinit var locationManager: LocationManager
    /**
     * Set only by the page through startUpdateLocation and stopUpdateLocation; together with a
     * granted permission it gates both starting and removing updates.
     */
    private var locationAllowed = false
    /**
     * Null until fetchWhitelist parses a list; each successful parse replaces it with a new list.
     */
    private var domains: MutableList<String>? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * WebView's default user agent; every load and HTTP fetch appends appState.buildUserAgent
     * output to it after a space.
     */
    private var userAgent: String = ""
    val appState = AppState.getInstance()

    /**
     * These four start from bundled string resources and fetchConfig overwrites them; request
     * interception and the whitelist check read whichever values are current.
     */
    private var baseUrl: String = ""
    private var imageUrl: String = ""
    private var paypayUrl: String = ""
    private var whitelistUrl: String = ""

    // --- ライフサイクル ---

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // インテントの取得
        intent?.extras?.let {
            // Keys starting with google or gcm are dropped and only String values are kept, so
            // extras holding only such keys give an empty map and nothing is sent.
            val params = it.keySet().filter { key ->
                !key.startsWith("google") && !key.startsWith("gcm")
            }.mapNotNull { key ->
                it.getString(key)?.let { str -> key to str }
            }.toMap()
            if (params.isNotEmpty()) {
                // Before the first page finish the params are parked in appState, and
                // onPageFinished delivers them.
                if (appState.isPageLoaded()) {
                    JsBridge.call("pushOpen", params)
                } else {
                    appState.setPendingPushParams(params)
                }
            }
        }

        // ロケーション
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // ファイアーベース
        firebaseAnalytics = Firebase.analytics

        // コンフィグの読み込み
        baseUrl = getString(R.string.url_base)
        imageUrl = getString(R.string.image_url)
        paypayUrl = getString(R.string.paypay_payment_page_url)
        whitelistUrl = getString(R.string.whitelist_url)

        setContentView(R.layout.activity_main)

        mainWebView = setupWebView()

        val subWebViewHolder = setupSubWebView()
        subWebViewFrame = subWebViewHolder.first
        subWebView = subWebViewHolder.second

        // JSインターフェイスの登録

        JsBridge.register("reloadPage") {
            // Refetches the SPA, which loads it again when the response arrives, and also reloads
            // the current page at once.
            loadSpaPage()
            runOnUiThread { mainWebView?.reload() }
            "SUCCESS"
        }

        JsBridge.register("share") {
            // Runs on the main dispatcher because handlers can be reached from
            // shouldInterceptRequest, which WebView calls on a background thread.
            GlobalScope.launch(Dispatchers.Main) {
                ShareCompat.IntentBuilder.from(this@MainActivity)
                    .setChooserTitle(R.string.share_chooser_title)
                    .setText(it["text"])
                    .setType("text/plain")
                    .startChooser()
            }
            "SUCCESS"
        }

        JsBridge.register("scheme") {
            runOnUiThread {
                // JSONObject.quote turns the value into a quoted, escaped JS string literal, so
                // quotes in the URL cannot break out of the call.
                evaluateScript("javascript:vue.scheme(" + JSONObject.quote(it["url"].toString()) + ")")
            }
            "SUCCESS"
        }

        JsBridge.register("pushOpen") {
            runOnUiThread {
                Log.d("", JSONObject(it).toString())
                // The map is serialised to JSON text and then quoted again, so vue.pushOpen
                // receives a string, not an object.
                evaluateScript("javascript:vue.pushOpen(" + JSONObject.quote(JSONObject(it).toString()) + ")")
            }
            "SUCCESS"
        }

        JsBridge.register("appResume") {
            runOnUiThread {
                evaluateScript("javascript:vue.appResume()")
            }
            "SUCCESS"
        }

        JsBridge.register("backPress") {
            runOnUiThread {
                evaluateScript("javascript:vue.backPress()")
            }
            "SUCCESS"
        }

        JsBridge.register("getLocationStatus") {
            // The returned status string becomes the body of the page's action request.
            locationStatusValue()
        }

        JsBridge.register("requestLocation") {
            // NOTHING shows the system permission prompt, DENY (a rationale is due) sends the user
            // to app settings, and ALLOW does nothing; the reply is always APP.
            val value = locationStatusValue()
            if (value == "NOTHING") {
                permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            } else if (value == "DENY") {
                openLocationDialog()
            }
            "APP"
        }

        JsBridge.register("startUpdateLocation") {
            // The flag is set first so that the check in startLocationIfAllowed passes.
            locationAllowed = true
            startLocationIfAllowed()
            "SUCCESS"
        }

        JsBridge.register("stopUpdateLocation") {
            // Updates are removed before the flag is cleared, because stopLocationUpdates acts
            // only while locationAllowed is true.
            stopLocationUpdates()
            locationAllowed = false
            "SUCCESS"
        }

        JsBridge.register("openGoogleMapApp") {
            // For example, latitude 35.6, longitude 139.7 and zoom 15 give geo:35.6,139.7?z=15; a
            // missing key appears as the text null.
            val uri = "geo:" + it["latitude"] + "," + it["longitude"] + "?z=" + it["zoom"]
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
                // Limits the intent to the maps app package instead of offering a chooser.
                setPackage("com.google.android.apps.maps")
            }
            startActivity(intent)
            "SUCCESS"
        }

        JsBridge.register("ga4Event") {
            // params must be JSON object text, and its keys become event parameters through
            // toBundle; name is required.
            val params = JSONObject(it["params"])
            val bundle = params.toBundle()
            firebaseAnalytics.logEvent(it["name"]!!, bundle)
            "SUCCESS"
        }

        JsBridge.register("showSubWebView") {
            it["url"]?.let { loadSubWebViewInternal(it) }
            "SUCCESS"
        }

        JsBridge.register("closeSubWebView") {
            hideSubWebViewInternal()
            "SUCCESS"
        }

        // Sent by the sub WebView's onPageFinished; passes the newly loaded URL to the page as a
        // quoted string.
        JsBridge.register("changeSubWebViewUrl") {
            val url = it["url"]
            url?.let {
                Log.d("", url)
                runOnUiThread {
                    evaluateScript("javascript:vue.changeSubWebViewUrl(" + JSONObject.quote(url) + ")")
                }
            }
            "SUCCESS"
        }

        JsBridge.register("cancelSubWebView") {
            runOnUiThread {
                evaluateScript("javascript:vue.cancelSubWebView()")
            }
            "SUCCESS"
        }

        // Starts the config, whitelist and SPA chain; the main WebView shows nothing until that
        // chain succeeds.
        fetchConfig()
    }

    /**
     * The back key is consumed on both down and up, and only the up event notifies the page, so
     * the page decides what back does and the activity is not finished by default.
     */
    override fun dispatchKeyEvent(event: KeyEvent) = when (event.keyCode) {
        KeyEvent.KEYCODE_BACK -> when (event.action) {
            KeyEvent.ACTION_DOWN -> true
            KeyEvent.ACTION_UP -> {
                JsBridge.call("backPress", mutableMapOf<String, String>())
                true
            }
            else -> super.dispatchKeyEvent(event)
        }
        else -> super.dispatchKeyEvent(event)
    }

    /**
     * Handles push extras in the same way as onCreate, for intents that arrive while the activity
     * already exists.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.extras?.let {
            val params = it.keySet().filter { key ->
                !key.startsWith("google") && !key.startsWith("gcm")
            }.mapNotNull { key ->
                it.getString(key)?.let { str -> key to str }
            }.toMap()
            if (params.isNotEmpty()) {
                if (appState.isPageLoaded()) {
                    JsBridge.call("pushOpen", params)
                } else {
                    appState.setPendingPushParams(params)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ResumeHandler.onResume(this)
        JsBridge.call("appResume", mutableMapOf<String, String>())
        // Prompts again on every resume while the page wants updates but the permission is neither
        // granted nor refused with a rationale pending.
        if (locationStatusValue() == "NOTHING" && locationAllowed) {
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        // Subscribes again because onPause removed the listener.
        startLocationIfAllowed()
    }

    override fun onPause() {
        super.onPause()
        // Location updates run only while the activity is in the foreground.
        stopLocationUpdates()
    }

    // --- LocationListener ---

    override fun onLocationChanged(location: Location) {
        // Coordinates are inserted as numeric literals, for example vue.setAppLocation(35.0,
        // 139.0).
        evaluateScript(
            "javascript:vue.setAppLocation(${location.latitude}, ${location.longitude})"
        )
    }

    // --- WebView セットアップ ---

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(): WebView {

        val ua = getString(R.string.user_agent)
        val appUa = appState.buildUserAgent(ua)

        val web = findViewById<WebView>(R.id.web_view)
        web.overScrollMode = View.OVER_SCROLL_NEVER
        web.settings.setSupportZoom(false)

        // The default agent is captured before anything is appended, so each later rebuild appends
        // to the plain base and the string does not keep growing.
        userAgent = web.settings.userAgentString
        web.settings.userAgentString = userAgent + " " + appUa

        web.settings.javaScriptEnabled = true
        try {
            // Clears cached web assets at startup; failures are ignored.
            web.clearCache(true)
        } catch (_: Exception) {
        }
        web.setOnKeyListener(null)

        val isDebug = getString(R.string.is_debug)
        // The resource text must be exactly true; WebView.setWebContentsDebuggingEnabled applies
        // to every WebView in the process.
        if (isDebug == "true") {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // A pending scheme and pending push params are each used once: they are cleared
                // before dispatch, so a later page finish does not replay them.
                if (appState.getPendingScheme() != "") {
                    val scheme = appState.getPendingScheme()
                    appState.setPendingScheme("")
                    JsBridge.call("scheme", mutableMapOf("url" to scheme))
                }
                val params = appState.getPendingPushParams()
                if (params != null) {
                    appState.setPendingPushParams(null)
                    JsBridge.call("pushOpen", params)
                }
                // Set after the pending items are sent; from then on, new push intents go straight
                // to JsBridge.
                appState.setPageLoaded(true)
                super.onPageFinished(view, url)
            }

            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                // This callback runs off the UI thread, so the user agent update is posted to the
                // UI thread and affects only later requests.
                runOnUiThread {
                    web.settings.userAgentString = userAgent + " " + appState.buildUserAgent(ua)
                }

                // アプリの機能はベース URL 上のリクエストにだけ答える
                if (!isUnder(url, baseUrl)) {
                    return super.shouldInterceptRequest(view, url)
                }
                val uri = Uri.parse(url)
                // アプリのアクション呼び出し
                if (uri.path?.startsWith(actionPrefix) == true) {
                    // For example, .../app_action/share?text=a%20b calls share with text set to a
                    // b; pairs without = are skipped, and a repeated key keeps its last value.
                    val functionName = uri.pathSegments.last()
                    val param = uri.encodedQuery?.split("&")?.asSequence()
                        ?.mapNotNull {
                            val i = it.indexOf("=")
                            if (i == -1) {
                                return@mapNotNull null
                            }

                            val k = Uri.decode(it.substring(0, i))
                            val v = Uri.decode(it.substring(i + 1))
                            k to v
                        }
                        ?.toMap() ?: mapOf()

                    // Whatever string the named handler returns is sent back as a UTF-8 plain-text
                    // body.
                    return WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        JsBridge.call(functionName, param).byteInputStream()
                    )
                }

                // 設定値の取得
                if (uri.path?.startsWith(settingPrefix) == true) {
                    val functionName = uri.pathSegments.last()
                    // Three names are answered from the live config fields; any other name is
                    // looked up as a string resource, and an unknown name (identifier 0) gives an
                    // empty body.
                    val res = when (functionName) {
                        "base_url" -> baseUrl
                        "image_url" -> imageUrl
                        "paypay_payment_page_url" -> paypayUrl
                        else -> {
                            val identifier = resources.getIdentifier(
                                functionName,
                                "string",
                                packageName
                            )
                            Log.e("WebView", functionName)
                            if (identifier == 0) "" else getString(identifier)
                        }
                    }

                    return WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        res.byteInputStream()
                    )
                }

                // 端末への保存と取得
                if (uri.path?.startsWith(storePrefix) == true) {
                    // With a query the value is written and then read back, so such a request both
                    // sets and gets; without a query it only gets.
                    val prefs = getSharedPreferences("store", MODE_PRIVATE)
                    val functionName = uri.pathSegments.last()
                    // The whole decoded query is the value, not key=value pairs; for example,
                    // app_store/uid?abc stores abc under uid.
                    val str = uri.query
                    if (str != null) {
                        if (functionName == "push_receive") {
                            // push_receive stores true as 1 and false as 0 and reads as 1 when
                            // never set; other keys read as empty when unset.
                            val v = if (str == "true") {
                                "1"
                            } else if (str == "false") {
                                "0"
                            } else {
                                str
                            }
                            prefs.edit().putString(functionName, v).apply()
                        } else {
                            prefs.edit().putString(functionName, str).apply()
                        }
                        if (functionName == "uid") {
                            // uid is also copied into appState.
                            appState.setUid(str)
                        }
                    }
                    val value = prefs.getString(functionName, if (functionName == "push_receive") "1" else "") ?: ""
                    Log.i("SPSPSP", functionName + ":" + value)
                    return WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        value.byteInputStream()
                    )
                }
                return super.shouldInterceptRequest(view, url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                runOnUiThread {
                    // Refreshes the user agent before each navigation decision, as
                    // shouldInterceptRequest does.
                    web.settings.userAgentString = userAgent + " " + appState.buildUserAgent(ua)
                }
                // localhost 宛ては baseUrl に置き換えて読み込む
                if (url?.startsWith(localhostUrl) == true) {
                    val path = url.substring(localhostUrl.length)
                    view?.loadUrl("$baseUrl/$path")
                    return true
                }
                // ホワイトリスト外の URL はサブ WebView で開く
                if (!isWhitelisted(url.toString())) {
                    loadSubWebViewInternal(url.toString())
                    return true
                }
                // Whitelisted URLs load normally in the main WebView.
                return super.shouldOverrideUrlLoading(view, url)
            }
        }

        return web
    }

    /**
     * サブ WebView のセットアップ。
     * Pair(フレーム, WebView) を返す。
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupSubWebView(): Pair<View, WebView> {
        val frame = findViewById<View>(R.id.frame_layout)
        val subWeb = findViewById<WebView>(R.id.sub_web_view)

        val button = findViewById<Button>(R.id.cancel_button)
        // Cancel hides and blanks the overlay, then tells the page through cancelSubWebView.
        button.setOnClickListener {
            hideSubWebViewInternal()
            JsBridge.call("cancelSubWebView", emptyMap())
        }

        subWeb.overScrollMode = View.OVER_SCROLL_NEVER
        subWeb.settings.setSupportZoom(false)

        userAgent = subWeb.settings.userAgentString

        subWeb.settings.javaScriptEnabled = true
        try {
            subWeb.clearCache(true)
        } catch (_: Exception) {}
        subWeb.setOnKeyListener(null)

        subWeb.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest
            ): Boolean {
                // Every navigation stays inside the sub WebView, with no whitelist check.
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Each finished page reports its URL to the main page, which lets the page follow
                // navigation inside the overlay.
                JsBridge.call(
                    "changeSubWebViewUrl",
                    mapOf("url" to url.toString())
                )
            }
        }

        val isDebug = getString(R.string.is_debug)
        if (isDebug == "true") {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        return Pair(frame, subWeb)
    }

    // --- ヘルパー ---

    private fun isWhitelisted(url: String): Boolean {
        // paypayUrl is checked first, so its pages always go to the sub WebView, even when they
        // also match baseUrl.
        if (url.startsWith(paypayUrl)) {
            return false
        }
        // isUnder also needs the same authority, so a look-alike prefix on another host does not
        // pass.
        if (isUnder(url, baseUrl) || isUnder(url, imageUrl)) {
            return true
        }
        // The host is compared in lowercase; a URL without a host is not whitelisted.
        val host = Uri.parse(url).host?.lowercase() ?: return false
        for (domain in domains!!.toMutableList()) {
            Log.i("", domain)
            if (hostMatchesDomain(host, domain)) {
                return true
            }
        }
        return false
    }

    /** url が prefix で始まり、ホスト(とポート)も prefix と同じ */
    private fun isUnder(url: String, prefix: String): Boolean =
        url.startsWith(prefix) && Uri.parse(url).authority == Uri.parse(prefix).authority

    private fun hostMatchesDomain(host: String, domain: String): Boolean {
        // Matches on label boundaries: example.com or .example.com matches example.com and
        // a.example.com but not badexample.com; blank entries match nothing.
        val d = domain.trim().lowercase().trimStart('.')
        if (d.isEmpty()) {
            return false
        }
        return host == d || host.endsWith(".$d")
    }

    private fun hideSubWebViewInternal() {
        runOnUiThread {
            subWebViewFrame?.visibility = View.GONE
            // Loading empty HTML replaces the previous page, so the overlay starts blank the next
            // time it is shown.
            subWebView?.loadData("", "text/html", "UTF-8")
        }
    }

    private fun loadSubWebViewInternal(url: String) {
        // Loads before showing the frame; both steps run on the UI thread because callers may run
        // off it.
        runOnUiThread {
            subWebView?.loadUrl(url)
            subWebViewFrame?.visibility = View.VISIBLE
        }
    }

    private fun locationStatusValue(): String {
        // Only the coarse permission is checked: granted gives ALLOW, not granted with a rationale
        // due gives DENY, and otherwise NOTHING, which covers never asked and permanently refused.
        val status = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        val shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        return when {
            status == PackageManager.PERMISSION_GRANTED -> "ALLOW"
            shouldRequest -> "DENY"
            else -> "NOTHING"
        }
    }

    private fun openLocationDialog() {
        runOnUiThread {
            AlertDialog.Builder(this)
                .setMessage("設定画面を開いて位置情報の使用を許可してください。")
                .setPositiveButton("設定") { _, _ ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // Opens this package's app details screen, where the user can grant
                        // location by hand.
                        data = Uri.fromParts("package", packageName, null)
                    }
                    startActivity(intent)
                }
                .setNegativeButton("キャンセル") { _, _ -> }
                .show()
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLocationIfAllowed() {
        // Requires both a granted permission and the page's request; either one alone starts
        // nothing.
        if (locationStatusValue() == "ALLOW" && locationAllowed) {
            runOnUiThread {
                requestLocationUpdates()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            // Network provider only, with minimum time and distance of 0. The last known fix is
            // sent at once and a one-shot current fix follows, so the page gets a value before the
            // periodic updates.
            val provider = LocationManager.NETWORK_PROVIDER
            locationManager.requestLocationUpdates(provider, 0L, 0F, this)
            locationManager.getLastKnownLocation(provider)?.let {
                onLocationChanged(it)
            }
            LocationManagerCompat.getCurrentLocation(
                locationManager,
                provider,
                null,
                ContextCompat.getMainExecutor(this)
            ) { location ->
                location?.let { onLocationChanged(it) }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopLocationUpdates() {
        // Uses the same condition as starting, so if the flag is already false no listener is
        // removed.
        if (locationStatusValue() == "ALLOW" && locationAllowed) {
            locationManager.removeUpdates(this)
        }
    }

    private fun evaluateScript(js: String) {
        // Every native-to-page call goes only to the main WebView, and script results are ignored.
        mainWebView?.evaluateJavascript(js) { }
    }

    /**
     * SPA のページを取得して API バージョンを保存し、メイン WebView に読み込む
     */
    private fun loadSpaPage() {
        // The page is first fetched over HTTP only to read the api-version-name header, matched
        // case-insensitively, into store prefs as api_version; the WebView load follows once the
        // response arrives, whatever its status.
        val url = baseUrl + "/spa_contents/#/"

        launch {
            async(Dispatchers.IO) {
                url.httpGet().header(mapOf("User-Agent" to userAgent + " " + appState.buildUserAgent(getString(R.string.user_agent)))).response { _, response, _ ->
                    response.headers.keys.forEach {
                        if (it.lowercase() == "api-version-name") {
                            val apiVersion = response.headers[it]?.first()
                            if (apiVersion != null) {
                                getSharedPreferences("store", MODE_PRIVATE)
                                    .edit()
                                    .putString("api_version", apiVersion)
                                    .apply()
                            }
                        }
                    }
                    runOnUiThread {
                        mainWebView?.settings?.userAgentString = userAgent + " " + appState.buildUserAgent(getString(R.string.user_agent))
                        mainWebView?.loadUrl(url)
                    }
                }
            }.await()
        }
    }

    /**
     * 外部設定 URL を非同期で取得して baseUrl/imageUrl/paypayUrl/whitelistUrl を更新し、ホワイトリストを取得する
     */
    private fun fetchConfig() {
        val configUrl = getString(R.string.config_url)

        launch {
            async(Dispatchers.IO) {
                configUrl.httpGet().header(mapOf("User-Agent" to userAgent + " " + appState.buildUserAgent(getString(R.string.user_agent)))).response { _, res, _ ->
                    baseUrl = getString(R.string.url_base)
                    imageUrl = getString(R.string.image_url)
                    paypayUrl = getString(R.string.paypay_payment_page_url)
                    whitelistUrl = getString(R.string.whitelist_url)

                    if (res.statusCode in 200..299) {
                        try {
                            val json = JSONObject(String(res.data))
                            baseUrl = json.get("base_url") as String
                            imageUrl = json.get("image_url") as String
                            paypayUrl = json.get("paypay_payment_page_url") as String
                            whitelistUrl = json.get("whitelist_url") as String
                        } catch (_: Exception) {
                            baseUrl = getString(R.string.url_base)
                            imageUrl = getString(R.string.image_url)
                            paypayUrl = getString(R.string.paypay_payment_page_url)
                            whitelistUrl = getString(R.string.whitelist_url)
                        }
                    }
                    // The whitelist is fetched whatever the config outcome, using the whitelistUrl
                    // that results.
                    fetchWhitelist()
                }
            }.await()
        }
    }

    /**
     * ホワイトリストを取得する
     */
    private fun fetchWhitelist() {
        val url = whitelistUrl
        launch {
            async(Dispatchers.IO) {
                url.httpGet().header(mapOf("User-Agent" to userAgent + " " + appState.buildUserAgent(getString(R.string.user_agent)))).response { _, res, _ ->
                    val parsed = res.statusCode in 200..299 && try {
                        val json = JSONArray(String(res.data))
                        domains = mutableListOf()
                        for (i in 0 until json.length()) {
                            val dom = json.getJSONObject(i)
                            val domain = dom.getString("domain")
                            domains!!.add(domain)
                        }
                        true
                    } catch (_: Exception) {
                        false
                    }
                    if (parsed) {
                        loadSpaPage()
                    } else {
                        // Retry starts again from fetchConfig, not just from the whitelist.
                        RetryDialogFragment().apply {
                            setOnRetryListener { _, _ -> fetchConfig() }
                            show(supportFragmentManager, "")
                        }
                    }
                }
            }.await()
        }
    }

    // --- 拡張関数 ---

    private fun JSONObject.toBundle(): Bundle = Bundle().apply {
        // Converts each value by its JSON type: nested objects become Bundles, arrays become
        // Bundle arrays, and JSON null becomes a null string. For example, {"n":1,"ok":true} gives
        // putInt n and putBoolean ok; any other type falls back to its string form.
        keys().forEach { key ->
            when {
                isNull(key) -> putString(key, null)
                opt(key) is JSONObject -> putBundle(key, getJSONObject(key).toBundle())
                opt(key) is JSONArray -> putParcelableArray(
                    key,
                    getJSONArray(key).toBundles().toTypedArray()
                )
                opt(key) is Boolean -> putBoolean(key, this@toBundle.getBoolean(key))
                opt(key) is Int -> putInt(key, this@toBundle.getInt(key))
                opt(key) is Long -> putLong(key, this@toBundle.getLong(key))
                opt(key) is Double -> putDouble(key, this@toBundle.getDouble(key))
                opt(key) is String -> putString(key, this@toBundle.getString(key))
                else -> putString(key, this@toBundle.getString(key))
            }
        }
    }

    private fun JSONArray.toBundles(): List<Bundle?> {
        val bundles = mutableListOf<Bundle?>()
        // Every array element must be a JSON object; otherwise getJSONObject throws.
        for (count in 0 until this.length()) {
            val bundle = this.getJSONObject(count).toBundle()
            bundles.add(bundle)
        }
        return bundles
    }
}
