/*
 * Records breakpoint instrumentation results in the IDE's usage-statistics event log, under a
 * single group that has a single event. Both logging methods emit the same four fields:
 * instrumentation kind, coarse outcome, detailed reason and language. `logInstrumentationOutcome`
 * is for callers that know only the outcome, and it fills the reason with `NO_ADDITIONAL_DETAIL`.
 * `logDetailedInstrumentationFailed` derives the outcome from the reason, so the outcome and
 * reason in one event always belong to the same group.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationFailDetails.*
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.lang.Language
import com.intellij.openapi.project.Project

object BreakpointInstrumentationStatisticsCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup = GROUP

  /**
   * The caller chooses the outcome freely here, including non-failure outcomes, and the language
   * must be non-null.
   */
  @JvmStatic
  fun logInstrumentationOutcome(
    project: Project,
    kind: BreakpointInstrumentationKind,
    outcome: BreakpointInstrumentationOutcome,
    language: Language,
  ) {
    instrumentationOutcomeEvent.log(
      project,
      installationKind.with(kind),
      installationOutcomeField.with(outcome),
      installationDetailedFailReasonField.with(BreakpointInstrumentationFailDetails.NO_ADDITIONAL_DETAIL),
      languageField.with(language),
    )
  }

  /**
   * See [BreakpointInstrumentationFailDetails] for the details about the error.
   */
  @JvmStatic
  fun logDetailedInstrumentationFailed(
    project: Project,
    kind: BreakpointInstrumentationKind,
    reason: BreakpointInstrumentationFailDetails,
    language: Language?,
  ) {
    // Each detailed reason determines its coarse outcome, so a caller cannot pair a reason with
    // the wrong group. For example, `CLASS_BINARY_CODE_MISSING` yields
    // `ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION`, and `LOADING_NO_COMPILED_DATA` yields
    // `LOADING_ERROR`.
    val outcome = when (reason) {
      NO_ADDITIONAL_DETAIL ->
        BreakpointInstrumentationOutcome.OTHER_ERROR

      NO_FALLBACK,
      NO_CONDITION_TEXT,
      NO_SOURCE_POSITION,
      NO_CONTEXT_ELEMENT,
      NO_INSTRUMENTATION_SUPPORTER,
      NO_CONTEXT_FROM_SUPPORTER,
        -> BreakpointInstrumentationOutcome.ERROR_IN_CODE_FRAGMENT_PRECHECKS

      JAVA_COMPILING_EVALUATOR_UNAVAILABLE,
      KOTLIN_CODE_FRAGMENT_NOT_CREATED,
      INCORRECT_USER_CODE,
      INTERNAL_COMPILER_ERROR,
        -> BreakpointInstrumentationOutcome.ERROR_IN_CODE_FRAGMENT_COMPILATION

      AGENT_FAILED_TO_FINISH_INSTRUMENTATION,
      INSTRUMENTED_USER_CLASS_BECOME_NOT_VALID,
        -> BreakpointInstrumentationOutcome.INSTRUMENTATION_FAILED_IN_AGENT

      // This branch leads to the same outcome as the two reasons above it, so moving it into that
      // group would not change what is logged.
      INCORRECT_INSTRUMENTATION_IN_RUNTIME ->
        BreakpointInstrumentationOutcome.INSTRUMENTATION_FAILED_IN_AGENT

      NO_FOUND_SINGLE_CHILD_IN_FRAGMENT_PSI,
      RESULT_VALUE_IS_MISSING_IN_FRAGMENT_PSI,
      RESULT_VAR_NAME_IS_WRONG_IN_FRAGMENT_PSI,
      RESULT_INIT_IS_NOT_METHOD_CALL,
      WRONG_INVOCATION_METHOD_NAME,
      MAIN_FRAGMENT_CLASS_OBJECT_MISSING,
      CLASS_BINARY_CODE_MISSING,
      FRAGMENT_CLASS_CTOR_ARGS_MISSING,
      UNEXPECTED_FRAGMENT_CALL_SHAPE,
      NON_REFERENCE_ARGUMENT,
      MISSING_ARGUMENT_REFERENCE_NAME,
        -> BreakpointInstrumentationOutcome.ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION

      LOADING_NO_COMPILED_DATA,
      LOADING_NO_FRAGMENT_ENTRY_CLASS,
      LOADING_NO_FRAGMENT_ENTRY_METHOD,
        -> BreakpointInstrumentationOutcome.LOADING_ERROR
    }
    // Unlike in `logInstrumentationOutcome`, the language here may be null, and it is passed to
    // the field unchanged.
    instrumentationOutcomeEvent.log(
      project,
      installationKind.with(kind),
      installationOutcomeField.with(outcome),
      installationDetailedFailReasonField.with(reason),
      languageField.with(language),
    )
  }

  /**
   * The group id and its version 1 identify this event scheme in the log.
   */
  private val GROUP: EventLogGroup = EventLogGroup("debugger.jvm.breakpoint.instrumentation", 1)

  private val installationKind = EventFields.Enum<BreakpointInstrumentationKind>("instrumentation_kind")

  private val installationOutcomeField = EventFields.Enum<BreakpointInstrumentationOutcome>("outcome")

  private val installationDetailedFailReasonField = EventFields.Enum<BreakpointInstrumentationFailDetails>("detailed_fail_reason")

  private val languageField = EventFields.Language

  /**
   * Kotlin initializes an object's properties in the order they are written, so this registration
   * must stay below `GROUP` and the four fields it uses.
   */
  private val instrumentationOutcomeEvent =
    GROUP.registerVarargEvent(
      "breakpoint.instrumentation.outcome",
      installationKind,
      installationOutcomeField,
      installationDetailedFailReasonField,
      languageField,
    )
}
