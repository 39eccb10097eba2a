/*
 * Adds what pods need from their host to the view services: navigation, a pod factory, package and
 * uid, starting and finishing activities, and callback-based location permission and file chooser
 * requests, plus URI and network services.
 */
package io.coda.pods

import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient

import androidx.navigation.NavController

import io.coda.common.Services.NetworkConnectionMonitor
import io.coda.common.Services.UriManager

interface PodServices : PodViewServices {
    val navController: NavController
    val podFactory: PodFactory
    val packageName: String

    val applicationUid: Int

    fun startActivity(intent: Intent)
    fun finishActivity()
    fun requestLocationPermissions(callback: (requestCode: Int) -> Unit)

    fun showFileChooser(fileChooserParams: WebChromeClient.FileChooserParams, callback: (Array<Uri>) -> Unit)

    val uriManager: UriManager
    val networkConnectionMonitor: NetworkConnectionMonitor
}
