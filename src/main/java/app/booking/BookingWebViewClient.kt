/*
 * Routes WebView navigation for the booking page: when WebActivity.openExternalScheme handles the
 * URI the load is consumed by returning true; otherwise a path containing after-booking hides the
 * progress bar and the WebView loads normally.
 */
package app.booking

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import `in`.braneren.book.trainmanbookingsdk.WebActivity

class BookingWebViewClient(private val activity: WebActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri: Uri? = request?.url
        return if (WebActivity.openExternalScheme(activity, uri)) {
            true
        } else {
            if (request?.url?.path?.contains("after-booking") == true) {
                WebActivity.hideProgressBar(activity)
            }
            super.shouldOverrideUrlLoading(view, request)
        }
    }
}
