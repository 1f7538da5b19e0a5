/*
 * Checks with Robolectric that creating Alert sixty times on one activity shows a dialog for
 * between one and forty of the creations and a toast for each of the others. It then clicks the
 * positive button of the latest dialog, runs the main looper's pending tasks and checks the data
 * address of the activity started as a result.
 */
package com.dalrofen.dialog

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import xyz.bralenix.animetv.view.BaseActivity

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AlertTest {
    @Test
    fun someDrawsShowTheDialogAndTheOthersAToast() {
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        // Which creations show a dialog is not fixed, so the test asserts a range and that dialogs
        // and toasts add up to 60.
        repeat(60) { Alert(activity) }
        val dialogs = ShadowDialog.getShownDialogs().size
        assertTrue("dialogs: $dialogs", dialogs in 1..40)
        assertEquals(60 - dialogs, ShadowToast.shownToastCount())

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the looper lets work posted by the click run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://www.modhub.example", shadowOf(activity).nextStartedActivity.dataString)
    }
}
