/*
 * Shows the failed-connection dialog, whose positive button runs whatever listener was set before
 * onCreateDialog read the field; setting it afterwards reaches no button.
 */
package common

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * 通信失敗時の再試行ダイアログ。再試行ボタンでリスナーを呼ぶ。
 */
class RetryDialogFragment : DialogFragment() {

    /**
     * Kept in memory only, so a fragment rebuilt by the system starts with null here, and a null
     * listener leaves the button only dismissing the dialog.
     */
    private var onRetryListener: DialogInterface.OnClickListener? = null

    fun setOnRetryListener(listener: DialogInterface.OnClickListener) {
        onRetryListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage("通信に失敗しました。")
            .setPositiveButton("再試行", onRetryListener)
            .create()
}
