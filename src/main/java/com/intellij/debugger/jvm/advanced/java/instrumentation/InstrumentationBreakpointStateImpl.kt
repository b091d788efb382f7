/*
 * Holds one breakpoint's instrumentation state and switches it on or off inside the debuggee. A
 * switch writes the negated mode into the fragment class's static isDisabled field, which the
 * generated code checks first. It then re-creates or deletes the breakpoint request on the
 * fragment's hit method. fragmentClassType must be set before any switch. hitRequestor and
 * hitMethod are used only when a hit requestor has been set.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.DebuggerUtils
import com.intellij.debugger.engine.InstrumentationBreakpointState
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.debugger.engine.requests.RequestManagerImpl
import com.intellij.debugger.requests.RequestManager
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import com.sun.jdi.ClassType
import com.sun.jdi.Method

class InstrumentationBreakpointStateImpl(
    override val instrumentationId: Int,
    val diagnostic: DiagnosticInstrumentationData,
    val instrumentedExpression: TextWithImports,
) : InstrumentationBreakpointState {
    lateinit var originalRequestor: Requestor
    /**
     * The loaded fragment class whose isDisabled field is written; it must be set before
     * updateInstrumentationModeEnabled runs.
     */
    var fragmentClassType: ClassType? = null
    var hitRequestor: FilteredRequestor? = null
    /**
     * The fragment's hit method; the request goes on its location at code index 0.
     */
    var hitMethod: Method? = null

    override var isInstrumentationModeEnabled: Boolean = false

    internal var hitStatisticsResult: BreakpointInstrumentationOutcome? = null

    override fun updateInstrumentationModeEnabled(requestManager: RequestManager, newEnableState: Boolean) {
        // An unchanged state returns early, so repeated calls neither rewrite the field nor add a
        // second request.
        if (newEnableState == isInstrumentationModeEnabled) {
            return
        }
        isInstrumentationModeEnabled = newEnableState

        // performing this to invert 'isDisabled' property
        val instrumentationClass = fragmentClassType ?: throw IllegalStateException("Cannot update instrumentation mode when fragment class type is not set")
        val fieldIsDisabled = DebuggerUtils.findField(instrumentationClass, "isDisabled")
        // The value is negated, so enabling writes isDisabled = false and the fragment starts
        // evaluating; disabling writes true and it returns at once.
        instrumentationClass.setValue(fieldIsDisabled, instrumentationClass.virtualMachine().mirrorOf(!newEnableState))

        if (hitRequestor != null) {
            // when enabling, the hit requestor is added again only for the first method location
            // when disabling, it is deleted from the requestManager
            val impl = requestManager as RequestManagerImpl
            checkNotNull(hitRequestor) { "Cannot update instrumentation mode when hit requestor is not set" }
            if (newEnableState) {
                // Code index 0 is the first location of the hit method, so every call of that
                // method reaches the request.
                val breakpointRequest = impl.createBreakpointRequest(hitRequestor!!, hitMethod!!.locationOfCodeIndex(0L))
                impl.enableRequest(breakpointRequest)
                ((originalRequestor as? Breakpoint<*>)?.xBreakpoint as? XBreakpointBase<*, *, *>)?.emitBreakpointChanged()
            } else {
                impl.deleteRequest(hitRequestor!!)
            }
        }
    }
}
