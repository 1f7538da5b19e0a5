package unnamed

import android.app.Activity

object ActivityUtils {
    // An activity that is finishing or destroyed shows nothing more.
    fun isActive(activity: Activity): Boolean {
        return !activity.isFinishing && !activity.isDestroyed
    }
}
