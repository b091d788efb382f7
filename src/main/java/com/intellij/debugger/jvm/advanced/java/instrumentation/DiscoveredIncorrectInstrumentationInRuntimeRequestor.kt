/*
 * Handles the technical breakpoint that instrumented code hits when it finds its own
 * instrumentation was wrong at runtime. The requestor reads an exception text and a breakpoint id
 * from the first two arguments of the top frame. It then marks the matching installed state with a
 * runtime-error outcome on its first hit and reports the problem with that state's diagnostic.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.InstrumentedTechnicalBreakpoint
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.openapi.diagnostic.thisLogger
import com.sun.jdi.IntegerValue
import com.sun.jdi.StringReference
import com.sun.jdi.event.LocatableEvent

/**
 * See [InstrumentedTechnicalBreakpoint] for the details.
 */
internal object DiscoveredIncorrectInstrumentationInRuntimeRequestor : FilteredRequestor, InstrumentedTechnicalBreakpoint {
  /**
   * Only the thread that hit the breakpoint is suspended.
   */
  override fun getSuspendPolicy(): String = DebuggerSettings.SUSPEND_THREAD

  override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
    if (event == null) return false
    val suspendContext = action.suspendContext
    val stepThread = suspendContext?.eventThread
    // Argument 0 is expected to be the message string and argument 1 the integer id. A value of
    // another type becomes null through the safe casts instead of throwing.
    val argumentValues = event.thread().frame(0).argumentValues
    val exceptionText = (argumentValues[0] as? StringReference)?.value()
    val id = (argumentValues[1] as? IntegerValue)?.value()
    // Without an id the installed state cannot be found, so the event is logged as an error and
    // nothing is reported.
    if (suspendContext == null || stepThread == null || id == null) {
      thisLogger().error("Failed to process fallback breakpoint event: suspendContext=$suspendContext, stepThread=$stepThread, id=$id")
      return false
    }
    val instrumentationBreakpointState = suspendContext.debugProcess.instrumentationBreakpointManager.getInstalledInstrumentationState(id)
    // A hit counts as the first one only when the state exists and has no `hitStatisticsResult`
    // yet. Setting it below makes every later hit non-first, so those hits pass a null
    // `statisticsDetail`.
    val firstTimeHit = instrumentationBreakpointState != null && instrumentationBreakpointState.hitStatisticsResult == null
    if (firstTimeHit) {
      instrumentationBreakpointState.hitStatisticsResult = BreakpointInstrumentationOutcome.RUNTIME_INCORRECT_INSTRUMENTATION
    }
    val errorMessage = "Incorrect instrumentation for breakpoint with id $id: $exceptionText"
    // statistics are reported only for the first hit of the breakpoint
    reportInstrumentationProblem(
      errorMessage,
      e = null,
      diagnostics = listOfNotNull(instrumentationBreakpointState?.diagnostic),
      statisticsDetail = BreakpointInstrumentationFailDetails.INCORRECT_INSTRUMENTATION_IN_RUNTIME.takeIf { firstTimeHit },
    )
    // Returns `false` on every path, whether or not the problem was reported.
    return false
  }
}
