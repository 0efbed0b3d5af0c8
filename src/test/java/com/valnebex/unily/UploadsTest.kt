/*
 * Tests uploads, downloads and full-screen video on the web screen. choose opens the page's file
 * chooser with a callback that records each answer, then clicks a dialog item. answerPicker
 * returns a result to the last activity started for a result. The tests cover chosen images, a
 * taken picture and a cancelled one, a denied camera, a download opened by MIME type despite
 * denied storage, and a custom view in the full-screen container.
 */
package com.valnebex.unily

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

class UploadsTest : AppTest() {
    private val activity = startWebScreen(ClientConfiguration("https://one.example.com/"))
    /**
     * Every answer the page would receive is appended, so both its content and its count are
     * asserted.
     */
    private var answers = mutableListOf<List<Uri>?>()

    private fun chrome() = shadowOf(activity.webView()).webChromeClient

    /** Opens the page's file chooser and picks the item: 0 takes a picture, 1 chooses images. */
    private fun choose(item: Int) {
        chrome().onShowFileChooser(activity.webView(), { answers.add(it?.toList()) }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        ShadowLooper.idleMainLooper()
    }

    private fun answerPicker(resultCode: Int, data: Intent? = null): Intent {
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, resultCode, data)
        return picker.intent
    }

    @Test
    fun chosenImagesGoBackToThePage() {
        val images = listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        choose(1)
        answerPicker(Activity.RESULT_OK, Intent().apply {
            // The two images arrive as clip data, the form a multiple selection returns.
            clipData = ClipData.newRawUri(null, images[0]).apply { addItem(ClipData.Item(images[1])) }
        })
        assertEquals(listOf(images), answers)
    }

    @Test
    fun aPictureTakenGoesBackAndACancelledOneEndsWithNone() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        choose(0)
        // The launched capture intent carries the output uri that the page should get back.
        val output = answerPicker(Activity.RESULT_OK).getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        assertTrue(output.toString().startsWith("content://com.valnebex.unily.files/images/"))
        choose(0)
        answerPicker(Activity.RESULT_CANCELED)
        // The first capture answers with its own output uri; the cancelled second one answers
        // null.
        assertEquals(listOf(listOf(output), null), answers)
    }

    @Test
    fun aDeniedCameraRunsNothingAndEndsTheCallback() {
        choose(0)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Takes any pending started activity so the null check below sees only what the denial
        // starts.
        shadowOf(activity).nextStartedActivityForResult
        // The test delivers the camera result under request code 1; a denial must answer the page
        // null and launch no camera.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(listOf(null), answers)
    }

    @Test
    fun aDownloadOpensTheUrlWithItsMimeTypeThoughAndroid13DeniesStorage() {
        shadowOf(activity.webView()).downloadListener.onDownloadStart("https://one.example.com/a.pdf", "", "", "application/pdf", 1)
        // Code 3 carries the storage result; even when it is denied, the download opens as a view
        // intent with its MIME type.
        activity.onRequestPermissionsResult(3, arrayOf(), intArrayOf(PackageManager.PERMISSION_DENIED))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://one.example.com/a.pdf", "application/pdf"), listOf(view.action, view.dataString, view.type))
    }

    @Test
    fun aCustomViewShowsFullScreenAndHides() {
        val container = activity.findViewById<android.widget.FrameLayout>(R.id.fullscreenContainer)!!
        val video = View(activity)
        chrome().onShowCustomView(video) {}
        assertEquals(View.VISIBLE to video, container.visibility to container.getChildAt(0))
        chrome().onHideCustomView()
        assertEquals(View.GONE to 0, container.visibility to container.childCount)
    }
}
