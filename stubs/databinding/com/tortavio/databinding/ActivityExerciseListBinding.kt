// Stand-in for the class that the data binding compiler (not served here) generates from
// activity_exercise_list.xml, which binds nothing of its view model.
package com.tortavio.databinding

import android.view.View
import androidx.databinding.ViewDataBinding

class ActivityExerciseListBinding(root: View) : ViewDataBinding(root) {
    /**
     * Stores nothing; generated code keeps the variable.
     */
    override fun setVariable(variableId: Int, value: Any?) = variableId == 17
}
