/*
 * Answers the agent's question about which breakpoints of a loading class to instrument. At the
 * technical breakpoint it reads the class name and compiles each matching line breakpoint. It
 * records the results with the instrumentation breakpoint manager as awaiting installation. It
 * then makes the agent method return a String[][] built in the debuggee instead of running its own
 * body.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.engine.InstrumentedTechnicalBreakpoint
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.engine.shouldInstrumentBreakpoint
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.debugger.ui.breakpoints.LineBreakpoint
import com.sun.jdi.StringReference
import com.sun.jdi.event.LocatableEvent

/**
 * Technical breakpoint in the agent's requestInstrumentedInfo(className): the class's enabled line
 * breakpoints that should be instrumented are compiled and wait for installation, and the call
 * returns one row per compiled breakpoint.
 */
internal object PrepareInstrumentationRequester : FilteredRequestor, InstrumentedTechnicalBreakpoint {
  override fun getSuspendPolicy(): String = DebuggerSettings.SUSPEND_THREAD

  override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
    val debugProcess = action.suspendContext?.debugProcess ?: return false
    val thread = event?.thread() ?: return false
    val className = (thread.frame(0).argumentValues[0] as? StringReference)?.value() ?: return false
    // mapNotNull drops breakpoints whose compilation gives null, so a rejected condition still
    // leaves the class's other breakpoints in the answer.
    val results = DebuggerManagerEx.getInstanceEx(debugProcess.project).breakpointManager.breakpoints
      .filterIsInstance<LineBreakpoint<*>>()
      .filter { it.isEnabled && it.xBreakpoint.shouldInstrumentBreakpoint() && it.className == className }
      .mapNotNull { compileJavaInstrumentation(it, debugProcess) }
    // Recorded before the agent sees the rows, so the ids it reports back later can be looked up.
    debugProcess.instrumentationBreakpointManager.addWaitingInstallationInfo(results)

    val vm = thread.virtualMachine()
    // Each result's row is mirrored into the debuggee as one String[]; the test debuggee reads
    // element 0 of a row as the breakpoint id.
    val rows = results.map { debugProcess.mirrorOfArray("java.lang.String[]", it.agentRow().map(vm::mirrorOf), thread) }
    // forceEarlyReturn makes the agent method return this array at once without running its body;
    // JDI allows this only while the thread is suspended in that frame, which SUSPEND_THREAD
    // provides.
    thread.forceEarlyReturn(debugProcess.mirrorOfArray("java.lang.String[][]", rows, thread))
    return false
  }
}
