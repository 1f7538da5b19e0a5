package unnamed

import android.content.res.Resources
import android.util.TypedValue
import android.view.View

/**
 * Converts dp to pixels with the view's display metrics, so 8 dp at density 2.0 gives 16f.
 */
fun View.dp(value: Int): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value.toFloat(),
        resources.displayMetrics
    )
}
