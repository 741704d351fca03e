/*
 * Observable fields that the exercise overview layout binds to, one for each exercise detail it
 * shows.
 */
package com.tortavio.ui.viewmodel

import androidx.databinding.ObservableField

class ExerciseLibraryOverviewViewModel {
    val trainingZone = ObservableField<String>()
    val equipment = ObservableField<String>()
    val description = ObservableField<String>()
    val exerciseThumnail = ObservableField<String>()
    val videoURL = ObservableField<String>()
}
