/*
 * Retrofit interface that fetches the app config as a raw body for the caller to parse.
 */
package com.cysadex.freevpn.service

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface WebService {
    @GET("app/config")
    fun getAppConfig(
        @Query("user_id") userId: String?,
        @Query("version") version: String,
        @Query("version_code") versionCode: String,
        @Query("package") packageName: String
    ): Call<ResponseBody>
}
