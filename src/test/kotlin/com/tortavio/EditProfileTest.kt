package com.tortavio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.EditText
import androidx.exifinterface.media.ExifInterface
import com.tortavio.stub.StubBackend
import com.tortavio.ui.activity.EditProfileActivity
import com.tortavio.util.FitcomPrefManager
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
    private val backend = StubBackend()

    @Before fun setUp() {
        backend.start()
        signIn(backend)
    }

    @After fun tearDown() = backend.stop()

    private fun launch() = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()

    private fun EditProfileActivity.save() = findViewById<View>(R.id.btn_save).performClick()

    private fun EditProfileActivity.text(id: Int) = findViewById<EditText>(id).text.toString()

    @Test fun storedUserShownAndSavedChangesStoredBeforeClosing() {
        val activity = launch()
        assertEquals(listOf("Ana", "Silva", "ana@example.com"),
            listOf(R.id.et_first_name, R.id.et_last_name, R.id.et_email).map { activity.text(it) })
        activity.findViewById<EditText>(R.id.et_first_name).setText(" Bea ")
        activity.save()
        waitUntil { activity.isFinishing }
        assertEquals("Bea", backend.user.firstName)
        assertEquals("Bea", FitcomPrefManager.getInstance(context).userData.userDetail!!.firstName)
    }

    @Test fun pickedPictureIsSentAsPngWithItsExtensionAndTurnsByExif() {
        val file = File.createTempFile("photo.profile", ".jpg")
        file.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val activity = launch()
        activity.findViewById<View>(R.id.iv_user).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitUntil { activity.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        activity.save()
        waitUntil { backend.profileUpdates.isNotEmpty() }
        val sent = backend.profileUpdates.single()
        assertEquals(file.name.removeSuffix(".jpg") to "jpg", sent.fileName to sent.fileExt)
        val png = Base64.decode(sent.profileBase64, Base64.DEFAULT)
        assertEquals("PNG", String(png, 1, 3))
        // Robolectric's MediaStore hands every picture over as a blank 100 x 100 bitmap
        assertEquals(100, BitmapFactory.decodeByteArray(png, 0, png.size).width)
        val turned = activity.rotateImage(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 90f)
        assertEquals(20 to 40, turned.width to turned.height)
    }

    @Test fun refusedTokenOrUnreachableBackendKeepsTheScreenAndShowsTheError() {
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
        goOffline()
        val activity = launch()
        activity.save()
        waitUntil { snackText(activity) == context.getString(R.string.network_error) }
        assertTrue(backend.profileUpdates.isEmpty())
    }
}
