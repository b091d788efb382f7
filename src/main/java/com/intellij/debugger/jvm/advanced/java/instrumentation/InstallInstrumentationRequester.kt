/*
 * Reacts to the agent's success report. At the technical breakpoint it reads the class loader and
 * the installed ids from the agent method's arguments. It then asks the instrumentation breakpoint
 * manager to resolve their installation status for that loader within the current suspend context.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.InstrumentedTechnicalBreakpoint
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.sun.jdi.ClassLoaderReference
import com.sun.jdi.event.LocatableEvent

/**
 * Technical breakpoint in the agent's successfullyInstrumented(loader, ids): the fragments of those
 * ids are installed in that loader.
 */
internal object InstallInstrumentationRequester : FilteredRequestor, InstrumentedTechnicalBreakpoint {
  override fun getSuspendPolicy(): String = DebuggerSettings.SUSPEND_THREAD

  override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
    val suspendContext = action.suspendContext ?: return false
    val argumentValues = event?.thread()?.frame(0)?.argumentValues ?: return false
    // A null or non-loader first argument fails the cast, and the event is dropped.
    val classLoader = argumentValues[0] as? ClassLoaderReference ?: return false
    // A null result from extractBreakpointIds also drops the event, so the manager is never called
    // with partial data.
    val ids = extractBreakpointIds(argumentValues[1]) ?: return false
    suspendContext.debugProcess.instrumentationBreakpointManager.resolveInstallationStatus(suspendContext, ids, classLoader)
    return false
  }
}
