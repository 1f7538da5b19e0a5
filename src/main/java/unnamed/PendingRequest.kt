package unnamed

import permissions.dispatcher.PermissionRequest

/**
 * An action that waits for a permission: [proceed] asks for it again, [cancel] gives up and
 * [run] performs the action once it is granted.
 */
interface PendingRequest : PermissionRequest {
    fun run()
}
