package chat.mural.core

/** Failures of the account and guest services. */
sealed class AccountFailure : Exception() {
    /** The service answered with something that does not pass validation. */
    data object InvalidResponse : AccountFailure()

    /** Google sign-in gave no usable ID token, or the service refused it. */
    data object Google : AccountFailure()

    /** The service cannot be reached or does not offer this. */
    data object Unavailable : AccountFailure()

    /** The session is no longer accepted; the learner must sign in again. */
    data object Expired : AccountFailure()

    /** The session could not be kept in or read from secure storage. */
    data object Storage : AccountFailure()
}
