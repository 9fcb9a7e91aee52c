/*
 * The purchase results and states reported by the store, and the format checks applied to ids and
 * tokens before they are used.
 */
package chat.mural.core

/** The result of a store purchase flow, as the store reports it. */
enum class MinuteStoreOutcome { PURCHASED, CANCELED, PENDING, FAILED }

/**
 * The state of a purchase the store already holds; unlike an outcome, it can be neither canceled
 * nor failed.
 */
enum class MinuteStorePurchaseState { PURCHASED, PENDING }

/** Lower-case UUID: order ids and offer handles. */
val minuteUUID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

/** A store product id: lower-case letters, digits, dots and underscores, starting with a letter or digit. */
val minuteIdentifier = Regex("[a-z0-9][a-z0-9._]{0,99}")

/** A store purchase token: 1 to 4096 visible ASCII characters. */
fun validPurchaseToken(token: String): Boolean =
    token.length in 1..4096 && token.all { it in '!'..'~' }
