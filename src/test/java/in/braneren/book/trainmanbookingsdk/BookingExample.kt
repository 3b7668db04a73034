/*
 * Drives the SDK from start to finish under Robolectric, as a host app would. It points
 * EnvironmentConfig at the partner's constants URL, initialises the SDK with credentials taken
 * from system properties and waits for the config call. It then starts the booking flow and waits
 * for the token call. If the SDK asked for a screen with a result, the test builds that
 * WebActivity from the same intent, prints the URL it loaded, presses back and prints the result
 * code. Outcomes are printed, not asserted, so a failing flow is reported and does not fail the
 * test.
 */
package `in`.braneren.book.trainmanbookingsdk

import android.app.Activity
import android.view.KeyEvent
import android.webkit.WebView
import app.booking.EnvironmentConfig
import `in`.braneren.book.R
import `in`.braneren.book.trainmanbookingsdk.callback.BranerenBookingListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the host app against a partner server, by default stubs/PartnerServer.java; a plain `mvn test` skips it.
 * mvn test -Dtest=BookingExample [-Dpartner.constants=URL] [-Dpartner.id=ID] [-Dpartner.secret=SECRET] [-Dpartner.token=TOKEN]
 */
@RunWith(RobolectricTestRunner::class)
class BookingExample {
    @Test
    fun book() {
        // Set before init, so that init's config request goes to this server.
        EnvironmentConfig.constantsUrl =
            System.getProperty("partner.constants", "http://127.0.0.1:8099/static/json/wls-constants.json")
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()

        BranerenBookingSDK.init(
            System.getProperty("partner.id", "demo-client"),
            System.getProperty("partner.secret", "demo-secret"),
            System.getProperty("partner.token", "demo-token"),
            APP_TYPE.STAGING
        )
        awaitCalls()
        println("ready: ${BranerenBookingSDK.manager?.isReady}")

        BranerenBookingSDK.startBookingFlow(host, 1, object : BranerenBookingListener {
            override fun onFailure(message: String?) = println("onFailure: $message")
            override fun onSuccess() = println("onSuccess")
        })
        awaitCalls()

        // As Android would, start the screen that the SDK asked for.
        val started = shadowOf(host).nextStartedActivityForResult
        // Null when the flow failed and nothing was started, so there is no screen to show.
        if (started != null) {
            val web = Robolectric.buildActivity(WebActivity::class.java, started.intent).setup().get()
            println("WebActivity loaded ${shadowOf(web.requireViewById<WebView>(R.id.webView)).lastLoadedUrl}")
            web.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            println("result code ${shadowOf(web).resultCode}")
        }
        BranerenBookingSDK.destroy()
    }
}
