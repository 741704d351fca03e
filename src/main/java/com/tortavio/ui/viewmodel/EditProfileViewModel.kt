/*
 * Data-binding state of the profile screen: observable name, email, image and password fields,
 * plus the image picker and save actions, which it forwards to EditProfileInterface.
 */
package com.tortavio.ui.viewmodel

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.ObservableField
import com.tortavio.ui.interfaces.EditProfileInterface
import java.lang.ref.WeakReference

class EditProfileViewModel(
    activity: WeakReference<out AppCompatActivity>,
    private val editProfileInterface: EditProfileInterface
) {
    val firstText = ObservableField<String>()
    val lastText = ObservableField<String>()
    val email = ObservableField<String>()
    val imageURL = ObservableField<String>()
    val newPassword = ObservableField("")
    val currentPassword = ObservableField("")

    /**
     * registerForActivityResult must run before the activity starts, so this view model has to be
     * built while the activity is being created. A cancelled pick returns null and is ignored.
     */
    private val pickImage = activity.get()?.registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> uri?.let { editProfileInterface.onImageChange(it) } }

    fun onImageClick() {
        pickImage?.launch("image/*")
    }

    fun onSaveClick() = editProfileInterface.saveChanges()
}
