/*
 * Callback with the clicked row's position from ExerciseLibraryListAdapter.
 */
package com.tortavio.ui.interfaces

interface OnAdapterItemClickListener {
    fun onAdapterItemClickListener(position: Int)
}
