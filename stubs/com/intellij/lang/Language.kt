// Stand-in for the host IDE platform's languages: only Java is known here.
package com.intellij.lang

open class Language(val id: String) {
  override fun toString() = id

  object Java : Language("JAVA")
}
