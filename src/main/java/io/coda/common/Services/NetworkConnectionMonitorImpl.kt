/*
 * Listens through ConnectivityManager for cellular and Wi-Fi networks and relays changes to the
 * registered handlers. Each callback is posted to the Handler given to initialize, so the handlers
 * run on that Handler's thread. The companion object holds one shared instance.
 */
package io.coda.common.Services

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler

class NetworkConnectionMonitorImpl : ConnectivityManager.NetworkCallback(), NetworkConnectionMonitor {
    override var _connectivityManager: ConnectivityManager? = null
    private var mainThreadHandler: Handler? = null
    private val networkRequest: NetworkRequest = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .build()

    override val networkConnectionHandlers: MutableList<NetworkConnectionHandler> = mutableListOf()

    /**
     * Requires _connectivityManager to be assigned first.
     */
    override fun initialize(handler: Handler) {
        connectivityManager.registerNetworkCallback(networkRequest, this)
        this.mainThreadHandler = handler
    }

    override fun cleanup() {
        // Unregisters before the default cleanup, which nulls _connectivityManager and would make
        // the connectivityManager getter fail.
        connectivityManager.unregisterNetworkCallback(this)
        super<NetworkConnectionMonitor>.cleanup()
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        // Reports Online without checking transports, since the request only matches cellular or
        // Wi-Fi networks.
        mainThreadHandler?.post { notifyHandlers(NetworkStatus.Online) }
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        // Fires for each lost network, even if another network stays up, so the status is read
        // again from the active network.
        mainThreadHandler?.post { _connectivityManager?.let { notifyHandlers(getNetworkStatus(it)) } }
    }

    companion object {
        val shared: NetworkConnectionMonitorImpl = NetworkConnectionMonitorImpl()
    }
}
