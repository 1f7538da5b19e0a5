/*
 * Returns a Material Dialogs dialog's checkbox prompt, or throws IllegalStateException when no
 * buttons layout is attached.
 */
package unnamed

import android.widget.CheckBox

import androidx.annotation.CheckResult

import com.afollestad.materialdialogs.MaterialDialog

@CheckResult
fun MaterialDialog.getCheckBoxPrompt(): CheckBox {
    return view.buttonsLayout?.checkBoxPrompt ?: throw IllegalStateException("The dialog does not have an attached buttons layout.")
}
