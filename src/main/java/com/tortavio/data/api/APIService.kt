/*
 * Retrofit declarations of the backend calls the screens use: exercise filters and pages, the
 * profile update, and the in-app purchase check and log. Each call returns an Observable of the
 * CommonResponseModel envelope, made by the RxJava2 adapter that BaseActivity.getAPIService
 * installs, and every call carries the Authorization header.
 */
package com.tortavio.data.api

import com.tortavio.data.api.model.AddSubscriptionLogRequestModel
import com.tortavio.data.api.model.CommonResponseModel
import com.tortavio.data.api.model.ExerciseLibraryListResponseModel
import com.tortavio.data.api.model.FilterResponseModel
import com.tortavio.data.api.model.UpdateProfileRequestModel
import com.tortavio.data.api.model.UpdateProfileResponseModel
import com.tortavio.data.api.model.ValidateInAppPurchaseRequestModel
import com.tortavio.data.api.model.ValidateInAppPurchaseResponseModel
import com.tortavio.data.api.model.WorkoutListRequestModel
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The backend's calls; auth is the Authorization header ("Basic " and the user's token).
 */
interface APIService {
    /**
     * The filter kind is sent as the type query parameter, giving a path of the form
     * exercise/filters?type=N.
     */
    @GET("exercise/filters")
    fun getFilters(
        @Header("Authorization") auth: String,
        @Query("type") type: Int
    ): Observable<CommonResponseModel<ArrayList<FilterResponseModel>>>

    /**
     * With the plain create() adapter the request runs on the subscribing thread, so callers add
     * subscribeOn, as addSubscriptionLog does. A non-2xx answer arrives as an HttpException error
     * rather than as a body.
     */
    @POST("exercise/list")
    fun getAllExercise(
        @Header("Authorization") auth: String,
        @Body workoutListRequestModel: WorkoutListRequestModel
    ): Observable<CommonResponseModel<ExerciseLibraryListResponseModel>>

    @POST("user/profile")
    fun updateProfile(
        @Header("Authorization") auth: String,
        @Body updateProfileRequestModel: UpdateProfileRequestModel
    ): Observable<CommonResponseModel<UpdateProfileResponseModel>>

    @POST("subscription/validate")
    fun validateInAppPurchase(
        @Header("Authorization") auth: String,
        @Body validateInAppPurchaseRequestModel: ValidateInAppPurchaseRequestModel
    ): Observable<CommonResponseModel<ValidateInAppPurchaseResponseModel>>

    @POST("subscription/log")
    fun addSubscriptionLog(
        @Header("Authorization") auth: String,
        @Body addSubscriptionLogRequestModel: AddSubscriptionLogRequestModel
    ): Observable<CommonResponseModel<Any>>
}
