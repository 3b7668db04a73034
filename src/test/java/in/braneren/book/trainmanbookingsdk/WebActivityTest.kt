/*
 * Tests WebActivity under Robolectric, built from an intent that carries only a token, after a
 * cookie has been set beforehand. The tests cover the first page load and the back key, the
 * JavaScript bridge that the page calls, and how the WebViewClient sorts links into other apps,
 * page loads and the end-of-booking page. They also cover how the WebChromeClient puts payment
 * popups in their container. Robolectric's shadows take the browser's place: canGoBack is set by
 * hand, and started intents are read back one at a time.
 */
package `in`.braneren.book.trainmanbookingsdk

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import app.booking.EnvironmentConfig
import `in`.braneren.book.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private lateinit var activity: WebActivity
    private lateinit var webView: WebView

    @Before
    fun setUp() {
        // A cookie set before launch, so the first test can show that opening the activity clears
        // existing cookies.
        CookieManager.getInstance().setCookie("https://partner.railbooking.example", "session=old")
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java)
            .putExtra("TOKEN_RESPONSE", "token-1")
        activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        webView = activity.requireViewById(R.id.webView)
    }

    /**
     * Sends only the key-down event; the returned Boolean tells whether the activity handled it.
     */
    private fun pressBack() = activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    /**
     * A main-frame GET request with a user gesture, enough for the shouldOverrideUrlLoading
     * overload that takes a WebResourceRequest.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Each call removes the intent it returns, so a later call sees only later starts; null means
     * nothing more was started.
     */
    private fun nextStarted() = shadowOf(activity).nextStartedActivity

    @Test
    fun loadsTheBookingPageAndGoesBackUntilItFinishes() {
        assertEquals("${EnvironmentConfig.activeWebUrl}/auth?tokenResponse=token-1", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        // No cookies left means the launch removed the one set in setUp.
        assertFalse(CookieManager.getInstance().hasCookies())

        // While the page has history, back navigates inside the WebView and keeps the activity
        // open; only when it has none does the activity finish with RESULT_OK.
        shadowOf(webView).setCanGoBack(true)
        assertTrue(pressBack())
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        pressBack()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun pageBridgeOpensTheBrowserAndFinishes() {
        // The bridge is registered under the name JavascriptInterface, which is the name the
        // page's scripts call.
        val bridge = shadowOf(webView).getJavascriptInterface("JavascriptInterface") as WebActivity.JsBridge

        bridge.openUrlExternally("https://pay.example/receipt")
        val opened = nextStarted()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://pay.example/receipt", opened.dataString)

        bridge.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun linksForOtherAppsLeaveThePage() {
        val client = shadowOf(webView).webViewClient
        fun open(url: String) = client.shouldOverrideUrlLoading(webView, request(url))

        // A tel: link is turned into ACTION_DIAL and a mailto: link into ACTION_VIEW; both are
        // consumed, so the WebView does not load them.
        assertTrue(open("tel:+911234567890"))
        assertEquals(Intent.ACTION_DIAL, nextStarted().action)
        assertTrue(open("mailto:care@partner.example"))
        assertEquals(Intent.ACTION_VIEW, nextStarted().action)

        val whatsapp = "whatsapp://send?text=hello"
        // With no app installed that can handle whatsapp:, the link is still consumed but nothing
        // is started.
        assertTrue(open(whatsapp))
        assertNull(nextStarted())
        val handler = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "chat.app"; name = "Chat" } }
        val chat = Intent(Intent.ACTION_VIEW, Uri.parse(whatsapp)).addCategory(Intent.CATEGORY_BROWSABLE)
        // Once a handler is registered for a browsable VIEW intent of that URI, the same link
        // starts an activity with the link as its data.
        shadowOf(activity.packageManager).addResolveInfoForIntent(chat, handler)
        assertTrue(open(whatsapp))
        assertEquals(whatsapp, nextStarted().dataString)

        val progress = activity.requireViewById<View>(R.id.progress)
        // An ordinary https link stays in the WebView and shows the progress view; an
        // after-booking URL also stays but hides it.
        assertFalse(open("https://partner.railbooking.example/trains"))
        assertEquals(View.VISIBLE, progress.visibility)
        assertFalse(open("https://partner.railbooking.example/after-booking/42"))
        assertEquals(View.GONE, progress.visibility)
        assertNull(nextStarted())
    }

    @Test
    fun paymentPopupsOpenInTheirContainer() {
        val container = activity.requireViewById<LinearLayout>(R.id.paymentContainer)
        assertEquals(View.GONE, container.visibility)
        fun openPopup(): WebView {
            // The message targets the main looper and carries a WebViewTransport, into which
            // onCreateWindow must place the new popup before returning true.
            val message = Message.obtain(Handler(Looper.getMainLooper()), 0, webView.WebViewTransport())
            assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message))
            val popup = (message.obj as WebView.WebViewTransport).webView!!
            assertSame(popup, container.getChildAt(0))
            assertEquals(View.VISIBLE, container.visibility)
            return popup
        }

        // A cookie for the booking site must survive opening a popup, unlike the launch, which
        // cleared cookies.
        CookieManager.getInstance().setCookie(EnvironmentConfig.activeWebUrl, "session=booking")
        var popup = openPopup()
        assertTrue(CookieManager.getInstance().hasCookies())
        shadowOf(popup).setCanGoBack(true)
        // Back goes to the popup's own history first; when it has none, the popup is destroyed and
        // the container hidden, while the activity stays open.
        pressBack()
        assertEquals(1, shadowOf(popup).goBackInvocations)
        assertEquals(View.VISIBLE, container.visibility)
        shadowOf(popup).setCanGoBack(false)
        pressBack()
        assertTrue(shadowOf(popup).wasDestroyCalled())
        assertEquals(View.GONE, container.visibility)
        assertFalse(activity.isFinishing)

        popup = openPopup()
        // This link is left to load in the popup, yet the container is closed.
        assertFalse(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://pay.example/done")))
        assertEquals(View.GONE, container.visibility)

        popup = openPopup()
        popup.loadUrl("https://pay.example/checkout")
        // A .pdf link from a popup that has loaded a page is consumed, started as an intent with
        // the link as its data, and the container is closed.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://pay.example/ticket.pdf")))
        assertEquals("https://pay.example/ticket.pdf", nextStarted().dataString)
        assertEquals(View.GONE, container.visibility)
        // With the popup gone, back reaches the main page, which has no history here, so the
        // activity finishes.
        pressBack()
        assertTrue(activity.isFinishing)
    }
}
