/*
 * Fetches the remote constants JSON and copies any server-supplied URLs into EnvironmentConfig.
 * fetchConfig cancels any earlier fetch before enqueueing, so only the latest request can
 * complete, and hands the readiness callback to ConfigCallback.
 */
package app.booking

import okhttp3.Call
import okhttp3.Request
import org.json.JSONObject

object ConfigLoader {
    private var configCall: Call? = null

    /**
     * Each key missing from the JSON keeps its current value; new URLs reach activeAppUrl and
     * activeWebUrl only after updateActiveUrls runs.
     */
    fun applyServerUrls(json: JSONObject) {
        EnvironmentConfig.webProductionUrl =
            if (json.has("web_production_url")) json.getString("web_production_url") else EnvironmentConfig.webProductionUrl
        EnvironmentConfig.webStagingUrl =
            if (json.has("web_staging_url")) json.getString("web_staging_url") else EnvironmentConfig.webStagingUrl
        EnvironmentConfig.appProductionUrl =
            if (json.has("app_production_url")) json.getString("app_production_url") else EnvironmentConfig.appProductionUrl
        EnvironmentConfig.appStagingUrl =
            if (json.has("app_staging_url")) json.getString("app_staging_url") else EnvironmentConfig.appStagingUrl
        EnvironmentConfig.authEndpoint =
            if (json.has("auth_api_end_point")) json.getString("auth_api_end_point") else EnvironmentConfig.authEndpoint
    }

    fun fetchConfig(canStartBookingFlow: (Boolean) -> Unit) {
        val client = SharedHttpClient.getClient()
        val request = Request.Builder().get().url(EnvironmentConfig.constantsUrl).build()

        configCall?.cancel()
        configCall = client.newCall(request)
        configCall?.enqueue(ConfigCallback(canStartBookingFlow))
    }
}
