/*
 * Robolectric tests of the exercise library screens against StubBackend, each signed in during
 * setUp. They cover the first page and paging by scrolling, and search and filters and how they
 * reset the list. They also cover the error, no-data and offline views, retries after the backend
 * comes back, and the path from a row to the overview and on to the video player.
 */
package com.tortavio

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.tortavio.data.api.model.FilterRequestModel
import com.tortavio.stub.StubBackend
import com.tortavio.ui.activity.ExerciseLibraryActivity
import com.tortavio.ui.activity.ExerciseLibraryOverviewActivity
import com.tortavio.ui.activity.PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ExerciseLibraryTest {
    /**
     * This is a var because one test swaps in a freshly started backend; tearDown stops whichever
     * backend is current.
     */
    private var backend = StubBackend()

    @Before fun setUp() {
        backend.start()
        signIn(backend)
    }

    @After fun tearDown() = backend.stop()

    private fun launch(): ExerciseLibraryActivity = Robolectric.buildActivity(
        ExerciseLibraryActivity::class.java,
        Intent(context, ExerciseLibraryActivity::class.java).putExtra("BUNDLE_TITLE", "Exercise Library")
    ).setup().get()

    private fun ExerciseLibraryActivity.names() = exerciseList.map { it.exerciseName }

    private fun ExerciseLibraryActivity.isShown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test fun firstPageShownThenNoDataForFiltersThatMatchNothing() {
        val activity = launch()
        waitUntil { activity.exerciseList.size == 10 }
        assertEquals("Exercise Library", activity.findViewById<TextView>(R.id.tv_toolbar_title).text.toString())
        val firstRow = activity.findViewById<RecyclerView>(R.id.rv_exercise).getChildAt(0)
        assertEquals("Barbell Squat", firstRow.findViewById<TextView>(R.id.tv_exercise_name).text.toString())
        // Legs and Chest together match nothing, which must empty the list and show the no-data
        // view.
        activity.onFilterApply(arrayListOf(FilterRequestModel(1, "Legs"), FilterRequestModel(2, "Chest")))
        waitUntil { activity.isShown(R.id.view_no_data) }
        assertTrue(activity.exerciseList.isEmpty())
    }

    @Test fun failedRequestShowsErrorViewUntilAReloadAndOfflineShowsNetworkError() {
        // With the token replaced, the first load is refused and the error view stays until a
        // reload. The filter dialog still opens, and applying no filters after signing in again
        // reloads ten rows.
        signIn(backend, backend.signedInUserJson().replace(backend.token, "revoked"))
        val refused = launch()
        waitUntil { refused.isShown(R.id.view_error) }
        refused.findViewById<View>(R.id.fab_filter).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        signIn(backend)
        refused.onFilterApply(arrayListOf())
        waitUntil { refused.exerciseList.size == 10 && !refused.isShown(R.id.view_error) }
        goOffline()
        val offline = launch()
        // This is checked straight after setup without waiting, because the offline message
        // appears before any request.
        assertEquals(context.getString(R.string.network_error), snackText(offline))
    }

    private fun ExerciseLibraryActivity.scrollToEndAndWaitFor(size: Int) {
        findViewById<RecyclerView>(R.id.rv_exercise).scrollToPosition(exerciseList.size - 1)
        // The wait also covers the footer row going away, which marks a page as fully taken in.
        waitUntil { exerciseList.size == size && !exerciseList.last().isFooter }
    }

    @Test fun scrollingToTheEndLoadsTheNextPageOfTheListAndOfASearch() {
        val activity = launch()
        waitUntil { activity.exerciseList.size == 10 }
        activity.scrollToEndAndWaitFor(20)
        // Pages follow backend order, so one scroll yields rows 1 to 20.
        assertEquals(backend.exercises.take(20).map { it.exerciseName }, activity.names())
        activity.mSearchView.isIconified = false
        activity.mSearchView.setQuery("bell", false)
        // A search restarts at a first page of ten and pages by scrolling, just as the full list
        // does.
        waitUntil { activity.exerciseList.size == 10 }
        activity.scrollToEndAndWaitFor(20)
    }

    @Test fun failedPageAndSearchAreTakenUpAgainOnceTheBackendAnswers() {
        val paging = launch()
        val searching = launch()
        // Both screens must hold their first page and their filters before the backend stops.
        waitUntil { listOf(paging, searching).all { it.exerciseList.size == 10 && it.exerciseFilterList.isNotEmpty() } }
        backend.stop()
        paging.findViewById<RecyclerView>(R.id.rv_exercise).scrollToPosition(9)
        // A failed page shows the error view, ends loading and drops its footer, leaving the ten
        // rows.
        waitUntil { paging.isShown(R.id.view_error) && !paging.loading && paging.exerciseList.size == 10 }
        searching.mSearchView.isIconified = false
        searching.mSearchView.setQuery("squ", false)
        waitUntil { snackText(searching) != null }
        backend = StubBackend().apply { start() }
        paging.findViewById<RecyclerView>(R.id.rv_exercise).scrollToPosition(0)
        // Scrolling up and idling the main looper lets the list see a fresh scroll to the end,
        // which retries the failed page. The comparison shows there are no duplicate or footer
        // rows.
        shadowOf(Looper.getMainLooper()).idle()
        paging.scrollToEndAndWaitFor(20)
        assertEquals(backend.exercises.take(20), paging.exerciseList)
        searching.mSearchView.setQuery("row", false)
        // A search that failed earlier still runs once the backend answers.
        waitUntil { searching.names() == listOf("Barbell Row", "Dumbbell Row") }
    }

    @Test fun searchShowsMatchesShortTextClearsAndClosingRestores() {
        val activity = launch()
        waitUntil { activity.exerciseList.size == 10 }
        val searchView = activity.mSearchView
        searchView.isIconified = false
        searchView.setQuery("SQU", false)
        // Case is ignored, so SQU finds both squats.
        waitUntil { activity.names() == listOf("Barbell Squat", "Dumbbell Squat") }
        searchView.setQuery("sq", false)
        // Checked without waiting: text of two letters empties the list at once.
        assertTrue(activity.exerciseList.isEmpty())
        searchView.setQuery("", false)
        searchView.isIconified = true
        // Clearing and closing the search brings back the first ten rows, and paging still works
        // afterwards.
        assertEquals(backend.exercises.take(10).map { it.exerciseName }, activity.names())
        activity.scrollToEndAndWaitFor(20)
    }

    @Test fun appliedFilterReloadsFirstPageWithMatchesAndClosingASearchReloadsIt() {
        val activity = launch()
        waitUntil { activity.exerciseList.size == 10 && activity.exerciseFilterList.isNotEmpty() }
        activity.findViewById<View>(R.id.fab_filter).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val boxes = ArrayList<View>()
        // Finds the Dumbbell checkbox among the dialog's views by its text.
        dialog.window!!.decorView.findViewsWithText(boxes, "Dumbbell", View.FIND_VIEWS_WITH_TEXT)
        (boxes.single() as CheckBox).isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val firstPage = backend.exercises.filter { it.selectedEquipment == "Dumbbell" }.take(10)
        waitUntil { activity.exerciseList == firstPage }
        // The second filtered page adds two rows, reaching twelve.
        activity.scrollToEndAndWaitFor(12)
        activity.mSearchView.isIconified = false
        activity.mSearchView.isIconified = true
        // Opening and closing the search reloads the first page with the filter still in force.
        waitUntil { activity.exerciseList.take(10) == firstPage }
    }

    @Test fun rowOpensOverviewWhoseCardPlaysTheVideo() {
        val list = launch()
        waitUntil { list.exerciseList.size == 10 }
        // Row 1 shows backend.exercises[1], whose zone is Legs and whose equipment is Barbell.
        list.findViewById<RecyclerView>(R.id.rv_exercise).getChildAt(1).performClick()
        // The overview is built from the intent that the row click started, which carries the
        // parcelled exercise.
        val overview = Robolectric.buildActivity(
            ExerciseLibraryOverviewActivity::class.java, shadowOf(list).nextStartedActivity
        ).setup().get()
        val exercise = backend.exercises[1]
        fun text(id: Int) = overview.findViewById<TextView>(id).text.toString()
        assertEquals(exercise.exerciseName, text(R.id.tv_toolbar_title))
        assertEquals(listOf("Legs", "Barbell", exercise.description),
            listOf(text(R.id.tv_training_zone), text(R.id.tv_equipment), text(R.id.tv_description)))
        overview.findViewById<View>(R.id.cv_exercise).performClick()
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(overview).nextStartedActivity)
            .setup().get()
        // The card click starts PlayerActivity, which must play that exercise's own video URL.
        assertEquals(exercise.videoUrl, shadowOf(player.findViewById<VideoView>(R.id.video_view)).videoURIString)
    }
}
