/*
 * Connects a hosted lease to TeachingClient, with both methods forwarding to helper using the
 * lease's account and session id. respond requires a purpose and fails with InvalidRequest on
 * null; streamMeaning never searches and sends no schema.
 */
package chat.mural.network

import kotlinx.serialization.json.JsonObject

class HostedLeaseTeaching(private val client: HostedAPIClient, private val lease: HostedAPIClient.HostedLease) : TeachingClient {
    override suspend fun respond(instructions: String, input: String, schema: JsonObject, search: Boolean, purpose: HelperPurpose?): APIResult =
        client.helper(lease.owner.accountID, lease.sessionID, instructions, input, schema, search, purpose ?: throw HostedFailure.InvalidRequest)

    override suspend fun streamMeaning(instructions: String, input: String, onText: (String) -> Unit): APIResult =
        client.helper(lease.owner.accountID, lease.sessionID, instructions, input, null, false, HelperPurpose.MEANING, onText)
}
