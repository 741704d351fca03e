/*
 * Bodies and results of the exercise library calls. The Parcelable ones travel in intent extras
 * and fragment arguments, and a row with isFooter set is drawn as the loading row.
 */
package com.tortavio.data.api.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Every field has a default, so a footer can be built as ExerciseLibraryResponseModel(isFooter =
 * true). isFooter takes part in equality, so a list that still holds a footer differs from one
 * without it.
 */
@Parcelize
data class ExerciseLibraryResponseModel(
    val exerciseName: String? = null,
    val selectedTraingZone: String? = null,
    val selectedEquipment: String? = null,
    val description: String? = null,
    val exerciseThumnail: String? = null,
    val videoUrl: String? = null,
    // The list's loading row while the next page is fetched
    var isFooter: Boolean = false
) : Parcelable

/** One page of exercises; totalCount is the number of pages. */
data class ExerciseLibraryListResponseModel(
    val totalCount: Int,
    val exercises: ArrayList<ExerciseLibraryResponseModel>
)

@Parcelize
data class FilterResponseModel(val filterId: Int, val filterName: String) : Parcelable

@Parcelize
data class FilterRequestModel(val filterId: Int, val filterName: String) : Parcelable

data class WorkoutListRequestModel(
    val search: String,
    val filters: ArrayList<FilterRequestModel>?,
    val pageNumber: Int
)
