/*
 * Handles the event raised when instrumentation code in the debuggee reports an internal error. It
 * reads the stopped method's arguments to get the message, the affected instrumentation ids and,
 * optionally, the user class bytecode. It looks up diagnostics for those ids and reports the
 * problem with a failure detail chosen by whether bytecode was sent. processLocatableEvent returns
 * false on every path.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.InstrumentedTechnicalBreakpoint
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.openapi.diagnostic.thisLogger
import com.sun.jdi.ArrayReference
import com.sun.jdi.ByteValue
import com.sun.jdi.StringReference
import com.sun.jdi.event.LocatableEvent

internal object InternalErrorDuringInstrumentationRequestor : FilteredRequestor, InstrumentedTechnicalBreakpoint {
    override fun getSuspendPolicy(): String = "SuspendThread"

    override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
        event ?: return false
        val suspendContext = action.suspendContext
        val stepThread = suspendContext?.eventThread

        // Frame 0 is the method that hit the request; arguments are read by position: 0 is the
        // message, 1 the id array, 2 the bytecode.
        val argumentValues = event.thread().frame(0).argumentValues
        val errorMessage = (argumentValues.getOrNull(0) as? StringReference)?.value()
        val instrumentationArray = argumentValues.getOrNull(1)
        val instrumentationIds = extractBreakpointIds(instrumentationArray)
        val userClass = argumentValues.getOrNull(2)
        // This is null when the third argument is absent or not an array; elements that are not
        // bytes are dropped.
        val userClassBytecode = (userClass as? ArrayReference)?.values?.mapNotNull { (it as? ByteValue)?.byteValue() }

        // Without a suspend context, thread or ids nothing can be looked up, so only an error is
        // logged and no problem report is made.
        if (suspendContext == null || stepThread == null || instrumentationIds == null) {
            thisLogger().error("Failed to process fallback breakpoint event: suspendContext=$suspendContext, stepThread=$stepThread, ids=${instrumentationIds?.joinToString(",")}")
            return false
        }

        val instrumentationBreakpointManager = suspendContext.debugProcess.instrumentationBreakpointManager
        val logData = instrumentationBreakpointManager.getDiagnosticsForInstrumentationIds(instrumentationIds)

        // Bytecode present means the instrumented user class became invalid; otherwise the agent
        // failed to finish.
        val statisticsDetail = if (userClassBytecode != null) {
            BreakpointInstrumentationFailDetails.INSTRUMENTED_USER_CLASS_BECOME_NOT_VALID
        } else {
            BreakpointInstrumentationFailDetails.AGENT_FAILED_TO_FINISH_INSTRUMENTATION
        }

        val ids = instrumentationIds.joinToString(",")
        val baseErrorMessage = "Internal error from instrumentation with ids $ids: $errorMessage"
        reportInstrumentationProblem(baseErrorMessage, null, logData, statisticsDetail, userClassBytecode)

        return false
    }
}
