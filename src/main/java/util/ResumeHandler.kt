/*
 * On resume, sends the URL that opened the activity to the SPA's scheme handler, or parks it in
 * AppState until the page loads.
 */
package util

import android.app.Activity
import common.JsBridge
import jp.co.jallato.lab.uapp.AppState

/**
 * 再開時に、アクティビティを開いた URL (ディープリンク) を一度だけ SPA に渡す
 */
object ResumeHandler {

    fun onResume(activity: Activity) {
        val url = activity.intent?.data?.toString() ?: return
        // Clearing the data makes the next resume return early, so one link goes out once.
        activity.intent.data = null
        val appState = AppState.getInstance()
        if (appState.isPageLoaded()) {
            JsBridge.call("scheme", mapOf("url" to url))
        } else {
            appState.setPendingScheme(url)
        }
    }
}
