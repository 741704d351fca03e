// Stand-in for the app's backend, which can't be had here: a small working server on 127.0.0.1
// that answers every APIService call from a small set of exercises. Its purchase validation is a
// billing stand-in: a token is expired (unpaid) unless a test's own call marks it paid.
package com.tortavio.stub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tortavio.data.api.model.AddSubscriptionLogRequestModel
import com.tortavio.data.api.model.CommonResponseModel
import com.tortavio.data.api.model.ExerciseLibraryListResponseModel
import com.tortavio.data.api.model.ExerciseLibraryResponseModel
import com.tortavio.data.api.model.FilterResponseModel
import com.tortavio.data.api.model.UpdateProfileRequestModel
import com.tortavio.data.api.model.UpdateProfileResponseModel
import com.tortavio.data.api.model.UserDataModel
import com.tortavio.data.api.model.UserDetailModel
import com.tortavio.data.api.model.ValidateInAppPurchaseRequestModel
import com.tortavio.data.api.model.ValidateInAppPurchaseResponseModel
import com.tortavio.data.api.model.WorkoutListRequestModel
import java.net.InetSocketAddress

/** Listens on the port of the app's base_url setting. */
class StubBackend(val port: Int = 18089) {
    val token = "stub-token"
    var user = UserDetailModel("Ana", "Silva", "ana@example.com", "")
    val paidTokens = mutableSetOf<String>()
    val subscriptionLogs = mutableListOf<AddSubscriptionLogRequestModel>()
    val profileUpdates = mutableListOf<UpdateProfileRequestModel>()
    private val gson = Gson()
    private val media = "http://127.0.0.1:$port/media"
    private val zones = mapOf("Squat" to "Legs", "Lunge" to "Legs", "Step-up" to "Legs",
        "Press" to "Shoulders", "Raise" to "Shoulders", "Shrug" to "Shoulders", "Row" to "Back",
        "Deadlift" to "Back", "Curl" to "Arms", "Kickback" to "Arms", "Fly" to "Chest", "Bench Press" to "Chest")
    val exercises = listOf("Barbell", "Dumbbell").flatMap { equipment ->
        zones.map { (move, zone) ->
            val name = "$equipment $move"
            val slug = name.lowercase().replace(' ', '-')
            ExerciseLibraryResponseModel(name, zone, equipment, "How to do the $name.", "$media/$slug.png", "$media/$slug.mp4")
        }
    }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            try { answer(exchange) } finally { exchange.close() }
        }
    }

    /** The sign-in's stored user data for this backend's user. */
    fun signedInUserJson(): String = gson.toJson(UserDataModel(token, 7, 1, user))

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Basic $token") {
            return send(exchange, 401, CommonResponseModel(false, "Unauthorized", null))
        }
        val body = exchange.requestBody.reader().readText()
        send(exchange, 200, when (exchange.requestURI.path) {
            "/exercise/filters" -> ok((exercises.map { it.selectedTraingZone!! }.distinct() +
                    exercises.map { it.selectedEquipment!! }.distinct())
                .mapIndexed { index, name -> FilterResponseModel(index + 1, name) })
            "/exercise/list" -> exercisePage(gson.fromJson(body, WorkoutListRequestModel::class.java))
            "/user/profile" -> updateProfile(gson.fromJson(body, UpdateProfileRequestModel::class.java))
            "/subscription/log" -> ok(subscriptionLogs.add(gson.fromJson(body, AddSubscriptionLogRequestModel::class.java)))
            "/subscription/validate" -> {
                val token = gson.fromJson(body, ValidateInAppPurchaseRequestModel::class.java).purchaseToken
                if (token.isEmpty()) CommonResponseModel(false, "No purchase token", null)
                else ok(ValidateInAppPurchaseResponseModel(isExpired = token !in paidTokens))
            }
            else -> return send(exchange, 404, CommonResponseModel(false, "Not found", null))
        })
    }

    /** Pages of 10 with the search in the name, each selected filter a zone or the equipment. */
    private fun exercisePage(request: WorkoutListRequestModel): Any {
        val found = exercises.filter { exercise ->
            exercise.exerciseName!!.contains(request.search, ignoreCase = true) &&
                    request.filters.orEmpty().all {
                        it.filterName == exercise.selectedTraingZone || it.filterName == exercise.selectedEquipment
                    }
        }
        val page = found.drop((request.pageNumber - 1) * 10).take(10)
        return ok(ExerciseLibraryListResponseModel((found.size + 9) / 10, ArrayList(page)))
    }

    private fun updateProfile(request: UpdateProfileRequestModel): Any {
        profileUpdates.add(request)
        val image = if (request.profileBase64 == null) "" else "$media/user-${profileUpdates.size}.${request.fileExt}"
        user = UserDetailModel(request.firstName, request.lastName, request.emailId, image.ifEmpty { user.profileImageUrl })
        return ok(UpdateProfileResponseModel(request.firstName, request.lastName, request.emailId, image))
    }

    private fun ok(response: Any) = CommonResponseModel(true, "OK", response)

    private fun send(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
