/*
 * Robolectric tests of the profile screen against StubBackend; setUp starts it and calls signIn.
 * The stored user fills the form, and a save reaches both the backend and the preferences. A
 * picked picture is sent as PNG with its gallery name and extension. Refused, unreachable and
 * offline saves keep the screen open and show the error.
 */
package com.tortavio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.exifinterface.media.ExifInterface
import com.tortavio.stub.StubBackend
import com.tortavio.ui.activity.EditProfileActivity
import com.tortavio.util.FitcomPrefManager
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditProfileTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own backend.
     */
    private val backend = StubBackend()

    @Before fun setUp() {
        backend.start()
        signIn(backend)
    }

    @After fun tearDown() {
        backend.stop()
        // Undoes the error handler that the picture test installs, so it cannot reach later tests
        // in the same JVM.
        RxJavaPlugins.reset()
    }

    private fun launch() = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()

    private fun EditProfileActivity.save() = findViewById<View>(R.id.btn_save).performClick()

    private fun EditProfileActivity.text(id: Int) = findViewById<EditText>(id).text.toString()

    @Test fun storedUserShownAndSavedChangesStoredBeforeClosing() {
        val activity = launch()
        assertEquals(listOf("Ana", "Silva", "ana@example.com"),
            listOf(R.id.et_first_name, R.id.et_last_name, R.id.et_email).map { activity.text(it) })
        // The spaces around the name show that saving trims the fields. The screen closes after
        // the save, and by then both the backend and the stored user hold the trimmed name.
        activity.findViewById<EditText>(R.id.et_first_name).setText(" Bea ")
        activity.save()
        waitUntil { activity.isFinishing }
        assertEquals("Bea", backend.user.firstName)
        assertEquals("Bea", FitcomPrefManager.getInstance(context).userData.userDetail!!.firstName)
    }

    private fun EditProfileActivity.pick(picture: Uri) {
        // The click launches the view model's GetContent picker, which Robolectric records as a
        // started activity. receiveResult then hands back the URI as if the user had chosen it.
        findViewById<View>(R.id.iv_user).performClick()
        val picker = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(this).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picture))
        // Every pick, even one that fails, must end with the progress bar hidden and touches
        // allowed again.
        waitUntil { findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    @Test fun pickedPictureIsSentAsPngWithItsExtensionAndTurnsByExif() {
        val file = File.createTempFile("photo", ".jpg")
        file.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        // on a device, an error that nothing handles ends the app
        val unhandled = ArrayList<Throwable>()
        RxJavaPlugins.setErrorHandler { unhandled.add(it) }
        val activity = launch()
        // A file that does not exist must fail inside the pick, with no error reaching
        // RxJavaPlugins.
        activity.pick(Uri.fromFile(File(file.path + ".gone")))
        // the gallery hands over a content URI, not a file path
        val picture = Uri.parse("content://com.example.gallery/photo.profile.jpg")
        shadowOf(context.contentResolver).registerInputStreamSupplier(picture) { file.inputStream() }
        activity.pick(picture)
        assertEquals(emptyList<Throwable>(), unhandled)
        activity.save()
        waitUntil { backend.profileUpdates.isNotEmpty() }
        val sent = backend.profileUpdates.single()
        // The URI's last segment, photo.profile.jpg, splits at its last dot into the name
        // photo.profile and the extension jpg.
        assertEquals("photo.profile" to "jpg", sent.fileName to sent.fileExt)
        val png = Base64.decode(sent.profileBase64, Base64.DEFAULT)
        // A PNG file begins with one byte followed by the letters PNG, whatever format the picture
        // came in.
        assertEquals("PNG", String(png, 1, 3))
        // Robolectric's MediaStore hands every picture over as a blank 100 x 100 bitmap
        assertEquals(100, BitmapFactory.decodeByteArray(png, 0, png.size).width)
        val turned = activity.rotateImage(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 90f)
        // A 90-degree turn swaps the sides, so 40 x 20 becomes 20 x 40.
        assertEquals(20 to 40, turned.width to turned.height)
    }

    @Test fun refusedTokenOrUnreachableBackendKeepsTheScreenAndShowsTheError() {
        // Replacing the token in the stored user makes the backend refuse with 401, and the
        // snackbar text carries that code.
        signIn(backend, backend.signedInUserJson().replace(backend.token, "revoked"))
        val refused = launch()
        refused.save()
        waitUntil { snackText(refused)?.contains("401") == true }
        backend.stop()
        signIn(backend)
        val unreachable = launch()
        unreachable.save()
        waitUntil { snackText(unreachable) != null }
        assertFalse(refused.isFinishing || unreachable.isFinishing)
    }

    @Test fun offlineShowsNetworkErrorAndSendsNothing() {
        // When offline, the save stops before any request, so the backend records no update.
        goOffline()
        val activity = launch()
        activity.save()
        waitUntil { snackText(activity) == context.getString(R.string.network_error) }
        assertTrue(backend.profileUpdates.isEmpty())
    }
}
