/*
 * The state of the report sheet for one assistant reply.
 */
package chat.mural.core

/**
 * The report of an assistant reply. A non-null `selection` shows the language picker; each new
 * prompt raises `generation`. `available` lists the language ids the report can be written in.
 */
data class ReportState(
    val selection: ReportSelection? = null,
    val generation: Int = 0,
    val available: List<String> = emptyList(),
    val delivery: ReportDelivery = ReportDelivery.IDLE,
)

/**
 * The reply text being reported, and the language chosen for the report.
 */
data class ReportSelection(
    val excerpt: String,
    val languageID: String,
)

/**
 * The progress of sending the report; IDLE until it is sent.
 */
enum class ReportDelivery { IDLE, SENDING, SENT, FAILED }
