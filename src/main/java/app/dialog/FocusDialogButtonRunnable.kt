/*
 * Requests focus on the wrapped dialog action button each time this Runnable runs.
 */
package app.dialog

import com.afollestad.materialdialogs.internal.button.DialogActionButton

internal class FocusDialogButtonRunnable(private val button: DialogActionButton) : Runnable {

    override fun run() {
        button.requestFocus()
    }
}
