/*
 * Watches breakpoint edits and drops, from each of the project's debugger sessions, any
 * instrumentation state that no longer matches the edited breakpoint. For every session it looks
 * up the Java breakpoint's instrumented state. If the breakpoint is still to be instrumented with
 * the same expression, the state is kept. Otherwise the stored info is deleted at once, and
 * removal of its hit request is queued on that session's debugger manager thread.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.engine.evaluation.TextWithImportsImpl
import com.intellij.debugger.engine.events.DebuggerCommandImpl
import com.intellij.debugger.engine.shouldInstrumentBreakpoint
import com.intellij.debugger.ui.breakpoints.BreakpointManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointListener
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase

/**
 * When a breakpoint changes, drops its instrumentation information in every debug session,
 * unless the breakpoint is still instrumented with the same expression.
 */
class BreakpointsListenerForInstrumentation(val project: Project) : XBreakpointListener<XBreakpoint<*>> {
  override fun breakpointChanged(breakpoint: XBreakpoint<*>) {
    @Suppress("DEPRECATION") val javaBreakpoint =
      BreakpointManager.getJavaBreakpoint(breakpoint) ?: return
    val xBreakpointBase = breakpoint as? XBreakpointBase<*, *, *>

    val debuggerManager = DebuggerManagerEx.getInstanceEx(project)
    for (session in debuggerManager.sessions) {
      val debugProcess = session.process
      @Suppress("DEPRECATION") val requestsManager = debugProcess.requestsManager
      // Sessions with no instrumentation info for this breakpoint, or info of another state type,
      // are skipped.
      val instrumentationBreakpointState = requestsManager.getInstrumentationInfo(javaBreakpoint) as? InstrumentationBreakpointStateImpl ?: continue
      if (xBreakpointBase != null) {
        // When the breakpoint is not an `XBreakpointBase`, this comparison is skipped and the info
        // is always dropped.
        if (shouldKeepInstrumentationAfterChange(xBreakpointBase, instrumentationBreakpointState)) continue
      }
      requestsManager.deleteInstrumentationInfoFor(javaBreakpoint)

      @Suppress("DEPRECATION") val debuggerManagerThread = debugProcess.debuggerContext.managerThread
      // The request is deleted inside a `DebuggerCommandImpl` scheduled on the manager thread.
      // Only the already-fetched state object is captured, so the deletion still works after the
      // info has been removed from `requestsManager` above.
      debuggerManagerThread?.schedule(object : DebuggerCommandImpl() {
        override fun action() {
          instrumentationBreakpointState.hitRequestor?.let { request ->
            requestsManager.deleteRequest(request)
          }
        }
      })
    }
  }

  /**
   * Checks whether [xBreakpoint] is still to be instrumented with the expression stored in [instrumentationInfo].
   */
  private fun shouldKeepInstrumentationAfterChange(
    xBreakpoint: XBreakpointBase<*, *, *>,
    instrumentationInfo: InstrumentationBreakpointStateImpl,
  ): Boolean {
    if (!xBreakpoint.shouldInstrumentBreakpoint()) return false
    // A non-null `hitMethod` selects comparison with the condition expression; otherwise the log
    // expression is compared.
    val expressionToReinstrument =
      if (instrumentationInfo.hitMethod != null) xBreakpoint.conditionExpression else xBreakpoint.logExpressionObject
    // The instrumentation is kept only when the current expression, converted to
    // `TextWithImports`, equals the expression that was instrumented, so any edit to its text
    // causes reinstrumentation.
    return TextWithImportsImpl.fromXExpression(expressionToReinstrument) == instrumentationInfo.instrumentedExpression
  }
}
