/*
 * Turns the answer to the config request into a yes or no for starting the booking flow: a
 * successful body is parsed as JSON and passed to ConfigLoader, then the active URLs are refreshed
 * and true is reported. A network failure, an HTTP error or a body that cannot be parsed reports
 * false.
 */
package app.booking

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class ConfigCallback(
    private val canStartBookingFlow: (Boolean) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        canStartBookingFlow(false)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful && response.body != null) {
            val responseBody = response.body!!.string()
            try {
                ConfigLoader.applyServerUrls(JSONObject(responseBody))
            } catch (e: Exception) {
                canStartBookingFlow(false)
                return
            }
            EnvironmentConfig.updateActiveUrls()
            canStartBookingFlow(true)
        } else {
            // In this branch the body is never read, so the response is closed here to release its
            // connection; in the other branch string() closes the body.
            response.close()
            canStartBookingFlow(false)
        }
    }
}
