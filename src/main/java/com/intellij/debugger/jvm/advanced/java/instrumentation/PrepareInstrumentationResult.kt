package com.intellij.debugger.jvm.advanced.java.instrumentation

/**
 * A compiled breakpoint waiting for the agent to install it.
 */
class PrepareInstrumentationResult(val compilationData: InstrumentationCompilationData)
