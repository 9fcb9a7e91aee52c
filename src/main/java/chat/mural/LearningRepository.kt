/*
 * Keeps the learner's data as one JSON snapshot: LearningRepository loads and replaces the local
 * file through a temporary file and reads and writes backup streams with the same Json settings.
 * Two SharedPreferences files hold what stays out of the snapshot, the personal key and which
 * account owns each hosted conversation. Unknown keys are ignored on reading and defaults are
 * always written, so a snapshot with more or fewer fields still decodes.
 */
package chat.mural

import android.content.Context
import chat.mural.core.ConversationContinuationCheckpoint
import chat.mural.core.ConversationProvider
import chat.mural.core.Preferences
import chat.mural.core.SessionRecord
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Everything the learner keeps on the device, and what a backup file holds. The key is not in it. */
@Serializable
data class LearningSnapshot(
    val preferences: Preferences = Preferences(),
    val sessions: List<SessionRecord> = emptyList(),
    // Keys of the words the learner removed from the Words tab.
    val hiddenWords: List<String> = emptyList(),
    // Null until the learner picks a source; the default depends on whether accounts are configured.
    val conversationProvider: ConversationProvider? = null,
    val continuation: ConversationContinuationCheckpoint? = null,
)

/**
 * ignoreUnknownKeys lets a snapshot with fields this class lacks still load; encodeDefaults writes
 * every field, even those at their default.
 */
private val snapshotJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

// A backup larger than this is refused rather than read into memory.
internal const val MAX_BACKUP_BYTES = 32L * 1024 * 1024

/**
 * Thrown by import so the caller can show a size-specific message instead of a generic import
 * failure.
 */
internal class BackupTooLargeException : Exception()

/** The snapshot as a JSON file in the app's files dir; written to a temporary file, then renamed. */
internal class LearningRepository(private val file: File) {
    /**
     * load and save are synchronized on the repository, so a load never runs while a save is
     * replacing the file; a missing file gives an empty snapshot, while one that fails to parse
     * throws.
     */
    @Synchronized
    fun load(): LearningSnapshot =
        if (file.exists()) snapshotJson.decodeFromString(file.readText()) else LearningSnapshot()

    @Synchronized
    fun save(snapshot: LearningSnapshot) {
        // The temporary file sits beside the target, so the rename stays in one directory and a
        // failed write leaves the old file as it was.
        val temporary = File(file.parentFile, file.name + ".tmp")
        temporary.writeText(snapshotJson.encodeToString(LearningSnapshot.serializer(), snapshot))
        // renameTo only returns false on failure, so it is turned into an IOException for the
        // caller.
        if (!temporary.renameTo(file)) throw java.io.IOException("rename failed")
    }

    fun export(snapshot: LearningSnapshot, output: OutputStream) {
        output.write(snapshotJson.encodeToString(LearningSnapshot.serializer(), snapshot).toByteArray())
    }

    fun import(input: InputStream): LearningSnapshot {
        // Reading at most one byte past the limit is enough to tell an oversized backup apart
        // without loading it all: a 40 MiB file yields 32 MiB + 1 bytes and is refused.
        val bytes = input.readNBytes((MAX_BACKUP_BYTES + 1).toInt())
        if (bytes.size > MAX_BACKUP_BYTES) throw BackupTooLargeException()
        return snapshotJson.decodeFromString(bytes.decodeToString())
    }
}

/** The personal OpenAI key, kept in its own preferences file, apart from the learning snapshot. */
internal class CredentialStore(context: Context) {
    private val preferences = context.getSharedPreferences("mural_credentials", Context.MODE_PRIVATE)
    val key: String? get() = preferences.getString("openai_key", null)
    val hasKey: Boolean get() = key != null
    /**
     * commit writes synchronously and returns whether it succeeded; check turns false into an
     * IllegalStateException, so the caller's catch shows an error.
     */
    fun save(key: String) = check(preferences.edit().putString("openai_key", key).commit())
    fun delete() = check(preferences.edit().remove("openai_key").commit())
}

/** Which account owns each hosted conversation, so a continuation stays with that account. */
internal class HostedProviderStore(context: Context) {
    private val preferences = context.getSharedPreferences("mural_hosted_sessions", Context.MODE_PRIVATE)
    /**
     * Keys are conversation ids and values account ids, so the file maps each conversation to one
     * owner.
     */
    fun markHosted(sessionID: String, accountID: String) =
        check(preferences.edit().putString(sessionID, accountID).commit())
    fun owner(sessionID: String): String? = preferences.getString(sessionID, null)
    /**
     * Scans every entry and returns all conversations owned by accountID, in no particular order.
     */
    fun ownedBy(accountID: String): List<String> = preferences.all.filterValues { it == accountID }.keys.toList()
    /**
     * apply writes in the background and reports no failure, unlike markHosted, which checks its
     * commit.
     */
    fun forget(sessionID: String) = preferences.edit().remove(sessionID).apply()
    fun clear() = preferences.edit().clear().apply()
}
