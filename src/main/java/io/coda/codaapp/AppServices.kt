package io.coda.codaapp

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.snackbar.Snackbar
import io.coda.codaapp.EnvSwitcher.EnvSwitcherActor
import io.coda.codaapp.EnvSwitcher.EnvSwitcherPod
import io.coda.codaapp.LandingPage.LandingPageActor
import io.coda.codaapp.LandingPage.LandingPagePod
import io.coda.codaapp.Login.SSOActor
import io.coda.codaapp.Session.SessionProvider
import io.coda.codaapp.Session.StandardCookieStore
import io.coda.codaapp.Session.StandardSessionProvider
import io.coda.codaapp.VideoPlayer.VideoPlayerActor
import io.coda.codaapp.VideoPlayer.VideoPlayerPod
import io.coda.codaapp.WebWrapper.WebWrapperActor
import io.coda.codaapp.WebWrapper.WebWrapperPod
import io.coda.common.Services.EventTracker
import io.coda.common.Services.NetworkConnectionMonitor
import io.coda.common.Services.NetworkConnectionMonitorImpl
import io.coda.common.Services.StandardEventTracker
import io.coda.common.Services.StandardUriManager
import io.coda.common.Services.UriManager
import io.coda.pods.PodFactory
import io.coda.pods.PodRegistry
import io.coda.pods.StandardPodFactory
import io.coda.pods.StandardPodRegistry
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Provides services for Pods
 *
 * AppServices encapsulates state and logic that is directly associated with the presence
 * of an AppCompatActivity.
 */
class AppServices : Services {
    private var activity: AppCompatActivity? = null

    /**
     * Throws before initialize has run and after cleanup, since both set activity.
     */
    fun requireActivity(): AppCompatActivity {
        return activity ?: throw IllegalStateException("Services do not currently have an activity")
    }

    // ======================================================
    // == Services
    // ======================================================

    override val podFactory: PodFactory
        get () = StandardPodFactory.shared

    override val podRegistry: PodRegistry
        get () = StandardPodRegistry.shared

    override val eventTracker: EventTracker
        get () = StandardEventTracker.shared

    override val sessionProvider: SessionProvider
        get () = StandardSessionProvider.shared

    override val navController: NavController
        get () {
            val activity: AppCompatActivity = requireActivity()
            val fragmentManager = activity.supportFragmentManager
            // Throws if the primary navigation fragment is null or is not a NavHostFragment.
            val navHostFragment = fragmentManager.primaryNavigationFragment as NavHostFragment
            return navHostFragment.navController
        }

    override val networkConnectionMonitor: NetworkConnectionMonitor
        get () = NetworkConnectionMonitorImpl.shared

    override val uriManager: UriManager
        get () = StandardUriManager.shared

    // ======================================================
    // == PodServices
    // ======================================================

    override fun startActivity(intent: Intent) {
        requireActivity().startActivity(intent)
    }

    override fun finishActivity() {
        requireActivity().finish()
    }

    override val packageName: String
        get() = requireActivity().packageName

    override val applicationUid: Int
        get() = requireActivity().applicationInfo.uid

    override fun requestLocationPermissions(callback: (Int) -> Unit) {
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_REQUEST_CODE, callback)
    }

    private fun handleDeniedPermission(permissionType: String, callback: (Boolean) -> Unit) {
        val activity = requireActivity()
        // Only the storage permission has a rationale. Any other denial, such as location, is
        // reported to the caller directly as not granted.
        val rationale = when (permissionType) {
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> PermissionRationale.Storage
            else -> null
        }

        // If the rationale is not defined then we can't handle this
        if (rationale === null) {
            callback(false)
            return
        }

        // If we should show a rationale for the permission, show an alert asking to retry
        // or deny access
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionType)) {
            val alert = AlertDialog.Builder(activity)
                    .setTitle(R.string.rationale_title)
                    .setMessage(rationale.messageId)
                    .setNegativeButton(R.string.rationale_action_retry, { _, _ -> callback(true)})
                    .setPositiveButton(R.string.rationale_action_deny, { _, _ -> callback(false)})
                    .setOnCancelListener({ _ -> callback(false)})
                    .create()
            alert.show()
            return
        }

        // If we should not show a rationale for this permission type then the user has
        // denied the permission and checked "Never ask again". Show a Snackbar with an
        // option to go into Settings
        val view: View = activity.findViewById(R.id.root_view)
        val snackbar = Snackbar.make(view, activity.resources.getString(rationale.snackbarMessageId), Snackbar.LENGTH_LONG)
        snackbar.setAction(activity.resources.getString(R.string.action_settings), {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri: Uri = Uri.fromParts("package", activity.packageName, null)
            intent.data = uri
            startActivity(intent)
        })
        snackbar.show()
        // The caller hears about the denial at once. The Settings action only opens the app
        // details screen and never reports back.
        callback(false)
    }

    /**
     * Helper function for requesting a permission using the use of a callback
     */
    private fun requestPermission(permissionType: String, requestCode: Int, callback: (Int) -> Unit) {
        // Although the API allows multiple simultaneous requests, we don't support them
        if (permissionCallbacks[requestCode] != null) {
            throw RuntimeException("Request permission $permissionType while a request is active")
        }

        val activity = requireActivity()
        val result = ContextCompat.checkSelfPermission(activity, permissionType)
        // An already granted permission calls back right away and stores nothing, so
        // receivedPermissionResponse is never involved.
        if (result != PackageManager.PERMISSION_GRANTED) {
            // Once we have received the response for the original permission request
            // we perform the callback functionality. If permission was denied, we
            // offer a second opportunity through the rationale system. If we end up getting
            // access, we perform the callback the second time.
            permissionCallbacks[requestCode] = { permissionResponse: Int ->
                if (permissionResponse == PackageManager.PERMISSION_GRANTED) {
                    callback(permissionResponse)
                } else {
                    handleDeniedPermission(permissionType, { shouldRetry: Boolean ->
                        if (shouldRetry) {
                            requestPermission(permissionType, requestCode, callback)
                        } else {
                            callback(permissionResponse)
                        }
                    })
                }
            }
            ActivityCompat.requestPermissions(activity, arrayOf(permissionType), requestCode)
        } else {
            callback(result)
        }
    }

    fun receivedPermissionResponse(requestCode: Int, permission: Int) {
        val callback = permissionCallbacks[requestCode]
        // The entry is removed before the callback runs. A retry from the rationale dialog calls
        // requestPermission again with the same code, which would throw if the entry were still
        // there.
        permissionCallbacks.remove(requestCode)
        callback?.invoke(permission)
    }

    override fun showFileChooser(params: WebChromeClient.FileChooserParams, callback: (Array<Uri>) -> Unit) {
        // Only guards once the chooser is started. A second call while the storage permission is
        // still pending fails in requestPermission instead.
        if (fileChooserCallback !== null) {
            throw RuntimeException("Request to show file chooser while a request is active")
        }

        // Access to the user's file system requires the storage permission.
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_STORAGE_REQUEST_CODE) { permission: Int ->
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // Denial yields an empty array rather than no callback, so the caller is always
                // answered.
                callback(Array(0, { Uri.EMPTY }))
                return@requestPermission
            }

            val initialIntents = ArrayList<Intent>()

            // Create the file picker Intent if it is supported
            createFilePickerIntent(params)?.let { initialIntents.add(it) }

            // Create the Camera Intent if it is supported
            createCameraIntent(params)?.let { initialIntents.add(it) }

            if (initialIntents.isEmpty()) {
                callback(Array(0, { Uri.EMPTY }))
                return@requestPermission
            }

            // The first option is the target of the chooser intent and is removed
            // from the initial intents.
            val chooserIntent: Intent = Intent.createChooser(initialIntents.removeAt(0), "Upload from")

            // Any remaining options are offered alongside it
            if (initialIntents.isNotEmpty()) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toTypedArray())
            }

            requireActivity().startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE)
            // Stored only after the chooser is started. Every early return above answers the
            // callback itself and leaves this field null.
            fileChooserCallback = callback
        }
    }

    fun receivedActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            fileChooserCallback?.let {
                val results = ArrayList<Uri>()

                // A cancelled chooser still invokes the callback, with an empty array.
                if (resultCode != Activity.RESULT_CANCELED) {
                    val fileUri: Uri? = data?.data
                    val clipData: ClipData? = data?.clipData
                    // The camera writes into the EXTRA_OUTPUT file, so a capture is recognised
                    // only when the result carries neither clip data nor a data URI.
                    val cameraUri: Uri? = cameraCaptureUri

                    if (clipData != null) {
                        var index = 0
                        val count = clipData.itemCount
                        while (index < count) {
                            results.add(clipData.getItemAt(index).uri)
                            index++
                        }
                    } else if (fileUri != null) {
                        results.add(fileUri)
                    } else if (cameraUri != null) {
                        results.add(cameraUri)
                    }
                }

                it(results.toTypedArray())
            }

            // Clear the file chooser callback and camera uri
            fileChooserCallback = null
            cameraCaptureUri = null
        }
    }

    private fun shouldAcceptAllTypes(params: WebChromeClient.FileChooserParams): Boolean {
        // For example, [] or [""] accept everything, while ["image/png"] does not.
        return params.acceptTypes.size == 0 ||
                (params.acceptTypes.size == 1 && params.acceptTypes[0].isBlank())
    }

    // Creates the Intent to choose files, taking into account the Mime Types
    private fun createFilePickerIntent(params: WebChromeClient.FileChooserParams): Intent? {
        val intent = params.createIntent()
        val types = params.acceptTypes
        if (shouldAcceptAllTypes(params)) {
            intent.type = "*/*"
        } else if (types.size > 1) {
            // Multiple types are passed as an extra alongside a wildcard type
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types)
        }
        // Always allow multiple items to be selected
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        // Returns null when no installed activity resolves the intent, so the chooser simply omits
        // this option.
        return if (intentSupported(intent)) intent else null
    }

    // If the accept types contain image or if the accepts all types,
    // then create the image capture intent
    private fun createCameraIntent(params: WebChromeClient.FileChooserParams): Intent? {
        if (shouldAcceptAllTypes(params) || params.acceptTypes.any { it.startsWith("image/") }) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (!intentSupported(intent)) {
                return null
            }

            // Set up the file that receives the captured image
            var imageFile: File? = null
            try {
                imageFile = createImageFile()
            } catch (ex: IOException) {
                Log.e(TAG, "Unable to create Image File", ex)
            }
            // Null covers both a missing Pictures directory and an IOException, and in either case
            // no camera option is offered.
            if (imageFile == null) {
                return null
            }

            val imageUri = FileProvider.getUriForFile(
                    requireActivity(), "io.coda.fileprovider", imageFile)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            // Kept so receivedActivityResult can report the captured image, since the camera
            // returns no URI of its own.
            cameraCaptureUri = imageUri
            return intent
        }
        return null
    }

    // Creates the Image File for the image captured by the Intent
    private fun createImageFile(): File? {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // The name is "Coda_" plus the 15-character yyyyMMdd_HHmmss stamp plus ".jpg". The stamp
        // uses whole seconds.
        return storageDir?.let { File(it, "Coda_$timeStamp" + ".jpg") }
    }

    // Checks to see if there is an Activity that can handle the provided Intent
    private fun intentSupported(intent: Intent): Boolean {
        return intent.resolveActivity(requireActivity().packageManager) != null
    }

    // ======================================================
    // == Service Management
    // ======================================================

    fun initialize(appCompatActivity: AppCompatActivity) {
        activity = appCompatActivity

        // The shared singletons are reconfigured on every call, so the latest activity's
        // preferences and managers replace those of any earlier one.
        val cookieStore = StandardCookieStore.shared.also {
            it._cookieManager = CookieManager.getInstance()
        }

        val httpClient = StandardHttpClient.shared.also {
            it._cookieStore = cookieStore
        }

        val sessionProvider = StandardSessionProvider.shared.also {
            it._cookieStore = cookieStore
            it._httpClient = httpClient
            it._prefs = appCompatActivity.getPreferences(Context.MODE_PRIVATE)
        }

        val notificationManager = CodaNotificationManagerImpl.shared.also {
            sessionProvider.notificationManager = it
            it.sessionProvider = sessionProvider
            it._prefs = appCompatActivity.getSharedPreferences(
                    "${appCompatActivity.packageName}.CodaNotificationManager",
                    Context.MODE_PRIVATE)
            it._notificationManagerCompat = NotificationManagerCompat.from(appCompatActivity)
            it.initialize(appCompatActivity)
        }

        val podFactory = StandardPodFactory.shared.also {
            it._services = this
        }

        val uriManager = StandardUriManager.shared

        StandardPodRegistry.shared.updateServices(this)

        val networkMonitor = NetworkConnectionMonitorImpl.shared.also {
            it._connectivityManager = requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The no-argument Handler binds to the calling thread's Looper and throws if that
            // thread has none, so initialize must run on a thread with a Looper.
            it.initialize(Handler())
        }

        // Register the Builders with the factory
        podFactory.registerBuilder(LandingPagePod::class.java) {
            LandingPagePod(
                    LandingPageActor(networkMonitor),
                    SSOActor(httpClient, sessionProvider, uriManager),
                    sessionProvider,
                    notificationManager)
        }
        podFactory.registerBuilder(WebWrapperPod::class.java) {
            WebWrapperPod(
                    WebWrapperActor(sessionProvider, notificationManager))
        }
        podFactory.registerBuilder(EnvSwitcherPod::class.java) {
            EnvSwitcherPod(
                    EnvSwitcherActor(sessionProvider))
        }
        podFactory.registerBuilder(VideoPlayerPod::class.java) {
            VideoPlayerPod(
                    VideoPlayerActor())
        }
    }

    /**
     * Resets every shared service and drops the activity. The pending callbacks and camera URI in
     * the companion object are left as they are.
     */
    fun cleanup() {
        NetworkConnectionMonitorImpl.shared.cleanup()
        CodaNotificationManagerImpl.shared.cleanup()
        StandardCookieStore.shared.cleanup()
        StandardSessionProvider.shared.cleanup()
        StandardPodFactory.shared.cleanup()
        StandardPodRegistry.shared.cleanup()
        StandardHttpClient.shared.cleanup()
        StandardUriManager.shared.cleanup()
        activity = null
        initialized = false
    }

    // Holds on to the callbacks for pending permission and file chooser requests
    companion object {
        var initialized: Boolean = false
        var permissionCallbacks: MutableMap<Int, (Int) -> Unit> = mutableMapOf()
        var cameraCaptureUri: Uri? = null
        var fileChooserCallback: ((Array<Uri>) -> Unit)? = null
    }
}
