// Stand-in for the class that the data binding compiler (not served here) generates from
// activity_exercise_library_overview.xml.
package com.tortavio.databinding

import android.view.View
import android.widget.ImageView
import androidx.databinding.ViewDataBinding
import com.bumptech.glide.Glide
import com.tortavio.R
import com.tortavio.ui.viewmodel.ExerciseLibraryOverviewViewModel

class ActivityExerciseLibraryOverviewBinding(root: View) : ViewDataBinding(root) {
    /**
     * Binds immediately in this call; generated code stores the view model and rebinds later.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 31) return false
        val viewModel = value as ExerciseLibraryOverviewViewModel
        bindText(viewModel.trainingZone, root.findViewById(R.id.tv_training_zone))
        bindText(viewModel.equipment, root.findViewById(R.id.tv_equipment))
        bindText(viewModel.description, root.findViewById(R.id.tv_description))
        val thumbnail = root.findViewById<ImageView>(R.id.iv_exercise)
        bind(viewModel.exerciseThumnail) { Glide.with(thumbnail).load(it).centerCrop().into(thumbnail) }
        return true
    }
}
