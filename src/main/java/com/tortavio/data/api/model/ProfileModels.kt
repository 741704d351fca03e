/*
 * Models of the signed-in user and of the profile update. Gson maps each property name straight to
 * a JSON key, so emailId and profileImageURL differ from email and profileImageUrl on the wire.
 */
package com.tortavio.data.api.model

/** The signed-in user, as the sign-in stores it. */
data class UserDataModel(
    val tokenId: String,
    val userId: Int,
    val userType: Int,
    var userDetail: UserDetailModel?
)

data class UserDetailModel(
    var firstName: String?,
    var lastName: String?,
    var email: String?,
    var profileImageUrl: String?
)

data class UpdateProfileRequestModel(
    val firstName: String,
    val lastName: String,
    val newPassword: String,
    val currentPassword: String,
    val emailId: String,
    val profileBase64: String?,
    val fileExt: String?,
    val fileName: String?,
    val userId: Int,
    val userType: Int
)

data class UpdateProfileResponseModel(
    val firstName: String,
    val lastName: String,
    val emailId: String,
    val profileImageURL: String
)
