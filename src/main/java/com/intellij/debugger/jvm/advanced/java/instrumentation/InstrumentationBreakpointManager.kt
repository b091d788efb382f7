/*
 * Tracks breakpoint instrumentation from id allocation, through prepared compilation results
 * waiting for installation, to installed breakpoint states. Callers take an id, register prepared
 * results as waiting, then either mark an id impossible or resolve it inside a suspend context.
 * Resolving removes the waiting entry, loads the compiled classes through the given class loader
 * and builds a state that is registered with the requests manager. Installed states sit in a
 * weak-value map, so a lookup can return null once nothing else holds the state. Each failing
 * entry is reported or skipped on its own, and the loop continues with the next one.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerUtils
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.util.containers.ContainerUtil
import com.sun.jdi.ClassLoaderReference
import com.sun.jdi.ClassType
import com.sun.jdi.Method

class InstrumentationBreakpointManager(val debugProcess: DebugProcessImpl) {
    /**
     * Next id to hand out; ids start at 0 and grow by one per request.
     */
    private var currentInstrumentationCompilationIndex = 0
    /**
     * Values are weakly held, so an entry can disappear once its state is no longer strongly
     * referenced elsewhere.
     */
    private val instrumentationMap: MutableMap<Int, InstrumentationBreakpointStateImpl> = ContainerUtil.createWeakValueMap()

    /**
     * Keyed by the compilation data's instrumentationId; an entry leaves this map when it is
     * marked impossible or picked up for resolution.
     */
    private val waitingInstallationInfo: MutableMap<Int, PrepareInstrumentationResult> = mutableMapOf()

    fun requestInstrumentationId(): Int {
        // Post-increment returns the old value, so the first call yields 0 and the second yields
        // 1.
        return currentInstrumentationCompilationIndex++
    }

    fun addInstalledInstrumentationState(instrumentationState: InstrumentationBreakpointStateImpl) {
        instrumentationMap[instrumentationState.instrumentationId] = instrumentationState
    }

    fun getInstalledInstrumentationState(instrumentationId: Int): InstrumentationBreakpointStateImpl? {
        return instrumentationMap[instrumentationId]
    }

    fun addWaitingInstallationInfo(preparationResults: List<PrepareInstrumentationResult>) {
        // associateBy keeps the last result for a duplicated id, and putAll replaces any waiting
        // entry with the same id.
        waitingInstallationInfo.putAll(preparationResults.associateBy { it.compilationData.instrumentationId })
    }

    fun instrumentationIsImpossible(instrumentationId: Int) {
        // A null result means the id was never registered or was already consumed; the error is
        // logged, and the elvis below then returns without recording statistics.
        val impossibleInstrumentationData = waitingInstallationInfo.remove(instrumentationId)
        if (impossibleInstrumentationData == null) {
            thisLogger().error("No instrumentation found for ID: $instrumentationId")
        }

        val compilationData = impossibleInstrumentationData?.compilationData ?: return
        BreakpointInstrumentationStatisticsCollector.logInstrumentationOutcome(
            debugProcess.project,
            compilationData.instrumentationKind,
            BreakpointInstrumentationOutcome.INSTRUMENTATION_IS_IMPOSSIBLE,
            compilationData.diagnostic.language,
        )
    }

    fun resolveInstallationStatus(
        suspendContext: SuspendContextImpl,
        toInstall: List<Int>,
        classLoaderReference: ClassLoaderReference
    ) {
        // Ids that are not waiting are dropped silently, and entries are removed before loading,
        // so a failure below leaves nothing to retry.
        val toProcess = toInstall.mapNotNull { waitingInstallationInfo.remove(it) }
        // The suspend context must have a frame proxy, otherwise the non-null assertion throws
        // before any entry is processed.
        val evaluationContext = EvaluationContextImpl(suspendContext, suspendContext.frameProxy!!)

        for (p in toProcess) {
            val instrumentationCompilationData = p.compilationData

            // If the classes fail to load, this entry is skipped without a report from this
            // method.
            if (!instrumentationCompilationData.loadClasses(evaluationContext, classLoaderReference)) {
                continue
            }

            val debugProcess = suspendContext.debugProcess
            val breakpointEntryClassName = instrumentationCompilationData.className
            val diagnostic = instrumentationCompilationData.diagnostic
            val breakpointEntryClass = debugProcess.findClass(evaluationContext, breakpointEntryClassName, classLoaderReference)
            if (breakpointEntryClass == null) {
                reportInstrumentationProblem(
                    "Cannot find cls compiled for $breakpointEntryClassName",
                    diagnostic,
                    BreakpointInstrumentationFailDetails.LOADING_NO_FRAGMENT_ENTRY_CLASS
                )
                continue
            }

            var hitMethod: Method? = null
            // Only conditional instrumentation needs the hit method; other kinds fall through to
            // the branch that enables the fragment class.
            if (instrumentationCompilationData.instrumentationKind == BreakpointInstrumentationKind.CONDITIONAL) {
                val method: Method? = DebuggerUtils.findMethod(breakpointEntryClass, breakpointHitMethodName, breakpointHitDescriptor)

                if (method == null) {
                    reportInstrumentationProblem(
                        "Cannot find method $breakpointHitMethodName in $breakpointEntryClassName",
                        diagnostic,
                        BreakpointInstrumentationFailDetails.LOADING_NO_FRAGMENT_ENTRY_METHOD
                    )
                    continue
                } else {
                    hitMethod = method
                }
            }

            val stateImpl = InstrumentationBreakpointStateImpl(
                instrumentationCompilationData.instrumentationId,
                diagnostic,
                instrumentationCompilationData.instrumentedExpression
            )
            // A missing requestor throws here and aborts the remaining entries.
            stateImpl.originalRequestor = instrumentationCompilationData.originalRequestor!!

            if (hitMethod != null) {
                val originalRequestor = instrumentationCompilationData.originalRequestor!!
                installInstrumentationBreakpointRequest(
                    debugProcess,
                    hitMethod,
                    stateImpl,
                    originalRequestor
                )
            } else {
                // Non-conditional instrumentation: enable the fragment class directly
                stateImpl.isInstrumentationModeEnabled = false
                // The cast assumes the entry class is a class type; any other reference type
                // throws.
                stateImpl.fragmentClassType = breakpointEntryClass as ClassType
                // The flag was cleared just above, so this call always sees a change from false to
                // true.
                stateImpl.updateInstrumentationModeEnabled(debugProcess.requestsManager, true)

                BreakpointInstrumentationStatisticsCollector.logInstrumentationOutcome(
                    debugProcess.project,
                    stateImpl.diagnostic.instrumentationKind,
                    BreakpointInstrumentationOutcome.SUCCESSFULLY_INSTALLED,
                    stateImpl.diagnostic.language
                )
            }

            // Both branches reach this point, so every entry that survives the checks is
            // registered with the requests manager.
            debugProcess.requestsManager.addInstrumentationInfo(stateImpl.originalRequestor, stateImpl)
        }
    }

    /**
     * Reads without removing, so ids already resolved or marked impossible contribute nothing to
     * the result.
     */
    fun getDiagnosticsForInstrumentationIds(instrumentedIds: List<Int>): List<DiagnosticInstrumentationData> =
        instrumentedIds.mapNotNull { waitingInstallationInfo[it]?.compilationData?.diagnostic }
}
