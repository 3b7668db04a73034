/*
 * Callback reporting a booking outcome: success, or failure with a nullable message.
 */
package `in`.braneren.book.trainmanbookingsdk.callback

interface BranerenBookingListener {

    fun onFailure(message: String?)
    fun onSuccess()
}
