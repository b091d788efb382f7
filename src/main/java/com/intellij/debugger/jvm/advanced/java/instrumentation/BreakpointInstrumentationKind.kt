/*
 * Tells conditional and logging breakpoints apart when their instrumentation outcomes are
 * recorded.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

enum class BreakpointInstrumentationKind {
  CONDITIONAL,
  LOGGING,
}
