/*
 * Toggles a view between VISIBLE and INVISIBLE, so a hidden view still keeps its layout space.
 */
package unnamed

import android.view.View

fun <T : View> T.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}
