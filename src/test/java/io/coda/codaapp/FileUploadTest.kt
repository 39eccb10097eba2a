/*
 * Tests how the web wrapper answers the page's file chooser. It first asks for write-storage
 * permission, then starts a chooser for result that wraps a get-content picker and offers a camera
 * capture saved through the app's file provider. The picked, captured or empty list of URIs goes
 * back to the page's callback. A files app and a camera app are installed in Robolectric's package
 * manager so that both intents resolve.
 */
package io.coda.codaapp

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.WebChromeClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/** The page's file chooser, with Robolectric's package manager as the device's apps. */
class FileUploadTest : AppTest() {
    /**
     * The last answer the page's callback received; choose resets it to null so that "no answer
     * yet" (null) can be told apart from "answered with no files" (an empty array).
     */
    private var chosen: Array<Uri>? = null
    private val storage = Manifest.permission.WRITE_EXTERNAL_STORAGE
    private val packageManager get() = shadowOf(activity.packageManager)

    private class Params(private val types: Array<String>) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(types.firstOrNull() ?: "*/*")
    }

    @Before
    fun openWebWrapperWithPickerAndCamera() {
        // A device's public Pictures directory sits under its external storage root.
        ShadowEnvironment.setExternalStorageDirectory(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile!!.toPath())
        openSignInPage()
        install("files", IntentFilter(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            addDataType("*/*")
        })
        install("camera", IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE))
    }

    /** An app on the device with an activity for these intents. */
    private fun install(name: String, filter: IntentFilter) {
        val activity = ComponentName("com.example.$name", "com.example.$name.Main")
        packageManager.addActivityIfNotPresent(activity)
        // Implicit intents only resolve to filters that carry the default category, so install
        // adds it to every filter.
        packageManager.addIntentFilterForActivity(activity, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    private fun choose(vararg types: String) {
        chosen = null
        val chrome = shadowOf(webView).webChromeClient
        // Calls the chrome client that the wrapper set on the web view, as WebView does when the
        // page opens a file input; the lambda plays the page's value callback.
        chrome.onShowFileChooser(webView, { chosen = it }, Params(arrayOf(*types)))
        idle()
    }

    private fun answerPermission(result: Int) = answerPermission(storage, WRITE_STORAGE_REQUEST_CODE, result)

    @Test
    fun grantedChooserHandsBackThePickedFiles() {
        choose("image/png", "application/pdf")
        assertEquals(storage, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermission(PackageManager.PERMISSION_GRANTED)

        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FILE_CHOOSER_REQUEST_CODE, chooser.requestCode)
        @Suppress("DEPRECATION")
        val picker = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("*/*", picker.type)
        assertArrayEquals(arrayOf("image/png", "application/pdf"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        @Suppress("DEPRECATION")
        val camera = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        @Suppress("DEPRECATION")
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("io.coda.fileprovider", photo.authority)

        val files = ClipData.newRawUri("", Uri.parse("content://files/1")).apply { addItem(ClipData.Item(Uri.parse("content://files/2"))) }
        // The two files come back as ClipData items, not in the intent's data, as a
        // multiple-select picker returns them.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().apply { clipData = files })
        idle()
        assertArrayEquals(arrayOf(Uri.parse("content://files/1"), Uri.parse("content://files/2")), chosen)

        // The camera's picture, then a cancelled chooser.
        choose("image/*")
        val next = shadowOf(activity).nextStartedActivityForResult
        // A successful result with no data intent is read as the camera's picture, so the page
        // gets the file-provider URI that was passed as EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals("io.coda.fileprovider", chosen!!.single().authority)
        choose()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        // A cancelled chooser still answers the page, with an empty array rather than null.
        assertEquals(0, chosen!!.size)
    }

    @Test
    fun deniedWithRationaleAsksAgainOrAnswersNoFiles() {
        // With a rationale due, each denial shows a dialog. Its negative button here leads to a
        // new request with the same code and leaves the page unanswered. After the second denial,
        // its positive button answers with no files.
        packageManager.setShouldShowRequestPermissionRationale(storage, true)
        choose("*/*")
        answerPermission(PackageManager.PERMISSION_DENIED)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(WRITE_STORAGE_REQUEST_CODE, shadowOf(activity).lastRequestedPermission.requestCode)
        assertNull(chosen)
        answerPermission(PackageManager.PERMISSION_DENIED)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, chosen!!.size)
    }

    @Test
    fun deniedForGoodShowsTheSettingsSnackbar() {
        choose("*/*")
        // No rationale is set, so the page gets an empty answer straight away and the storage
        // snackbar text appears in the window.
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertEquals(0, chosen!!.size)
        val text = activity.getString(R.string.storage_rationale_snackbar)
        assertTrue(allViews(activity.window.decorView).any { it is TextView && it.text.toString() == text })
    }

    /**
     * The second choose comes while the first permission request is still unanswered; the test
     * passes only if that throws a RuntimeException.
     */
    @Test(expected = RuntimeException::class)
    fun secondRequestWhilePendingFails() {
        choose("*/*")
        choose("*/*")
    }
}
