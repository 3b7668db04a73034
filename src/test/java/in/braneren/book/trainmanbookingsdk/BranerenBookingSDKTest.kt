/*
 * Tests the SDK's init and booking flow under Robolectric against a MockWebServer that plays the
 * partner. Each test points EnvironmentConfig at that server. The init helper queues a config
 * answer and waits for it, and the book helper queues a token answer, starts the flow and returns
 * the recorded request. Listener callbacks are kept as strings in events, so each test compares
 * the exact sequence. The SDK is destroyed before every init and in tearDown, so each init starts
 * from a fresh manager.
 */
package `in`.braneren.book.trainmanbookingsdk

import android.app.Activity
import app.booking.EnvironmentConfig
import app.booking.SharedHttpClient
import `in`.braneren.book.trainmanbookingsdk.callback.BranerenBookingListener
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Waits until the SDK's HTTP calls have answered; BookingExample waits the same way.
internal fun awaitCalls() {
    // Polls the shared OkHttp dispatcher, whose count drops only after a call's callback has
    // returned, so each callback's effects are visible once the loop ends.
    while (SharedHttpClient.getClient().dispatcher.runningCallsCount() > 0) {
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class BranerenBookingSDKTest {
    private val server = MockWebServer()
    private lateinit var host: Activity
    /**
     * The callbacks may run on OkHttp's threads while the test thread reads the list.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val listener = object : BranerenBookingListener {
        override fun onFailure(message: String?) {
            events.add("failure: $message")
        }

        override fun onSuccess() {
            events.add("success")
        }
    }

    @Before
    fun setUp() {
        server.start()
        // Set before any init; MockWebServer picks a new port on every start, so the URL must be
        // read after start().
        EnvironmentConfig.constantsUrl = server.url("/static/json/wls-constants.json").toString()
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        BranerenBookingSDK.destroy()
        server.shutdown()
    }

    /**
     * The app URLs point back at this server, so the later token request is recorded as well; the
     * web URLs are only compared, never fetched, so made-up hosts are enough.
     */
    private fun config() = MockResponse().setBody(
        JSONObject()
            .put("app_staging_url", server.url("/app-staging").toString())
            .put("web_staging_url", "http://web-staging.test")
            .put("app_production_url", server.url("/app-production").toString())
            .put("web_production_url", "https://web-production.test")
            .put("auth_api_end_point", "/token/")
            .toString()
    )

    private fun init(config: MockResponse = config(), password: String = "secret", appType: APP_TYPE = APP_TYPE.STAGING) {
        BranerenBookingSDK.destroy()
        server.enqueue(config)
        BranerenBookingSDK.init("client", password, "client-token", appType)
        awaitCalls()
        // This checks that the first request was the config request, and it also takes that
        // request off the server's record, so book's takeRequest then returns the token request.
        assertEquals("/static/json/wls-constants.json", server.takeRequest(10, TimeUnit.SECONDS)?.path)
    }

    private fun book(answer: MockResponse): RecordedRequest {
        server.enqueue(answer)
        BranerenBookingSDK.startBookingFlow(host, 7, listener)
        awaitCalls()
        // The !! fails the test when no request arrives within ten seconds.
        return server.takeRequest(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun initLoadsTheServerUrlsOfItsEnvironment() {
        init()
        assertTrue(BranerenBookingSDK.manager!!.isReady)
        assertEquals(server.url("/app-staging").toString(), EnvironmentConfig.activeAppUrl)
        assertEquals("http://web-staging.test", EnvironmentConfig.activeWebUrl)
        assertEquals("/token/", EnvironmentConfig.authEndpoint)

        // A second init with PRODUCTION shows that the active URLs follow the app type and do not
        // keep the first environment.
        init(appType = APP_TYPE.PRODUCTION)
        assertTrue(BranerenBookingSDK.manager!!.isReady)
        assertEquals(server.url("/app-production").toString(), EnvironmentConfig.activeAppUrl)
        assertEquals("https://web-production.test", EnvironmentConfig.activeWebUrl)
    }

    @Test
    fun aConfigThatFailsLeavesTheFlowClosed() {
        // One case for each way ConfigCallback fails: an HTTP error status, a body that is not
        // JSON, and a dropped connection that ends in onFailure.
        val failures = listOf(
            MockResponse().setResponseCode(500),
            MockResponse().setBody("<html>maintenance</html>"),
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START),
        )
        for (failure in failures) {
            init(failure)
            assertFalse(BranerenBookingSDK.manager!!.isReady)
            events.clear()
            // There is no awaitCalls before the check, so the failure must be reported
            // synchronously, without a request, while the manager is not ready.
            BranerenBookingSDK.startBookingFlow(host, 7, listener)
            assertEquals(listOf("failure: ${EnvironmentConfig.genericErrorMessage}"), events)
        }
    }

    @Test
    fun startBookingFlowSendsTheCredentialsAndOpensTheBookingScreen() {
        init()
        val request = book(MockResponse().setBody("""{"success":true,"data":{"token_response":"token-1"}}"""))
        assertEquals("POST", request.method)
        // The app URL's path plus the auth endpoint: /app-staging joined with /token/.
        assertEquals("/app-staging/token/", request.path)
        // Picks up each multipart part's name from its header, skips any further header lines,
        // then takes the value after the blank line. For example, name="client_id", a
        // Content-Length line, a blank line and then client gives client_id to client.
        val fields = Regex("name=\"(\\w+)\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)")
            .findAll(request.body.readUtf8()).associate { it.groupValues[1] to it.groupValues[2] }
        val sent = mapOf("client_id" to "client", "client_secret" to "secret", "client_token" to "client-token", "grant_type" to "password")
        assertEquals(sent, fields)

        assertEquals(listOf("success"), events)
        val started = shadowOf(host).nextStartedActivityForResult
        // The request code is the 7 passed to startBookingFlow, and the token comes from
        // data.token_response in the answer.
        assertEquals(7, started.requestCode)
        assertEquals(WebActivity::class.java.name, started.intent.component!!.className)
        assertEquals("token-1", started.intent.getStringExtra("TOKEN_RESPONSE"))
    }

    @Test
    fun startBookingFlowReportsEachFailure() {
        init()
        val generic = "failure: ${EnvironmentConfig.genericErrorMessage}"
        // The server's own error text is passed through, and a failure without one falls back to
        // the generic message, as do an HTTP error and a dropped connection.
        val answers = listOf(
            MockResponse().setBody("""{"success":false,"error":"Invalid client"}""") to "failure: Invalid client",
            MockResponse().setBody("""{"success":false}""") to generic,
            MockResponse().setResponseCode(503) to generic,
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) to generic,
        )
        for ((answer, expected) in answers) {
            events.clear()
            book(answer)
            assertEquals(listOf(expected), events)
        }
        // None of these failures may start the booking screen.
        assertNull(shadowOf(host).nextStartedActivity)

        init(password = "")
        // An empty secret makes startBookingFlow throw with emptyFieldsMessage instead of calling
        // the listener.
        val error = assertThrows(RuntimeException::class.java) { BranerenBookingSDK.startBookingFlow(host, 7, listener) }
        assertEquals(EnvironmentConfig.emptyFieldsMessage, error.message)
    }

    @Test
    fun afterDestroyStartBookingFlowDoesNothing() {
        init()
        BranerenBookingSDK.destroy()
        BranerenBookingSDK.startBookingFlow(host, 7, listener)
        awaitCalls()
        // Only init's config request reached the server: after destroy, no token request is sent
        // and the listener stays silent.
        assertEquals(1, server.requestCount)
        assertTrue(events.isEmpty())
    }
}
