/*
 * The failures that the minute purchase flow reports, as singletons so that when branches can
 * match them.
 */
package chat.mural.core

/** Failures of the minute commerce service. */
sealed class MinuteCommerceFailure : Exception() {
    data object InvalidResponse : MinuteCommerceFailure()
    data object RegionUnavailable : MinuteCommerceFailure()
    data object Unavailable : MinuteCommerceFailure()
    data object SignInRequired : MinuteCommerceFailure()
}
