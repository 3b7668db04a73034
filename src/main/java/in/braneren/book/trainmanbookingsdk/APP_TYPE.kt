/*
 * Names the two environments passed to the booking session when it authenticates.
 */
package `in`.braneren.book.trainmanbookingsdk

enum class APP_TYPE {
    PRODUCTION,STAGING
}
