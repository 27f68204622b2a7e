/*
 * Holds one process-wide instance, from getInstance, of the SPA page's load flag, a push payload
 * and deep link held until it loads, and the uid for the user agent. Each field is volatile so
 * other threads see writes, but no two fields change together.
 */
package jp.co.jallato.lab.uapp

/**
 * プロセス全体で共有するアプリの状態
 */
class AppState private constructor() {

    @Volatile private var pageLoaded = false
    @Volatile private var pendingPushParams: Map<String, String>? = null
    @Volatile private var pendingScheme = ""
    @Volatile private var uid = ""

    fun isPageLoaded() = pageLoaded

    fun setPageLoaded(loaded: Boolean) {
        pageLoaded = loaded
    }

    fun getPendingPushParams() = pendingPushParams

    fun setPendingPushParams(params: Map<String, String>?) {
        pendingPushParams = params
    }

    fun getPendingScheme() = pendingScheme

    fun setPendingScheme(scheme: String) {
        pendingScheme = scheme
    }

    fun setUid(uid: String) {
        this.uid = uid
    }

    /** アプリのユーザーエージェント: base の後に、設定済みなら uid */
    fun buildUserAgent(base: String) = if (uid.isEmpty()) base else "$base $uid"

    companion object {
        private val instance = AppState()

        fun getInstance() = instance
    }
}
