// Stand-in for Google's Firebase Analytics, an analytics service that is not rebuilt here:
// logEvent writes the event's name and params to the log, nothing more.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log
import com.google.firebase.Firebase

/**
 * Built without a Context here, whereas the real SDK hands out its instance through
 * getInstance(context).
 */
class FirebaseAnalytics {

    fun logEvent(name: String, params: Bundle?) {
        @Suppress("DEPRECATION")
        val values = params?.keySet()?.associateWith { params.get(it).let { v -> if (v is Array<*>) v.toList() else v } }
        Log.i("FirebaseAnalytics", "$name $values")
    }
}

private val instance = FirebaseAnalytics()

val Firebase.analytics: FirebaseAnalytics
    get() = instance
