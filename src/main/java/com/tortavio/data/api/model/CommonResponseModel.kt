package com.tortavio.data.api.model

/** The envelope of every backend answer. */
data class CommonResponseModel<T>(val status: Boolean, val message: String?, val response: T?)
