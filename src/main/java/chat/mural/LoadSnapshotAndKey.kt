/*
 * Reads the stored learning snapshot together with whether credentials hold a key.
 */
package chat.mural

internal fun loadSnapshotAndKey(model: MuralViewModel): Pair<LearningSnapshot, Boolean> {
    return model.repository.load() to model.credentials.hasKey
}
