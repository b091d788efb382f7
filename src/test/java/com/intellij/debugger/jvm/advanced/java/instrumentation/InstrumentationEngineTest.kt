/*
 * Runs the Loop debuggee under the engine and checks what the user sees, such as pauses and
 * printed lines. It also checks what the engine records: statistics events and error logs. The
 * recorders on VarargEventId, Logger and DebuggerUtilsImpl are global, so reset() clears them
 * before each test, and tests that run several sessions call it again between runs. Each test sets
 * breakpoints through LoopDebugging, runs Loop to its end and compares outcome strings such as
 * "ERROR_IN_CODE_FRAGMENT_COMPILATION/INCORRECT_USER_CODE".
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.jvm.advanced.java.instrumentation.BreakpointInstrumentationOutcome.*
import com.intellij.debugger.jvm.advanced.java.instrumentation.LoopDebugging.Companion.errors
import com.intellij.debugger.jvm.advanced.java.instrumentation.LoopDebugging.Companion.outcomes
import com.intellij.debugger.impl.DebuggerUtilsImpl
import com.intellij.internal.statistic.eventLog.VarargEventId
import com.intellij.lang.Language
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.sun.jdi.BooleanValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class InstrumentationEngineTest {
  @BeforeEach
  fun reset() {
    VarargEventId.logged.clear()
    Logger.records.clear()
    DebuggerUtilsImpl.questions.clear()
    // By default, the question whether to pause after a condition throws is answered yes.
    DebuggerUtilsImpl.pauseOnExceptionAnswer = true
    // Off by default, so file and expression attachments appear only where a test turns internal
    // mode on.
    ApplicationManager.getApplication().isInternal = false
  }

  @Test
  fun `each fail detail is logged with the outcome of its group`() {
    // Lists each outcome's details as space-separated names, then flattens them into (detail,
    // outcome) pairs; valueOf throws for a misspelled name.
    val groups = mapOf(
      OTHER_ERROR to "NO_ADDITIONAL_DETAIL",
      ERROR_IN_CODE_FRAGMENT_PRECHECKS to "NO_FALLBACK NO_CONDITION_TEXT NO_SOURCE_POSITION NO_CONTEXT_ELEMENT NO_INSTRUMENTATION_SUPPORTER NO_CONTEXT_FROM_SUPPORTER",
      ERROR_IN_CODE_FRAGMENT_COMPILATION to "JAVA_COMPILING_EVALUATOR_UNAVAILABLE KOTLIN_CODE_FRAGMENT_NOT_CREATED INCORRECT_USER_CODE INTERNAL_COMPILER_ERROR",
      INSTRUMENTATION_FAILED_IN_AGENT to "AGENT_FAILED_TO_FINISH_INSTRUMENTATION INSTRUMENTED_USER_CLASS_BECOME_NOT_VALID INCORRECT_INSTRUMENTATION_IN_RUNTIME",
      ERROR_IN_JAVA_CODE_FRAGMENT_VALIDATION to "NO_FOUND_SINGLE_CHILD_IN_FRAGMENT_PSI RESULT_VALUE_IS_MISSING_IN_FRAGMENT_PSI " +
        "RESULT_VAR_NAME_IS_WRONG_IN_FRAGMENT_PSI RESULT_INIT_IS_NOT_METHOD_CALL WRONG_INVOCATION_METHOD_NAME MAIN_FRAGMENT_CLASS_OBJECT_MISSING " +
        "CLASS_BINARY_CODE_MISSING FRAGMENT_CLASS_CTOR_ARGS_MISSING UNEXPECTED_FRAGMENT_CALL_SHAPE NON_REFERENCE_ARGUMENT MISSING_ARGUMENT_REFERENCE_NAME",
      LOADING_ERROR to "LOADING_NO_COMPILED_DATA LOADING_NO_FRAGMENT_ENTRY_CLASS LOADING_NO_FRAGMENT_ENTRY_METHOD",
    ).flatMap { (outcome, details) -> details.split(" ").map { BreakpointInstrumentationFailDetails.valueOf(it) to outcome } }
    // Fails when the enum gains a detail that no group lists, so this table must grow with the
    // enum.
    assertEquals(BreakpointInstrumentationFailDetails.entries.toSet(), groups.map { it.first }.toSet())
    for ((detail, outcome) in groups) {
      BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(Project("test"), BreakpointInstrumentationKind.LOGGING, detail, Language.Java)
      val expected = mapOf("instrumentation_kind" to BreakpointInstrumentationKind.LOGGING, "outcome" to outcome, "detailed_fail_reason" to detail, "lang" to Language.Java)
      // Map equality is exact, so an extra or missing field in the event fails the test as well.
      assertEquals(expected, VarargEventId.logged.last().data)
    }
  }

  @Test
  fun `the engine is installed for an agent of the required version, with a warning on a mismatch, and refused when too fresh`() {
    // Each pair gives the debuggee's current and minimum agent versions with the expected log:
    // none, a mismatch warning, or a too-fresh error.
    for ((versions, log) in listOf("6 6" to listOf(), "7 5" to listOf("WARN version mismatch"), "5 7" to listOf("ERROR is too fresh"))) {
      // Called again because three sessions run in one test and the Logger records would otherwise
      // add up.
      reset()
      val debugging = LoopDebugging().apply { breakpoint(15, "i == 1") }.run(versions)
      // i == 1 holds on one pass only, so an installed engine gives just 15:1, while a refused
      // engine gives no pause at all.
      assertEquals(if (versions == "5 7") listOf() else listOf("15:1"), debugging.pauses, versions)
      // Each record is cut to its level plus the text between "agent " and the first colon, for
      // example "ERROR is too fresh".
      assertEquals(log, Logger.records.map { it.level + " " + it.message.substringAfter("agent ").substringBefore(":") }, versions)
    }
  }

  @Test
  fun `a conditional breakpoint pauses at its line exactly where the condition holds`() {
    val debugging = LoopDebugging().apply { breakpoint(15, "i % 2 == 0") }.run()
    // Among i = 0..3, i % 2 == 0 holds for 0 and 2.
    assertEquals(listOf("15:0", "15:2"), debugging.pauses)
    // Only one SUCCESS_HIT is expected although there are two pauses, so a hit is counted once and
    // not per pause.
    assertEquals(listOf("SUCCESSFULLY_INSTALLED", "SUCCESS_HIT"), outcomes())
  }

  @Test
  fun `a logging breakpoint prints its value at every pass without pausing`() {
    val debugging = LoopDebugging().apply { breakpoint(16, log = "\"value \" + i * 10") }.run()
    // i * 10 for i = 0..3 gives the four values printed.
    assertEquals(listOf("value 0", "value 10", "value 20", "value 30"), debugging.printed("value"))
    assertEquals(listOf<String>(), debugging.pauses)
    // A logging-only breakpoint is expected to log no SUCCESS_HIT.
    assertEquals(listOf("SUCCESSFULLY_INSTALLED"), outcomes())
  }

  @Test
  fun `muted breakpoints give no pause and the agent follows the muting`() {
    val unmutedInAgent = mutableListOf<Boolean>()
    val debugging = LoopDebugging().apply { breakpoint(15, "true") }
    // The block runs at each pause, and the first pause mutes the session, so it runs only once.
    debugging.run {
      val transformer = debugging.process.findClass(null, "com.intellij.rt.debugger.agent.InstrumentationBreakpointTransformer", null)!!
      // Reads the agent class's static field through JDI, so the value is the debuggee's own
      // state.
      val unmuted = { (transformer.getValue(transformer.fieldByName("isUnmutedState")) as BooleanValue).value() }
      unmutedInAgent += unmuted()
      debugging.session.setBreakpointsMuted(true)
      // This read happens in the same pause, so the test expects the muting to reach the agent
      // before setBreakpointsMuted returns.
      unmutedInAgent += unmuted()
    }
    assertEquals(listOf("15:0"), debugging.pauses)
    assertEquals(listOf(true, false), unmutedInAgent)
  }

  @Test
  fun `a throwing condition asks whether to pause and tells user exceptions from miscompilation`() {
    DebuggerUtilsImpl.pauseOnExceptionAnswer = false
    val declined = LoopDebugging().apply {
      // 10 / i throws ArithmeticException at i = 0; for i = 1..3 it gives 10, 5 and 3, all above
      // 1, so pauses 15:1 to 15:3 follow.
      breakpoint(15, "10 / i > 1")
      // A linkage error is what generated code that does not fit its classes throws.
      breakpoint(16, "java.util.Optional.<Boolean>empty().orElseThrow(() -> new NoSuchFieldError(\"misfit\"))")
    }.run()
    assertEquals(listOf("15:1", "15:2", "15:3"), declined.pauses)
    assertTrue(DebuggerUtilsImpl.questions.first().endsWith("Line 15 in Loop.java: Method threw 'java.lang.ArithmeticException' exception."))
    assertEquals(5, DebuggerUtilsImpl.questions.size)
    // Each exception kind is counted once: the ArithmeticException as a user exception and the
    // linkage error as a miscompilation.
    assertEquals(listOf("SUCCESSFULLY_INSTALLED", "SUCCESSFULLY_INSTALLED", "RUNTIME_USER_EXCEPTION", "RUNTIME_MISCOMPILATION_EXCEPTION"), outcomes())
    // Only the linkage error is logged as an error, once per pass; the user's ArithmeticException
    // is not logged.
    assertEquals(List(4) { "Unexpected exception in instrumentation call: java.lang.NoSuchFieldError: misfit" }, errors().map { it.message })

    DebuggerUtilsImpl.pauseOnExceptionAnswer = true
    // Answering yes adds the pause at i = 0, where the condition threw.
    assertEquals(listOf("15:0", "15:1", "15:2", "15:3"), LoopDebugging().apply { breakpoint(15, "10 / i > 1") }.run().pauses)
  }

  @Test
  fun `a condition that javac rejects is counted without an error and the class's other breakpoints are instrumented`() {
    val debugging = LoopDebugging().apply {
      breakpoint(15, "i +")
      breakpoint(16, log = "\"still \" + i")
    }.run()
    assertEquals(listOf("ERROR_IN_CODE_FRAGMENT_COMPILATION/INCORRECT_USER_CODE", "SUCCESSFULLY_INSTALLED"), outcomes())
    assertEquals(listOf<Any>(), errors())
    assertEquals(4, debugging.printed("still").size)
  }

  @Test
  fun `a breakpoint the agent cannot instrument is counted once and an unknown id is an error`() {
    LoopDebugging().apply { breakpoint(18, "i > 0") }.run("6 6 unknown")
    assertEquals(listOf("INSTRUMENTATION_IS_IMPOSSIBLE"), outcomes())
    assertEquals(listOf("No instrumentation found for ID: 999"), errors().map { it.message })
  }

  @Test
  fun `a failing agent is reported with the waiting breakpoints' diagnostics`() {
    ApplicationManager.getApplication().isInternal = true
    LoopDebugging().apply {
      breakpoint(15, "i > 0")
      breakpoint(16, log = "i")
    }.run("6 6 failWithBytes")
    val report = errors().single()
    // One error covers both waiting breakpoints, ids 0 and 1, and carries the agent's message.
    assertEquals("Internal error from instrumentation with ids 0,1: cannot weave", report.message)
    assertEquals(
      listOf("user_class_bytecode.class" to "1, 2", "opened_file_contents_Loop.java.txt" to "Loop.java",
             "code_fragment_Loop.java_15_id_1.txt" to "i > 0", "code_fragment_Loop.java_16_id_2.txt" to "i"),
      report.attachments.map { it.name to if (it.content.startsWith("//")) "Loop.java" else it.content },
    )
    // Only the first two events are checked: one failure per waiting breakpoint.
    assertEquals(List(2) { "INSTRUMENTATION_FAILED_IN_AGENT/INSTRUMENTED_USER_CLASS_BECOME_NOT_VALID" }, outcomes().take(2))

    reset()
    LoopDebugging().apply { breakpoint(15, "i > 0") }.run("6 6 fail")
    // Without bytes and outside internal mode the report has no attachments, and the detail
    // changes to AGENT_FAILED_TO_FINISH_INSTRUMENTATION.
    assertEquals(listOf<Any>(), errors().single().attachments)
    assertEquals("INSTRUMENTATION_FAILED_IN_AGENT/AGENT_FAILED_TO_FINISH_INSTRUMENTATION", outcomes().first())
  }

  @Test
  fun `a fragment called without its values is reported at every hit and counted once`() {
    LoopDebugging().apply { breakpoint(17, "i > 0") }.run()
    // Evaluating i fails at each of the four hits and every failure is logged, while statistics
    // count the fault once after the installation.
    assertEquals(List(4) { "Incorrect instrumentation for breakpoint with id 0: java.lang.IllegalArgumentException: No value for i" }, errors().map { it.message })
    assertEquals(listOf("SUCCESSFULLY_INSTALLED", "INSTRUMENTATION_FAILED_IN_AGENT/INCORRECT_INSTRUMENTATION_IN_RUNTIME"), outcomes())
  }

  @Test
  fun `changing a breakpoint's expression drops its instrumentation and other changes keep it`() {
    val debugging = LoopDebugging()
    val changed = debugging.breakpoint(15, "true")
    debugging.breakpoint(17, "true")
    debugging.run { pause ->
      when (pause) {
        "15:0" -> changed.xBreakpoint.isEnabled = false
        "17:1" -> changed.xBreakpoint.isEnabled = true
        "15:2" -> changed.xBreakpoint.conditionExpression = com.intellij.xdebugger.XExpression("i >= 0")
      }
    }
    assertEquals(listOf("15:0", "17:0", "17:1", "15:2", "17:2", "17:3"), debugging.pauses)
    assertNull(debugging.state(changed))
  }

  @Test
  fun `switching instrumentation mode off and on stops and resumes the fragments`() {
    val debugging = LoopDebugging()
    val conditional = debugging.breakpoint(15, "true")
    val logging = debugging.breakpoint(16, log = "\"log \" + i")
    debugging.breakpoint(17, "true")
    val breakpointRequests = mutableListOf<Int>()
    debugging.run { pause ->
      val enable = when (pause) { "15:0" -> false; "17:1" -> true; else -> return@run }
      // The conditional breakpoint's state is switched twice in a row with the same value.
      for (state in listOf(debugging.state(conditional)!!, debugging.state(conditional)!!, debugging.state(logging)!!)) {
        state.updateInstrumentationModeEnabled(debugging.process.requestsManager, enable)
      }
      breakpointRequests += debugging.process.virtualMachine.eventRequestManager().breakpointRequests().size
    }
    // The agent's five and the hit requests: the conditional one is deleted and made again.
    assertEquals(listOf(6, 7), breakpointRequests)
    assertEquals(listOf("15:0", "17:0", "17:1", "15:2", "17:2", "15:3", "17:3"), debugging.pauses)
    assertEquals(listOf("log 2", "log 3"), debugging.printed("log"))
    // Unlike an expression change, switching the mode keeps the breakpoint's state.
    assertNotNull(debugging.state(conditional))
  }
}
