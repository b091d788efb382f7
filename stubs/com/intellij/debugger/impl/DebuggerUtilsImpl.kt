// Stand-in for the host IDE's debugger UI helpers: the pause-on-exception question prints what it
// gets, keeps it for a caller to read and answers with a setting.
package com.intellij.debugger.impl

import com.intellij.debugger.requests.Requestor
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

object DebuggerUtilsImpl {
  /** Setting: `-Ddebugger.pause.on.exception=false` answers no; default yes. */
  @Volatile
  var pauseOnExceptionAnswer = System.getProperty("debugger.pause.on.exception", "true").toBoolean()

  /** Each question asked so far: title, requestor and message. */
  val questions = CopyOnWriteArrayList<String>()

  fun getRequestorStringForUser(requestor: Requestor): String = requestor.toString()

  /**
   * No dialog is shown: the answer comes from the setting, where IntelliJ asks the user.
   */
  fun askAboutPauseOnException(project: Project, requestorName: String, message: String, title: String): Boolean {
    val question = "$title: $requestorName: $message"
    questions += question
    println("[question] $question Pause? ${if (pauseOnExceptionAnswer) "yes" else "no"}")
    return pauseOnExceptionAnswer
  }
}
