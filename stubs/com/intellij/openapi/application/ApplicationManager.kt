// Stand-in for the host IDE platform's application: the internal-mode setting and read actions.
package com.intellij.openapi.application

class Application {
  /** Setting: `-Didea.is.internal=true`; default false. */
  var isInternal: Boolean = System.getProperty("idea.is.internal").toBoolean()
}

object ApplicationManager {
  private val application = Application()

  fun getApplication(): Application = application
}

/** There is no concurrent model here to guard, so the action just runs. */
fun <T> runReadActionBlocking(action: () -> T): T = action()
