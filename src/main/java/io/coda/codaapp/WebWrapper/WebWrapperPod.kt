/*
 * Connects the web wrapper actor to Android system screens and to the owning landing page pod.
 * setupPod makes this pod the actor's delegate, so the actor's requests arrive as the override
 * methods below. Those needing an Android context return early when services is null. Those
 * needing the landing page do nothing while parent is unset. The environment switcher pod lives in
 * switcherPod from showSwitcher until dismissSwitcher or cleanup clears it.
 */
package io.coda.codaapp.WebWrapper

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.WebChromeClient
import io.coda.codaapp.EnvSwitcher.EnvSwitcherPod
import io.coda.codaapp.LandingPage.LandingPagePod
import io.coda.codaapp.R
import io.coda.pods.Pod

class WebWrapperPod(override val actor: WebWrapperActor)
    : Pod<WebWrapperAction, WebWrapperResult>(actor), WebWrapperDelegate {

    companion object {
        val key = "WebWrapperPodKey"
    }

    /**
     * Holds the switcher only while it is on screen; reset to null by both dismissSwitcher and
     * cleanup.
     */
    private var switcherPod: EnvSwitcherPod? by registeredPod(EnvSwitcherPod.key)

    var parent: LandingPagePod? = null

    override fun setupPod() {
        super.setupPod()

        // Must run after super.setupPod so that actor callbacks reach this pod's overrides.
        actor.delegate = this
    }

    override fun showUrl(url: Uri) {
        val ctx = services ?: return

        val intent = Intent(Intent.ACTION_VIEW, url)

        ctx.startActivity(intent)
    }

    fun loadUrl(url: Uri) {
        actor.perform(WebWrapperAction.UrlRequested(url))
    }

    override fun openAppNotificationSettingsPanel() {
        val ctx = services ?: return

        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        val packageName = ctx.packageName

        // API levels are split four ways: above 26 sends the package extra and a new-task flag.
        // Exactly 26 sends only the package extra. 24 and 25 send "app_package" and "app_uid"
        // instead. Anything lower throws before startActivity.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else if (Build.VERSION.SDK_INT in Build.VERSION_CODES.N..Build.VERSION_CODES.N_MR1) {
            intent.putExtra("app_package", packageName)
            intent.putExtra("app_uid", ctx.applicationUid)
        } else {
            throw RuntimeException("Versions lower than 24 are not supported.")
        }

        ctx.startActivity(intent)
    }

    override fun performThirdPartyLogin(url: Uri) {
        parent?.performThirdPartyLogin(url)
    }

    override fun showHomeScreen() {
        parent?.dismissWeb()
    }

    override fun showSwitcher() {
        val ctx = services ?: return

        val switcher = ctx.podFactory.build(EnvSwitcherPod::class.java)
        // The switcher is linked back to this pod before being stored and before navigation shows
        // its view.
        switcher.parent = this

        switcherPod = switcher

        ctx.navController.navigate(R.id.action_webWrapper_to_envSwitcherView)
    }

    fun dismissSwitcher(didChange: Boolean) {
        // Pops the switcher off the back stack before dropping the reference.
        services?.navController?.popBackStack()

        switcherPod = null

        // A changed environment also leaves the web view, via parent.dismissWeb in showHomeScreen.
        if (didChange) showHomeScreen()
    }

    override fun showExamples() {
        actor.showingExamples = true
    }

    override fun requestLocationPermissions(callback: (Int) -> Unit) {
        val ctx = services ?: return

        ctx.requestLocationPermissions(callback)
    }

    override fun showFileChooser(params: WebChromeClient.FileChooserParams, callback: (Array<Uri>) -> Unit) {
        val ctx = services ?: return

        ctx.showFileChooser(params, callback)
    }

    override fun closeApp() {
        parent?.closeApp()
    }

    override fun cleanup() {
        switcherPod = null
    }
}
