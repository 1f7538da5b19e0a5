package xyz.bralenix.animetv.view.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A title that fades in its new text when the text changes.
 */
class TextViewSmoothSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    override fun setText(text: CharSequence?, type: BufferType?) {
        // Called by the TextView constructor too, before this view is shown.
        val changed = isAttachedToWindow && text?.toString() != getText()?.toString()
        super.setText(text, type)
        if (changed) {
            alpha = 0f
            animate().alpha(1f).setDuration(250).start()
        }
    }
}
