package xyz.bralenix.animetv.view

import android.app.Activity
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import unnamed.BillingManager
import xyz.kicu.animevsub.R

/**
 * Asks to restore the VIP packs that the store account owns, then tells whether one was restored.
 */
fun showRestoreDialog(activity: Activity) {
    val dialog = MaterialDialog(activity)
    dialog.title(R.string.restore)
    dialog.message(R.string.restore_message)
    dialog.positiveButton(R.string.restore) {
        BillingManager.create(activity).restore { restored ->
            activity.runOnUiThread {
                Toast.makeText(activity, if (restored) R.string.restore_done else R.string.restore_nothing,
                        Toast.LENGTH_SHORT).show()
            }
        }
    }
    dialog.negativeButton(android.R.string.cancel)
    dialog.show()
}
