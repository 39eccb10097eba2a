/*
 * Tests location permission requests that the web wrapper receives as actions. Every answer, an
 * interrupted request included, reaches the action's callback, and once the permission is granted
 * a new request calls back with granted.
 */
package io.coda.codaapp

import android.Manifest
import android.content.pm.PackageManager
import io.coda.codaapp.WebWrapper.WebWrapperAction
import io.coda.codaapp.WebWrapper.WebWrapperView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LocationPermissionTest : AppTest() {
    private val location = Manifest.permission.ACCESS_FINE_LOCATION
    /**
     * Every value the callbacks delivered, in order.
     */
    private val results = mutableListOf<Int>()

    @Before
    fun openWebWrapper() {
        openSignInPage()
    }

    private fun request() =
        (currentFragment as WebWrapperView).send(WebWrapperAction.RequestLocationPermissions { results.add(it) })

    @Test
    fun asksAndCallsBackWithTheAnswer() {
        request()
        assertEquals(location, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(emptyList<Int>(), results)
        answerPermission(location, LOCATION_REQUEST_CODE, PackageManager.PERMISSION_DENIED)
        assertEquals(listOf(PackageManager.PERMISSION_DENIED), results)

        request()
        // A null result is an interrupted request; the callback still receives PERMISSION_DENIED.
        answerPermission(location, LOCATION_REQUEST_CODE, null)
        assertEquals(listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED), results)

        request()
        answerPermission(location, LOCATION_REQUEST_CODE, PackageManager.PERMISSION_GRANTED)
        assertEquals(PackageManager.PERMISSION_GRANTED, results.last())

        // The grant above was recorded on the shadow application, so this request calls back with
        // GRANTED without an answer being delivered.
        request()
        assertEquals(listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED), results)
    }
}
