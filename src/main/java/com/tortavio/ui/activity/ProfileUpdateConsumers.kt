/*
 * RxJava consumers for EditProfileActivity's profile update request. Both first hide the progress
 * bar and restore touches, so the screen is usable again however the request ends. Then they
 * either hand the new profile to the activity or show a message.
 */
package com.tortavio.ui.activity

import com.tortavio.R
import com.tortavio.data.api.model.CommonResponseModel
import com.tortavio.data.api.model.UpdateProfileResponseModel
import com.tortavio.data.api.model.UserDataModel
import com.tortavio.util.extensions.enableUITouchWithProgress
import com.tortavio.util.extensions.showSnackBar
import com.tortavio.util.extensions.showThrowableSnack
import io.reactivex.functions.Consumer

/**
 * Handles the profile update's answer: a true status updates the stored user, a false one shows
 * its message.
 */
class ProfileUpdateSuccessConsumer(
    userData: UserDataModel,
    private val activity: EditProfileActivity
) : Consumer<CommonResponseModel<UpdateProfileResponseModel>> {
    override fun accept(responseModel: CommonResponseModel<UpdateProfileResponseModel>) {
        enableUITouchWithProgress(activity, activity.findViewById(R.id.progressBar))
        val response = responseModel.response
        // A true status with no response body falls to the else branch and shows the message,
        // which may be null.
        if (responseModel.status && response != null) {
            activity.updateUserDetails(response)
        } else {
            showSnackBar(activity, responseModel.message)
        }
    }
}

/** Handles a failed profile update request. */
class ProfileUpdateErrorConsumer(
    userData: UserDataModel,
    private val activity: EditProfileActivity
) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        enableUITouchWithProgress(activity, activity.findViewById(R.id.progressBar))
        showThrowableSnack(activity, throwable)
    }
}
