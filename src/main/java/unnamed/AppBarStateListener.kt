package unnamed

// A main-screen tab that follows the app bar being expanded or collapsed.
interface AppBarStateListener {
    fun onAppBarStateChanged(expanded: Boolean)
}
