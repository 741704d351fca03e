/*
 * Dialog that shows one checkbox per filter from its arguments and returns the checked ones
 * through OnFilterApplyInterface when Apply is pressed. Checkboxes are built in the order of the
 * filter list and kept in a list of the same order, so an index in one names the same filter in
 * the other.
 */
package com.tortavio.ui.fragment

import android.app.Dialog
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.tortavio.R
import com.tortavio.data.api.model.FilterRequestModel
import com.tortavio.data.api.model.FilterResponseModel
import com.tortavio.ui.interfaces.OnFilterApplyInterface

/**
 * Lists the filters of BUNDLE_FILTER_LIST, the ones of BUNDLE_SELECTED_FILTER_LIST checked, and
 * hands the checked ones to onFilterApply.
 */
class FilterDialogFragment(private val onFilterApplyInterface: OnFilterApplyInterface) :
    DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val filters =
            requireArguments().getParcelableArrayList<FilterResponseModel>("BUNDLE_FILTER_LIST").orEmpty()
        // Preselection matches by filterId alone; a selected id with no matching filter in the
        // list is dropped.
        val selectedIds = requireArguments()
            .getParcelableArrayList<FilterRequestModel>("BUNDLE_SELECTED_FILTER_LIST").orEmpty()
            .map { it.filterId }
        val list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        val checkBoxes = filters.map { filter ->
            CheckBox(requireContext()).apply {
                text = filter.filterName
                isChecked = filter.filterId in selectedIds
                list.addView(this)
            }
        }
        // Suppose the filters are Legs(1), Chest(2) and Dumbbell(3), and Chest and Dumbbell are
        // checked: Apply hands [Chest, Dumbbell] as new request models. If none are checked, it
        // hands an empty list.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.filter)
            .setView(ScrollView(requireContext()).apply { addView(list) })
            .setPositiveButton(R.string.apply) { _, _ ->
                onFilterApplyInterface.onFilterApply(
                    filters.filterIndexed { index, _ -> checkBoxes[index].isChecked }
                        .mapTo(ArrayList()) { FilterRequestModel(it.filterId, it.filterName) }
                )
            }
            .create()
    }
}
