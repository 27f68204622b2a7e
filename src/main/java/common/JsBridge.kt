/*
 * Routes calls from the SPA to handlers kept by name in a concurrent map, so registering and
 * calling may happen on different threads.
 */
package common

import java.util.concurrent.ConcurrentHashMap

/**
 * SPA とアプリの橋渡し。名前ごとのハンドラを保持して呼び出す。
 */
object JsBridge {

    private val handlers = ConcurrentHashMap<String, (Map<String, String>) -> String>()

    fun register(name: String, handler: (Map<String, String>) -> String) {
        // Registering a name again replaces its earlier handler.
        handlers[name] = handler
    }

    /** 登録されたハンドラの結果。ハンドラがなければ空文字 */
    fun call(name: String, params: Map<String, String>): String = handlers[name]?.invoke(params) ?: ""
}
