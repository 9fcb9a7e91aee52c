/*
 * Splits caption text into segments that keep their original text plus an optional lookup string,
 * which is set only when it contains a letter. For "zh", MandarinPinyin.words does the splitting,
 * and a null result yields one segment with no lookup. Other languages are cut into alternating
 * whitespace and non-whitespace runs, and each run's lookup is trimmed of edge whitespace and
 * punctuation.
 */
package chat.mural.core

object CaptionWords {
  fun segments(
    text: String,
    languageID: String,
    reader: HanReader? = MandarinPinyin.reader,
  ): List<CaptionSegment> {
    if (languageID == "zh") {
      if (text.isEmpty()) return emptyList()
      val words = MandarinPinyin.words(text, reader)
        ?: return listOf(CaptionSegment(text = text, lookup = null))
      return words.map { word ->
        CaptionSegment(word, word.takeIf(::containsLetter))
      }
    }
    val segments = mutableListOf<CaptionSegment>()
    val word = StringBuilder()
    for (character in text) {
      // A segment closes whenever whitespace-ness flips, so "Hi, you" becomes "Hi,", " " and
      // "you", with lookups "Hi", null and "you".
      if (word.isNotEmpty() && word.last().isWhitespace() != character.isWhitespace()) {
        segments += segment(word.toString())
        word.setLength(0)
      }
      word.append(character)
    }
    if (word.isNotEmpty()) {
      segments += segment(word.toString())
    }
    return segments
  }

  private fun segment(text: String): CaptionSegment {
    var start = 0
    var end = text.lastIndex
    var startFound = false
    // Trims ignored characters from the front, then from the back, so "(hello)!" gives start 1,
    // end 5 and the body "hello". An all-ignored run leaves start past end and an empty body.
    while (start <= end) {
      val character = text[if (startFound) end else start]
      val ignored = character.isWhitespace() || isPunctuation(character)
      if (!startFound) {
        if (ignored) start++ else startFound = true
      } else if (!ignored) {
        break
      } else {
        end--
      }
    }
    val body = text.substring(start, end + 1)
    return CaptionSegment(
      text = text,
      lookup = body.takeIf(::containsLetter),
    )
  }

  /**
   * Code points are used so that letters outside the basic plane are also counted.
   */
  private fun containsLetter(text: String): Boolean =
    text.codePoints().anyMatch(Character::isLetter)

  private fun isPunctuation(character: Char): Boolean =
    when (Character.getType(character).toByte()) {
      Character.CONNECTOR_PUNCTUATION,
      Character.DASH_PUNCTUATION,
      Character.START_PUNCTUATION,
      Character.END_PUNCTUATION,
      Character.INITIAL_QUOTE_PUNCTUATION,
      Character.FINAL_QUOTE_PUNCTUATION,
      Character.OTHER_PUNCTUATION,
      -> true
      else -> false
    }
}
