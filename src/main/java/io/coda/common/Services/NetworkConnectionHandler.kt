/*
 * Callback that gets each Online or Offline status a NetworkConnectionMonitor reports through
 * notifyHandlers.
 */
package io.coda.common.Services

interface NetworkConnectionHandler {
    fun handleNetworkStatus(networkStatus: NetworkStatus)
}
