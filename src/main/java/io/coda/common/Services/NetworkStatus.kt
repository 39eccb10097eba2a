/*
 * Two-state connectivity result that getNetworkStatus produces and each handler receives.
 */
package io.coda.common.Services

enum class NetworkStatus {
    Offline,
    Online
}
