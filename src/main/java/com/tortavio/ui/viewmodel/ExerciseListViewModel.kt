/*
 * Opens the exercise overview screen for a chosen exercise, which travels parcelled under
 * BUNDLE_SELECTED_EXERCISE. Once the activity is gone, the weak reference yields null and nothing
 * opens.
 */
package com.tortavio.ui.viewmodel

import android.app.Activity
import android.content.Intent
import com.tortavio.data.api.model.ExerciseLibraryResponseModel
import com.tortavio.ui.activity.ExerciseLibraryOverviewActivity
import java.lang.ref.WeakReference

class ExerciseListViewModel(private val activity: WeakReference<out Activity>) {

    fun openExerciseOverView(exercise: ExerciseLibraryResponseModel) {
        activity.get()?.let {
            it.startActivity(
                Intent(it, ExerciseLibraryOverviewActivity::class.java)
                    .putExtra("BUNDLE_SELECTED_EXERCISE", exercise)
            )
        }
    }
}
