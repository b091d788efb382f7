// Stand-in for the host IDE platform's file types.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

open class LanguageFileType(val language: Language) {
  object Java : LanguageFileType(Language.Java)
}
