/*
 * The account sheet's state and the notices it can show; signedIn follows only from accountID.
 */
package chat.mural.core

/** What the account sheet shows; the default is signed out and idle. */
data class AccountState(
    val accountID: String? = null,
    val email: String? = null,
    val busy: Boolean = false,
    val notice: AccountNotice? = null,
    val minutes: MinuteBalance? = null,
) {
    val signedIn: Boolean get() = accountID != null
}

/**
 * The one message the sheet shows at a time, held in AccountState.notice; null shows nothing.
 */
enum class AccountNotice {
    UNAVAILABLE,
    SIGN_IN_AGAIN,
    INVALID_RESPONSE,
    SECURE_STORAGE,
    GOOGLE,
    BILLING_UNRESOLVED,
    APPLE_DELETION,
    SIGNED_OUT_LOCALLY,
    DELETED,
    SAME_ACCOUNT_REQUIRED,
}
