package com.intellij.debugger.jvm.advanced.java.instrumentation

/**
 * How the debuggee's agent version fits the version this engine requires.
 */
enum class BreakpointInstrumentationAgentCompatibility {
  EXACT_MATCH,
  VERSION_MISMATCH,
  AGENT_TOO_OLD,
  AGENT_TOO_FRESH,
}
