/*
 * Converts density-independent pixels to pixels using the context's display metrics.
 */
package unnamed

import android.content.Context
import android.util.TypedValue

object Dimens {
    fun dpToPx(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}
