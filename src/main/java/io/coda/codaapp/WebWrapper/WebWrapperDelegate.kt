/*
 * Screen-level operations the actor hands off. WebWrapperActor holds the delegate as nullable, so
 * each call is skipped while none is attached.
 */
package io.coda.codaapp.WebWrapper

import android.net.Uri
import android.webkit.WebChromeClient

interface WebWrapperDelegate {
    fun closeApp()
    fun openAppNotificationSettingsPanel()
    fun performThirdPartyLogin(url: Uri)
    fun requestLocationPermissions(callback: (Int) -> Unit)
    fun showExamples()
    fun showFileChooser(params: WebChromeClient.FileChooserParams, callback: (Array<Uri>) -> Unit)
    fun showHomeScreen()
    fun showSwitcher()
    fun showUrl(url: Uri)
}
