package com.tortavio.ui.activity

import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64

import androidx.exifinterface.media.ExifInterface

import com.google.gson.Gson
import com.tortavio.R
import com.tortavio.base.BaseActivity
import com.tortavio.data.api.APIService
import com.tortavio.data.api.model.UpdateProfileRequestModel
import com.tortavio.data.api.model.UpdateProfileResponseModel
import com.tortavio.databinding.ActivityEditProfileBinding
import com.tortavio.ui.interfaces.EditProfileInterface
import com.tortavio.ui.viewmodel.EditProfileViewModel
import com.tortavio.util.FitcomPrefManager
import com.tortavio.util.extensions.disableUITouchWithProgress
import com.tortavio.util.extensions.enableUITouchWithProgress
import com.tortavio.util.extensions.isInternetOn
import com.tortavio.util.extensions.showSnackBar
import com.tortavio.util.extensions.loadRoundImageFromURI

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * EditProfileActivity is used to show the edit profile screen.
 */
class EditProfileActivity :
    BaseActivity<ActivityEditProfileBinding, EditProfileViewModel>(),
    EditProfileInterface {

    private var apiService: APIService? = null

    private lateinit var editProfileViewModel: EditProfileViewModel

    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    private var convertedBase64String: String? = null
    private var fileName: String? = null
    private var fileExt: String? = null

    override fun getViewModel(): EditProfileViewModel {
        editProfileViewModel =
            EditProfileViewModel(WeakReference(this), this)
        return editProfileViewModel
    }

    override fun getLayout(): Int {
        return R.layout.activity_edit_profile
    }

    override fun getBindingVariable(): Int {
        return 8
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        setToolbar(
            toolbar = findViewById(R.id.toolbar),
            title = findViewById(R.id.tv_toolbar_title),
            toolbarTitle = getString(R.string.edit_profile),
            isBackEnabled = true
        )

        apiService = getAPIService()

        setUserData()
    }

    private fun setUserData() {
        val userData = FitcomPrefManager.getInstance(this)?.getUserData()
        val userDetail = userData?.userDetail
        userDetail?.let {
            editProfileViewModel.firstText.set(it.firstName)
            editProfileViewModel.lastText.set(it.lastName)
            editProfileViewModel.email.set(it.email)
            editProfileViewModel.imageURL.set(it.profileImageUrl)
        }
    }

    /**
     * Function is used to convert the selected image to a base 64 string and set the profile image in image view.
     * @param imageURI: image uri which is selected using gallery
     */
    override fun onImageChange(imageURI: Uri) {
        // Input stays blocked until the subscriber below re-enables it once the image has been
        // processed.
        disableUITouchWithProgress(this, findViewById(R.id.progressBar))

        // Decoding, rotating and encoding run on the io scheduler. The result is applied on the
        // main thread, where views may be touched. Adding the subscription to compositeDisposable
        // lets onDestroy cancel it.
        compositeDisposable.add(
            Single.fromCallable {
                processImageUsingURI(imageURI)
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    enableUITouchWithProgress(this, findViewById(R.id.progressBar))
                    convertedBase64String = it
                    // The name is the last path segment up to its last dot, and the extension is
                    // the piece after that dot, or null if there is none. For "photo.profile.jpg"
                    // this gives "photo.profile" and "jpg".
                    fileName = imageURI.lastPathSegment?.substringBeforeLast(".")
                    fileExt = imageURI.lastPathSegment?.split(".")?.drop(1)?.lastOrNull()
                    loadRoundImageFromURI(findViewById(R.id.iv_user), imageURI)
                }, {
                    // processImageUsingURI gave null after a failure it has already logged and
                    // re-enabled input for, so the picked image is not used.
                })
        )
    }

    private fun processImageUsingURI(imageURI: Uri): String? {
        try {
            val bitmap: Bitmap =
                MediaStore.Images.Media.getBitmap(
                    contentResolver, imageURI
                )
            // EXIF orientation is read from the picture's content because the decoded bitmap does
            // not carry it.
            return checkOrientation(imageURI, bitmap)
        } catch (e: Exception) {
            // This runs on the io scheduler, so the views are updated on the main thread.
            runOnUiThread { enableUITouchWithProgress(this, findViewById(R.id.progressBar)) }
            e.printStackTrace()
            return null
        }
    }

    /**
     * Function is used to check image orientation and return image base 64 string.
     * @param imageURI: uri of the picture whose content gives the image orientation
     * @param bitmap: bitmap which is to be stored based on its orientation
     */
    @Throws(IOException::class)
    private fun checkOrientation(imageURI: Uri, bitmap: Bitmap): String {
        // With no content, both ei and orientation are null and the bitmap is kept as decoded.
        val ei = contentResolver.openInputStream(imageURI)?.use { ExifInterface(it) }
        val orientation =
            ei?.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED
            )

        // Only the three pure rotations are corrected. Mirrored, undefined and normal orientations
        // leave the bitmap unchanged.
        val rotatedBitmap = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(bitmap, 90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(bitmap, 180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(bitmap, 270f)
            else -> bitmap
        }
        val byteArrayOutputStream = ByteArrayOutputStream()
        rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 35, byteArrayOutputStream)
        // Base64.DEFAULT wraps the output with line breaks. This string is sent as profileBase64.
        return Base64.encodeToString(
            byteArrayOutputStream.toByteArray(),
            Base64.DEFAULT
        )
    }

    fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        // With the matrix applied, createBitmap sizes the result to the rotated bounds, so a 90 or
        // 270 degree turn swaps width and height. Passing true smooths the resampled pixels.
        matrix.postRotate(angle)
        return Bitmap.createBitmap(
            source, 0, 0, source.width, source.height,
            matrix, true
        )
    }

    /**
     * Function is used to send the profile changes to the server.
     */
    private fun updateProfile() {
        if (isInternetOn(this)) {
            // Without stored user data or an API service, saving does nothing and shows no
            // message.
            val userData = FitcomPrefManager.getInstance(this)?.getUserData() ?: return
            val apiService = this.apiService ?: return
            disableUITouchWithProgress(this, findViewById(R.id.progressBar))
            // The stored token is sent with a "Basic " prefix.
            val tokenId = "Basic " + userData.tokenId
            // Names are trimmed, while email and passwords are sent exactly as entered.
            val firstName = editProfileViewModel.firstText.get()!!.trim()
            val lastName = editProfileViewModel.lastText.get()!!.trim()
            val email = editProfileViewModel.email.get()!!
            val newPassword = editProfileViewModel.newPassword.get()!!
            val currentPassword = editProfileViewModel.currentPassword.get()!!
            // Both consumers receive the stored user data and this activity, so they handle the
            // result outside this method.
            compositeDisposable.add(
                apiService.updateProfile(
                    tokenId,
                    UpdateProfileRequestModel(
                        firstName = firstName,
                        lastName = lastName,
                        newPassword = newPassword,
                        currentPassword = currentPassword,
                        emailId = email,
                        // The image fields stay null unless an image was picked and processed
                        // on this screen.
                        profileBase64 = convertedBase64String,
                        fileExt = fileExt,
                        fileName = fileName,
                        userId = userData.userId,
                        userType = userData.userType
                    )
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        ProfileUpdateSuccessConsumer(userData, this),
                        ProfileUpdateErrorConsumer(
                            userData,
                            this
                        )
                    )
            )
        } else {
            showSnackBar(this, getString(R.string.network_error))
        }
    }

    /**
     * Function is used to update user details and set it in preference
     * @param userData: updated user data
     */
    internal fun updateUserDetails(userData: UpdateProfileResponseModel) {
        // Update user details in preference
        val recentUserDetails = FitcomPrefManager.getInstance(this)?.getUserData()
        // If no user detail is stored, nothing is saved and the screen stays open.
        recentUserDetails?.userDetail?.let { userDetail ->
            editProfileViewModel.firstText.set(userData.firstName)
            editProfileViewModel.lastText.set(userData.lastName)
            editProfileViewModel.email.set(userData.emailId)
            userDetail.firstName = userData.firstName
            userDetail.lastName = userData.lastName
            userDetail.email = userData.emailId
            // An empty URL from the server keeps the current profile image.
            if (userData.profileImageURL.isNotEmpty()) {
                userDetail.profileImageUrl = userData.profileImageURL
            }

            // Save it in preferences
            recentUserDetails.userDetail = userDetail
            // The whole user data object is written back, so fields other than the edited ones are
            // preserved.
            FitcomPrefManager.getInstance(this)?.setUserData(
                Gson().toJson(recentUserDetails)
            )
            // The screen closes only after the new details are saved.
            onBackPressed()
        }
    }

    private fun convertPathToBase64(myFilePath: String): String {
        val photo = File(myFilePath)
        return Base64.encodeToString(photo.readBytes(), Base64.DEFAULT)
    }

    /**
     * Function is used to save the profile changes
     */
    override fun saveChanges() {
        updateProfile()
    }

    override fun onDestroy() {
        super.onDestroy()
        // dispose all the subscriptions
        compositeDisposable.dispose()
    }
}
