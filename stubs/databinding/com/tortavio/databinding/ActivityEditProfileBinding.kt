// Stand-in for the class that the data binding compiler (not served here) generates from
// activity_edit_profile.xml.
package com.tortavio.databinding

import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.databinding.ViewDataBinding
import com.tortavio.R
import com.tortavio.ui.viewmodel.EditProfileViewModel
import com.tortavio.util.extensions.loadRoundImageFromURI

class ActivityEditProfileBinding(root: View) : ViewDataBinding(root) {
    /**
     * Wires the views at once, on every call; generated code stores the view model and rebinds
     * later.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 8) return false
        val viewModel = value as EditProfileViewModel
        bindTwoWay(viewModel.firstText, root.findViewById(R.id.et_first_name))
        bindTwoWay(viewModel.lastText, root.findViewById(R.id.et_last_name))
        bindTwoWay(viewModel.email, root.findViewById(R.id.et_email))
        bindTwoWay(viewModel.currentPassword, root.findViewById(R.id.et_current_password))
        bindTwoWay(viewModel.newPassword, root.findViewById(R.id.et_new_password))
        val userImage = root.findViewById<ImageView>(R.id.iv_user)
        bind(viewModel.imageURL) { url -> url?.let { loadRoundImageFromURI(userImage, Uri.parse(it)) } }
        userImage.setOnClickListener { viewModel.onImageClick() }
        root.findViewById<View>(R.id.btn_save).setOnClickListener { viewModel.onSaveClick() }
        return true
    }
}
