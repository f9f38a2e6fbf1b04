/*
 * Declares the server's HTTP calls as a Retrofit interface and builds a client for them.
 * buildApiClient reads the saved token once, when it is called, and an OkHttp interceptor puts
 * that value in the Authorization header of every request the client sends. Gson turns response
 * bodies into the model classes. A token saved later reaches only clients built after it was
 * saved.
 */
package com.obvaria.utilityappandroid.utils

import android.content.Context
import com.obvaria.utilityappandroid.R
import com.obvaria.utilityappandroid.models.RouteAPI
import com.obvaria.utilityappandroid.models.Stop
import com.obvaria.utilityappandroid.models.User
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import java.util.ArrayList

/** The app's release mark: the server answers 410 Gone to a login older than the oldest it serves. */
const val LAST_UPDATE = "2019-03-01"

/** The school's server. Every call but login carries the token that sign-in saved. */
interface ApiService {

    /**
     * lastUpdate is sent with the credentials, so the server can judge the app's age at sign-in.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("username") username: String?, @Field("password") password: String?,
              @Field("last_update") lastUpdate: String): Call<User>

    @POST("logout")
    fun logout(): Call<ResponseBody>

    @GET("routes")
    fun getAllRoutes(): Call<RouteAPI>

    /**
     * is_late goes as an Int: the tests expect a ticked late box to be stored on the server as 1.
     */
    @FormUrlEncoded
    @POST("routes")
    fun createRoute(@Field("route") name: String, @Field("color") color: String,
                    @Field("type") type: String, @Field("is_late") isLate: Int): Call<ResponseBody>

    /**
     * Sends the whole route, with its stops flattened into one string field, and the answer is
     * parsed as a list of stops.
     */
    @FormUrlEncoded
    @PUT("routes/{idroute}")
    fun updateRoute(@Path("idroute") idRoute: Int, @Field("route") name: String, @Field("color") color: String,
                    @Field("type") type: String, @Field("is_late") isLate: Int,
                    @Field("stops") stops: String): Call<ArrayList<Stop>>

    @DELETE("routes/{idroute}")
    fun deleteRoute(@Path("idroute") idRoute: Int): Call<ResponseBody>
}

fun buildApiClient(context: Context): ApiService? {
    // A missing token gives an empty header value rather than null, because "" is the default
    // passed to getString.
    val token = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).getString("token", "")!!
    val client = OkHttpClient.Builder()
        .addInterceptor { chain -> chain.proceed(chain.request().newBuilder().header("Authorization", token).build()) }
        .build()
    // base_url comes from resources, so the tests can start their server on the port it names.
    return Retrofit.Builder()
        .baseUrl(context.getString(R.string.base_url))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
