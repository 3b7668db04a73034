/*
 * Runs the booking login: authenticate stores credentials, picks the environment and starts a
 * config fetch whose callback sets isReady, then requestToken posts the credentials as a multipart
 * form and hands the reply to TokenCallback. That callback uses the companion functions:
 * extractToken reads the token, then launchWebView or notifyFailure ends the request. isRequesting
 * is shared with those callbacks: it is set before enqueueing and cleared on both endings, so one
 * token call runs at a time.
 */
package app.booking

import android.app.Activity
import android.content.Intent
import `in`.braneren.book.trainmanbookingsdk.APP_TYPE
import `in`.braneren.book.trainmanbookingsdk.WebActivity
import `in`.braneren.book.trainmanbookingsdk.callback.BranerenBookingListener
import java.lang.ref.WeakReference
import okhttp3.Call
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class BookingSession {
    var isReady = false
    /**
     * While true, requestToken does nothing and calls no listener.
     */
    var isRequesting = false

    var username = ""
    var password = ""
    var clientToken = ""

    /**
     * Weak so a pending call does not keep the activity alive; set in requestToken and read by
     * launchWebView.
     */
    private lateinit var ctx: WeakReference<Activity>
    private var tokenCall: Call? = null

    fun authenticate(
        username: String,
        password: String,
        clientToken: String,
        appType: APP_TYPE,
    ) {
        this.username = username
        this.password = password
        this.clientToken = clientToken
        // Set before updateActiveUrls so the active URLs follow the new APP_TYPE; clearing
        // isRequesting lets a new requestToken go out even if an earlier one never finished.
        EnvironmentConfig.environment = appType

        isRequesting = false
        EnvironmentConfig.updateActiveUrls()
        ConfigLoader.fetchConfig(canStartBookingFlow = { isReady = it })
    }

    fun requestToken(
        activity: Activity,
        requestCode: Int,
        listener: BranerenBookingListener?,
    ) {
        this.ctx = WeakReference(activity)

        // Empty credentials throw and are checked before readiness, while an unloaded config only
        // reaches the listener as a failure.
        if (username.isEmpty()) {
            throw RuntimeException(EnvironmentConfig.emptyFieldsMessage)
        }

        if (password.isEmpty()) {
            throw RuntimeException(EnvironmentConfig.emptyFieldsMessage)
        }

        if (clientToken.isEmpty()) {
            throw RuntimeException(EnvironmentConfig.emptyFieldsMessage)
        }

        if (!isReady) {
            listener?.onFailure(EnvironmentConfig.genericErrorMessage)
            return
        }

        if (!isRequesting) {
            val client = SharedHttpClient.getClient()
            val requestBody: RequestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("client_id", username)
                .addFormDataPart("client_secret", password)
                .addFormDataPart("client_token", clientToken)
                .addFormDataPart("grant_type", "password")
                .build()

            println(requestBody)
            // Content-Type comes from the body so it carries the form boundary; the URL is plain
            // concatenation, so authEndpoint brings its own leading slash.
            val request = Request.Builder()
                .addHeader("Content-Type", requestBody.contentType().toString())
                .post(requestBody)
                .url(EnvironmentConfig.activeAppUrl + EnvironmentConfig.authEndpoint)
                .build()
            println("Data upload request : $request")

            tokenCall?.cancel()
            tokenCall = client.newCall(request)
            isRequesting = true
            tokenCall?.enqueue(TokenCallback(this, listener, requestCode))
        }
    }

    companion object {
        /**
         * Gives the token only when success is true and data.token_response exists, so
         * {"success":true,"data":{}} yields null, as does any JSON error.
         */
        fun extractToken(session: BookingSession, json: JSONObject): String? {
            try {
                val status = json.has("success") && json.getBoolean("success")
                val hasData = json.has("data")
                if (!(status && hasData)) {
                    return null
                }

                val dataInfoObject = json.getJSONObject("data")
                return if (dataInfoObject.has("token_response")) {
                    dataInfoObject.getString("token_response")
                } else {
                    null
                }
            } catch (e: Exception) {
                return null
            }
        }

        fun notifyFailure(
            session: BookingSession,
            json: JSONObject?,
            listener: BranerenBookingListener?,
        ) {
            // Cleared first so a retry is possible once the listener hears of the failure.
            session.isRequesting = false

            // A body with an error key passes its text on, so {"error":"x"} gives onFailure("x");
            // otherwise the generic message is sent, once either way.
            if (json != null) {
                val hasError = json.has("error")
                if (hasError) {
                    val errorMessage = json.getString("error")
                    if (listener != null) {
                        listener.onFailure(errorMessage)
                        return
                    }
                } else {
                    if (listener != null) {
                        listener.onFailure(EnvironmentConfig.genericErrorMessage)
                        return
                    }
                }
            }

            listener?.onFailure(EnvironmentConfig.genericErrorMessage)
        }

        fun launchWebView(
            session: BookingSession,
            tokenResponse: String,
            requestCode: Int,
            listener: BranerenBookingListener?,
        ) {
            session.isRequesting = false

            // Success is reported before launch; if the activity was collected, nothing is
            // started.
            listener?.onSuccess()

            val activity = session.ctx.get()
            if (activity != null) {
                val intent = Intent(
                    activity,
                    WebActivity::class.java
                )
                intent.putExtra("TOKEN_RESPONSE", tokenResponse)

                activity.startActivityForResult(intent, requestCode)
            }
        }
    }
}
