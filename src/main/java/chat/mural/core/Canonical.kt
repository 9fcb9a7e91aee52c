/*
 * Time and text helpers shared by stored records: a 2001-based clock and NFC normalization for
 * comparing text.
 */
package chat.mural.core

import java.text.Normalizer

/** Seconds since 2001-01-01 UTC, the epoch of every stored timestamp. */
fun nowSeconds(): Double = System.currentTimeMillis() / 1000.0 - 978_307_200.0

/** Text in Unicode NFC, so composed and decomposed spellings compare equal. */
fun canonical(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFC)

/**
 * Needed because the extension and the top-level function would both compile to a static
 * canonical(String) and clash.
 */
@JvmName("canonicalOf")
fun String.canonical(): String = canonical(this)

/**
 * Both sides are normalized, so a decomposed é in either one still matches a composed é.
 */
fun String.containsCanonical(other: String): Boolean = canonical(this).contains(canonical(other))
