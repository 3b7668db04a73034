/*
 * Holds the process-wide endpoints and messages shared by the booking classes. The base URLs and
 * authEndpoint are mutable so the fetched config can replace them, and updateActiveUrls picks
 * between staging and production using environment; activeAppUrl and activeWebUrl keep their old
 * values until it is called. clearCookies wipes the WebView cookie store.
 */
package app.booking

import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import `in`.braneren.book.trainmanbookingsdk.APP_TYPE

object EnvironmentConfig {
    var webProductionUrl = "https://partner.railbooking.example"
    var webStagingUrl = "http://dev.staging-host.example:7999"

    var appProductionUrl = "https://partner.railbooking.example"
    var appStagingUrl = "http://dev.staging-host.example:5999"

    var authEndpoint = "/services/account/authenticate/"

    /**
     * Defaults to STAGING, so the active URLs start from the staging hosts until authenticate sets
     * another APP_TYPE.
     */
    var environment = APP_TYPE.STAGING

    val emptyFieldsMessage =
        "One of the fields is empty, please initialize sdk by calling init(client_id : String, client_secret : String, client_token : String, app_type : String) properly."

    val genericErrorMessage = "Something went wrong please try again."

    var constantsUrl = "https://partner.railbooking.example/static/json/wls-constants.json"

    // Resolved by updateActiveUrls() from the environment and the URLs above
    var activeAppUrl = appStagingUrl
        private set
    var activeWebUrl = webStagingUrl
        private set

    fun updateActiveUrls() {
        activeAppUrl = if (environment == APP_TYPE.STAGING) appStagingUrl else appProductionUrl
        activeWebUrl = if (environment == APP_TYPE.STAGING) webStagingUrl else webProductionUrl
    }

    fun clearCookies(context: Context) {
        // Clears all WebView cookies, using CookieSyncManager below API 22.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Passing null means no completion callback is used; flush then persists the cookie
            // store.
            CookieManager.getInstance()
                .removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            val cookieSyncMngr = CookieSyncManager.createInstance(context)
            cookieSyncMngr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            cookieSyncMngr.sync()
        }
    }
}
