/*
 * Callbacks from EditProfileViewModel for a picked image and for a save.
 */
package com.tortavio.ui.interfaces

import android.net.Uri

interface EditProfileInterface {
    fun onImageChange(imageURI: Uri)

    fun saveChanges()
}
