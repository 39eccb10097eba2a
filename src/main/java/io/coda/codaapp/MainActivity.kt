/*
 * Hosts the pod fragments and provides the AppServices they use. On the first creation in a
 * process it ignores saved state, builds the landing page pod and records the launch event. URIs
 * from the launch intent or later intents are held until onPostResume and then passed to the URI
 * manager. Permission and activity results are forwarded to the services, and back key releases go
 * to the current pod fragment first.
 */
package io.coda.codaapp

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import io.coda.codaapp.LandingPage.LandingPagePod
import io.coda.common.Services.Event
import io.coda.pods.PodFragment
import io.coda.pods.PodViewServicesProvider
import io.coda.pods.RegisteredPod

class MainActivity: AppCompatActivity(), PodViewServicesProvider {
    override val services = AppServices()
    private var landingPagePod: LandingPagePod? by RegisteredPod(LandingPagePod.key) { services.podRegistry }
    private var intentToProcess: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // AppServices.initialized is shared across the process, so this is true only the first
        // time; on that pass null is passed up and no saved state is restored.
        val firstTime = !AppServices.initialized
        if (firstTime) {
            super.onCreate(null)
            AppServices.initialized = true
        } else {
            super.onCreate(savedInstanceState)
        }
        services.initialize(this)
        if (firstTime) {
            landingPagePod = services.podFactory.build(LandingPagePod::class.java)
            services.eventTracker.trackEvent(Event.AppLaunched("1.0.21", 328))
        }

        setContentView(R.layout.activity_main)
        // Only the first creation keeps the launch intent for processing; a recreated activity
        // gets null.
        intentToProcess = if (firstTime) intent else null
    }


    override fun onDestroy() {
        super.onDestroy()
        landingPagePod = null
        services.cleanup()
    }

    // An interrupted request delivers empty arrays, which counts as denied.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) = services.receivedPermissionResponse(requestCode, grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        services.receivedActivityResult(requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        intentToProcess = intent
    }


    override fun onPostResume() {
        super.onPostResume()
        // The intent is cleared before handling, so each URI is handled once; the URI manager gets
        // null when nothing is pending.
        val uri = intentToProcess?.data
        intentToProcess = null
        services.uriManager.handleUri(uri)
    }


    private fun getCurrentPodFragment(): PodFragment<*, *>? {
        // Yields null when the primary navigation fragment is not a PodFragment.
        return supportFragmentManager.findFragmentById(R.id.navHostFragment)!!.childFragmentManager
            .primaryNavigationFragment as? PodFragment<*, *>
    }

    /**
     * A back key release goes to the current pod first, and the event is consumed only if the pod
     * reports it handled; otherwise normal dispatch runs.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val currentPod = getCurrentPodFragment() ?: return super.dispatchKeyEvent(event)

        if (event != null) {
            if (event.keyCode == KeyEvent.KEYCODE_BACK
                && event.action == KeyEvent.ACTION_UP
                && currentPod.onBackPressed()) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }


}
