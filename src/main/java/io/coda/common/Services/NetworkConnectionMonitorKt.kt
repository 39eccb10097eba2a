@file:JvmName("NetworkConnectionMonitorKt")

package io.coda.common.Services

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Online when the active network has any listed transport. Offline when there is no active network
 * or no capabilities.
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
