/*
 * Lists the detailed reasons a breakpoint instrumentation attempt can fail, each grouped under the
 * coarser outcome named in its doc comment. The statistics collector maps every entry back to that
 * outcome in a `when` with no `else`, so a new entry will not compile until it is given a branch
 * there. The chosen entry is then logged as the `detailed_fail_reason` field next to that outcome.
 * `NO_ADDITIONAL_DETAIL` serves two cases: it is the reason for `OTHER_ERROR`, and it is also the
 * value logged when a caller reports only a coarse outcome.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

/**
 * Entries are recorded through an enum event field, so renaming one changes the value that appears
 * in the collected statistics. Keep each entry under the outcome its doc comment names, because
 * the collector's mapping follows the same grouping.
 */
enum class BreakpointInstrumentationFailDetails {
  /** See [BreakpointInstrumentationOutcome.OTHER_ERROR]. */
  NO_ADDITIONAL_DETAIL,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_CODE_FRAGMENT_PRECHECKS]. */
  NO_FALLBACK,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_CODE_FRAGMENT_PRECHECKS]. */
  NO_CONDITION_TEXT,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_CODE_FRAGMENT_PRECHECKS]. */
  NO_SOURCE_POSITION,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_CODE_FRAGMENT_PRECHECKS]. */
  NO_CONTEXT_ELEMENT,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_CODE_FRAGMENT_PRECHECKS]. */
  NO_INSTRUMENTATION_SUPPORTER,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_CODE_FRAGMENT_PRECHECKS]. */
  NO_CONTEXT_FROM_SUPPORTER,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_CODE_FRAGMENT_COMPILATION]. */
  JAVA_COMPILING_EVALUATOR_UNAVAILABLE,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_CODE_FRAGMENT_COMPILATION]. */
  KOTLIN_CODE_FRAGMENT_NOT_CREATED,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_CODE_FRAGMENT_COMPILATION]. */
  INCORRECT_USER_CODE,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_CODE_FRAGMENT_COMPILATION]. */
  INTERNAL_COMPILER_ERROR,

  /** See [BreakpointInstrumentationOutcome.INSTRUMENTATION_FAILED_IN_AGENT]. */
  AGENT_FAILED_TO_FINISH_INSTRUMENTATION,

  /** See [BreakpointInstrumentationOutcome.INSTRUMENTATION_FAILED_IN_AGENT]. */
  INSTRUMENTED_USER_CLASS_BECOME_NOT_VALID,

  /** See [BreakpointInstrumentationOutcome.INSTRUMENTATION_FAILED_IN_AGENT]. */
  INCORRECT_INSTRUMENTATION_IN_RUNTIME,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION]. */
  NO_FOUND_SINGLE_CHILD_IN_FRAGMENT_PSI,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION]. */
  RESULT_VALUE_IS_MISSING_IN_FRAGMENT_PSI,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION]. */
  RESULT_VAR_NAME_IS_WRONG_IN_FRAGMENT_PSI,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION]. */
  RESULT_INIT_IS_NOT_METHOD_CALL,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION]. */
  WRONG_INVOCATION_METHOD_NAME,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION]. */
  MAIN_FRAGMENT_CLASS_OBJECT_MISSING,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION]. */
  CLASS_BINARY_CODE_MISSING,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION]. */
  FRAGMENT_CLASS_CTOR_ARGS_MISSING,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION]. */
  UNEXPECTED_FRAGMENT_CALL_SHAPE,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION]. */
  NON_REFERENCE_ARGUMENT,

  /** See [BreakpointInstrumentationOutcome.ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION]. */
  MISSING_ARGUMENT_REFERENCE_NAME,

  /** See [BreakpointInstrumentationOutcome.LOADING_ERROR]. */
  LOADING_NO_COMPILED_DATA,

  /** See [BreakpointInstrumentationOutcome.LOADING_ERROR]. */
  LOADING_NO_FRAGMENT_ENTRY_CLASS,

  /** See [BreakpointInstrumentationOutcome.LOADING_ERROR]. */
  LOADING_NO_FRAGMENT_ENTRY_METHOD,
}
