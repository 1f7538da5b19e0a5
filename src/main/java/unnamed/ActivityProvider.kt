package unnamed

import android.app.Activity

class ActivityProvider {
    companion object {
        // Has no implementation and always fails
        @JvmStatic
        fun getActivity(provider: ActivityProvider): Activity {
            // Callers get a NullPointerException whatever provider they pass.
            throw NullPointerException()
        }
    }
}
