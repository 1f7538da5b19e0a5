package unnamed

/** A set of failed routes that should be avoided as long as possible.  */
 class RouteBlacklist {
  /**
   * A LinkedHashSet keeps failures in insertion order; every access is synchronized on this
   * instance.
   */
  private val failedRoutes: MutableSet<Route> = LinkedHashSet()

  /**
   * After removal, shouldPostpone is false for the route until it fails again.
   */
  @Synchronized fun remove(route: Route) {
    failedRoutes.remove(route)
  }

  /** Records a failure connecting to [failedRoute]. */
  @Synchronized fun failed(failedRoute: Route) {
    failedRoutes.add(failedRoute)
  }

  /** Returns true if [route] has failed and should be avoided.  */
  @Synchronized fun shouldPostpone(route: Route): Boolean {
    return route in failedRoutes
  }
}
