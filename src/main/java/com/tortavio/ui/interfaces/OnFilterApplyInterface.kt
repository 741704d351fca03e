/*
 * Receives the filters checked in FilterDialogFragment when Apply is pressed.
 */
package com.tortavio.ui.interfaces

import com.tortavio.data.api.model.FilterRequestModel

interface OnFilterApplyInterface {
    fun onFilterApply(filterRequestList: ArrayList<FilterRequestModel>)
}
