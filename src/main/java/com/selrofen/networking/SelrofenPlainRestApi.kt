package com.selrofen.networking

import com.selrofen.networking.model.GetAppConfigRequest
import com.selrofen.networking.model.GetAppConfigResponse
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Unciphered routes used before any account exists: downloading the enterprise configuration a
 * deep link or configuration file points at. A wrong token or password comes back as an HTTP
 * error status (400 invalid, 401 password, 410 expired), which Retrofit raises as HttpException.
 */
interface SelrofenPlainRestApi {

    @POST(ENDPOINT_GET_APP_CONFIG)
    fun getAppConfig(@Body getAppConfigRequest: GetAppConfigRequest): Single<GetAppConfigResponse>

    /**
     * configFile is the configuration path named by the deep link, below the client management
     * path.
     */
    @POST("${SelrofenRestAPI.PATH_CLIENT_MANAGEMENT}/{configFile}")
    fun getConfigDetails(
        @Path(value = "configFile", encoded = true) configFile: String,
        @Body getAppConfigRequest: GetAppConfigRequest
    ): Single<GetAppConfigResponse>

    companion object {
        internal const val ENDPOINT_GET_APP_CONFIG = "${SelrofenRestAPI.PATH_CLIENT_MANAGEMENT}/config"
    }
}
