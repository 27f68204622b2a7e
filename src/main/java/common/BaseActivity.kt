/*
 * Gives each activity a coroutine scope whose SupervisorJob keeps one failed child from cancelling
 * its siblings; cancelling it first in onDestroy stops launched work before teardown.
 */
package common

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * アクティビティの基底クラス。メインスレッドの CoroutineScope で、onDestroy で取り消す。
 */
open class BaseActivity : AppCompatActivity(), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main) {

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }
}
