/*
 * Compiles a Java line breakpoint's condition, or else its log expression, into a standalone class
 * whose static entry method takes only the visible locals that the expression names.
 * compileJavaInstrumentation runs prechecks, takes an id, and fills in parameterNames,
 * methodDescriptor and classObjects. agentRow and loadClasses read these fields afterwards, so
 * they need a successful compile first. A failed precheck is logged to statistics. A compilation
 * error is reported through the compilation data. In both cases no result is returned.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.debugger.engine.evaluation.TextWithImportsImpl
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.ui.breakpoints.LineBreakpoint
import com.intellij.debugger.ui.impl.watch.CompilingEvaluator
import com.intellij.lang.Language
import com.intellij.openapi.compiler.ClassObject
import com.sun.jdi.ClassLoaderReference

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
    /**
     * This relies on classObjects set by a successful compile and returns true after defining the
     * classes.
     */
    override fun loadClasses(
        evaluationContext: EvaluationContext,
        classLoaderReference: ClassLoaderReference,
    ): Boolean {
        CompilingEvaluator.defineClassesForEvaluation(
            classObjects!!,
            evaluationContext as EvaluationContextImpl,
            evaluationContext.debugProcess as DebugProcess,
            classLoaderReference,
            className,
            false,
        )

        return true
    }
}

/**
 * The fragment's hit method: called with the exception when evaluating the condition threw, with
 * null when the condition held.
 */
internal const val breakpointHitMethodName = "breakpointHit"
/**
 * The descriptor is a method taking one Throwable and returning void, which matches the hit method
 * generated in fragmentSource.
 */
internal const val breakpointHitDescriptor = "(Ljava/lang/Throwable;)V"

/**
 * The fragment's entry method, which the agent calls with the values of [JavaInstrumentationCompilationData.parameterNames].
 */
private const val fragmentEntryMethodName = "invoke"

/**
 * This matches double- or single-quoted literals with backslash escapes, so words inside strings
 * are not taken as variable names.
 */
private val stringLiterals = Regex(""""(\\.|[^"\\])*"|'(\\.|[^'\\])*'""")
/**
 * The lookbehind skips names that follow a dot or a word character, so in "s.length() > n" only s
 * and n match.
 */
private val identifiers = Regex("""(?<![.\w$])[A-Za-z_$][\w$]*""")
/**
 * Only Java primitive type names map here; any other type name becomes an object descriptor in
 * descriptorOf.
 */
private val primitiveDescriptors = mapOf(
    "boolean" to "Z", "byte" to "B", "char" to "C", "short" to "S", "int" to "I", "long" to "J", "float" to "F", "double" to "D",
)

/**
 * Compiles the breakpoint's condition (CONDITIONAL), else its log expression (LOGGING), into the
 * fragment class. A failed precheck or compilation is reported, and nothing is returned.
 */
internal fun compileJavaInstrumentation(breakpoint: LineBreakpoint<*>, debugProcess: DebugProcessImpl): PrepareInstrumentationResult? {
    val project = debugProcess.project
    // A blank condition counts as none, so the breakpoint falls back to LOGGING with its log
    // expression.
    val condition = breakpoint.xBreakpoint.conditionExpression?.takeIf { it.expression.isNotBlank() }
    val kind = if (condition != null) BreakpointInstrumentationKind.CONDITIONAL else BreakpointInstrumentationKind.LOGGING
    // This records the failure with the chosen kind and detail, and returns null so the caller
    // stops.
    fun skip(detail: BreakpointInstrumentationFailDetails, language: Language?): PrepareInstrumentationResult? {
        BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(project, kind, detail, language)
        return null
    }

    val text = TextWithImportsImpl.fromXExpression(condition ?: breakpoint.xBreakpoint.logExpressionObject)
        ?: return skip(BreakpointInstrumentationFailDetails.NO_CONDITION_TEXT, null)
    val language = languageFromTextWithImports(text) ?: return skip(BreakpointInstrumentationFailDetails.NO_INSTRUMENTATION_SUPPORTER, null)
    val position = breakpoint.sourcePosition ?: return skip(BreakpointInstrumentationFailDetails.NO_SOURCE_POSITION, language)
    val contextElement = position.elementAt ?: return skip(BreakpointInstrumentationFailDetails.NO_CONTEXT_ELEMENT, language)

    // An id is taken only after every precheck has passed.
    val id = debugProcess.instrumentationBreakpointManager.requestInstrumentationId()
    val diagnostic = diagnosticsInstrumentationDataWithPtr(language, text, project, kind, contextElement)
    val data = JavaInstrumentationCompilationData(id, diagnostic, kind, text, originalRequestor = breakpoint)
    try {
        // For example, the text "name.equals(\"a b\")" becomes "name.equals()" once the literal is
        // stripped, which yields only name.
        val usedNames = identifiers.findAll(text.text.replace(stringLiterals, "")).map { it.value }.toSet()
        // Keys are local names and values their type names, as used by descriptorOf and
        // fragmentSource; names that are not visible locals, such as keywords, fall out here.
        val parameters = contextElement.visibleLocals.filterKeys { it in usedNames }
        data.parameterNames = parameters.keys.toList()
        // The same key order drives both the parameter names and the descriptor, e.g. {i: int, s:
        // java.lang.String} gives "(ILjava/lang/String;)V".
        data.methodDescriptor = parameters.values.joinToString("", "(", ")V", transform = ::descriptorOf)
        data.classObjects = CompilingEvaluator.compile(data.className, fragmentSource(data.className, kind, text.text, parameters))
    } catch (e: Throwable) {
        data.reportExceptionFromInstrumentationCompilation(e, diagnostic)
        return null
    }
    return PrepareInstrumentationResult(data)
}

/**
 * The row the agent gets for a compiled breakpoint: id, 1-based line, entry method descriptor and
 * its parameter names.
 */
internal fun PrepareInstrumentationResult.agentRow(): List<String> {
    val data = compilationData as JavaInstrumentationCompilationData
    // The source position line is 0-based; adding 1 gives the agent a 1-based line.
    val line = (data.originalRequestor as LineBreakpoint<*>).sourcePosition!!.line + 1
    return listOf(data.instrumentationId.toString(), line.toString(), data.methodDescriptor!!) + data.parameterNames!!
}

/**
 * This recurses once per array suffix, e.g. "int[][]" gives "[[I" and "java.util.List" gives
 * "Ljava/util/List;".
 */
private fun descriptorOf(type: String): String =
    if (type.endsWith("[]")) "[" + descriptorOf(type.removeSuffix("[]"))
    else primitiveDescriptors[type] ?: "L${type.replace('.', '/')};"

/**
 * The fragment does nothing while isDisabled. A condition calls the hit method; a log expression
 * prints its value.
 */
private fun fragmentSource(className: String, kind: BreakpointInstrumentationKind, expression: String, parameters: Map<String, String>): String {
    // For CONDITIONAL, a throwing condition calls the hit method with the exception and returns;
    // true calls it with null; false does nothing.
    val body = when (kind) {
        BreakpointInstrumentationKind.CONDITIONAL -> """
            boolean result;
            try { result = ($expression); } catch (Throwable e) { $breakpointHitMethodName(e); return; }
            if (result) $breakpointHitMethodName(null);"""
        BreakpointInstrumentationKind.LOGGING -> "System.out.println($expression);"
    }
    return """
        public class $className {
            public static boolean isDisabled = true;

            public static void $fragmentEntryMethodName(${parameters.entries.joinToString { "${it.value} ${it.key}" }}) {
                if (isDisabled) return;
                $body
            }

            public static void $breakpointHitMethodName(Throwable e) {}
        }"""
}
