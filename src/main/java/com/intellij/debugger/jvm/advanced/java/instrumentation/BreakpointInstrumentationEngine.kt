/*
 * Connects the debugger to instrumented breakpoint code running in the target JVM. It checks the
 * agent's version fields, places entry breakpoints on the transformer's reporting methods, and
 * installs a hit requestor for each instrumented breakpoint. When a hit arrives, the requestor
 * records a one-time statistics outcome, may ask the user about an exception passed in, and then
 * steps out of the hit method so the thread moves on to user code. A per-process manager stored as
 * user data keeps the installed states. The mute flag is mirrored into a static field of the
 * transformer class and updated through a session listener.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.JavaDebuggerBundle
import com.intellij.debugger.engine.ClientEvaluationExceptionType
import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerUtils
import com.intellij.debugger.engine.INSTRUMENTATION_CONDITION_HIT_CALLBACK
import com.intellij.debugger.engine.InstrumentedTechnicalBreakpoint
import com.intellij.debugger.engine.RequestHint
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.events.SuspendContextCommandImpl
import com.intellij.debugger.engine.extractTypeFromClientException
import com.intellij.debugger.impl.DebuggerUtilsImpl
import com.intellij.debugger.requests.ClassPrepareRequestor
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.settings.DebuggerSettings
import com.intellij.debugger.ui.breakpoints.FilteredRequestor
import com.intellij.debugger.ui.breakpoints.LineBreakpoint
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.getOrCreateUserData
import com.intellij.xdebugger.XDebugSessionListener
import com.sun.jdi.ArrayReference
import com.sun.jdi.ClassType
import com.sun.jdi.Field
import com.sun.jdi.IntegerValue
import com.sun.jdi.Method
import com.sun.jdi.ObjectReference
import com.sun.jdi.ReferenceType
import com.sun.jdi.Value
import com.sun.jdi.event.LocatableEvent
import com.sun.jdi.request.EventRequest
import com.sun.jdi.request.StepRequest

/**
 * This file is JVM part of Breakpoint Instrumentation Engine.
 * This file handles receiving messages from the 'server part' in instrumented Java code and processes them.
 */


// Breakpoint manager

private val INSTRUMENTATION_BREAKPOINT_MANAGER = Key<InstrumentationBreakpointManager>("instrumentation_manager")

/**
 * Creates the manager on first access and caches it on the process under a private key, so every
 * caller on the same process shares one registry of installed states.
 */
val DebugProcessImpl.instrumentationBreakpointManager: InstrumentationBreakpointManager
  get() = getOrCreateUserData(INSTRUMENTATION_BREAKPOINT_MANAGER,
                              { InstrumentationBreakpointManager(this) })


/**
 * Represents a breakpoint request installed with an instrumentation engine.
 *
 * @instrumentationBreakpointState state of the breakpoint that holds instrumentation details and statistics.
 * @originalRequestor original line breakpoint that holds data like breakpoint condition, line number and more. This breakpoint
 * may get deleted or modified.
 */
fun installInstrumentationBreakpointRequest(debugProcess: DebugProcessImpl, method: Method, instrumentationBreakpointState: InstrumentationBreakpointStateImpl,
                                            originalRequestor: Requestor) {
  // The state is registered before its hit requestor and method are filled in below.
  debugProcess.instrumentationBreakpointManager.addInstalledInstrumentationState(instrumentationBreakpointState)

  val language = instrumentationBreakpointState.diagnostic.language

  // Requestor for the hit method of one instrumented breakpoint. Every return is false; the
  // visible effect of a hit is the step request issued at the end.
  val hitRequestor = object : FilteredRequestor, InstrumentedTechnicalBreakpoint {
    // All threads are suspended while the hit is handled, which lets the code read frame 0 of the
    // event thread and its arguments.
    override fun getSuspendPolicy(): String = DebuggerSettings.SUSPEND_ALL

    override fun processLocatableEvent(action: SuspendContextCommandImpl, event: LocatableEvent?): Boolean {
      // The cast assumes the original requestor is a LineBreakpoint. A disabled breakpoint or
      // muted breakpoints turn the hit into a no-op, even though the instrumented code still
      // entered the hit method.
      if (!(originalRequestor as LineBreakpoint<*>).isEnabled || debugProcess.areBreakpointsMuted())
        return false
      if (event == null) return false
      val context = action.suspendContext ?: return false
      val project = context.debugProcess.project
      val thread = context.eventThread ?: return false

      val location = event.location()
      // Reads the first argument of the hit method. An object reference is treated as an exception
      // raised while checking the condition; any other value, such as null or a primitive, counts
      // as a normal hit.
      val argumentValue = event.thread().frame(0).argumentValues[0]
      if (argumentValue is ObjectReference) {
        val exceptionType = extractTypeFromClientException(argumentValue, true)
        // Only USER_EXCEPTION is charged to the user's condition. Any other classification is
        // logged as an error and recorded as a miscompilation outcome.
        val outcome = if (exceptionType != ClientEvaluationExceptionType.USER_EXCEPTION) {
          Logger.getInstance(javaClass)
            .error("Unexpected exception in instrumentation call: " + argumentValue.referenceType().name() + ": " + DebuggerUtils.tryExtractExceptionMessage(argumentValue))
          BreakpointInstrumentationOutcome.RUNTIME_MISCOMPILATION_EXCEPTION
        }
        else {
          BreakpointInstrumentationOutcome.RUNTIME_USER_EXCEPTION
        }
        // hitStatisticsResult works as a once-only flag: only the first outcome of a state is
        // logged. For example, a success followed later by an exception logs just SUCCESS_HIT.
        if (instrumentationBreakpointState.hitStatisticsResult == null) {
          instrumentationBreakpointState.hitStatisticsResult = outcome
          BreakpointInstrumentationStatisticsCollector.logInstrumentationOutcome(project, instrumentationBreakpointState.diagnostic.instrumentationKind, outcome, language)
        }
        val message = JavaDebuggerBundle.message("evaluation.error.method.exception", argumentValue.referenceType().name())
        val title = JavaDebuggerBundle.message("title.error.evaluating.breakpoint.condition")
        val requestorName = DebuggerUtilsImpl.getRequestorStringForUser(originalRequestor)
        // If the user declines to pause, the method returns without stepping. Otherwise it falls
        // through to the same stepping as a successful hit.
        if (!DebuggerUtilsImpl.askAboutPauseOnException(project, requestorName, message, title))
          return false
      }
      else if (instrumentationBreakpointState.hitStatisticsResult == null) {
        instrumentationBreakpointState.hitStatisticsResult = BreakpointInstrumentationOutcome.SUCCESS_HIT
        BreakpointInstrumentationStatisticsCollector.logInstrumentationOutcome(project, instrumentationBreakpointState.diagnostic.instrumentationKind, BreakpointInstrumentationOutcome.SUCCESS_HIT, language)
      }

      // Declaring type of the hit method, compared against the current frame by the step hint
      // below.
      val type = location.method().declaringType()

      val nextStepHint: RequestHint = object : RequestHint(thread, context, StepRequest.STEP_MIN, StepRequest.STEP_OUT, null) {
        // While the current frame is still in the hit method's type, the hint keeps stepping out;
        // elsewhere it returns 0. If instrumentation mode was switched off in the meantime, it
        // returns STOP at once.
        override fun getNextStepDepth(context: SuspendContextImpl): Int {
          if (!instrumentationBreakpointState.isInstrumentationModeEnabled) return RequestHint.STOP
          val thisType = context.frameProxy?.location()?.declaringType()
          if (thisType == type)
            return StepRequest.STEP_OUT
          return 0
        }

        override fun getExplicitSuspendPolicy(): Int {
          // Only the event thread is suspended by this step, so other threads keep running.
          return EventRequest.SUSPEND_EVENT_THREAD
        }
      }
      // Starts a line-sized step out of the hit method using the hint above, suspending only this
      // thread.
      context.debugProcess.doStep(context, thread, StepRequest.STEP_LINE, StepRequest.STEP_OUT, nextStepHint, null, EventRequest.SUSPEND_EVENT_THREAD)
      // An optional callback stored on the process is called right after the step is scheduled,
      // with the same suspend context.
      val resumeImmediate = context.debugProcess.getUserData(INSTRUMENTATION_CONDITION_HIT_CALLBACK)
      if (resumeImmediate != null)
        resumeImmediate(context)
      return false
    }
  }

  // Completes the state with the hit method, its class and the requestor. The cast requires the
  // hit method to be declared in a class, not an interface.
  instrumentationBreakpointState.hitMethod = method
  instrumentationBreakpointState.fragmentClassType = method.declaringType() as ClassType
  instrumentationBreakpointState.hitRequestor = hitRequestor
  // The mode is reset to false before the update is asked to enable it, so the update always
  // starts from the disabled state.
  instrumentationBreakpointState.isInstrumentationModeEnabled = false
  instrumentationBreakpointState.updateInstrumentationModeEnabled(debugProcess.requestsManager, true)

  val project = debugProcess.project
  // One SUCCESSFULLY_INSTALLED event is logged per call, after the state has been filled in.
  BreakpointInstrumentationStatisticsCollector.logInstrumentationOutcome(project, instrumentationBreakpointState.diagnostic.instrumentationKind,
                                                                         BreakpointInstrumentationOutcome.SUCCESSFULLY_INSTALLED, language)
}


// Install special debug process breakpoints

private val LOG: Logger
  get() = Logger.getInstance(InstrumentationBpFakePositionManagerFactory::class.java)

// TODO Do not hardcode values here
private val reportInstrumentationFailedMethodName = "reportInstrumentationFailed"
/**
 * Name of the agent transformer class whose methods receive the entry breakpoints.
 */
private const val instrumentedBreakpointTransformerClass = "com.intellij.rt.debugger.agent.InstrumentationBreakpointTransformer"
/**
 * Agent class whose static fields below carry the protocol versions.
 */
private const val debuggerAgentClass = "com.intellij.rt.debugger.agent.DebuggerAgent"
private const val breakpointInstrumentationCurrentVersionFieldName = "BREAKPOINT_INSTRUMENTATION_CURRENT_VERSION"
private const val breakpointInstrumentationMinVersionFieldName = "BREAKPOINT_INSTRUMENTATION_MIN_VERSION"
/**
 * Protocol version the IDE speaks; the agent must accept it, meaning its minimum version must not
 * exceed it.
 */
private const val requiredBreakpointInstrumentationVersion = 6
/**
 * Lowest agent current version the IDE accepts.
 */
private const val minBreakpointInstrumentationVersion = 6

/**
 * Checks run in order, so a too-fresh agent wins over the other cases. Example: current 7, min 5
 * passes both bounds (5 ≤ 6, 7 ≥ 6), and since 7 ≠ 6 it gives VERSION_MISMATCH. Current 6, min 7
 * gives AGENT_TOO_FRESH even though the current version matches.
 */
private fun getBreakpointInstrumentationAgentCompatibility(
  agentCurrentVersion: Int,
  agentMinVersion: Int
): BreakpointInstrumentationAgentCompatibility =
  when {
    agentMinVersion > requiredBreakpointInstrumentationVersion -> BreakpointInstrumentationAgentCompatibility.AGENT_TOO_FRESH
    agentCurrentVersion < minBreakpointInstrumentationVersion -> BreakpointInstrumentationAgentCompatibility.AGENT_TOO_OLD
    agentCurrentVersion != requiredBreakpointInstrumentationVersion -> BreakpointInstrumentationAgentCompatibility.VERSION_MISMATCH
    else -> BreakpointInstrumentationAgentCompatibility.EXACT_MATCH
  }

/**
 * Installs at once if the transformer is already loaded. Otherwise it defers installation to a
 * class-prepare event for that class.
 */
internal fun DebugProcessImpl.addInstrumentationEngineBreakpoints() {
  val instrumentationClass = findClass(null, instrumentedBreakpointTransformerClass, null)

  if (instrumentationClass is ClassType) {
    installInstrumentationEngineBreakpoints(this, instrumentationClass)
  } else {
    val request = requestsManager.createClassPrepareRequest(object: ClassPrepareRequestor {
      override fun processClassPrepare(debuggerProcess: DebugProcess, referenceType: ReferenceType) {
        // The prepare request is matched by name, and installation happens only when the prepared
        // type is a class.
        if (referenceType.name() == instrumentedBreakpointTransformerClass && referenceType is ClassType) {
          installInstrumentationEngineBreakpoints(this@addInstrumentationEngineBreakpoints, referenceType)
        }
      }
    }, instrumentedBreakpointTransformerClass)
    // createClassPrepareRequest may return null, in which case nothing is enabled and installation
    // never happens.
    request?.enable()
  }
}

/**
 * Resolves the reporting methods, puts an entry breakpoint on each, hands the check methods to the
 * process and keeps the mute field in sync.
 */
private fun installInstrumentationEngineBreakpoints(debugProcess: DebugProcessImpl, instrumentationClass: ClassType) {
  if (!isBreakpointInstrumentationAgentCompatible(debugProcess)) return

  val requestsManager = debugProcess.requestsManager

  // Each entry pairs a requestor with a method name and JVM descriptor, which must match the
  // agent's method exactly for lookup to succeed.
  val list = listOf(
    InstrumentationEngineBpData(PrepareInstrumentationRequester, "requestInstrumentedInfo", "(Ljava/lang/String;)[[Ljava/lang/String;"),
    InstrumentationEngineBpData(InstallInstrumentationRequester, "successfullyInstrumented", "(Ljava/lang/ClassLoader;[I)V"),
    // TODO Allow only ids array as input for the reportInstrumentationFailed. Return a new breakpoint type.
    InstrumentationEngineBpData(InternalErrorDuringInstrumentationRequestor, reportInstrumentationFailedMethodName, "(Ljava/lang/String;[I[B)V"),
    InstrumentationEngineBpData(DiscoveredIncorrectInstrumentationInRuntimeRequestor, "reportIncorrectInstrumentation", "(Ljava/lang/String;I)V"),
    InstrumentationEngineBpData(DiagnosticRequestor, "impossibleToInstrument", "(Ljava/lang/String;I)V")
  )

  // All methods are resolved before any request is created, so one missing method logs an error
  // and leaves nothing installed.
  for (bpData in list) {
    val method = DebuggerUtils.findMethod(instrumentationClass, bpData.methodName, bpData.descriptor)
    if (method == null) {
      LOG.error("Cannot find method ${bpData.methodName} in ${instrumentationClass.name()}")
      return
    } else {
      bpData.method = method
    }
  }

  // A missing helper method or field returns without logging, again before any breakpoint request
  // exists.
  val enterBreakpointCheckFn = DebuggerUtils.findMethod(instrumentationClass, "enterBreakpointCheck", "()Z") ?: return
  val checkIsDoneFn = DebuggerUtils.findMethod(instrumentationClass, "checkIsDone", "()V") ?: return
  val fieldForIsUnmutedState = DebuggerUtils.findField(instrumentationClass, "isUnmutedState") ?: return

  for (bpData in list) {
    val method = bpData.method!!
    // Code index 0 is the first instruction, so each request fires on method entry with the
    // arguments in frame 0.
    val location = method.locationOfCodeIndex(0)
    val breakpointRequest = requestsManager.createBreakpointRequest(bpData.filteredRequestor, location)
    requestsManager.enableRequest(breakpointRequest)
  }

  debugProcess.setIsUnderBreakpointCheckFn(enterBreakpointCheckFn, checkIsDoneFn)
  // Pushes the current mute state once, before the listener starts forwarding later changes.
  setIsMutedState(instrumentationClass, fieldForIsUnmutedState, debugProcess.areBreakpointsMuted())

  // Requires an attached XDebugProcess; a null value throws here, after the breakpoint requests
  // have been enabled.
  val xdebugSession = debugProcess.xdebugProcess!!.session
  xdebugSession.addSessionListener(object: XDebugSessionListener {
    override fun breakpointsMuted(muted: Boolean) {
      setIsMutedState(instrumentationClass, fieldForIsUnmutedState, muted)
    }
  })
}

/**
 * Every failure path logs an error and returns false. A version mismatch only warns and still
 * allows installation.
 */
private fun isBreakpointInstrumentationAgentCompatible(debugProcess: DebugProcessImpl): Boolean {
  val debuggerAgent = debugProcess.findClass(null, debuggerAgentClass, null) as? ClassType
  if (debuggerAgent == null) {
    return errorAndSkip("Cannot install breakpoint instrumentation engine breakpoints: $debuggerAgentClass is not available")
  }

  val agentCurrentVersion = readStaticIntField(debuggerAgent, breakpointInstrumentationCurrentVersionFieldName)
  if (agentCurrentVersion == null) {
    return errorAndSkip(
      "Cannot install breakpoint instrumentation engine breakpoints: $debuggerAgentClass does not expose $breakpointInstrumentationCurrentVersionFieldName"
    )
  }

  val agentMinVersion = readStaticIntField(debuggerAgent, breakpointInstrumentationMinVersionFieldName)
  if (agentMinVersion == null) {
    return errorAndSkip(
      "Cannot install breakpoint instrumentation engine breakpoints: $debuggerAgentClass does not expose $breakpointInstrumentationMinVersionFieldName"
    )
  }

  return when (getBreakpointInstrumentationAgentCompatibility(agentCurrentVersion, agentMinVersion)) {
    BreakpointInstrumentationAgentCompatibility.EXACT_MATCH -> true
    BreakpointInstrumentationAgentCompatibility.VERSION_MISMATCH -> {
      LOG.warn(
        "Breakpoint instrumentation agent version mismatch: IDE requires version $requiredBreakpointInstrumentationVersion, " +
        "agent current version is $agentCurrentVersion, agent minimum supported IDE version is $agentMinVersion"
      )
      true
    }
    BreakpointInstrumentationAgentCompatibility.AGENT_TOO_OLD -> errorAndSkip(
      "Breakpoint instrumentation agent is too old: agent current version is $agentCurrentVersion, " +
      "IDE supports agent versions starting from $minBreakpointInstrumentationVersion"
    )
    BreakpointInstrumentationAgentCompatibility.AGENT_TOO_FRESH -> errorAndSkip(
      "Breakpoint instrumentation agent is too fresh: agent minimum supported IDE version is $agentMinVersion, " +
      "IDE requires version $requiredBreakpointInstrumentationVersion"
    )
  }
}

/**
 * Returns null when the static field is missing or does not hold an int value.
 */
private fun readStaticIntField(classType: ClassType, fieldName: String): Int? {
  val field = DebuggerUtils.findField(classType, fieldName) ?: return null
  return (classType.getValue(field) as? IntegerValue)?.value()
}

private fun setIsMutedState(instrumentationClass: ClassType, fieldForIsUnmutedState: Field, muted: Boolean) {
  // The field stores the inverse of muted, written as a boolean mirror into the target VM.
  instrumentationClass.setValue(fieldForIsUnmutedState, instrumentationClass.virtualMachine().mirrorOf(!muted))
}

/**
 * Logs an error and returns false, so callers can report and reject in one return.
 */
private fun errorAndSkip(message: String): Boolean {
  LOG.error(message)
  return false
}

// Non-integer elements of the ids array are skipped
internal fun extractBreakpointIds(idsArgument: Value?): List<Int>? =
  (idsArgument as? ArrayReference)?.values?.mapNotNull { (it as? IntegerValue)?.intValue() }
