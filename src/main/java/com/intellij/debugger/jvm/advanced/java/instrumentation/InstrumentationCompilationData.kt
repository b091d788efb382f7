/*
 * Describes one compiled instrumentation: its id, kind, expression and diagnostics, plus
 * loadClasses, which defines the compiled classes in the debuggee through a given class loader.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.debugger.requests.Requestor
import com.sun.jdi.ClassLoaderReference

interface InstrumentationCompilationData {
    val instrumentationId: Int
    var originalRequestor: Requestor?
    val instrumentationKind: BreakpointInstrumentationKind
    var instrumentedExpression: TextWithImports
    val diagnostic: DiagnosticInstrumentationData
    /**
     * The class name comes from the id alone, e.g. id 7 gives
     * Instrumentation$Generated$Condition$7, so each id has its own class name.
     */
    val className: String get() = "Instrumentation\$Generated\$Condition\$$instrumentationId"

    fun loadClasses(
        evaluationContext: EvaluationContext,
        classLoaderReference: ClassLoaderReference,
    ): Boolean
}
