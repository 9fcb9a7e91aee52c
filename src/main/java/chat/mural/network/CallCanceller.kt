/*
 * Cancels the wrapped HTTP call when invoked, whatever the cause.
 */
package chat.mural.network

import okhttp3.Call

internal class CallCanceller(private val call: Call) : Function1<Throwable?, Unit> {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
