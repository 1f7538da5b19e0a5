package unnamed

import android.graphics.Color
import androidx.annotation.AttrRes
import androidx.annotation.CheckResult
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.utils.MDUtil

/**
 * Creates a new color with given [alpha]
 */
@CheckResult
@ColorInt
fun @receiver:ColorInt Int.withAlpha(alpha: Float): Int {
  // alpha is a fraction from 0 to 1. The receiver's alpha is dropped and its RGB kept, e.g. 0.5
  // gives (255 * 0.5).toInt() = 127.
  return Color.argb((255 * alpha).toInt(), Color.red(this), Color.green(this), Color.blue(this))
}

/**
 * Resolves a color value for given [res].
 *
 * @param res: Resource id of an arbitrary color.
 * @param fallback: An optional fallback color in case there was an error.
 */
@CheckResult
@ColorInt
fun MaterialDialog.resolveColor(
  @ColorRes res: Int? = null,
  @AttrRes attr: Int? = null,
  fallback: (() -> Int)? = null
) = MDUtil.resolveColor(windowContext, res, attr, fallback)

/**
 * Resolves colors for the given [attrs].
 */
@CheckResult
fun MaterialDialog.resolveColors(
  attrs: IntArray,
  fallback: ((Int) -> Int)? = null
) = MDUtil.resolveColors(windowContext, attrs, fallback)
