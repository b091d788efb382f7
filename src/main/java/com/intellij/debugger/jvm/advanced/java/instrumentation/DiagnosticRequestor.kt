/*
 * Handles the agent's report that a breakpoint cannot be instrumented. At this technical
 * breakpoint it reads the id from the agent method's second argument and hands it to the
 * instrumentation breakpoint manager.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.InstrumentedTechnicalBreakpoint
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.sun.jdi.IntegerValue
import com.sun.jdi.event.LocatableEvent

/**
 * Technical breakpoint in the agent's impossibleToInstrument(reason, id).
 */
internal object DiagnosticRequestor : FilteredRequestor, InstrumentedTechnicalBreakpoint {
  override fun getSuspendPolicy(): String = DebuggerSettings.SUSPEND_THREAD

  override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
    val debugProcess = action.suspendContext?.debugProcess ?: return false
    // A missing frame or argument, or a second argument that is not an int, makes the event be
    // ignored.
    val id = (event?.thread()?.frame(0)?.argumentValues?.getOrNull(1) as? IntegerValue)?.value() ?: return false
    // In the test, an id the manager does not know, such as 999, ends in an error log.
    debugProcess.instrumentationBreakpointManager.instrumentationIsImpossible(id)
    return false
  }
}
