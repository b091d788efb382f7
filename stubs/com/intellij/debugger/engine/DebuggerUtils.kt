// Stand-in for the host IDE's debugger engine helpers and the types it shares with the
// instrumentation engine plug-in.
package com.intellij.debugger.engine

import com.intellij.debugger.requests.RequestManager
import com.intellij.openapi.util.Key
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.sun.jdi.ClassType
import com.sun.jdi.Field
import com.sun.jdi.Method
import com.sun.jdi.ObjectReference
import com.sun.jdi.ReferenceType
import com.sun.jdi.StringReference

object DebuggerUtils {
  fun findMethod(type: ReferenceType, methodName: String, methodSignature: String): Method? = type.methodsByName(methodName, methodSignature).firstOrNull()

  fun findField(type: ReferenceType, fieldName: String): Field? = type.fieldByName(fieldName)

  /** The exception's message, read from its field without running code in the debuggee. */
  fun tryExtractExceptionMessage(exception: ObjectReference): String? =
    (exception.getValue(exception.referenceType().fieldByName("detailMessage")) as? StringReference)?.value()
}

/** A breakpoint of the instrumentation engine's own, set on the agent's or a fragment's methods. */
interface InstrumentedTechnicalBreakpoint

interface InstrumentationBreakpointState {
  val instrumentationId: Int
  var isInstrumentationModeEnabled: Boolean

  fun updateInstrumentationModeEnabled(requestManager: RequestManager, newEnableState: Boolean)
}

/** Set by a host that wants to resume the debuggee itself once a condition hit is being stepped out of. */
val INSTRUMENTATION_CONDITION_HIT_CALLBACK = Key<(SuspendContextImpl) -> Unit>("instrumentation_condition_hit_callback")

/** A breakpoint with a condition or a log expression is evaluated inside the debuggee. */
fun XBreakpoint<*>.shouldInstrumentBreakpoint(): Boolean =
  listOfNotNull(conditionExpression, logExpressionObject).any { it.expression.isNotBlank() }

enum class ClientEvaluationExceptionType { USER_EXCEPTION, MISCOMPILED }

/**
 * Tells an exception of the user's code from a fault of the generated code: the JVM throws a
 * [LinkageError] (no such method or field, verify or access errors, ...) when the generated code does
 * not fit the classes that it runs against; a failing static initializer is the user's.
 */
fun extractTypeFromClientException(exception: ObjectReference, isCompiledFragment: Boolean): ClientEvaluationExceptionType {
  val types = generateSequence(exception.referenceType() as? ClassType) { it.superclass() }.map { it.name() }.toList()
  return if ("java.lang.LinkageError" in types && "java.lang.ExceptionInInitializerError" !in types) ClientEvaluationExceptionType.MISCOMPILED
  else ClientEvaluationExceptionType.USER_EXCEPTION
}
