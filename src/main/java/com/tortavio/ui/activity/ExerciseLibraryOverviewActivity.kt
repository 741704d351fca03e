/*
 * Shows one exercise chosen elsewhere. onPostCreate reads the exercise parcelable from the
 * launching intent under "BUNDLE_SELECTED_EXERCISE", titles the toolbar with its name, copies its
 * training zone, equipment, description, thumbnail and video URL into the view model's fields for
 * the layout, and wires the card to open PlayerActivity. onPostCreate uses the lateinit view
 * model, so getViewModel must already have assigned it, or that access throws.
 */
package com.tortavio.ui.activity

import android.content.Intent
import android.os.Bundle

import androidx.cardview.widget.CardView

import com.tortavio.R
import com.tortavio.base.BaseActivity
import com.tortavio.data.api.model.ExerciseLibraryResponseModel
import com.tortavio.databinding.ActivityExerciseLibraryOverviewBinding
import com.tortavio.ui.viewmodel.ExerciseLibraryOverviewViewModel

/**
 * ExerciseLibraryOverviewActivity is used to show the overview of the exercises.
 */
class ExerciseLibraryOverviewActivity :
    BaseActivity<ActivityExerciseLibraryOverviewBinding, ExerciseLibraryOverviewViewModel>() {

    private lateinit var exerciseLibraryOverviewViewModel: ExerciseLibraryOverviewViewModel

    override fun getViewModel(): ExerciseLibraryOverviewViewModel {
        exerciseLibraryOverviewViewModel =
            ExerciseLibraryOverviewViewModel()
        return exerciseLibraryOverviewViewModel
    }

    override fun getLayout(): Int {
        return R.layout.activity_exercise_library_overview
    }

    override fun getBindingVariable(): Int {
        return 31
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Get selected exercise from bundle
        intent?.let { intent ->
            val exerciseDetails =
                intent.getParcelableExtra<ExerciseLibraryResponseModel>("BUNDLE_SELECTED_EXERCISE")
            // With no exercise in the intent, no fields are filled and the card gets no listener.
            exerciseDetails?.let { exercise ->

                exercise.exerciseName?.let { exerciseName ->
                    setToolbar(
                        toolbar = findViewById(R.id.toolbar),
                        title = findViewById(R.id.tv_toolbar_title),
                        toolbarTitle = exerciseName,
                        isBackEnabled = true
                    )
                }

                // Whatever the layout shows comes from these view model fields, not from direct
                // view updates.
                exerciseLibraryOverviewViewModel.trainingZone.set(exercise.selectedTraingZone)
                exerciseLibraryOverviewViewModel.equipment.set(exercise.selectedEquipment)
                exerciseLibraryOverviewViewModel.description.set(exercise.description)
                exerciseLibraryOverviewViewModel.exerciseThumnail.set(exercise.exerciseThumnail)
                exerciseLibraryOverviewViewModel.videoURL.set(exercise.videoUrl)

                // Tapping the card hands only the video URL to the player, not the whole exercise.
                findViewById<CardView>(R.id.cv_exercise).setOnClickListener {
                    val playerIntent = Intent(this, PlayerActivity::class.java)
                    // The URL is sent as a one-element list under "BUNDLE_VIDEO_URL".
                    playerIntent.putStringArrayListExtra(
                        "BUNDLE_VIDEO_URL", arrayListOf(exercise.videoUrl)
                    )
                    startActivity(playerIntent)
                }
            }
        }
    }
}
