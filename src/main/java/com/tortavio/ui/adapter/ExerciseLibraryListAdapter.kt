/*
 * RecyclerView adapter over the exercise list that draws footer rows with a separate layout and
 * can narrow the rows by name. Rows are read from shownList, which is the caller's list itself
 * until filter replaces it with a filtered copy. Clicks report the row's position among the shown
 * rows.
 */
package com.tortavio.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tortavio.R
import com.tortavio.data.api.model.ExerciseLibraryResponseModel
import com.tortavio.ui.interfaces.OnAdapterItemClickListener

/**
 * Shows the exercises, and a loading row for an item that is a footer.
 */
class ExerciseLibraryListAdapter(
    private val exerciseList: ArrayList<ExerciseLibraryResponseModel>,
    private val onAdapterItemClickListener: OnAdapterItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var shownList: List<ExerciseLibraryResponseModel> = exerciseList

    /** Narrows the rows shown to the names that contain text. */
    fun filter(text: String) {
        // Matching ignores case: "SQU" keeps "Barbell Squat". Empty text keeps every row, and a
        // footer, which has no name, survives only empty text.
        shownList = exerciseList.filter { it.exerciseName.orEmpty().contains(text, true) }
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int) = if (shownList[position].isFooter) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 1) R.layout.item_footer else R.layout.item_exercise
        return object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(layout, parent, false)
        ) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val exercise = shownList[position]
        if (exercise.isFooter) return
        holder.itemView.findViewById<TextView>(R.id.tv_exercise_name).text = exercise.exerciseName
        holder.itemView.findViewById<TextView>(R.id.tv_training_zone).text = exercise.selectedTraingZone
        holder.itemView.setOnClickListener {
            // The position is read at click time, so a row that moved since binding reports where
            // it is now.
            onAdapterItemClickListener.onAdapterItemClickListener(holder.adapterPosition)
        }
    }

    override fun getItemCount() = shownList.size
}
