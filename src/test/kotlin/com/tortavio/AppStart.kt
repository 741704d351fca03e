/*
 * Robolectric run against StubBackend that signs in and opens the exercise library and then the
 * profile screen. For each it prints the rows or form fields and writes a screenshot, and it stops
 * the backend at the end.
 */
package com.tortavio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import com.tortavio.stub.StubBackend
import com.tortavio.ui.activity.EditProfileActivity
import com.tortavio.ui.activity.ExerciseLibraryActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start (README): the app against the stub backend, each screen printed and saved as a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    /**
     * Native graphics make drawing produce real pixels. The qualifiers fix a 360 x 640 dp screen
     * at xhdpi, which is twice mdpi, so the screen is 720 x 1280 pixels.
     */
    @Test fun start() {
        val backend = StubBackend()
        backend.start()
        signIn(backend)
        val list = Robolectric.buildActivity(ExerciseLibraryActivity::class.java,
            Intent(context, ExerciseLibraryActivity::class.java).putExtra("BUNDLE_TITLE", "Exercise Library")
        ).setup().get()
        // Printing before the first page arrives would print nothing, so the rows are read only
        // after the list fills.
        waitUntil { list.exerciseList.isNotEmpty() }
        list.exerciseList.forEach { println("${it.exerciseName} (${it.selectedTraingZone})") }
        screenshot(list, "exercise_library")
        val profile = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        listOf(R.id.et_first_name, R.id.et_last_name, R.id.et_email).forEach {
            println(profile.findViewById<EditText>(it).text)
        }
        screenshot(profile, "edit_profile")
        backend.stop()
    }

    private fun screenshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        // Draws the whole decor view, toolbar included, into an ARGB bitmap of the same size. PNG
        // is lossless, so the quality of 100 is ignored, and the file path is relative to the
        // working directory.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }
}
