/*
 * The two conversation providers, each with string resources for its name and for its detail note.
 */
package chat.mural.core

import chat.mural.R

/** Where conversations run: on the learner's OpenAI key, or on minutes from the managed service. */
enum class ConversationProvider(val nameRes: Int, val detailRes: Int) {
    /**
     * Resource ids, so the shown text follows the device language.
     */
    PERSONAL_KEY(R.string.settings_my_openai_key, R.string.settings_personal_key_note),
    HOSTED_MINUTES(R.string.account_mural_minutes, R.string.settings_switch_hosted_note),
}
