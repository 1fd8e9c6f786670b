/*
 * Runnable that moves input focus to the given dialog action button when run.
 */
package app.dialog

import com.afollestad.materialdialogs.internal.button.DialogActionButton

internal class FocusButtonRunnable(private val button: DialogActionButton) : Runnable {

    override fun run() {
        button.requestFocus()
    }
}
