/*
 * Hosts the booking web app in a WebView and loads its auth page with the token response from the
 * launching intent. A chrome client puts any window the page opens into a payment container as a
 * popup WebView. The popupOpen flag and the popupWebView field let the back key step through the
 * popup first, then the main page, and finally finish with RESULT_OK. A JavaScript bridge lets the
 * page close the activity or open a URL externally, and a companion helper sends whatsapp, tel and
 * mailto links to other apps.
 */
package `in`.braneren.book.trainmanbookingsdk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import app.booking.BookingWebViewClient
import app.booking.EnvironmentConfig
import `in`.braneren.book.R

class WebActivity : AppCompatActivity() {

    private var webView: WebView? = null
    private var paymentContainer: LinearLayout? = null
    private var progressBar: ProgressBar? = null
    /**
     * True while a page-opened window shows in the payment container; onCreateWindow sets it, and
     * the popup client or the back key clears it.
     */
    private var popupOpen = false
    var popupWebView: WebView? = null
    private var tokenResponse: String? = null
    companion object {

        private fun setPopupOpen(
            activity: WebActivity,
            popupOpen: Boolean
        ) { activity.popupOpen = popupOpen }

        /**
         * Does nothing if called before onCreate has looked up the spinner.
         */
        fun hideProgressBar(activity: WebActivity) = activity.progressBar?.let { it.visibility = View.GONE }
        private fun getPaymentContainer(activity: WebActivity) = activity.paymentContainer
        private fun createWebView(context: Context) = WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        /**
         * Drops the cache, the back history and the cookies (the cookies through
         * EnvironmentConfig), so a launch does not begin with an earlier visit's pages or session.
         */
        private fun clearWebViewData(webView: WebView) = webView.run {

            clearCache(true)
            clearHistory()

            EnvironmentConfig.clearCookies(context)
        }

        // Hands whatsapp, tel and mailto links to other apps; returns whether the link was handled.
        fun openExternalScheme(activity: WebActivity, uri: Uri?): Boolean {
            return try {
                val scheme = uri?.scheme
                when {
                    scheme == "whatsapp" -> {
                        // The link is read as an intent URI, and clearing component and selector
                        // and adding the browsable category keep it from naming a specific
                        // component. It is started only if some activity resolves it.
                        val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        val resolvedActivity = intent.resolveActivity(activity.packageManager)
                        if (resolvedActivity != null) {
                            activity.startActivity(intent)
                        }
                    }
                    // Prefix matching lets any scheme that starts with tel or mailto through; a
                    // failed parse or a missing handler falls to the catch and yields false.
                    scheme?.startsWith("tel") == true -> {
                        activity.startActivity(Intent(Intent.ACTION_DIAL, uri))
                    }
                    scheme?.startsWith("mailto") == true -> {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    }
                    else -> return false
                }
                true
            } catch (e: Exception) {
                false
            }
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        webView = findViewById<WebView>(R.id.webView)
        paymentContainer = findViewById<LinearLayout>(R.id.paymentContainer)
        progressBar = findViewById<ProgressBar>(R.id.progress)

        // Without the extra, tokenResponse stays null and the string template below writes the
        // text null into the URL.
        if (intent.hasExtra("TOKEN_RESPONSE")) {
            tokenResponse  = intent.getStringExtra("TOKEN_RESPONSE")
        }

        webView?.let { c -> c.apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccessFromFileURLs = true
                // Multiple-window support sends the page's window.open calls to
                // WindowChromeClient.onCreateWindow instead of navigating this view.
                settings.setSupportMultipleWindows(true)
                settings.javaScriptCanOpenWindowsAutomatically = true
                isHapticFeedbackEnabled = false

                clearWebViewData(c)

                webChromeClient = WindowChromeClient(this@WebActivity)
                webViewClient = BookingWebViewClient(this@WebActivity)
                addJavascriptInterface(JsBridge(this@WebActivity), "JavascriptInterface")
            }
        }
        val url = EnvironmentConfig.activeWebUrl
        // For example, a token response abc loads <activeWebUrl>/auth?tokenResponse=abc, and the
        // value is inserted as is.
        webView?.loadUrl("$url/auth?tokenResponse=$tokenResponse")
    }

    fun openInBrowser(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Back is always consumed. An open popup steps back through its history and is destroyed once
     * it has none; otherwise the main page steps back, and only at its first page does the
     * activity finish with RESULT_OK.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event?.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (popupOpen) {
                val popup = popupWebView
                if (popup != null) {
                    if (popup.canGoBack()) {
                        popup.goBack()
                    } else {
                        popup.destroy()
                        paymentContainer?.visibility = View.GONE
                        popupOpen = false
                    }
                } else {
                    // A flag with no popup view is simply cleared, so the next press reaches the
                    // main page.
                    popupOpen = false
                }
            } else {
                if (webView?.canGoBack() == true) {
                    webView?.goBack()
                } else {
                    setResult(RESULT_OK, Intent())
                    this.finish()
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    class JsBridge(val ctx: WebActivity) {

        @JavascriptInterface
        fun onBackPressed() {
            ctx.setResult(Activity.RESULT_OK, Intent())
            ctx.finish()
        }

        @JavascriptInterface
        fun openUrlExternally(url: String) {
            ctx.openInBrowser(url)
        }
    }

    class WindowChromeClient(val activity: WebActivity) : WebChromeClient() {

        @SuppressLint("SetJavaScriptEnabled")
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            // Without a container the request still counts as handled, but no WebView is handed
            // back.
            val container = getPaymentContainer(activity) ?: return true
            // Keeps at most one popup: any earlier popup view is removed before the new one goes
            // in.
            container.removeAllViews()
            val newWebView = createWebView(activity)

            container.addView(newWebView)
            container.visibility = View.VISIBLE

            with(newWebView.settings) {
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                setSupportMultipleWindows(true)
                useWideViewPort = false
            }

            newWebView.webViewClient = PopupWebViewClient(this, container)

            // Putting the new WebView in the transport and sending the message is what connects it
            // to the opener's window.open.
            val transport = resultMsg?.obj as WebView.WebViewTransport
            transport.webView = newWebView
            resultMsg.sendToTarget()

            setPopupOpen(activity, true)

            activity.popupWebView = newWebView

            return true
        }



        // Opens PDF links externally and hides the popup; any other navigation also hides the popup.
        class PopupWebViewClient(private val chromeClient: WindowChromeClient, private val layout: LinearLayout): WebViewClient(){

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // The match is on the whole URL text, so file.pdf?x=1 does not count as a PDF.
                return if (request?.url?.toString()?.endsWith(".pdf") == true) {
                    chromeClient.activity.openInBrowser(request?.url.toString())
                    chromeClient.hidePopupLayout(layout)
                    true
                } else {
                    // Other links hide the container and clear the flag, but super returns false,
                    // so the popup WebView still loads them.
                    layout.visibility = View.GONE
                    setPopupOpen(chromeClient.activity, false)
                    super.shouldOverrideUrlLoading(view, request)
                }
            }
        }

        /**
         * Hides only the container and clears the flag; the popup WebView stays in the container
         * until the next onCreateWindow removes it.
         */
        private fun hidePopupLayout(layout: LinearLayout) {
            layout.visibility = View.GONE
            setPopupOpen(activity, false)
        }
    }
}
