/*
 * Derives online or offline status from the active network and keeps a list of handlers to tell
 * about changes. Implementations supply the ConnectivityManager through _connectivityManager and
 * provide the handler list; the default methods manage that list, and cleanup drops both.
 */
package io.coda.common.Services

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler

/**
 * Returns Online only if the active network has capabilities that list a cellular, Wi-Fi, Ethernet
 * or VPN transport; no active network or no capabilities gives Offline.
 */
fun getNetworkStatus(cm: ConnectivityManager): NetworkStatus {
    val transportTypes = arrayOf(
        NetworkCapabilities.TRANSPORT_CELLULAR,
        NetworkCapabilities.TRANSPORT_WIFI,
        NetworkCapabilities.TRANSPORT_ETHERNET,
        NetworkCapabilities.TRANSPORT_VPN
    )

    cm.getNetworkCapabilities(cm.activeNetwork)?.let {
        for (transportType in transportTypes) {
            if (it.hasTransport(transportType)) {
                return NetworkStatus.Online
            }
        }
    }

    return NetworkStatus.Offline
}

interface NetworkConnectionMonitor {
    /**
     * Must be set before connectivityManager, networkStatus or initialize is used, because the
     * getter below asserts that it is non-null.
     */
    var _connectivityManager: ConnectivityManager?
    val connectivityManager: ConnectivityManager
        get() = _connectivityManager!!

    val networkConnectionHandlers: MutableList<NetworkConnectionHandler>

    val networkStatus: NetworkStatus
        get() = getNetworkStatus(connectivityManager)

    fun initialize(handler: Handler)

    fun addHandler(handler: NetworkConnectionHandler) {
        val index = networkConnectionHandlers.indexOf(handler)

        if (index == -1) {
            networkConnectionHandlers.add(handler)
        }
    }

    fun cleanup() {
        _connectivityManager = null
        // Iterates over a copy because removeHandler changes the list being walked.
        networkConnectionHandlers.toList().forEach  { removeHandler(it) }
    }

    fun notifyHandlers(networkStatus: NetworkStatus) {
        networkConnectionHandlers.forEach { it.handleNetworkStatus(networkStatus) }
    }

    fun removeHandler(handler: NetworkConnectionHandler) {
        val index = networkConnectionHandlers.indexOf(handler)

        if (index != -1) {
            networkConnectionHandlers.removeAt(index)
        }
    }
}
