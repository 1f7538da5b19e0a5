package unnamed

import android.app.Activity

object ActivityState {
    /** True while the activity is neither finishing nor destroyed. */
    fun isAlive(activity: Activity): Boolean = !activity.isFinishing && !activity.isDestroyed
}
