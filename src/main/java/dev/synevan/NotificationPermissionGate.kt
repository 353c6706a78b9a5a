/*
 * A request is needed only at SDK 33 or above and only when permission is not granted.
 */
package dev.synevan

object NotificationPermissionGate {
    fun needsRequest(sdkInt: Int, granted: Boolean): Boolean = sdkInt >= 33 && !granted
}
