// Stand-in for the host IDE platform's text utilities: called members only.
package com.intellij.openapi.util.text

object StringUtil {
  /** 0-based line of [offset] in [text], or -1 when the offset lies outside it. */
  fun offsetToLineNumber(text: CharSequence, offset: Int): Int =
    if (offset > text.length) -1 else (0 until offset).count { text[it] == '\n' }
}
