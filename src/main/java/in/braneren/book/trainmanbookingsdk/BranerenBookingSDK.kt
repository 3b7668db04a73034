/*
 * Holds one shared booking session. init creates the session once and authenticates it,
 * startBookingFlow requests a token through it, and destroy drops it. Before init or after
 * destroy, the flow quietly does nothing.
 */
package `in`.braneren.book.trainmanbookingsdk

import android.app.Activity
import app.booking.BookingSession
import `in`.braneren.book.trainmanbookingsdk.callback.BranerenBookingListener

object BranerenBookingSDK{
    var manager: BookingSession? = null

    fun init(username:String, password:String, client_token:String, app_type: APP_TYPE){
        if (manager == null) {
            manager = BookingSession()
        }

        manager?.authenticate(username,password,client_token,app_type)
    }

    fun startBookingFlow(activity: Activity, requestCode: Int, listener: BranerenBookingListener? = null){
        manager?.requestToken(activity,requestCode,listener)
    }
    fun destroy(){
        manager = null
    }
}
