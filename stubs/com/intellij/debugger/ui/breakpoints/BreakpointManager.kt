// Stand-in for the host IDE's Java breakpoints: each wraps a host breakpoint and is the requestor
// that the debugger's requests for it are made under.
package com.intellij.debugger.ui.breakpoints

import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.SourcePosition
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.requests.Requestor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import com.sun.jdi.event.LocatableEvent
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

interface FilteredRequestor : Requestor {
  /** [com.intellij.debugger.settings.DebuggerSettings.SUSPEND_ALL] or SUSPEND_THREAD. */
  fun getSuspendPolicy(): String

  /** Returns whether the debuggee stays paused; false resumes the event set. */
  fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean
}

open class Breakpoint<P>(val project: Project, val xBreakpoint: XBreakpointBase<*, *, *>) : Requestor

class LineBreakpoint<P>(project: Project, xBreakpoint: XBreakpointBase<*, *, *>) : Breakpoint<P>(project, xBreakpoint) {
  val isEnabled: Boolean get() = xBreakpoint.isEnabled

  val sourcePosition: SourcePosition? by lazy {
    xBreakpoint.file.takeIf { it.isFile }?.let { SourcePosition(PsiFile(it), xBreakpoint.line) }
  }

  /** Binary name of the class that holds the breakpoint's line. */
  val className: String? get() = sourcePosition?.elementAt?.containingClassName

  override fun toString() = "Line ${xBreakpoint.line + 1} in ${xBreakpoint.file.name}"
}

class BreakpointManager(private val project: Project) {
  val breakpoints = CopyOnWriteArrayList<Breakpoint<*>>()

  /** Adds a line breakpoint on the 0-based [line] of [file]. */
  fun addLineBreakpoint(file: File, line: Int): LineBreakpoint<*> =
    LineBreakpoint<Any>(project, XBreakpointBase<Any, Any, Any>(project, file, line)).also { breakpoints += it }

  companion object {
    /**
     * The Java breakpoint is found by searching the project's list, where IntelliJ reads it from
     * the host breakpoint's user data.
     */
    fun getJavaBreakpoint(breakpoint: XBreakpoint<*>): Breakpoint<*>? =
      (breakpoint as? XBreakpointBase<*, *, *>)?.let { x -> DebuggerManagerEx.getInstanceEx(x.project).breakpointManager.breakpoints.find { it.xBreakpoint === x } }
  }
}
