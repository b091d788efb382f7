package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.ui.impl.watch.CompilingEvaluator
import com.intellij.openapi.compiler.ClassObject
import com.sun.jdi.ClassLoaderReference

/**
 * classObjects must be set before loadClasses, or the !! there throws.
 */
private class JavaInstrumentationCompilationData(
    override val instrumentationId: Int,
    override val diagnostic: DiagnosticInstrumentationData,
    override val instrumentationKind: BreakpointInstrumentationKind,
    override var instrumentedExpression: TextWithImports,
    var classObjects: Collection<ClassObject>? = null,
    override var originalRequestor: Requestor? = null,

    var methodDescriptor: String? = null,
    var parameterNames: List<String>? = null,
) : InstrumentationCompilationData {
    override fun loadClasses(
        evaluationContext: EvaluationContext,
        classLoaderReference: ClassLoaderReference,
    ): Boolean {
        // Defines the compiled classes in classLoaderReference, using className for this
        // instrumentation id.
        CompilingEvaluator.defineClassesForEvaluation(
            classObjects!!,
            evaluationContext as EvaluationContextImpl,
            evaluationContext.debugProcess as DebugProcess,
            classLoaderReference,
            className,
            false,
        )

        // Returns true on every path; a failure while defining classes surfaces as an exception
        // instead.
        return true
    }
}
