package io.coda.codaapp

import android.content.Intent
import android.os.Looper
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Starts the app as a device would: the process's content providers (Firebase's init provider),
 * then MainActivity; and ends it again after each test, so that the app's shared services start
 * anew for the next one.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()

    @Before
    fun startProcess() {
        FirebaseApp.clearInstancesForTest()
        CodaNotificationManagerImpl.shared._initialized = false
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "io.coda.codaapp.firebaseinitprovider")
    }

    @After
    fun endProcess() {
        controller?.pause()?.stop()?.destroy()
    }

    fun launch(intent: Intent? = null): MainActivity {
        controller = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
            else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
        return activity
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    val currentFragment: Fragment?
        get() = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
            .childFragmentManager.primaryNavigationFragment
}
