/*
 * Handles the token response on OkHttp's callback thread and routes every outcome to
 * BookingSession.launchWebView or BookingSession.notifyFailure, both of which clear isRequesting.
 */
package app.booking

import `in`.braneren.book.trainmanbookingsdk.callback.BranerenBookingListener
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class TokenCallback(
    private val session: BookingSession,
    private val listener: BranerenBookingListener?,
    private val requestCode: Int
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        BookingSession.notifyFailure(session, null, listener)
    }

    override fun onResponse(call: Call, response: Response) {
        // A 2xx body is read once as text; a parsed reply without a token still goes to
        // notifyFailure so its error key reaches the listener, while a parse error gives the
        // generic message.
        if (response.isSuccessful && response.body != null) {
            val responseBody = response.body!!.string()
            try {
                val responseJSON = JSONObject(responseBody)
                val tokenResponse = BookingSession.extractToken(session, responseJSON)

                if (tokenResponse != null) {
                    BookingSession.launchWebView(session, tokenResponse, requestCode, listener)
                } else {
                    BookingSession.notifyFailure(session, responseJSON, listener)
                }
            } catch (e: Exception) {
                BookingSession.notifyFailure(session, null, listener)
            }
        } else {
            // Non-2xx replies are closed here because their body is never read.
            response.close()
            BookingSession.notifyFailure(session, null, listener)
        }
    }
}
