/*
 * A progress dialog whose title and cancel callback are set on the fragment before it is shown,
 * plus a helper that closes such a dialog.
 */
package com.pelnenix.bearing.client.eventguide.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A spinning progress dialog in the app's theme; cancelling it (back, or a touch outside) calls
 * onCancelListener.
 */
class ThemedProgressDialogFragment : DialogFragment() {
    /**
     * This is read only when the dialog is built, so it must be set before the dialog is shown.
     */
    var title: String? = null
    /**
     * This runs on cancel only, not when the dialog is dismissed in code.
     */
    var onCancelListener: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setView(ProgressBar(requireContext()))
            .create()

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelListener?.invoke()
    }
}

/**
 * A null fragment does nothing, and dismissing works even after the state has been saved.
 */
fun dismissProgressDialog(fragment: DialogFragment?) {
    fragment?.dismissAllowingStateLoss()
}
