// Stand-in for the host IDE's Java debugger services: the per-project debugger manager with its
// sessions and breakpoints, position-manager factories, source positions and message texts.
package com.intellij.debugger

import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.ui.breakpoints.BreakpointManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.getOrCreateUserData
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.text.MessageFormat
import java.util.concurrent.CopyOnWriteArrayList

class DebuggerManagerEx private constructor(project: Project) {
  val sessions = CopyOnWriteArrayList<DebuggerSession>()
  val breakpointManager = BreakpointManager(project)

  companion object {
    private val KEY = Key<DebuggerManagerEx>("DebuggerManagerEx")

    fun getInstanceEx(project: Project): DebuggerManagerEx = project.getOrCreateUserData(KEY) { DebuggerManagerEx(project) }
  }
}

class DebuggerSession(val process: DebugProcessImpl)

interface PositionManager

/** The host calls each registered factory for every debug process, before the debuggee runs. */
abstract class PositionManagerFactory {
  abstract fun createPositionManager(process: DebugProcess): PositionManager?
}

/** A 0-based [line] of [file]. */
class SourcePosition(val file: PsiFile, val line: Int) {
  val elementAt: PsiElement? get() = file.findStatementAt(line)
}

object JavaDebuggerBundle {
  private val messages = mapOf(
    "evaluation.error.method.exception" to "Method threw ''{0}'' exception.",
    "title.error.evaluating.breakpoint.condition" to "Error evaluating breakpoint condition",
  )

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(messages.getValue(key), *params)
}
