/*
 * Inflates the layout named by getLayoutId without attaching it to the container, and gives
 * subclasses an empty clearViewCache hook they may override.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A fragment whose view is inflated from [getLayoutId].
 */
abstract class BaseFragment : Fragment() {
    abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    open fun clearViewCache() {
    }
}
