/*
 * Persists only the snapshot carried by a save request to the repository.
 */
package chat.mural

internal suspend fun saveLatestSnapshot(
    model: MuralViewModel,
    latest: MuralViewModel.SaveRequest,
) {
    model.repository.save(latest.snapshot)
}
